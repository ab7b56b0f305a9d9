/*
 * Lets download broadcast receivers act without knowing the concrete handler.
 */
package app.download;

import android.content.Intent;

/**
 * What the download broadcasts ask of the download side.
 */
public interface DownloadHandler {
    void hideNotification(long id);

    void dispatchClickIntent(Intent intent);
}
