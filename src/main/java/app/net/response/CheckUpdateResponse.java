/*
 * A Gson target that maps the checkUpdate key into its single CheckUpdateData field.
 */
package app.net.response;

import app.cloud.api.Payload;

import com.google.gson.annotations.SerializedName;

public class CheckUpdateResponse implements Payload<CheckUpdateResponse> {
    @SerializedName("checkUpdate")
    public CheckUpdateData checkUpdate;

    public CheckUpdateData getCheckUpdate() {
        return checkUpdate;
    }
}
