/*
 * A Gson target that maps the globalConfig key into its single GlobalConfigData field.
 */
package app.net.response;

import app.cloud.api.Payload;

import com.google.gson.annotations.SerializedName;

public class GlobalConfigResponse implements Payload<GlobalConfigResponse> {
    @SerializedName("globalConfig")
    public GlobalConfigData globalConfig;

    public GlobalConfigData getGlobalConfig() {
        return globalConfig;
    }
}
