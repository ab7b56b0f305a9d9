/*
 * Extends a file download task with a downloaded byte count and a temp-file path taken from a
 * HaloDownloadTask.
 */
package app.download;

/**
 * Add resume ability to {@link FileDownloadTask}
 */
public class ResumableTask extends FileDownloadTask {
  public long downloadedSize;
  public String tempFilePath;

  public ResumableTask(HaloDownloadTask task) {
    super(task);
    // Without a target path no temp path is derived and tempFilePath stays null.
    if (filePath != null) {
      this.tempFilePath = DownloadPaths.getTempFilePath(this.filePath, task.userId, task.fileId);
    }
    downloadedSize = task.downloadedSize;
  }


}
