/*
 * Opens the drawer's user centre, about and setting screens from MainActivity, hosts the charge
 * page directly and drives OssUploader. Each test runs against a CloudApiStub with one logged-in
 * user and one 2048-byte file, a.bin. fromDrawer fires a drawer item and returns the fragment that
 * AppTestSupport.hostedScreen reports. The tests then act on that fragment's fields and check
 * toasts, dialogs, started intents and the stub's storage. Intents that Robolectric only records
 * are inspected or fed back by hand.
 */
package com.fenrovio.desktop.activity;

import static com.fenrovio.desktop.activity.AppTestSupport.app;
import static com.fenrovio.desktop.activity.AppTestSupport.click;
import static com.fenrovio.desktop.activity.AppTestSupport.handledBy;
import static com.fenrovio.desktop.activity.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.about.AboutFragment;
import app.cloud.api.LogObserver;
import app.cloud.api.PanApiClient;
import app.cloud.model.OssConfig;
import app.oss.OssUploader;
import app.ui.setting.DownloadPathSettingFragment;
import app.ui.usercenter.UserCenterFragment;
import app.util.DownloadUtils;
import app.util.FileSizeFormatter;
import app.util.PrefsManager;
import app.web.charge.ChargeFragment;

import com.fenrovio.desktop.fragment.AppCompatFragmentActivity;
import com.google.gson.JsonObject;
import com.halodesktop.cloud.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import stubs.CloudApiStub;
import stubs.ObjectStorageStub;

/**
 * The screens of the drawer and the charge page: user centre, charge, about and update, the
 * download-path setting, and the OssUploader helper.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreScreensTest {
    private CloudApiStub server;
    private String uid;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        uid = AppTestSupport.login(server, "13400134000").getAccount();
        // a.bin is used only by name, for the download-file check at the end of the path test.
        AppTestSupport.create(server, "a.bin", new byte[2048]);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopServer(server);
    }

    /** Opens a drawer entry of the main screen and hosts the screen it asks for. */
    private static Fragment fromDrawer(int item) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        com.google.android.material.navigation.NavigationView nav = main.findViewById(R.id.nav_view);
        // performIdentifierAction runs the menu item as if it were tapped.
        nav.getMenu().performIdentifierAction(item, 0);
        return AppTestSupport.hostedScreen();
    }

    @Test
    public void userCentreShowsLimitsAndOpensCharge() throws Exception {
        UserCenterFragment centre = (UserCenterFragment) fromDrawer(R.id.menu_mine);
        // The remaining-space text fills in only after the limits arrive, so its first text marks
        // the screen as loaded.
        waitFor(() -> centre.spaceRemainView.getText().length() > 0);
        assertEquals(PrefsManager.getInstance().getUser().getNickname(), centre.nameView.getText().toString());
        // the level ends in the stand-in's 30 days: the deadline line shows that date
        assertTrue(centre.deadlineView.isShown());
        // The expected date is now plus 30 days, 30 × 24 × 3600 × 1000 = 2,592,000,000 ms, in the
        // locale's date format.
        assertEquals("会员到期：" + new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000)),
                centre.deadlineView.getText().toString());
        // 10L << 30 is 10 GiB and 5L << 30 is 5 GiB. Formatted the way the screen formats sizes,
        // they end the two texts.
        assertTrue(centre.spaceRemainView.getText().toString().endsWith(FileSizeFormatter.formatFileSize(app(), 10L << 30)));
        assertTrue(centre.dataDownloadView.getText().toString().endsWith(FileSizeFormatter.formatFileSize(app(), 5L << 30)));
        // The progress bar has a max of 10000 steps.
        assertEquals(10000, centre.spaceRemainProgress.getMax());
        assertEquals(R.drawable.ic_vip_lvl_gold, shadowOf(centre.vipLevelView.getDrawable()).getCreatedFromResId());

        click(centre.chargeButton);
        Intent charge = shadowOf(app()).getNextStartedActivity();
        // Charge opens the generic fragment host, naming ChargeFragment in the fragment extra.
        assertEquals(ChargeFragment.class.getName(), charge.getStringExtra("fragment"));

        // an ended VIP shows no deadline
        server.vipDays = -3;
        UserCenterFragment again = (UserCenterFragment) fromDrawer(R.id.menu_mine);
        waitFor(() -> again.spaceRemainView.getText().length() > 0);
        // The deadline text is empty rather than a past date.
        assertEquals("", again.deadlineView.getText().toString());
    }

    @Test
    public void chargePageBridgesAndPayLinks() throws Exception {
        // Hosts ChargeFragment the same way the charge button asks for it.
        Intent intent = new Intent(app(), AppCompatFragmentActivity.class).putExtra("fragment", ChargeFragment.class.getName());
        ActivityController<AppCompatFragmentActivity> screen = Robolectric.buildActivity(AppCompatFragmentActivity.class, intent).setup();
        // The fragment is found by the container id the host uses, android.R.id.content + 1.
        ChargeFragment charge = (ChargeFragment) screen.get().getSupportFragmentManager().findFragmentById(android.R.id.content + 1);
        WebView web = charge.webView;
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://"));
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // The page title the chrome client receives becomes the screen's title.
        charge.chromeClient.onReceivedTitle(web, "会员充值");
        assertEquals("会员充值", charge.titleView.getText().toString());

        // The bridge registered under JS_BRIDGE_NAME is called here as the page's script would
        // call it.
        ChargeFragment.WebBridge bridge = (ChargeFragment.WebBridge) shadowOf(web).getJavascriptInterface(ChargeFragment.JS_BRIDGE_NAME);
        JSONObject info = new JSONObject(bridge.getUserInfo());
        assertEquals(uid, info.getString("uid"));
        assertFalse(info.getString("mid").isEmpty());
        // isInstall is true for the app's own package and false for an unknown one.
        assertTrue(bridge.isInstall(app().getPackageName()));
        assertFalse(bridge.isInstall("no.such.app"));

        // With no handler for the weixin scheme, the link is not opened and a toast reports it.
        charge.webClient.shouldOverrideUrlLoading(web, "weixin://wap/pay?x=1");
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());
        Intent alipay = new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startapp?x=1"));
        // handledBy gives the alipays intent a handler, so the link is handed off.
        // shouldOverrideUrlLoading returns true, and the started intent carries the same URI.
        handledBy(alipay);
        assertTrue(charge.webClient.shouldOverrideUrlLoading(web, "alipays://platformapi/startapp?x=1"));
        assertEquals(alipay.getData(), shadowOf(app()).getNextStartedActivity().getData());

        // Pausing and resuming makes the page run its resiliency() script.
        screen.pause().resume();
        assertEquals("javascript:resiliency();", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aboutChecksUpdateDownloadsAndInstalls() throws Exception {
        AboutFragment about = (AboutFragment) fromDrawer(R.id.menu_about);
        // The stub has no release yet, so the check reports no update.
        click(about.requireView().findViewById(R.id.layout_check_update));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app().getString(R.string.text_no_update), ShadowToast.getTextOfLatestToast());

        JsonObject release = new JsonObject();
        release.addProperty("package", app().getPackageName());
        release.addProperty("version_name", "9.9");
        release.addProperty("version_code", 999);
        release.addProperty("content", "更快的同步");
        // The release url points at the stub's object storage.
        release.addProperty("url", server.storage.endpoint() + "/halo-bucket/release.apk");
        server.release = release;
        click(about.requireView().findViewById(R.id.layout_check_update));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message.contains("v9.9") && message.contains("更快的同步"));
        // The neutral button starts an activity with the release url as its data.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(release.get("url").getAsString(), shadowOf(app()).getNextStartedActivity().getDataString());

        // the system's manager numbers downloads from 1; Robolectric's starts at 0
        DownloadManager manager = (DownloadManager) app().getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        // Comes after a comment: the dummy request takes id 0, so the app's download gets id 1,
        // the id the completion broadcast below carries.
        manager.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/other")));
        click(about.requireView().findViewById(R.id.layout_check_update));
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Two requests in all: the dummy, and the app's request for the release url.
        assertEquals(2, shadowOf(manager).getRequestCount());
        assertEquals(Uri.parse(release.get("url").getAsString()), shadowOf(shadowOf(manager).getRequest(1)).getUri());
        // The dialog stays showing while the download runs.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // as on a device, a receiver registered by the activity hears the completion with the activity as context
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L);
        // Every receiver registered for download completion gets the broadcast directly, with the
        // activity as its context.
        for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper : shadowOf(app()).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                wrapper.getBroadcastReceiver().onReceive(about.requireActivity(), complete);
            }
        }
        Intent install = shadowOf(app()).getNextStartedActivity();
        // Completion starts an installer intent for an APK served through a content URI.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());

        click(about.requireView().findViewById(R.id.layout_home_page));
        // The home-page item opens the URL stored in the home_page string.
        assertEquals(app().getString(R.string.home_page), shadowOf(app()).getNextStartedActivity().getDataString());

        // the user leaves before the check answers: the answer is dropped
        ShadowLog.clear();
        Thread.sleep(1100);
        about.requireView().findViewById(R.id.layout_check_update).performClick();
        // commitNow removes the fragment at once, before the check can answer.
        about.getParentFragmentManager().beginTransaction().remove(about).commitNow();
        // runFor gives the late answer time to arrive.
        AppTestSupport.runFor(1000);
        // Nothing logged under LogObserver.TAG may carry a throwable, so the late answer must have
        // been dropped without error.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(LogObserver.TAG)) {
            assertNull(item.throwable);
        }
    }

    @Test
    public void downloadPathIsPickedSavedAndUsed() throws Exception {
        DownloadPathSettingFragment setting = (DownloadPathSettingFragment) fromDrawer(R.id.menu_setting);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Before any pick, the hint shows the public Downloads folder.
        assertEquals(downloads.getAbsolutePath(), setting.pathHintView.getText().toString());
        // Registers a handler for the tree picker so the tap can start it.
        handledBy(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addCategory(Intent.CATEGORY_DEFAULT));
        Activity host = setting.requireActivity();
        String tree = "content://com.android.externalstorage.documents/tree/";
        // Pairs each tree URI with the path it should resolve to. home:notes becomes notes under
        // Documents, and 1234-5678:Dl becomes /storage/1234-5678/Dl. raw:/sdcard/Halo becomes
        // /sdcard/Halo, the downloads tree becomes public Downloads, and primary:Movies becomes
        // Movies under external storage.
        Object[][] picks = {
                {tree + Uri.encode("home:notes"), new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "notes").getAbsolutePath()},
                {tree + Uri.encode("1234-5678:Dl"), "/storage/1234-5678/Dl"},
                {"content://com.android.providers.downloads.documents/tree/" + Uri.encode("raw:/sdcard/Halo"), "/sdcard/Halo"},
                {"content://com.android.providers.downloads.documents/tree/downloads", downloads.getAbsolutePath()},
                {tree + Uri.encode("primary:Movies"), new File(Environment.getExternalStorageDirectory(), "Movies").getAbsolutePath()},
        };
        for (Object[] pick : picks) {
            click(setting.requireView().findViewById(R.id.layout_download_path));
            Intent asked = shadowOf(host).getNextStartedActivityForResult().intent;
            // The picked URI is fed back as the picker's result. Both the hint and the saved path
            // must then match the expected path.
            shadowOf(host).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.parse((String) pick[0])));
            assertEquals(pick[1], setting.pathHintView.getText().toString());
            assertEquals(pick[1], PrefsManager.getInstance().getDownloadPath());
        }
        // The last pick, Movies, becomes the base for downloads. Files go under a fixed app
        // folder, then the uid, then the file name.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Movies/海螺云桌面/" + uid + "/a.bin"),
                DownloadUtils.getDownloadFile("a.bin", uid));

        // A tree from an unknown provider fails with the toast checked below.
        click(setting.requireView().findViewById(R.id.layout_download_path));
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://some.other/tree/x")));
        assertEquals("设置目录失败，使用默认下载目录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ossUploaderUploadsAndDownloadsInsideItsFolder() throws Exception {
        // The stub's STS credentials build the uploader.
        OssConfig sts = PanApiClient.getInstance().getSts().toBlocking().first();
        OssUploader uploader = OssUploader.create(app(), sts.getEndpoint(), sts.getCredentials().getAccessKeyId(),
                sts.getCredentials().getAccessKeySecret(), sts.getCredentials().getSecurityToken());
        // Uploads a 50000-byte random file under misc/local.bin.
        File file = UploadTest.randomFile("local.bin", 50000);
        uploader.upload(file, ObjectStorageStub.BUCKET, "misc/local.bin");
        waitFor(() -> server.storage.get("misc/local.bin") != null);
        assertArrayEquals(Files.readAllBytes(file.toPath()), server.storage.get("misc/local.bin"));

        // The backslash in the local name becomes a folder, so sub\copy.bin lands at
        // HaloCloud/sub/copy.bin.
        uploader.download(ObjectStorageStub.BUCKET, "misc/local.bin", "sub\\copy.bin");
        File copy = new File(app().getExternalFilesDir("HaloCloud"), "sub/copy.bin");
        waitFor(() -> copy.exists() && copy.length() == 50000);
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(copy.toPath()));

        // A local name starting with ..\ must not create escaped.bin in the parent of HaloCloud.
        // Half a second is allowed for any write to happen.
        uploader.download(ObjectStorageStub.BUCKET, "misc/local.bin", "..\\escaped.bin");
        Thread.sleep(500);
        assertFalse(new File(app().getExternalFilesDir("HaloCloud").getParentFile(), "escaped.bin").exists());
    }
}
