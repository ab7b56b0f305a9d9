/*
 * Collects membership, traffic, space and speed figures from one reply parsed by Gson. Nearly
 * every quantity is kept as a String, including the monthly and temporary download figures.
 * DownloadQuota, by contrast, maps the same month_down_total, month_down_used, tmp_down_total,
 * tmp_down_used and down_flow_withhold keys to longs, so callers must parse these strings
 * themselves. The end of membership arrives twice, as a Date and as a long. There are no setters.
 */
package app.cloud.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class VipInfo {

    /**
     * Kept as text rather than a number, like the space and traffic fields below.
     */
    @SerializedName("file_size")
    public String fileSize;

    @SerializedName("vip_level")
    public String vipLevel;

    @SerializedName("vip_level_name")
    public String vipLevelName;

    //        是否开启自动同步
    @SerializedName("sync_auto")
    public boolean syncAuto;

    //               vip到期时间日期
    @SerializedName("vip_end_day")
    public Date vipEndDay;

    //                        vip到期时间戳
    @SerializedName("vip_expire")
    public long vipExpire;

    /**
     * Also a string, so amounts are neither parsed nor rounded here.
     */
    @SerializedName("charge_money_total")
    public String chargeMoneyTotal;

    //                       每月下载总流量
    @SerializedName("month_down_total")
    public String monthDownTotal;

    //                     每月上传总流量
    @SerializedName("month_up_total")
    public String monthUpTotal;

    //                      每月下载已使用流量
    @SerializedName("month_down_used")
    public String monthDownUsed;

    //                        每月上传已使用流量
    @SerializedName("month_up_used")
    public String monthUpUsed;

    //                      临时下载总流量
    @SerializedName("tmp_down_total")
    public String tmpDownTotal;

    //                     临时下载已使用流量
    @SerializedName("tmp_down_used")
    public String tmpDownUsed;

    /**
     * The three space figures are strings and must be parsed before any comparison.
     */
    @SerializedName("basic_space")
    public String basicSpace;

    @SerializedName("used_space")
    public String usedSpace;

    @SerializedName("tmp_space")
    public String tmpSpace;

    /**
     * Same key as DownloadQuota.downFlowWithhold, held here as a string instead of a long.
     */
    @SerializedName("down_flow_withhold")
    public String downFlowWithhold;

//  上传限速
    @SerializedName("up_speed")
    public String upSpeed;

//  下载限速
    @SerializedName("down_speed")
    public String downSpeed;

    public String getFileSize() {
        return fileSize;
    }

    public Date getVipEndDay() {
        return vipEndDay;
    }

    public String getVipLevel() {
        return vipLevel;
    }

    public String getVipLevelName() {
        return vipLevelName;
    }

    public boolean isSyncAuto() {
        return syncAuto;
    }

    /**
     * A long, unlike most fields here, so it can be compared without parsing.
     */
    public long getVipExpire() {
        return vipExpire;
    }

    public String getBasicSpace() {
        return basicSpace;
    }

    public String getChargeMoneyTotal() {
        return chargeMoneyTotal;
    }

    public String getDownFlowWithhold() {
        return downFlowWithhold;
    }

    public String getDownSpeed() {
        return downSpeed;
    }

    public String getMonthDownTotal() {
        return monthDownTotal;
    }

    public String getMonthDownUsed() {
        return monthDownUsed;
    }

    public String getMonthUpTotal() {
        return monthUpTotal;
    }

    public String getMonthUpUsed() {
        return monthUpUsed;
    }

    public String getTmpDownTotal() {
        return tmpDownTotal;
    }

    public String getTmpDownUsed() {
        return tmpDownUsed;
    }

    public String getTmpSpace() {
        return tmpSpace;
    }

    public String getUpSpeed() {
        return upSpeed;
    }

    public String getUsedSpace() {
        return usedSpace;
    }


}
