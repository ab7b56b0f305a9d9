/*
 * Extends the task row with the file's total size and its last-modified time, formatted as
 * year-month-day with 24-hour time.
 */
package app.download.list.item;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.cloud.file.DownloadTask;
import app.util.FileSizeFormatter;

import com.halodesktop.cloud.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class LoadedItemViewHolder extends FileViewHolder {
    /**
     * One static formatter serves every row.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

    public LoadedItemViewHolder(@NonNull View itemView, ItemInteractionListener interactionListener) {
        super(itemView, interactionListener);
    }

    @Override
    public void bind(DownloadTask item) {
        super.bind(item);

        Context context = itemView.getContext();

        long totalSize = item.getTotalSize();
        TextView size = (TextView) findView(R.id.text_item_size);
        size.setText(FileSizeFormatter.formatFileSize(context, totalSize));

        TextView date = (TextView) findView(R.id.text_item_date);
        // DateFormat.format treats a numeric timestamp as milliseconds since the epoch.
        date.setText(dateFormat.format(item.getLastModifiedTimestamp()));
    }
}
