/*
 * Each start request makes sure one worker thread is running. That worker repeatedly asks the
 * provider for the oldest runnable row, builds a task from it and runs that task to the end on the
 * worker before asking again. Rows queued or changed meanwhile are picked up on the next query.
 * When no row matches, the service stops itself, and START_NOT_STICKY keeps the system from
 * restarting it.
 */
package com.fenrovio.desktop.downloads.provider;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;

import app.download.BaseDownloadTask;
import app.download.DownloadContract;
import app.download.HaloDownloadTask;
import app.download.TaskSpec;
import app.util.CursorUtils;

/**
 * Runs the queued downloads one after another on a worker thread, and stops when none is left.
 */
public class DownloadService extends Service {
    /** Rows that still have work: waiting for the withhold, pending or running, and not paused. */
    public static final String RUNNABLE = "status IN (189, 190, 192) AND control = 0";
    /**
     * Read and written only inside the synchronized onStartCommand.
     */
    private Thread worker;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        // Extra starts while the worker is alive do nothing; the running loop finds newly queued
        // rows on its next query.
        if (worker == null || !worker.isAlive()) {
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    BaseDownloadTask task;
                    while ((task = nextTask()) != null) {
                        // Tasks run one at a time on the worker. A task must leave its row outside
                        // RUNNABLE's statuses, or set control, or the next query returns the same
                        // row again.
                        task.createTask().run();
                    }
                    stopSelf();
                }
            }, "DownloadService");
            worker.start();
        }
        return START_NOT_STICKY;
    }

    private BaseDownloadTask nextTask() {
        try (Cursor cursor = getContentResolver().query(DownloadContract.DownloadUris.CONTENT_URI,
                null, RUNNABLE, null, "_id ASC")) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            // The factory reads the current cursor row while it is still open; try-with-resources
            // closes the cursor as soon as create returns.
            return new HaloDownloadTask.Factory(getContentResolver(), cursor)
                    .create(this, new TaskSpec(CursorUtils.getLong(cursor, "_id")));
        }
    }
}
