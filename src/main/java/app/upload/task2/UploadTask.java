/*
 * Per-run mutable copy of an UploadEntry's upload fields, which UploadWorker and its
 * ProgressReporter update during the transfer. lastReportedBytes starts at currentBytes, so the
 * first speed counts only newly sent bytes.
 */
package app.upload.task2;

import app.cloud.model.OssConfig;

public class UploadTask {
    public final String directory;
    public String localPath;
    public String objectKey;
    public OssConfig credentials;
    public long totalBytes;
    public long currentBytes;
    public long lastReportedBytes;
    public long lastReportMillis;
    public String errorMsg;

    public UploadTask(UploadEntry entry) {
        this.directory = entry.dir;
        this.localPath = entry.filePath;
        this.totalBytes = entry.totalBytes;
        this.currentBytes = entry.currentBytes;
        this.objectKey = entry.objectKey;
        this.lastReportedBytes = this.currentBytes;
        this.credentials = entry.credentials;
    }
}
