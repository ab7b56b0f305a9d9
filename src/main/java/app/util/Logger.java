package app.util;

import android.util.Log;

/**
 * 日志中间层，对外统一日志接口。
 */
public final class Logger {
    public static final boolean DEBUG = false;
    /**
     * When true, every method logs regardless of Log.isLoggable.
     */
    public static final Boolean FORCE_LOG = false;
    public static final int MAX_CHUNK_LENGTH = 1024;

    /**
     * Log a verbose error message with an exception.
     */
    public static void logVerboseWithThrowable(final String tag, final String message,
            final Throwable throwable) {
        // Verbose and debug output need FORCE_LOG or the tag's level enabled through
        // Log.isLoggable.
        if (FORCE_LOG || Log.isLoggable(tag, Log.VERBOSE)) {
            Log.v(tag, message, throwable);
        }
    }

    /**
     * Log a verbose error message.
     */
    public static void logVerbose(final String tag, final String message) {
        if (FORCE_LOG || Log.isLoggable(tag, Log.VERBOSE)) {
            Log.v(tag, message);
        }
    }

    /**
     * Log an information error message with an exception.
     */
    public static void logInfoWithThrowable(final String tag, final String message, final Throwable throwable) {
        // Info messages are logged only when FORCE_LOG is set; Log.isLoggable is not consulted.
        if (FORCE_LOG)
            Log.i(tag, message, throwable);

    }

    /**
     * Log an information error message.
     */
    public static void logInfo(final String tag, final String message) {
        if (FORCE_LOG)
            Log.i(tag, message);
    }

    /**
     * Log a debug error message with an exception.
     */
    public static void logDebugWithError(final String tag, final String message, final Throwable t) {
        if (FORCE_LOG || Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, message, t);
        }
    }

    /**
     * Log a warning with an exception.
     */
    public static void logWarningThrowable(final String tag, final Throwable throwable) {
        // Warnings and errors are always logged.
        Log.w(tag, throwable);
    }

    /**
     * Log an warning error message with an exception.
     */
    public static void logWarningWithThrowable(final String tag, final String message, final Throwable t) {
        Log.w(tag, message, t);
    }

    /**
     * Log a warning error message.
     */
    public static void logWarning(final String tag, final String message) {
        Log.w(tag, message);
    }

    /**
     * Log an error message with an exception.
     */
    public static void logErrorWithThrowable(final String tag, final String message, final Throwable e) {
        Log.e(tag, message, e);
    }

    /**
     * Log an error message.
     */
    public static void logError(final String tag, final String message) {
        Log.e(tag, message);
    }

    /**
     * 分段输出长日志，每段最多 MAX_CHUNK_LENGTH 个字符。
     */
    public static void logLong(String tag, String longMessage) {
        // Logcat cuts long entries, so the message goes out in pieces: 2500 characters print as
        // 1024, 1024 and 452.
        if (FORCE_LOG || Log.isLoggable(tag, Log.DEBUG)) {
            // A null message throws here only when logging is enabled.
            int length = longMessage.length();
            for (int offset = 0; offset < length; offset += MAX_CHUNK_LENGTH) {
                int endIndex = offset + MAX_CHUNK_LENGTH;
                String chunk;
                if (endIndex < length) {
                    chunk = longMessage.substring(offset, endIndex);
                } else {
                    chunk = longMessage.substring(offset, length);
                }
                Log.d(tag, chunk);
            }
        }
    }
}
