/*
 * Binds a folder's items to single-line text rows and forwards taps on folder rows to the owning
 * page. It keeps two lists: the folder's item list, which is the full set, and itemsList, which is
 * what the rows show and may be a filtered subset. reload copies the folder's list back into the
 * rows, while setItemsList changes only the rows.
 */
package com.obroria.playerxtreme.presentation.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obroria.playerxtreme.model.bo.Folder;
import com.obroria.playerxtreme.model.bo.Item;
import com.obroria.playerxtreme.presentation.channel.BrowsableFragment;

import java.util.List;

/**
 * Rows of a folder's items; tapping a folder row opens it through the callback.
 */
public final class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.ViewHolder> {
    private final Context context;

    private Folder folder;

    /** The items shown: the folder's own, or a part of them while searching. */
    private List<Item> itemsList;

    private BrowsableFragment callback = null;

    public FolderAdapter(Context context, Folder folder) {
        this.context = context;
        this.folder = folder;
        // Starts with the list the folder holds now; if the folder later gets a new list, the rows
        // keep the old one until reload.
        itemsList = folder.getItemsList();
    }

    public void setFolder(Folder folder) {
        this.folder = folder;
    }

    public void setItemsList(List<Item> itemsList) {
        this.itemsList = itemsList;
    }

    /** Replaces the folder's items. */
    public void setItems(List<Item> items) {
        folder.setItemsList(items);
    }

    /** Shows all of the folder's items again. */
    public void reload() {
        itemsList = folder.getItemsList();
        notifyDataSetChanged();
    }

    public void setCallback(BrowsableFragment callback) {
        this.callback = callback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(itemsList.get(position).getTitle());
    }

    @Override
    public int getItemCount() {
        return itemsList.size();
    }

    public final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the position in the list now bound, so a tap during a
            // search maps to the filtered item.
            Item item = itemsList.get(getAdapterPosition());
            // Taps on video rows do nothing here; only Folder items reach the callback.
            if (item instanceof Folder && callback != null) {
                callback.openFolder((Folder) item);
            }
        }
    }
}
