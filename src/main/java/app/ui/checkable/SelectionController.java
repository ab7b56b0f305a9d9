/*
 * Contract for toggling selection mode, attaching a CheckableHost and changing pages.
 */
package app.ui.checkable;

public interface SelectionController {
    void setSelectionMode(boolean selecting);

    void attachHost(CheckableHost host);

    void detachHost();

    void scrollToPage(int page);
}
