/*
 * Mirrors the uploads table into `UploadEntry` objects keyed by row id and schedules each one. On
 * creation it marks rows left resumable or queued as error-paused, watches the content URI, and
 * fetches credentials. Only when those arrive does `ready` become true, so no processing happens
 * before then. Table changes, start commands and delayed wake-ups all call
 * `startUpdateThreadIfNeeded`. It sets `needsProcessing` and keeps at most one `UpdateThread`
 * alive. That thread rescans the table pass after pass until a pass begins with no new request.
 */
package com.fenrovio.desktop.uploads.provider;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.cloud.api.LogSubscriber;
import app.cloud.api.PanApiClient;
import app.cloud.model.OssConfig;
import app.cloud.model.SyncLimits;
import app.upload.task2.UploadContract;
import app.upload.task2.UploadEntry;
import app.upload.task2.UploadQueue;
import app.util.Logger;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class UploadService extends Service {

    /**
     * Set under the service lock by every trigger and cleared by the thread at the start of each
     * pass. A change that arrives mid-pass therefore causes one more pass.
     */
    public boolean needsProcessing;
    public UpdateThread updateThread;
    public Handler handler;
    public ChangeObserver observer;
    /**
     * Stays false until credentials arrive, which blocks every trigger until then.
     */
    public volatile boolean ready = false;
    public OssConfig credentials;
    /**
     * Keyed by `_id`. In this code it is read and written by `UpdateThread` passes.
     */
    public Map<Long, UploadEntry> activeUploads = new TreeMap<>();
    public SyncLimits uploadConfig;

    public UploadService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logVerbose("uploads", "Service onCreate: " + UploadService.class.getSimpleName());

        UploadQueue.init(getApplicationContext());
        // The handler runs on the main looper, so observer callbacks and `wakeUp` run on the main
        // thread.
        handler = new Handler(Looper.getMainLooper());
        observer = new ChangeObserver(handler);

        // Rows still resumable or queued from an earlier run become error-paused with speed 0. The
        // update goes through the provider from this process, so it does not start the service
        // again.
        pauseRunningUploads();
        // With descendants included, notifications on per-row URIs also trigger a pass.
        getContentResolver().registerContentObserver(UploadContract.Columns.CONTENT_URI, true, observer);

        // The credential request runs on an io thread, and its result is delivered on the main
        // thread.
        PanApiClient.getInstance()
                .getSts()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LogSubscriber<OssConfig>() {
                    @Override
                    public void onNext(OssConfig ossConfig) {
                        super.onNext(ossConfig);
                        // `ready` and `credentials` are set together under the lock that
                        // `startUpdateThreadIfNeeded` holds. A thread started afterwards therefore
                        // schedules uploads with these credentials.
                        synchronized (UploadService.this) {
                            ready  = true;
                            UploadService.this.credentials = ossConfig;
                        }
                        startUpdateThreadIfNeeded();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // the next start, by an insert or a resume, fetches the credentials again
                        stopSelf();
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getContentResolver().unregisterContentObserver(observer);
        // A pending delayed wake-up must not fire after the service is gone.
        handler.removeCallbacks(wakeUp);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Before credentials arrive this does nothing, because `ready` is false. The `onNext`
        // callback requests the first pass itself.
        startUpdateThreadIfNeeded();
        return super.onStartCommand(intent, flags, startId);
    }

    private final Runnable wakeUp = new Runnable() {
        @Override
        public void run() {
            startUpdateThreadIfNeeded();
        }
    };

    /**
     * If a thread is already running, only `needsProcessing` is set, and that thread picks up the
     * request as another pass. For example, two changes during one pass produce just one extra
     * pass.
     */
    private void startUpdateThreadIfNeeded(){
        synchronized (this){
            if(!ready)
                return;

            needsProcessing = true;
            if(updateThread == null){
                updateThread = new UpdateThread();
                updateThread.start();
            }
        }
    }

    private UploadEntry createUpload(UploadEntry.CursorMapper mapper, long now) {
        // The entry is built from the cursor's current row and stored before it is scheduled.
        UploadEntry upload = mapper.create(this);
        activeUploads.put(upload.id, upload);

        Logger.logVerbose("uploads", "processing inserted upload " + upload.id );
        upload.schedule(now, this.credentials);
        return upload;
    }

    private void updateUpload(UploadEntry.CursorMapper mapper, UploadEntry upload, long now) {
        int oldStatus = upload.status;
        // Refreshes the existing entry from the current cursor row, then schedules it again with
        // the current credentials.
        mapper.fillFrom(upload);

        Logger.logVerbose("uploads", "processing updated upload " + upload.id
                + ", status: " + upload.status);

        boolean becameCompleted = !UploadContract.Columns.isCompleted(oldStatus)
                && UploadContract.Columns.isCompleted(upload.status);

        upload.schedule(now, this.credentials);
    }

    private void removeUpload(long id) {
        UploadEntry upload = activeUploads.get(id);
        // A queued entry whose row has disappeared is marked canceled before it leaves the map.
        if (upload.status == UploadContract.Columns.STATUS_QUEUED) {
            upload.status = UploadContract.Columns.STATUS_CANCELED;
        }

        activeUploads.remove(upload.id);
    }

    private void pauseRunningUploads(){
        ContentValues values = new ContentValues();
        values.put("status", UploadContract.Columns.STATUS_ERROR_PAUSED);
        values.put("speed", 0);

        int affected = getContentResolver()
                .update(UploadContract.Columns.CONTENT_URI, values, buildStatusSelection(),
                        new String[] { String.valueOf(UploadContract.Columns.STATUS_RESUMABLE),
                                String.valueOf(UploadContract.Columns.STATUS_QUEUED)});

        if(affected != -1)
            Logger.logLong("uploads", "Paused " + affected + " running upload for first time to resume.");
    }

    /**
     * Builds `status = ? OR status = ?`, bound to the resumable and queued status values.
     */
    private String buildStatusSelection() {
        final StringBuilder selection = new StringBuilder();
        selection.append("status").append(" = ?");
        selection.append(" OR ").append("status").append(" = ?");
        return selection.toString();
    }

    public class ChangeObserver extends ContentObserver {

        public ChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            startUpdateThreadIfNeeded();
        }
    }

    public class UpdateThread extends Thread {
        public UpdateThread() {
            super("Upload Service");
        }

        @Override
        public void run() {
            Logger.logLong("uploads", "run: " + this);

            // Scanning and scheduling run at background priority.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            boolean keepServiceAlive = false;

            while (true) {
                synchronized (UploadService.this) {
                    // Only the thread recorded in `updateThread` may loop; a second one throws.
                    if (updateThread != this) {
                        throw new IllegalStateException(
                                "multiple UpdateThreads in UploadService");
                    }
                    // Clearing `updateThread` under the same lock that `startUpdateThreadIfNeeded`
                    // checks means a later trigger starts a fresh thread instead of being lost.
                    if (!needsProcessing) {
                        updateThread = null;
                        break;

                    }
                    needsProcessing = false;
                }
                long now = System.currentTimeMillis();
                keepServiceAlive = false;
                long nextWakeUp =  Long.MAX_VALUE;
                // Starts with every known id. Each row found removes its id, so what remains are
                // rows that have left the table.
                Set<Long> idsNoLongerInDatabase = new TreeSet<Long>(activeUploads.keySet());

                Cursor cursor = getContentResolver().query(UploadContract.Columns.CONTENT_URI,
                        null, null, null, null);
                // A null cursor skips the pass. Since `needsProcessing` is already cleared, the
                // loop then ends unless a new trigger has arrived.
                if (cursor == null) {
                    continue;
                }
                try {
                    Logger.logLong("uploads", "number of rows from uploads-db: " + cursor.getCount());
                    UploadEntry.CursorMapper cursorMapper = new UploadEntry.CursorMapper(getContentResolver(), cursor);
                    int idColumn = cursor.getColumnIndexOrThrow("_id");

                    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                        Long id = cursor.getLong(idColumn);
                        idsNoLongerInDatabase.remove(id);
                        UploadEntry upload = activeUploads.get(id);
                        if (upload != null) {

                            updateUpload(cursorMapper, upload, now);
                        } else {
                            upload = createUpload(cursorMapper, now);
                        }

                        // A delay of 0 marks the upload as needing the service now. Among positive
                        // delays the smallest is kept, so delays of 5000 and 2000 give a wake-up
                        // in 2000 ms. Negative values are ignored.
                        long next = upload.getRetryDelay(now);

                        if (next == 0) {
                            keepServiceAlive = true;
                        } else if(next > 0 && next < nextWakeUp){
                            nextWakeUp = next;
                        }
                    }
                } finally {
                    cursor.close();
                }

                for (Long id : idsNoLongerInDatabase) {
                    removeUpload(id);
                }

                // Any earlier wake-up is replaced, so at most one delayed pass is pending.
                handler.removeCallbacks(wakeUp);
                if (nextWakeUp != Long.MAX_VALUE) {
                    handler.postDelayed(wakeUp, nextWakeUp);
                }

                // Rows of entries flagged deleted are deleted through the provider. The provider's
                // change notification triggers a later pass, which drops those entries once their
                // rows are gone.
                for (UploadEntry upload : activeUploads.values()) {
                    if(upload.deleted)
                        getContentResolver().delete(upload.contentUri(), null, null);
                }
            }
        }
    }
}
