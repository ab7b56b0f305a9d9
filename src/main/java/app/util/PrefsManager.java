/*
 * Gives access to the app's SharedPreferences files for user info, VipInfo, SyncLimits, sync
 * markers and the download path. init creates one instance, and getInstance returns null until
 * init has run. UserInfo, VipInfo and SyncLimits are stored as Gson JSON under a key equal to
 * their file name. Per-user values, such as the last sync time, append the stored user's account
 * to their key, so saving a different user changes which values are read back.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;

import app.cloud.model.SyncLimits;
import app.cloud.model.UserInfo;
import app.cloud.model.VipInfo;

public final class PrefsManager {
    /**
     * Each group of constants names a preferences file and its keys; KEY_LAST_SYNC_TIME and
     * KEY_DOWNLOAD are written to CONFIG_PREFS, not SYNC_PREFS.
     */
    public static final String USER_LIMIT_PREFS = "halo_user_limit";
    public static final String KEY_LAST_MAX_TIME = "last_max_tm";
    public static final String KEY_VERSION = "version";

    public static final String USER_CONFIG_PREFS = "halo_user_config";
    public static final String CONFIG_PREFS = "halo_config";
    public static final String USER_PREFS = "halo_user";

    public static final String SYNC_PREFS = "halo_sync_config";
    public static final String KEY_LAST_SYNC_TIME = "last_sync_time";
    public static final String KEY_DOWNLOAD = "download";

    public Context appContext;

    public PrefsManager(Context context) {
        appContext = context.getApplicationContext();
    }

    public static PrefsManager instance;

    /**
     * Synchronized so that concurrent first calls create only one instance; later calls keep the
     * first instance and ignore their context.
     */
    public static synchronized void init(Context context){
        if(instance == null){
            instance = new PrefsManager(context);
        }
    }

    public static PrefsManager getInstance(){
        return instance;
    }

    /**
     * MODE_PRIVATE limits the file to this app's uid.
     */
    public SharedPreferences getPrefs(String name) {
        return appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public SharedPreferences getUserPrefs(){
        return getPrefs(USER_PREFS);
    }

    public void registerUserListener(SharedPreferences.OnSharedPreferenceChangeListener listener){
        getPrefs(USER_PREFS).registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * commit writes synchronously and returns whether the write succeeded; most setters here do
     * the same, while setVersion uses apply and returns nothing.
     */
    public boolean clearUserPrefs(){
        return getUserPrefs().edit()
                .clear().commit();
    }

    public SharedPreferences getConfigPrefs(){
        return getPrefs(CONFIG_PREFS);
    }

    public SharedPreferences getSyncPrefs(){
        return getPrefs(SYNC_PREFS);
    }

    public int getVersion(){
        return getConfigPrefs().getInt(KEY_VERSION, 0);
    }

    public void setVersion(int version){
        getConfigPrefs().edit()
                .putInt(KEY_VERSION, version)
                .apply();
    }

    /**
     * The key carries the current uid, so account '42' gives 'last_sync_time_42' and each account
     * keeps its own time.
     */
    public boolean setLastSyncTime(long lastSyncTime){
        return getConfigPrefs().edit()
                .putLong(KEY_LAST_SYNC_TIME + "_" + getUid(), lastSyncTime)
                .commit();
    }

    public boolean setDownloadPath(String path){
        return getConfigPrefs().edit()
                .putString(KEY_DOWNLOAD, path)
                .commit();
    }

    public String getDownloadPath(){
        return getConfigPrefs().getString(KEY_DOWNLOAD, "");
    }

    public boolean setLastMaxTime(String time){
        return getSyncPrefs().edit()
                .putString(KEY_LAST_MAX_TIME + "_" + getUid(), time)
                .commit();
    }

    /**
     * Returns the string '0' when this account has no stored value.
     */
    public String getLastMaxTime(){
        return getSyncPrefs().getString(KEY_LAST_MAX_TIME + "_" + getUid(), "0");
    }

    public long getLastSyncTime(){
        return getConfigPrefs().getLong(KEY_LAST_SYNC_TIME + "_" + getUid(), 0);
    }

    /**
     * Clears the whole user file before writing, so no other key in it survives a user change.
     */
    public boolean saveUser(UserInfo user){
        return getUserPrefs().edit()
                .clear()
                .putString(USER_PREFS, new Gson().toJson(user)).commit();
    }


    public boolean saveUserLimit(VipInfo vipInfo){
        return getPrefs(USER_LIMIT_PREFS).edit()
                .clear()
                .putString(USER_LIMIT_PREFS, new Gson().toJson(vipInfo)).commit();
    }

    /**
     * Unlike saveUser and saveUserLimit, this does not clear the file before writing.
     */
    public boolean saveUserConfig(SyncLimits syncLimits){
        return getPrefs(USER_CONFIG_PREFS).edit()
                .putString(USER_CONFIG_PREFS, new Gson().toJson(syncLimits)).commit();
    }

    /**
     * Returns a default-constructed SyncLimits when nothing is stored; Gson parse errors are not
     * caught here.
     */
    public SyncLimits getUserConfig(){
        String json = getPrefs(USER_CONFIG_PREFS).getString(USER_CONFIG_PREFS, "");
        if(TextUtils.isEmpty(json)){
            return new SyncLimits();
        }else{
            return new Gson().fromJson(json, SyncLimits.class);
        }
    }

    public UserInfo getUser(){
        String userJson = getPrefs(USER_PREFS).getString(USER_PREFS, "");
        if(TextUtils.isEmpty(userJson)){
            return new UserInfo();
        }else{
            return new Gson().fromJson(userJson, UserInfo.class);
        }
    }

    public VipInfo getUserLimit(){
        String json = getPrefs(USER_LIMIT_PREFS).getString(USER_LIMIT_PREFS, "");
        if(TextUtils.isEmpty(json)){
            return new VipInfo();
        }else{
            return new Gson().fromJson(json, VipInfo.class);
        }
    }

    /**
     * Decodes the stored user JSON on every call, so each per-user key lookup costs one Gson
     * parse.
     */
    public String getUid(){
        return getUser().getAccount();
    }

    public String getToken(){
        return getUser().getToken();
    }



}
