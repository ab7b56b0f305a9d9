/*
 * Draws a white bar one page wide that follows the pager's scroll. setViewPager starts the bar at
 * the current page and subscribes to scroll callbacks. Each callback stores the page plus its
 * offset and asks for a redraw, and onDraw places the bar from that value.
 */
package com.fenrovio.desktop.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A bar under the page titles that follows the pager's scroll position.
 */
public class LoadManagerPageIndicator extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public ViewPager viewPager;
    public float position;

    public LoadManagerPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFFFFFFF);
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int page, float offset, int offsetPixels) {
                // This is a fractional page index. Page 1 scrolled halfway gives 1.5, and on a
                // 300-pixel view with 3 pages onDraw draws the bar from 150 to 250.
                position = page + offset;
                invalidate();
            }
        });
        position = pager.getCurrentItem();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
        // Without a pager, an adapter or any pages nothing is drawn, which also keeps the width
        // below from dividing by zero.
        if (count == 0) {
            return;
        }
        float width = getWidth() / (float) count;
        canvas.drawRect(position * width, 0, (position + 1) * width, getHeight(), paint);
    }
}
