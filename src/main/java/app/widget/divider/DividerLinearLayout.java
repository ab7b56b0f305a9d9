/*
 * LinearLayout that draws a divider drawable between its visible children, configured from a style
 * resource. Space is reserved during measurement: measureChildWithMargins writes the divider's
 * size into the leading margin of each child that gets one, and onDraw then paints the divider
 * into that gap. Both steps use hasDividerBeforeChild, so they agree on which children get a
 * divider. A vertical layout draws horizontal bars between rows, and a horizontal layout draws
 * vertical bars between columns.
 */
package app.widget.divider;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

public class DividerLinearLayout extends LinearLayout
{
    /**
     * The divider to show between items.
     */
    public Drawable            divider;
    /**
     * Intrinsic size of divider, or 0 when there is none; it serves both as the reserved margin
     * and as the bar's thickness.
     */
    public int                 dividerWidth;
    public int                 dividerHeight;
    public int                 dividerPadding;
    /**
     * Bit flags matching the SHOW_ constants; only the SHOW_MIDDLE bit is consulted.
     */
    public int                 showDividers;

    /**
     * The order here fixes the indices the constructor reads: 0 divider, 1 showDividers, 2
     * dividerPadding.
     */
    public static final int[]  DIVIDER_ATTRS =
    {
        android.R.attr.divider, android.R.attr.showDividers, android.R.attr.dividerPadding
    };

    /**
     * <p>Don't show any dividers.</p>
     */
    public static final int SHOW_NONE       = 0;

    /**
     * <p>Show a divider at the beginning of the group.</p>
     */
    public static final int SHOW_BEGINNING  = 1;

    /**
     * <p>Show dividers between each item in the group.</p>
     */
    public static final int SHOW_MIDDLE     = 2;

    public DividerLinearLayout(Context context, int defStyleRes) {
        super(context);
        // No AttributeSet is passed, so values come only from defStyleRes; without showDividers
        // the value is SHOW_NONE and no dividers appear.
        TypedArray a = context.obtainStyledAttributes(null, DIVIDER_ATTRS,
            0, defStyleRes);

        setDividerDrawable(a.getDrawable(0));
        dividerPadding = a.getDimensionPixelSize(2, 0);
        showDividers = a.getInteger(1, SHOW_NONE);
        a.recycle();
    }

    private void drawVerticalDividers(Canvas canvas) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child != null && child.getVisibility() != View.GONE) {
                if (hasDividerBeforeChild(i)) {
                    final LayoutParams lp =
                        (LayoutParams) child.getLayoutParams();
                    // The left edge minus the left margin is where the reserved gap starts, since
                    // that margin was set to dividerWidth during measurement.
                    final int left = child.getLeft() - lp.leftMargin;
                    drawVerticalDivider(canvas, left);
                }
            }
        }
        if (hasDividerBeforeChild(count)) {
            final int left;
            final View child = getChildAt(count - 1);
            if (child == null) {
                left = getWidth() - getPaddingRight() - dividerWidth;
            } else {
                left = child.getRight();
            }
            drawVerticalDivider(canvas, left);
        }
    }

    private void drawVerticalDivider(Canvas canvas, int left) {
        divider.setBounds(left, getPaddingTop() + dividerPadding, left + dividerWidth,
            getHeight() - getPaddingBottom() - dividerPadding);
        divider.draw(canvas);
    }

    @Override
    public void measureChildWithMargins(android.view.View child, int parentWidthMeasureSpec, int widthUsed,
                                        int parentHeightMeasureSpec, int heightUsed) {
        int index = indexOfChild(child);
        int orientation = getOrientation();
        final LayoutParams lp = (LayoutParams) child.getLayoutParams();

        // The child's own margin on that side is replaced, not added to.
        if(hasDividerBeforeChild(index)) {
            if (orientation == VERTICAL) {
                lp.topMargin = dividerHeight;
            } else {
                lp.leftMargin = dividerWidth;
            }
        }

        int count = getChildCount();
        if(index == count - 1 && hasDividerBeforeChild(count)) {
            if (orientation == VERTICAL) {
                lp.bottomMargin = dividerHeight;
            } else {
                lp.rightMargin = dividerWidth;
            }
        }

        super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
    }

    /**
     * Determines whether a divider should be drawn at the provided {@code childIndex}.
     */
    private boolean hasDividerBeforeChild(int childIndex) {
        // Example with children A (GONE), B, C and SHOW_MIDDLE set: index 1 gives false because
        // only A precedes it, and index 2 gives true because B is visible.
        if (childIndex == 0 || childIndex == getChildCount() ||
            (showDividers & SHOW_MIDDLE) == 0) {
            return false;
        }
        for (int i = childIndex - 1; i >= 0; i--) {
            if (getChildAt(i).getVisibility() != View.GONE) {
                return true;
            }
        }
        return false;
    }

    private void drawHorizontalDividers(Canvas canvas) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child != null && child.getVisibility() != View.GONE) {
                if (hasDividerBeforeChild(i)) {
                    final LayoutParams lp =
                        (LayoutParams) child.getLayoutParams();
                    // Example: a child top of 52 with a topMargin of 2 from a divider height of 2
                    // puts the bar at y 50 to 52, exactly in the gap.
                    final int top = child.getTop() - lp.topMargin;
                    drawHorizontalDivider(canvas, top);
                }
            }
        }

        if (hasDividerBeforeChild(count)) {
            final int bottom;
            final View child = getChildAt(count - 1);
            if (child == null) {
                bottom = getHeight() - getPaddingBottom() - dividerHeight;
            } else {
                bottom = child.getBottom();
            }
            drawHorizontalDivider(canvas, bottom);
        }
    }

    private void drawHorizontalDivider(Canvas canvas, int top) {
        // Example: width 300, no padding and dividerPadding 16 give a bar from x 16 to 284.
        divider.setBounds(getPaddingLeft() + dividerPadding, top, getWidth() - getPaddingRight() - dividerPadding,
            top + dividerHeight);
        divider.draw(canvas);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Children are drawn after onDraw, so they paint over any overlap with the bars.
        if (divider != null) {
            if (getOrientation() == VERTICAL) {
                drawHorizontalDividers(canvas);
            } else {
                drawVerticalDividers(canvas);
            }
        }
        super.onDraw(canvas);
    }

    @Override
    public void setDividerDrawable(Drawable divider) {
        if (divider == this.divider) {
            return;
        }
        this.divider = divider;
        if(divider != null) {
            dividerWidth = divider.getIntrinsicWidth();
            dividerHeight = divider.getIntrinsicHeight();
        } else {
            dividerWidth = 0;
            dividerHeight = 0;
        }

        // onDraw runs only while a divider exists, and a relayout is requested because the margins
        // reserved during measurement depend on the divider's size.
        setWillNotDraw(divider == null);
        requestLayout();
    }
}
