/*
 * Hashes a file by streaming it through xxHash64 with seed 0 in 64 KiB chunks, so memory use stays
 * fixed whatever the file size. Any read failure, a missing file included, yields null.
 */
package com.fenrovio.desktop.xxhash;

import net.jpountz.xxhash.StreamingXXHash64;
import net.jpountz.xxhash.XXHashFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * xxHash64 of a file's bytes, as 16 lower-case hex digits.
 */
public final class XXHash {
    public static final long SEED = 0;

    /**
     * @return the hash, or null when the file cannot be read
     */
    public static String xxhash(String path) {
        try (InputStream in = new FileInputStream(path);
             StreamingXXHash64 hash = XXHashFactory.fastestJavaInstance().newStreamingHash64(SEED)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                hash.update(buffer, 0, n);
            }
            // %016x zero-pads to sixteen digits and prints a negative long as its unsigned
            // two's-complement bits.
            return String.format("%016x", hash.getValue());
        } catch (IOException e) {
            return null;
        }
    }
}
