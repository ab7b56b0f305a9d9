/*
 * Lists file entries as plain rows with an icon and a name, with no checkbox and no footer row.
 * Every position uses the same layout, whose resource ID is also the view type, so
 * createViewHolder inflates that ID directly. Each row keeps its bound entry as a tag, which the
 * click listener reads to report the tapped entry.
 */
package app.ui.select;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import app.cloud.file.FileEntry;
import app.widget.ClickUtils;
import app.widget.ItemListAdapter;
import app.widget.ViewHolder;

import com.halodesktop.cloud.R;

public class SelectItemAdapter extends ItemListAdapter {
    @Override
    public ViewHolder<FileEntry> createViewHolder(@NonNull LayoutInflater inflater,
                                                  @NonNull ViewGroup parent,
                                                  int viewType) {
        // viewType is always the layout ID from getItemViewType, so it can be inflated as a
        // layout.
        return new SelectItemHolder(inflater.inflate(viewType, parent, false), getItemClickListener());
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder<FileEntry> holder, int position) {
        // Unlike CheckableItemAdapter, every position maps to an entry, so all positions are
        // bound.
        holder.bind(getItem(position));
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.layout_item_select;
    }

    public static class SelectItemHolder extends ViewHolder<FileEntry> {
        public SelectItemHolder(@NonNull View itemView, ItemClickListener listener) {
            super(itemView);
            itemView.setOnClickListener(ClickUtils.debounce(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The tag is read at click time, so a reused row reports the entry it was
                        // last bound to.
                        listener.onItemClick((FileEntry) v.getTag());
                    }
                }
            }));
        }

        @Override
        public void bind(FileEntry fileEntry) {
            super.bind(fileEntry);
            // Must be set before any click arrives, since the listener takes the entry only from
            // this tag.
            this.itemView.setTag(fileEntry);
            ((TextView) this.findView(R.id.text_item_name)).setText(fileEntry.getName());

            Context context = this.itemView.getContext();
            Resources resources = context.getResources();
            Resources.Theme theme = context.getTheme();
            ((ImageView) this.findView(R.id.img_item_icon)).
                    setImageDrawable(ResourcesCompat.getDrawable(resources,
                            fileEntry.isDir() ? R.drawable.ic_folder : R.drawable.ic_file,
                            theme));
        }
    }
}
