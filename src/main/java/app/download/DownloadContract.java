/*
 * Names the downloads provider's address and the status codes its rows carry, shared by tasks, the
 * wrapper and the provider.
 */
package app.download;

import android.net.Uri;

/**
 * The downloads provider's address and status codes.
 */
public final class DownloadContract {
    public static final String AUTHORITY = "com.halodesktop.cloud.downloads";

    public static final class DownloadUris {
        /**
         * A single row's Uri is this one with the row id appended by ContentUris.withAppendedId.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/downloads");

        /** Waiting for the traffic withhold; 190 is ready to download. */
        public static final int STATUS_WITHHOLD = 189;
        public static final int STATUS_PENDING = 190;
        public static final int STATUS_RUNNING = 192;
        public static final int STATUS_PAUSED = 193;
        public static final int STATUS_SUCCESS = 200;
        public static final int STATUS_HTTP_ERROR = 494;
        public static final int STATUS_FILE_ERROR = 492;
        /** The withhold was refused: failed for data. */
        public static final int STATUS_WITHHOLD_FAILED = 499;

        public static boolean isCompletedStatus(int status) {
            // 2xx and 4xx to 5xx count as finished: 200, 492, 494 and 499 are completed, while
            // 189, 190, 192 and 193 are still open.
            return (status >= 200 && status < 300) || (status >= 400 && status < 600);
        }
    }
}
