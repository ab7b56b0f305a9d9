/*
 * Tells DiffUtil how a saved snapshot of the two-section list compares with the adapter's current
 * contents. Both sides use the adapter's layout: a loading title at 0, L loading rows, a loaded
 * title at L+1, then the loaded rows; the old L comes from the saved loading list and the new L
 * from the adapter. The old lists must be captured before the adapter receives new items.
 */
package app.download.list.item;

import app.cloud.file.DownloadTask;
import app.util.DownloadUtils;

import java.util.List;

public class FileDiffCallback extends androidx.recyclerview.widget.DiffUtil.Callback {

    public final FileListAdapter adapter;
    public final List<DownloadTask> oldLoadingItems;
    public final List<DownloadTask> oldLoadedItems;

    public FileDiffCallback(FileListAdapter adapter,
                            List<DownloadTask> oldLoadingItems, List<DownloadTask> oldLoadedItems) {
        this.adapter = adapter;
        this.oldLoadingItems = oldLoadingItems;
        this.oldLoadedItems = oldLoadedItems;
    }

    @Override
    public int getNewListSize() {
        return adapter.getItemCount();
    }

    @Override
    public int getOldListSize() {
        // The two 1s are the title rows, so two empty sections still give a size of 2.
        return oldLoadingItems.size() + 1 + 1 + oldLoadedItems.size();
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        if (oldItemPosition == 0 && newItemPosition == 0) {
            // A title row counts as changed when its section's count changed, so it is rebound
            // with the new number.
            return adapter.getLoadingCount() == oldLoadingItems.size();
        } else if (oldItemPosition > 0 && oldItemPosition <= oldLoadingItems.size()
                && newItemPosition > 0 && newItemPosition <= adapter.getLoadingCount()) {
            DownloadTask oldItem = oldLoadingItems.get(oldItemPosition - 1);
            DownloadTask newItem = adapter.getLoadingItems().get(newItemPosition - 1);
            return DownloadUtils.compareFields(newItem, oldItem) == 0;
        } else if (oldItemPosition == oldLoadingItems.size() + 1
                && newItemPosition == adapter.getLoadingCount() + 1) {
            return adapter.getLoadedCount() == oldLoadedItems.size();
        } else if (oldItemPosition >= oldLoadingItems.size() + 2
                && newItemPosition >= adapter.getLoadingCount() + 2) {
            // Subtracting L+2 turns a position into a loaded-list index; with 2 old loading rows,
            // old position 5 reads oldLoadedItems index 1.
            DownloadTask oldItem = oldLoadedItems.get(oldItemPosition - oldLoadingItems.size() - 2);
            DownloadTask newItem = adapter.getLoadedItems().get(newItemPosition - adapter.getLoadingCount() - 2);
            return DownloadUtils.compareFields(newItem, oldItem) == 0;
        }
        return false;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Rows match by section only, not by task identity, so DiffUtil pairs rows within each
        // section, reports count changes as insertions or removals, and leaves field changes to
        // areContentsTheSame.
        if (oldItemPosition == 0 && newItemPosition == 0) {
            return true;
        } else if (oldItemPosition > 0 && oldItemPosition <= oldLoadingItems.size()
                && newItemPosition > 0 && newItemPosition <= adapter.getLoadingCount()) {
            return true;
        } else if (oldItemPosition == oldLoadingItems.size() + 1
                && newItemPosition == adapter.getLoadingCount() + 1) {
            return true;
        } else if (oldItemPosition >= oldLoadingItems.size() + 2
                && newItemPosition >= adapter.getLoadingCount() + 2) {
            return true;
        }
        return false;
    }
}
