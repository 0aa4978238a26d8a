/*
 * A titled entry with a path, used for files directly and, through the Folder subclass, for
 * folders; the parent link is its only mutable field.
 */
package com.obroria.playerxtreme.model.bo;

public class Item {
    private final String title;

    private final String path;

    private Item parentItem;

    public Item(String title, String path) {
        this.title = title;
        this.path = path;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public Item getParentItem() {
        return parentItem;
    }

    public void setParentItem(Item parentItem) {
        this.parentItem = parentItem;
    }
}
