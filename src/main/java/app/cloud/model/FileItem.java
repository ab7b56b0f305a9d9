/*
 * Describes one cloud file or folder, with each field mapped both from JSON by Gson and to a
 * database column through ColumnName, under one identical key. Setters and getters only copy
 * values. The lastOp field holds an OpType code, which the child-file queries use to hide deleted
 * entries. equals and hashCode cover the same ten fields, so both results change whenever a setter
 * changes any of them.
 */
package app.cloud.model;

import com.google.gson.annotations.SerializedName;

import app.db.ColumnName;

public class FileItem {

    /**
     * Each SerializedName and ColumnName pair must stay identical, because the same name serves as
     * the JSON key and the database column.
     */
    @SerializedName("fid")
    @ColumnName("fid")
    public long fid;

    @SerializedName("name")
    @ColumnName("name")
    public String name;

    @SerializedName("md5")
    @ColumnName("md5")
    public String md5;

    @SerializedName("size")
    @ColumnName("size")
    public long size;

    /**
     * Holds an OpType code; ChildFilesOnSubscribe and ChildFilesBatchOnSubscribe compare the
     * last_op column against FILE_DELETE and DIR_DELETE.
     */
    @SerializedName("last_op")
    @ColumnName("last_op")
    public long lastOp;

    @SerializedName("op_mid")
    @ColumnName("op_mid")
    public String opMid;

    @SerializedName("op_device_name")
    @ColumnName("op_device_name")
    public String opDeviceName;

    @SerializedName("is_dir")
    @ColumnName("is_dir")
    public boolean isDir;

    @SerializedName("url")
    @ColumnName("url")
    public String url;

    /**
     * Kept as text, unlike lastOp, so no time parsing happens here.
     */
    @SerializedName("op_tm")
    @ColumnName("op_tm")
    public String opTime;


    /**
     * The full name, with the parent folders before backslashes, e.g. "docs\\a.txt".
     */
    public String getName() {
        return name;
    }

    public void setFid(long fid) {
        this.fid = fid;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setDir(boolean isDir) {
        this.isDir = isDir;
    }

    public void setLastOp(long lastOp) {
        this.lastOp = lastOp;
    }

    public void setName(String name) {
        this.name = name;
    }


    public void setOpDeviceName(String opDeviceName) {
        this.opDeviceName = opDeviceName;
    }

    public void setOpMid(String opMid) {
        this.opMid = opMid;
    }

    public void setOpTime(String opTime) {
        this.opTime = opTime;
    }

    public long getSize() {
        return size;
    }

    public String getUrl() {
        return url;
    }

    public long getLastOp() {
        return lastOp;
    }

    public String getMd5() {
        return md5;
    }

    public boolean isDir() {
        return isDir;
    }

    public long getFid() {
        return fid;
    }

    public String getOpDeviceName() {
        return opDeviceName;
    }

    public String getOpMid() {
        return opMid;
    }

    public String getOpTime() {
        return opTime;
    }

    /**
     * 操作类型
     */
    static public interface OpType {
        /**
         * These are the codes stored in lastOp; of them, only 3 and 7 are filtered out by the
         * child-file queries.
         */
        int FILE_CREATE = 1;

        int OP_2 = 2;

        int FILE_DELETE = 3;

        int FILE_MODIFY = 4;

        int DIR_CREATE = 5;


        int OP_6 = 6;

        int DIR_DELETE = 7;
    }


    /**
     * Requires the exact same class, so a FileOpResult never equals a plain FileItem even when
     * every file field matches; a null string equals only another null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final FileItem fileItem = (FileItem) o;

        if (fid != fileItem.fid) return false;
        if (size != fileItem.size) return false;
        if (lastOp != fileItem.lastOp) return false;
        if (isDir != fileItem.isDir) return false;
        if (name != null ? !name.equals(fileItem.name) : fileItem.name != null) return false;
        if (md5 != null ? !md5.equals(fileItem.md5) : fileItem.md5 != null) return false;
        if (opMid != null ? !opMid.equals(fileItem.opMid) : fileItem.opMid != null) return false;
        if (opDeviceName != null ? !opDeviceName.equals(fileItem.opDeviceName) : fileItem.opDeviceName != null)
            return false;
        if (url != null ? !url.equals(fileItem.url) : fileItem.url != null) return false;
        return opTime != null ? opTime.equals(fileItem.opTime) : fileItem.opTime == null;

    }

    /**
     * Folds the same fields as equals, in a fixed order with multiplier 31, so equal items always
     * give equal hashes. An item changed by a setter while stored in a hash-based collection is no
     * longer found under its old hash.
     */
    @Override
    public int hashCode() {
        // Each long is folded by XOR of its high and low halves: fid 4294967298 (2^32 + 2) gives 2
        // XOR 1 = 3.
        int result = (int) (fid ^ (fid >>> 32));
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (md5 != null ? md5.hashCode() : 0);
        result = 31 * result + (int) (size ^ (size >>> 32));
        result = 31 * result + (int) (lastOp ^ (lastOp >>> 32));
        result = 31 * result + (opMid != null ? opMid.hashCode() : 0);
        result = 31 * result + (opDeviceName != null ? opDeviceName.hashCode() : 0);
        result = 31 * result + (isDir ? 1 : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (opTime != null ? opTime.hashCode() : 0);
        return result;
    }
}
