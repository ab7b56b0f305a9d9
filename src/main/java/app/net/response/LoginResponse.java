/*
 * A Gson target that maps the loginOrRegister key into its single LoginData field.
 */
package app.net.response;

import app.cloud.api.Payload;

import com.google.gson.annotations.SerializedName;

public class LoginResponse implements Payload<LoginResponse> {
    @SerializedName("loginOrRegister")
    public LoginData loginOrRegister;

    public LoginData getLoginOrRegister() {
        return loginOrRegister;
    }
}
