package com.obroria.playerxtreme.presentation.activities;

import android.support.v4.app.FragmentActivity;

/**
 * An activity whose options menu is either the default one or the network page's.
 */
public abstract class BaseActivity extends FragmentActivity {
    protected boolean networkMenu = false;

    public void showDefaultMenu() {
        networkMenu = false;
        invalidateOptionsMenu();
    }

    public void showNetworkMenu() {
        networkMenu = true;
        invalidateOptionsMenu();
    }
}
