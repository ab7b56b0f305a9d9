/*
 * Lists file entries in a RecyclerView with a checkbox on each row and one extra footer row at the
 * end. View types are layout resource IDs, so onCreateViewHolder picks the layout and holder from
 * the value getItemViewType returns. Each entry holder stores its bound FileEntry as the row's
 * tag. Its click and check listeners read that tag when they fire, so they act on the entry the
 * row currently shows. Checking a box writes the selection into that FileEntry and then passes the
 * change on to the adapter's outer listener.
 */
package app.ui.checkable;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import app.cloud.file.FileEntry;
import app.widget.ClickUtils;
import app.widget.ItemListAdapter;
import app.widget.ViewHolder;

import com.halodesktop.cloud.R;

public class CheckableItemAdapter extends ItemListAdapter {
    /**
     * Each entry holder receives this when it is created, so holders built before
     * setCheckedChangeListener is called keep the earlier value, which may be null.
     */
    public OnCheckedChangeListener checkedChangeListener;

    public void setCheckedChangeListener(OnCheckedChangeListener checkedChangeListener) {
        this.checkedChangeListener = checkedChangeListener;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder<FileEntry> holder, int position) {
        // The footer position equals the entry count and has no entry to bind, so it is skipped.
        // For example, with 3 entries, position 3 stays as inflated.
        if (position < super.getItemCount()) {
            holder.bind(this.getItem(position));
        }
    }

    // one extra footer row follows the entries
    @Override
    public int getItemCount() {
        return super.getItemCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Layout IDs double as view types. Positions below the entry count get the entry row, and
        // the one extra position gets the footer layout.
        return position < super.getItemCount() ? R.layout.layout_home_entry_item : R.layout.layout_home_last_item;
    }

    @NonNull
    @Override
    public ViewHolder<FileEntry> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case R.layout.layout_home_entry_item:
                return new CheckableItemHolder(
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.layout_home_entry_item, parent, false),
                        getItemClickListener(),
                        this.checkedChangeListener);
            case R.layout.layout_home_last_item:
                return new ViewHolder<>(
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.layout_home_last_item, parent, false));
            default:
                // Only the two types returned by getItemViewType are expected here.
                throw new IllegalArgumentException("Unknown viewType:" + viewType);
        }
    }

    public static class CheckableItemHolder extends ViewHolder<FileEntry> {
        public final OnCheckedChangeListener checkListener;

        public CheckableItemHolder(@NonNull View itemView,
                                   ItemClickListener listener,
                                   OnCheckedChangeListener outerChangeListener) {
            super(itemView);

            itemView.setOnClickListener(ClickUtils.debounce(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The tag is read at click time, so a recycled row reports the entry it
                        // currently shows.
                        listener.onItemClick((FileEntry) v.getTag());
                    }
                }
            }));

            checkListener = new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The entry comes from the row's tag set in bind, not from a captured value,
                    // so one listener serves every entry this holder is reused for.
                    FileEntry entry = (FileEntry) CheckableItemHolder.this.itemView.getTag();
                    entry.setSelected(isChecked);
                    // Tags the button with the entry, so the outer listener can tell which entry
                    // changed from buttonView alone.
                    buttonView.setTag(entry);

                    if (outerChangeListener != null) {
                        outerChangeListener.onCheckedChanged(buttonView, isChecked);
                    }
                }
            };
        }

        @Override
        public void bind(FileEntry fileEntry) {
            super.bind(fileEntry);

            // Set before the checkbox is updated, so any check or click listener that fires
            // resolves to this entry.
            this.itemView.setTag(fileEntry);

            Context context = itemView.getContext();
            Resources resources = context.getResources();
            Resources.Theme theme = context.getTheme();

            ((ImageView) findView(R.id.img_item_icon)).setImageDrawable(
                    ResourcesCompat.getDrawable(resources,
                            fileEntry.isDir() ? R.drawable.ic_folder : R.drawable.ic_file,
                            theme));

            CheckBox checkBox = (CheckBox) findView(R.id.checkbox_item);
            // Restores the stored selection first and then installs the listener, which is the
            // same instance on every bind.
            checkBox.setChecked(fileEntry.isSelected());
            checkBox.setOnCheckedChangeListener(getListener());
            ((TextView) findView(R.id.text_item_name)).setText(fileEntry.getName());
        }

        @Override
        public void onDetach() {
            super.onDetach();
            CheckBox view = (CheckBox) findView(R.id.checkbox_item);
            // Removes the check listener while the holder is detached; the next bind installs it
            // again.
            view.setOnCheckedChangeListener(null);
        }

        public OnCheckedChangeListener getListener() {
            return checkListener;
        }
    }
}
