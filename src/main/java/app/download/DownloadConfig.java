/*
 * Holds fixed tuning values for the download side.
 */
package app.download;

/**
 * Switches of the download side.
 */
public final class DownloadConfig {
    public static final boolean DEBUG = false;
    /**
     * 64 * 1024 = 65,536 bytes per read.
     */
    public static final int BUFFER_SIZE = 64 * 1024;
    /** How often, in milliseconds, a running download writes its progress. */
    public static final long PROGRESS_INTERVAL = 500;
}
