package com.obroria.playerxtreme.presentation.channel;

import android.support.v4.app.Fragment;

/**
 * A page of items that can be searched and reloaded.
 */
public abstract class ItemListFragment extends Fragment {
    /** Shows only the items whose title holds the query. */
    public abstract void applyQuery(String query);

    /** Reloads the items from their source. */
    public abstract void reloadCurrentPage();

    /** Called when the page is shown again. */
    public void refreshOnShow() {
    }
}
