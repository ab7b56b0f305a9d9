/*
 * Runs a download task that, when its status asks for traffic to be withheld and the file is large
 * enough, first asks the server to withhold that traffic and writes the answer to the task's
 * content row. The calling thread blocks on the task's monitor until the Rx callbacks, delivered
 * on the main thread, set the answered flag and notify it. The nested factory fills the
 * file-specific fields from cursor columns when it builds a task.
 */
package app.download;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.cloud.api.LogObserver;
import app.cloud.api.PanApiClient;
import app.cloud.model.IdName;
import app.util.PrefsManager;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Download proxy task. Before download, call the server to withhold download traffic.
 */
public class HaloDownloadTask extends BaseDownloadTask {

  /**
   * Filled by Factory.readFields from the "halo_*" cursor columns; totalSize also backs
   * getFileSize.
   */
  public String userId;

  public long fileId;

  public String fileMd5;

  public long totalSize;

  public long downloadedSize;

  public long speed;

  /** Set by the withhold request's answer, under this task's monitor. */
  private boolean withholdAnswered;

  public HaloDownloadTask(Context context, TaskSpec item) {
    super(context, item);
  }

  @Override
  public Runnable createTask() {
    return new DownloadRunnable(this.context, this.filePath, this, TaskNotifier.forContext(context));
  }

  /**
   * Returns false for every task of this type.
   */
  @Override public boolean supportsResume() {
    return false;
  }

  @Override public long getFileSize() {
    // A negative size from the base class means unknown, so totalSize, read from the halo_size
    // column, is returned instead.
    long size = super.getFileSize();
    if (size < 0) {
      // fall back to the stored total size
      return this.totalSize;
    }
    return size;
  }

  @Override
  public void download(long speedLimit, TaskNotifier notifier) {
    // check if we need withhold traffic (189: withhold pending, 190: withhold done, 499: withhold failed)
    if (this.status == DownloadContract.DownloadUris.STATUS_WITHHOLD) {
      // Only files at or above the user's configured withhold threshold go to the server; smaller
      // ones skip the request.
      if (this.totalSize >= PrefsManager.getInstance().getUserConfig().getMaxFileDownWithhold()) {
        // Reset before subscribing, so a flag left true by an earlier call cannot end the wait
        // below at once.
        withholdAnswered = false;
        PanApiClient.getInstance()
                .userDownFlowWithhold(totalSize, fileName, fileMd5)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LogObserver<IdName>() {
                  @Override
                  public void onCompleted() {
                    super.onCompleted();
                    // update status to subtask success
                    ContentValues value = new ContentValues();
                    value.put("status", DownloadContract.DownloadUris.STATUS_PENDING);
                    // Records success only in the task's content row; the in-memory status field
                    // is not changed here.
                    context.getContentResolver().update(getContentUri(), value, null, null);
                    // Flag and notify happen under the same monitor the waiting thread holds, so
                    // the signal cannot be lost between its check and its wait.
                    synchronized (HaloDownloadTask.this) {
                      withholdAnswered = true;
                      HaloDownloadTask.this.notify();
                    }
                  }

                  @Override
                  public void onError(Throwable e) {
                    super.onError(e);
                    // update status to subtask error
                    ContentValues value = new ContentValues();
                    value.put("status", DownloadContract.DownloadUris.STATUS_WITHHOLD_FAILED);
                    value.put("errorMsg", e.getMessage());
                    context.getContentResolver().update(getContentUri(), value, null, null);
                    synchronized (HaloDownloadTask.this) {
                      withholdAnswered = true;
                      HaloDownloadTask.this.notify();
                    }
                  }
                });
        // After waking, the method returns without calling super.download, so the withheld file is
        // not downloaded in this call. An interrupt stops the wait and keeps the thread interrupted.
        synchronized (this) {
          // block until the withhold request has finished
          try {
            // The loop rechecks the flag, so a spurious wakeup does not end the wait early.
            while (!withholdAnswered) {
              this.wait();
            }
          } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
          }
          return;
        }
      }
      // Below the threshold no request is made; the status moves to pending in memory and the base
      // download runs in this same call.
      status = DownloadContract.DownloadUris.STATUS_PENDING;
    }
    super.download(speedLimit, notifier);
  }

  public static class Factory extends BaseFactory {

    public Factory(ContentResolver contentResolver, Cursor cursor) {
      super(contentResolver, cursor);
    }

    @Override public BaseDownloadTask create(Context context, TaskSpec downloadItem) {
      HaloDownloadTask task = new HaloDownloadTask(context, downloadItem);
      // Task-specific fields are read from the cursor before populate runs on the task.
      this.readFields(task);
      this.populate(task);
      return task;
    }

    @Override
    public void readFields(BaseDownloadTask baseTask) {
      super.readFields(baseTask);
      // The type check lets this reader take any base task; other task types get only the base
      // fields.
      if (baseTask instanceof HaloDownloadTask) {
        HaloDownloadTask task = (HaloDownloadTask) baseTask;
        task.userId = getString("halo_uid");
        task.fileId = getLong("halo_fid");
        task.fileMd5 = getString("halo_md5");
        task.totalSize = getLong("halo_size");
        task.downloadedSize = getLong("halo_current_size");
        task.speed = getLong("halo_speed");
      }
    }
  }
}
