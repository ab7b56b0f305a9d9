/*
 * Sets up process-wide services when an app process starts and keeps the login credentials in
 * memory. MultiDex is installed while the base context attaches. onCreate then hands the
 * application to the context holder, preferences, API client, download manager and image loader,
 * in that order. Last, it registers a token-broadcast receiver that copies the token and user id
 * from each login into the shared PanApiClient instance.
 */
package com.fenrovio.desktop;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.multidex.MultiDex;

import app.cloud.api.PanApiClient;
import app.download.DownloadManagerWrapper;
import app.image.ImageLoaderConfig;
import app.util.AppContextHolder;
import app.util.PrefsManager;
import app.util.ProcessUtils;
import app.util.TokenBroadcasts;

/**
 *  Description : 应用全局信息初始化
 */
public class HaloApplication extends Application {
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so the init calls that follow can load
        // classes from the secondary dex files.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppContextHolder.setAppContext(this);
        PrefsManager.init(this);
        PanApiClient.init(this);
        //初始化下载服务
        DownloadManagerWrapper.init(this);
        //初始化imageloader
        ImageLoaderConfig.init(this);
        //全局登录广播接收，将登录结果读取到内存中
        TokenBroadcasts.registerTokenReceiver(this.getApplicationContext(), new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (TokenBroadcasts.ACTION_TOKEN.equals(intent.getAction())) {
                    // Every process of the app runs onCreate and so registers this receiver. On a
                    // token broadcast, a process whose name differs from the package name kills
                    // itself, and only the main process stores the credentials.
                    if (!getPackageName().equals(ProcessUtils.getProcessName(context))) {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    } else {
                        PanApiClient panApiClient = PanApiClient.getInstance();
                        panApiClient.setToken(intent.getStringExtra("token"));
                        panApiClient.setUserId(intent.getStringExtra("uid"));
                    }
                }
            }
        });
    }
}
