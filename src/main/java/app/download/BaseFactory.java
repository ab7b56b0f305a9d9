/*
 * Builds download tasks from a downloads cursor already moved to a row; subclasses choose the task
 * class in create, and readFields then populate copy that row's columns into the task.
 */
package app.download;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import app.util.CursorUtils;

/**
 * Builds download tasks from the current row of a downloads cursor.
 */
public abstract class BaseFactory {
    public final ContentResolver contentResolver;
    public final Cursor cursor;

    public BaseFactory(ContentResolver contentResolver, Cursor cursor) {
        this.contentResolver = contentResolver;
        this.cursor = cursor;
    }

    public abstract BaseDownloadTask create(Context context, TaskSpec downloadItem);

    public void readFields(BaseDownloadTask task) {
        task.uri = getString("uri");
        task.filePath = getString("_data");
        task.fileName = getString("title");
        // status and control are read as long and narrowed to int; both hold small codes such as
        // 190 or 1.
        task.status = (int) getLong("status");
        task.control = (int) getLong("control");
    }

    /**
     * Called after readFields; the current row holds nothing else to copy.
     */
    public void populate(BaseDownloadTask task) {
        task.mimeType = getString("mimetype");
    }

    public String getString(String column) {
        return CursorUtils.getString(cursor, column);
    }

    public long getLong(String column) {
        return CursorUtils.getLong(cursor, column);
    }
}
