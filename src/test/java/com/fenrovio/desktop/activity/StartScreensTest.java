/*
 * Drives the first-launch screens in Robolectric by building each activity and reading the intent
 * it starts with nextStarted. The splash's main looper is advanced three seconds so it starts the
 * guide. A drag past the guide's last page must start the permission screen, which carries the
 * login screen as its "intent" extra. The permission screen is then built directly with that extra
 * and given a denied result, then a granted one. The login screen is checked for its views and the
 * two link spans in its protocol text.
 */
package com.fenrovio.desktop.activity;

import static com.fenrovio.desktop.activity.AppTestSupport.app;
import static com.fenrovio.desktop.activity.AppTestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import app.widget.BrowserLinkSpan;

import com.halodesktop.cloud.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The first launch: splash, guide, permission screen and the login screen they lead to.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

    @Test
    public void firstLaunchShowsSplashThenGuideWhoseLastPageLeadsToLogin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(splash.findViewById(R.id.img_splash));
        // Advances the paused main looper's clock by 3000 ms, so any callback the splash posted
        // within that delay runs before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        Intent guideIntent = nextStarted();
        assertEquals(GuideActivity.class.getName(), guideIntent.getComponent().getClassName());
        // The splash finishes itself once it has started the guide.
        assertTrue(splash.isFinishing());

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, guideIntent).setup().get();
        ViewPager pager = guide.findViewById(R.id.viewpager_guide);
        // The pager's adapter and the circle indicator must agree on three pages.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, ((com.fenrovio.desktop.widget.indicator.CirclePageIndicator)
                guide.findViewById(R.id.pager_indicator)).getCount());
        // Index 2 is the last of the three pages, and no animation is used, so the drag that
        // follows pushes past the end rather than changing page.
        pager.setCurrentItem(2, false);
        long t = SystemClock.uptimeMillis();
        // All three events share downTime t and move left from x=600 to x=100 at y=500 over 100
        // ms, a 500 px leftward drag on the last page, which the test expects to open the
        // permission screen.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 500, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 300, 500, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 500, 0));
        Intent permission = nextStarted();
        assertEquals(PermissionActivity.class.getName(), permission.getComponent().getClassName());
        // The permission screen receives its follow-up screen as a parcelable Intent under the
        // "intent" key.
        Intent target = permission.getParcelableExtra("intent");
        assertEquals(LoginActivity.class.getName(), target.getComponent().getClassName());
    }

    @Test
    public void permissionScreenAsksThenStartsTargetOrPromptsSettings() {
        // Builds the same shape of intent the guide sends, so this screen can be tested without
        // going through the guide.
        Intent intent = new Intent(app(), PermissionActivity.class)
                .putExtra("intent", new Intent(app(), LoginActivity.class));
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
        // The dialog is taken before idling, and the idle then lets it show.
        Dialog dialog = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        // Clicking the dialog's grant button makes the activity request permissions, which the
        // shadow records for reading back.
        dialog.getWindow().findViewById(R.id.btn_grant_permission).performClick();
        String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(requested).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        // denied: the settings prompt shows
        int[] denied = new int[requested.length];
        // -1 is PackageManager.PERMISSION_DENIED, so every requested permission is reported
        // denied; the result handler is called directly with request code 1.
        java.util.Arrays.fill(denied, -1);
        activity.onRequestPermissionsResult(1, requested, denied);
        Dialog prompt = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prompt.isShowing());
        // The settings prompt reuses the btn_grant_permission id, and clicking it starts the
        // app-details settings screen for a result.
        prompt.getWindow().findViewById(R.id.btn_grant_permission).performClick();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // granted: the target starts and the screen finishes
        shadowOf(app()).grantPermissions(requested);
        // A new int array is all 0, which is PERMISSION_GRANTED, and this matches the permissions
        // granted on the line before.
        activity.onRequestPermissionsResult(1, requested, new int[requested.length]);
        Intent started = nextStarted(LoginActivity.class);
        assertNotNull(started);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginScreenHasItsViewsAndProtocolLinks() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        for (int id : new int[]{R.id.edit_username, R.id.edit_password, R.id.btn_get_verify_code,
                R.id.btn_login, R.id.check_protocol, R.id.web_container}) {
            assertNotNull(login.findViewById(id));
        }
        // protocolText is read as a field, and the cast holds only because its text was set with
        // spans.
        Spanned text = (Spanned) login.protocolText.getText();
        BrowserLinkSpan[] links = text.getSpans(0, text.length(), BrowserLinkSpan.class);
        // Exactly two BrowserLinkSpan are expected, and the text covered by the first must equal
        // the given literal.
        assertEquals(2, links.length);
        assertEquals("用户协议", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.btn_login).getVisibility());
    }
}
