/*
 * Walks the login screen's phone, captcha, code and agreement checks through to MainActivity. It
 * also checks that SplashActivity routes on the saved token, and that MainActivity's drawer shows
 * the saved user and logs out. Each test gets a fresh CloudApiStub. loginSaved puts a logged-in
 * user in place without the screen, so the later tests skip the login UI.
 */
package com.fenrovio.desktop.activity;

import static com.fenrovio.desktop.activity.AppTestSupport.app;
import static com.fenrovio.desktop.activity.AppTestSupport.click;
import static com.fenrovio.desktop.activity.AppTestSupport.nextStarted;
import static com.fenrovio.desktop.activity.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.navigation.Navigation;

import app.cloud.api.PanApiClient;
import app.cloud.model.UserInfo;
import app.util.PrefsManager;
import app.util.TokenBroadcasts;

import com.google.android.material.navigation.NavigationView;
import com.halodesktop.cloud.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.CloudApiStub;

/**
 * Login against the cloud stand-in, the splash's token check, the main screen and log out.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    private static final String PHONE = "13800138000";
    private CloudApiStub server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopServer(server);
    }

    private UserInfo loginSaved() {
        return AppTestSupport.login(server, PHONE);
    }

    @Test
    public void userLogsInWithIssuedCodeAfterWrongOneAndEmptyFields() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Tapping login with every field empty puts an error on the username field first.
        click(login.loginButton);
        assertNotNull(login.usernameEdit.getError());

        login.usernameEdit.setText(PHONE);
        // Entering a phone number enables the code button.
        assertTrue(login.verifyCodeButton.isEnabled());
        // the captcha page comes over https, and no countdown starts before it has loaded
        String page = shadowOf(login.webView).getLastLoadedUrl();
        // The captcha page is loaded over https.
        assertTrue(page.startsWith("https://"));
        click(login.verifyCodeButton);
        // Before onPageFinished the tap has no effect, so the button stays enabled.
        assertTrue(login.verifyCodeButton.isEnabled());
        shadowOf(login.webView).getWebViewClient().onPageFinished(login.webView, page);
        click(login.verifyCodeButton);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the page has loaded, the tap starts the countdown: the button is disabled and its
        // label ends in s.
        assertFalse(login.verifyCodeButton.isEnabled());
        assertTrue(login.verifyCodeButton.getText().toString().endsWith("s"));

        // an empty captcha answer is refused with errno 1018, shown on the page
        login.new JsBridge().sendNvc("");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // No code is issued for the refused answer.
        assertNull(server.issuedCodes.get(PHONE));
        login.new JsBridge().sendNvc("nvc-answer");
        // A non-empty answer makes the stub issue a code for the phone.
        waitFor(() -> server.issuedCodes.get(PHONE) != null);

        click(login.loginButton);
        // With the username filled in, the error moves to the empty code field.
        assertNotNull(login.passwordEdit.getError());
        // Always a wrong code: 111111 if the stub issued 000000, otherwise 000000.
        login.passwordEdit.setText("000000".equals(server.issuedCodes.get(PHONE)) ? "111111" : "000000");
        // The agreement box is checked so that only the code can fail.
        login.protocolCheckBox.setChecked(true);
        click(login.loginButton);
        // Idling the looper, sleeping half a second of real time and idling again lets a reply
        // that arrives in real time be handled before the screen is checked to still be open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(login.isFinishing());

        // The issued code finishes the screen and starts MainActivity.
        login.passwordEdit.setText(server.issuedCodes.get(PHONE));
        click(login.loginButton);
        waitFor(login::isFinishing);
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        UserInfo saved = PrefsManager.getInstance().getUser();
        assertNotNull(saved.getToken());
        // The saved token is also the token the API client now holds.
        assertEquals(saved.getToken(), PanApiClient.getInstance().token);
        assertEquals("gold", PrefsManager.getInstance().getUserLimit().getVipLevel());
    }

    @Test
    public void splashWithValidTokenOpensMainElseLogin() throws Exception {
        // Puts a valid saved login in place.
        loginSaved();
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        // The splash starts an activity whose intent extra carries the real target.
        Intent target = nextStarted().getParcelableExtra("intent");
        assertEquals(MainActivity.class.getName(), target.getComponent().getClassName());

        // A token the stub never issued sends the splash to login.
        PanApiClient.getInstance().setToken("not-issued");
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        target = nextStarted().getParcelableExtra("intent");
        assertEquals(LoginActivity.class.getName(), target.getComponent().getClassName());
    }

    @Test
    public void mainScreenShowsSavedUserAndLogsOut() throws Exception {
        UserInfo user = loginSaved();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The drawer header shows the saved nickname and the small gold VIP badge.
        assertEquals(user.getNickname(), ((TextView) nav.getHeaderView(0).findViewById(R.id.text_user_name)).getText().toString());
        ImageView vip = nav.getHeaderView(0).findViewById(R.id.image_user_vip);
        assertEquals(R.drawable.ic_vip_lvl_gold_small, shadowOf(vip.getDrawable()).getCreatedFromResId());
        assertNotNull(nav.findViewById(R.id.menu_logout));
        for (int id : new int[]{R.id.menu_mine, R.id.menu_about, R.id.menu_setting}) {
            assertNotNull(nav.getMenu().findItem(id));
        }
        // The home destination is current when the screen starts.
        assertEquals(R.id.nav_home, Navigation.findNavController(main, R.id.nav_host_fragment).getCurrentDestination().getId());
        assertNotNull(main.toolbar.getMenu().findItem(R.id.action_download));

        // the token broadcast reaches HaloApplication's receiver
        TokenBroadcasts.sendTokenBroadcast(main, user);
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver copies the account into the client's userId.
        assertEquals(user.getAccount(), PanApiClient.getInstance().userId);

        // Logging out clears the token in both the saved user and the client. It also starts login
        // with FLAG_ACTIVITY_CLEAR_TASK, which empties the task's back stack.
        main.findViewById(R.id.menu_logout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(PrefsManager.getInstance().getUser().getToken());
        assertNull(PanApiClient.getInstance().token);
        Intent started = nextStarted(LoginActivity.class);
        assertNotNull(started);
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
