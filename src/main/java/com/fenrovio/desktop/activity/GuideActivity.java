/*
 * Shows a three-page full-screen introduction with a page indicator and leaves it when the user
 * swipes left on the last page. The pager's touch listener watches gestures only on the last page.
 * On a leftward, mostly horizontal swipe it starts PermissionActivity, passing a LoginActivity
 * intent as an extra, and finishes. The system UI visibility listener records in navigationVisible
 * whether the navigation bar has come back. The touch listener reads that flag, and it and the
 * scroll-state listener hide the system bars again.
 */
package com.fenrovio.desktop.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.util.Logger;
import app.util.StatusBarUtil;

import com.bumptech.glide.Glide;
import com.fenrovio.desktop.widget.indicator.CirclePageIndicator;
import com.halodesktop.cloud.R;

public class GuideActivity extends AppCompatActivity {
    public static final String LOG_TAG = GuideActivity.class.getSimpleName();
    /**
     * True while the navigation bar is shown; only the system UI visibility listener writes it,
     * and it is read on each touch down.
     */
    public boolean navigationVisible = false;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        StatusBarUtil.hideSystemUi(this);
        final ViewPager pager = (ViewPager) findViewById(R.id.viewpager_guide);
        final CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.pager_indicator);
        // Registered before setAdapter so that the adapter change setAdapter triggers binds the
        // indicator; removing the adapter unbinds it.
        pager.addOnAdapterChangeListener(new ViewPager.OnAdapterChangeListener() {
            @Override
            public void onAdapterChanged(@NonNull ViewPager viewPager, @Nullable androidx.viewpager.widget.PagerAdapter oldAdapter, @Nullable androidx.viewpager.widget.PagerAdapter newAdapter) {
                if (newAdapter != null) {
                    indicator.setViewPager(viewPager);
                } else {
                    indicator.setViewPager(null);
                }
            }
        });
        pager.setAdapter(new androidx.viewpager.widget.PagerAdapter() {
            @Override
            public int getCount() {
                // Fixed at three pages, so the touch listener treats position 2 as the last page.
                return 3;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View contentView = LayoutInflater.from(GuideActivity.this).inflate(R.layout.activity_guide_pager, container, false);
                container.addView(contentView);
                ImageView imgPager = (ImageView) contentView.findViewById(R.id.img_guide_pager);
                // Looks up the drawable by the 1-based page number, so position 0 loads page1;
                // when no such drawable exists the id is 0 and the page is left without an image.
                int id = getResources().getIdentifier(String.format("page%s", position + 1), "drawable", getPackageName());
                if (id != 0) {
                    Glide.with(imgPager).load(id).into(imgPager);
                }
                return contentView;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object obj) {
                // This holds because instantiateItem returns the inflated view itself as the page
                // key.
                return view == obj;
            }
        });
        pager.setOnTouchListener(new View.OnTouchListener() {
            private int downX;
            private int downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ViewPager pager = (ViewPager) v;
                int position = pager.getCurrentItem();
                System.out.println(position);
                // x and y are offsets from the last recorded down point; on a down event they
                // still hold the previous gesture's offsets, but that branch never reads them.
                final int action = event.getAction();
                float x = event.getX() - downX;
                float y = event.getY() - downY;
                final int touchslop = ViewConfiguration.get(v.getContext()).getScaledPagingTouchSlop();
                // On any page, a touch down while the navigation bar is visible hides the system
                // bars again.
                if (action == MotionEvent.ACTION_DOWN) {
                    if (navigationVisible) {
                        StatusBarUtil.hideSystemUi(GuideActivity.this);
                    }
                }
                if (position == pager.getAdapter().getCount() - 1) {
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            downX = (int) event.getX();
                            downY = (int) event.getY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            Logger.logLong(LOG_TAG, "move:[" + x + "," + y + "]");
                            break;
                        // Handles up and every other action, cancel included. Example: down at
                        // x=900, up at x=300 with y changed by 50 gives x=-600, absx 600 and absy
                        // 50; 600 is more than twice 50, so once past the paging touch slop the
                        // next screen opens. Any x of 0 or more, a rightward or zero swipe, does
                        // nothing.
                        default:
                            Logger.logLong(LOG_TAG, "up:[" + x + "," + y + "]");
                            float absx = Math.abs(x);
                            float absy = Math.abs(y);
                            if (x >= 0) {
                                break;
                            }
                            if (absx > absy * 2 && absx > touchslop) {
                                //跳转到登录界面
                                startActivity(new Intent(GuideActivity.this, PermissionActivity.class).
                                        putExtra("intent", new Intent(GuideActivity.this, LoginActivity.class)));
                                finish();
                            }
                            break;
                    }
                }
                // Returning false leaves every event to the ViewPager's own paging, so swipes on
                // earlier pages still turn pages.
                return false;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                // Hides the system bars again each time a page scroll settles.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    StatusBarUtil.hideSystemUi(GuideActivity.this);
                }
            }
        });
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                boolean hideNavigationBar = (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0;
                Logger.logLong(LOG_TAG, "hideNavigationBar : " + hideNavigationBar);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    boolean fullScreen = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
                    Logger.logLong(LOG_TAG, "hideStatusBar : " + fullScreen);
                }
                // Only the hide-navigation flag drives navigationVisible; the full-screen flag is
                // just logged.
                navigationVisible = !hideNavigationBar;
            }
        });
    }
}
