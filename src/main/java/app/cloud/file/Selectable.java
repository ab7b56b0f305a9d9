/*
 * Lets list items carry a selected flag that callers set and read.
 */
package app.cloud.file;

public interface Selectable {
    void setSelected(boolean selected);

    boolean isSelected();
}
