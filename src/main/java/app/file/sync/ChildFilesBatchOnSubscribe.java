/*
 * Reads the non-deleted children of several parent folders from the content provider and emits
 * them as one list to an RxJava subscriber. call runs one query per parent id and turns each row
 * into a FileEntry. It then sends the whole list and completes. On the first failure it sends
 * onError instead, and nothing is emitted.
 */
package app.file.sync;

import android.content.Context;
import android.database.Cursor;

import app.cloud.file.FileEntry;
import app.cloud.model.FileItem;
import app.util.PrefsManager;

import com.fenrovio.desktop.provider.HaloContentProvider;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

public class ChildFilesBatchOnSubscribe implements Observable.OnSubscribe<List<FileEntry>> {

    public final Context context;
    public final long[] parentIds;
    public final boolean includeAllTypes;
    public final boolean excludeDirectories;

    public ChildFilesBatchOnSubscribe(Context context, long... parentIdList) {
        // Defaults includeAllTypes to true, so both folders and files are returned.
        this(context, true, parentIdList);
    }

    /**
     * @param withDirectories 是否包含目录
     */
    public ChildFilesBatchOnSubscribe(Context context, boolean withDirectories, long... parentIdList) {
        // withDirectories becomes includeAllTypes with excludeDirectories set to true, so false
        // returns files only.
        this(context, withDirectories, true, parentIdList);
    }

    public ChildFilesBatchOnSubscribe(Context context, boolean includeAllTypes, boolean excludeDirectories, long... parentIdList) {
        this.context = context;
        this.parentIds = parentIdList;
        this.includeAllTypes = includeAllTypes;
        this.excludeDirectories = excludeDirectories;
    }

    @Override
    public void call(Subscriber<? super List<FileEntry>> subscriber) {
        List<FileEntry> list = new ArrayList<>();
        for (long parentId : parentIds) {
            try {
                Cursor cursor = context.getContentResolver().query(
                        HaloContentProvider.FILE_URI.buildUpon().appendPath("child").build(),
                        null, buildSelection(), buildSelectionArgs(parentId),
                        buildSortOrder());
                // A null cursor for a parent adds nothing, and the loop moves on.
                if (cursor != null) {

                    try {
                        while (cursor.moveToNext()) {
                            list.add(new FileEntry().fromCursor(cursor));
                        }
                    } finally {
                        cursor.close();
                    }

                }
            } catch (Exception e) {
                // Stops at the first failed parent; rows gathered for earlier parents are dropped.
                subscriber.onError(e);
                return;
            }
        }
        // Rows are grouped by parent in parentIds order, with sorting applied only within each
        // parent; an empty id array gives an empty list.
        subscriber.onNext(list);
        subscriber.onCompleted();
    }

    private String buildSelection() {
        // includeAllTypes takes precedence; only when it is false does excludeDirectories choose
        // files (is_dir != 1) or folders (is_dir = 1).
        String selection = includeAllTypes ? "" : excludeDirectories ? "is_dir != 1 AND " : "is_dir = 1 AND ";
        selection += ("last_op != ? AND " + "last_op != ?");
        return selection;
    }

    /**
     * Order: user id, parent id, then the DIR_DELETE and FILE_DELETE codes.
     */
    private String[] buildSelectionArgs(long parentId) {
        return new String[]{
                PrefsManager.getInstance().getUid(),
                String.valueOf(parentId),
                String.valueOf(FileItem.OpType.DIR_DELETE),
                String.valueOf(FileItem.OpType.FILE_DELETE)
        };
    }

    private String buildSortOrder() {
        return "is_dir DESC, name ASC";
    }

}
