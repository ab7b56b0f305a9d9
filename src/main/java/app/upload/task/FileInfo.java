package app.upload.task;

/**
 * Mutable view of an entry. ConflictRenamer changes its name in place, and the JSON actions read
 * it through the getters.
 */
public interface FileInfo {
    boolean isDirectory();

    long getFid();

    String getPath();

    String getName();

    void setName(String name);

    boolean isDir();

    void setMd5(String md5);

    void setSize(long size);

    void setUrl(String url);

    void setFid(long fid);

    void setOpTime(String opTime);

    String getOpTime();

    String getUrl();

    long getSize();

    String getMd5();

    /**
     * Whether the operation on this entry is done once its batch is answered, as a file's is.
     */
    default boolean isFinished() {
        return !isDirectory();
    }
}
