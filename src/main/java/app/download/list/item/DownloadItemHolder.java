/*
 * Binds one unfinished download to a list row and keeps the row live. bind reads sizes and state
 * from the task, then sets the progress bar, the state icon, and a status line whose text and
 * color depend on whether the task is pending, running, paused or failed. It also registers a
 * ContentObserver on the URI from getContentUri. When that URI changes, the observer re-reads the
 * task through queryItem, copies the cursor into it and calls bind again, so each update
 * re-registers the observer. Subclasses supply the URI, the query, the text resources and the
 * pause and resume actions.
 */
package app.download.list.item;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import app.cloud.file.DownloadTask;
import app.util.FileSizeFormatter;
import app.util.Logger;
import app.util.ProgressBarUtil;
import app.widget.ClickUtils;

import com.halodesktop.cloud.R;

public class DownloadItemHolder extends FileViewHolder {
    /**
     * Uses the runtime class name, so each subclass logs under its own name.
     */
    public final String logTag = getClass().getSimpleName();

    public DownloadItemHolder(@NonNull View itemView, ItemInteractionListener listener) {
        super(itemView, listener);
    }

    @Override
    public void bind(DownloadTask item) {
        super.bind(item);
        Context context = itemView.getContext();

        // Called on every bind, including rebinds from the observer; registerObserver drops any
        // earlier registration first, so a recycled row listens only to its current task.
        registerObserver();

        long totalSize = item.getTotalSize();
        long bytesSoFar = item.getBytesSoFar();

        ProgressBar progressBar = (ProgressBar) findView(R.id.progress_item);
        ProgressBarUtil.updateProgress(progressBar, totalSize, bytesSoFar);

        TextView textProgressSize = (TextView) findView(R.id.text_progress_size);

        ImageView checkPause = (ImageView) findView(R.id.checkbox_item_pause_or_run);
        // Re-attached on every bind; the listener picks pause or resume from the task's state at
        // click time, not at bind time.
        checkPause.setOnClickListener(ClickUtils.debounce(itemClickListener));

        String textSize;
        final int colorResId;
        // Pending keeps the normal progress drawable and the running icon, but formats the text
        // with getRunningTextRes, which gets only the done and total sizes. getString is called
        // with it unconditionally, so a subclass must return a real format string instead of the
        // default 0.
        if (item.isPending()) {
            Drawable vipProgress = ResourcesCompat.getDrawable(context.getResources(), R.drawable.drawable_progress_vip_data_remain, context.getTheme());
            progressBar.setProgressDrawable(vipProgress);
            checkPause.setImageResource(R.drawable.ic_download_status_running);
            textSize = context.getString(getRunningTextRes(),
                    FileSizeFormatter.formatFileSize(context, bytesSoFar),
                    FileSizeFormatter.formatFileSize(context, totalSize)
            );
            textProgressSize.setText(textSize);
            colorResId = R.color.text_color_downloading;
        } else if (item.isRunning()) {
            Drawable vipProgress = ResourcesCompat.getDrawable(context.getResources(), R.drawable.drawable_progress_vip_data_remain, context.getTheme());
            progressBar.setProgressDrawable(vipProgress);
            checkPause.setImageResource(R.drawable.ic_download_status_running);
            // Running adds a third argument, the current speed, formatted with the same size
            // formatter as the byte counts.
            textSize = context.getString(R.string.format_progress_downloading,
                    FileSizeFormatter.formatFileSize(context, bytesSoFar),
                    FileSizeFormatter.formatFileSize(context, totalSize),
                    FileSizeFormatter.formatFileSize(context, item.getHaloSpeed())
            );
            textProgressSize.setText(textSize);
            colorResId = R.color.text_color_downloading;
        } else {
            if (item.isPaused()) {
                Drawable vipProgress = ResourcesCompat.getDrawable(context.getResources(), R.drawable.drawable_progress_vip_data_remain, context.getTheme());
                progressBar.setProgressDrawable(vipProgress);
                checkPause.setImageResource(R.drawable.ic_download_status_paused);
                textSize = context.getString(R.string.format_progress_paused,
                        FileSizeFormatter.formatFileSize(context, bytesSoFar),
                        FileSizeFormatter.formatFileSize(context, totalSize)
                );
                textProgressSize.setText(textSize);
                colorResId = R.color.text_color_downloading;
            } else if (item.isFailed()) {
                checkPause.setImageResource(R.drawable.ic_download_status_failed);
                Drawable vipProgress = ResourcesCompat.getDrawable(context.getResources(), R.drawable.drawable_progress_download_failed, context.getTheme());
                progressBar.setProgressDrawable(vipProgress);
                int res;
                if (item.isCancelled()) {
                    res = getFailedForDataTextRes();
                } else {
                    res = getFailedTextRes();
                }
                // A resource id of 0, the default from both getters, means no message; the text is
                // cleared so a recycled row does not keep the previous task's text.
                if (res != 0) {
                    textProgressSize.setText(res);
                } else {
                    textProgressSize.setText("");
                }
                colorResId = R.color.text_color_download_failed;
            } else {
                // not supported state
                return;
            }
        }

        // Only reached after one of the four known states set colorResId; any other state returns
        // earlier and leaves the color from the row's previous binding.
        textProgressSize.setTextColor(context.getResources().getColor(colorResId));
    }

    /**
     * The default 0 is not a valid format string for the pending branch of bind, so subclasses
     * that show pending tasks must override this.
     */
    public int getRunningTextRes() {
        return 0;
    }

    public void onPauseClick(DownloadTask item) {
    }

    /**
     * Must be overridden: registerObserver calls it on every bind, so the default makes bind
     * throw.
     */
    public Uri getContentUri(DownloadTask item) {
        throw new UnsupportedOperationException("Not implements");
    }

    /**
     * Returning 0 leaves the failure text blank.
     */
    public int getFailedTextRes() {
        return 0;
    }

    public void onResumeClick(DownloadTask item) {
    }

    public int getFailedForDataTextRes() {
        return 0;
    }

    /**
     * Reads the task from the row's tag when clicked. Pending or running goes to onPauseClick,
     * paused or failed goes to onResumeClick, and any other state is ignored.
     */
    public final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View button) {
            DownloadTask task = (DownloadTask) itemView.getTag();
            if (task.isPending() || task.isRunning()) {
                onPauseClick(task);
            } else if (task.isPaused() || task.isFailed()) {
                onResumeClick(task);
            }
        }
    };

    /**
     * The handler on the main looper makes onChange run on the UI thread, where it can update the
     * row's views.
     */
    public ContentObserver contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange, @Nullable Uri uri) {
            super.onChange(selfChange, uri);
            long itemId;
            // Notifications whose URI is null or does not end in a numeric id make parseId throw
            // and are ignored.
            try {
                itemId = ContentUris.parseId(uri);
            } catch (Exception e) {
                return;
            }

            DownloadTask task = (DownloadTask) itemView.getTag();
            // Drops changes for any other download, for example after the row has been rebound to
            // a different task.
            if (itemId != task.getDownloadId()) {
                return;
            }

            // The default queryItem returns null; the task then keeps its old values but the row
            // is still rebound. A cursor with no rows likewise leaves the task unchanged, and the
            // cursor is closed either way.
            Cursor cursor = queryItem(itemId);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        task.fromCursor(cursor);
                    }
                } finally {
                    cursor.close();
                }
            }

            Logger.logLong(logTag, "loading item: " + task.getStatus());

            // Rebinding also re-registers this observer through registerObserver.
            bind(task);
        }
    };

    public void registerObserver() {
        // Unregistering first keeps at most one registration for this observer, on the URI of the
        // current task.
        unregisterObserver();
        DownloadTask task = (DownloadTask) itemView.getTag();
        ContentResolver resolver = itemView.getContext().getContentResolver();
        resolver.registerContentObserver(getContentUri(task), false, contentObserver);
    }

    public void unregisterObserver() {
        Context context = itemView.getContext();
        ContentResolver resolver = context.getContentResolver();
        resolver.unregisterContentObserver(contentObserver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops updates for a row that is no longer attached.
        unregisterObserver();
    }

    /**
     * The default has no data source; see the null check in the observer's onChange.
     */
    public Cursor queryItem(long itemId) {
        return null;
    }
}
