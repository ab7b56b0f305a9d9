/*
 * Defines the provider URI, column names and status codes for upload rows, which UploadEntry and
 * UploadWorker read and write. Status codes use HTTP-like ranges: 2xx is success and 4xx to 5xx is
 * a terminal error.
 */
package app.upload.task2;

import android.net.Uri;
import android.provider.BaseColumns;

public class UploadContract {
    public static class Columns implements BaseColumns {
        public final static Uri CONTENT_URI = Uri.parse("content://com.halodesktop.cloud.uploads/uploads");

        public final static String COLUMN_DATA = "_data";
        public final static String COLUMN_UID = "uid";
        public final static String COLUMN_OBJECT_KEY = "object_key";
        public final static String COLUMN_DIR = "dir";
        public final static String COLUMN_TITLE = "title";
        public final static String COLUMN_DESCRIPTION = "description";
        public final static String COLUMN_TOTAL_BYTES = "total_bytes";
        public final static String COLUMN_CURRENT_BYTES = "current_bytes";
        public static final String COLUMN_SPEED = "speed";
        public final static String COLUMN_STATUS = "status";
        public final static String COLUMN_CONTROL = "control";
        public final static String COLUMN_DELETED = "deleted";
        public final static String COLUMN_ERROR_MSG = "errorMsg";

        public static final String COLUMN_LASTMOD = "lastmod";

        public final static int STATUS_PENDING = 0;
        public static final int STATUS_RUNNING_FLAG = 1;

        /**
         * Codes 190 to 199 are not completed. UploadEntry.canRun decides case by case whether an
         * entry in one of these states may be queued again.
         */
        public final static int STATUS_RESUMABLE = 190;

        public final static int STATUS_QUEUED = 192;

        public final static int STATUS_ERROR_PAUSED = 193;

        public final static int STATUS_PENDING_NETWORK = 194;
        public final static int STATUS_WAITING_WIFI = 195;
        public final static int STATUS_WAITING_RETRY = 196;

        public final static int STATUS_RETRY_NOW = 197;
        public final static int STATUS_NO_NETWORK = 198;
        public final static int STATUS_NO_STORAGE = 199;

        public final static int STATUS_SUCCESS = 200;
        public final static int STATUS_CANCELED = 490;
        public final static int STATUS_FAILED = 491;

        /**
         * Completed means 200 to 299 or 400 to 599. For example, 200 and 491 are completed, while
         * 196, 0 and 1 are not.
         */
        public static boolean isCompleted(int status) {
            if (status >= 200 && status < 300)
                return true;
            if (status >= 400 && status < 600)
                return true;
            return false;
        }

        /**
         * Only the 400 to 599 range counts as an error, so 200 is completed but not an error.
         */
        public static boolean isError(int status) {
            return status >= 400 && status < 600;
        }
    }
}
