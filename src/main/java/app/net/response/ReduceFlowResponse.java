/*
 * A Gson target that maps the reduceUserDownLoadFlow key (note the capital L) into its single
 * ReduceFlowData field.
 */
package app.net.response;

import app.cloud.api.Payload;

import com.google.gson.annotations.SerializedName;

public class ReduceFlowResponse implements Payload<ReduceFlowResponse> {
    @SerializedName("reduceUserDownLoadFlow")
    public ReduceFlowData reduceUserDownLoadFlow;

    public ReduceFlowData getReduceUserDownLoadFlow() {
        return reduceUserDownLoadFlow;
    }
}
