/*
 * A Gson target that maps the checkToken key into its single CheckTokenData field.
 */
package app.net.response;

import app.cloud.api.Payload;

import com.google.gson.annotations.SerializedName;

public class CheckTokenResponse implements Payload<CheckTokenResponse> {
    @SerializedName("checkToken")
    public CheckTokenData checkToken;

    public CheckTokenData getCheckToken() {
        return checkToken;
    }
}
