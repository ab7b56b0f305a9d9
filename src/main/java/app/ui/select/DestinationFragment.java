/*
 * Lets the user pick a destination folder for copying or moving a set of entries, then runs that
 * copy or move. The arguments give the source folder id, the entry ids and an operation type.
 * onAttach builds the matching Operation and onCreate loads the source folder. The views show a
 * folder list plus a breadcrumb trail held in pathEntries. Tapping a folder goes through
 * enterEntry, which updates the trail, reloads the list through loadEntries and redraws the trail
 * in renderPath. Confirm hands the source, the last crumb (or the root) and the ids to the
 * Operation, whose result drives a progress dialog, a toast and the activity result.
 */
package app.ui.select;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cloud.api.LogSubscriber;
import app.cloud.api.PanApiClient;
import app.cloud.file.EntryList;
import app.cloud.file.FileEntry;
import app.cloud.model.FileItem;
import app.cloud.model.OssConfig;
import app.cloud.model.SyncLimits;
import app.file.sync.FileOperations;
import app.ui.BaseFragment;
import app.ui.checkable.DividerItemDecoration;
import app.upload.task.ConflictRenamer;
import app.upload.task.FileOperation;
import app.upload.task.ResponseFilter;
import app.util.DeviceInfo;
import app.widget.ClickUtils;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.CopyObjectRequest;
import com.fenrovio.desktop.provider.HaloContentProvider;
import com.halodesktop.cloud.R;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

public class DestinationFragment extends BaseFragment {

    public static final String KEY_P_ENTRY = "key_p_entry";
    public static final String KEY_OPT = "key_opt";
    public static final String KEY_ENTRIES = "key_entries";
    /**
     * Breadcrumb trail from just below the root down to the folder on screen. An empty trail means
     * the root is shown, and the last element is the copy or move target.
     */
    private final ArrayList<FileEntry> pathEntries = new ArrayList<>();
    private RecyclerView recyclerView;
    private SelectItemAdapter adapter;
    private FileEntry parentEntry;
    private long parentEntryId;
    private LinearLayout pathContainer;
    private HorizontalScrollView pathScroll;
    private TextView confirmButton;
    /**
     * Synthetic root folder with fid 0, used when the trail is empty and when the source folder id
     * is 0.
     */
    private FileEntry rootEntry = new FileEntry();

    public static final int TYPE_COPY = 0x001;
    public static final int TYPE_MOVE = 0x002;
    /**
     * Maps TYPE_COPY and TYPE_MOVE to the Operation class that onAttach instantiates; any other
     * type has no mapping.
     */
    private static SparseArray<Class<? extends Operation>> operationClasses = new SparseArray<>();

    static {
        operationClasses.put(TYPE_COPY, CopyOperation.class);
        operationClasses.put(TYPE_MOVE, MoveOperation.class);
    }

    /**
     * Kept sorted by onAttach so the filter in loadEntries can binary-search it.
     */
    private long[] entryIds;
    private int operationType;
    private Operation currentOperation;
    private Dialog progressDialog;
    private TextView titleText;
    private TextView rootPathText;

    public DestinationFragment() {
        rootEntry.setFid(0L);
        rootEntry.setName("");
        rootEntry.setDir(true);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Bundle bundle = getArguments();
        if (bundle != null) {
            parentEntryId = bundle.getLong(KEY_P_ENTRY);
            entryIds = bundle.getLongArray(KEY_ENTRIES);
            // Sorting is required because Arrays.binarySearch in loadEntries gives undefined
            // results on an unsorted array.
            Arrays.sort(entryIds);
            operationType = bundle.getInt(KEY_OPT);
            // the operation class is picked by type and built through its (Context) constructor
            try {
                Constructor<? extends Operation> constructor = operationClasses.get(operationType).getDeclaredConstructor(Context.class);
                constructor.setAccessible(true);
                currentOperation = constructor.newInstance(context);
            } catch (Exception e) {
                // A type with no mapping (null class) or a failing constructor ends here and
                // crashes the attach.
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-zero id names a stored folder row; 0 means the entries sit at the root.
        if (parentEntryId != 0L) {
            Cursor cursor = requireContext().getContentResolver().query(ContentUris.withAppendedId(HaloContentProvider.ENTRY_URI, parentEntryId), null, null, null, null);
            if (cursor != null) {
                try {
                    // If the provider returns no row, parentEntry stays null.
                    if (cursor.moveToNext()) {
                        parentEntry = new FileEntry().fromCursor(cursor);
                    }
                } finally {
                    cursor.close();
                }
            }
        } else {
            parentEntry = rootEntry;
        }
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_entry, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleText = view.findViewById(R.id.text_title_toolbar);
        pathScroll = view.findViewById(R.id.scroll_path_container);
        rootPathText = view.findViewById(R.id.text_path_root);
        pathContainer = view.findViewById(R.id.current_path_text);
        rootPathText.setOnClickListener(ClickUtils.debounce(v -> enterEntry(rootEntry)));
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        adapter = new SelectItemAdapter();
        // List taps go through enterEntry, which ignores files, so only folders can be entered.
        adapter.setItemClickListener(this::enterEntry);
        recyclerView.addItemDecoration(new DividerItemDecoration(requireContext(), true));
        recyclerView.setAdapter(adapter);
        // Cancel closes the host activity without setting a result.
        view.findViewById(R.id.btn_cancel).setOnClickListener(ClickUtils.debounce(v -> requireActivity().finish()));
        confirmButton = view.findViewById(R.id.btn_positive);
        confirmButton.setOnClickListener(ClickUtils.debounce(v -> performOperation()));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
        }
        titleText.setText(getString(currentOperation.getHintRes(), entryIds.length));
        confirmButton.setText(getString(currentOperation.getTitleRes()));
        // the screen opens at the root, blocked as in enterEntry when the entries live there
        confirmButton.setEnabled(parentEntryId != 0L);
        loadEntries(0);
        // Not cancelable, so the dialog stays up until the Operation's subscriber dismisses it on
        // completion or error.
        progressDialog = new ProgressDialog(requireContext(), getString(currentOperation.getProgressMsgRes()));
        progressDialog.setCancelable(false);
    }

    /**
     * Navigates to a folder and keeps the trail consistent. The root clears the trail, a folder
     * already in the trail cuts everything after it, and any other folder is appended as a copy.
     * With trail [A, B, C], tapping B leaves [A, B], while entering a child D of C gives [A, B, C,
     * D]. Confirm stays disabled while the source folder is shown, so nothing is moved or copied
     * onto its own folder.
     */
    private void enterEntry(FileEntry entry) {
        if (!entry.isDir()) {
            return;
        }
        if (entry.getFid() == 0L) {
            pathEntries.clear();
        } else {
            int index = pathEntries.indexOf(entry);
            if (index != -1) {
                for (int i = pathEntries.size() - 1; i > index; i--) {
                    pathEntries.remove(i);
                }
            } else {
                pathEntries.add(entry.copy());
            }
        }
        confirmButton.setEnabled(entry.getFid() != parentEntryId);
        loadEntries(entry.getFid());
    }

    /**
     * Queries the children of parentId on an io thread and shows them on the main thread. An entry
     * whose parent is the source folder is kept unless its id is in entryIds. Entries anywhere
     * else are kept only if they are directories. The trail is redrawn in onCompleted, after
     * onNext has given the adapter its items.
     */
    private void loadEntries(long parentId) {
        FileOperations.queryChildrenOf(requireContext(), parentId, true)
                .concatMap(new Func1<List<FileEntry>, Observable<FileEntry>>() {
                    @Override
                    public Observable<FileEntry> call(List<FileEntry> entries) {
                        return Observable.from(entries);
                    }
                }).filter(new Func1<FileEntry, Boolean>() {
                    @Override
                    public Boolean call(FileEntry entry) {
                        if (entry.getParentFid() == parentEntryId) {
                            return Arrays.binarySearch(entryIds, entry.getFid()) < 0;
                        } else {
                            return entry.isDir();
                        }
                    }
                }).toList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LogSubscriber<List<FileEntry>>() {
                    @Override
                    public void onNext(List<FileEntry> entries) {
                        super.onNext(entries);
                        adapter.setItems(entries);
                    }

                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                        renderPath();
                    }
                });
    }

    /**
     * Rebuilds the breadcrumb from pathEntries. Every crumb except the last gets a separator icon
     * and the dimmer colour, and the last is opaque black. Each crumb's tag holds its entry, so a
     * tap re-enters that folder through enterEntry and trims the trail.
     */
    private void renderPath() {
        pathContainer.removeAllViews();
        Resources resources = getResources();
        int sepatherPadding = resources.getDimensionPixelSize(R.dimen.halo_path_sepather_padding);
        int newChildren = pathEntries.size();
        int stayChildren = pathContainer.getChildCount() - newChildren;
        if (stayChildren > 0) {
            pathContainer.removeViews(newChildren, stayChildren);
        }
        for (int i = 0; i < newChildren; i++) {
            FileEntry entry = pathEntries.get(i);
            TextView text;
            if (i >= stayChildren + newChildren) {
                text = new TextView(requireContext());
            } else {
                text = (TextView) pathContainer.getChildAt(i);
            }
            text.setCompoundDrawablePadding(sepatherPadding);
            text.setPadding(sepatherPadding, 0, 0, 0);
            text.setTextSize(12);
            if (i < newChildren - 1) {
                text.setText(entry.getName());
                text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_home_path_separter, 0);
                text.setTextColor(0x4D000000);
            } else {
                text.setTextColor((0xff << 24) | 0x00);
                text.setText(entry.getName());
            }
            text.setTag(entry);
            text.setGravity(Gravity.CENTER_VERTICAL);
            text.setPadding(10, 0, 10, 0);
            text.setOnClickListener(ClickUtils.debounce(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enterEntry((FileEntry) v.getTag());
                }
            }));
            pathContainer.addView(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Posted so the scroll runs after the new crumbs are laid out, keeping the deepest crumb
        // in view.
        pathScroll.post(new Runnable() {
            @Override
            public void run() {
                pathScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        });
        // The root label gets the opaque colour only when the root itself is the folder shown.
        if (newChildren == 0) {
            rootPathText.setTextColor((0xff << 24) | 0x00);
        } else {
            rootPathText.setTextColor(0x4D000000);
        }
    }

    private void performOperation() {
        // The target is the folder on screen: the last crumb, or the root when the trail is empty.
        final FileEntry targetEntry;
        if (pathEntries.isEmpty()) {
            targetEntry = rootEntry;
        } else {
            targetEntry = pathEntries.get(pathEntries.size() - 1);
        }
        // parentEntry is the source folder loaded in onCreate, or rootEntry when the source id was
        // 0.
        currentOperation.execute(parentEntry, targetEntry, entryIds, new LogSubscriber<List<FileOperation>>() {

            @Override
            public void onStart() {
                // onStart runs when execute subscribes, before any work starts, so the dialog
                // appears at once.
                super.onStart();
                progressDialog.show();
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                progressDialog.dismiss();
                Toast.makeText(requireContext(), currentOperation.getSuccessMsgRes(), Toast.LENGTH_SHORT).show();
                Activity activity = requireActivity();
                // Reports success to the calling activity and closes the picker.
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }

            @Override
            public void onError(Throwable e) {
                // Any failure in the pipeline lands here, including a wrapped copy exception from
                // OssCopyMapper. The screen stays open afterwards.
                super.onError(e);
                progressDialog.dismiss();
                Toast.makeText(requireContext(), "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * One kind of transfer: four string resources for the UI and an execute that does the work and
     * reports through the given subscriber.
     */
    public interface Operation {

        int getTitleRes();

        int getSuccessMsgRes();

        int getHintRes();

        int getProgressMsgRes();

        /**
         * Both implementations subscribe on an io thread and deliver to the subscriber on the main
         * thread. sourceEntry may be the root entry with fid 0.
         */
        void execute(FileEntry sourceEntry, FileEntry targetEntry, long[] entryIds, rx.Subscriber<List<FileOperation>> subscriber);
    }

    public static class MoveOperation implements Operation {
        private final Context context;

        public MoveOperation(Context context) {
            this.context = context;
        }

        @Override
        public int getTitleRes() {
            return R.string.move;
        }

        @Override
        public int getSuccessMsgRes() {
            return R.string.message_move_complete;
        }

        @Override
        public int getHintRes() {
            return R.string.format_move_num_hint;
        }

        @Override
        public int getProgressMsgRes() {
            return R.string.message_move_progress;
        }

        @Override
        public void execute(FileEntry sourceEntry, FileEntry targetEntry, long[] entryIds, rx.Subscriber<List<FileOperation>> subscriber) {
            // Reads the selected entries by id and applies resetParentId to each one. The whole
            // list is then turned into operations by MoveMapper and streamed one by one into
            // processTransfers. Each list that processTransfers emits is passed on through
            // finishTransfers.
            FileOperations.processTransfers(FileOperations.queryFilesByIds(context, entryIds)
                    .concatMap(new Func1<List<FileEntry>, Observable<FileEntry>>() {
                        @Override
                        public Observable<FileEntry> call(List<FileEntry> entries) {
                            return Observable.from(entries);
                        }
                    }).map(FileOperations.resetParentId(context))
                    .toList()
                    .map(new MoveMapper(sourceEntry, targetEntry))
                    .concatMap(new Func1<List<FileOperation>, Observable<FileOperation>>() {
                        @Override
                        public Observable<FileOperation> call(List<FileOperation> fileOperations) {
                            return Observable.from(fileOperations);
                        }
                    }))
                    .concatMap(new Func1<List<FileOperation>, Observable<List<FileOperation>>>() {
                        @Override
                        public Observable<List<FileOperation>> call(List<FileOperation> fileOperations) {
                            return FileOperations.finishTransfers(Observable.from(fileOperations));
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(subscriber);
        }

        /**
         * Turns the selected entries into move operations by rewriting each backslash-separated
         * name from the source folder onto the target folder.
         */
        public static class MoveMapper implements Func1<List<FileEntry>, List<FileOperation>> {

            private final FileEntry sourceEntry;
            private final FileEntry targetEntry;

            public MoveMapper(FileEntry sourceEntry, FileEntry targetEntry) {
                this.sourceEntry = sourceEntry;
                this.targetEntry = targetEntry;
            }

            @Override
            public List<FileOperation> call(List<FileEntry> fileEntries) {
                List<FileOperation> operations = new ArrayList<>(fileEntries.size());
                for (FileEntry entry : fileEntries) {
                    FileEntry copy = entry.copy();
                    // re-root the entry's path from the source folder onto the target folder
                    String newName;
                    // Source root, target "backup": "a.txt" becomes "backup\a.txt". Source "docs",
                    // target root: "docs\a.txt" becomes "a.txt". Source "docs", target "backup":
                    // "docs\a.txt" becomes "backup\a.txt". String.replace substitutes every
                    // occurrence of the source name.
                    if (sourceEntry.getFid() == 0L) {
                        newName = targetEntry.getName() + "\\" + copy.getName();
                    } else {
                        if (targetEntry.getFid() == 0L) {
                            newName = copy.getName().replace(sourceEntry.getName() + "\\", "");
                        } else {
                            newName = copy.getName().replace(sourceEntry.getName(), targetEntry.getName());
                        }
                    }
                    copy.setName(newName);
                    FileOperation operation;
                    // A directory gets two operations in this order, a folder create and then a
                    // folder delete. A file gets one, a modify.
                    if (entry.isDir()) {
                        operations.add(new FileOperation(copy, FileItem.OpType.DIR_CREATE));
                        operation = new FileOperation(copy, FileItem.OpType.DIR_DELETE);
                    } else {
                        operation = new FileOperation(copy, FileItem.OpType.FILE_MODIFY);
                    }
                    operations.add(operation);
                }
                return operations;
            }
        }
    }

    /**
     * Copies by duplicating each file's stored object under a new key, then submitting create
     * operations that point at the copies.
     */
    public static class CopyOperation implements Operation {

        private final Context context;

        public CopyOperation(Context context) {
            this.context = context;
        }

        @Override
        public int getTitleRes() {
            return android.R.string.paste;
        }

        @Override
        public void execute(FileEntry sourceEntry, FileEntry targetEntry, long[] entryIds, rx.Subscriber<List<FileOperation>> subscriber) {
            // zip waits for both the global config and the STS session. Only then does it read the
            // entries and map them through an OssCopyMapper built from both values.
            Observable<Observable<List<FileOperation>>> operations =
                    Observable.zip(PanApiClient.getInstance().getGlobalConfig(), PanApiClient.getInstance().getSts(),
                            new Func2<SyncLimits, OssConfig, Observable<List<FileOperation>>>() {
                                @Override
                                public Observable<List<FileOperation>> call(SyncLimits config, OssConfig session) {
                                    return FileOperations.queryFilesByIds(context, entryIds)
                                            .map(new OssCopyMapper(context, config, session, sourceEntry, targetEntry));
                                }
                            });
            // The nested observable is flattened into single FileOperations in order and sent
            // through apply. Each list that apply yields is then sent through apply once more.
            apply(operations.concatMap(new Func1<Observable<List<FileOperation>>, Observable<FileOperation>>() {
                @Override
                public Observable<FileOperation> call(Observable<List<FileOperation>> listObservable) {
                    return listObservable.concatMap(new Func1<List<FileOperation>, Observable<FileOperation>>() {
                        @Override
                        public Observable<FileOperation> call(List<FileOperation> fileOperations) {
                            return Observable.from(fileOperations);
                        }
                    });
                }
            })).concatMap(new Func1<List<FileOperation>, Observable<List<FileOperation>>>() {
                @Override
                public Observable<List<FileOperation>> call(List<FileOperation> fileOperations) {
                    return apply(Observable.from(fileOperations));
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(subscriber);
        }

        /**
         * Splits the operations into batches of 50, and ObservableBatcher turns each batch into
         * sub-streams. concatMap runs these one after another, each wrapped in a DeferredSource.
         * Results flagged as directories are dropped, and the rest are flattened, filtered by
         * ResponseFilter, passed through ConflictRenamer and collected into one list.
         */
        private Observable<List<FileOperation>> apply(Observable<FileOperation> operations) {
            return FileOperations.batchWithSize(operations, 50)
                    .map(new FileOperations.ObservableBatcher())
                    .concatMap(new Func1<List<Observable<EntryList<FileOperation>>>, Observable<Observable<EntryList<FileOperation>>>>() {
                        @Override
                        public Observable<Observable<EntryList<FileOperation>>> call(List<Observable<EntryList<FileOperation>>> observables) {
                            return Observable.from(observables);
                        }
                    }).concatMap(new Func1<Observable<EntryList<FileOperation>>, Observable<EntryList<FileOperation>>>() {
                        @Override
                        public Observable<EntryList<FileOperation>> call(Observable<EntryList<FileOperation>> observable) {
                            return Observable.unsafeCreate(new FileOperations.DeferredSource(observable));
                        }
                    })
                    .filter(new Func1<EntryList<FileOperation>, Boolean>() {
                        @Override
                        public Boolean call(EntryList<FileOperation> entries) {
                            return !entries.isDir();
                        }
                    }).concatMap(new Func1<EntryList<FileOperation>, Observable<FileOperation>>() {
                        @Override
                        public Observable<FileOperation> call(EntryList<FileOperation> entries) {
                            return Observable.from(entries);
                        }
                    }).filter(new ResponseFilter())
                    .map(new ConflictRenamer())
                    .toList();
        }

        @Override
        public int getSuccessMsgRes() {
            return R.string.message_copy_complete;
        }

        @Override
        public int getHintRes() {
            return R.string.format_copy_num_hint;
        }

        @Override
        public int getProgressMsgRes() {
            return R.string.message_copy_progress;
        }

        /**
         * Maps entries to operations, copying each file's object inside the same bucket before
         * emitting a file create for the copy. The client is built once per mapper from the STS
         * credentials and endpoint.
         */
        public static class OssCopyMapper implements Func1<List<FileEntry>, List<FileOperation>> {

            private final FileEntry sourceEntry;
            private final FileEntry targetEntry;
            private final SyncLimits config;
            private final OssConfig session;
            private final OSSClient ossClient;

            public OssCopyMapper(Context context, SyncLimits config, OssConfig session, FileEntry sourceEntry, FileEntry targetEntry) {
                this.session = session;
                this.config = config;
                // Timeouts are 15 s for connect and socket, with at most 5 concurrent requests and
                // 2 retries for a failed request.
                ClientConfiguration cfg = ClientConfiguration.getDefaultConf();
                cfg.setConnectionTimeout(15 * 1000);
                cfg.setSocketTimeout(15 * 1000);
                cfg.setMaxConcurrentRequest(5);
                cfg.setMaxErrorRetry(2);
                OssConfig.OssCredentials credentials = session.getCredentials();
                this.ossClient = new OSSClient(context.getApplicationContext(), session.getEndpoint(),
                        new OSSStsTokenCredentialProvider(
                                credentials.getAccessKeyId(),
                                credentials.getAccessKeySecret(),
                                credentials.getSecurityToken()
                        ), cfg
                );
                this.sourceEntry = sourceEntry;
                this.targetEntry = targetEntry;
            }

            // same directory as the source key, random name tagged with the device, same extension
            private String buildObjectKey(String bucket, String key) {
                // For key "dir/x.jpg" the prefix is "dir/" and the extension ".jpg", giving
                // "dir/<32 hex digits>_<device name>.jpg". A key without "/" gets an empty prefix
                // because lastIndexOf returns -1, and a key without "." gets no extension.
                String prefix = key.substring(0, key.lastIndexOf("/") + 1);
                String extension = "";
                int i = key.lastIndexOf(".");
                if (i != -1) {
                    extension = key.substring(i);
                }
                return String.format("%s%s_%s%s", prefix, UUID.randomUUID().toString()
                        .replace("-", ""), DeviceInfo.getDeviceName().toLowerCase(), extension);
            }

            @Override
            public List<FileOperation> call(List<FileEntry> entries) {
                List<FileOperation> operations = new ArrayList<>(entries.size());
                for (FileEntry entry : entries) {
                    FileEntry copy = entry.copy();
                    // re-root the entry's path from the source folder onto the target folder
                    String newName;
                    if (sourceEntry.getFid() == 0L) {
                        newName = targetEntry.getName() + "\\" + copy.getName();
                    } else {
                        if (targetEntry.getFid() == 0L) {
                            newName = copy.getName().replace(sourceEntry.getName() + "\\", "");
                        } else {
                            newName = copy.getName().replace(sourceEntry.getName(), targetEntry.getName());
                        }
                    }
                    copy.setName(newName);
                    // Directories need no object copy and yield a single folder create.
                    if (entry.isDir()) {
                        operations.add(new FileOperation(copy, FileItem.OpType.DIR_CREATE));
                    } else {
                        // Only the first configured bucket is used, as both the source and the
                        // destination of the copy.
                        SyncLimits.BucketInfo bucketInfo = config.getBucketInfo()
                                .get(0);
                        String bucket = bucketInfo.getBucket();
                        // Urls have the form bucket//key, the same form written back below. For
                        // bucket "b1" and url "b1//dir/x.jpg", skipping the bucket length plus 2
                        // leaves "dir/x.jpg".
                        String sourceKey = entry.getUrl().substring(bucket.length() + 2);
                        String newKey = buildObjectKey(bucket, sourceKey);
                        try {
                            CopyObjectRequest objectRequest = new CopyObjectRequest(bucket, sourceKey, bucket, newKey);
                            // copyObject blocks until the copy finishes; it runs on the io thread
                            // chosen in execute.
                            ossClient.copyObject(objectRequest);
                            copy.setUrl(bucket + "//" + newKey);
                            operations.add(new FileOperation(copy, FileItem.OpType.FILE_CREATE));
                        } catch (Exception e) {
                            // One failed copy aborts the whole list, and the error reaches the
                            // fragment's onError.
                            throw new RuntimeException(e);
                        }
                    }
                }
                return operations;
            }
        }

    }
}
