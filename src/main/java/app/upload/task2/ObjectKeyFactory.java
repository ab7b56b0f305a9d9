/*
 * Builds the object key for a new upload by joining four parts: the configured directory without
 * its leading bucket-name segment, a random UUID with its dashes removed, the lowercased device
 * id, and the file's extension.
 */
package app.upload.task2;

import app.cloud.model.OssConfig;

import app.util.DeviceInfo;

import java.io.File;
import java.util.UUID;

public class ObjectKeyFactory {
    public static String generateKey(OssConfig config, String filePath) {
        String uuid = UUID.randomUUID().toString().replace("-", "");
        String tag = DeviceInfo.getDeviceId().toLowerCase();

        String filename = new File(filePath).getName();
        int idx = filename.lastIndexOf(".");

        String dir = config.getDir();
        // Strips the bucket name plus one separator character. For bucket "b1" and dir
        // "b1/photos/", 3 characters go and "photos/" remains. dir must be at least that long, or
        // substring throws.
        int prefixLength = config.getBucketName().length() + 1;
        if (idx != -1) {
            // Starts at the last dot, so for "a.tar.gz" the extension is ".gz".
            String ext = filename.substring(idx);
            return String.format("%s%s_%s%s", dir.substring(prefixLength), uuid, tag, ext);
        }

        return String.format("%s%s_%s", dir.substring(prefixLength), uuid, tag);
    }
}
