/*
 * Sends and receives the current user's token and account as a broadcast guarded by a custom
 * permission.
 */
package app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import app.cloud.model.UserInfo;

public class TokenBroadcasts {

    public static final String PERMISSION_TOKEN = "com.halodesktop.cloud.permission.TOKEN";
    public static final String ACTION_TOKEN = "com.halodesktop.cloud.action.ACTION_TOKEN";
    public static final IntentFilter tokenFilter = new IntentFilter(ACTION_TOKEN);
    /**
     * Only senders holding PERMISSION_TOKEN reach the receiver, and onReceive runs on the main
     * thread.
     */
    public static void registerTokenReceiver(Context context, BroadcastReceiver receiver){
        context.registerReceiver(receiver, tokenFilter, PERMISSION_TOKEN, new Handler(Looper.getMainLooper()) );
    }


    public static void sendTokenBroadcast(Context context, UserInfo user) {
        Intent intent = new Intent(ACTION_TOKEN);
        // A null user sends the action with no extras, so receivers must handle a missing token
        // and uid.
        if (user != null) {
            intent.putExtra("token", user.getToken()).putExtra("uid", user.getAccount());
        }
        // Only receivers holding PERMISSION_TOKEN get the intent.
        context.getApplicationContext().sendBroadcast(intent, PERMISSION_TOKEN);
    }
}
