/*
 * Drives downloads end to end: the file list's dialogs and selection bar start them, then polling
 * waits for the local file's bytes and the download row's state. setUp gives every test a
 * logged-in user whose root holds folder A, which contains report.txt, and file big.bin. Each test
 * starts the main screen through startMain, which waits for those two rows. The tests also
 * exercise opening through FileProvider, replacing a changed file, server limits on large
 * downloads, and the download receiver's actions.
 */
package com.fenrovio.desktop.activity;

import static com.fenrovio.desktop.activity.AppTestSupport.app;
import static com.fenrovio.desktop.activity.AppTestSupport.click;
import static com.fenrovio.desktop.activity.AppTestSupport.create;
import static com.fenrovio.desktop.activity.AppTestSupport.handledBy;
import static com.fenrovio.desktop.activity.AppTestSupport.homeOf;
import static com.fenrovio.desktop.activity.AppTestSupport.item;
import static com.fenrovio.desktop.activity.AppTestSupport.laidOut;
import static com.fenrovio.desktop.activity.AppTestSupport.record;
import static com.fenrovio.desktop.activity.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import app.cloud.api.PanApiClient;
import app.cloud.file.DownloadTask;
import app.cloud.file.FileEntry;
import app.download.DownloadContract;
import app.download.DownloadManagerWrapper;
import app.util.DownloadUtils;
import app.util.SyncJson;

import com.fenrovio.desktop.downloads.provider.DownloadReceiver;
import com.fenrovio.desktop.downloads.provider.DownloadService;
import com.fenrovio.desktop.fragment.home.HomeFragment;
import com.google.gson.JsonObject;
import com.halodesktop.cloud.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;

import stubs.CloudApiStub;

/**
 * Downloads from the file list through the download provider and service, from the CDN stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private CloudApiStub server;
    private String uid;
    /**
     * The expected contents: report has 5000 bytes and big has 3000 bytes.
     */
    private final byte[] report = bytes(5000);
    private final byte[] big = bytes(3000);

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // Seeding with the size makes the bytes fixed for each size, so bytes(6000) always differs
        // from these two arrays.
        new Random(size).nextBytes(data);
        return data;
    }

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        uid = AppTestSupport.login(server, "13600136000").getAccount();
        // Names use a backslash as the folder separator, so A\report.txt lies inside folder A.
        create(server, "A", null);
        create(server, "A\\report.txt", report);
        create(server, "big.bin", big);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopServer(server);
    }

    private HomeFragment startMain() throws Exception {
        // setup runs the activity through create, start and resume.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeFragment home = homeOf(main);
        // The root shows A and big.bin, and refreshing must also have ended so the rows are final.
        waitFor(() -> home.adapter.getItems().size() == 2 && !home.swipeRefresh.isRefreshing());
        return home;
    }

    private static AlertDialog tap(HomeFragment home, String name) {
        // The latest dialog is taken to be the one this tap opened; tapping a folder opens it
        // instead, as the first test does with A.
        home.itemListener.onItemClick(item(home, name));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private File local(String name) {
        return DownloadUtils.getDownloadFile(name, uid);
    }

    private void waitForContent(String name, byte[] content) throws Exception {
        // Waits for the exact bytes, not only the file's existence, so a partly written file does
        // not pass.
        waitFor(() -> local(name).exists() && java.util.Arrays.equals(content, Files.readAllBytes(local(name).toPath())));
    }

    private DownloadTask row(String title) {
        try (Cursor cursor = DownloadManagerWrapper.getInstance().query(new DownloadManagerWrapper.DownloadQuery()
                .filterByUid(uid).setSelection("title='" + title + "'"))) {
            // Returns null when no row matches the uid and title.
            return cursor.moveToFirst() ? new DownloadTask().fromCursor(cursor) : null;
        }
    }

    @Test
    public void downloadsOneFileOpensItAndReplacesItWhenChanged() throws Exception {
        HomeFragment home = startMain();
        home.itemListener.onItemClick(item(home, "A"));
        // Inside A, only report.txt is listed.
        waitFor(() -> home.adapter.getItems().size() == 1);

        AlertDialog dialog = tap(home, "report.txt");
        // The neutral button opens the file, so it stays disabled until a local copy exists.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForContent("A\\report.txt", report);
        // A backslash name maps to folders under the user's uid in the public Downloads directory.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "海螺云桌面/" + uid + "/A/report.txt"), local("A\\report.txt"));
        // The file can be complete before its row is marked successful, so the row is awaited
        // separately.
        waitFor(() -> row("A\\report.txt") != null && row("A\\report.txt").isSuccessful());

        // open: no viewer says so, a viewer gets a FileProvider URI
        dialog = tap(home, "report.txt");
        assertTrue(dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no app able to view the file, opening shows a toast instead of starting anything.
        assertEquals(app().getString(R.string.file_can_not_open), ShadowToast.getTextOfLatestToast());
        Intent view = new Intent(Intent.ACTION_VIEW).setData(
                FileProvider.getUriForFile(app(), "com.halodesktop.cloud.file", local("A\\report.txt")));
        handledBy(view);
        tap(home, "report.txt").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app()).getNextStartedActivity();
        // The started viewer intent must carry the FileProvider URI for that authority and file.
        assertEquals(view.getData(), started.getData());

        // unchanged: already there
        tap(home, "report.txt").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Downloading again while the local file still matches only shows the toast asserted here.
        assertEquals("文件已经存在！", ShadowToast.getTextOfLatestToast());

        // changed on the server: the new content replaces the old download
        byte[] changed = bytes(6000);
        // Uploading other.txt yields a real storage URL and hash for the new bytes.
        create(server, "other.txt", changed);
        FileEntry newer = new FileEntry();
        JsonObject other = record(server, uid, "other.txt");
        JsonObject record = record(server, uid, "A\\report.txt");
        // Keeps report's fid, name and operation time but takes other.txt's hash, URL and size, so
        // the server now reports 6000 bytes of changed content for A\report.txt.
        newer.setFid(record.get("fid").getAsLong());
        newer.setName("A\\report.txt");
        newer.setOpTime(record.get("op_tm").getAsString());
        newer.setMd5(other.get("md5").getAsString());
        newer.setSize(changed.length);
        newer.setUrl(other.get("url").getAsString());
        PanApiClient.getInstance().operateFileObjectJson(SyncJson.toModifyJson(Collections.singletonList(newer))).toBlocking().first();
        home.navigationCallback.clearSelection();
        // The row's size becoming 6000 shows the list was reloaded from the server.
        waitFor(() -> item(home, "report.txt").getSize() == changed.length);
        tap(home, "report.txt").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForContent("A\\report.txt", changed);
    }

    @Test
    public void downloadsSelectedFilesAndFoldersRecursively() throws Exception {
        HomeFragment home = startMain();
        // Layout creates the first two rows, A and big.bin, so their checkboxes exist.
        laidOut(home.recyclerView);
        for (int i = 0; i < 2; i++) {
            ((CheckBox) home.recyclerView.getChildAt(i).findViewById(R.id.checkbox_item)).setChecked(true);
        }
        // Goes through click so the button's debounce does not swallow the tap.
        click(home.controlBar.findViewById(R.id.btn_download));
        waitFor(() -> !home.selectionMode);
        // The folder's contents arrive through the selection too, so folders are downloaded
        // recursively.
        waitForContent("A\\report.txt", report);
        waitForContent("big.bin", big);
    }

    @Test
    public void withholdsLargeFilesAndFailsWhenRefused() throws Exception {
        // big.bin's 3000 bytes equal this threshold.
        server.maxFileDownWithhold = 3000;
        HomeFragment home = startMain();
        // Waits until some user setting has been stored before starting the download.
        waitFor(() -> app().getSharedPreferences("halo_user_config", 0).getAll().size() > 0);
        tap(home, "big.bin").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForContent("big.bin", big);
        // The server recorded 3000 bytes withheld for this user.
        assertEquals(Long.valueOf(3000), server.withheld.get(uid));

        // With the limit at 3500, the 4000-byte file below must be refused.
        server.withholdLimit = 3500;
        create(server, "huge.bin", bytes(4000));
        home.navigationCallback.clearSelection();
        // Three rows: A, big.bin and huge.bin.
        waitFor(() -> home.adapter.getItems().size() == 3);
        tap(home, "huge.bin").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The refusal leaves the row both failed and cancelled, and no local file is written.
        waitFor(() -> row("huge.bin") != null && row("huge.bin").isFailed());
        assertTrue(row("huge.bin").isCancelled());
        assertFalse(local("huge.bin").exists());
    }

    @Test
    public void receiverStartsServiceOpensListsAndHides() throws Exception {
        HomeFragment home = startMain();
        tap(home, "big.bin").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The completed download gives the receiver a row to act on below.
        waitForContent("big.bin", big);
        DownloadReceiver receiver = new DownloadReceiver();
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MEDIA_MOUNTED,
                "android.intent.action.DOWNLOAD_WAKEUP"}) {
            receiver.onReceive(app(), new Intent(action));
            // Each action must start DownloadService, and reading the queue consumes the start so
            // the next loop round checks its own.
            assertEquals(DownloadService.class.getName(),
                    shadowOf(app()).getNextStartedService().getComponent().getClassName());
        }
        long id = row("big.bin").getDownloadId();
        android.net.Uri uri = ContentUris.withAppendedId(DownloadContract.DownloadUris.CONTENT_URI, id);
        // The row's URI goes with the open action, and the receiver starts a content-scheme view
        // intent for it.
        receiver.onReceive(app(), new Intent("android.intent.action.DOWNLOAD_OPEN", uri));
        Intent open = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content", open.getData().getScheme());

        receiver.onReceive(app(), new Intent("android.intent.action.DOWNLOAD_LIST", uri));
        // The list action is checked through the most recent broadcast.
        Intent clicked = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
        assertEquals("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED", clicked.getAction());

        // hide turns a finished row shown with its completion notice (visibility 1) invisible
        android.content.ContentValues shown = new android.content.ContentValues();
        shown.put("visibility", 1);
        app().getContentResolver().update(uri, shown, null, null);
        receiver.onReceive(app(), new Intent("android.intent.action.DOWNLOAD_HIDE", uri));
        try (Cursor cursor = app().getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(0, cursor.getInt(cursor.getColumnIndexOrThrow("visibility")));
        }
        // A download-complete broadcast must have been sent at some point; if none was, get()
        // throws and the test fails.
        assertEquals(DownloadManager.ACTION_DOWNLOAD_COMPLETE, shadowOf(app()).getBroadcastIntents().stream()
                .filter(i -> DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(i.getAction())).findFirst().get().getAction());
    }
}
