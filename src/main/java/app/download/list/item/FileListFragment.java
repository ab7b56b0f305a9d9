/*
 * Shows a subclass's downloads as two sections, reading both from cursors on an IO thread and
 * applying the result to the adapter on the main thread through a DiffUtil pass. The fragment is
 * the adapter's selection and checkbox listener: checkbox changes keep selectedItems in step with
 * the tasks' selected flags, and mode changes show the delete button and reach the parent
 * fragment. Deleting sends the selected download ids to the subclass, then reloads. Subclasses
 * provide the queries and deletion and must override createAdapter; onViewCreated has to set up
 * the views and adapter before reloadData runs.
 */
package app.download.list.item;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.cloud.api.LogObserver;
import app.cloud.file.DownloadTask;
import app.ui.BaseFragment;
import app.util.CursorUtils;
import app.widget.ClickUtils;

import com.halodesktop.cloud.R;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public abstract class FileListFragment extends BaseFragment
        implements FileListAdapter.SelectionListener, CompoundButton.OnCheckedChangeListener {

    public SwipeRefreshLayout swipeRefreshLayout;
    public RecyclerView recyclerView;
    public Button deleteButton;
    public FileListAdapter adapter;

    /**
     * Tasks whose boxes are checked, in the order they were checked; filled by onCheckedChanged
     * and selectAll, emptied after a delete.
     */
    public final ArrayList<DownloadTask> selectedItems = new ArrayList<>();

    public boolean dataLoaded = false;
    /**
     * Mirrors the adapter's mode through onSelectionChanged; read by back handling and menu
     * creation.
     */
    public boolean selectionMode = false;

    public abstract int getLoadingQueryType();

    public abstract int getLoadedQueryType();

    public abstract int deleteItems(long[] ids);

    public abstract Cursor queryCursor(int queryType);

    public DownloadTask createItem() {
        return new DownloadTask();
    }

    private void markItemsSelected(List<DownloadTask> items) {
        for (DownloadTask item : items) {
            item.setSelected(true);
        }
    }

    public FileListAdapter createAdapter() {
        throw new UnsupportedOperationException("Not implements.");
    }

    private ArrayList<DownloadTask> queryItems(int queryType) {
        Cursor query = queryCursor(queryType);
        ArrayList<DownloadTask> items = new ArrayList<>();
        // A null cursor yields an empty list; the cursor is closed in finally even when building a
        // task throws.
        if (query != null) {
            try {
                while (query.moveToNext()) {
                    DownloadTask task = createItem().fromCursor(query);
                    items.add(task);
                    CursorUtils.logCursor(query);
                }
            } finally {
                query.close();
            }
        }
        return items;
    }

    private Observable<List<List<DownloadTask>>> createLoadObservable() {
        // Emits one list holding the loading results at index 0 and the loaded results at index 1,
        // the order onNext in reloadData reads; any exception from either query goes to onError.
        return Observable.unsafeCreate(new Observable.OnSubscribe<List<List<DownloadTask>>>() {
            @Override
            public void call(Subscriber<? super List<List<DownloadTask>>> subscriber) {
                List<List<DownloadTask>> list = new ArrayList<>();
                try {
                    list.add(queryItems(getLoadingQueryType()));
                    list.add(queryItems(getLoadedQueryType()));
                    subscriber.onNext(list);
                    subscriber.onCompleted();
                } catch (Exception ex) {
                    subscriber.onError(ex);
                }
            }
        });
    }

    private void selectAll() {
        markItemsSelected(adapter.getLoadingItems());
        markItemsSelected(adapter.getLoadedItems());
        // Rebinding re-checks each visible box, which calls onCheckedChanged; its contains test
        // keeps those calls from adding tasks twice before the list is replaced below.
        adapter.notifyDataSetChanged();
        selectedItems.clear();
        selectedItems.addAll(adapter.getLoadingItems());
        selectedItems.addAll(adapter.getLoadedItems());
    }

    @Override
    public boolean onBackPressed() {
        if (selectionMode) {
            // Exiting through the adapter calls back onSelectionChanged and unchecks bound rows;
            // returning true consumes the back press.
            adapter.setSelectionMode(false);
            return true;
        }
        return super.onBackPressed();
    }

    public final void reloadData() {
        createLoadObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LogObserver<List<List<DownloadTask>>>() {
                    @Override
                    public void onNext(List<List<DownloadTask>> lists) {
                        super.onNext(lists);
                        // These read-only views must be taken before the setters below; the
                        // setters install new lists, so the views keep the old contents for the
                        // diff.
                        final List<DownloadTask> oldLoadingItems = adapter.getLoadingItems();
                        final List<DownloadTask> oldLoadedItems = adapter.getLoadedItems();
                        adapter.setLoadingItems(lists.get(0));
                        adapter.setLoadedItems(lists.get(1));
                        // The diff runs on the main thread and announces insertions, removals and
                        // changes instead of a full refresh.
                        androidx.recyclerview.widget.DiffUtil.calculateDiff(new FileDiffCallback(adapter, oldLoadingItems, oldLoadedItems)).dispatchUpdatesTo(adapter);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // The refresh indicator stops on both error and completion, including the
                        // one onViewCreated starts.
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
    }

    @Override
    public void onSelectionChanged(boolean selectionMode) {
        this.selectionMode = selectionMode;
        deleteButton.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        // requireParentFragment throws when there is no parent fragment, so this fragment must be
        // nested in one.
        Fragment parentFragment = requireParentFragment();
        if (parentFragment instanceof FileListAdapter.SelectionListener) {
            ((FileListAdapter.SelectionListener) parentFragment).onSelectionChanged(selectionMode);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag is the task FileViewHolder.bind set before checking the box.
        DownloadTask task = (DownloadTask) buttonView.getTag();
        // XOR is true only when the flag and the box differ, so the flag is written only to bring
        // it in line.
        if (task.isSelected() ^ isChecked) {
            task.setSelected(isChecked);
        }
        if (isChecked) {
            // The same task can be reported checked more than once, for example by selectAll's
            // rebind, so it is added only if absent.
            if (selectedItems.contains(task)) {
                return;
            }
            selectedItems.add(task);
        } else {
            // Unchecking on exit from selection mode also lands here, which removes each bound
            // row's task.
            selectedItems.remove(task);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The select-all menu appears only while selecting.
        if (selectionMode) {
            inflater.inflate(R.menu.download, menu);
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_layout_load_manager, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so a recreated view loads its data again in onResume.
        dataLoaded = false;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_select_all: {
                selectAll();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Data loads on the first resume of each view. Later reloads come from swipe refresh and delete.
        if (!dataLoaded) {
            reloadData();
            dataLoaded = true;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        // The indicator shows from the start and stops when the first load from onResume finishes.
        swipeRefreshLayout.setRefreshing(true);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadData();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        recyclerView.addItemDecoration(new DividerDecoration(view.getContext()));

        // The adapter must exist before onResume calls reloadData, which reads and updates it.
        adapter = createAdapter();
        adapter.setSelectionListener(this);
        adapter.setCheckedChangeListener(this);
        recyclerView.setAdapter(adapter);

        deleteButton = (Button) findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(ClickUtils.debounce(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ids are copied in selection order, then the selection is cleared and both
                // sections reloaded.
                if (selectedItems.isEmpty()) {
                    return;
                }
                long[] ids = new long[selectedItems.size()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = selectedItems.get(i).getDownloadId();
                }
                deleteItems(ids);
                selectedItems.clear();
                reloadData();
            }
        }));
    }
}
