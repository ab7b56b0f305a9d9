/*
 * Draws a thin translucent line below RecyclerView rows. It reserves the line's height as a bottom
 * offset on every item and paints it from a fixed left inset to the parent's right padding edge.
 * Whether the last attached row also gets a line is chosen at construction.
 */
package app.ui.checkable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * When false, onDraw skips the last attached child.
     */
    public boolean drawLast = false;
    public Paint paint;
    public int dividerHeight;
    public int leftInset;

    public DividerItemDecoration(Context context) {
        this(context, false);
    }

    public DividerItemDecoration(Context context, boolean drawLast) {
        paint = new Paint();
        paint.setColor(0x1F000000);

        // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so dividerHeight is 1dp converted to pixels, for
        // example 3 px at density 3.
        int value = 1;
        int type = 1;
        float dip = (float) value;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        dividerHeight = (int) TypedValue.applyDimension(type, dip, metrics);
        // dividers start 72dp from the left edge
        leftInset = (int) TypedValue.applyDimension(1, 72, context.getResources().getDisplayMetrics());

        this.drawLast = drawLast;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Every row gets room for a divider below it, including the last, even when drawLast
        // leaves that space unpainted.
        outRect.bottom = dividerHeight;
    }

    @Override
    public void onDraw(@NonNull Canvas c, RecyclerView parent, @NonNull RecyclerView.State state) {
        int childCount = parent.getChildCount();
        int start = parent.getPaddingLeft();
        int end = parent.getWidth() - parent.getPaddingRight();

        // This counts attached child views, not adapter items. For example, 6 visible children
        // with drawLast false give 5 dividers.
        childCount = this.drawLast ? childCount : childCount - 1;
        for (int i = 0; i < childCount; i++) {
            View view = parent.getChildAt(i);
            // The left edge uses leftInset rather than the parent's left padding.
            c.drawRect(
                    this.leftInset,
                    view.getBottom(),
                    end,
                    view.getBottom() + dividerHeight,
                    paint);
        }
    }
}
