/*
 * One type carrying long-click, checked-change and click callbacks for a row.
 */
package app.download.list.item;

import android.view.View;
import android.widget.CompoundButton;

public interface ItemInteractionListener
        extends View.OnLongClickListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {
}
