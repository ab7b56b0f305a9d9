/*
 * Supplies this list's concrete row holders to the shared file list adapter. Finished downloads
 * open their file on click and get a fixed section title; unfinished downloads get live-updating
 * task rows under a header that pauses every download.
 */
package app.download.list.task;

import android.view.View;

import app.download.list.item.DownloadItemHolder;
import app.download.list.item.FileListAdapter;
import app.download.list.item.LoadedItemViewHolder;
import app.download.list.item.LoadedTitleViewHolder;
import app.download.list.item.PauseAllHolder;

public class DownloadHolderFactory extends FileListAdapter {
    @Override
    public LoadedItemViewHolder createLoadedHolder(View itemView) {
        // Item holders share the adapter's item listener; the title holders take none.
        return new OpenFileHolder(itemView, getItemListener());
    }

    @Override
    public LoadedTitleViewHolder createLoadedTitleHolder(View itemView) {
        return new TitleHolder(itemView);
    }

    @Override
    public DownloadItemHolder createLoadingHolder(View itemView) {
        return new TaskHolder(itemView, getItemListener());
    }

    @Override
    public PauseAllHolder createLoadingTitleHolder(View itemView) {
        return new DownloadingPauseAllHolder(itemView);
    }
}
