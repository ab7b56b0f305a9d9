/*
 * A Gson target that maps the getCaptcha key to a CaptchaData field.
 */
package app.net.response;

import app.cloud.api.Payload;

import com.google.gson.annotations.SerializedName;

public class CaptchaResponse implements Payload<CaptchaResponse> {
    @SerializedName("getCaptcha")
    public CaptchaData captcha;

    public CaptchaData getCaptcha() {
        return captcha;
    }
}
