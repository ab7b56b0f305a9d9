/*
 * A Gson target whose single field reads the cancelDownLoadFlowWithhold key (note the capital L)
 * into CancelDownloadFlowData.
 */
package app.net.response;

import app.cloud.api.Payload;

import com.google.gson.annotations.SerializedName;

public class CancelDownloadFlowResponse implements Payload<CancelDownloadFlowResponse> {
    @SerializedName("cancelDownLoadFlowWithhold")
    public CancelDownloadFlowData cancelDownloadFlowWithhold;

    public CancelDownloadFlowData getCancelDownloadFlowWithhold() {
        return cancelDownloadFlowWithhold;
    }
}
