/*
 * Lists the server addresses stored as a string set in the "network" preferences, sorted, each as
 * a Folder whose path is the address. The add dialog accepts only http, https, ftp, smb or upnp
 * URLs and stores the enlarged set. Back goes through the "LibraryBrowse" child fragment: it first
 * tries to go up inside the open folder, then removes that folder view.
 */
package com.obroria.playerxtreme.presentation.channel;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.obroria.playerxtreme.model.bo.Folder;
import com.obroria.playerxtreme.model.bo.Item;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Lists the servers that the user added; each opens as a remote folder.
 */
public final class NetworkFragment extends BrowsableFragment {
    public static NetworkFragment newInstance() {
        return new NetworkFragment();
    }

    private Set<String> getServers() {
        // The set that SharedPreferences returns must not be changed in place, so addEntry copies
        // it first.
        return getPreferences().getStringSet("servers", new HashSet<String>());
    }

    private SharedPreferences getPreferences() {
        return activity.getSharedPreferences("network", Context.MODE_PRIVATE);
    }

    @Override
    public void setDefaultFolder() {
        rootFolder = new Folder("Network", "network");
        currentFolder = rootFolder;
    }

    @Override
    public void loadItems() {
        List<Item> servers = new ArrayList<Item>();
        // A TreeSet gives alphabetical order, since the stored set has no order.
        for (String address : new TreeSet<String>(getServers())) {
            servers.add(new Folder(address, address));
        }
        currentFolder.setItemsList(servers);
    }

    /**
     * Sets up swipe-to-refresh and shows the servers as they are now.
     */
    @Override
    protected void setupSwipeRefresh() {
        super.setupSwipeRefresh();
        // This runs during onCreateView, after the adapter exists, so the servers show as soon as
        // the page is built.
        updateList(true);
    }

    public void showAddServerDialog() {
        showEntryDialog("Add server");
    }

    @Override
    protected void addEntry(String entry) {
        if (!entry.matches("(https?|ftp|smb|upnp)://.+")) {
            Toast.makeText(activity, "Enter an http, https, ftp, smb or upnp address", Toast.LENGTH_SHORT).show();
        } else {
            Set<String> servers = new HashSet<String>(getServers());
            // A duplicate address leaves the set unchanged.
            servers.add(entry);
            getPreferences().edit().putStringSet("servers", servers).apply();
            updateList(true);
        }
    }

    /**
     * Goes up inside the open server folder, closes it at its root, or returns false.
     */
    public boolean handleBackPressed() {
        FolderFragment folderFragment = (FolderFragment) getChildFragmentManager().findFragmentByTag("LibraryBrowse");
        if (folderFragment == null) {
            return false;
        }
        if (!folderFragment.navigateUp()) {
            // When navigateUp reports it cannot go further up, the whole folder view is popped off
            // the child back stack.
            getChildFragmentManager().popBackStack();
        }
        return true;
    }
}
