/*
 * Holds the envelope every cloud API method returns, filled by Gson; PanApiClient treats errno 0
 * as success and raises ServerException otherwise.
 */
package app.cloud.api;

import com.google.gson.annotations.SerializedName;

/**
 * The reply of one API method: errno 0 means success and data holds the result.
 */
public class DataResponse<T> {
    @SerializedName("errno")
    public int errno;
    @SerializedName("msg")
    public String msg;
    @SerializedName("data")
    public T data;

    public int getErrno() {
        return errno;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
