/*
 * Download list screen built on the shared file list fragment. It supplies the item type, the two
 * query types, the adapter and the data access: queryCursor asks the download wrapper for rows of
 * one status type that belong to the current user uid, and deleteItems removes rows by id. Once
 * the activity is created, it listens both to changes under the downloads content URI and to the
 * system download-complete broadcast. Either one triggers reloadData, and both listeners are
 * released in onDestroy.
 */
package app.download.list.task;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import app.download.list.item.FileListFragment;
import app.download.DownloadManagerWrapper;
import app.download.DownloadContract;
import app.cloud.file.DownloadTask;
import app.util.ContentObservers;
import app.util.PrefsManager;

public class DownloadListFragment extends FileListFragment {
    /**
     * The handler on the main looper makes reloadData run on the UI thread. Unlike the per-row
     * observers, this one reacts to any change without looking at the URI.
     */
    public final ContentObserver downloadObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            reloadData();
        }
    };

    public class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignores any other action that reaches this receiver.
            if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                return;
            }
            // update data
            reloadData();
        }
    }

    /**
     * Null until onActivityCreated, hence the null check in onDestroy.
     */
    public DownloadCompleteReceiver downloadReceiver;

    @Override
    public DownloadTask createItem() {
        // Rows are read into DownloadTaskWithSize so the cached size column is available when the
        // total is unknown.
        return new DownloadTaskWithSize();
    }

    @Override
    public int getLoadedQueryType() {
        return 8;
    }

    @Override
    public int getLoadingQueryType() {
        return 23;
    }

    @Override
    public DownloadHolderFactory createAdapter() {
        return new DownloadHolderFactory();
    }

    @Override
    public Cursor queryCursor(int type) {
        // Only the current user's downloads with the requested status type are returned, ordered
        // by _id.
        DownloadManagerWrapper.DownloadQuery query = new DownloadManagerWrapper.DownloadQuery()
                .filterByStatus(type)
                .filterByUid(PrefsManager.getInstance().getUid())
                .orderBy("_id", 2)
        ;
        return DownloadManagerWrapper.getInstance().query(query);
    }

    @Override
    public int deleteItems(long[] itemIds) {
        // Delegates removal of the selected ids to the download wrapper and returns its result.
        return DownloadManagerWrapper.getInstance().remove(itemIds);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Context context = requireContext();
        ContentObservers.registerObserver(context, DownloadContract.DownloadUris.CONTENT_URI, false, downloadObserver);

        downloadReceiver = new DownloadCompleteReceiver();
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        context.registerReceiver(downloadReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Context context = requireContext();

        if (downloadReceiver != null) {
            context.unregisterReceiver(downloadReceiver);
        }

        ContentObservers.unregisterObserver(context, downloadObserver);
    }
}
