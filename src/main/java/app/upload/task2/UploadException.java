/*
 * Unchecked exception whose errorCode UploadWorker.run saves as the final status.
 */
package app.upload.task2;

public class UploadException extends RuntimeException {
    public int errorCode;

    public UploadException(int errorCode, String detailMessage) {
        super(detailMessage);
        this.errorCode = errorCode;
    }
}
