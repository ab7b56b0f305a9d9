/*
 * Adapts the shared download row holder to pending uploads. Queries, content URIs and pause or
 * resume controls all go through TransferManager and UploadContract, using the task's download id
 * as the row id. Pause and resume each act on a single id, wrapped in a one-element array.
 */
package app.ui.upload;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import app.cloud.file.DownloadTask;
import app.transfer.TransferManager;
import app.upload.task2.UploadContract;
import app.upload.task2.UploadEntry;
import app.download.list.item.DownloadItemHolder;
import app.download.list.item.ItemInteractionListener;

import com.halodesktop.cloud.R;

public class PendingItemHolder extends DownloadItemHolder {

    public PendingItemHolder(View itemView, ItemInteractionListener listener) {
        super(itemView, listener);
    }

    @Override
    public Cursor queryItem(long id) {
        // Wraps the single id in an array, so the cursor covers only this row.
        return TransferManager.getInstance()
                .query(new TransferManager.TransferQuery().setIds(new long[]{id}));
    }

    @Override
    public Uri getContentUri(DownloadTask downloadTask) {
        // The row's URI is the upload content URI with the task id appended.
        return ContentUris.withAppendedId(UploadContract.Columns.CONTENT_URI, downloadTask.getDownloadId());
    }

    @Override
    public int getRunningTextRes() {
        return R.string.format_upload_pendding;
    }

    @Override
    public void onPauseClick(DownloadTask downloadTask) {
        TransferManager.getInstance()
                .setControl(UploadEntry.CONTROL_PAUSED, new long[]{downloadTask.getDownloadId()});
    }

    @Override
    public int getFailedForDataTextRes() {
        return 0;
    }

    @Override
    public int getFailedTextRes() {
        return R.string.format_upload_failed;
    }

    @Override
    public void onResumeClick(DownloadTask downloadTask) {
        // Resume writes control value 0, in place of the UploadEntry.CONTROL_PAUSED value that
        // onPauseClick writes.
        TransferManager.getInstance()
                .setControl(0, new long[]{downloadTask.getDownloadId()});
    }
}
