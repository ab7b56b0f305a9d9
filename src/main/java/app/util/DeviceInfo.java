/*
 * Supplies a readable model name and a stable machine id for this device. The machine id prefers
 * the system's Android id and only falls back to a random id generated once and stored in the
 * config prefs, so it stays the same across launches while that preference is kept.
 */
package app.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Names and ids of this device, as written into object keys and sent to the pay page.
 */
public final class DeviceInfo {
    public static final String KEY_DEVICE_ID = "device_id";

    public static String getDeviceName() {
        String name = Build.MODEL;
        // Keeps only ASCII letters, digits and underscores, so "Pixel 7 Pro" becomes "Pixel7Pro".
        // A model made only of other characters yields an empty string, not "android".
        return TextUtils.isEmpty(name) ? "android" : name.replaceAll("[^A-Za-z0-9_]", "");
    }

    /**
     * The Android id when the system has one, else a random id kept in the config prefs.
     */
    public static String getMachineId() {
        Context context = AppContextHolder.getAppContext();
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return TextUtils.isEmpty(id) ? getDeviceId() : id;
    }

    /**
     * Synchronized so two first callers cannot each generate and store a different id.
     */
    public static synchronized String getDeviceId() {
        String id = PrefsManager.getInstance().getConfigPrefs().getString(KEY_DEVICE_ID, "");
        if (TextUtils.isEmpty(id)) {
            // A UUID without its dashes gives 32 hex characters.
            id = UUID.randomUUID().toString().replace("-", "");
            PrefsManager.getInstance().getConfigPrefs().edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }
}
