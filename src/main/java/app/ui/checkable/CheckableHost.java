/*
 * Contract for an item holder exposing its entry, checked state and selection actions.
 */
package app.ui.checkable;

import app.cloud.file.FileEntry;

public interface CheckableHost {
    boolean isChecked();

    FileEntry getItem();

    void select();

    void deselect();

    void clearSelection();
}
