/*
 * Applies one page of server file records to the local content provider and returns the same page.
 * Items whose last operation is a file or directory delete remove their row by fid for the current
 * uid. Other items update the row matching fid and uid, or are inserted when no such row exists.
 */
package app.file.sync;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import app.cloud.model.FileItem;
import app.cloud.model.FileListPage;
import app.util.EntityValues;
import app.util.Logger;
import app.util.PrefsManager;

import com.fenrovio.desktop.provider.HaloContentProvider;

import java.util.ArrayList;

import rx.functions.Func1;

public class FileRecordSyncer implements Func1<FileListPage, FileListPage> {
	public static final String TAG = FileRecordSyncer.class.getSimpleName();
	public final ContentResolver resolver;

	public FileRecordSyncer(final ContentResolver resolver) {
		this.resolver = resolver;
	}

	@Override
	public FileListPage call(final FileListPage page) {
		final ArrayList<FileItem> list = page.getList();
		for (int i = 0; i < list.size(); i++) {
			final FileItem item = list.get(i);
			if (item.getLastOp() == FileItem.OpType.FILE_DELETE || item.getLastOp() == FileItem.OpType.DIR_DELETE) {
				// This item is deleted.
				final Uri deleted = HaloContentProvider.CONTENT_URI.buildUpon().appendPath("fid").appendPath(String.valueOf(item.getFid())).build();
				resolver.delete(deleted, "uid = ?", new String[] { PrefsManager.getInstance().getUid() });
				continue;
			}
			final Cursor cursor = resolver.query(HaloContentProvider.CONTENT_URI.buildUpon().build(), null,
					"fid = ? AND uid = ?", new String[] { String.valueOf(item.getFid()), PrefsManager.getInstance().getUid() }, null);
			// Stays -1 unless a matching row was found, so -1 means insert. An update that matches
			// 0 rows leaves 0 here and does not insert.
			int updated = -1;
			if (cursor != null) {
				try {
					if (cursor.moveToNext()) {
						// Only the first matching row's _id is used to build the update URI, and
						// the selection again limits the update to fid and uid.
						final int id = cursor.getInt(cursor.getColumnIndex("_id"));
						final Uri record = HaloContentProvider.CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
						updated = resolver.update(record, EntityValues.toContentValues(item), "fid = ? AND uid = ?", new String[] { String.valueOf(item.getFid()), PrefsManager.getInstance().getUid() });
					}
				} finally {
					cursor.close();
				}
			}
			if (updated == -1) {
				// insert new.
				final Uri inserted = resolver.insert(HaloContentProvider.CONTENT_URI, EntityValues.toContentValues(item));
				Logger.logLong(TAG, inserted + "");
			}
		}
		return page;
	}
}
