/*
 * Each encode draws a fresh IV, so encoding the same text twice gives different bytes, and decode
 * takes the IV back from the front of the data. Both directions rebuild the same AES-128 key on
 * every call by hashing a fixed passphrase with SHA-256 and keeping the first 16 bytes.
 */
package com.fenrovio.desktop.encrypt;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC encryption of the API's request and reply bodies. The output is a random 16-byte IV
 * followed by the cipher text; the server shares the key.
 */
public final class CryptUtil {
    public static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    public static final int IV_LENGTH = 16;
    /**
     * One SecureRandom is shared by all calls; SecureRandom can be used from several threads.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private static SecretKeySpec key() throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest("acme_halo_desktop".getBytes(StandardCharsets.UTF_8));
        // The 32-byte digest is cut to 16 bytes, which selects AES-128.
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    public static byte[] encode(Context context, String text) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
            // PKCS5 padding rounds up to the next multiple of 16, with a full extra block on an
            // exact multiple: 5 bytes of text give 16 bytes, 16 give 32. "hello" therefore encodes
            // to 16 + 16 = 32 bytes.
            byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // copyOf lengthens the IV array with zeros, and arraycopy then fills the tail with the
            // cipher text.
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + body.length);
            System.arraycopy(body, 0, out, IV_LENGTH, body.length);
            return out;
        } catch (GeneralSecurityException e) {
            // Wrapped unchecked so callers need not declare security exceptions.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decrypts the first length bytes of data, as written by encode.
     */
    public static String decode(Context context, byte[] data, int length) {
        // length lets a partly filled buffer be passed: with a 4096-byte read buffer holding 48
        // bytes, the IV is bytes 0–15 and the cipher text is bytes 16–47.
        if (length < IV_LENGTH) {
            throw new IllegalArgumentException("data too short: " + length);
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            // Bad padding or a wrong block size, as from data not produced by encode, comes out as
            // IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }
}
