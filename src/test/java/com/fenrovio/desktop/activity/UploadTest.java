/*
 * Tests that picking files uploads them to storage and registers them with the cloud API, all
 * against a local CloudApiStub. Uploads start either from TransferManager.enqueue or from a click
 * on a MainActivity floating menu button. pick reads back the GET_CONTENT intent that click
 * starts, and receiveResult feeds it a URI. waitFor then polls the server for a record under the
 * expected path, and assertStored compares its size, hash, storage URL and bytes with the local
 * file. TransferScreenTest also uses the static helpers randomFile and assertStored.
 */
package com.fenrovio.desktop.activity;

import static com.fenrovio.desktop.activity.AppTestSupport.app;
import static com.fenrovio.desktop.activity.AppTestSupport.click;
import static com.fenrovio.desktop.activity.AppTestSupport.create;
import static com.fenrovio.desktop.activity.AppTestSupport.handledBy;
import static com.fenrovio.desktop.activity.AppTestSupport.homeOf;
import static com.fenrovio.desktop.activity.AppTestSupport.nextStarted;
import static com.fenrovio.desktop.activity.AppTestSupport.openTransferScreen;
import static com.fenrovio.desktop.activity.AppTestSupport.page;
import static com.fenrovio.desktop.activity.AppTestSupport.record;
import static com.fenrovio.desktop.activity.AppTestSupport.row;
import static com.fenrovio.desktop.activity.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.provider.DocumentsContract;

import androidx.core.content.FileProvider;

import app.cloud.api.PanApiClient;
import app.cloud.file.DownloadTask;
import app.cloud.file.FileEntry;
import app.download.list.item.FileListFragment;
import app.transfer.TransferManager;
import app.upload.task2.UploadContract;
import app.util.PrefsManager;
import app.util.ProcessUtils;
import app.util.TokenBroadcasts;

import com.fenrovio.desktop.fragment.home.HomeFragment;
import com.fenrovio.desktop.xxhash.XXHash;
import com.google.gson.JsonObject;
import com.halodesktop.cloud.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

import stubs.CloudApiStub;

/**
 * Picking files on the main screen uploads them to the object-storage stand-in and registers them
 * with the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private CloudApiStub server;
    private String uid;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        // The openable all-types GET_CONTENT intent is passed to handledBy before each test, ahead
        // of any pick.
        handledBy(new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"));
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopServer(server);
    }

    /**
     * The generator is seeded with the size, so equal sizes give equal bytes; waiting.bin and
     * notes, both 1000 bytes, hold identical content. The file is written in the app's files
     * directory and replaces any file of the same name.
     */
    static File randomFile(String name, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        File file = new File(app().getFilesDir(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * The record's "md5" field is compared with the file's XXHash, not an MD5. The url must start
     * with the bucket prefix followed by "/upload/" and the uid. Stripping that prefix gives the
     * key under which storage holds the exact file bytes.
     */
    static void assertStored(CloudApiStub server, String uid, String name, File file) throws Exception {
        JsonObject record = record(server, uid, name);
        assertEquals(file.length(), record.get("size").getAsLong());
        assertEquals(XXHash.xxhash(file.getAbsolutePath()), record.get("md5").getAsString());
        String url = record.get("url").getAsString();
        assertTrue(url.startsWith("halo-bucket//upload/" + uid + "/"));
        assertArrayEquals(Files.readAllBytes(file.toPath()), server.storage.get(url.substring("halo-bucket//".length())));
    }

    /**
     * Clicks the button, then takes the next activity started for a result. It checks that this is
     * a GET_CONTENT pick and returns its intent, so a result can be delivered against it.
     */
    private static Intent pick(MainActivity main, int button) {
        click(main.findViewById(button));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        return started.intent;
    }

    @Test
    public void picksUploadAndRegistersFilesInTheFolderShown() throws Exception {
        uid = AppTestSupport.login(server, "13700137000").getAccount();
        // Created with no data, then opened as a folder further down, which is why later names
        // start with "A.1\\".
        create(server, "A.1", null);
        // offline, an upload waiting for a retry is not started
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the device counts as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        File waiting = randomFile("waiting.bin", 1000);
        long id = TransferManager.getInstance().enqueue(new TransferManager.TransferRequest(waiting.getAbsolutePath())
                .setTitle("waiting.bin").setDestinationDir(""));
        // The new row is moved straight to STATUS_WAITING_RETRY through the content resolver, as
        // if an earlier try had failed.
        ContentValues retry = new ContentValues();
        retry.put(UploadContract.Columns.COLUMN_STATUS, UploadContract.Columns.STATUS_WAITING_RETRY);
        app().getContentResolver().update(ContentUris.withAppendedId(UploadContract.Columns.CONTENT_URI, id), retry, null, null);
        AppTestSupport.startUploadProcess();
        AppTestSupport.runFor(2000);
        // After two seconds offline, the upload process has left the row in waiting-retry.
        assertEquals(UploadContract.Columns.STATUS_WAITING_RETRY, AppTestSupport.statusOf(id));
        // online again, the user resumes it
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The test expects this control call on the row's id to resume it, once the network is
        // back.
        TransferManager.getInstance().setControl(0, new long[]{id});
        waitFor(() -> record(server, uid, "waiting.bin") != null);
        assertStored(server, uid, "waiting.bin", waiting);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeFragment home = homeOf(main);
        waitFor(() -> home.adapter.getItems().stream().anyMatch(entry -> "A.1".equals(entry.getPath())));
        // The picture, video, music and other buttons each send exactly one MIME type, in this
        // order; the doc button sends a list that includes PDF.
        int[] buttons = {R.id.fab_menu_pic, R.id.fab_menu_video, R.id.fab_menu_music, R.id.fab_menu_other};
        String[] types = {"image/*", "video/*", "audio/*", "*/*"};
        for (int i = 0; i < buttons.length; i++) {
            assertArrayEquals(new String[]{types[i]}, pick(main, buttons[i]).getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        }
        assertTrue(Arrays.asList(pick(main, R.id.fab_menu_doc).getStringArrayExtra(Intent.EXTRA_MIME_TYPES)).contains("application/pdf"));

        // Clicking the A.1 entry opens it, which adds one path entry; later uploads are then named
        // under that folder with a backslash separator.
        home.itemListener.onItemClick(AppTestSupport.item(home, "A.1"));
        waitFor(() -> home.pathEntries.size() == 1);

        // larger than the SDK's part size, so it goes up in several parts
        File big = randomFile("photo.jpg", 700 * 1024);
        // 700 * 1024 = 716800 bytes.
        Intent picked = pick(main, R.id.fab_menu_pic);
        shadowOf(main).receiveResult(picked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(big)));
        waitFor(() -> record(server, uid, "A.1\\photo.jpg") != null);
        assertStored(server, uid, "A.1\\photo.jpg", big);
        // Inside A.1 the home list shows only what was uploaded there, here the single photo.jpg.
        waitFor(() -> home.adapter.getItems().size() == 1 && "photo.jpg".equals(home.adapter.getItems().get(0).getPath()));

        // the same name again comes back renamed
        shadowOf(main).receiveResult(pick(main, R.id.fab_menu_pic), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(big)));
        // The name clash is resolved by inserting "-" and Build.DEVICE before the extension, so
        // photo.jpg becomes photo-<device>.jpg.
        String renamed = "A.1\\photo-" + Build.DEVICE + ".jpg";
        waitFor(() -> record(server, uid, renamed) != null);
        assertStored(server, uid, renamed, big);

        // a content URI without a file path is copied to the cache first
        File small = randomFile("notes", 1000);
        // A FileProvider URI carries no file path, so the app must copy the content before
        // uploading.
        Uri content = FileProvider.getUriForFile(main, "com.halodesktop.cloud.file", small);
        shadowOf(main).receiveResult(pick(main, R.id.fab_menu_other), Activity.RESULT_OK, new Intent().setData(content));
        waitFor(() -> record(server, uid, "A.1\\notes") != null);
        assertStored(server, uid, "A.1\\notes", small);
        // with no extension of its own, the new name ends with the suffix
        shadowOf(main).receiveResult(pick(main, R.id.fab_menu_other), Activity.RESULT_OK, new Intent().setData(content));
        // notes has no extension, so the suffix goes at the very end of the name.
        waitFor(() -> record(server, uid, "A.1\\notes-" + Build.DEVICE) != null);

        // a pick from the downloads provider whose document id is not a number is read as content
        ResolveInfo downloads = new ResolveInfo();
        downloads.providerInfo = new ProviderInfo();
        downloads.providerInfo.authority = "com.android.providers.downloads.documents";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), downloads);
        shadowOf(main).receiveResult(pick(main, R.id.fab_menu_other), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.providers.downloads.documents/document/msf%3A12")));

        // a cancelled pick queues nothing
        shadowOf(main).receiveResult(pick(main, R.id.fab_menu_other), Activity.RESULT_CANCELED, null);
        try (Cursor rows = TransferManager.getInstance().query(new TransferManager.TransferQuery())) {
            // Five queued rows are expected after the cancelled pick, so that pick adds no row.
            assertEquals(5, rows.getCount());
        }
        // Inside A.1 the list holds the photo, the renamed photo, notes and the renamed notes, and
        // none of them is a directory.
        waitFor(() -> home.adapter.getItems().size() == 4);
        for (FileEntry entry : home.adapter.getItems()) {
            assertFalse(entry.isDir());
        }
    }

    @Test
    public void firstLaunchLogsInAndTheUploadProcessUploadsThePickedFileUntilLogOut() throws Exception {
        // nothing saved: the main process starts and opens the launcher activity
        AppTestSupport.startMainProcess();
        // The splash starts the guide after the 3000 ms idle, just as in StartScreensTest.
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(GuideActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The login screen is built directly rather than reached through the guide.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.usernameEdit.setText("13300133000");
        // Calling onPageFinished by hand tells the screen its web container has loaded, before the
        // verify-code button is clicked.
        shadowOf(login.webView).getWebViewClient().onPageFinished(login.webView, null);
        click(login.verifyCodeButton);
        // The bridge's sendNvc answer completes the code request, and the server records the code
        // it issued for the number. That code is then typed into the password field.
        login.new JsBridge().sendNvc("nvc-answer");
        waitFor(() -> server.issuedCodes.get("13300133000") != null);
        login.passwordEdit.setText(server.issuedCodes.get("13300133000"));
        login.protocolCheckBox.setChecked(true);
        click(login.loginButton);
        waitFor(login::isFinishing);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted(MainActivity.class)).setup().get();
        // The uid is read from preferences once login has finished, so it matches the account on
        // the server.
        uid = PrefsManager.getInstance().getUid();

        // the pick's insert starts the upload process, whose service pauses the row it finds
        File photo = randomFile("photo.jpg", 300 * 1024);
        shadowOf(main).receiveResult(pick(main, R.id.fab_menu_pic), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // This is the transfer screen, the app.ui.home HomeFragment, while homeOf below returns
        // the imported HomeFragment that holds the file list.
        app.ui.home.HomeFragment screen = openTransferScreen(main);
        FileListFragment uploads = page(screen, 1);
        waitFor(() -> row(uploads, "photo.jpg") != null
                && ((DownloadTask) row(uploads, "photo.jpg").getTag()).isPaused());
        // Resumes the row that the upload service paused, so the upload runs to the server.
        click(row(uploads, "photo.jpg").findViewById(R.id.checkbox_item_pause_or_run));
        waitFor(() -> record(server, uid, "photo.jpg") != null);
        assertStored(server, uid, "photo.jpg", photo);
        HomeFragment home = homeOf(main);
        waitFor(() -> home.adapter.getItems().size() == 1 && "photo.jpg".equals(home.adapter.getItems().get(0).getPath()));

        // log out: the token broadcast also reaches the upload process, which ends
        click(main.findViewById(R.id.menu_logout));
        // Logout clears the API client's token in this process.
        assertNull(PanApiClient.getInstance().token);
        Intent token = null;
        // Keeps the last ACTION_TOKEN broadcast sent, which is the logout one.
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            token = TokenBroadcasts.ACTION_TOKEN.equals(sent.getAction()) ? sent : token;
        }
        // Logging out does not kill the main process itself.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // Setting processName to the ":upload" name makes the receiver behave as it would in the
        // upload process. The finally block resets it to null, so later code sees the main process
        // again.
        ProcessUtils.processName = app().getPackageName() + ":upload";
        try {
            // The broadcast is resent with PERMISSION_TOKEN, the idle delivers it, and the
            // receiver then kills the process.
            app().sendBroadcast(token, TokenBroadcasts.PERMISSION_TOKEN);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            ProcessUtils.processName = null;
        }
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
