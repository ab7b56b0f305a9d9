/*
 * Chooses the MIME type for opening a downloaded file, preferring the platform's mapping for the
 * path's extension over the type stored with the download.
 */
package app.download;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

/**
 * Picks the MIME type to open a downloaded file with.
 */
public final class MimeUtils {

    /**
     * The type of the file's extension when known, else the stored type, else any.
     */
    public static String resolveMimeType(Context context, String path, String originMimeType) {
        // getFileExtensionFromUrl gives no extension for names containing characters outside its
        // accepted set, such as spaces, so these are escaped first. A null path becomes empty and
        // falls through to the stored type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(path == null ? "" : path.replace(" ", "%20"));
        String type = TextUtils.isEmpty(extension) ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        if (!TextUtils.isEmpty(type)) {
            return type;
        }
        return TextUtils.isEmpty(originMimeType) ? "*/*" : originMimeType;
    }
}
