/*
 * Binds one download task to a row with an icon, file name and selection checkbox. The task is
 * stored as the tag of both the row and the checkbox so the shared listeners can find it, and the
 * selection mode decides whether the checkbox is shown and whether tasks stay selected.
 */
package app.download.list.item;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.cloud.file.DownloadTask;
import app.widget.ViewHolder;

import com.halodesktop.cloud.R;

public class FileViewHolder extends ViewHolder<DownloadTask> implements FileListAdapter.SelectionListener {
    public boolean selectionMode = false;

    public FileViewHolder(@NonNull View itemView, ItemInteractionListener interactionListener) {
        super(itemView);
        // The same interaction listener handles long presses and checkbox changes.
        bindListeners(itemView, interactionListener, interactionListener);
    }

    public void bindListeners(@NonNull View itemView,
                              View.OnLongClickListener longClickListener,
                              CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        itemView.setOnLongClickListener(longClickListener);

        CheckBox checkBox = (CheckBox) findView(R.id.checkbox_item_select);
        checkBox.setOnCheckedChangeListener(checkedChangeListener);
    }

    @Override
    public void bind(DownloadTask item) {
        super.bind(item);

        itemView.setTag(item);

        ImageView icon = (ImageView) findView(R.id.img_item_icon);
        icon.setImageResource(R.drawable.ic_file);

        TextView name = (TextView) findView(R.id.text_item_name);
        name.setText(item.getFileName());

        CheckBox checkBox = (CheckBox) findView(R.id.checkbox_item_select);
        // The tag is set before setChecked because setChecked can fire the checked listener, which
        // reads the tag; a recycled holder would otherwise report the task it showed before.
        checkBox.setTag(item);
        checkBox.setChecked(item.isSelected());
    }

    @Override
    public void onSelectionChanged(boolean selectionMode) {
        setSelectionMode(selectionMode);
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        CheckBox checkBox = (CheckBox) findView(R.id.checkbox_item_select);
        DownloadTask item = (DownloadTask) itemView.getTag();
        if (!selectionMode) {
            // Unchecking fires the checked listener, which drops the task from the fragment's
            // selection; clearing the flag below also covers a box that was already unchecked.
            checkBox.setChecked(false);
            if (item != null) {
                item.setSelected(false);
            }
        } else if (item != null) {
            checkBox.setChecked(item.isSelected());
        }
        checkBox.setVisibility(this.selectionMode ? View.VISIBLE : View.GONE);
    }
}
