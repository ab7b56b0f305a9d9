/*
 * Holds one upload row in memory and decides when it may run. CursorMapper fills an entry from the
 * provider. schedule checks canRun, marks the row QUEUED, attaches credentials and hands the entry
 * to UploadQueue. UploadQueue later calls startThread to run an UploadWorker on a new thread. The
 * worker persists progress and status through contentUri. getRetryDelay tells a caller how long to
 * wait before an entry may run again.
 */
package app.upload.task2;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import app.cloud.model.OssConfig;

import app.util.CursorUtils;

import common.util.StringUtils;

import com.fenrovio.desktop.uploads.provider.UploadService;

import java.util.Random;

public class UploadEntry {
    /**
     * Used for provider updates, permission and connectivity checks, and the completion broadcast.
     * CursorMapper.create passes the application context.
     */
    public final Context context;

    /**
     * These values are stored in control. canRun and UploadWorker.checkControl react only to
     * CONTROL_PAUSED.
     */
    public final static int CONTROL_PAUSED = 1;

    public final static int CONTROL_STOP = 2;
    public final static int CONTROL_CANCEL = 3;
    public final static int CONTROL_RETRY = 4;
    public final static int CONTROL_SKIP = 5;
    public final static int CONTROL_FINISH = 6;
    public final static int CONTROL_DELETE = 7;

    public final static String EXTRA_WIFI_REQUIRED = "isWifiRequired";

    public long id;
    public String objectKey;
    public String filePath;
    public String title;
    public String description;
    public String uid;
    public int control;
    /**
     * Holds an UploadContract status code. schedule sets it to STATUS_QUEUED, and the worker
     * checks it for STATUS_CANCELED during progress callbacks.
     */
    public int status;
    public long totalBytes;
    public long currentBytes;
    public boolean deleted;
    public String dir;
    /**
     * The row's lastmod in milliseconds. The worker stamps it on every status save, and
     * computeRetryTime counts from it.
     */
    public long lastModified;
    public int retries;
    public boolean hidden;
    /**
     * Set by schedule before enqueueing and never by CursorMapper. The worker builds its storage
     * client from it.
     */
    public OssConfig credentials;

    public UploadEntry(Context context) {
        this.context = context;
    }

    /**
     * Returns whether this upload should be enqueued.
     */
    private boolean canRun(long now) {
        // if the manager is already running the upload, there's nothing we have to do
        UploadQueue uploadQueue = UploadQueue.getInstance();
        // An entry that is already pending or active is not queued a second time.
        if (uploadQueue.isQueued(id)) {
            return false;
        }

        if (control == CONTROL_PAUSED) {
            return false;
        }

        // decide by status whether the upload may run now
        switch (status) {
            case UploadContract.Columns.STATUS_PENDING:
            case UploadContract.Columns.STATUS_RESUMABLE:
            case UploadContract.Columns.STATUS_QUEUED:
                return true;

            case UploadContract.Columns.STATUS_PENDING_NETWORK:
                // The entry may run only after the jittered retry time following lastModified has
                // passed.
                if (computeRetryTime(now) > now) {
                    return false;
                }
                return true;

            case UploadContract.Columns.STATUS_WAITING_WIFI:
            case UploadContract.Columns.STATUS_WAITING_RETRY:
                if (networkStatus() != 1) {
                    return false;
                }

                return true;
            case UploadContract.Columns.STATUS_RETRY_NOW:
                return true;
            case UploadContract.Columns.STATUS_NO_STORAGE:
                // The entry is retried once external storage is mounted again.
                return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            case UploadContract.Columns.STATUS_NO_NETWORK:
                return true;
            // The default covers STATUS_RUNNING_FLAG, STATUS_ERROR_PAUSED, 200, 490, 491 and any
            // unlisted code, so none of these is restarted here.
            default:
                return false;
        }
    }

    /**
     * Adds between 30000 and 60030 ms to lastModified: (jitter 0 to 1000, plus 1000) times 30.
     * With lastModified 100000 and jitter 500, the result is 145000. Each call draws a new jitter.
     */
    private long computeRetryTime(long now) {
        Random random = new Random();
        int jitter = random.nextInt(1001);
        return lastModified + (jitter + 1000) * 30;
    }

    /**
     * Returns 1 when the upload may use the network, 2 when no active network was found.
     */
    private int networkStatus() {
        // When ACCESS_NETWORK_STATE is not granted, the network is not checked and 1 is returned.
        int permission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            // check network connection
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity == null) {
                return 2;
            }

            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info == null) {
                return 2;
            }
        }

        return 1;
    }

    /**
     * Returns -1 for a completed upload. For STATUS_PENDING_NETWORK, returns the milliseconds left
     * while the retry time lies ahead; otherwise returns 0. Example: lastModified 10000, jitter 0
     * and now 25000 give a retry time of 40000 and a delay of 15000.
     */
    public long getRetryDelay(long now) {
        int status = this.status;
        boolean completed = UploadContract.Columns.isCompleted(status);
        if (completed) {
            return -1;
        }

        long delay;
        switch (status) {
            case UploadContract.Columns.STATUS_PENDING_NETWORK:
                delay = computeRetryTime(now);
                // There is no break, so a retry time that has already passed falls out of the
                // switch to return 0.
                if (delay > now) {
                    return delay - now;
                }
        }

        return 0;
    }

    public void broadcastComplete() {
        // Receivers identify the upload by the long extra extra_download_id.
        Intent complete = new Intent("android.intent.action.UPLOAD_COMPLETE");
        complete.putExtra("extra_download_id", id);
        context.sendBroadcast(complete);
    }

    public void schedule(long now, OssConfig credentials) {
        if (!canRun(now))
            return;

        // The provider is written only when the status actually changes, so an entry that is
        // already QUEUED skips the update.
        if (this.status != UploadContract.Columns.STATUS_QUEUED) {
            this.status = UploadContract.Columns.STATUS_QUEUED;
            final ContentValues values = new ContentValues();
            values.put(UploadContract.Columns.COLUMN_STATUS, status);
            // NOTE: 同步调用
            context.getContentResolver().update(contentUri(), values, null, null);
        }

        // Credentials must be set before enqueue, because enqueue may start the worker thread at
        // once and the worker reads them first.
        this.credentials = credentials;
        UploadQueue uploadQueue = UploadQueue.getInstance();
        uploadQueue.enqueue(this);
    }

    public void startThread() {
        UploadWorker uploader = new UploadWorker(context, this);
        // Starts one thread per upload, named after the id, for example UploadThread-42.
        Thread thread = new Thread(uploader, StringUtils.builder("UploadThread-").append(this.id).toString());
        thread.start();
    }

    public Uri contentUri() {
        // Appends the id as the last path segment of CONTENT_URI, giving the row URI used by every
        // update.
        return ContentUris.withAppendedId(UploadContract.Columns.CONTENT_URI, id);
    }

    /**
     * Copies the cursor's current row into an entry, so the cursor must already be positioned on a
     * row.
     */
    public static class CursorMapper {
        public final ContentResolver resolver;
        public final Cursor cursor;

        public CursorMapper(ContentResolver resolver, Cursor c) {
            super();
            this.resolver = resolver;
            this.cursor = c;
        }

        public UploadEntry create(UploadService service) {
            UploadEntry entry = new UploadEntry(service.getApplicationContext());
            fillFrom(entry);
            return entry;
        }

        /**
         * credentials, retries and hidden are not touched here, so an entry filled again keeps its
         * earlier values for them.
         */
        public void fillFrom(UploadEntry entry) {
            entry.id = CursorUtils.getLong(cursor, UploadContract.Columns._ID);
            entry.objectKey = CursorUtils.getString(cursor, UploadContract.Columns.COLUMN_OBJECT_KEY);
            entry.filePath = CursorUtils.getString(cursor, UploadContract.Columns.COLUMN_DATA);
            entry.title = CursorUtils.getString(cursor, UploadContract.Columns.COLUMN_TITLE);
            entry.description = CursorUtils.getString(cursor, UploadContract.Columns.COLUMN_DESCRIPTION);
            entry.uid = CursorUtils.getString(cursor, UploadContract.Columns.COLUMN_UID);
            entry.control = CursorUtils.getInt(cursor, UploadContract.Columns.COLUMN_CONTROL);
            entry.status = CursorUtils.getInt(cursor, UploadContract.Columns.COLUMN_STATUS);
            entry.lastModified = CursorUtils.getLong(cursor, UploadContract.Columns.COLUMN_LASTMOD);
            entry.totalBytes = CursorUtils.getLong(cursor, UploadContract.Columns.COLUMN_TOTAL_BYTES);
            entry.currentBytes = CursorUtils.getLong(cursor, UploadContract.Columns.COLUMN_CURRENT_BYTES);
            entry.deleted = CursorUtils.getBoolean(cursor, UploadContract.Columns.COLUMN_DELETED);
            entry.dir = CursorUtils.getString(cursor, UploadContract.Columns.COLUMN_DIR);
        }
    }
}
