/*
 * Builds local temp-file paths and signed download URLs for cloud files, with an MD5 auth key
 * derived from the bucket settings.
 */
package app.download;

import android.os.SystemClock;

import java.io.File;

import app.cloud.model.SyncLimits.BucketInfo;
import app.util.Md5Utils;

public class DownloadPaths {

  public static File getTempFile(File parent, String userId, long fid) {
    // The temp file goes in the directory of the given file, so "/sdcard/a/b.mp4", uid "u1" and
    // fid 7 give "/sdcard/a/.halo_u1_7_download.temp".
    return new File(parent.getParentFile(), String.format(".halo_%s_%s_download.temp", userId, fid));
  }

  public static String buildDownloadUrl(String filePath, BucketInfo bucketInfo) {
    // Collapses double slashes, then drops as many leading characters as the bucket name has, so
    // "bkt//x/y.jpg" with bucket "bkt" becomes "/x/y.jpg".
    filePath = filePath.replace("//", "/").substring(bucketInfo.getBucket().length());
    String random = String.valueOf(SystemClock.uptimeMillis());
    String md5 = Md5Utils.stringMd5(String.format("%s-%s-%s-0-%s", filePath, String.valueOf(bucketInfo.getExpiryTime()), random, bucketInfo.getUrlKey())).toLowerCase();
    String auth = String.format("%s-%s-0-%s", bucketInfo.getExpiryTime(), random, md5);
    return String.format("%s%s?auth_key=%s&rr=%s", bucketInfo.getCndDomain(), filePath, auth, String.valueOf(SystemClock.uptimeMillis()));
  }

  public static String getTempFilePath(String filePath, String uid, long fileId) {
    File parent = new File(filePath);
    File tmp = DownloadPaths.getTempFile(parent, uid, fileId);
    return tmp.getAbsolutePath();
  }

}
