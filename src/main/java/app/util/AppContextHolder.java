/*
 * Keeps one Context in a static field for global lookup; setAppContext stores the application
 * context of whatever Context it is given.
 */
package app.util;

import android.content.Context;

public class AppContextHolder {

    public static Context appContext;
    public static Context getAppContext(){
        return appContext;
    }

    public static void setAppContext(Context context){
        appContext = context.getApplicationContext();
    }

}
