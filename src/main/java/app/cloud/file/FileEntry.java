/*
 * Extends FileItem with a selected flag, a parent folder id and a memoized display name, so a
 * cloud file row can be listed, selected and compared. Entries are filled either by the
 * eleven-argument constructor or by fromCursor, which reads the same values by column name and
 * returns the instance. getPath serves the FileInfo contract with the last backslash-separated
 * segment of the name. equals and hashCode extend FileItem's with parentFid, so the same item
 * under another parent is a different entry.
 */
package app.cloud.file;

import android.database.Cursor;
import android.text.TextUtils;

import app.cloud.model.FileItem;
import app.db.ColumnName;
import app.upload.task.FileInfo;
import app.util.CursorUtils;

import common.util.StringUtils;

public class FileEntry extends FileItem implements Selectable, FileInfo {
    public boolean selected = false;
    /**
     * Memo for getPath; setCachedName can preset it, and once non-empty it is returned without
     * reading the name again.
     */
    public String cachedName;
    /**
     * Stays -1 until a constructor or setParentFid sets it; fromCursor reads it from the p_fid
     * column.
     */
    @ColumnName("p_fid")
    public long parentFid = -1;

    public FileEntry() {
        super();
    }

    public FileEntry(long fid, String name, String md5, long size, long lastOp,
                     String opMid, String opDeviceName, boolean isDir, String url, String opTime, long parentFid) {
        setFid(fid);
        setName(name);
        setMd5(md5);
        setSize(size);
        setLastOp(lastOp);
        setOpMid(opMid);
        setOpDeviceName(opDeviceName);
        setDir(isDir);
        setUrl(url);
        setOpTime(opTime);
        setParentFid(parentFid);
    }

    public FileEntry fromCursor(final Cursor c) {
        setFid(CursorUtils.getLong(c, "fid"));
        setName(CursorUtils.getString(c, "name"));
        setMd5(CursorUtils.getString(c, "md5"));
        setSize(CursorUtils.getLong(c, "size"));
        setLastOp(CursorUtils.getLong(c, "last_op"));
        setOpMid(CursorUtils.getString(c, "op_mid"));
        setOpDeviceName(CursorUtils.getString(c, "op_device_name"));
        // The is_dir column holds an integer, so any non-zero value marks a directory.
        setDir(CursorUtils.getInt(c, "is_dir") != 0);
        setUrl(CursorUtils.getString(c, "url"));
        setOpTime(CursorUtils.getString(c, "op_tm"));
        this.setParentFid(CursorUtils.getLong(c, "p_fid"));
        return this;
    }

    @Override
    public void setFid(long fid) {
        super.setFid(fid);
    }

    @Override
    public void setUrl(String url) {
        super.setUrl(url);
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public void setSize(long size) {
        super.setSize(size);
    }

    @Override
    public void setMd5(String md5) {
        super.setMd5(md5);
    }

    @Override
    public void setDir(boolean isDir) {
        super.setDir(isDir);
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setName(String name) {
        super.setName(name);
    }

    @Override
    public String getPath() {
        // For example a name of a\b\c.txt gives c.txt, which is then cached; a null or empty name
        // returns "" and nothing is cached.
        if (!TextUtils.isEmpty(cachedName)) return cachedName;
        String fullPath = getName();
        if (TextUtils.isEmpty(fullPath)) return "";
        int end = fullPath.lastIndexOf("\\");
        if (end == -1) return (cachedName = fullPath);
        return (cachedName = fullPath.substring(end + 1));
    }

    public void setParentFid(long parentFid) {
        this.parentFid = parentFid;
    }

    @Override
    public void setOpTime(String opTime) {
        super.setOpTime(opTime);
    }

    public void setCachedName(String cachedName) {
        this.cachedName = cachedName;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds the 64-bit id into an int by XOR of its high and low halves, the same mixing
        // Long.hashCode uses, so hashCode covers the same fields equals compares.
        result = 31 * result + (int) (parentFid ^ (parentFid >>> 32));
        return result;
    }

    @Override
    public boolean isDirectory() {
        return isDir();
    }

    public long getParentFid() {
        return parentFid;
    }

    /**
     * Copies only the eleven constructor fields; the copy starts unselected and with no cached
     * name.
     */
    public FileEntry copy() {
        return new FileEntry(getFid(), getName(), getMd5(),
                getSize(), getLastOp(), getOpMid(),
                getOpDeviceName(), isDir(), getUrl(), getOpTime(), getParentFid());
    }

    @Override
    public String toString() {
        return StringUtils.builder("Entry{fid=").append(getFid()).append(", isDir=").append(isDir())
                .append(", name=").append(getName()).append('}').toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact FileEntry class, so an instance of a subclass never equals a
        // FileEntry.
        if (o == null || FileEntry.class != o.getClass()) return false;
        if (!super.equals(o)) return false;
        FileEntry entry = (FileEntry) o;
        return parentFid == entry.parentFid;
    }
}
