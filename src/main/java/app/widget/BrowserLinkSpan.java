/*
 * Opens the span's URL on click, steering the view intent toward a preinstalled system app that
 * can handle it, and otherwise toward this app itself. onClick builds the intent, lists the
 * matching activities once, and runs selectPackage over that list with two filters in turn. Each
 * pass pins the intent to the first match and stops. If neither pass matches, the intent stays
 * unpinned and the system resolves it, and a missing handler is logged rather than thrown.
 */
package app.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcel;
import android.provider.Browser;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.View;

import androidx.annotation.NonNull;

import app.util.Logger;

import java.util.List;

public class BrowserLinkSpan extends URLSpan
{
    public static final String TAG = BrowserLinkSpan.class.getSimpleName();

    public BrowserLinkSpan(@NonNull Parcel src) {
        super(src);
    }

    public BrowserLinkSpan(String url) {
        super(url);
    }

    /**
     * Walks infos in the order given and pins intent to the first entry whose application passes
     * appFilter. Entries lacking activity or application info are skipped, and when none passes,
     * the intent is left untouched.
     */
    private void selectPackage(Intent intent, List<ResolveInfo> infos, AppFilter appFilter) {
        for(ResolveInfo resolveInfo : infos) {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            if(activityInfo == null) {
                continue;
            }
            ApplicationInfo applicationInfo = activityInfo.applicationInfo;
            if(applicationInfo == null) {
                continue;
            }
            if(appFilter.accept(applicationInfo)) {
                intent.setPackage(applicationInfo.packageName);
                break;
            }
        }
    }

    @Override
    public void onClick(View widget) {
        Uri uri = Uri.parse(getURL());
        final Context context = widget.getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Tags the intent with this app's package name, the extra a browser reads to tell which
        // app sent the link.
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());

        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);

        selectPackage(intent, resolveInfos, new AppFilter() {
            @Override
            public boolean accept(ApplicationInfo applicationInfo) {
                return (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            }
        });
        // Only reached when no system app was found among the handlers; this app is then chosen if
        // it can handle the URL itself.
        if(TextUtils.isEmpty(intent.getPackage())) {
            selectPackage(intent, resolveInfos, new AppFilter() {
                @Override
                public boolean accept(ApplicationInfo applicationInfo) {
                    return applicationInfo.packageName.equals(context.getPackageName());
                }
            });
        }

        try {
            context.startActivity(intent);
        } catch(ActivityNotFoundException ex) {
            Logger.logWarning(TAG, "Actvity was not found for intent, " + intent.toString());
        }
    }

    public interface AppFilter {
        boolean accept(ApplicationInfo applicationInfo);
    }
}
