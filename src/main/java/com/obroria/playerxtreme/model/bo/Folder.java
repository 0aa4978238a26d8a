package com.obroria.playerxtreme.model.bo;

import com.obroria.playerxtreme.presentation.adapter.FolderAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A folder: of the device, of the library (path starting with "virtual") or of a server.
 */
public class Folder extends Item {
    private static final Pattern VIDEO_NAME = Pattern.compile("(?i).+\\.(3gp|avi|flv|m4v|mkv|mov|mp4|mpe?g|ts|webm|wmv)");

    private int id;

    private List<Item> itemsList = new ArrayList<Item>();

    public Folder(String title, String path) {
        super(title, path);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public List<Item> getItemsList() {
        return itemsList;
    }

    public void setItemsList(List<Item> itemsList) {
        this.itemsList = itemsList;
    }

    /**
     * Lists this device folder, sub-folders first, then video files, both by name, and hands the
     * list to the adapter when there is one.
     */
    public void parseItem(FolderAdapter adapter, boolean showHidden) {
        List<Item> items = new ArrayList<Item>();
        List<Item> videos = new ArrayList<Item>();
        File[] files = new File(getPath()).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isHidden() && !showHidden) {
                    continue;
                }
                if (file.isDirectory()) {
                    items.add(new Folder(file.getName(), file.getPath()));
                } else if (VIDEO_NAME.matcher(file.getName()).matches()) {
                    videos.add(new Item(file.getName(), file.getPath()));
                }
            }
        }
        items.addAll(videos);
        itemsList = items;

        if (adapter != null) {
            adapter.setItemsList(itemsList);
            adapter.notifyDataSetChanged();
        }
    }
}
