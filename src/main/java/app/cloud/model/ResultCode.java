/*
 * Wraps a single integer result field parsed from a reply.
 */
package app.cloud.model;

import com.google.gson.annotations.SerializedName;

public class ResultCode {
    @SerializedName("result")
    public int result;

    public int getResult() {
        return result;
    }
}
