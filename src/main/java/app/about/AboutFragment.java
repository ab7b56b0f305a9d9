/*
 * Shows an about screen whose two debounced entries check the server for a newer build or open the
 * home page in a browser. The update check runs on an IO thread and delivers its result on the
 * main thread. An empty package name in the result means no update; otherwise a dialog offers an
 * in-app download or a browser download. The in-app download is queued in DownloadManager into the
 * public Downloads folder. A ContentObserver on that download's row feeds a progress dialog, and a
 * BroadcastReceiver starts the installer when that download completes. Both listeners are held in
 * fields, so a cancel, a new download or onDestroy can unregister them.
 */
package app.about;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.cloud.api.LogObserver;
import app.cloud.api.PanApiClient;
import app.cloud.model.UpdateInfo;
import app.ui.BaseFragment;
import app.util.FileSizeFormatter;
import app.util.Logger;
import app.widget.ClickUtils;

import androidx.appcompat.app.AlertDialog;

import com.halodesktop.cloud.R;

import java.io.File;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AboutFragment extends BaseFragment {
    private static final String TAG = AboutFragment.class.getSimpleName();
    private static final String apkUrl = "https://mmgrapp-75037.gzc.vod.tencent-cloud.com/secure/GodDresser/1/2/3/102027/tencentmobilemanager_20201120125851_8.8.3_android_build6586_102027.apk";


    /**
     * Registered by startDownload and cleared by unregisterDownloadReceiver; startDownload
     * unregisters any earlier receiver first, so at most one is registered at a time.
     */
    private BroadcastReceiver downloadReceiver;
    /**
     * Same lifecycle as downloadReceiver: replaced per download and nulled once unregistered, so a
     * second unregister call does nothing.
     */
    private ContentObserver downloadObserver;
    /**
     * Kept so onDestroy can unsubscribe, which stops the onNext callback from reaching a destroyed
     * fragment.
     */
    private Subscription updateSubscription;

    /**
     * Sends this app's own package name and versionCode, so the server decides whether a newer
     * build exists; a NameNotFoundException is only logged and no request is made.
     */
    void checkUpdate(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            updateSubscription = PanApiClient.getInstance()
                    .checkUpdate(packageInfo.packageName, packageInfo.versionCode)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new LogObserver<UpdateInfo>() {
                        @Override
                        public void onNext(UpdateInfo updateInfo) {
                            // The server reports "no update" through an empty package name rather
                            // than through onError.
                            if (TextUtils.isEmpty(updateInfo.getPackageName())) {
                                Toast.makeText(context, getString(R.string.text_no_update), Toast.LENGTH_SHORT).show();
                            } else {
                                showUpdateDialog(updateInfo);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                        }
                    });
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logErrorWithThrowable(TAG, "", e);
        }
    }

    /**
     * Builds the message from the version name and the changelog, adding each only when it is
     * non-empty, with a fixed text when both are missing; for example, version "1.2" with empty
     * content yields just the version line.
     */
    private void showUpdateDialog(UpdateInfo updateInfo) {
        Context context = requireContext();
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(updateInfo.getVersionName())) {
            sb.append("版本：v").append(updateInfo.getVersionName()).append("\n");
        }
        if (!TextUtils.isEmpty(updateInfo.getContent())) {
            sb.append("更新日志：\n").append(updateInfo.getContent());
        }
        if (TextUtils.isEmpty(sb)) {
            sb.append("哈哈，就不告诉你更新了啥！");
        }
        new AlertDialog.Builder(context).setTitle(getString(R.string.discovery_update))
                .setMessage(sb)
                .setPositiveButton("立即下载", (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    startDownload(updateInfo);
                })
                .setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> dialogInterface.dismiss())
                .setNeutralButton("浏览器下载", (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(updateInfo.getUrl())).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                })
                .show();
    }

    private void startDownload(UpdateInfo updateInfo) {
        Uri apkUri = Uri.parse(updateInfo.getUrl());
        DownloadManager.Request request = new DownloadManager.Request(apkUri);
        // The system notification is hidden, so the progress dialog below is the only sign of the
        // download.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        // The file name from getApkFileName is also used for the stale-file check below and by
        // getApkUri, so all three must resolve to the same path.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, getApkFileName(updateInfo));
        request.allowScanningByMediaScanner();
        request.setMimeType("application/vnd.android.package-archive");

        if (getActivity() == null) {
            return;
        }
        Context activity = getActivity();
        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        File apkFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), getApkFileName(updateInfo));

        // Removes a file left by an earlier download under the same name, so the installer, which
        // opens that fixed name, gets the fresh file; a failed delete is only logged and the
        // download still proceeds.
        if (apkFile.exists()) {
            if (!apkFile.delete()) {
                Logger.logWarning(TAG, "Can not delete file before download: " + apkFile.getAbsolutePath());
            }
        }
        long downloadId = downloadManager.enqueue(request);
        // A non-positive id is treated as a failed enqueue, so no dialog or listeners are set up.
        if (downloadId <= 0) {
            Toast.makeText(activity, "下载失败", Toast.LENGTH_SHORT).show();
            return;
        }

        View customView = LayoutInflater.from(activity)
                .inflate(R.layout.layout_update_progress, null);
        // Not cancelable, so only the cancel button closes it early; that button also removes the
        // download and both listeners, so no late progress update or install follows.
        AlertDialog progressDialog = new AlertDialog.Builder(activity).setTitle("下载中...")
                .setView(customView)
                .setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    downloadManager.remove(downloadId);
                    unregisterDownloadObserver(activity);
                    unregisterDownloadReceiver(activity);
                })
                .setCancelable(false)
                .show();
        // Unregisters the listeners of any earlier download before the fields are overwritten;
        // otherwise those listeners would stay registered with no reference left to remove them.
        unregisterDownloadObserver(activity);
        unregisterDownloadReceiver(activity);
        downloadObserver = new ProgressObserver(downloadId, progressDialog);
        // Watches this download's row, including descendants; ProgressObserver still checks the id
        // parsed from each changed URI.
        activity.getContentResolver()
                .registerContentObserver(ContentUris.withAppendedId(Uri.parse("content://downloads/my_downloads"),
                        downloadId), true, downloadObserver);

        downloadReceiver = new DownloadReceiver(updateInfo, downloadId);
        // Completion broadcasts arrive for every download, so DownloadReceiver filters them by id.
        activity.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * For example, package "a.b" and version "2.0" give "a.b_v2.0.apk".
     */
    private String getApkFileName(UpdateInfo updateInfo) {
        return updateInfo.getPackageName() + "_v" + updateInfo.getVersionName() + ".apk";
    }

    private Uri getApkUri(Context context, UpdateInfo updateInfo) {
        File apkFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), getApkFileName(updateInfo));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return androidx.core.content.FileProvider.getUriForFile(context, "com.halodesktop.cloud.file", apkFile);
        } else {
            return Uri.fromFile(apkFile);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getToolbar().setTitle("关于");
    }

    private void unregisterDownloadObserver(Context context) {
        if (context == null || downloadObserver == null) {
            return;
        }
        context.getContentResolver().unregisterContentObserver(downloadObserver);
        downloadObserver = null;
    }

    private void unregisterDownloadReceiver(Context context) {
        if (context == null || downloadReceiver == null) {
            return;
        }

        context.unregisterReceiver(downloadReceiver);
        downloadReceiver = null;
    }

    private void installApk(Context context, UpdateInfo updateInfo) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Lets the installer read the content URI from getApkUri, which it could not open
        // otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(getApkUri(context, updateInfo), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_abount, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Debouncing keeps rapid taps from starting several update requests and stacking dialogs.
        findViewById(R.id.layout_check_update).setOnClickListener(ClickUtils.debounce(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkUpdate(v.getContext());
            }
        }));
        findViewById(R.id.layout_home_page).setOnClickListener(ClickUtils.debounce(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .setData(Uri.parse(getString(R.string.home_page)));
                startActivity(intent);
            }
        }));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (updateSubscription != null) {
            updateSubscription.unsubscribe();
        }
        Context context = requireContext();
        unregisterDownloadObserver(context);
        unregisterDownloadReceiver(context);
    }

    /**
     * Installs only when the broadcast is a completion for its own download id; a missing extra
     * yields -1, which never matches, because startDownload only creates a receiver for ids above
     * zero.
     */
    class DownloadReceiver extends BroadcastReceiver {
        private final long downloadId;

        private final UpdateInfo updateInfo;

        DownloadReceiver(UpdateInfo updateInfo, long downloadId) {
            this.downloadId = downloadId;
            this.updateInfo = updateInfo;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                return;
            }

            if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) {
                return;
            }

            installApk(context, updateInfo);
        }
    }

    class ProgressObserver extends ContentObserver {
        private final long downloadId;
        private final AlertDialog dialog;

        public ProgressObserver(long downloadId, AlertDialog progressDialog) {
            // A main-looper handler makes onChange run on the main thread, so it may touch the
            // dialog's views.
            super(new Handler(Looper.getMainLooper()));
            this.downloadId = downloadId;
            this.dialog = progressDialog;
        }

        @Override
        public void onChange(boolean selfChange, @Nullable Uri uri) {
            super.onChange(selfChange, uri);

            Logger.logLong(TAG, "onChange() called with: selfChange = [" + selfChange + "], uri = [" + uri + "]");

            if (uri == null) {
                return;
            }

            // parseId throws when the URI has no numeric last segment; id then stays -1 and never
            // matches a queued download.
            long id = -1L;
            try {
                id = ContentUris.parseId(uri);
            } catch (Exception ignore) { }

            if (id != downloadId) {
                return;
            }
            Context context = requireContext();

            // The inflated custom view is not kept, so the progress views are found through the
            // dialog's window.
            Window window = dialog.getWindow();
            if (window == null) {
                return;
            }


            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
            if (cursor == null) {
                return;
            }

            try {
                if (cursor.moveToFirst()) {
                    int downloadPosition = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                    int totalSizePosition = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                    int downloadByte = cursor.getInt(downloadPosition);
                    int totalByte = cursor.getInt(totalSizePosition);
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    //失败
                    if (DownloadManager.STATUS_FAILED == status) {
                        dialog.dismiss();
                        Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
                        return;
                    } else if (DownloadManager.STATUS_SUCCESSFUL == status) { // 完成
                        dialog.dismiss();
                        return;
                    }

                    ProgressBar progressBar = window.findViewById(R.id.progress_download);
                    // The bar counts raw bytes, with its maximum set to the total size.
                    progressBar.setMax(totalByte);
                    progressBar.setProgress(downloadByte);
                    TextView percentText = window.findViewById(R.id.text_progress_percent);
                    // Divides in double so the ratio is not truncated to 0 before scaling; for
                    // example, 512 of 2048 bytes gives 0.25 × 100 = 25, and the int cast shows
                    // 99.9 as 99.
                    percentText.setText(getString(R.string.format_percent, (int) (downloadByte * 1.0d / totalByte * 100)));
                    TextView sizeTitle = window.findViewById(R.id.text_progress_size);
                    sizeTitle.setText(getString(R.string.format_percent_size, FileSizeFormatter.formatFileSize(context, downloadByte),
                            FileSizeFormatter.formatFileSize(context, totalByte)));
                }
            } finally {
                // Runs on every path, including the early returns inside the try.
                cursor.close();
            }
        }
    }
}
