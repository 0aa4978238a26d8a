package com.obroria.playerxtreme.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.obroria.playerxtreme.model.bo.Folder;
import com.obroria.playerxtreme.model.bo.Item;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The library: device folders that the user added, kept in the preferences across starts.
 */
public final class LibraryManager {
    private static LibraryManager instance = null;

    /**
     * Device paths of the library folders, indexed by the folders' ids.
     */
    private List<String> paths = new ArrayList<String>();

    public static synchronized LibraryManager getInstance() {
        if (instance == null) {
            instance = new LibraryManager();
        }
        return instance;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("library", Context.MODE_PRIVATE);
    }

    /**
     * @return the library folders, with paths starting with "virtual"
     */
    public List<Item> getLibraryFolders(Context context) {
        paths = new ArrayList<String>();
        List<Item> folders = new ArrayList<Item>();
        for (String path : getPreferences(context).getString("folders", "").split("\n")) {
            if (!path.isEmpty()) {
                Folder folder = new Folder(new File(path).getName(), "virtual" + path);
                folder.setId(paths.size());
                paths.add(path);
                folders.add(folder);
            }
        }
        return folders;
    }

    /**
     * @return the sub-folders and video files of the device folder behind a library folder
     */
    public List<Item> getFolderItems(int id) {
        Folder folder = new Folder("", paths.get(id));
        folder.parseItem(null, false);
        return folder.getItemsList();
    }

    public void addFolder(Context context, String path) {
        SharedPreferences preferences = getPreferences(context);
        preferences.edit().putString("folders", preferences.getString("folders", "") + path + "\n").apply();
    }
}
