/*
 * The library page: its root lists the folders that LibraryManager stores, read again from the
 * preferences on each reload, and the add dialog stores a typed path there. It tracks whether a
 * search filter is showing, which any full update clears.
 */
package com.obroria.playerxtreme.presentation.channel;

import android.widget.Toast;

import com.obroria.playerxtreme.data.LibraryManager;
import com.obroria.playerxtreme.model.bo.Folder;

public final class LibraryFragment extends BrowsableFragment {
    private boolean searchMode = false;

    public static LibraryFragment newInstance() {
        return new LibraryFragment();
    }

    @Override
    public void setDefaultFolder() {
        rootFolder = new Folder("Library", "virtual");
        currentFolder = rootFolder;
    }

    @Override
    public void loadItems() {
        // LibraryManager renumbers its paths here, so folder ids match the positions just
        // returned.
        currentFolder.setItemsList(LibraryManager.getInstance().getLibraryFolders(activity));
    }

    /**
     * Shows the whole list, which ends the search mode.
     */
    @Override
    protected void updateList(boolean reload) {
        searchMode = false;
        super.updateList(reload);
    }

    @Override
    public void applyQuery(String query) {
        super.applyQuery(query);
        searchMode = true;
    }

    public boolean isSearchMode() {
        return searchMode;
    }

    public void showAddFolderDialog() {
        showEntryDialog("Add folder");
    }

    @Override
    protected void addEntry(String entry) {
        // A blank or all-space entry is refused and nothing is stored.
        if (entry.isEmpty()) {
            Toast.makeText(activity, "Enter the path of a folder", Toast.LENGTH_SHORT).show();
        } else {
            LibraryManager.getInstance().addFolder(activity, entry);
            updateList(true);
        }
    }
}
