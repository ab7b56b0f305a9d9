/*
 * Download task that also reads a cached size column and falls back to it when the regular total
 * size is negative.
 */
package app.download.list.task;

import android.database.Cursor;

import app.cloud.file.DownloadTask;
import app.util.CursorUtils;

public class DownloadTaskWithSize extends DownloadTask {
    public long cachedSize;

    @Override
    public DownloadTaskWithSize fromCursor(Cursor cursor) {
        super.fromCursor(cursor);
        // Read after the base fields, so every refresh from a cursor also updates it.
        cachedSize = CursorUtils.getLong(cursor, "halo_size");
        return this;
    }

    @Override
    public long getTotalSize() {
        long total = super.getTotalSize();
        // For example, a total of -1 returns cachedSize, while 0 or more is returned as is.
        return total < 0 ? getCachedSize() : total;
    }

    public long getCachedSize() {
        return cachedSize;
    }
}
