/*
 * Row holder for finished downloads that opens the downloaded file when the row is tapped. It
 * keeps the base long-click and checkbox listeners, then sets a debounced click listener. That
 * listener reads the task from the row's tag, checks that its local file exists, and asks
 * FileUtils to open it. A missing file or a failed open shows a short toast instead.
 */
package app.download.list.task;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.download.list.item.ItemInteractionListener;
import app.download.list.item.LoadedItemViewHolder;
import app.cloud.file.DownloadTask;
import app.util.FileUtils;
import app.widget.ClickUtils;

import com.halodesktop.cloud.R;

import java.io.File;

public class OpenFileHolder extends LoadedItemViewHolder {
    public OpenFileHolder(@NonNull View itemView, ItemInteractionListener listener) {
        super(itemView, listener);
    }

    @Override
    public void bindListeners(@NonNull View itemView, View.OnLongClickListener longClickListener, CompoundButton.OnCheckedChangeListener changeListener) {
        // Calling super first keeps the listeners set up by the base class before the row's own
        // click listener is set.
        super.bindListeners(itemView, longClickListener, changeListener);

        itemView.setOnClickListener(ClickUtils.debounce(new View.OnClickListener() {
            @Override
            public void onClick(View itemView) {
                Context context = itemView.getContext();
                // The clicked view is the row itself, whose tag holds the bound task.
                DownloadTask task = (DownloadTask) itemView.getTag();
                String localPath = task.getLocalFilename();
                File file = new File(localPath);
                final int errorMsg;
                if (!file.exists()) {
                    errorMsg = R.string.file_not_exists;
                } else {
                    // Only a successful open returns without a toast; a file that exists but that
                    // openFile reports it cannot open ends with the file_can_not_open message.
                    if (FileUtils.openFile(context, file)) {
                        // opened file
                        return;
                    } else {
                        errorMsg = R.string.file_can_not_open;
                    }
                }
                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
            }
        }));
    }
}
