/*
 * Runs downloads through the app's own content provider in the shape of Android's DownloadManager:
 * requests become rows, queries return DownloadManager column names, and every change needing work
 * starts DownloadService. One instance is made by init and shared through getInstance. Pause and
 * resume only write the control and status columns; running tasks read them back from the rows.
 */
package app.download;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import app.transfer.TransferManager;
import app.util.SqlSelectionBuilder;

import com.fenrovio.desktop.downloads.provider.DownloadService;

import java.io.File;

/**
 * The front of the downloads provider: queues, lists, pauses, resumes and removes downloads.
 * Listed rows carry the columns DownloadTask.fromCursor reads, status as flag bits.
 */
public class DownloadManagerWrapper {
    /** The downloads table uses the uploads table's status codes and control. */
    public static final String STATUS_FLAGS = TransferManager.STATUS_FLAGS;
    /**
     * Aliases rename provider columns to DownloadManager's, e.g. total_bytes as total_size; status
     * is the flag expression, the raw code stays as status_code, and mediaprovider_uri is always
     * empty.
     */
    public static final String[] COLUMNS = {
            "_id", "uri", "title", STATUS_FLAGS + " AS status", "errorMsg AS reason",
            "'file://' || _data AS local_uri", "mimetype AS media_type", "description",
            "_data AS local_filename", "total_bytes AS total_size", "'' AS mediaprovider_uri",
            "current_bytes AS bytes_so_far", "lastmod AS last_modified_timestamp", "halo_speed",
            "status AS status_code", "halo_md5", "halo_uid", "halo_fid", "halo_size"};

    private static DownloadManagerWrapper instance;
    public final Context context;
    public final ContentResolver resolver;

    public DownloadManagerWrapper(Context context) {
        this.context = context.getApplicationContext();
        this.resolver = this.context.getContentResolver();
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new DownloadManagerWrapper(context);
        }
    }

    public static DownloadManagerWrapper getInstance() {
        return instance;
    }

    public long enqueue(DownloadRequest request) {
        ContentValues values = request.toContentValues();
        // a click on the download is told to this app, as the system's manager tells its caller
        values.put("notificationpackage", context.getPackageName());
        // A refused insert gives a null Uri and enqueue returns -1; the service is started either
        // way.
        Uri uri = resolver.insert(DownloadContract.DownloadUris.CONTENT_URI, values);
        context.startService(new Intent(context, DownloadService.class));
        return uri == null ? -1 : ContentUris.parseId(uri);
    }

    /**
     * Drops this user's earlier rows of the same file, and its old local copy, then queues anew.
     */
    public long enqueueReplacing(DownloadRequest request) {
        // Every row with this uid and fid goes, finished or not, leaving one row per file for the
        // user.
        resolver.delete(DownloadContract.DownloadUris.CONTENT_URI, "halo_uid = ? AND halo_fid = ?",
                new String[]{request.uid, String.valueOf(request.fid)});
        if (request.destination != null) {
            new File(request.destination).delete();
        }
        return enqueue(request);
    }

    public Cursor query(DownloadQuery query) {
        // Null selection and args, as DownloadQuery gives with no conditions, list every row.
        return resolver.query(DownloadContract.DownloadUris.CONTENT_URI, COLUMNS,
                query.getSelection(), query.getArgs(), query.orderBy);
    }

    /**
     * Removes the rows and their unfinished files.
     */
    public int remove(long[] ids) {
        DownloadQuery query = new DownloadQuery().filterById(ids);
        return resolver.delete(DownloadContract.DownloadUris.CONTENT_URI, query.getSelection(), query.getArgs());
    }

    /**
     * @param control 1 pauses, 0 resumes the downloads
     */
    public int setStatus(int control, long[] ids) {
        DownloadQuery query = new DownloadQuery().filterById(ids);
        return setControl(control, query.getSelection(), query.getArgs());
    }

    public int setAllStatus(int control) {
        // Tracing setControl's filter gives (status < 200 OR status >= 400) AND (status < 200), so
        // failed rows are left out here.
        return setControl(control, "status < 200", null);
    }

    private int setControl(int control, String selection, String[] args) {
        ContentValues values = new ContentValues();
        values.put("control", control);
        // Resuming sets STATUS_PENDING (190), which also restarts failed rows; pausing leaves
        // status as is for the running task to read control.
        if (control == 0) {
            values.put("status", DownloadContract.DownloadUris.STATUS_PENDING);
        }
        // The parentheses are split across the pieces: with selection "_id IN (?)" the clause
        // becomes (status < 200 OR status >= 400) AND (_id IN (?)), so 2xx rows are never changed.
        String where = "status < 200 OR status >= 400" + (selection == null ? "" : ") AND (" + selection);
        int count = resolver.update(DownloadContract.DownloadUris.CONTENT_URI, values,
                control == 0 ? "(" + where + ") AND status != 499" : "(" + where + ")", args);
        // The service is started even when no row changed.
        context.startService(new Intent(context, DownloadService.class));
        return count;
    }

    /**
     * Takes DownloadManager.Request-style setters; only what toContentValues writes reaches the
     * provider.
     */
    public static class DownloadRequest {
        public final Uri uri;
        public String title;
        public String destination;
        public long fileSize;
        public String uid;
        public long fid;
        public String md5;
        public int visibility;

        public DownloadRequest(Uri uri) {
            this.uri = uri;
        }

        public DownloadRequest setVisibleInDownloadsUi(boolean visible) {
            return this;
        }

        public DownloadRequest setNotificationVisibility(int visibility) {
            this.visibility = visibility;
            return this;
        }

        public DownloadRequest setDestinationInExternalPublicDir(String dirType, String subPath) {
            destination = new File(Environment.getExternalStoragePublicDirectory(dirType), subPath).getAbsolutePath();
            return this;
        }

        public DownloadRequest setDestinationUri(Uri uri) {
            // Only the Uri's path is kept; scheme and authority are dropped.
            destination = uri.getPath();
            return this;
        }

        public DownloadRequest setTitle(CharSequence title) {
            // String.valueOf turns a null title into the text "null".
            this.title = String.valueOf(title);
            return this;
        }

        public DownloadRequest setFileSize(long size) {
            this.fileSize = size;
            return this;
        }

        public DownloadRequest setUid(String uid) {
            this.uid = uid;
            return this;
        }

        public DownloadRequest setFileId(long fid) {
            this.fid = fid;
            return this;
        }

        public DownloadRequest setMd5(String md5) {
            this.md5 = md5;
            return this;
        }

        ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put("uri", uri.toString());
            values.put("title", title);
            values.put("_data", destination);
            values.put("visibility", visibility);
            // fileSize goes to total_bytes, which the task later overwrites with real counts, and
            // to halo_size, which keeps the requested size.
            values.put("total_bytes", fileSize);
            values.put("halo_size", fileSize);
            values.put("halo_uid", uid);
            values.put("halo_fid", fid);
            values.put("halo_md5", md5);
            // New rows start at STATUS_WITHHOLD (189), not pending.
            values.put("status", DownloadContract.DownloadUris.STATUS_WITHHOLD);
            values.put("lastmod", System.currentTimeMillis());
            return values;
        }
    }

    public static class DownloadQuery {
        public final SqlSelectionBuilder where = new SqlSelectionBuilder();
        public String orderBy = "_id ASC";

        public DownloadQuery filterById(long[] ids) {
            where.addInCondition("_id", ids);
            return this;
        }

        public DownloadQuery filterByStatus(int flags) {
            where.addCondition(TransferManager.STATUS_FLAGS_MATCH, flags);
            return this;
        }

        public DownloadQuery setFilterByStatus(int flags) {
            return filterByStatus(flags);
        }

        public DownloadQuery filterByUid(String uid) {
            where.addCondition("halo_uid = ?", uid);
            return this;
        }

        public DownloadQuery setOwner(String uid) {
            return filterByUid(uid);
        }

        /**
         * A where-clause of the caller's own, with no arguments.
         */
        public DownloadQuery setSelection(String selection) {
            where.addCondition(selection);
            return this;
        }

        /**
         * @param order 1 ascending, 2 descending
         */
        public DownloadQuery orderBy(String column, int order) {
            // Any order other than 2 sorts ascending; column is joined into the clause as given.
            orderBy = column + (order == 2 ? " DESC" : " ASC");
            return this;
        }

        String getSelection() {
            // An empty selection becomes null, so the provider applies no where clause rather than
            // an empty one.
            return where.getSelection().isEmpty() ? null : where.getSelection();
        }

        String[] getArgs() {
            return where.args.isEmpty() ? null : where.getArgs();
        }
    }
}
