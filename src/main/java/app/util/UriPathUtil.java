/*
 * Resolves a file or content Uri to a filesystem path string. getPath returns a file Uri's path
 * directly. It maps media, external-storage and downloads document Uris to a MediaStore Uri, a
 * storage path or a downloads Uri, and queries any other Uri as given. Queries pass through query
 * and then getDataColumn, which reads the DATA column of the first row and closes the cursor. A
 * failed query is logged and becomes null. A media document with an unknown type or no id throws
 * from toMediaUri out through getPath.
 */
package app.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

public class UriPathUtil {

	public static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";

	public static final String DOWNLOADS_AUTHORITY = "com.android.providers.downloads.documents";

	public static final String MEDIA_DOCUMENTS_AUTHORITY = "com.android.providers.media.documents";

	public static final String IMAGE_TYPE = "image";
	public static final String VIDEO_TYPE = "video";
	public static final String AUDIO_TYPE = "audio";

	public static final String TAG = UriPathUtil.class.getSimpleName();

	public static String getPath(final Context context, final Uri uri) {

		// File Uris return here, before any provider check or query.
		if (isFileUri(uri)) {
			return uri.getPath();
		}

		// DocumentProvider
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
			DocumentsContract.isDocumentUri(context, uri)) {

			if (isMediaDocument(uri)) {
				// For example, the document id "image:42" becomes the images content Uri with id
				// 42.
				return queryData(context, toMediaUri(getDocumentId(uri)));
			} else if (isExternalStorageDocument(uri)) {
				String docId = getDocumentId(uri);
				// Ids take the form "volume:relative/path". "primary:DCIM/a.jpg" maps under the
				// external storage directory, and any other volume maps to
				// /storage/<volume>/<path>.
				String[] split = docId.split(":");
				if ("primary".equals(split[0])) {
					return new File(Environment.getExternalStorageDirectory(), split[1]).getAbsolutePath();
				}
				return "/storage/" + split[0] + "/" + split[1];
			} else if (isDownloadsDocument(uri)) {
				String id = getDocumentId(uri);
				// A downloads document id that is not numeric, such as "msf:12", is queried as it is.
				try {
					Uri framedUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));
					return queryData(context, framedUri);
				} catch (NumberFormatException e) {
					Log.w(TAG, e.getMessage(), e);
				}
			}
		}

		// Non-document content Uris land here, and so do downloads ids that failed to parse.
		return queryData(context, uri);
	}

	public static String getDocumentId(Uri uri) {
		// Before KitKat, the last path segment is used as the document id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			return DocumentsContract.getDocumentId(uri);
		} else {
			return uri.getLastPathSegment();
		}
	}

	public static String queryData(Context context, Uri uri) {
		return getDataColumn(uri, query(context, uri));
	}

	public static boolean isContentUri(Uri uri) {
		return uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme());
	}

	public static boolean isFileUri(Uri uri) {
		return uri != null && ContentResolver.SCHEME_FILE.equals(uri.getScheme());
	}

	public static Cursor query(Context context, final Uri uri) {
		try {
			// Any exception is logged and turned into null, which getDataColumn then reports as
			// unsupported.
			return context.getContentResolver().query(uri, null, null, null, null);
		} catch (final Exception e) {
			Log.w(TAG, e.getMessage(), e);
			return null;
		}
	}

	public static String getDataColumn(final Uri uri, final Cursor cursor) {
		try {
			// A null cursor and an empty cursor both throw here, so they share the catch that logs
			// and returns null. After moveToFirst succeeds, DATA is read from the first row.
			throwIfUnsupported(uri, cursor == null || !cursor.moveToFirst());

			CursorUtils.logCursor(cursor);
			return CursorUtils.getString(cursor, MediaStore.MediaColumns.DATA);
		} catch (final UnsupportedOperationException e) {
			Log.w(TAG, e.getMessage(), e);
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Helper that turns a boolean check into the UnsupportedOperationException that getDataColumn
	 * catches.
	 */
	public static void throwIfUnsupported(Uri uri, boolean unsupported) {
		if (unsupported) {
			throw new UnsupportedOperationException("Unsupported document: " + uri);
		}
	}

	public static class DocumentInfo {

		public String type;
		public long id;
	}

	public static DocumentInfo parseDocumentInfo(String docId) {
		DocumentInfo info = new DocumentInfo();
		// Splits at the first colon: "video:7" gives type "video" and id 7, while "video" alone
		// gives id -1. A non-numeric suffix throws NumberFormatException.
		int index = docId.indexOf(':');
		if (index == -1) {
			info.type = docId;
			info.id = -1L;
		} else {
			info.type = docId.substring(0, index);
			info.id = Long.parseLong(docId.substring(index + 1));
		}
		return info;
	}

	public static Uri toMediaUri(String docId) {
		DocumentInfo documentInfo = parseDocumentInfo(docId);

		// An id of -1 marks a document without an id, which falls through to the throw even for a
		// known type.
		if (IMAGE_TYPE.equals(documentInfo.type) && documentInfo.id != -1L) {
			return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, documentInfo.id);
		}

		if (VIDEO_TYPE.equals(documentInfo.type) && documentInfo.id != -1L) {
			return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, documentInfo.id);
		}

		if (AUDIO_TYPE.equals(documentInfo.type) && documentInfo.id != -1L) {
			return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, documentInfo.id);
		}

		throw new UnsupportedOperationException("Unsupported document: " + docId);
	}

	public static boolean isKnownDocument(Uri uri) {
		return isContentUri(uri) &&
			(isMediaDocument(uri) || isDownloadsDocument(uri) || isExternalStorageDocument(uri));
	}

	/**
	 * These authority checks require the content scheme first, so a null Uri returns false.
	 */
	public static boolean isDownloadsDocument(Uri uri) {
		return isContentUri(uri) && DOWNLOADS_AUTHORITY.equals(uri.getAuthority());
	}

	public static boolean isMediaDocument(Uri uri) {
		return isContentUri(uri) && MEDIA_DOCUMENTS_AUTHORITY.equals(uri.getAuthority());
	}

	public static boolean isExternalStorageDocument(Uri uri) {
		return isContentUri(uri) && EXTERNAL_STORAGE_AUTHORITY.equals(uri.getAuthority());
	}
}
