/*
 * Hosts a two-page pager of download and upload lists under a toolbar whose two title views act as
 * tabs. Swiping between pages fades the titles, and tapping a title jumps to its page unless
 * selection mode is on. Selection changes arrive through onSelectionChanged, which records the
 * mode in selecting, stops pager swiping and animates the navigation icon's progress. The title
 * click listeners also check selecting, so selection mode blocks both swipes and title taps. pager
 * and navIcon are assigned in onViewCreated.
 */
package app.ui.home;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentPagerAdapter;

import app.drawable.DrawerArrowDrawable;
import app.ui.BaseFragment;
import app.download.list.task.DownloadListFragment;
import app.download.list.item.FileListAdapter;
import app.ui.upload.UploadListFragment;
import app.widget.ViewHolder;

import com.fenrovio.desktop.widget.LoadManagerPageIndicator;
import com.fenrovio.desktop.widget.ScrollableViewPager;
import com.halodesktop.cloud.R;

import java.util.ArrayList;
import java.util.Random;

public class HomeFragment extends BaseFragment implements FileListAdapter.SelectionListener {
    public LoadManagerPageIndicator pageIndicator;
    public ScrollableViewPager pager;
    public TextView downloadTitle;
    public TextView uploadTitle;
    public DrawerArrowDrawable navIcon;

    /**
     * A fixed two-row adapter of numbered, colored TextViews.
     */
    public RecyclerView.Adapter sampleAdapter = new RecyclerView.Adapter() {
        @Override
        public int getItemCount() {
            return 2;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            TextView view = (TextView) holder.itemView;
            // Seeding with the position gives each row the same color on every bind.
            // nextInt(Integer.MAX_VALUE) never sets the top bit, so the alpha byte is at most 0x7F
            // and the color is at most about half opaque.
            Random random = new Random(position);
            view.setBackgroundColor(random.nextInt(Integer.MAX_VALUE));
            view.setText(String.valueOf(position));
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            view.setGravity(Gravity.CENTER);
            return new ViewHolder<>(view);
        }
    };
    /**
     * True while selection mode is on; the title click listeners read it.
     */
    public boolean selecting = false;

    /**
     * With reverse set, progress runs from 1 to 0; otherwise it runs from 0 to 1.
     */
    private ValueAnimator createAnimator(boolean reverse) {
        return reverse ?
                ValueAnimator.ofFloat(1f, 0f) :
                ValueAnimator.ofFloat(0f, 1f);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onSelectionChanged(boolean selectionMode) {
        this.selecting = selectionMode;
        // Swiping between pages stays disabled for as long as selection mode lasts.
        pager.setScrollable(!selectionMode);

        androidx.appcompat.app.ActionBar bar = getSupportActionBar();
        if (bar != null) {
            // The action bar is shown on every mode change, in either direction.
            bar.show();
        }
        // Entering selection mode animates from 1 to 0 and leaving it animates from 0 back to 1,
        // matching the initial progress of 1 set in onViewCreated.
        ValueAnimator animator = createAnimator(selectionMode);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animator was built with ofFloat, so the animated value is a Float.
                float progress = (float) animation.getAnimatedValue();
                if (navIcon != null) {
                    navIcon.setProgress(progress);
                }
            }
        });
        animator.setDuration(300);
        animator.start();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        androidx.appcompat.app.ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            // Hides the action bar's own title; the page titles come from the layout's two
            // TextViews.
            supportActionBar.setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment take part in the host's options menu callbacks.
        this.setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_load_container, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        navIcon = new DrawerArrowDrawable(view.getContext());
        // Starts at 1, the value the animator ends on when selection mode is left.
        navIcon.setProgress(1f);
        navIcon.setColor(Color.parseColor("#FFFFFF"));

        getToolbar().setNavigationIcon(navIcon);

        downloadTitle = (TextView) findViewById(R.id.text_title_download_toolbar);
        downloadTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!selecting) {
                    // Page index 0 is the download list, following the order of pages in the
                    // adapter below.
                    pager.setCurrentItem(0, true);
                }
            }
        });

        uploadTitle = (TextView) findViewById(R.id.text_title_upload_toolbar);
        uploadTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!selecting) {
                    pager.setCurrentItem(1, true);
                }
            }
        });

        // The title listeners read this field when clicked, not when they are created.
        pager = (ScrollableViewPager) findViewById(R.id.view_pager_container);

        pageIndicator = (LoadManagerPageIndicator) findViewById(R.id.pager_indicator);
        pageIndicator.setViewPager(pager);

        // fade the two toolbar titles while swiping between pages
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);

                // With two pages, position 0 covers the whole swipe. Offset 0 gives download 1 and
                // upload 0.7, offset 0.5 gives both 0.85, and an offset near 1 gives download 0.7
                // and upload 1.
                if (position == 0) {
                    downloadTitle.setAlpha(1f - 0.3f * positionOffset);
                    uploadTitle.setAlpha(0.7f + 0.3f * positionOffset);
                } else {
                    // On the last page the offset is 0, so upload is 1 and download is 0.7.
                    downloadTitle.setAlpha(0.7f);
                    uploadTitle.setAlpha(1f - 0.3f * positionOffset);
                }
            }
        });
        pager.setAdapter(
                new FragmentPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                    // The order sets the page indices the title listeners use: 0 for downloads, 1
                    // for uploads.
                    public final ArrayList<Class<?>> pages = new ArrayList<>();

                    {
                        this.pages.add(DownloadListFragment.class);
                        this.pages.add(UploadListFragment.class);
                    }

                    @Override
                    public int getCount() {
                        return this.pages.size();
                    }

                    @NonNull
                    @Override
                    public Fragment getItem(int position) {
                        Context context = requireContext();
                        // The pager calls this only when it has no fragment stored for the
                        // position; instantiate builds the page through its public no-argument
                        // constructor.
                        return Fragment.instantiate(context, this.pages.get(position).getName());
                    }
                });
    }
}
