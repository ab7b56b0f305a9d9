/*
 * Helpers for streams and for opening local files in other apps. copyStream moves bytes between
 * two streams, and openFile shares a file through a FileProvider content URI and launches a
 * matching viewer. isValidFileName checks a name against reserved characters.
 */
package app.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

public class FileUtils {

    public static ComponentName resolveActivity(Intent intent, PackageManager packageManager) {
        return intent.resolveActivity(packageManager);
    }

    /**
     * Copies in 8 KiB chunks until read returns -1; neither stream is flushed or closed, so the
     * caller keeps ownership of both.
     */
    public static void copyStream(InputStream input, FileOutputStream out) throws IOException {
        final byte[] buffer = new byte[8*1024];
        int count;
        while ((count = input.read(buffer, 0, buffer.length)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    public static boolean openFile(Context context, File file) {
        if(!file.exists()){
            return false;
        }

        // FileProvider throws IllegalArgumentException when the file lies outside the paths
        // configured for this authority.
        Uri uri = FileProvider.getUriForFile(context, "com.halodesktop.cloud.file", file);
        // NEW_TASK lets a non-Activity context start the viewer, and the read grant lets the
        // receiving app open the content URI.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setData(uri)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Resolving first means the method returns false, rather than calling startActivity, when
        // no installed app handles the file.
        ComponentName cn = resolveActivity(intent, context.getPackageManager());
        if (cn != null) {
            intent.setComponent(cn);
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    public static boolean openFile(Context context, String path) {
        return openFile(context, new File(path));
    }

    /**
     * Rejects null, empty and whitespace-only names, and any name containing \ / : * ? | < > or a
     * double quote; for example, 'a:b' fails while ' a ' passes.
     */
    public static boolean isValidFileName(String filename) {
        return !TextUtils.isEmpty(filename) && !TextUtils.isEmpty(filename.trim())
                && !Pattern.compile("[\\\\/:*?|<>\"]").matcher(filename).find();
    }

}
