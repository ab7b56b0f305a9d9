/*
 * An ArrayList that also records, in a final dir flag fixed at construction, whether it holds
 * directories; toString adds that flag and the size before the elements.
 */
package app.cloud.file;

import java.util.ArrayList;

import common.util.StringUtils;

public class EntryList<T> extends ArrayList<T> {
    public final boolean dir;

    public EntryList(boolean dir) {
        this.dir = dir;
    }

    public boolean isDir() {
        return dir;
    }

    @Override
    public String toString() {
        return StringUtils.builder("EntryList{isDir=").append(dir).append(", size=").append(size()).append("} ")
                .append(super.toString()).toString();
    }
}
