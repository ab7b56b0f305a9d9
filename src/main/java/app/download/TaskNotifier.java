/*
 * Lets a running download write progress and results into its provider row, and tells the app's
 * receivers when it finishes. It holds only the application context, so a notifier can outlive the
 * activity or service that built it.
 */
package app.download;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Writes a task's progress and result into its row and broadcasts completion.
 */
public class TaskNotifier {
    public final Context context;

    public TaskNotifier(Context context) {
        this.context = context.getApplicationContext();
    }

    public static TaskNotifier forContext(Context context) {
        return new TaskNotifier(context);
    }

    /**
     * No selection is passed, so the URI alone decides which rows change; a per-row URI touches
     * just that download.
     */
    public void update(Uri uri, ContentValues values) {
        context.getContentResolver().update(uri, values, null, null);
    }

    public void notifyCompleted(long id) {
        // The broadcast uses the platform's download-complete action and id extra, and setPackage
        // keeps it to this app's own receivers.
        Intent intent = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)
                .setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
