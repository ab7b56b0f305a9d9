/*
 * Holds one row of a download table as a mutable record and answers status questions about it.
 * fromCursor fills every field from a Cursor by column name through CursorUtils and returns the
 * same instance, so one object can be refilled row after row. The status tests treat status as
 * DownloadManager bit flags, while cancellation is read from statusCode instead. Selection state
 * comes from Selectable and is left alone by fromCursor.
 */
package app.cloud.file;

import android.app.DownloadManager;
import android.database.Cursor;
import android.text.TextUtils;

import app.download.DownloadContract;
import app.util.CursorUtils;

public class DownloadTask implements Selectable {
    public long downloadId;
    public String uri;
    public String title;
    public int status;
    public String reason;
    public String localUri;
    public String mediaProviderUri;
    public String mediaType;
    public long totalSize;
    public long bytesSoFar;
    public long lastMod;
    public String description;
    public String localFileName;
    public int statusCode;
    public long haloSpeed;
    public String haloMd5;
    /**
     * Kept outside fromCursor, so refilling the object from another row keeps the current
     * selection.
     */
    public boolean selected = false;
    /**
     * Memo for getFileName; null or empty means the name must be derived again.
     */
    public String cachedFileName;

    public long getBytesSoFar() {
        return bytesSoFar;
    }

    public DownloadTask fromCursor(final Cursor c) {
        downloadId = CursorUtils.getLong(c, "_id");
        uri = CursorUtils.getString(c, "uri");
        title = CursorUtils.getString(c, "title");
        status = CursorUtils.getInt(c, "status");
        reason = CursorUtils.getString(c, "reason");
        localUri = CursorUtils.getString(c, "local_uri");
        mediaType = CursorUtils.getString(c, "media_type");
        description = CursorUtils.getString(c, "description");
        localFileName = CursorUtils.getString(c, "local_filename");
        totalSize = CursorUtils.getLong(c, "total_size");
        mediaProviderUri = CursorUtils.getString(c, "mediaprovider_uri");
        bytesSoFar = CursorUtils.getLong(c, "bytes_so_far");
        lastMod = CursorUtils.getLong(c, "last_modified_timestamp");
        haloSpeed = CursorUtils.getLong(c, "halo_speed");
        statusCode = CursorUtils.getInt(c, "status_code");
        haloMd5 = CursorUtils.getString(c, "halo_md5");
        // Clears the memo so getFileName derives the name from the newly read title instead of
        // returning the previous row's name.
        cachedFileName = null;
        return this;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    public String getHaloMd5() {
        return haloMd5;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public String getLocalFilename() {
        return localFileName;
    }

    /**
     * Returns the part of title after its last backslash, so a title of docs\a\b.txt gives b.txt,
     * and a title without a backslash is returned whole. A null or empty title yields "" and
     * nothing is cached.
     */
    public String getFileName() {
        if (!TextUtils.isEmpty(cachedFileName)) return cachedFileName;
        String name;
        if (TextUtils.isEmpty(title)) return "";
        int end = title.lastIndexOf("\\");
        if (end == -1) {
            name = title;
        } else {
            name = title.substring(end + 1);
        }
        cachedFileName = name;
        return name;
    }

    public long getHaloSpeed() {
        return haloSpeed;
    }

    public int getStatus() {
        return status;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public long getLastModifiedTimestamp() {
        return lastMod;
    }

    public long getTotalSize() {
        return totalSize;
    }

    /**
     * DownloadManager status constants are distinct single bits, so masking with one of them acts
     * as a test for that status.
     */
    public boolean isFailed() {
        return (status & DownloadManager.STATUS_FAILED) != 0;
    }

    /**
     * Checks statusCode, not the status bits used by the other tests.
     */
    public boolean isCancelled() {
        return statusCode == DownloadContract.DownloadUris.STATUS_WITHHOLD_FAILED;
    }

    public boolean isPaused() {
        return (status & DownloadManager.STATUS_PAUSED) != 0;
    }

    public boolean isPending() {
        return (status & DownloadManager.STATUS_PENDING) != 0;
    }

    public boolean isRunning() {
        return (status & DownloadManager.STATUS_RUNNING) != 0;
    }

    public boolean isSuccessful() {
        return (status & DownloadManager.STATUS_SUCCESSFUL) != 0;
    }
}
