/*
 * Callers describe an upload with TransferRequest and a filter with TransferQuery, and
 * TransferManager turns them into insert, query, update and delete calls on the uploads content
 * URI. A TransferQuery collects its conditions in a SqlSelectionBuilder and hands them over as a
 * selection and arguments, or as null when nothing was added. Status is translated into flag bits
 * inside the SQL at query time, so the stored codes are never rewritten. getInstance shares one
 * manager built on the application context's resolver, so AppContextHolder must already hold a
 * context.
 */
package app.transfer;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.upload.task2.UploadContract;
import app.util.AppContextHolder;
import app.util.SqlSelectionBuilder;

/**
 * The front of the uploads provider: queues, lists, pauses, resumes and removes uploads. Rows come
 * back in the columns DownloadTask.fromCursor reads, status as the flag bits of DownloadTask.
 */
public class TransferManager {
    /**
     * The provider's status code turned into one DownloadTask flag bit (pending 1, running 2,
     * paused 4, successful 8, failed 16): paused by control or 193, then the code's range.
     */
    public static final String STATUS_FLAGS = "(CASE WHEN control = 1 OR status = 193 THEN 4"
            + " WHEN status = 192 THEN 2 WHEN status >= 200 AND status < 300 THEN 8"
            + " WHEN status >= 400 AND status < 600 THEN 16 ELSE 1 END)";
    /** Rows whose flag is one of the given bits. */
    public static final String STATUS_FLAGS_MATCH = "(" + STATUS_FLAGS + " & ?) != 0";
    /**
     * The stored _data path is exposed three times, as uri, local_uri and local_filename, so
     * readers expecting download columns all find it. status is the computed flag bit, and the raw
     * code stays available as status_code.
     */
    public static final String[] COLUMNS = {
            "_id", "_data AS uri", "title", STATUS_FLAGS + " AS status", "errorMsg AS reason",
            "_data AS local_uri", "description", "_data AS local_filename",
            "total_bytes AS total_size", "current_bytes AS bytes_so_far",
            "lastmod AS last_modified_timestamp", "speed AS halo_speed", "status AS status_code",
            "dir"};

    /**
     * Created lazily by getInstance and guarded by its class lock.
     */
    private static TransferManager instance;
    public final ContentResolver resolver;

    public TransferManager(ContentResolver resolver) {
        this.resolver = resolver;
    }

    /**
     * Synchronized so that two first callers cannot each build a separate manager.
     */
    public static synchronized TransferManager getInstance() {
        if (instance == null) {
            instance = new TransferManager(AppContextHolder.getAppContext().getContentResolver());
        }
        return instance;
    }

    /**
     * @return the new row's id, or -1 when it could not be stored
     */
    public long enqueue(TransferRequest request) {
        Uri uri = resolver.insert(UploadContract.Columns.CONTENT_URI, request.toContentValues());
        // A null URI from the provider (for example when its insert failed) becomes -1 rather than
        // an exception from parseId.
        return uri == null ? -1 : ContentUris.parseId(uri);
    }

    public Cursor query(TransferQuery query) {
        // Newest rows come first because ids only grow.
        return resolver.query(UploadContract.Columns.CONTENT_URI, COLUMNS,
                query.getSelection(), query.getSelectionArgs(), "_id DESC");
    }

    public int remove(long[] ids) {
        // The ids become an IN condition on _id, so only those rows are deleted.
        TransferQuery query = new TransferQuery().setIds(ids);
        return resolver.delete(UploadContract.Columns.CONTENT_URI, query.getSelection(), query.getSelectionArgs());
    }

    /**
     * @param control 1 pauses the uploads, 0 resumes them
     */
    public int setControl(int control, long[] ids) {
        ContentValues values = new ContentValues();
        // 1 pauses and 0 resumes; because STATUS_FLAGS tests control first, a paused row reads as
        // flag 4 even when its code is 192.
        values.put(UploadContract.Columns.COLUMN_CONTROL, control);
        TransferQuery query = new TransferQuery().setIds(ids);
        return resolver.update(UploadContract.Columns.CONTENT_URI, values, query.getSelection(), query.getSelectionArgs());
    }

    /**
     * Sets the control of every upload that is not finished.
     */
    public int resetTransfer(int control) {
        ContentValues values = new ContentValues();
        values.put(UploadContract.Columns.COLUMN_CONTROL, control);
        // Only rows whose code is below 200, meaning none of the 2xx, 4xx or 5xx results yet, are
        // touched. A running row at 192 is changed; one finished at 200 keeps its control.
        return resolver.update(UploadContract.Columns.CONTENT_URI, values, "status < 200", null);
    }

    public static class TransferRequest {
        public final String path;
        public String title;
        public String destinationDir;

        public TransferRequest(String path) {
            this.path = path;
        }

        public TransferRequest setTitle(String title) {
            this.title = title;
            return this;
        }

        public TransferRequest setDestinationDir(String destinationDir) {
            this.destinationDir = destinationDir;
            return this;
        }

        ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put(UploadContract.Columns.COLUMN_DATA, path);
            values.put(UploadContract.Columns.COLUMN_TITLE, title);
            values.put(UploadContract.Columns.COLUMN_DIR, destinationDir);
            // The timestamp is taken when the values are built, so it is the queueing time rather
            // than the time the request object was made.
            values.put(UploadContract.Columns.COLUMN_LASTMOD, System.currentTimeMillis());
            return values;
        }
    }

    public static class TransferQuery {
        public final SqlSelectionBuilder where = new SqlSelectionBuilder();

        /**
         * @param statusFlags DownloadTask flag bits; 0 filters nothing
         */
        public TransferQuery setStatusFlags(int statusFlags) {
            // Example: flags 4 | 16 = 20; a row with status 404 maps to 16, and 16 & 20 = 16 ≠ 0,
            // so it matches, as does a paused row (4). A row at 192 maps to 2 and is left out.
            if (statusFlags != 0) {
                where.addCondition(STATUS_FLAGS_MATCH, statusFlags);
            }
            return this;
        }

        public TransferQuery setIds(long[] ids) {
            where.addInCondition("_id", ids);
            return this;
        }

        String getSelection() {
            // An empty clause becomes null so the provider sees no selection and returns every
            // row.
            return where.getSelection().isEmpty() ? null : where.getSelection();
        }

        String[] getSelectionArgs() {
            // Null when nothing was bound, matching a null selection.
            return where.args.isEmpty() ? null : where.getArgs();
        }
    }
}
