/*
 * Holds a level and a validity flag; the false and -1 defaults stay when the parsed reply omits
 * these keys.
 */
package app.cloud.model;

import com.google.gson.annotations.SerializedName;

public class LevelInfo {

    @SerializedName("valid")
    public boolean valid = false;
    @SerializedName("level")
    public int level = -1;

    public int getLevel() {
        return level;
    }

    public boolean isValid() {
        return valid;
    }
}
