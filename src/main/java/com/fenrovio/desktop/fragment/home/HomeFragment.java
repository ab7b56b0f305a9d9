/*
 * Home screen of a cloud file browser: it shows one remote directory at a time from a local record
 * store, keeps that store in step with the server, and acts on the files the user picks. Remote
 * pages flow from loadEntries through queryRemoteEntries into the content provider, then the
 * Handler runs a PostedLoad that either fetches the next page or, at the end, rereads the current
 * directory via loadLocalEntries. Navigation keeps a stack of directory copies in pathEntries,
 * which drives the path bar, back handling in the host activity and the parent id for move and
 * copy. Checking list rows fills selectedEntries and switches selection mode, which shows the
 * control bar whose buttons download, delete, move, copy or rename the selection.
 */
package com.fenrovio.desktop.fragment.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.cloud.api.LogObserver;
import app.cloud.api.LogSubscriber;
import app.cloud.api.PanApiClient;
import app.ui.dialog.InputDialog;
import app.ui.dialog.RenameDialog;
import app.download.DownloadManagerWrapper;
import app.cloud.file.DownloadTask;
import app.cloud.file.FileEntry;
import app.cloud.model.FileListPage;
import app.cloud.model.FileOpResult;
import app.file.sync.FileOperations;
import app.file.sync.FileRecordSyncer;
import app.file.sync.FileTreeLoader;
import app.upload.task.FileOperation;
import app.ui.checkable.CheckableHost;
import app.ui.checkable.CheckableItemAdapter;
import app.ui.checkable.DividerItemDecoration;
import app.ui.checkable.SelectionController;
import app.ui.select.DestinationFragment;
import app.ui.select.ProgressDialog;
import app.util.DownloadUtils;
import app.util.FileUtils;
import app.util.Logger;
import app.util.PrefsManager;
import app.widget.ClickUtils;
import app.widget.ItemListAdapter;

import com.fenrovio.desktop.fragment.AppCompatFragmentActivity;
import com.fenrovio.desktop.provider.HaloContentProvider;
import com.fenrovio.desktop.xxhash.XXHash;
import com.halodesktop.cloud.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 首页，用以显示文件列表
 */
public class HomeFragment extends Fragment {
    public static final String TAG = HomeFragment.class.getSimpleName();

    public TextView rootPathText;

    public LinearLayout pathContainer;

    public View pathView;

    public View emptyView;

    public RecyclerView recyclerView;

    public CheckableItemAdapter adapter;

    public View controlBar;

    /**
     * Synthetic root directory with fid 0, the id that navigateTo treats as "clear the path" and
     * that loadChildren(0) lists; it is never stored in pathEntries.
     */
    public FileEntry rootEntry = new FileEntry();

    /**
     * Stack of opened directories below the root, outermost first; the last element is the current
     * directory, and an empty list means the root is shown.
     */
    public final ArrayList<FileEntry> pathEntries = new ArrayList<>();

    public SwipeRefreshLayout swipeRefresh;

    /**
     * True while the control bar is visible; onEntryClick ignores row and path clicks while it is
     * set, so opening and navigating are blocked during selection.
     */
    public boolean selectionMode;

    /**
     * Entries whose checkboxes are ticked, in the order they were checked; every control bar
     * action reads this list, and setSelectionMode(false) empties it and unticks each entry.
     */
    public final ArrayList<FileEntry> selectedEntries = new ArrayList<>();
    public HorizontalScrollView pathScroll;

    // 构造函数
    public HomeFragment() {
        // Gives the root a parent id of -1, fid 0 and an empty name, marked as a directory, so it
        // can be passed to onEntryClick like any folder.
        rootEntry.setParentFid(-1);
        rootEntry.setFid(0);
        rootEntry.setName("");
        rootEntry.setDir(true);
    }

    private ComponentName resolveActivityComponent(Intent intent) {
        final PackageManager pm = requireContext().getPackageManager();
        return intent.resolveActivity(pm);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = view.findViewById(R.id.layout_empty);
        pathView = view.findViewById(R.id.layout_path);
        pathScroll = (HorizontalScrollView) view.findViewById(
                R.id.scroll_path_container);
        rootPathText = (TextView) view.findViewById(R.id.text_path_root);
        pathContainer = (LinearLayout) view.findViewById(R.id.current_path_text);

        // Tapping the root label navigates to rootEntry, which clears pathEntries; the debounce
        // wrapper filters repeated taps.
        rootPathText.setOnClickListener(ClickUtils.debounce(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEntryClick(rootEntry);
            }
        }));

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        // Pull to refresh runs an incremental sync from the last saved max time with option 0, the
        // same call used after uploads and reloads.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadEntries(PrefsManager.getInstance()
                        .getLastMaxTime(), 0);
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.addItemDecoration(new DividerItemDecoration(view.getContext()));

        controlBar = view.findViewById(R.id.layout_control_bar);
        // Each control bar button acts on selectedEntries; the buttons are only visible in
        // selection mode, which setSelectionMode keeps in step with the bar's visibility.
        controlBar.findViewById(R.id.btn_download)
                .setOnClickListener(ClickUtils.debounce(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openSelected();
                    }
                }));

        controlBar.findViewById(R.id.btn_delete)
                .setOnClickListener(ClickUtils.debounce(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDeleteDialog(getContext());
                    }
                }));

        controlBar.findViewById(R.id.btn_move)
                .setOnClickListener(ClickUtils.debounce(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startMove();
                    }
                }));

        controlBar.findViewById(R.id.btn_copy)
                .setOnClickListener(ClickUtils.debounce(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startCopy();
                    }
                }));

        controlBar.findViewById(R.id.btn_rename)
                .setOnClickListener(ClickUtils.debounce(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startRename();
                    }
                }));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The adapter is created here rather than in onViewCreated, so it exists before the first
        // local listing is shown; loadChildren(0) first shows cached root records, then a remote
        // sync runs on top of them.
        super.onActivityCreated(savedInstanceState);

        adapter = new CheckableItemAdapter();
        adapter.setItemClickListener(itemListener);
        adapter.setCheckedChangeListener(checkListener);
        recyclerView.setAdapter(adapter);

        // 加载根目录的内容
        loadChildren(0);

        // Hands the host activity the callbacks it uses for back handling, select all and refresh;
        // navigateTo later detaches them.
        final Activity activity = getActivity();
        if (activity instanceof SelectionController) {
            ((SelectionController) activity).attachHost(navigationCallback);
        }

        // Decides between a full and an incremental sync. The last sync time is stored in seconds
        // and the cache lifetime comes from the user config in days, falling back to 7 when the
        // config gives zero or less.
        boolean needSync = false;
        long lastSyncTime = PrefsManager.getInstance().getLastSyncTime();
        long now = System.currentTimeMillis();
        long cacheDay = PrefsManager.getInstance().getUserConfig().getForceSyncAllList();

        if (cacheDay <= 0) {
            cacheDay = 7;
        }

        // The threshold is converted to seconds: with cacheDay 7 it is 7*86400000/1000 = 604800. A
        // last sync 8 days ago gives a difference of 691200, which exceeds it, so a full sync is
        // chosen.
        if (now / 1000L - lastSyncTime >
                (cacheDay * 24 * 60 * 60 * 1000)/1000) {
            needSync = true;
        }

        // A full sync first deletes this user's stored records, then asks the server from time "0"
        // with option 1; otherwise only changes after the saved max time are fetched with option
        // 0.
        if (needSync) {
            if (activity != null) {
                final ContentResolver resolver = activity.getContentResolver();
                resolver.delete(HaloContentProvider.RECORDS_URI,
                        "uid=?",
                        new String[]{PrefsManager.getInstance().getUid()});
            }

            // 缓存过期，清除本地记录并全量同步
            loadEntries("0", 1);
        } else {
            // 执行常规同步
            loadEntries(PrefsManager.getInstance().getLastMaxTime(), 0);
        }
    }

    /**
     * Any successful result, including the move or copy chooser started with request code 1,
     * leaves selection mode and syncs again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            reload();
        }
    }

    /**
     * Reads the children of parentFid from the local record store off the main thread and shows
     * them; the path bar is rebuilt only when the query completes, after pathEntries has already
     * been updated by navigateTo.
     */
    private void loadChildren(long parentFid) {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        FileOperations.queryChildren(context, parentFid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LogObserver<List<FileEntry>>() {

                    @Override
                    public void onNext(List<FileEntry> fileEntries) {
                        super.onNext(fileEntries);
                        showEntries(fileEntries);
                    }

                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                        // Rebuilt on completion, not per result, so the path bar reflects the
                        // final pathEntries once the list is shown.
                        updatePathBar();
                    }
                });
    }

    /**
     * Row taps from the adapter are routed to onEntryClick, which opens folders or offers a
     * download for files.
     */
    public final ItemListAdapter.ItemClickListener itemListener = new ItemListAdapter.ItemClickListener() {

        @Override
        public void onItemClick(FileEntry fileEntry) {
            HomeFragment.this.onEntryClick(fileEntry);
        }

    };

    /**
     * Leaves selection mode before syncing, so the control bar closes and the refreshed list has
     * no stale checked entries.
     */
    private void reload() {
        setSelectionMode(false);
        loadEntries(PrefsManager.getInstance().getLastMaxTime(), 0);
    }

    /**
     * Asks for confirmation with the number of selected entries; only the OK button starts the
     * remote delete, and cancel leaves the selection intact.
     */
    private void showDeleteDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.delete_confirm)
                .setMessage(getString(R.string.delete_format, selectedEntries.size()))
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(
                                    DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(
                                    DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The delete runs on the io scheduler while its callbacks run on
                                // the main thread; both completion and error end with reload,
                                // which clears the selection and resyncs.
                                FileOperations.deleteFiles(requireContext(), selectedEntries)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new LogSubscriber<List<FileOpResult>>() {
                                            // Created when the subscriber is built and shown in
                                            // onStart, so the dialog is on screen before any
                                            // result arrives.
                                            ProgressDialog progressDialog = new ProgressDialog(
                                                    requireContext(),
                                                    getString(R.string.message_delete_loading)
                                            );

                                            @Override
                                            public void onCompleted() {
                                                Toast.makeText(requireContext(),
                                                        R.string.messagedelete_complete,
                                                        Toast.LENGTH_SHORT)
                                                        .show();
                                                progressDialog.dismiss();
                                                reload();
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                super.onError(e);
                                                Toast.makeText(requireContext(),
                                                        "网络错误",
                                                        Toast.LENGTH_SHORT).show();
                                                progressDialog.dismiss();
                                                reload();
                                            }

                                            @Override
                                            public void onStart() {
                                                // The progress dialog cannot be dismissed by the
                                                // user, so it stays up until onCompleted or onError
                                                // closes it.
                                                progressDialog.setCancelable(false);
                                                progressDialog.show();
                                            }
                                        });
                            }
                        }).show();
    }

    /**
     * Sends the renamed copy of a single file to the server; the caller builds that copy, so the
     * adapter's entry is unchanged until the reload after success or failure refreshes the list.
     */
    private void renameRemote(final FileEntry oriEntry) {
        FileOperations.modifyFile(oriEntry)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LogSubscriber<FileOpResult>() {
                    ProgressDialog progressDialog = new ProgressDialog(
                            requireContext(),
                            getString(R.string.message_rename_loading)
                    );

                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                        progressDialog.dismiss();
                        Toast.makeText(requireContext(),
                                R.string.message_rename_complete,
                                Toast.LENGTH_SHORT)
                                .show();
                        reload();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        progressDialog.dismiss();
                        Toast.makeText(requireContext(),
                                "网络错误",
                                Toast.LENGTH_SHORT).show();

                        reload();
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        progressDialog.show();
                    }
                });
    }

    /**
     * Renames a directory through the transfer operations: queryTransfers builds operations from
     * the old entry and the renamed copy, finishTransfers runs them, and each resulting list is
     * passed through finishTransfers again before the final list reaches the subscriber. Progress,
     * toast and reload follow the same pattern as renameRemote.
     */
    private void renameEntry(final FileEntry oriEntry, FileEntry file) {
        FileOperations.finishTransfers(FileOperations.queryTransfers(
                requireContext(),
                oriEntry,
                file
        ))
                .concatMap(new Func1<List<FileOperation>, Observable<List<FileOperation>>>() {
                    @Override
                    public Observable<List<FileOperation>> call(List<FileOperation> ops) {
                        return FileOperations.finishTransfers(Observable.from(ops));
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LogSubscriber<List<FileOperation>> () {

                    ProgressDialog progressDialog = new ProgressDialog(
                            requireContext(),
                            getString(R.string.message_rename_loading)
                    );

                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                        progressDialog.dismiss();
                        Toast.makeText(requireContext(),
                                R.string.message_rename_complete,
                                Toast.LENGTH_SHORT)
                                .show();
                        reload();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        progressDialog.dismiss();
                        Toast.makeText(requireContext(),
                                "网络错误",
                                Toast.LENGTH_SHORT).show();

                        reload();
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        progressDialog.show();
                    }
                });
    }

    /**
     * Only a single selection opens the rename dialog, which is prefilled with the entry's path;
     * updateControls also disables the button once two or more entries are checked.
     */
    private void startRename() {
        if (selectedEntries.size() == 1) {
            RenameDialog mRenameDialog = new RenameDialog(requireContext(),
                    selectedEntries.get(0).getPath());

            mRenameDialog.setListener(new InputDialog.OnConfirmListener() {

                @Override
                public void onConfirm(DialogInterface dialog, Editable text) {
                    // Empty input leaves the dialog open; nothing is renamed and it is not
                    // dismissed.
                    if (!TextUtils.isEmpty(text)) {
                        final FileEntry oriEntry = selectedEntries.get(0);
                        final FileEntry file = oriEntry.copy();
                        String oldName = file.getPath();
                        // Text equal to the current path skips the rename but still dismisses the
                        // dialog below.
                        if (!text.toString().equals(oldName)) {
                            String name = file.getName();
                            // Keeps the path prefix before the display name and appends the new
                            // text. For example, "\docs\a.txt" with display name "a.txt" renamed
                            // to "b.txt" gives "\docs\b.txt". The display name must occur inside
                            // getName(), or lastIndexOf returns -1 and substring throws.
                            String suff = name.substring(0, name.lastIndexOf(oldName));
                            name = suff + text;
                            file.setName(name);

                            // Directories go through the transfer pipeline in renameEntry, plain
                            // files through a single modifyFile call in renameRemote.
                            if (file.isDir()) {
                                renameEntry(oriEntry, file);
                            } else {
                                renameRemote(file);
                            }
                        }
                        dialog.dismiss();
                    }
                }
            });
            mRenameDialog.show();
        }
    }

    /**
     * Move passes option 2 to the destination chooser, while copy passes option 1.
     */
    private void startMove() {
        startChooser(2);
    }

    private void startCopy() {
        startChooser(1);
    }

    /**
     * Packs the selected fids, the current directory's fid and the option into a Bundle and opens
     * DestinationFragment inside AppCompatFragmentActivity; the result returns through
     * onActivityResult.
     */
    private void startChooser(int opt) {
        // 启动选择器
        Bundle args = new Bundle();

        long[] ids = new long[selectedEntries.size()];
        for (int i=0; i<selectedEntries.size(); i++) {
            FileEntry file = selectedEntries.get(i);
            ids[i] = file.getFid();
        }
        args.putLongArray("key_entries", ids);

        // The current directory is the last path entry, or 0 for the root when the path is empty.
        args.putLong("key_p_entry",
                pathEntries.isEmpty() ? 0 : pathEntries.get(pathEntries.size() - 1).getFid());
        args.putInt("key_opt", opt);

        final Intent intent = new Intent(getContext(), AppCompatFragmentActivity.class);
        intent.putExtra("fragment",
                DestinationFragment.class.getName());
        intent.putExtra("args", args);

        startActivityForResult(intent, 1);
    }

    /**
     * Opens the local download copy of the entry; if that fails, the toast says whether the file
     * exists but cannot be opened or is missing.
     */
    private void openLocalFile(FileEntry entry) {
        final File file = DownloadUtils.getDownloadFile(entry.getName(),
                PrefsManager.getInstance().getUid());
        final Context context = requireContext();
        if (!FileUtils.openFile(context, file)) {
            int resid = file.exists() ?
                    R.string.file_can_not_open : R.string.file_not_exists;
            Toast.makeText(context, getString(resid), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    private void enqueueDownload(FileEntry entry) {
        enqueueDownload(entry, false);
    }

    /**
     * Queues a download of the entry for the current user. The local copy's XXHash is compared
     * with the remote hash to pick between a normal enqueue and enqueueReplacing; replace is true
     * only when started from the download dialog.
     */
    private void enqueueDownload(FileEntry entry, boolean replace) {
        final Context context = getContext();
        if (context == null) {
            return;
        }

        File file = DownloadUtils.getDownloadFile(entry.getName(),
                PrefsManager.getInstance().getUid());

        // The hash stays empty when no local file exists, otherwise it is computed from the file
        // at its absolute path.
        String md5 = "";

        if (file.exists()) {
            md5 = XXHash.xxhash(file.getAbsolutePath());
        }

        long id_download;

        // String.valueOf turns a null remote hash into the text "null" instead of throwing, so the
        // comparison always yields a result.
        if (String.valueOf(entry.getMd5()).equals(md5)) {
            DownloadManagerWrapper.DownloadQuery downloadQuery;
            // Looks up download records of this user filtered by status 8 and by this file's fid;
            // only the first matching row is read.
            downloadQuery = new DownloadManagerWrapper.DownloadQuery().setFilterByStatus(8)
                    .setOwner(PrefsManager.getInstance().getUid())
                    .setSelection("halo_fid='" + entry.getFid() + "'");

            Cursor cursor = DownloadManagerWrapper.getInstance().query(downloadQuery);
            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        final DownloadTask task = new DownloadTask()
                                .fromCursor(cursor);
                        // When started from the dialog and the record's stored hash matches the
                        // remote hash, the user is told the file already exists and nothing is
                        // queued. The cursor is still closed by the finally block on this early
                        // return.
                        if (replace) {
                            if (String.valueOf(entry.getMd5()).equals(task.getHaloMd5())) {
                                Toast.makeText(context, "文件已经存在！", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }
                } finally {
                    cursor.close();
                }
            }

            // Reached when the local hash matches but no matching record blocked it; the request
            // carries name, url, uid, fid, hash and size.
            DownloadManagerWrapper.DownloadRequest request = DownloadUtils.buildDownloadRequest(
                    entry.getName(),
                    entry.getUrl(),
                    PrefsManager.getInstance().getUid(),
                    entry.getFid(),
                    entry.getMd5(), entry.getSize()
            );
            id_download = DownloadManagerWrapper.getInstance().enqueue(request);
        } else {
            DownloadManagerWrapper.DownloadRequest request = DownloadUtils.buildDownloadRequest(
                    entry.getName(),
                    entry.getUrl(),
                    PrefsManager.getInstance().getUid(),
                    entry.getFid(),
                    entry.getMd5(),
                    entry.getSize()
            );

            // A missing or differing local file uses enqueueReplacing with the same request
            // fields.
            id_download = DownloadManagerWrapper.getInstance().enqueueReplacing(request);
        }

        // A failed enqueue returns -1 and is only logged; the user gets no message.
        if (id_download == -1) {
            Logger.logWarning(TAG, "failed to add download;" + entry.getName());
        }
    }

    /**
     * Expands selected folders one level into file entries, flattens the resulting lists into
     * single entries, and queues each one without the replace check; selection mode ends only
     * after the whole stream completes.
     */
    private void openSelected() {
        FileOperations.expandFoldersShallow(getContext(), selectedEntries)
                .concatMap(new Func1<List<FileEntry>, Observable<FileEntry>>() {
                    @Override
                    public Observable<FileEntry> call(List<FileEntry> entries) {
                        return Observable.from(entries);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LogSubscriber<FileEntry>() {

                    @Override
                    public void onNext(FileEntry entry) {
                        enqueueDownload(entry);
                    }

                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                        setSelectionMode(false);
                    }
                });
    }

    /**
     * Defers handling of a synced page to the handler queue, so the next page request or the local
     * reload starts from a fresh message instead of inside the current subscriber callback.
     */
    private void postLoad(FileListPage page, int opt) {
        post(new PostedLoad(page, opt));
    }

    private void post(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Created with the Looper of the thread that constructs the fragment; posted PostedLoad tasks
     * run there, and onDestroy removes any still queued.
     */
    public final Handler handler = new Handler();
    /**
     * Holds the subscription of the most recent loadEntries call; each page request replaces it,
     * and onDestroy unsubscribes it.
     */
    private Subscription syncSubscription;
    /**
     * Any upload complete broadcast triggers an incremental sync so newly uploaded files appear in
     * the list.
     */
    public final BroadcastReceiver uploadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.intent.action.UPLOAD_COMPLETE".equals(action)) {
                loadEntries(PrefsManager.getInstance().getLastMaxTime(),
                        0);
            }
        }
    };

    /**
     * The receiver is registered for the fragment's whole lifetime and unregistered in onDestroy.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 注册上传成功后的事件
        requireContext().registerReceiver(uploadReceiver,
                new IntentFilter("android.intent.action.UPLOAD_COMPLETE"));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    /**
     * Fetches one page from the server, writes its records through FileRecordSyncer into the
     * content resolver, then stores the page's max time as the next sync start point. A failed
     * save is only logged, so the next sync may restart from the older time.
     */
    private Observable<FileListPage> queryRemoteEntries(String time, int opt, ContentResolver resolver) {
        return PanApiClient.getInstance().listFiles(time, opt)
                .map(new FileRecordSyncer(resolver))
                .map(new Func1<FileListPage, FileListPage>() {
                    @Override
                    public FileListPage call(FileListPage page) {
                        if (!PrefsManager.getInstance().setLastMaxTime(page.getMaxTime())) {
                            Logger.logWarning(TAG, "save last sync time: failed.");
                        }
                        return page;
                    }
                });
    }

    /**
     * Starts one page of a sync. The spinner turns on at start and turns off on error here, or in
     * loadEntriesFrom after the local reload; each page posts a PostedLoad that may call this
     * again with the page's max time and the same option, so a sync is a chain of calls rather
     * than one stream.
     */
    private void loadEntries(final String time, final int opt) {
        syncSubscription = queryRemoteEntries(time, opt, requireContext().getContentResolver())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LogSubscriber<FileListPage>() {

                    @Override
                    public void onNext(FileListPage fileListPage) {
                        super.onNext(fileListPage);
                        // The option is forwarded so that later pages of a full sync also use
                        // option 1.
                        postLoad(fileListPage, opt);
                    }

                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                        // Stored in seconds, the same unit onActivityCreated compares against when
                        // deciding on a full sync.
                        PrefsManager.getInstance().setLastSyncTime(
                                System.currentTimeMillis() / 1000L);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        swipeRefresh.setRefreshing(false);
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        swipeRefresh.setRefreshing(true);
                    }
                });
    }

    /**
     * Runs FileTreeLoader over the content resolver, then rereads the current directory from the
     * local store and shows it. Called after the last page of a sync, so the list reflects all
     * stored changes.
     */
    private void loadLocalEntries() {
        Observable
                .unsafeCreate(new FileTreeLoader(
                        requireContext().getContentResolver()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LogSubscriber<List<FileEntry>>() {

                    @Override
                    public void onNext(List<FileEntry> fileEntries) {
                        // Lists emitted by the loader are not shown; only the follow-up query in
                        // onCompleted updates the screen.
                        super.onNext(fileEntries);

                    }

                    @Override
                    public void onCompleted() {
                        // Picks the current directory from pathEntries, or fid 0 for the root, at
                        // completion time, so a navigation made during the sync is honoured.
                        super.onCompleted();
                        Observable<List<FileEntry>> observable;
                        if (pathEntries.isEmpty()) {
                            observable = FileOperations.queryChildren(getContext(), 0);
                        } else {
                            FileEntry file = pathEntries.get(pathEntries.size() -1);
                            observable = FileOperations.queryChildren(getContext(), file.getFid());
                        }
                        loadEntriesFrom(observable);
                    }
                });
    }

    /**
     * Replaces the adapter's items and switches between the list and the empty view. The path bar
     * is hidden only for an empty root; an empty subfolder keeps it so the user can navigate back.
     */
    private void showEntries(List<FileEntry> entries) {
        adapter.setItems(entries);
        if (entries.isEmpty()) {
            if (pathEntries.isEmpty()) {
                pathView.setVisibility(View.GONE);
            }
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            pathView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the directory listing and ends the refresh spinner; on error an empty list is shown,
     * which leads to the empty view.
     */
    private void loadEntriesFrom(Observable<List<FileEntry>> observable) {
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LogSubscriber<List<FileEntry>>() {

                    @Override
                    public void onNext(List<FileEntry> fileEntries) {
                        super.onNext(fileEntries);
                        showEntries(fileEntries);
                    }

                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                        swipeRefresh.setRefreshing(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        swipeRefresh.setRefreshing(false);
                        showEntries(new ArrayList<FileEntry>());
                    }
                });
    }

    /**
     * Clicks are ignored in selection mode; folders are opened and files lead to the download
     * dialog.
     */
    private void onEntryClick(FileEntry entry) {
        if (selectionMode) {
            return;
        }

        if (entry.isDir()) {
            navigateTo(entry);
        } else {
            showDownloadDialog(entry);
        }
    }

    /**
     * Switches selection mode on both this fragment and a host implementing SelectionController,
     * shows or hides the control bar, and blocks pull to refresh while selecting.
     */
    private void setSelectionMode(boolean selecting) {
        selectionMode = selecting;

        FragmentActivity activity = getActivity();
        if (activity instanceof SelectionController) {
            ((SelectionController) activity).setSelectionMode(selecting);
        }

        controlBar.setVisibility(selecting ? View.VISIBLE : View.GONE);

        // Leaving selection mode unticks each selected entry and redraws the whole list, so no
        // checkbox stays ticked after an action or cancel.
        if (!selecting) {
            for (FileEntry entry : selectedEntries) {
                entry.setSelected(false);
            }

            selectedEntries.clear();
            adapter.notifyDataSetChanged();
        }

        // no pull-to-refresh while selecting
        swipeRefresh.setEnabled(!selecting);
    }

    /**
     * Each checkbox carries its FileEntry as a tag. The first tick enters selection mode,
     * duplicates are not added, and unticking the last entry leaves selection mode; otherwise the
     * controls are updated for the new count.
     */
    public final CompoundButton.OnCheckedChangeListener checkListener
            = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            final FileEntry entry = (FileEntry) buttonView.getTag();
            if (isChecked) {
                // Selection mode starts before the entry is added, so setSelectionMode(true) does
                // not clear anything.
                if (selectedEntries.isEmpty()) {
                    setSelectionMode(true);
                }
                if (!selectedEntries.contains(entry)) {
                    selectedEntries.add(entry);
                }
            } else {
                selectedEntries.remove(entry);
            }

            // For example, checking A, checking B, then unchecking both passes through counts 1,
            // 2, 1 and 0; the last step closes the control bar.
            if (selectedEntries.isEmpty()) {
                setSelectionMode(false);
            } else {
                updateControls();
            }
        }
    };

    /**
     * Reports the selection count to the host activity through scrollToPage and allows rename only
     * for fewer than two checked entries.
     */
    private void updateControls() {
        FragmentActivity activity = getActivity();
        if (activity instanceof SelectionController) {
            ((SelectionController) activity).scrollToPage(selectedEntries.size());
        }
        controlBar.findViewById(R.id.btn_rename)
                .setEnabled(selectedEntries.size() < 2);
    }

    /**
     * Updates pathEntries for the target, loads its children from the local store, and detaches
     * the host callbacks. Null is ignored.
     */
    private void navigateTo(FileEntry entry) {
        if (entry == null) {
            return;
        }
        // The root (fid 0) clears the whole path.
        if (entry.getFid() == 0) {
            pathEntries.clear();
        } else {
            // A folder already on the path, such as one tapped in the path bar, truncates the path
            // after it; a new folder is pushed as a copy. For example, path [a, b, c] with b
            // tapped becomes [a, b]. indexOf relies on FileEntry's equals.
            final int index = pathEntries.indexOf(entry);
            if (index != -1) {
                for (int i = pathEntries.size() - 1; i > index; i--) {
                    pathEntries.remove(i);
                }
            } else {
                pathEntries.add(entry.copy());
            }
        }

        loadChildren(entry.getFid());

        // Unlike onActivityCreated, navigation only detaches the host callbacks from a
        // SelectionController activity.
        FragmentActivity activity = getActivity();
        if (activity instanceof SelectionController) {
            ((SelectionController) activity).detachHost();
        }
    }

    /**
     * Asks whether to download the file, offering cancel and opening a local copy; the local file
     * check decides the dialog style.
     */
    private void showDownloadDialog(final FileEntry entry) {
        boolean downloaded = DownloadUtils.getDownloadFile(
                entry.getName(), PrefsManager.getInstance().getUid()
                ).exists();
        Context context = getContext();
        if (context == null) {
            return;
        }
        // A different style is used when no local download exists, which is the only place the
        // existence check affects the dialog.
        new AlertDialog.Builder(
                context,
                downloaded ? R.style.Download_AlertDialog_Confirm : R.style.Download_AlertDialog_Confirm_NeutralDisable)
                .setTitle(R.string.download_confirm_title)
                .setMessage(entry.getName())
                .setPositiveButton(R.string.download,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(
                                    DialogInterface dialog, int which) {
                                // The download button passes replace as true, so an already
                                // recorded download with the same hash is reported instead of
                                // queued.
                                enqueueDownload(entry, true);
                            }
                        }).setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(
                                    DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setNeutralButton(R.string.open_local_file,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(
                                    DialogInterface dialog, int which) {
                                openLocalFile(entry);
                            }
                        }).show();
    }

    /**
     * Rebuilds one TextView per path entry, dims all but the last and adds a separator icon to
     * them, then scrolls to the end and dims the root label unless the root itself is current.
     */
    private void updatePathBar() {
        pathContainer.removeAllViews();
        final int paddingLeft = getResources().getDimensionPixelSize(
                R.dimen.halo_path_sepather_padding);

        for (int i = 0; i < pathEntries.size(); i++) {
            TextView textView = new TextView(getContext());
            textView.setCompoundDrawablePadding(paddingLeft);
            textView.setPadding(paddingLeft, 0, 0, 0);
            final FileEntry entry = pathEntries.get(i);
            // The name is split on backslashes and only the last segment is shown; for example
            // "\docs\sub" splits into "", "docs" and "sub", so the label reads "sub".
            String[] names = entry.getName().split("\\\\");
            textView.setTextSize(12);
            // 如果不是最后一个目录,则改变文字颜色，并且添加一个>符号
            if (i < pathEntries.size() - 1) {
                textView.setText(String.format("%s", names[names.length - 1]));
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_home_path_separter, 0);
                textView.setTextColor(0x4d000000);
            } else {
                textView.setTextColor(0xff000000);
                textView.setText(names[names.length - 1]);
            }
            // The entry is stored as the view tag, so a tap navigates back to it through
            // onEntryClick and navigateTo's truncation branch.
            textView.setTag(entry);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setPadding(10, 0, 10, 0);
            textView.setOnClickListener(ClickUtils.debounce(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onEntryClick((FileEntry) v.getTag());
                }
            }));

            pathContainer.addView(textView, LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
        }

        // Posted so the scroll runs after the new views are laid out; scrolling right keeps the
        // current directory visible on long paths.
        pathScroll.post(new Runnable() {
            @Override
            public void run() {
                pathScroll.fullScroll(View.FOCUS_RIGHT);
            }
        });

        // The root label is shown fully black only when the root is the current directory,
        // matching the colour of the last path entry.
        if (pathEntries.size() == 0) {
            rootPathText.setTextColor(0xff000000);
        } else {
            rootPathText.setTextColor(0x4d000000);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate. Removing the handler's callbacks also drops any
        // page load still queued, and the sync still in flight is cancelled.
        requireContext().unregisterReceiver(uploadReceiver);
        handler.removeCallbacksAndMessages(null);
        if (syncSubscription != null) {
            syncSubscription.unsubscribe();
        }
    }

    /**
     * Callbacks handed to the host activity.
     */
    public final CheckableHost navigationCallback = new CheckableHost() {

        // Called by the host to leave selection mode, which clears checks and hides the control
        // bar.
        @Override
        public void select() {
            setSelectionMode(false);
        }

        // Back handling for the host: returns true when this fragment consumed the press, false at
        // the root with nothing selected. With path [a, b] it opens a; with path [a] it opens the
        // root.
        @Override
        public boolean isChecked() {
            // Leave selection mode first
            if (selectionMode) {
                setSelectionMode(false);
                return true;
            } else if (pathEntries.size() > 1) {
                // Go up one directory
                onEntryClick(pathEntries.get(pathEntries.size() - 2));
                return true;
            } else if (pathEntries.size() > 0) {
                // Back to the root directory
                onEntryClick(rootEntry);
                return true;
            } else {
                // Already at the root directory
                return false;
            }
        }

        @Override
        public FileEntry getItem() {
            // Current directory, or root if at the top
            if (pathEntries.isEmpty()) {
                return rootEntry;
            }
            return pathEntries.get(pathEntries.size() - 1);
        }

        // Clears the current selection, checks every item now in the adapter, redraws the list,
        // then enters selection mode and updates the controls with the new count.
        @Override
        public void deselect() {
            // Select every item in the list
            selectedEntries.clear();

            final List<FileEntry> items = adapter.getItems();

            selectedEntries.addAll(items);

            for (FileEntry fileEntry : items) {
                fileEntry.setSelected(true);
            }

            adapter.notifyDataSetChanged();

            // Because selectedEntries is already filled, entering selection mode here keeps the
            // entries, and updateControls sees the full count.
            setSelectionMode(true);

            updateControls();
        }

        // The host uses this to trigger an incremental sync from the saved max time.
        @Override
        public void clearSelection() {
            loadEntries(PrefsManager.getInstance().getLastMaxTime(), 0);
        }

    };

    /**
     * A synced page queued on the handler; it decides whether the sync chain continues with
     * another page or ends with a local reload.
     */
    public class PostedLoad implements Runnable {

        public final FileListPage file;

        public final int option;

        public PostedLoad(FileListPage fileListPage, int opt) {
            file = fileListPage;
            option = opt;
        }

        @Override
        public void run() {
            // The last page (isEnd) ends the chain by rereading local records; any other page
            // requests the next one starting from this page's max time with the same option.
            if (file.isEnd()) {
                loadLocalEntries();
            } else {
                loadEntries(file.getMaxTime(), option);
            }
        }
    }
}
