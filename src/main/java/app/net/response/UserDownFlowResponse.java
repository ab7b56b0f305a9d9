/*
 * A Gson target that maps the userDownFlowWithhold key into its single UserDownFlowData field,
 * which keeps the same name.
 */
package app.net.response;

import app.cloud.api.Payload;

import com.google.gson.annotations.SerializedName;

public class UserDownFlowResponse implements Payload<UserDownFlowResponse> {
    @SerializedName("userDownFlowWithhold")
    public UserDownFlowData userDownFlowWithhold;

    public UserDownFlowData getUserDownFlowWithhold() {
        return userDownFlowWithhold;
    }
}
