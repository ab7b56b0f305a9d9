/*
 * Carries out the download broadcasts' requests by writing to the downloads provider or
 * broadcasting through the application context.
 */
package app.download;

import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

/**
 * Hides rows by their visibility and sends click intents as broadcasts.
 */
public class DefaultDownloadHandler implements DownloadHandler {
    public final Context context;

    public DefaultDownloadHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void hideNotification(long id) {
        ContentValues values = new ContentValues();
        // Only the row's visibility changes; the row and its download stay as they are.
        values.put("visibility", DownloadManager.Request.VISIBILITY_HIDDEN);
        context.getContentResolver().update(
                ContentUris.withAppendedId(DownloadContract.DownloadUris.CONTENT_URI, id), values, null, null);
    }

    @Override
    public void dispatchClickIntent(Intent intent) {
        // The intent is sent unchanged, so the caller sets its action and target.
        context.sendBroadcast(intent);
    }
}
