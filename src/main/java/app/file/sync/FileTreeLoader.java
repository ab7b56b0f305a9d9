/*
 * Recomputes parent links for the current uid's rows whose p_fid is -1, reading each row's name as
 * a backslash-separated full path. A single-segment name gets parent fid 0. Otherwise, the row
 * whose name equals the parent path supplies the fid. When no parent row is found, the child keeps
 * p_fid -1 and a directory FileEntry named after the missing parent path is collected instead. The
 * collected list is emitted once and followed by completion, and any exception goes to onError.
 */
package app.file.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import app.cloud.file.FileEntry;
import app.util.Logger;
import app.util.PrefsManager;

import com.fenrovio.desktop.provider.HaloContentProvider;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

public class FileTreeLoader implements Observable.OnSubscribe<List<FileEntry>> {
	public static final String TAG = FileTreeLoader.class.getSimpleName();
	public final ContentResolver resolver;

	public FileTreeLoader(final ContentResolver resolver) {
		this.resolver = resolver;
	}

	@Override
	public void call(final Subscriber<? super List<FileEntry>> subscriber) {
		final List<FileEntry> files = new ArrayList<FileEntry>();
		final long start = SystemClock.uptimeMillis();
		// Rows with an empty name are skipped and keep p_fid -1.
		final Cursor cursor = resolver.query(HaloContentProvider.CONTENT_URI, null, "p_fid = ? AND uid = ?", new String[]{String.valueOf(-1), PrefsManager.getInstance().getUid()}, null);
		try {
			if (cursor != null) {
				try {
					while (cursor.moveToNext()) {
						final String id = String.valueOf(cursor.getInt(cursor.getColumnIndex("_id")));
						final String fullPath = cursor.getString(cursor.getColumnIndex("name"));
						final Uri record = HaloContentProvider.CONTENT_URI.buildUpon().appendPath(id).build();
						if (!TextUtils.isEmpty(fullPath)) {
							// Splits on a single backslash, so A\B\c.txt gives three parts and the
							// parent path A\B.
							final String[] paths = fullPath.split("\\\\");
							// top-level entries get parent fid 0
							int fid = 0;
							final ContentValues cv = new ContentValues();
							if (paths.length != 1) {
								final String parent;
								parent = fullPath.substring(0, fullPath.lastIndexOf("\\"));
								final Cursor sqlCursor = resolver.query(HaloContentProvider.CONTENT_URI, null,
										"name = ? AND uid = ?", new String[]{parent, PrefsManager.getInstance().getUid()}, null);
								if (sqlCursor == null) {
									Logger.logWarning(TAG, "Can not find: " + parent + ".");
									fid = -1;
								} else {
									try {
										if (sqlCursor.moveToNext()) {
											fid = sqlCursor.getInt(sqlCursor.getColumnIndex("fid"));
										} else {
											fid = -1;
										}
									} finally {
										sqlCursor.close();
									}
								}
								// Two children of the same missing parent each add a separate
								// entry with that parent's name.
								if (fid == -1) {
									final FileEntry file = new FileEntry();
									file.setDir(true);
									file.setSize(0L);
									file.setName(parent);
									files.add(file);
									continue;
								}
							}
							cv.put("p_fid", fid);
							final int update = resolver.update(record, cv, "_id = ?", new String[]{id});
							if (update == 0) {
								Logger.logWarning(TAG, "Can not update p_fid with _id:" + id);
							}
						}
					}
				} finally {
					cursor.close();
				}
			}
			subscriber.onNext(files);
			subscriber.onCompleted();
		} catch (Exception e) {
			subscriber.onError(e);
		}
		// Runs after onError as well, so the timing is logged whether or not loading succeeded.
		Logger.logLong(TAG, "onNext: time:\t" + (SystemClock.uptimeMillis() - start) + "ms");
	}
}
