/*
 * Browses one folder at a time in a recycler view, replacing currentFolder as the user opens
 * subfolders or goes up, with each opened Folder remembering its parent. loadItems picks a source
 * by path prefix: items held by LibraryManager for virtual paths, loadRemote for http, ftp, smb
 * and upnp, and a storage parse otherwise. updateList then gives the folder to FolderAdapter and
 * hides the progress bar. Lifecycle callbacks switch the activity's back button, search and
 * options menus and toolbar title to match whether this fragment is showing, and
 * ChannelHomeFragment's back handling calls navigateUp.
 */
package com.obroria.playerxtreme.presentation.channel;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.obroria.playerxtreme.data.LibraryManager;
import com.obroria.playerxtreme.model.bo.Folder;
import com.obroria.playerxtreme.model.util.StorageUtils;
import com.obroria.playerxtreme.presentation.activities.FileManagerActivity;
import com.obroria.playerxtreme.presentation.adapter.FolderAdapter;

import xmw.app.playerxtreme.R;

public final class FolderFragment extends BrowsableFragment {
    /**
     * Adapter for the folder's items
     */
    FolderAdapter folderAdapter = null;

    /**
     * Creates a fragment browsing the given folder.
     */
    public static FolderFragment newInstance(Folder folder) {
        // The folder goes straight into currentFolder before any view exists, and onCreateView
        // needs it to be non-null. setHasOptionsMenu makes onCreateOptionsMenu run, and that hides
        // the activity's menu items.
        FolderFragment fragment = new FolderFragment();
        fragment.currentFolder = folder;
        fragment.setHasOptionsMenu(true);
        return fragment;
    }

    /**
     * Informs adapter regarding the changes in data set
     */
    private void refreshAdapter() {
        // Null until onCreateView builds the adapter.
        if (folderAdapter != null) {
            folderAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void loadItems() {
        if (currentFolder != null) {
            // Prefixes are matched with plain startsWith, so a path beginning "https" also takes
            // the "http" branch.
            if (currentFolder.getPath().startsWith("virtual")) {

                // Virtual folders take their items from LibraryManager by folder id and pass them
                // straight to the adapter.
                currentFolder.setItemsList(LibraryManager.getInstance().getFolderItems(currentFolder.getId()));
                folderAdapter.setItemsList(currentFolder.getItemsList());
                refreshAdapter();
            } else if (currentFolder.getPath().startsWith("http")
                    || currentFolder.getPath().startsWith("ftp")
                    || currentFolder.getPath().startsWith("smb")
                    || currentFolder.getPath().startsWith("upnp")) {
                // Remote schemes go through the inherited loadRemote.
                loadRemote();
            } else {
                // Local paths are parsed only when storage can be read; otherwise the list is left
                // unchanged.
                if (StorageUtils.canReadStorage()) {
                    currentFolder.parseItem(folderAdapter, false);
                }
            }
        }
    }

    @Override
    public void setDefaultFolder() {
        // The starting folder counts as the root.
        rootFolder = currentFolder;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        ((FileManagerActivity) getActivity()).setSearchMenuVisible(false);
        ((FileManagerActivity) getActivity()).setOptionsMenuVisible(false);
        // Makes the activity rebuild its menu with the search and options items hidden.
        getActivity().invalidateOptionsMenu();
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((FileManagerActivity) getActivity()).setSearchMenuVisible(false);
        ((FileManagerActivity) getActivity()).setOptionsMenuVisible(false);
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onResume() {
        // While this fragment is visible, the activity shows its back button and the current
        // folder's title; onPause hides the button and restores the menus.
        super.onResume();
        ((FileManagerActivity) activity).setBackButtonVisible(true);

        if (currentFolder != null) {
            ((FileManagerActivity) activity).setToolbarTitle(currentFolder.getTitle());
        }

        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onPause() {
        super.onPause();
        ((FileManagerActivity) activity).setBackButtonVisible(false);
        ((FileManagerActivity) activity).setSearchMenuVisible(true);
        ((FileManagerActivity) activity).setOptionsMenuVisible(true);
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Reloads the folder when the user swipes to refresh.
     */
    @Override
    protected void setupSwipeRefresh() {
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads only once both the folder and the adapter exist; the spinner stops after
                // a fixed 1000 ms either way.
                if (currentFolder != null && folderAdapter != null) {
                    loadItems();
                    updateList(true);
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(false);
                    }
                }, 1000);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Non-virtual folders drop their cached items before loading, while virtual folders keep
        // theirs.
        if (!currentFolder.getPath().startsWith("virtual")) {
            currentFolder.getItemsList().clear();
        }

        progressBar = (ProgressBar) view.findViewById(R.id.progress_loading);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
        view.findViewById(R.id.scroll_nav_bar).setVisibility(View.GONE);
        recyclerView.setPadding(0, 0, 0, 0);
        folderAdapter = new FolderAdapter(activity, currentFolder);
        folderAdapter.setCallback(this);
        recyclerView.setAdapter(folderAdapter);

        // Loading starts 200 ms after the view is created; loadItems uses folderAdapter, so it
        // must run after the adapter is set above.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadItems();
            }
        }, 200);

        return view;
    }

    @Override
    public void openFolder(Folder item) {
        // The opened folder's parent is set to the folder being left, and navigateUp follows that
        // link later: opening B from A gives B a parent of A.
        Folder parentFolder = currentFolder;
        currentFolder = item;
        currentFolder.setParentItem(parentFolder);

        loadItems();
        updateList(true);

        ((FileManagerActivity) activity).setToolbarTitle(currentFolder.getTitle());
    }

    public boolean navigateUp() {
        if (currentFolder != null) {

            // At a folder with no parent this returns false, and the caller then pops the back
            // stack instead.
            if (currentFolder.getParentItem() == null) {
                return false;
            }

            currentFolder = (Folder) currentFolder.getParentItem();

            loadItems();
            updateList(true);

            ((FileManagerActivity) activity).setToolbarTitle(currentFolder.getTitle());

            return true;
        }

        return false;
    }

    /**
     * Loads the contents in Folder and informs adapter
     */
    @Override
    protected void updateList(boolean isLocal) {
        // With isLocal false, only the adapter's folder is updated and its items are kept; an
        // empty item list is never passed on here.
        if (folderAdapter != null) {
            folderAdapter.setFolder(currentFolder);

            if (currentFolder.getItemsList().size() > 0 && isLocal) {
                folderAdapter.setItemsList(currentFolder.getItemsList());
            }

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            refreshAdapter();
        }
    }

    @Override
    public void onStop() {
        // Resets the title to "Library" on stop, but only while an activity is attached.
        if (activity != null) {
            ((FileManagerActivity) activity).setToolbarTitle("Library");
        }

        super.onStop();
    }
}
