/*
 * Provides close-and-forget cleanup for streams and other Closeables, for places where a failure
 * to close should not replace an earlier exception.
 */
package cloud.client.app.util;

import java.io.Closeable;
import java.io.IOException;

public final class IoUtils {

    /**
     * Closes the resource, ignoring null and any failure to close.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // RuntimeException is swallowed here as well as IOException.
                closeable.close();
            } catch (IOException | RuntimeException ignored) {
                // nothing to do
            }
        }
    }
}
