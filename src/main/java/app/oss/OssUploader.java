/*
 * Builds a client for the OSS object-storage SDK from temporary STS credentials. It uploads local
 * files to a bucket and downloads objects into a "HaloCloud" folder in the app's external files
 * directory. Both transfers are asynchronous: upload and download only start a request and return,
 * and progress, success and failure are only logged. The shared client field serves every later
 * call and can be swapped with setClient, while context is used only to locate the download
 * folder.
 */
package app.oss;

import android.content.Context;

import app.util.Logger;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class OssUploader {
    /**
     * Simple class name, used as the log tag for every message written here.
     */
    public static final String TAG = OssUploader.class.getSimpleName();
    /**
     * create always passes the application context, so the uploader never holds an Activity.
     */
    public final Context context;
    public OSS client;

    public OssUploader(Context context, OSS client) {
        this.context = context;
        this.client = client;
    }

    /**
     * The secret key and security token are masked in the log line, while the endpoint and access
     * key id are logged as given.
     */
    public static OssUploader create(Context context, String endpoint, String accessKeyId, String secretKeyId, String securityToken) {
        Logger.logLong(TAG, "create() called with: context = [" + context + "], endpoint = [" + endpoint
                + "], accessKeyId = [" + accessKeyId + "], secretKeyId = [***], securityToken = [***]");
        ClientConfiguration conf = ClientConfiguration.getDefaultConf();
        conf.setConnectionTimeout(15 * 1000); // 连接超时15秒
        conf.setSocketTimeout(15 * 1000); // socket超时15秒
        conf.setMaxConcurrentRequest(5); // 最大并发请求数5个
        conf.setMaxErrorRetry(2); // 失败后最大重试2次

        // The credential provider is given one fixed key pair and token, so using fresh
        // credentials means building a new uploader or passing a new client to setClient.
        OSS client = new OSSClient(context.getApplicationContext(), endpoint, new OSSStsTokenCredentialProvider(accessKeyId, secretKeyId, securityToken), conf);
        return new OssUploader(context.getApplicationContext(), client);
    }

    public static String getTag() {
        return TAG;
    }

    public void setClient(OSS client) {
        this.client = client;
    }

    /**
     * A missing file returns at once with no log and no callback, so callers cannot tell this case
     * from a started upload.
     */
    public void upload(File file, String bucketName, String objectKey) {
        if (!file.exists()) {
            return;
        }

        String uploadFilePath = file.getAbsolutePath();
        // The request carries the absolute path, so the SDK reads the file itself rather than
        // taking an in-memory copy.
        PutObjectRequest put = new PutObjectRequest(bucketName, objectKey, uploadFilePath);
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                Logger.logLong(TAG, "onProgress() called with: " +
                        "request = [" + request + "], currentSize = [" + currentSize + "], " +
                        "totalSize = [" + totalSize + "]");
            }
        });

        // Returns before the transfer ends, and the outcome is only written to the log.
        client.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                Logger.logLong(TAG, "onFailure() called with: " +
                        "request = [" + request + "], clientException = [" + clientException + "], " +
                        "serviceException = [" + serviceException + "]");
            }

            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                Logger.logLong(TAG, "onSuccess() called with: request = [" + request + "], result = [" + result + "]");
            }
        });
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public void download(String bucketName, String objectKey, final String name) {
        Logger.logLong(TAG, "download() called with: " +
                "bucketName = [" + bucketName + "], objectKey = [" + objectKey + "], name = [" + name + "]");
        // This switches the SDK's own logging on for the whole process, and it stays on for later
        // requests.
        if (!OSSLog.isEnableLog()) {
            OSSLog.enableLog();
        }
        GetObjectRequest get = new GetObjectRequest(bucketName, objectKey);
        get.setProgressListener(new OSSProgressCallback<GetObjectRequest>() {
            @Override
            public void onProgress(GetObjectRequest request, long currentSize, long totalSize) {
                Logger.logLong(TAG, "onProgress() called with: " +
                        "request = [" + request + "], currentSize = [" + currentSize + "], " +
                        "totalSize = [" + totalSize + "]");
            }
        });

        client.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                Logger.logLong(TAG, "onFailure() called with: " +
                        "request = [" + request + "], clientException = [" + clientException + "], " +
                        "serviceException = [" + serviceException + "]");
            }

            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                Logger.logLong(TAG, "onSuccess() called with: request = [" + request + "], result = [" + result + "]");
                InputStream inputStream = null;
                FileOutputStream outputStream = null;
                // getExternalFilesDir can return null when external storage is unavailable, and
                // the download then ends without a log line.
                File externalFilesDir = context.getExternalFilesDir("HaloCloud");
                if (externalFilesDir == null || (!externalFilesDir.exists() && !externalFilesDir.mkdirs())) {
                    return;
                }

                // Backslashes become slashes, so "a\\b.txt" is stored as b.txt inside subfolder a.
                File file = new File(externalFilesDir, name.replace("\\", "/"));
                // Rejects names that resolve outside the folder: "../x" resolves to a sibling of
                // HaloCloud and is refused.
                if (!isWithin(externalFilesDir, file)) {
                    Logger.logLong(TAG, "Invalid file name:" + name);
                    return;
                }
                // Creates any missing subfolders that a nested name needs before the file is
                // opened.
                File parentFile = file.getParentFile();
                if (!parentFile.exists() && !parentFile.mkdirs()) {
                    Logger.logLong(TAG, "Can not mkdir:" + parentFile.getAbsolutePath());
                    return;
                }
                // On a read or write error the trace is printed, and the partly written file is
                // deleted.
                try {
                    // Opening the stream truncates an existing file of the same name, so a
                    // repeated download overwrites it.
                    outputStream = new FileOutputStream(file);
                    byte[] buffer = new byte[4096];
                    int read;
                    inputStream = result.getObjectContent();
                    // Copies up to 4096 bytes per read until read returns -1 at the end of the
                    // object content.
                    while ((read = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, read);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    file.delete();
                } finally {
                    // Both streams are closed whether or not the copy succeeded, each in its own
                    // try so that one failed close does not skip the other.
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Convenience wrapper that builds the File from a path string and takes the same early return
     * when the path does not exist.
     */
    public void uploadFromPath(String filePath, String bucketName, String objectKey) {
        upload(new File(filePath), bucketName, objectKey);
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the two paths are compared.
     */
    private static boolean isWithin(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The trailing separator stops a sibling such as ".../HaloCloudX/f" from matching the
            // base ".../HaloCloud", and it makes the base folder itself fail the check.
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            // A path that cannot be canonicalized counts as outside, so download does not write
            // the file.
            return false;
        }
    }
}
