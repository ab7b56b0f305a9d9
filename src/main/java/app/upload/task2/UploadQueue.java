/*
 * Process-wide registry of pending and active uploads. init must run before getInstance returns a
 * queue. enqueue adds to pending and starts threads until maxConcurrent (5) uploads are active.
 * onUploadFinished frees a slot and starts the next one. Every method that reads or changes the
 * maps is synchronized. LinkedHashMap keeps insertion order, so pending uploads start first in,
 * first out.
 */
package app.upload.task2;

import android.content.Context;

import app.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * 管理等待上传和正在上传的文件列表
 */
public class UploadQueue {
    /**
     * Set by init; getInstance returns null before that.
     */
    public static UploadQueue instance;

    public static UploadQueue getInstance() {
        return instance;
    }

    public final LinkedHashMap<Long, UploadEntry> pending;
    public final LinkedHashMap<Long, UploadEntry> active;
    public int maxConcurrent;

    public static synchronized void init(Context context) {
        instance = new UploadQueue(context);
    }

    public UploadQueue(Context context) {
        pending = new LinkedHashMap<>();
        active = new LinkedHashMap<>();
        maxConcurrent = 5;
    }

    /**
     * Starts pending uploads in insertion order until maxConcurrent are active. With 4 active and
     * 3 pending, only the first pending upload starts. Started ids are removed after the loop,
     * because removing from pending while iterating its key set would throw
     * ConcurrentModificationException.
     */
    private synchronized void startNext() {
        Iterator<Long> i = pending.keySet().iterator();
        ArrayList<Long> waitingLaunch = new ArrayList<>();

        while (active.size() < maxConcurrent && i.hasNext()) {
            Long id = i.next();
            UploadEntry entry = pending.get(id);
            // The thread starts before the id moves to active. A worker that finishes quickly
            // blocks on this queue's lock in onUploadFinished until startNext returns.
            entry.startThread();
            waitingLaunch.add(id);
            active.put(id, entry);
            Logger.logInfo(UploadConfig.logTag, "start upload for : " + id);
        }

        for (Long id : waitingLaunch) {
            pending.remove(id);
        }
    }

    /**
     * Removing an id that is not active does nothing, but the next pending upload is still
     * started.
     */
    public synchronized void onUploadFinished(long uploadId) {
        active.remove(uploadId);
        startNext();
    }

    public synchronized void enqueue(UploadEntry entry) {
        // Only pending is checked here. UploadEntry.schedule keeps out active ids through canRun's
        // isQueued check.
        if (!pending.containsKey(entry.id)) {
            Logger.logInfo(UploadConfig.logTag, "enqueued upload. id: " + entry.id + ", file: " + entry.filePath);
            pending.put(entry.id, entry);
            startNext();
        }
    }

    public synchronized boolean isQueued(long uploadId) {
        return pending.containsKey(uploadId) || active.containsKey(uploadId);
    }
}
