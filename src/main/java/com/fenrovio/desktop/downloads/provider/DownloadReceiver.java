/*
 * Reacts to system broadcasts and download broadcasts. Boot, media-mounted and wakeup broadcasts
 * start DownloadService, and connectivity broadcasts start it only when the network is connected.
 * Open, list and hide actions carry the URI of one download row. That row is read through the
 * ContentResolver and used to open the downloaded file, forward a notification click to the
 * package that owns the download, or hide its notification.
 */
package com.fenrovio.desktop.downloads.provider;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.VisibleForTesting;
import androidx.core.content.FileProvider;

import app.download.DefaultDownloadHandler;
import app.download.DownloadConfig;
import app.download.DownloadContract;
import app.download.DownloadHandler;
import app.download.MimeUtils;
import app.util.Logger;

import java.io.File;

public class DownloadReceiver extends BroadcastReceiver {
  /**
   * Null until the first onReceive creates a DefaultDownloadHandler, unless a value was assigned
   * beforehand. Hiding notifications and dispatching clicks both go through it.
   */
  @VisibleForTesting
  public DownloadHandler downloadManager = null;

  private void startDownloadService(Context context) {
    context.startService(new Intent(context, DownloadService.class));
  }

  private void handleDownloadIntent(Context context, Intent intent) {
    Uri uri = intent.getData();
    String action = intent.getAction();

    // Only for logging; any action other than open or list is logged as a hide.
    if (DownloadConfig.DEBUG) {
      String info;

      if (action.equals("android.intent.action.DOWNLOAD_OPEN")) {
        info = "Receiver open for ";
      }
      else if (action.equals("android.intent.action.DOWNLOAD_LIST")) {
        info = "Receiver list for ";
      }
      else {
        info = "Receiver hide for ";
      }

      Logger.logVerbose(
        "com.fenrovio.desktop.downloads:HaloDownloadManager",
        info + uri
      );
    }

    ContentResolver resolver = context.getContentResolver();
    Cursor cursor = resolver.query(uri, null, null, null, null);

    // No cursor or an empty result means the row is unknown, and nothing is done.
    if (cursor == null) {
      return;
    }

    try {
      if (!cursor.moveToFirst()) {
        return;
      }
      // OPEN falls through to updateVisibility after launching a viewer, LIST returns early and
      // leaves the row unchanged, and HIDE only updates visibility.
      if (action.equals("android.intent.action.DOWNLOAD_OPEN")) {
        openDownloadedFile(context, cursor);
      }
      else if (action.equals("android.intent.action.DOWNLOAD_LIST")) {
        sendNotificationClick(intent, cursor);
        return;
      }
      updateVisibility(context, uri, cursor);
    }
    finally {
      // Closes the cursor on every path, including the early returns inside the try.
      cursor.close();
    }
  }

  private void openDownloadedFile(Context context, Cursor cursor) {
    String path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
    String originMimeType = cursor.getString(cursor.getColumnIndexOrThrow("mimetype"));
    Uri uri;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      uri = FileProvider.getUriForFile(context, "com.halodesktop.cloud.file", new File(path));
    }
    else {
      uri = Uri.parse(path);

      // If there is no scheme, then it must be a file
      if (uri.getScheme() == null) {
        uri = Uri.fromFile(new File(path));
      }
    }

    Intent activityIntent = new Intent(Intent.ACTION_VIEW);

    // The stored type goes along with the path so MimeUtils can settle the type used to pick a
    // viewer.
    String mimeType = MimeUtils.resolveMimeType(context, path, originMimeType);
    activityIntent.setDataAndType(uri, mimeType);
    // NEW_TASK is needed because a receiver's context is not an activity; the read grant lets the
    // chosen viewer open the content URI.
    activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
      | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    
    try {
      context.startActivity(activityIntent);
    }
    catch (ActivityNotFoundException e) {
      Logger.logWarningWithThrowable("com.fenrovio.desktop.downloads:HaloDownloadManager", "no activity for " + mimeType, e);
    }
  }

  private void updateVisibility(Context context, Uri uri, Cursor cursor) {
    // The id is the last segment of the download URI, so a URI ending in /42 hides the
    // notification for download 42.
    downloadManager.hideNotification(ContentUris.parseId(uri));

    int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
    int currentVisibility = cursor.getInt(cursor.getColumnIndexOrThrow("visibility"));
    // Only a finished download still set to notify on completion is rewritten to
    // VISIBILITY_VISIBLE; running downloads and other visibility settings stay unchanged.
    boolean needUpdate = DownloadContract.DownloadUris.isCompletedStatus(status)
      && currentVisibility == DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED;

    if (needUpdate) {
      ContentValues values = new ContentValues();
      values.put("visibility", DownloadManager.Request.VISIBILITY_VISIBLE);
      ContentResolver resolver = context.getContentResolver();
      resolver.update(uri, values, null, null);
    }
  }

  private void sendNotificationClick(Intent intent, Cursor cursor) {
    String packageName = cursor.getString(cursor.getColumnIndexOrThrow("notificationpackage"));
    // Without a notification package there is no receiver for the click.
    if (packageName == null) {
      return;
    }

    String className = cursor.getString(cursor.getColumnIndexOrThrow("notificationclass"));
    Intent clickIntent;

    boolean isPublic = cursor.getInt(cursor.getColumnIndex("is_public_api")) != 0;

    // Public API downloads: broadcast to the requesting package
    if (isPublic) {
      clickIntent = new Intent("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED");
      clickIntent.setPackage(packageName);

      // Here a missing "multiple" extra counts as false, so the single id is attached. In the
      // branch below a missing extra counts as true, and the whole content URI is sent instead.
      if (!intent.getBooleanExtra("multiple", false)) {
        long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

        clickIntent.putExtra("extra_click_download_ids", new long[]{id});
      }
    }
    // Otherwise target the registered notification class
    else {
      // A non-public download needs an explicit class to target; without one the click is dropped.
      if (className == null) {
        return;
      }

      clickIntent = new Intent("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED");
      clickIntent.setClassName(packageName, className);

      Uri uri;
      if (intent.getBooleanExtra("multiple", true)) {
        uri = DownloadContract.DownloadUris.CONTENT_URI;
      }
      else {
        long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        uri = ContentUris.withAppendedId(DownloadContract.DownloadUris.CONTENT_URI, id);
      }
      clickIntent.setData(uri);
    }

    downloadManager.dispatchClickIntent(clickIntent);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (downloadManager == null) {
      downloadManager = new DefaultDownloadHandler(context);
    }

    String action = intent.getAction();

    if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
      if (DownloadConfig.DEBUG) {
        Logger.logVerbose(
          "com.fenrovio.desktop.downloads:HaloDownloadManager",
          "Received broadcast intent for android.intent.action.BOOT_COMPLETED"
        );
      }

      startDownloadService(context);
    }
    else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
      if (DownloadConfig.DEBUG) {
        Logger.logVerbose(
          "com.fenrovio.desktop.downloads:HaloDownloadManager",
          "Received broadcast intent for android.intent.action.MEDIA_MOUNTED"
        );
      }

      startDownloadService(context);
    }
    else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
      // A connectivity broadcast without network info, or with a disconnected network, starts
      // nothing.
      NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

      if (info != null && info.isConnected()) {
        startDownloadService(context);
      }
    }
    else if (action.equals("android.intent.action.DOWNLOAD_WAKEUP")) {
      startDownloadService(context);
    }
    else if (action.equals("android.intent.action.DOWNLOAD_OPEN")
      || action.equals("android.intent.action.DOWNLOAD_LIST")
      || action.equals("android.intent.action.DOWNLOAD_HIDE")) {
      handleDownloadIntent(context, intent);
    }
  }
}
