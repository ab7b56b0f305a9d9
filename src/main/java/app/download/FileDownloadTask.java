/*
 * Keeps the path a download is written to, read once from the task when this object is built.
 */
package app.download;

/**
 * The file side of a download: where it is written.
 */
public class FileDownloadTask {
    public final String filePath;

    public FileDownloadTask(HaloDownloadTask task) {
        this.filePath = task.filePath;
    }
}
