/*
 * Computes MD5 digests of files, strings and byte arrays and returns them as 32-character
 * uppercase hex strings. Each hashing method catches every exception and returns an empty string
 * instead. fileMd5 also returns an empty string for a missing file, so the result alone cannot
 * tell the two cases apart.
 */
package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class Md5Utils {

    /**
     * Reads the file in 4 KiB blocks, so the whole file is never held in memory;
     * try-with-resources closes the stream even when reading fails.
     */
    public static String fileMd5(File file){
        if(!file.exists()){
            return "";
        }
        try{
            MessageDigest algorithm = MessageDigest.getInstance("MD5");
            try (FileInputStream input = new FileInputStream(file)) {
                byte[] buffer = new byte[4096];
                int len;
                while ((len = input.read(buffer)) != -1) {
                    algorithm.update(buffer, 0, len);
                }
            }
            return toHex(algorithm.digest());
        }catch (Exception e){
            return "";
        }
    }

    public static String stringMd5(String s){
        try{
            MessageDigest algorithm = MessageDigest.getInstance("MD5");
            // A null string hashes as empty input; getBytes uses the default charset, so the same
            // text can hash differently under another charset.
            if (s != null)
                algorithm.update(s.getBytes());
            return toHex(algorithm.digest());
        } catch (Exception e) {
            return "";
        }
    }

    public static String bytesMd5(byte[] data){
        try{
            MessageDigest algorithm = MessageDigest.getInstance("MD5");
            if (data != null)
                algorithm.update(data);
            return toHex(algorithm.digest());
        } catch (Exception e) {
            return "";
        }

    }

    /**
     * Splits each byte into its high and low nibbles: byte -85 becomes 0xAB after masking, which
     * gives 'A' then 'B'. A null array returns null.
     */
    public static String toHex(byte[] bytes) {
        if(bytes == null)
            return null;

        char[] chars = "0123456789ABCDEF".toCharArray();
        char[] chs = new char[2 * bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            chs[2 * i] = chars[b >>> 4];
            chs[2 * i + 1] = chars[(b & 0xf)];
        }

        return new String(chs);
    }
}
