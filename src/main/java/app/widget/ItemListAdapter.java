/*
 * Holds the FileEntry list behind a file list. setItems replaces the contents and refreshes every
 * row, getItem and getItemCount read the list, and a click listener is stored alongside it.
 */
package app.widget;

import app.cloud.file.FileEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class ItemListAdapter extends DataAdapter<FileEntry>
{
    public final ArrayList<FileEntry>  items = new ArrayList<FileEntry>();
    public ItemClickListener           itemClickListener;

    public FileEntry getItem(int location) {
        // Throws IndexOutOfBoundsException when location is outside 0 to size minus one.
        return items.get(location);
    }

    public void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setItems(Collection<FileEntry> items) {
        // copied first, as items may be the view that getItems returns
        List<FileEntry> copy = new ArrayList<>(items);
        this.items.clear();
        this.items.addAll(copy);
        notifyDataSetChanged();
    }

    public List<FileEntry> getItems() {
        // Read-only but live, so later setItems calls show through it.
        return Collections.unmodifiableList(items);
    }

    public ItemClickListener getItemClickListener() {
        return itemClickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static interface ItemClickListener
    {
        void onItemClick(FileEntry info);
    }
}
