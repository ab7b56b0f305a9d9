/*
 * Stores download rows in a SQLite table that is created on first database access, not when the
 * provider starts. Every query, update and delete passes its URI through where, which narrows a
 * single-row URI to its _id and rejects unknown URIs. Writes that change something notify the
 * collection URI and, for single-row URIs, that row's URI. Cursors are registered on the URI they
 * were read with, so both list and detail readers refresh. Any schema version change drops the
 * table and every download in it.
 */
package com.fenrovio.desktop.downloads.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.download.DownloadContract;

/**
 * The downloads table: one row a download, "/downloads" for all and "/downloads/#" for one.
 * Changes notify the table's URI and the row's.
 */
public class DownloadProvider extends ContentProvider {
    public static final String TABLE = "downloads";
    private static final int DOWNLOADS = 1;
    private static final int DOWNLOAD_ID = 2;
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // "#" matches only a segment of digits, so "/downloads/abc" is an unknown URI and throws
        // IllegalArgumentException.
        URI_MATCHER.addURI(DownloadContract.AUTHORITY, "downloads", DOWNLOADS);
        URI_MATCHER.addURI(DownloadContract.AUTHORITY, "downloads/#", DOWNLOAD_ID);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // SQLiteOpenHelper opens the file lazily, so the table's onCreate runs on the first
        // get*Database call.
        helper = new SQLiteOpenHelper(getContext(), "halo_downloads.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT,"
                        + " title TEXT, description TEXT, _data TEXT, mimetype TEXT, status INTEGER,"
                        + " control INTEGER DEFAULT 0, visibility INTEGER, total_bytes INTEGER DEFAULT -1,"
                        + " current_bytes INTEGER DEFAULT 0, lastmod INTEGER, errorMsg TEXT,"
                        + " notificationpackage TEXT, notificationclass TEXT, is_public_api INTEGER DEFAULT 1, halo_uid TEXT, halo_fid INTEGER,"
                        + " halo_md5 TEXT, halo_size INTEGER, halo_current_size INTEGER DEFAULT 0,"
                        + " halo_speed INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Raising the version wipes all rows; nothing is migrated.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE);
                onCreate(db);
            }
        };
        return true;
    }

    private static String where(Uri uri, String selection) {
        switch (URI_MATCHER.match(uri)) {
            case DOWNLOADS:
                return selection;
            case DOWNLOAD_ID:
                // The id is written into the SQL rather than bound, so the caller's selectionArgs
                // still line up with the caller's own placeholders.
                String own = "_id = " + ContentUris.parseId(uri);
                // The caller's clause is parenthesized so an OR inside it stays limited to this
                // row: /downloads/5 with "status = 1 OR status = 2" becomes "_id = 5 AND (status =
                // 1 OR status = 2)".
                return TextUtils.isEmpty(selection) ? own : own + " AND (" + selection + ")";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private void notifyChange(Uri uri) {
        // The contract's collection URI is always notified, even when the change came in through a
        // single-row URI.
        getContext().getContentResolver().notifyChange(DownloadContract.DownloadUris.CONTENT_URI, null);
        if (URI_MATCHER.match(uri) == DOWNLOAD_ID) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(TABLE, projection, where(uri, selection),
                selectionArgs, null, null, sortOrder);
        // Observers of this URI, and cursor loaders built on it, see later notifyChange calls for
        // it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // Every other URI, unknown ones included, is reported as the collection type instead of
        // failing.
        return URI_MATCHER.match(uri) == DOWNLOAD_ID ? "vnd.android.cursor.item/download" : "vnd.android.cursor.dir/download";
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        // Only the collection URI accepts inserts; "/downloads/7" is rejected.
        if (URI_MATCHER.match(uri) != DOWNLOADS) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        // Copied so the caller's ContentValues is left unchanged.
        ContentValues data = new ContentValues(values);
        // Overwrites any notificationpackage the caller supplied.
        data.put("notificationpackage", getContext().getPackageName());
        long id = helper.getWritableDatabase().insert(TABLE, null, data);
        // SQLiteDatabase.insert reports a failed insert as -1, which becomes a null URI for the
        // caller.
        if (id == -1) {
            return null;
        }
        // The returned URI is always built on the contract's collection URI, whatever URI was
        // passed in.
        Uri inserted = ContentUris.withAppendedId(DownloadContract.DownloadUris.CONTENT_URI, id);
        notifyChange(inserted);
        return inserted;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(TABLE, where(uri, selection), selectionArgs);
        // Nothing is notified when no row changed, so observers do not requery for a no-op.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(TABLE, values, where(uri, selection), selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }
}
