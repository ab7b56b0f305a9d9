/*
 * Builds download requests and local file paths for cloud files, and compares two DownloadTask
 * objects field by field. buildDownloadRequest and getDownloadFile use the same layout: the fixed
 * root folder, then a folder for the id, then the file name. That layout sits under the public
 * Downloads directory or under the custom path stored in PrefsManager, so the same arguments give
 * the same location. compareFields picks a comparator for each field type from the comparators
 * map, which the static block fills once the comparator fields are set.
 */
package app.util;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import app.cloud.file.DownloadTask;
import app.download.DownloadManagerWrapper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class DownloadUtils {

    /**
     * First segment of every path built by buildRelativePath; its trailing slash separates it from
     * the id folder.
     */
    public static final String rootDirName ="海螺云桌面/";
    public static final String TAG = DownloadUtils.class.getSimpleName();
    public static String getTag() {
        return TAG;
    }
    /**
     * Keys are field types as returned by Field.getGenericType; compareFields skips any field
     * whose type has no entry here.
     */
    public static final Map<Type, Comparator<?>> comparators = new HashMap<>();


    /**
     * Returns the first nonzero comparison across DownloadTask's declared fields, in the order
     * getDeclaredFields gives them, or 0 when every compared field matches. A field that cannot be
     * read counts as equal. The comparators unbox their arguments, so a null Long, Integer or
     * Boolean field on either side throws NullPointerException.
     */
    public static int compareFields(DownloadTask l, DownloadTask r){
        for (Field field : DownloadTask.class.getDeclaredFields()) {
            field.setAccessible(true);

            int result = 0;
            final Comparator<?> comparator = comparators.get(field.getGenericType());
            if(comparator != null){
                try {
                    result = ((Comparator<Object>)comparator).compare(field.get(l), field.get(r));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }

            if(result != 0){
                return result;
            }
        }

        return 0;
    }



    /**
     * The uid doubles as the id folder, so getDownloadFile(name, uid) later resolves to the same
     * file. Notification visibility uses DownloadManager's hidden constant, and the request also
     * carries the title, size, uid, file id and md5.
     */
    public static DownloadManagerWrapper.DownloadRequest buildDownloadRequest(String name, String url, String uid, long id, String md5, long size) {
        DownloadManagerWrapper.DownloadRequest request = new DownloadManagerWrapper.DownloadRequest(Uri.parse(url));
        request.setVisibleInDownloadsUi(true);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

        // An empty stored path, which is getDownloadPath's default, means no custom folder has
        // been chosen.
        String downPath = PrefsManager.getInstance().getDownloadPath();
        if(TextUtils.isEmpty(downPath)) {
            // 没有使用自定义目录, 则下载信息写入到downloads
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, buildRelativePath(name, uid));
        }else{
            // 自定义目录下载
            request.setDestinationUri(Uri.fromFile(new File(downPath, buildRelativePath(name, uid))));
        }

        request.setTitle(name);
        request.setFileSize(size);
        request.setUid(uid);
        request.setFileId(id);
        request.setMd5(md5);
        return request;
    }

    /**
     * Repeats the destination logic of buildDownloadRequest without starting a download, so the
     * returned file may not exist yet.
     */
    public static File getDownloadFile(String name, String id) {
        String downPath = PrefsManager.getInstance().getDownloadPath();
        if(TextUtils.isEmpty(downPath)){
            return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),  buildRelativePath(name, id));
        }

        return new File(downPath, buildRelativePath(name, id));
    }

    /**
     * Backslashes in name become slashes, and both id and name lose their empty, '.' and '..'
     * segments; for example, name 'a\..\b.txt' with id '7' gives the root folder plus '7/a/b.txt'.
     */
    public static String buildRelativePath(String name, String id) {
        return rootDirName + stripDotSegments(id) + "/" + stripDotSegments(name .replace("\\", "/"));
    }

    /**
     * Rejoins the kept segments with single slashes, so '/x//./y/' becomes 'x/y'. A '..' is
     * dropped without removing the segment before it: 'a/../b' gives 'a/b'. Input made only of
     * separators gives an empty string.
     */
    private static String stripDotSegments(String path) {
        StringBuilder sb = new StringBuilder();
        for (String segment : path.split("/")) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(segment);
        }
        return sb.toString();
    }

    /**
     * Each comparator logs its arguments through Logger.logLong before it compares them.
     */
    public static final Comparator<Long> longComparator = new Comparator<Long>() {
        @Override
        public int compare(Long x, Long y) {
            Logger.logLong(getTag(), "compare() called with: x = [" + x + "], y = [" + y + "]");
            return x.compareTo(y);
        }
    };

    public static final Comparator<Boolean> booleanComparator = new Comparator<Boolean>() {
        @Override
        public int compare(Boolean l, Boolean r) {
            Logger.logLong(getTag(), "compare() called with: l = [" + l + "], r = [" + r + "]");
            // false orders before true: equal values give 0; otherwise a true left value gives 1
            // and a false left value gives -1.
            return l ^ r ? l ? 1 : -1 : 0;
        }
    };

    public static final Comparator<String> stringComparator = new Comparator<String>() {
        @Override
        public int compare(String l, String r) {
            Logger.logLong(getTag(), "compare() called with: l = [" + l + "], r = [" + r + "]");
            // Nulls order first, and two nulls compare equal.
            if(l == null && r == null){
                return 0;
            }
            if (l == null) {
                return -1;
            }
            if (r == null) {
                return 1;
            }
            return l.compareTo(r);
        }
    };

    public static final Comparator<Integer> integerComparator = new Comparator<Integer>() {
        @Override
        public int compare(Integer x, Integer y) {
            Logger.logLong(getTag(), "compare() called with: x = [" + x + "], y = [" + y + "]");
            return x.compareTo(y);
        }
    };

    static {
        // Primitive and boxed types need separate keys because getGenericType reports long and
        // Long differently, while Field.get boxes both, so one comparator serves both; String has
        // only its class key.
        comparators.put(Long.class, longComparator);
        comparators.put(long.class, longComparator);

        comparators.put(Integer.class, integerComparator);
        comparators.put(int.class, integerComparator);

        comparators.put(Boolean.class, booleanComparator);
        comparators.put(boolean.class, booleanComparator);

        comparators.put(String.class, stringComparator);
    }

}
