/*
 * Runs one upload on its own thread. It builds an OSS client from the entry's STS credentials,
 * makes sure an object key exists, and performs a resumable upload while writing throttled
 * progress to the provider. A 200 result is then registered with the cloud as a file-create
 * operation, renaming and resending on a name conflict, before SUCCESS is saved; a failed
 * registration saves FAILED. A pause or cancel is detected in the progress callback by throwing
 * UploadException, which run looks for as the cause of a ClientException. Both the storage check
 * and the finally block end in reportFinalStatus.
 */
package app.upload.task2;

import android.content.ContentValues;
import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import app.cloud.api.ApiException;
import app.cloud.api.LogSubscriber;
import app.cloud.api.PanApiClient;
import app.cloud.model.FileItem;
import app.cloud.model.FileOpResult;
import app.cloud.model.OssConfig;

import app.upload.task.ConflictRenamer;
import app.upload.task.FileOperation;
import app.upload.task.FileOperationJson;

import app.util.Logger;

import common.util.StringUtils;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadResult;

import java.io.File;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;

public class UploadWorker implements Runnable {
    public final UploadEntry entry;
    public final Context context;

    public UploadWorker(Context context, UploadEntry entry) {
        this.context = context;
        this.entry = entry;
    }

    private UploadTask buildTask() {
        return new UploadTask(entry);
    }

    /**
     * Sends the operation as JSON and emits it with the server response attached. Exactly one
     * result must come back and its fileOptId must equal the operation id. Only errno 0 or 1001 is
     * accepted; any other errno fails the stream with a ServerException.
     */
    private Observable<FileOperation> buildCheckChain(final FileOperation file) {
        return PanApiClient.getInstance().operateFileObjectJson(FileOperationJson.toJson(file))
                .map(new Func1<List<FileOpResult>, FileOperation>() {
                    @Override
                    public FileOperation call(List<FileOpResult> result) {
                        if (result == null || result.size() != 1)
                            throw new ApiException.ServerException(-1, "must only one result.");
                        FileOpResult opResult = result.get(0);
                        final int errno = opResult.getErrno();

                        switch (errno) {
                            case 0:
                                break;
                            case 1001:
                                // name conflict, renamed and retried below
                                break;
                            default:
                                throw new ApiException.ServerException(errno, StringUtils.concat("unkonwn error:", errno));
                        }

                        if (!file.getId().equals(opResult.getFileOptId())) {
                            throw new ApiException.ServerException(-1, opResult.getFileOptId() + " != " + file.getId());
                        }
                        file.setResponse(opResult);
                        return file;
                    }
                })
                .concatMap(new Func1<FileOperation, Observable<FileOperation>>() {
                    @Override
                    public Observable<FileOperation> call(FileOperation op) {
                        // On errno 1001 the operation passes through ConflictRenamer and is sent
                        // again, repeating until the server answers 0 or the stream fails.
                        if (op.getResponse().getErrno() == 0) {
                            return Observable.just(op);
                        }

                        // 冲突重试
                        return Observable.just(op)
                                .map(new ConflictRenamer())
                                .concatMap(new Func1<FileOperation, Observable<? extends FileOperation>>() {
                                    @Override
                                    public Observable<? extends FileOperation> call(FileOperation o) {
                                        return buildCheckChain(o);
                                    }
                                });
                    }
                });

    }

    /**
     * lastmod is stamped with the current time, which UploadEntry counts its network retry time
     * from. errorMsg is written only when it is non-empty, so an earlier message is not blanked.
     */
    private void saveStatus(int status, UploadTask task) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(UploadContract.Columns.COLUMN_STATUS, status);
        contentValues.put(UploadContract.Columns.COLUMN_LASTMOD, System.currentTimeMillis());
        if (!TextUtils.isEmpty(task.errorMsg)) {
            contentValues.put(UploadContract.Columns.COLUMN_ERROR_MSG, task.errorMsg);
        }

        context.getContentResolver().update(entry.contentUri(), contentValues, null, null);
    }

    /**
     * Called from every progress callback, so a pause or cancel takes effect at the next progress
     * event. It locks the entry while reading control and status. The thrown status (193 or 490)
     * becomes the saved status in run.
     */
    private void checkControl(UploadTask task) {
        synchronized (this.entry) {
            if (entry.control == UploadEntry.CONTROL_PAUSED) {
                throw new UploadException(UploadContract.Columns.STATUS_ERROR_PAUSED, "upload paused by owner");
            }

            if (entry.status == UploadContract.Columns.STATUS_CANCELED) {
                throw new UploadException(UploadContract.Columns.STATUS_CANCELED, "upload canceled");
            }
        }
    }

    /**
     * Saves the status first. Terminal statuses, a pause and missing storage free the queue slot,
     * which starts the next pending upload and lets the upload be scheduled again; only terminal
     * statuses then broadcast completion.
     */
    private void notifyUploadCompleted(int status, UploadTask task) {
        Logger.logLong(UploadConfig.logTag, "notifyUploadCompleted(" + status + ", " + task + ")" + "  " + Thread.currentThread().getName());
        saveStatus(status, task);

        boolean isCompleted = UploadContract.Columns.isCompleted(status);
        if (isCompleted || status == UploadContract.Columns.STATUS_ERROR_PAUSED
                || status == UploadContract.Columns.STATUS_NO_STORAGE) {
            UploadQueue uploadQueue = UploadQueue.getInstance();
            uploadQueue.onUploadFinished(entry.id);
        }
        if (isCompleted) {
            entry.broadcastComplete();
        }
    }

    /**
     * Worked cases: 200 becomes 197 and goes through file-create. Success there saves 200 and
     * broadcasts; an error saves 491. Any other code, such as 403 or 193, is saved at once without
     * contacting the cloud.
     */
    private void reportFinalStatus(int status, UploadTask task) {
        // a finished upload still has to be committed to the cloud before it counts as successful
        if (status == UploadContract.Columns.STATUS_SUCCESS) {
            status = UploadContract.Columns.STATUS_RETRY_NOW;
        }

        if (status != UploadContract.Columns.STATUS_RETRY_NOW) {
            notifyUploadCompleted(status, task);
            return;
        }

        Observable.just(task)
                .map(new Func1<UploadTask, FileOperation>() {
                    @Override
                    public FileOperation call(UploadTask uploadTask) {
                        // UploadRecord carries the bucket-prefixed key, the display name and the
                        // size of the uploaded file.
                        return new FileOperation(new UploadRecord(uploadTask), FileItem.OpType.FILE_CREATE);
                    }
                })
                .concatMap(new Func1<FileOperation, Observable<FileOperation>>() {
                    @Override
                    public Observable<FileOperation> call(FileOperation op) {
                        return buildCheckChain(op);
                    }
                })
                .subscribe(new LogSubscriber<FileOperation>() {
                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                        // STATUS_SUCCESS is saved only here, after the file-create chain has
                        // finished without error.
                        notifyUploadCompleted(UploadContract.Columns.STATUS_SUCCESS, task);
                        Logger.logVerbose(UploadConfig.logTag, Thread.currentThread().getName() + " report upload completed for : " + entry.id);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Any error in the chain, such as an unknown errno or an id mismatch,
                        // saves STATUS_FAILED even though the bytes were already uploaded.
                        notifyUploadCompleted(UploadContract.Columns.STATUS_FAILED, task);
                    }
                });
    }

    /**
     * Receives SDK progress, keeps the task's counters current, writes throttled progress rows and
     * aborts the upload through checkControl.
     */
    public class ProgressReporter implements OSSProgressCallback<ResumableUploadRequest> {
        public final UploadTask task;

        public ProgressReporter(UploadTask task) {
            this.task = task;
        }

        @Override
        public void onProgress(ResumableUploadRequest request, long currentSize, long totalSize) {
            long currentMillis = System.currentTimeMillis();

            task.currentBytes = currentSize;
            task.totalBytes = totalSize;

            long bytesDiff = task.currentBytes - task.lastReportedBytes;
            long timeDiff = currentMillis - task.lastReportMillis;
            // && binds tighter than ||. A write happens when more than 4096 bytes and more than
            // 1500 ms have passed since the last write, or whenever the upload reaches its total.
            // lastReportMillis starts at 0, so the time condition holds on the first check.
            boolean shouldUpdate = bytesDiff > UploadConfig.chunkBytes && timeDiff > UploadConfig.reportIntervalMillis || currentSize == totalSize;
            if (shouldUpdate) {
                // Speed in bytes per second over the interval: 300000 bytes in 2000 ms gives
                // 300000 / 2.0 = 150000, which is stored truncated to int.
                float speed = (bytesDiff) / (timeDiff * 1F / 1000);
                ContentValues values = new ContentValues();
                values.put(UploadContract.Columns.COLUMN_TOTAL_BYTES, task.totalBytes);
                values.put(UploadContract.Columns.COLUMN_CURRENT_BYTES, task.currentBytes);
                values.put(UploadContract.Columns.COLUMN_SPEED, (int) speed);

                context.getContentResolver().update(entry.contentUri(), values, null, null);
                // These are reset only after a write, so the next difference spans every byte
                // since the last stored progress.
                task.lastReportedBytes = task.currentBytes;
                task.lastReportMillis = currentMillis;
            }

            Logger.logLong(UploadConfig.logTag, StringUtils.builder("reportProgress: ").append(task.currentBytes).append("/").append(task.totalBytes).append(" ").append(task.localPath).toString());
            // This runs after the write, so the latest progress is stored before a pause or cancel
            // exception leaves the callback.
            checkControl(task);
        }
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        Logger.logLong(UploadConfig.logTag, Thread.currentThread().getName() + ": running");
        UploadTask task = buildTask();
        OssConfig credentials = entry.credentials;
        ClientConfiguration conf = ClientConfiguration.getDefaultConf();
        // Sets 15-second connect and socket timeouts, up to 5 concurrent requests and 2 retries
        // per failed request for this client.
        conf.setConnectionTimeout(15 * 1000);
        conf.setSocketTimeout(15 * 1000);
        conf.setMaxConcurrentRequest(5);
        conf.setMaxErrorRetry(2);
        OssConfig.OssCredentials cr = credentials.getCredentials();
        OSSClient client = new OSSClient(context.getApplicationContext(), credentials.getEndpoint(), new OSSStsTokenCredentialProvider(cr.getAccessKeyId(), cr.getAccessKeySecret(), cr.getSecurityToken()), conf);

        // A key is generated only once and saved to the row, so later runs of the same entry,
        // which CursorMapper reloads, reuse it.
        if (TextUtils.isEmpty(task.objectKey)) {
            task.objectKey = ObjectKeyFactory.generateKey(credentials, task.localPath);
            ContentValues values = new ContentValues();
            values.put(UploadContract.Columns.COLUMN_OBJECT_KEY, task.objectKey);
            context.getContentResolver().update(entry.contentUri(), values, null, null);
        }

        File uploadCacheDir = context.getExternalFilesDir("halo_upload_cache");
        // getExternalFilesDir returns null when external storage is unavailable. NO_STORAGE frees
        // the queue slot, and canRun allows the entry again once storage is mounted.
        if (uploadCacheDir == null) {
            reportFinalStatus(UploadContract.Columns.STATUS_NO_STORAGE, task);
            return;
        }
        if (!uploadCacheDir.exists()) {
            uploadCacheDir.mkdirs();
        }

        final String uploadCacheDirPath = uploadCacheDir.getAbsolutePath();
        // The fourth argument is the directory where the SDK keeps its resumable-upload records.
        final ResumableUploadRequest request = new ResumableUploadRequest(credentials.getBucketName(), task.objectKey, task.localPath, uploadCacheDirPath);
        request.setProgressCallback(new ProgressReporter(task));

        // Starts as FAILED so that a runtime exception not caught below is still reported as
        // FAILED by the finally block before it propagates.
        int status = UploadContract.Columns.STATUS_FAILED;
        try {
            try {
                Logger.logLong(UploadConfig.logTag, Thread.currentThread().getName() + ": resumeUpload");
                ResumableUploadResult result = client.resumableUpload(request);
                // This is the HTTP status of the completed upload; a 200 leads reportFinalStatus
                // into the cloud file-create step.
                status = result.getStatusCode();
                Logger.logVerbose(UploadConfig.logTag, Thread.currentThread().getName() + " upload successful: " + entry.id + ", status:" + status);
            } catch (ServiceException e) {
                // Server errors keep their HTTP status, so for example 403 is saved as a terminal
                // error.
                throw new UploadException(e.getStatusCode(), e.getMessage());
            } catch (ClientException e) {
                Throwable t = e.getCause();
                // A pause or cancel thrown by checkControl inside the progress callback arrives
                // here as the cause and keeps its own status code.
                if (t instanceof UploadException)
                    throw (UploadException) t;
                throw new UploadException(UploadContract.Columns.STATUS_FAILED, e.getMessage());
            }
        } catch (UploadException e) {
            status = e.errorCode;
            Logger.logLong(UploadConfig.logTag, "upload failed : " + e.getMessage());
        } finally {
            // Success and each handled failure both reach reportFinalStatus here.
            reportFinalStatus(status, task);
        }

        // Reached only when no exception has escaped the try.
        Logger.logVerbose(UploadConfig.logTag, Thread.currentThread().getName() + " upload completed for : " + entry.id + ", status:" + status);
    }
}
