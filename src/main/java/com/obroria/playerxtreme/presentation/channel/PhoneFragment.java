/*
 * The device page: browsing starts at the external storage root and uses the base class's
 * device-folder loading unchanged.
 */
package com.obroria.playerxtreme.presentation.channel;

import com.obroria.playerxtreme.Constants;
import com.obroria.playerxtreme.model.bo.Folder;

public final class PhoneFragment extends BrowsableFragment {
    public static PhoneFragment newInstance() {
        return new PhoneFragment();
    }

    @Override
    public void setDefaultFolder() {
        rootFolder = new Folder("Phone", Constants.ROOT_PATH);
        currentFolder = rootFolder;
    }
}
