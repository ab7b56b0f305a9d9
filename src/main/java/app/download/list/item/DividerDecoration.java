/*
 * Draws a thin horizontal line under every row of a RecyclerView except the two section title
 * rows. getItemOffsets reserves a strip below each such row and onDraw paints a rectangle into
 * that same strip, so both must apply the same view-type test; the view type is the layout
 * resource id the adapter returns.
 */
package app.download.list.item;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.halodesktop.cloud.R;

public class DividerDecoration extends RecyclerView.ItemDecoration {

    public int dividerHeight;
    public int dividerInset;
    public Paint dividerPaint;

    public DividerDecoration(Context context) {
        dividerPaint = new Paint();
        // setColor takes an ARGB value, so the 0x1F high byte is the alpha and the black line is
        // mostly transparent.
        dividerPaint.setColor(0x1F000000);

        // Converts dp to pixels and truncates; at a density of 3.0 the line is 3 px tall and the
        // 72 dp inset is 216 px.
        dividerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                context.getResources().getDisplayMetrics());

        dividerInset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72,
                context.getResources().getDisplayMetrics());
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int viewAdapterPosition = parent.getChildAdapterPosition(view);
        RecyclerView.Adapter adapter = parent.getAdapter();
        // With no adapter set, the type falls back to 0, which matches neither title, so the row
        // still gets a gap.
        int viewType = adapter != null ? adapter.getItemViewType(viewAdapterPosition) : 0;
        if (viewType != R.layout.layout_item_loading_title
                && viewType != R.layout.layout_loaded_title) {
            outRect.bottom = dividerHeight;
        }
    }

    @Override
    public void onDraw(@NonNull Canvas c, RecyclerView parent, @NonNull RecyclerView.State state) {
        int childCount = parent.getChildCount();
        parent.getPaddingLeft();
        // The line starts at a fixed inset from the parent's left edge and runs to the inner edge
        // of the right padding.
        int dividerLeft = dividerInset;
        int dividerRight = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            // The top sits on the child's bottom edge, inside the gap getItemOffsets added, so the
            // line does not cover row content.
            float dividerTop = child.getBottom();
            float dividerBottom = child.getBottom() + dividerHeight;
            int viewAdapterPosition = parent.getChildAdapterPosition(child);
            RecyclerView.Adapter adapter = parent.getAdapter();
            int viewType = adapter != null ? adapter.getItemViewType(viewAdapterPosition) : 0;
            if (viewType != R.layout.layout_item_loading_title
                    && viewType != R.layout.layout_loaded_title) {
                c.drawRect(dividerLeft, dividerTop, dividerRight, dividerBottom, dividerPaint);
            }
        }
    }
}
