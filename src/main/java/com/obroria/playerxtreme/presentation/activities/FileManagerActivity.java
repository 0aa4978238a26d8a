/*
 * Hosts a single ChannelHomeFragment that fills the content area and routes the action bar to it.
 * Search submissions go to its applyQuery. The add item opens the add-folder dialog, or the
 * current page's add-server dialog when the network menu is on. Back is offered to the fragment
 * first. The visibility flags take effect only the next time onCreateOptionsMenu runs.
 */
package com.obroria.playerxtreme.presentation.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import com.obroria.playerxtreme.presentation.channel.ChannelHomeFragment;
import com.obroria.playerxtreme.presentation.channel.NetworkFragment;

public class FileManagerActivity extends BaseActivity {
    private ChannelHomeFragment channelHomeFragment = null;

    private boolean searchMenuVisible = true;

    private boolean optionsMenuVisible = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The channel home below is always a new one: bring back no fragments of the last one.
        super.onCreate(null);
        channelHomeFragment = ChannelHomeFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, channelHomeFragment).commit();
    }

    public void setToolbarTitle(String title) {
        setTitle(title);
    }

    public void setSearchMenuVisible(boolean visible) {
        searchMenuVisible = visible;
    }

    public void setOptionsMenuVisible(boolean visible) {
        optionsMenuVisible = visible;
    }

    public void setBackButtonVisible(boolean visible) {
        getActionBar().setDisplayHomeAsUpEnabled(visible);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search view and its listener are made anew each time the menu is built.
        if (searchMenuVisible) {
            SearchView searchView = new SearchView(this);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    channelHomeFragment.applyQuery(query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String text) {
                    // Returning false leaves typing to the default handling, so filtering happens
                    // only on submit.
                    return false;
                }
            });
            menu.add("Search").setActionView(searchView)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }
        if (optionsMenuVisible) {
            // Menu.FIRST is the id that onOptionsItemSelected checks; the title follows the
            // network flag kept by BaseActivity.
            menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, networkMenu ? "Add server" : "Add folder");
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (item.getItemId() == Menu.FIRST) {
            // The cast below requires the current page to be a NetworkFragment whenever the
            // network menu is showing.
            if (networkMenu) {
                ((NetworkFragment) channelHomeFragment.getCurrentPageFragment()).showAddServerDialog();
            } else {
                channelHomeFragment.showAddFolderDialog();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The activity handles Back itself only when the home fragment reports it did not consume
        // it.
        if (!channelHomeFragment.handleBackPressed()) {
            super.onBackPressed();
        }
    }
}
