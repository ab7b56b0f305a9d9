/*
 * Maps a download-quota JSON reply, through Gson annotations, onto public long fields: monthly and
 * temporary totals and used amounts, a withheld download figure and a result flag. The getters
 * only read these fields. Nothing is derived or checked, so the units are whatever the reply uses.
 */
package app.cloud.model;

import com.google.gson.annotations.SerializedName;

public class DownloadQuota {

    @SerializedName("result")
    public boolean result;

    @SerializedName("month_down_total")
    public long monthDownTotal;

    @SerializedName("month_down_used")
    public long monthDownUsed;

    @SerializedName("tmp_down_total")
    public long tmpDownTotal;

    @SerializedName("tmp_down_used")
    public long tmpDownUsed;

    @SerializedName("down_flow_withhold")
    public long downFlowWithhold;

    public long getDownFlowWithhold() {
        return downFlowWithhold;
    }

    public long getMonthDownTotal() {
        return monthDownTotal;
    }

    public long getMonthDownUsed() {
        return monthDownUsed;
    }

    public long getTmpDownTotal() {
        return tmpDownTotal;
    }

    public long getTmpDownUsed() {
        return tmpDownUsed;
    }

    public boolean isResult() {
        return result;
    }
}
