/*
 * Supplies a RecyclerView with two sections of download tasks, each headed by a title row showing
 * its count. Positions map to view types that are layout resource ids; onCreateViewHolder inflates
 * that layout and calls an overridable factory, and onBindViewHolder converts the position to a
 * section index. Item holders are remembered after binding so a change of selection mode reaches
 * them at once, and the shared item listener turns a long press into selection mode and passes
 * checkbox changes on.
 */
package app.download.list.item;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.cloud.file.DownloadTask;
import app.widget.ViewHolder;

import com.halodesktop.cloud.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class FileListAdapter extends RecyclerView.Adapter<ViewHolder<?>> {

    /**
     * Filled by bindLoadingItem and bindLoadedItem and pruned in onViewRecycled, so
     * setSelectionModeAndNotify can reach holders showing rows; a holder bound again before it is
     * recycled is added again.
     */
    public final List<SelectionListener> selectableHolders = new LinkedList<>();
    public SelectionListener selectionListener;
    public CompoundButton.OnCheckedChangeListener checkedChangeListener;

    public ArrayList<DownloadTask> loadingItems = new ArrayList<>();
    public ArrayList<DownloadTask> loadedItems = new ArrayList<>();

    /**
     * Applied to each item holder at bind time, so rows scrolled in later match the current mode.
     */
    public boolean selectionMode = false;

    public final ItemInteractionListener itemListener = new ItemInteractionListener() {
        @Override
        public boolean onLongClick(View v) {
            // The tag is the task set by FileViewHolder.bind; an unbound row, or a press while
            // already selecting, returns false so the press is not consumed.
            DownloadTask item = (DownloadTask) v.getTag();
            if (item == null || selectionMode) {
                return false;
            }
            // The task is marked before the mode switch so FileViewHolder.setSelectionMode checks
            // this row's box from the flag; that check fires onCheckedChanged, which is how the
            // fragment adds the task to its selection.
            item.setSelected(true);
            setSelectionMode(true);
            return true;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (checkedChangeListener != null) {
                checkedChangeListener.onCheckedChanged(buttonView, isChecked);
            }
        }

        @Override
        public void onClick(View v) {

        }
    };

    @Override
    public void onViewAttachedToWindow(@NonNull ViewHolder<?> holder) {
        super.onViewAttachedToWindow(holder);
        holder.onAttach();
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull ViewHolder<?> holder) {
        super.onViewDetachedFromWindow(holder);
        holder.onDetach();
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder<?> holder) {
        super.onViewRecycled(holder);
        // A recycled holder no longer shows a row, so it must stop receiving selection broadcasts.
        if (holder instanceof FileListAdapter.SelectionListener) {
            selectableHolders.remove(holder);
        }
    }

    @Override
    public int getItemCount() {
        // Both title rows are always present, so two empty sections still give a count of 2.
        return loadingItems.size() + 1 + 1 + loadedItems.size();
    }

    // Layout: loading title, loading items, loaded title, loaded items.
    @Override
    public int getItemViewType(int position) {
        // With 2 loading tasks: 0 is the loading title, 1 and 2 are loading rows, 3 is the loaded
        // title and 4 onward are loaded rows.
        if (position == 0) {
            return R.layout.layout_item_loading_title;
        } else if (position <= loadingItems.size()) {
            return R.layout.layout_item_loading;
        } else if (position == loadingItems.size() + 1) {
            return R.layout.layout_loaded_title;
        }
        return R.layout.layout_item_loaded;
    }

    @NonNull
    @Override
    public ViewHolder<?> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case R.layout.layout_item_loading: {
                View view = inflater.inflate(viewType, parent, false);
                return createLoadingHolder(view);
            }
            case R.layout.layout_item_loading_title: {
                View view = inflater.inflate(viewType, parent, false);
                return createLoadingTitleHolder(view);
            }
            case R.layout.layout_item_loaded: {
                View view = inflater.inflate(viewType, parent, false);
                return createLoadedHolder(view);
            }
            case R.layout.layout_loaded_title: {
                View view = inflater.inflate(viewType, parent, false);
                return createLoadedTitleHolder(view);
            }
        }
        throw new IllegalArgumentException("Unknown viewType:" + viewType);
    }

    @Override
    public final void onBindViewHolder(@NonNull ViewHolder<?> holder, int position) {
        int viewType = getItemViewType(position);
        switch (viewType) {
            case R.layout.layout_item_loading: {
                bindLoadingItem((DownloadItemHolder) holder, position - 1);
                break;
            }

            case R.layout.layout_item_loading_title: {
                // Both titles ignore the position and bind the size of their section.
                bindLoadingTitle((PauseAllHolder) holder, 0);
                break;
            }

            case R.layout.layout_loaded_title: {
                bindLoadedTitle((LoadedTitleViewHolder) holder, position - 1 - loadingItems.size());
                break;
            }

            case R.layout.layout_item_loaded: {
                // Subtracts the loading title, the L loading rows and the loaded title; with 2
                // loading tasks, position 5 binds loaded index 1.
                bindLoadedItem((LoadedItemViewHolder) holder, position - 1 - loadingItems.size() - 1);
                break;
            }

            default:
                throw new IllegalArgumentException("Unknown viewType:" + viewType);
        }
    }

    private void bindLoadingTitle(PauseAllHolder holder, @SuppressWarnings("unused") int position) {
        holder.bind(loadingItems.size());
    }

    private void bindLoadingItem(DownloadItemHolder holder, int position) {
        holder.bind(loadingItems.get(position));
        // Set after bind so a recycled holder drops its earlier mode and checks its box from the
        // newly bound task's flag.
        holder.setSelectionMode(selectionMode);
        selectableHolders.add(holder);
    }

    private void bindLoadedTitle(LoadedTitleViewHolder holder, @SuppressWarnings("unused") int position) {
        holder.bind(loadedItems.size());
    }

    private void bindLoadedItem(LoadedItemViewHolder holder, int position) {
        holder.bind(loadedItems.get(position));
        holder.setSelectionMode(selectionMode);
        selectableHolders.add(holder);
    }

    public PauseAllHolder createLoadingTitleHolder(View view) {
        return new PauseAllHolder(view);
    }

    public DownloadItemHolder createLoadingHolder(View view) {
        // Both item holders share itemListener as their long-click and checkbox listener.
        return new DownloadItemHolder(view, getItemListener());
    }

    public LoadedItemViewHolder createLoadedHolder(View view) {
        return new LoadedItemViewHolder(view, getItemListener());
    }

    public LoadedTitleViewHolder createLoadedTitleHolder(View view) {
        return new LoadedTitleViewHolder(view);
    }

    public final ItemInteractionListener getItemListener() {
        return itemListener;
    }

    public void setLoadingItems(Collection<DownloadTask> items) {
        // Copies into a new ArrayList instead of changing the current one, so views obtained
        // earlier from getLoadingItems keep the old contents that FileDiffCallback compares
        // against. No change is announced here; the caller must dispatch updates.
        this.loadingItems = new ArrayList<>(items);
    }

    public void setLoadedItems(Collection<DownloadTask> items) {
        this.loadedItems = new ArrayList<>(items);
    }

    public List<DownloadTask> getLoadingItems() {
        return Collections.unmodifiableList(loadingItems);
    }

    public List<DownloadTask> getLoadedItems() {
        return Collections.unmodifiableList(loadedItems);
    }

    public int getLoadingCount() {
        return loadingItems.size();
    }

    public int getLoadedCount() {
        return loadedItems.size();
    }

    public void setSelectionMode(boolean selectionMode) {
        setSelectionModeAndNotify(selectionMode, true);
    }

    /**
     * The outside listener hears of the change before the holders update; passing false for
     * notifyListener changes the mode without calling it. Only holders in selectableHolders update
     * now; others pick the mode up at their next bind.
     */
    public void setSelectionModeAndNotify(boolean selectionMode, boolean notifyListener) {
        this.selectionMode = selectionMode;
        if (selectionListener != null && notifyListener) {
            selectionListener.onSelectionChanged(selectionMode);
        }
        updateHolderSelection();
    }

    private void updateHolderSelection() {
        for (SelectionListener listener : selectableHolders) {
            listener.onSelectionChanged(selectionMode);
        }
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setCheckedChangeListener(CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        this.checkedChangeListener = checkedChangeListener;
    }

    /**
     * Implemented by both the owning fragment and FileViewHolder, so the same callback reports
     * mode changes outward and pushes them into rows.
     */
    public interface SelectionListener {
        void onSelectionChanged(boolean selectionMode);
    }
}
