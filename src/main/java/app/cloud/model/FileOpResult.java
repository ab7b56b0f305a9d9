/*
 * Parses a file-operation reply whose JSON carries the file fields plus an underscore-prefixed
 * error number, message and operation id; the inherited equals and hashCode ignore these three
 * added fields.
 */
package app.cloud.model;

import com.google.gson.annotations.SerializedName;

public class FileOpResult extends FileItem {
    @SerializedName("_errno")
    public int errno;
    @SerializedName("_msg")
    public String msg;
    @SerializedName("_file_opt_id")
    public String fileOptId;

    public int getErrno() {
        return errno;
    }

    public String getMsg() {
        return msg;
    }

    public String getFileOptId() {
        return fileOptId;
    }
}
