/*
 * Holds one page of a file listing parsed by Gson: the items, their count, a max_tm marker string
 * and an is_end flag; list stays null if the reply lacks that key.
 */
package app.cloud.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public final class FileListPage {
    @SerializedName("max_tm")
    public String maxTime;
    @SerializedName("count")
    public int count;
    @SerializedName("is_end")
    public boolean isEnd;
    @SerializedName("list")
    public ArrayList<FileItem> list;

    public int getCount() {
        return count;
    }

    public ArrayList<FileItem> getList() {
        return list;
    }

    public String getMaxTime() {
        return maxTime;
    }

    public boolean isEnd() {
        return isEnd;
    }
}
