/*
 * Renames an operation's file after a name conflict by adding a suffix before the extension of its
 * path, then clears the stored response so the operation can be resent.
 */
package app.upload.task;

import android.os.Build;

import rx.functions.Func1;

public final class ConflictRenamer implements Func1<FileOperation, FileOperation> {

    @Override
    public FileOperation call(FileOperation op) {
        FileInfo file = op.getFile();
        String name = file.getName();
        String path = file.getPath();

        StringBuilder builder = new StringBuilder();

        // Only a dot after the last folder separator starts an extension.
        int dot = path.lastIndexOf(".");
        int i = dot > path.lastIndexOf("\\") ? dot : -1;
        // The first attempt adds the device name and later attempts add their number: "a\\b.txt"
        // becomes "a\\b-<device>.txt", then "a\\b-2.txt".
        final int attempt = op.nextAttempt();
        if (attempt < 2) {
            if (i == -1) {
                builder.append(path).append("-").append(Build.DEVICE);
            } else {
                builder.append(path.substring(0, i)).append("-").append(Build.DEVICE).append(path.substring(i));
            }
        } else {
            if (i == -1) {
                builder.append(path).append("-").append(attempt);
            } else {
                builder.append(path.substring(0, i)).append("-").append(attempt).append(path.substring(i));
            }
        }
        // Only the last occurrence of the path inside the name is replaced, and any prefix before
        // it is kept.
        int pathIdx = name.lastIndexOf(path);
        file.setName(name.substring(0, pathIdx) + builder);
        op.setResponse(null);
        return op;
    }
}
