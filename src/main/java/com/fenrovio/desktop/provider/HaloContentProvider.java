/*
 * Keeps a local SQLite copy of cloud file records in one table, reached through several URIs.
 * Every query, update and delete first calls where, which turns the URI into its own conditions
 * and bound arguments, puts them ahead of the caller's, and returns both as a pair. file_records
 * and records reach the whole table, the numeric forms pick one row by _id or by fid, files/child
 * selects a folder's subtree, and entry/# limits the match to the current user's uid from
 * PrefsManager. Writes that change rows notify the URI used and FILE_URI, so listing cursors
 * refresh after any change. A schema version change drops every stored record.
 */
package com.fenrovio.desktop.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.PrefsManager;

/**
 * The local copy of the user's cloud file records: one table, rows keyed by _id and by (uid, fid).
 */
public class HaloContentProvider extends ContentProvider {
    public static final String AUTHORITY = "com.halodesktop.cloud.files";
    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);
    /** All records; "/#" one row by _id; "/fid/#" one row by fid. */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "file_records");
    public static final Uri CONTENT_FID_URI = Uri.withAppendedPath(CONTENT_URI, "fid");
    /** All records, for bulk deletes. */
    public static final Uri RECORDS_URI = Uri.withAppendedPath(BASE_URI, "records");
    /** Listing queries; "/child" gives a folder's whole tree, its uid and fid first in the arguments. */
    public static final Uri FILE_URI = Uri.withAppendedPath(BASE_URI, "files");
    /** "/#" the current user's entry with that fid. */
    public static final Uri ENTRY_URI = Uri.withAppendedPath(BASE_URI, "entry");

    public static final String TABLE = "file_records";
    private static final int RECORDS = 1;
    private static final int RECORD_ID = 2;
    private static final int RECORD_FID = 3;
    private static final int FILES = 4;
    private static final int FILE_CHILDREN = 5;
    private static final int ENTRY_FID = 6;
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "file_records", RECORDS);
        // Both paths map to the same code, so records behaves exactly like file_records for query,
        // insert, update and delete.
        URI_MATCHER.addURI(AUTHORITY, "records", RECORDS);
        URI_MATCHER.addURI(AUTHORITY, "file_records/#", RECORD_ID);
        // "#" accepts digits only, and "fid" is not numeric, so this does not clash with
        // file_records/#. A negative fid such as -1 matches no pattern and throws.
        URI_MATCHER.addURI(AUTHORITY, "file_records/fid/#", RECORD_FID);
        URI_MATCHER.addURI(AUTHORITY, "files", FILES);
        URI_MATCHER.addURI(AUTHORITY, "files/child", FILE_CHILDREN);
        URI_MATCHER.addURI(AUTHORITY, "entry/#", ENTRY_FID);
    }

    private SQLiteOpenHelper helper;

    static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "halo_files.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT,"
                    + " fid INTEGER, name TEXT, md5 TEXT, size INTEGER, last_op INTEGER, op_mid TEXT,"
                    + " op_device_name TEXT, is_dir INTEGER, url TEXT, op_tm TEXT, p_fid INTEGER DEFAULT -1)");
            // The (uid, fid) index serves the per-user fid lookups of entry/# and of the folder
            // match in files/child.
            db.execSQL("CREATE INDEX file_records_uid_fid ON " + TABLE + " (uid, fid)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * The where-clause and arguments for a URI: the URI's own conditions first, then the caller's.
     */
    private static Object[] where(Uri uri, String selection, String[] selectionArgs) {
        String own;
        String[] ownArgs;
        switch (URI_MATCHER.match(uri)) {
            case RECORDS:
            case FILES:
                // With no own condition, the caller's selection and arguments pass through
                // unchanged.
                own = null;
                ownArgs = new String[0];
                break;
            case RECORD_ID:
                own = "_id = ?";
                // The id is bound as an argument, not pasted into the SQL, and it lands first in
                // the combined argument array.
                ownArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                break;
            case RECORD_FID:
                own = "fid = ?";
                ownArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                break;
            case FILE_CHILDREN:
                // The caller passes the uid and the folder's fid before its own placeholders; the
                // folder's tree is the folder and every row whose full name lies under its name.
                own = "uid = ?1 AND EXISTS (SELECT 1 FROM " + TABLE + " p WHERE p.uid = ?1"
                        + " AND p.fid = CAST(?2 AS INTEGER) AND (" + TABLE + ".fid = p.fid"
                        + " OR substr(" + TABLE + ".name, 1, length(p.name) + 1) = p.name || '\\'))";
                ownArgs = new String[0];
                break;
            case ENTRY_FID:
                own = "fid = ? AND uid = ?";
                ownArgs = new String[]{String.valueOf(ContentUris.parseId(uri)),
                        PrefsManager.getInstance().getUid()};
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String where = own == null ? selection
                : TextUtils.isEmpty(selection) ? own : own + " AND (" + selection + ")";
        // A null argument array is treated as empty so the arrays can be joined.
        String[] callerArgs = selectionArgs == null ? new String[0] : selectionArgs;
        String[] args = new String[ownArgs.length + callerArgs.length];
        System.arraycopy(ownArgs, 0, args, 0, ownArgs.length);
        // Own arguments come first because the own text precedes the caller's. Example:
        // /file_records/7 with "uid = ?" and {"u1"} gives "_id = ? AND (uid = ?)" with {"7",
        // "u1"}.
        System.arraycopy(callerArgs, 0, args, ownArgs.length, callerArgs.length);
        // query, delete and update cast the two elements back to String and String[].
        return new Object[]{where, args};
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        // FILE_URI is always notified, even for writes made through file_records or records.
        getContext().getContentResolver().notifyChange(FILE_URI, null);
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        Object[] where = where(uri, selection, selectionArgs);
        Cursor cursor = helper.getReadableDatabase().query(TABLE, projection, (String) where[0],
                (String[]) where[1], null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // One type for every URI, unknown ones included, so this never throws.
        return "vnd.android.cursor.dir/vnd.halodesktop.file";
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        // Inserts are accepted at both file_records and records, and at no other URI.
        if (URI_MATCHER.match(uri) != RECORDS) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        // Values are stored as given; insert reports failure as -1, which becomes a null URI.
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        if (id == -1) {
            return null;
        }
        // The returned URI is always under CONTENT_URI, even when the row came in through
        // RECORDS_URI.
        Uri inserted = ContentUris.withAppendedId(CONTENT_URI, id);
        notifyChange(inserted);
        return inserted;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        Object[] where = where(uri, selection, selectionArgs);
        int count = helper.getWritableDatabase().delete(TABLE, (String) where[0], (String[]) where[1]);
        // Nothing is notified when no row changed.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        Object[] where = where(uri, selection, selectionArgs);
        int count = helper.getWritableDatabase().update(TABLE, values, (String) where[0], (String[]) where[1]);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }
}
