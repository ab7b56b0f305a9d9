/*
 * A Gson target that maps the getSTS key into the sts field.
 */
package app.net.response;

import app.cloud.api.Payload;

import com.google.gson.annotations.SerializedName;

public final class StsResponse implements Payload<StsResponse> {
    @SerializedName("getSTS")
    public StsData sts;

    public StsData getSts() {
        return sts;
    }
}
