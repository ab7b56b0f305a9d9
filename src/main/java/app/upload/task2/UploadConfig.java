/*
 * Constants for the upload log tag and the progress-write throttle used by UploadWorker.
 */
package app.upload.task2;

public class UploadConfig {
    public final static String logTag = "uploads";
    public final static long chunkBytes = 4096 * 1;
    public final static long reportIntervalMillis = 1500;
}
