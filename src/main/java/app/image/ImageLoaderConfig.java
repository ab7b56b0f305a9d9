/*
 * Configures Glide once with an in-memory LRU cache and a disk cache kept in an "images" folder of
 * the app's internal cache directory.
 */
package app.image;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;

/**
 * Sets up Glide's caches for the avatars and guide pictures.
 */
public final class ImageLoaderConfig {
    /**
     * 8 × 1024 × 1024 = 8,388,608 bytes; the L suffix keeps the product in long arithmetic, and
     * the disk size below is 52,428,800 bytes.
     */
    public static final long MEMORY_CACHE_BYTES = 8L * 1024 * 1024;
    public static final long DISK_CACHE_BYTES = 50L * 1024 * 1024;

    public static void init(Context context) {
        // The application context is used so Glide never holds on to an activity.
        Glide.init(context.getApplicationContext(), new GlideBuilder()
                .setMemoryCache(new LruResourceCache(MEMORY_CACHE_BYTES))
                .setDiskCache(new InternalCacheDiskCacheFactory(context, "images", DISK_CACHE_BYTES)));
    }
}
