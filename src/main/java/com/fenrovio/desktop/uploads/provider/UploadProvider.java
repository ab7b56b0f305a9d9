/*
 * Backs a single SQLite table of upload rows and exposes it through three URI shapes: the whole
 * collection, one row by `_id`, and all rows for a given uid. Query, update and delete all pass
 * through `buildSelection`. It adds a uid condition to the caller's own selection. That uid comes
 * from `PrefsManager` for the collection and by-id URIs, and from the URI itself for the uid form.
 * Insert stamps the stored uid and a resumable status onto every new row. Each write notifies
 * observers, and inserts, plus updates made from other processes, start `UploadService` so it
 * rescans the table.
 */
package com.fenrovio.desktop.uploads.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Binder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.upload.task2.UploadContract;
import app.util.Logger;
import app.util.PrefsManager;
import app.util.SqlSelectionBuilder;

public class UploadProvider extends ContentProvider {
    public static final String AUTHORITY = "com.halodesktop.cloud.uploads";

    public static final String PATH = "uploads";

    public static final String DATABASE_NAME = "uploads.db";
    public static final int DATABASE_VERSION = 1;
    public static final String TABLE_NAME = "uploads";

    public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/upload";
    public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/upload";

    public static final int URI_UPLOADS = 1;
    public static final int URI_UPLOAD_ID = 2;
    public static final int URI_UPLOAD_UID = 3;

    public DatabaseHelper dbHelper;

    public static final UriMatcher URI_MATCHER;

    /*
     * Initialize the UriMatcher
     */
    static{
        // With `NO_MATCH`, unregistered URIs match as -1, which every operation turns into an
        // exception. `#` matches only a numeric segment, so `uploads/42` maps to `URI_UPLOAD_ID`
        // and `uploads/uid/7` maps to `URI_UPLOAD_UID`.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(AUTHORITY, PATH, URI_UPLOADS);
        URI_MATCHER.addURI(AUTHORITY, PATH + "/#", URI_UPLOAD_ID);
        URI_MATCHER.addURI(AUTHORITY, PATH + "/uid/#", URI_UPLOAD_UID);
    }

    public class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(@Nullable Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        private void createTable(SQLiteDatabase db) {
            try {
                // Dropping first means whoever runs this step always ends up with an empty table.
                // An upgrade that reaches version 1 therefore discards any existing rows.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
                db.execSQL("CREATE TABLE `" + TABLE_NAME + "` (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "uid INTEGER, " +
                        "_data TEXT, " +
                        "object_key TEXT, " +
                        "dir TEXT, " +
                        "title TEXT, " +
                        "description TEXT, " +
                        "total_bytes INTEGER DEFAULT -1, " +
                        "current_bytes INTEGER DEFAULT 0, " +
                        "speed INTEGER DEFAULT 0, " +
                        "status INTEGER, " +
                        "control INTEGER DEFAULT 0, " +
                        "deleted BOOLEAN NOT NULL DEFAULT 0, " +
                        "errorMsg TEXT, " +
                        "lastmod INTEGER" +
                        ");");
            } catch (SQLException sqlException) {
                Logger.logError("uploads", "couldn't create table in uploads database");
                // Rethrowing makes opening the database fail instead of continuing without a
                // table.
                throw sqlException;
            }
        }

        /**
         * Only the step to the current version is known. Any other target version throws, so
         * raising `DATABASE_VERSION` requires a matching branch here.
         */
        private void upgradeToVersion(SQLiteDatabase db, int version){
            if (version == DATABASE_VERSION) {
                createTable(db);
            } else {
                throw new IllegalStateException("Don't know how to upgrade to " + version);
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A fresh database is treated as an upgrade from version 0, so the loop runs
            // `upgradeToVersion(1)` once and builds the table.
            onUpgrade(db, 0, DATABASE_VERSION);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Steps are applied one version at a time. Going from 0 to 1 runs exactly one step.
            for (int version = oldVersion + 1; version <= newVersion; version++) {
                upgradeToVersion(db, version);
            }
        }
    }

    /**
     * The caller's selection is added first and the URI-derived conditions after it. For
     * `uploads/uid/7` the only added condition is `uid = 7`, without the stored uid. An unmatched
     * URI adds nothing, and every caller rejects that case afterwards.
     */
    private SqlSelectionBuilder buildSelection(Uri uri, String selection, String[] selectionArgs, int uriMatch){
        SqlSelectionBuilder builder = new SqlSelectionBuilder();
        builder.addCondition(selection, selectionArgs);

        switch(uriMatch){
            case URI_UPLOADS:
                builder.addCondition("uid = ?", PrefsManager.getInstance().getUid());
                break;
            case URI_UPLOAD_ID:
                // `parseId` reads the last path segment, so `uploads/42` gives 42.
                long uploadId = ContentUris.parseId(uri);
                builder.addCondition("_id = ?", uploadId);
                builder.addCondition("uid = ?", PrefsManager.getInstance().getUid());
                break;
            case URI_UPLOAD_UID:
                long uid = ContentUris.parseId(uri);
                builder.addCondition("uid = ?", uid);
                break;
        }

        return builder;
    }

    private void notifyChange(@NonNull Uri uri){
        Context context = getContext();
        if(context != null)
            context.getContentResolver().notifyChange(uri, null);
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {

        final int match = URI_MATCHER.match(uri);

        // The database is opened and the selection built before the match is checked, so an
        // unknown URI still opens the database before throwing.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        SqlSelectionBuilder builder = buildSelection(uri, selection, selectionArgs, match);

        int count;
        switch (match) {
            case URI_UPLOADS:
            case URI_UPLOAD_ID:
            case URI_UPLOAD_UID:
                count = db.delete(TABLE_NAME, builder.getSelection(), builder.getArgs());
                break;
            default:
                throw new UnsupportedOperationException("Cannot delete URI: " + uri);
        }

        // Observers are notified with the requested URI even when no row was deleted.
        notifyChange(uri);
        return count;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // The uid form can return several rows, so it reports the directory type like the
        // collection does.
        switch(URI_MATCHER.match(uri)){
            case URI_UPLOADS:
            case URI_UPLOAD_UID:
                return CONTENT_TYPE_DIR;
            case URI_UPLOAD_ID:
                return CONTENT_TYPE_ITEM;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {

        int match = URI_MATCHER.match(uri);
        // Only the collection URI accepts inserts; per-row URIs are rejected.
        if(match != URI_UPLOADS){
            throw new IllegalArgumentException("Unknown/Invalid URI " + uri);
        }

        // Values are copied before the changes. `uid` and `status` are put after `putAll`, so they
        // override any uid or status the caller supplied.
        ContentValues data = new ContentValues();
        data.putAll(values);
        data.put("uid", PrefsManager.getInstance().getUid());
        data.put("status", UploadContract.Columns.STATUS_RESUMABLE);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId = db.insert(TABLE_NAME, null, data);
        // `db.insert` returns -1 on failure. In that case null is returned without starting the
        // service or notifying.
        if(rowId == -1)
            return null;
        // For example, a new row with id 5 yields the collection URI with `/5` appended. Observers
        // of that row and of the collection both hear of it.
        Uri returnUri = ContentUris.withAppendedId(uri, rowId);
        Context context = getContext();
        if(context != null) {
            // Starting the service makes it pick up the new row.
            context.getApplicationContext().startService(new Intent(context, UploadService.class));
        }
        notifyChange(returnUri);
        return returnUri;
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        try {
            // If constructing the helper throws, the provider reports that it failed to start.
            // Constructing the helper does not open the database; that happens on first use.
            dbHelper = new DatabaseHelper(context);
        } catch(Exception e){
            return false;
        }
        // The service is started as soon as the provider is created.
        context.startService(new Intent(context, UploadService.class));
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final int match = URI_MATCHER.match(uri);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        SqlSelectionBuilder builder = buildSelection(uri, selection, selectionArgs, match);

        Cursor c;
        switch (match) {
            case URI_UPLOADS:
            case URI_UPLOAD_ID:
            case URI_UPLOAD_UID:
                c = db.query(TABLE_NAME, projection, builder.getSelection(), builder.getArgs(), null, null, sortOrder);
                // The cursor watches the requested URI, so a `notifyChange` from a later write
                // tells its users to requery.
                c.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            default:
                throw new UnsupportedOperationException("Cannot query URI: " + uri);
        }

        return c;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final int match = URI_MATCHER.match(uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;

        // Only the copy is changed. Setting `control` to 0 also forces `status` back to resumable.
        // For example, `{control: 0}` writes `control = 0, status = RESUMABLE`.
        ContentValues data = new ContentValues(values);
        Integer control = values.getAsInteger("control");
        if(control != null && control == 0)
            data.put("status", UploadContract.Columns.STATUS_RESUMABLE);

        switch (match) {
            case URI_UPLOADS:
            case URI_UPLOAD_ID:
            case URI_UPLOAD_UID:
                SqlSelectionBuilder builder = buildSelection(uri, selection, selectionArgs, match);
                // The size check uses the caller's values. Empty values update nothing and return
                // 0, but observers are still notified below.
                if (values.size() > 0)
                    count += db.update(TABLE_NAME, data, builder.getSelection(), builder.getArgs());
                break;
            default:
                throw new UnsupportedOperationException("Cannot update URI: " + uri);
        }

        // Outside a binder call `getCallingPid` returns this process's pid. In-process writers
        // therefore do not restart the service, while other processes do.
        if(Binder.getCallingPid() != android.os.Process.myPid()) {
            Context context = getContext();
            if(context != null){
                context.startService(new Intent(context, UploadService.class));
            }
        }
        notifyChange(uri);
        return count;
    }
}
