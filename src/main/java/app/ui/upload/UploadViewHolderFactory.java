/*
 * Supplies upload-specific holders for FileListAdapter's four slots: finished rows, the finished
 * section title, pending rows, and the in-progress title with its pause-all action. Item holders
 * get the adapter's item listener, while title holders take only the view.
 */
package app.ui.upload;

import android.view.View;

import app.download.list.item.DownloadItemHolder;
import app.download.list.item.FileListAdapter;
import app.download.list.item.LoadedItemViewHolder;
import app.download.list.item.LoadedTitleViewHolder;
import app.download.list.item.PauseAllHolder;

public class UploadViewHolderFactory extends FileListAdapter {
    @Override
    public LoadedItemViewHolder createLoadedHolder(View view) {
        return new UploadItemHolder(view, getItemListener());
    }

    @Override
    public LoadedTitleViewHolder createLoadedTitleHolder(View view) {
        return new UploadedItemHolder(view);
    }

    @Override
    public DownloadItemHolder createLoadingHolder(View view) {
        return new PendingItemHolder(view, getItemListener());
    }

    @Override
    public PauseAllHolder createLoadingTitleHolder(View view) {
        return new UploadingItemHolder(view);
    }
}
