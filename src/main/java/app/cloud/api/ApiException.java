/*
 * Wraps failed cloud API calls in an unchecked exception, so they pass through Rx streams and
 * Callables without throws clauses; ServerException adds the server's errno.
 */
package app.cloud.api;

/**
 * A failed call to the cloud API.
 */
public class ApiException extends RuntimeException {

    public ApiException(String message) {
        super(message);
    }

    public ApiException(int code, String message) {
        // The code is folded into the text: code 401 with "expired" gives the message "401:
        // expired".
        super(code + ": " + message);
    }

    public ApiException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The server answered with a nonzero errno.
     */
    public static class ServerException extends ApiException {
        public final int code;

        public ServerException(int code, String message) {
            // The message stays as the server sent it; the errno is kept only in code.
            super(message);
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
