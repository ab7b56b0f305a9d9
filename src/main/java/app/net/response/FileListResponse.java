/*
 * A Gson target that maps the getFileList key into the fileList field.
 */
package app.net.response;

import app.cloud.api.Payload;

import com.google.gson.annotations.SerializedName;

public final class FileListResponse implements Payload<FileListResponse> {
    @SerializedName("getFileList")
    public FileListData fileList;

    public FileListData getFileList() {
        return fileList;
    }
}
