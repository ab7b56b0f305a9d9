/*
 * Toolbar that keeps its title centred over the whole bar and enlarges the navigation button.
 * onFinishInflate reaches into the Toolbar superclass by reflection to fetch the internal title
 * view and navigation button, stores them in titleView and navButton, and adjusts their layout
 * params. On every layout the normal Toolbar pass runs first, and layoutTitle then moves the title
 * to the centre. A reflection failure is printed and leaves any field not yet set as null, and
 * with no title view the stock layout is kept.
 */
package app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.view.ViewCompat;
import androidx.core.view.MarginLayoutParamsCompat;

import app.util.ReflectUtil;

public class CenteredToolbar extends Toolbar
{
    /**
     * Set by reflection in onFinishInflate; null before that or when the lookup failed.
     */
    public TextView    titleView;
    public ImageView   navButton;

    public CenteredToolbar(@NonNull Context context) {
        super(context);
    }

    public CenteredToolbar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CenteredToolbar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void alignNavButton() {
        final int height = getHeight();
        final int paddingTop = getPaddingTop();
        final int navHeight = height - (paddingTop + getPaddingRight());

        Object params = navButton.getLayoutParams();

        int childTop = 0;
        int availableHeight = navHeight - childTop;
        if(params instanceof  MarginLayoutParams) {
            MarginLayoutParams marginLayoutParams = (MarginLayoutParams) params;

            availableHeight -= marginLayoutParams.topMargin + marginLayoutParams.bottomMargin;
        }
        int top = (availableHeight - navButton.getMeasuredHeight()) / 2;
    }

    /**
     * Centres the title inside the padding, without regard to the navigation button or menu.
     * Example: width 400, start and end padding 16, title measured 100 wide with no margins gives
     * an area of 368 and left = 16 + (368 - 100) / 2 = 150. The top is centred the same way
     * between top and bottom padding.
     */
    private void layoutTitle() {
        final int width = getWidth();
        final int height = getHeight();
        final int paddingLeft = ViewCompat.getPaddingStart(this);
        final int paddingRight = ViewCompat.getPaddingEnd(this);
        final int paddingTop = getPaddingTop();
        final int paddingBottom = getPaddingBottom();

        final int titleAreaWidth = width - (paddingLeft + paddingRight);
        final int titleAreaHeight = height - (paddingTop + paddingBottom);

        int childX = paddingLeft;
        int childY = paddingTop;
        Object params = titleView.getLayoutParams();
        int availableWidth = titleAreaWidth;
        int availableHeight = titleAreaHeight;
        if(params instanceof MarginLayoutParams) {
            MarginLayoutParams marginLayoutParams = (MarginLayoutParams)params;
            availableWidth -= (MarginLayoutParamsCompat.getMarginStart(marginLayoutParams) + MarginLayoutParamsCompat.getMarginEnd(marginLayoutParams));
            childX += marginLayoutParams.leftMargin;
            availableHeight -= (marginLayoutParams.topMargin + marginLayoutParams.bottomMargin);
        }
        int left = childX + (availableWidth - titleView.getMeasuredWidth()) / 2;
        int top = childY + (availableHeight - titleView.getMeasuredHeight()) / 2;
        titleView.layout(left, top, left + titleView.getMeasuredWidth(),
            top + titleView.getMeasuredHeight());
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // A non-empty title and content description make Toolbar create its title view and
        // navigation button, so the reflection below finds real views instead of null.
        setTitle(" ");
        setNavigationContentDescription(" ");

        // getClass().getSuperclass() is Toolbar only when the runtime class is CenteredToolbar
        // itself; a subclass would make these lookups search CenteredToolbar instead.
        try {
            // get title view
            ReflectUtil superReflect =
                ReflectUtil.ofClass(getClass().getSuperclass());
            ReflectUtil thisReflect = superReflect.bind(this);

            ReflectUtil titleViewGetter =
                thisReflect.method("getTitleTextView", new Class[0]);

            titleView = (TextView) titleViewGetter.invoke(new Object[0]);
            if(titleView != null) {
                ViewGroup.LayoutParams layoutParams = titleView.getLayoutParams();
                // The gravity field belongs to ActionBar.LayoutParams, the type Toolbar children
                // carry, so only then can the title be centred this way.
                if(layoutParams instanceof ActionBar.LayoutParams) {
                    ActionBar.LayoutParams toolbarLayoutParams =
                        (ActionBar.LayoutParams)layoutParams;
                    toolbarLayoutParams.gravity = Gravity.CENTER;
                }
            }

            navButton = (ImageView) thisReflect.field("mNavButtonView").get();

            if(navButton != null) {
                ViewGroup.LayoutParams layoutParams = navButton.getLayoutParams();

                // Makes the button a 48dp square converted to pixels by display density, e.g. 96
                // px at density 2.0; CENTER_INSIDE keeps the icon no larger than its own size.
                layoutParams.width = layoutParams.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                    this.getContext().getResources().getDisplayMetrics());

                navButton.setLayoutParams(layoutParams);
                navButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
        } catch (ReflectUtil.ReflectException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // The stock pass runs first so the title is measured and placed before layoutTitle moves
        // it.
        super.onLayout(changed, l, t, r, b);
        if(titleView != null) {
            layoutTitle();
        }
    }
}
