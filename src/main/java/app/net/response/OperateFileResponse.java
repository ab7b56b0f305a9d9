/*
 * A Gson target that maps the operateFileObject key, whose data is a FileOpResult list, into one
 * field.
 */
package app.net.response;

import app.cloud.api.Payload;

import com.google.gson.annotations.SerializedName;

public final class OperateFileResponse implements Payload<OperateFileResponse> {
    @SerializedName("operateFileObject")
    public OperateFileData operateFileObject;

    public OperateFileData getOperateFileObject() {
        return operateFileObject;
    }
}
