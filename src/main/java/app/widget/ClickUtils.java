/*
 * Wraps a click listener so rapid repeat clicks are dropped, timing each wrapper separately by
 * wall-clock time.
 */
package app.widget;

import android.view.View;

public class ClickUtils
{
    public static final int MIN_CLICK_INTERVAL = 300;

    public static View.OnClickListener debounce(final View.OnClickListener handler){
        return new DebouncedClickListener(handler);
    }

    public static final class DebouncedClickListener implements View.OnClickListener
    {
        public View.OnClickListener delegate    = null;
        public long                 lastClickTime = 0;

        public DebouncedClickListener(final View.OnClickListener handler){
            delegate = handler;
        }

        @Override
        public void onClick(final View v) {
            final long currentClickTime=System.currentTimeMillis();
            // Needs strictly more than 300 ms since the last accepted click, and dropped clicks do
            // not reset the clock. Example: accepted at 1000, dropped at 1200, accepted at 1301.
            if((currentClickTime -lastClickTime)>MIN_CLICK_INTERVAL){
                lastClickTime=currentClickTime;
                delegate.onClick(v);
            }
        }
    }
}
