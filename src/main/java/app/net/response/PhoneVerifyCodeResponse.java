/*
 * A Gson target that maps the getPhoneVerifyCode key into the phoneVerifyCode field, which drops
 * the get prefix.
 */
package app.net.response;

import app.cloud.api.Payload;

import com.google.gson.annotations.SerializedName;

public class PhoneVerifyCodeResponse implements Payload<PhoneVerifyCodeResponse> {
    @SerializedName("getPhoneVerifyCode")
    public PhoneVerifyCodeData phoneVerifyCode;

    public PhoneVerifyCodeData getPhoneVerifyCode() {
        return phoneVerifyCode;
    }
}
