package com.obroria.playerxtreme.presentation.channel;

import android.support.v4.app.Fragment;

/**
 * A page of items that can be searched and reloaded.
 */
public abstract class ItemListFragment extends Fragment {
    /** Shows only the items whose title holds the query. */
    public abstract void applyQuery(String query);

    public abstract void reloadCurrentPage();

    public void refreshOnShow() {
    }
}
