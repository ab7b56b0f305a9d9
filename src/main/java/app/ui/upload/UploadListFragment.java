/*
 * Upload list screen built on FileListFragment. It supplies TransferManager-backed query and
 * delete calls and the upload holder factory. It reloads its data whenever the upload content URI
 * reports a change or an UPLOAD_COMPLETE broadcast arrives. Both the observer and the receiver are
 * registered in onCreate and unregistered in onDestroy, so the two callbacks must stay paired to
 * avoid leaked registrations.
 */
package app.ui.upload;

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

import app.transfer.TransferManager;
import app.upload.task2.UploadContract;
import app.download.list.item.FileListFragment;
import app.util.ContentObservers;

public class UploadListFragment extends FileListFragment {

    /**
     * Built on a main-looper Handler, so reloadData runs on the UI thread whichever thread reports
     * the change.
     */
    public final ContentObserver contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            reloadData();
        }
    };

    @Override
    public int deleteItems(long[] ids) {
        return TransferManager.getInstance().remove(ids);
    }

    @Override
    public Cursor queryCursor(int statusFlags) {
        // The status flags come from the base fragment, which chooses between the loaded and
        // loading query types below.
        return TransferManager.getInstance().query(new TransferManager
                .TransferQuery().setStatusFlags(statusFlags));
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
    public UploadViewHolderFactory createAdapter() {
        return new UploadViewHolderFactory();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = requireContext();
        ContentObservers.registerObserver(context, UploadContract.Columns.CONTENT_URI, false, contentObserver);
        uploadReceiver = new UploadCompleteReceiver();
        context.registerReceiver(uploadReceiver, new IntentFilter("android.intent.action.UPLOAD_COMPLETE"));
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        //noinspection ConstantConditions
        Context context = requireContext();
        // unregisterReceiver throws for a receiver that was never registered, so the null check
        // skips it when onCreate never assigned the field.
        if (null != uploadReceiver) {
            context.unregisterReceiver(uploadReceiver);
        }
        ContentObservers.unregisterObserver(context, contentObserver);
    }

    /**
     * Kept as a field so that onDestroy unregisters the same instance that onCreate registered.
     */
    public UploadCompleteReceiver uploadReceiver;

    public class UploadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The IntentFilter already limits the action; this repeats the check before reloading.
            if (!"android.intent.action.UPLOAD_COMPLETE".equals(intent.getAction())) {
                return;
            }

            reloadData();
        }
    }
}
