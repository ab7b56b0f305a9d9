/*
 * A Gson target that maps the userLimit key into its single UserLimitData field.
 */
package app.net.response;

import app.cloud.api.Payload;

import com.google.gson.annotations.SerializedName;

public final class UserLimitResponse implements Payload<UserLimitResponse> {
    @SerializedName("userLimit")
    public UserLimitData userLimit;

    public UserLimitData getUserLimit() {
        return userLimit;
    }
}
