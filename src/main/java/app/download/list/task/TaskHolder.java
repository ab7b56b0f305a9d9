/*
 * Live row for an unfinished download, backed by the download wrapper. It watches the item URI
 * formed from the download id and re-reads that single download when it changes. It also supplies
 * the pending and failure strings, and pauses or resumes the one download by setting its status to
 * 1 or 0.
 */
package app.download.list.task;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import androidx.annotation.NonNull;

import app.download.list.item.DownloadItemHolder;
import app.download.list.item.ItemInteractionListener;
import app.download.DownloadManagerWrapper;
import app.download.DownloadContract;
import app.cloud.file.DownloadTask;

import com.halodesktop.cloud.R;

public class TaskHolder extends DownloadItemHolder {
    public TaskHolder(@NonNull View itemView, ItemInteractionListener listener) {
        super(itemView, listener);
    }

    @Override
    public Uri getContentUri(DownloadTask item) {
        // The id appended here is the one the base observer parses back and compares with the
        // task's download id.
        return ContentUris.withAppendedId(DownloadContract.DownloadUris.CONTENT_URI, item.getDownloadId());
    }

    @Override
    public Cursor queryItem(long itemId) {
        // Queries only the given id, so the base observer's moveToFirst reads this download.
        return DownloadManagerWrapper.getInstance().query(new DownloadManagerWrapper.DownloadQuery().filterById(new long[]{itemId}));
    }

    @Override
    public int getRunningTextRes() {
        return R.string.format_download_pending;
    }

    @Override
    public void onPauseClick(DownloadTask item) {
        // Status 1 is the same value the pause-all header applies to every download.
        DownloadManagerWrapper.getInstance().setStatus(1, new long[]{item.getDownloadId()});
    }

    @Override
    public int getFailedTextRes() {
        return R.string.format_download_failed;
    }

    @Override
    public void onResumeClick(DownloadTask item) {
        DownloadManagerWrapper.getInstance().setStatus(0, new long[]{item.getDownloadId()});
    }

    @Override
    public int getFailedForDataTextRes() {
        return R.string.format_download_failed_for_data;
    }
}
