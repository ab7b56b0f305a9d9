/*
 * Emits one folder's children, for a single parent id and the current user, as a list of FileEntry
 * rows read through the content provider. call runs one query built from buildSelection and
 * buildSelectionArgs, then sends the list and completes. If the query or the row reading throws,
 * it sends onError.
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

/**
 * 获取某个父目录下的子文件
 */
public class ChildFilesOnSubscribe implements Observable.OnSubscribe<List<FileEntry>> {

    public final long parentId;
    public final Context context;
    public final boolean dirOnly;

    public ChildFilesOnSubscribe(Context context, long parentId) {
        // Defaults dirOnly to false, so both files and folders are returned.
        this(context, parentId, false);
    }

    public ChildFilesOnSubscribe(Context context, long parentId, boolean isDirOnly) {
        this.parentId = parentId;
        this.context = context;
        this.dirOnly = isDirOnly;
    }

    @Override
    public void call(Subscriber<? super List<FileEntry>> subscriber) {
        List<FileEntry> list = new ArrayList<>();
        try {
            Cursor cursor = context.getContentResolver().query(HaloContentProvider.FILE_URI, null,
                    buildSelection(), buildSelectionArgs(),
                    "is_dir DESC, name ASC");
            // A null cursor yields an empty list rather than an error.
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        list.add(new FileEntry().fromCursor(cursor));
                    }
                } finally {
                    cursor.close();
                }

            }
            subscriber.onNext(list);
            subscriber.onCompleted();
        } catch (Exception e) {
            subscriber.onError(e);
        }
    }

    private String buildSelection() {
        // The placeholders take parent id, the two delete codes and then uid, matching
        // buildSelectionArgs in order; rows whose last_op is DIR_DELETE or FILE_DELETE are left
        // out.
        return (dirOnly ? "is_dir =1 AND " : "")
                + "p_fid = ? AND "
                + "last_op != ? AND "
                + "last_op != ? AND "
                + "uid = ?";
    }

    private String[] buildSelectionArgs() {
        return new String[]{
                String.valueOf(parentId),
                String.valueOf(FileItem.OpType.DIR_DELETE),
                String.valueOf(FileItem.OpType.FILE_DELETE),
                PrefsManager.getInstance().getUid()};
    }

}
