/*
 * Shows the user's profile: avatar, nickname, VIP badge, VIP end date, storage use and download
 * quota. onViewCreated binds the views, then onActivityCreated fills the name and avatar from the
 * UserInfo cached in PrefsManager and fetches VipInfo through PanApiClient. The map step saves the
 * VipInfo on the io scheduler, and onNext renders it on the main thread. Size fields arrive as
 * strings, which parseSize turns into longs and the static helpers add up before formatting.
 */
package app.ui.usercenter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.cloud.api.LogObserver;
import app.cloud.api.PanApiClient;
import app.cloud.model.UserInfo;
import app.cloud.model.VipInfo;
import app.ui.BaseFragment;
import app.web.charge.ChargeFragment;
import app.util.FileSizeFormatter;
import app.util.PrefsManager;
import app.util.ProgressBarUtil;
import app.widget.ClickUtils;

import com.bumptech.glide.Glide;
import com.fenrovio.desktop.fragment.AppCompatFragmentActivity;
import com.halodesktop.cloud.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class UserCenterFragment extends BaseFragment {

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance through this
     * ThreadLocal. The pattern gives year, month and day, each followed by its Chinese unit
     * character.
     */
    public static final ThreadLocal<SimpleDateFormat> dateFormatHolder
            = new ThreadLocal<SimpleDateFormat>() {
        @Override
        public SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
        }
    };

    public ImageView avatarView;
    public ImageView vipLevelView;
    public TextView nameView;
    public TextView deadlineView;
    public ProgressBar spaceRemainProgress;
    public TextView spaceRemainView;
    public ProgressBar dataDownloadProgress;
    public TextView dataDownloadView;
    public Button chargeButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_center, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The subscriber in onActivityCreated reads these fields, so this binding must happen
        // first.
        avatarView = (ImageView) findViewById(R.id.img_user_avatar);
        vipLevelView = (ImageView) findViewById(R.id.img_user_vip_lvl);
        nameView = (TextView) findViewById(R.id.text_user_name);
        deadlineView = (TextView) findViewById(R.id.text_vip_deadline);
        spaceRemainProgress = (ProgressBar) findViewById(R.id.progress_vip_space_remain);
        spaceRemainView = (TextView) findViewById(R.id.text_vip_space_remain);
        dataDownloadProgress = (ProgressBar) findViewById(R.id.progress_vip_data_download);
        dataDownloadView = (TextView) findViewById(R.id.text_vip_data_download);
        chargeButton = (Button) findViewById(R.id.btn_charge_in);

        getToolbar().setTitle("个人中心");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UserInfo userInfo = PrefsManager.getInstance().getUser();
        String nickName = userInfo.getNickname();
        String logoUrl = userInfo.getLogo();

        // Shows the placeholder avatar until the logo URL loads, then shows the logo cropped to a
        // circle.
        Glide.with(avatarView).load(logoUrl)
                .placeholder(R.drawable.ic_user_avatar_default).circleCrop().into(avatarView);

        nameView.setText(nickName);

        chargeButton.setOnClickListener(ClickUtils.debounce(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppCompatFragmentActivity.startFragment(v.getContext(), ChargeFragment.class, null);
            }
        }));

        // subscribeOn(io) puts this map step on a background thread. It saves the VipInfo only
        // while the fragment is still attached, then passes it through unchanged.
        PanApiClient.getInstance().getUserLimit().map(new Func1<VipInfo, VipInfo>() {
            @Override
            public VipInfo call(VipInfo vipInfo) {
                if (getContext() != null) {
                    PrefsManager.getInstance().saveUserLimit(vipInfo);
                }
                return vipInfo;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LogObserver<VipInfo>() {
                    @Override
                    public void onNext(VipInfo vipInfo) {
                        Context context = getContext();
                        // The response can arrive after the fragment has detached. Returning here
                        // avoids getString and view updates without a context.
                        if (context == null) return;
                        Date vipEndDate = vipInfo.getVipEndDay();
                        // A missing end date, or one not after now, clears the deadline text; only
                        // a future date is formatted.
                        if (vipEndDate == null || !vipEndDate.after(new Date())) {
                            deadlineView.setText(null);
                        } else {
                            SimpleDateFormat format = getDateFormat().get();
                            String endTime = format.format(vipEndDate);
                            deadlineView.setText(
                                    getString(R.string.format_vip_deadline, endTime));
                        }
                        // The total is basic plus temporary space. Example: "1000" and "500" give
                        // 1500.
                        long totalSpace = getTotalSpace(vipInfo);
                        long usedSpace = parseSize(vipInfo.getUsedSpace());
                        ProgressBarUtil.updateProgress(spaceRemainProgress, totalSpace, usedSpace);
                        spaceRemainView.setText(
                                getString(R.string.format_space_remain, formatSize(context, usedSpace)
                                        , formatSize(context, totalSpace))
                        );
                        // The quota total and the amount used are built from different fields; see
                        // getDownloadTotal and getDownloadUsed.
                        long maxDownload = getDownloadTotal(vipInfo);
                        long usedDownload = getDownloadUsed(vipInfo);
                        ProgressBarUtil.updateProgress(dataDownloadProgress, maxDownload, usedDownload);
                        dataDownloadView.setText(
                                getString(R.string.format_download_remain,
                                        formatSize(context, usedDownload), formatSize(context,
                                                maxDownload))
                        );

                        String vipLevel = vipInfo.getVipLevel();
                        // "none", "gift", "normal" and any unknown level all show the normal
                        // badge; only "gold" and "plus" have their own images.
                        if ("none".equals(vipLevel) || "gift".equals(vipLevel)
                                || "normal".equals(vipLevel)) {
                            vipLevelView
                                    .setImageResource(R.drawable.ic_vip_lvl_normal);
                        } else if ("gold".equals(vipLevel)) {
                            vipLevelView
                                    .setImageResource(R.drawable.ic_vip_lvl_gold);
                        } else if ("plus".equals(vipLevel)) {
                            vipLevelView
                                    .setImageResource(R.drawable.ic_vip_lvl_plus);
                        } else {
                            vipLevelView
                                    .setImageResource(R.drawable.ic_vip_lvl_normal);
                        }
                    }
                });
    }

    /**
     * Long.valueOf throws NumberFormatException for null, empty or non-numeric text such as "1.5".
     * The result is unboxed to a primitive long.
     */
    public static long parseSize(String str) {
        return Long.valueOf(str);
    }

    /**
     * Adds monthly used, temporary used and withheld download flow. Example: "100", "20" and "5"
     * give 125.
     */
    public static long getDownloadUsed(VipInfo vipInfo) {
        long downloadUsed = parseSize(vipInfo.getMonthDownUsed());
        downloadUsed += parseSize(vipInfo.getTmpDownUsed());
        downloadUsed += parseSize(vipInfo.getDownFlowWithhold());
        return downloadUsed;
    }

    /**
     * Adds the monthly and temporary allowances, leaving out the withheld amount. Example: "1000"
     * and "200" give 1200.
     */
    public static long getDownloadTotal(VipInfo vipInfo) {
        long downloadTotal = parseSize(vipInfo.getMonthDownTotal());
        downloadTotal += parseSize(vipInfo.getTmpDownTotal());
        return downloadTotal;
    }

    /**
     * Either field failing to parse throws before anything is added.
     */
    public static long getTotalSpace(VipInfo vipInfo) {
        String basicSpace = vipInfo.getBasicSpace();
        String tmpSpace = vipInfo.getTmpSpace();

        long totalSpace = parseSize(basicSpace);
        totalSpace += parseSize(tmpSpace);
        return totalSpace;
    }

    /**
     * Delegates to formatByteSize, which passes the context and size to FileSizeFormatter.
     */
    public static String formatSize(Context context, long size) {
        return formatByteSize(context, size);
    }

    public static String formatByteSize(Context context, long byteSize) {
        return FileSizeFormatter.formatFileSize(context, byteSize);
    }

    /**
     * Returns the shared ThreadLocal; callers call get() to obtain the current thread's formatter.
     */
    public static ThreadLocal<SimpleDateFormat> getDateFormat() {
        return dateFormatHolder;
    }
}
