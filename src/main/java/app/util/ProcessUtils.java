/*
 * Finds the name of the current process by trying three sources in turn and caching the first
 * non-empty answer in a static field. getProcessName asks Application.getProcessName on Android 9
 * and later, then ActivityThread.currentProcessName through ReflectUtil. Last, it scans the
 * ActivityManager's running processes for this process id.
 */
package app.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public class ProcessUtils {


    /**
     * Catches any exception from the reflective lookup and returns null instead.
     */
    public static String getCurrentProcessName() {
        String name = null;
        try {
            name = (String) ReflectUtil.forName("android.app.ActivityThread")
                    .method("currentProcessName", new Class[0])
                    .invoke(new Object[0]);
        } catch (Exception exception) {
            // ignore
        }
        return name;
    }

    /**
     * Returns null when the service or the process list is unavailable, or when no entry has this
     * pid.
     */
    public static String findProcessNameFromActivityManager(@NonNull Context context) {
        int pid = Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
            if (runningProcesses != null) {
                for (ActivityManager.RunningAppProcessInfo info : runningProcesses) {
                    if (info.pid == pid) {
                        return info.processName;
                    }
                }
            }
        }

        return null;
    }

    /**
     * 缓存的进程名称
     */
    public static String processName;

    /**
     * 获取进程名称
     *
     * @param context the context
     * @return 进程名称，获取失败时返回null。
     */
    public static @Nullable String getProcessName(@NonNull Context context) {
        // A null or empty value does not count as cached, so a failed lookup runs again on the
        // next call.
        if (!TextUtils.isEmpty(processName)) {
            return processName;
        }

        // step 1 in Android 9.0+ return application.getProcessName
        processName = getProcessNameApi28();
        if (!TextUtils.isEmpty(processName)) {
            return processName;
        }

        // step2 return ActivityThread.currentProcessName
        processName = getCurrentProcessName();
        if (!TextUtils.isEmpty(processName)) {
            return processName;
        }

        // step3 return findProcessNameFromActivityManager
        processName = findProcessNameFromActivityManager(context);
        return processName;
    }

    /**
     * Returns null below API 28, so getProcessName moves on to the next source.
     */
    public static String getProcessNameApi28() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        return null;
    }

}
