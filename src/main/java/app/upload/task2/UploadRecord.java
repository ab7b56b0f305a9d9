/*
 * Adapts a finished UploadTask into the cloud FileItem model and the FileInfo interface, so
 * UploadWorker can send it as a file-create operation. The constructor derives every value from
 * the task. The overriding setters only delegate to FileItem.
 */
package app.upload.task2;

import android.text.TextUtils;

import com.fenrovio.desktop.xxhash.XXHash;

import java.io.File;

import app.cloud.model.FileItem;
import app.upload.task.FileInfo;

public class UploadRecord extends FileItem implements FileInfo {
    public UploadRecord(UploadTask task) {
        this.setDir(false);
        // The url joins bucket and key with a double slash: bucket "b1" and key
        // "photos/abc_dev.jpg" give "b1//photos/abc_dev.jpg".
        this.setUrl(task.credentials.getBucketName() + "//" + task.objectKey);
        String name = new File(task.localPath).getName();
        // The name is prefixed with the directory and a backslash when the directory is set.
        // Directory "docs" and file "a.txt" give "docs\a.txt"; a null or empty directory gives
        // "a.txt".
        this.setName(!TextUtils.isEmpty(task.directory) ? task.directory + "\\" + name : name);
        // The md5 field receives XXHash.xxhash of the local path.
        this.setMd5(XXHash.xxhash(task.localPath));
        this.setSize(task.totalBytes);
    }

    @Override
    public void setFid(long fid) {
        super.setFid(fid);
    }

    @Override
    public void setUrl(String url) {
        super.setUrl(url);
    }

    @Override
    public void setSize(long size) {
        super.setSize(size);
    }

    @Override
    public void setMd5(String md5) {
        super.setMd5(md5);
    }

    @Override
    public void setDir(boolean dir) {
        super.setDir(dir);
    }

    @Override
    public void setLastOp(long lastOp) {
        super.setLastOp(lastOp);
    }

    @Override
    public void setName(String name) {
        super.setName(name);
    }

    @Override
    public String getPath() {
        // Returns getName() when it is set, and an empty string otherwise.
        String fullName = getName();
        if (!TextUtils.isEmpty(fullName)) {
            return fullName;
        }

        fullName = getName();
        if (TextUtils.isEmpty(fullName))
            return "";

        int i = fullName.lastIndexOf("\\");
        return i == -1 ? fullName : fullName.substring(i + 1);
    }

    @Override
    public void setOpTime(String op_time) {
        super.setOpTime(op_time);
    }

    @Override
    public void setOpDeviceName(String op_device_name) {
        super.setOpDeviceName(op_device_name);
    }

    @Override
    public void setOpMid(String op_mid) {
        super.setOpMid(op_mid);
    }

    @Override
    public boolean isDirectory() {
        // The constructor sets dir to false, so this stays false unless setDir is called later.
        return isDir();
    }
}
