/*
 * Holds a user's token, nickname, logo, level and account as Gson reads them; the getters only
 * return these fields, and nothing here stores or refreshes the token.
 */
package app.cloud.model;

import com.google.gson.annotations.SerializedName;

public class UserInfo {
    @SerializedName("token")
    public String token;
    @SerializedName("nickname")
    public String nickname;
    @SerializedName("logo")
    public String logo;
    @SerializedName("level")
    public int level;
    @SerializedName("account")
    public String account;

    public int getLevel() {
        return level;
    }

    public String getLogo() {
        return logo;
    }

    public String getNickname() {
        return nickname;
    }

    public String getToken() {
        return token;
    }

    public String getAccount() {
        return account;
    }
}
