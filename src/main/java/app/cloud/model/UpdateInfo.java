/*
 * Describes an available update as Gson reads it: package, version name and code, md5, description
 * text, download url, size and a type number. Nothing here compares versions or checks the
 * checksum.
 */
package app.cloud.model;

import com.google.gson.annotations.SerializedName;

public class UpdateInfo {

    /**
     * The JSON key is package, a Java keyword, so the field takes another name.
     */
    @SerializedName("package")
    public String packageName;

    @SerializedName("version_name")
    public String versionName;

    @SerializedName("version_code")
    public int versionCode;

    @SerializedName("md5")
    public String md5;

    @SerializedName("content")
    public String content;

    @SerializedName("url")
    public String url;

    /**
     * Held as an int, so values above 2,147,483,647 do not fit.
     */
    @SerializedName("filesize")
    public int fileSize;

    @SerializedName("type")
    public int type;

    public String getContent() {
        return content;
    }

    public String getMd5() {
        return md5;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getFileSize() {
        return fileSize;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }
}
