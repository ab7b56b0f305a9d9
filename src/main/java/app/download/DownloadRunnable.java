/*
 * Bundles a download task with the context, file path and notifier it needs, so the download can
 * be handed to a thread or executor as a plain Runnable.
 */
package app.download;

import android.content.Context;

/**
 * Runs one task's download on the thread it is given.
 */
public class DownloadRunnable implements Runnable {
    public final Context context;
    public final String filePath;
    public final BaseDownloadTask task;
    public final TaskNotifier notifier;

    public DownloadRunnable(Context context, String filePath, BaseDownloadTask task, TaskNotifier notifier) {
        this.context = context;
        this.filePath = filePath;
        this.task = task;
        this.notifier = notifier;
    }

    @Override
    public void run() {
        // Passes 0 as the first argument and the notifier given at construction.
        task.download(0, notifier);
    }
}
