/*
 * Registers and unregisters ContentObservers on the application context's ContentResolver;
 * unregisterObserver must receive the same observer instance to stop its callbacks.
 */
package app.util;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;

public class ContentObservers {

    public static void unregisterObserver(Context context, ContentObserver observer) {
        context.getApplicationContext().getContentResolver().unregisterContentObserver(observer);
    }

    /**
     * notify is passed as notifyForDescendants: when true, changes to URIs under uri also reach
     * the observer.
     */
    public static void registerObserver(Context context, Uri uri, boolean notify, ContentObserver observer){
        context.getApplicationContext().getContentResolver().registerContentObserver(uri, notify, observer);
    }

}
