/*
 * Downloads the file of one downloads-provider row, streaming it from its resolved CDN address
 * into a .part file beside the target and renaming it on success. A BaseFactory fills the public
 * fields from the row and subclasses supply createTask; download then writes status, byte counts
 * and speed back through TaskNotifier. The row is shared state: its control column is polled while
 * running, so a pause or a deleted row stops the transfer, and every exit leaves a success, paused
 * or failed status.
 */
package app.download;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;

import app.cloud.api.PanApiClient;
import app.cloud.model.SyncLimits;
import app.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One row of the downloads provider: fetches the object through the CDN into its file, writing
 * progress and speed into the row.
 */
public abstract class BaseDownloadTask {
    public static final String TAG = "downloads";
    public final Context context;
    public final long id;
    public String uri;
    public String filePath;
    public String fileName;
    public String mimeType;
    public int status;
    public int control;

    /**
     * Only id comes from the TaskSpec; download needs uri and filePath filled in first by a
     * factory.
     */
    public BaseDownloadTask(Context context, TaskSpec item) {
        this.context = context.getApplicationContext();
        this.id = item.id;
    }

    public abstract Runnable createTask();

    public boolean supportsResume() {
        return true;
    }

    public Uri getContentUri() {
        return ContentUris.withAppendedId(DownloadContract.DownloadUris.CONTENT_URI, id);
    }

    /**
     * @return the size stored in the row, or -1 when it is not known
     */
    public long getFileSize() {
        try (Cursor c = context.getContentResolver().query(getContentUri(), new String[]{"total_bytes"}, null, null, null)) {
            // A missing row, or a null, zero or negative total_bytes, all count as unknown.
            if (c != null && c.moveToFirst() && !c.isNull(0) && c.getLong(0) > 0) {
                return c.getLong(0);
            }
        }
        return -1;
    }

    private boolean isPausedByControl() {
        try (Cursor c = context.getContentResolver().query(getContentUri(), new String[]{"control"}, null, null, null)) {
            // A missing row counts as paused, so deleting the row stops the transfer at the next
            // check.
            return c == null || !c.moveToFirst() || c.getInt(0) == 1;
        }
    }

    /**
     * The signed CDN address of the row's "bucket//key" url, with the bucket's info from the
     * global config.
     */
    public String resolveUrl() {
        // Blocks on a globalConfig request, so it must run off the main thread after
        // PanApiClient.init; an API failure is thrown here and lands in download's catch.
        SyncLimits config = PanApiClient.getInstance().getGlobalConfig().toBlocking().first();
        for (SyncLimits.BucketInfo info : config.getBucketInfo()) {
            // For uri "b1//photos/a.jpg" the bucket named "b1" matches; the first match wins.
            if (uri.startsWith(info.getBucket() + "//")) {
                return DownloadPaths.buildDownloadUrl(uri, info);
            }
        }
        throw new IllegalStateException("no bucket for " + uri);
    }

    public void download(long speedLimit, TaskNotifier notifier) {
        ContentValues values = new ContentValues();
        values.put("status", DownloadContract.DownloadUris.STATUS_RUNNING);
        notifier.update(getContentUri(), values);
        File target = new File(filePath);
        // Bytes go to the .part file first, so a failed or paused download never leaves a partial
        // file under the real name.
        File temp = new File(target.getParentFile(), target.getName() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(resolveUrl()).openConnection();
            // Any code but 200 fails as an IOException, which maps to STATUS_HTTP_ERROR.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // Content-Length wins when positive; otherwise the row's size, which may be -1, is
            // reported as total_bytes.
            long total = connection.getContentLengthLong() > 0 ? connection.getContentLengthLong() : getFileSize();
            File parent = target.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("can not mkdir: " + parent);
            }
            long done = 0;
            long lastReport = SystemClock.uptimeMillis();
            long lastDone = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[DownloadConfig.BUFFER_SIZE];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = SystemClock.uptimeMillis();
                    // Progress, speed and the pause check run at most once per PROGRESS_INTERVAL,
                    // not once per buffer read.
                    if (now - lastReport >= DownloadConfig.PROGRESS_INTERVAL) {
                        if (isPausedByControl()) {
                            ContentValues paused = new ContentValues();
                            paused.put("status", DownloadContract.DownloadUris.STATUS_PAUSED);
                            paused.put("halo_speed", 0);
                            notifier.update(getContentUri(), paused);
                            // A pause discards the partial data; a later run opens the .part file
                            // afresh and starts from byte 0.
                            temp.delete();
                            return;
                        }
                        ContentValues progress = new ContentValues();
                        progress.put("current_bytes", done);
                        progress.put("halo_current_size", done);
                        progress.put("total_bytes", total);
                        // Bytes per second over the last interval: 1,048,576 bytes in 500 ms gives
                        // 1,048,576 * 1000 / 500 = 2,097,152; the divisor is at least
                        // PROGRESS_INTERVAL, never zero.
                        progress.put("halo_speed", (done - lastDone) * 1000 / (now - lastReport));
                        notifier.update(getContentUri(), progress);
                        lastReport = now;
                        lastDone = done;
                    }
                }
            }
            // Read as (exists and not deleted) or not renamed: an old target that cannot be
            // removed, or a failed rename, both end in an IOException.
            if (target.exists() && !target.delete() || !temp.renameTo(target)) {
                throw new IOException("can not write " + target);
            }
            ContentValues success = new ContentValues();
            success.put("status", DownloadContract.DownloadUris.STATUS_SUCCESS);
            success.put("current_bytes", done);
            success.put("halo_current_size", done);
            // total_bytes becomes the bytes actually received, replacing any estimate written
            // during the transfer.
            success.put("total_bytes", done);
            success.put("halo_speed", 0);
            success.put("lastmod", System.currentTimeMillis());
            notifier.update(getContentUri(), success);
            notifier.notifyCompleted(id);
        } catch (Exception e) {
            Logger.logWarningWithThrowable(TAG, "download failed: " + id, e);
            temp.delete();
            ContentValues failed = new ContentValues();
            // Any IOException, from network or file writing alike, gives STATUS_HTTP_ERROR (494);
            // others, such as resolveUrl's IllegalStateException, give STATUS_FILE_ERROR (492).
            failed.put("status", e instanceof IOException
                    ? DownloadContract.DownloadUris.STATUS_HTTP_ERROR : DownloadContract.DownloadUris.STATUS_FILE_ERROR);
            failed.put("errorMsg", String.valueOf(e.getMessage()));
            failed.put("halo_speed", 0);
            notifier.update(getContentUri(), failed);
            notifier.notifyCompleted(id);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
