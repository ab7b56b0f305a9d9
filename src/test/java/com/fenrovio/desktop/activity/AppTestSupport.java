/*
 * Helpers for Robolectric tests of the cloud app. startServer resets the app's singletons, starts
 * a CloudApiStub and stores its address, and login then signs a user in and starts the main
 * process's providers. Tests must end with stopServer. Time moves only when the helpers move it:
 * runFor and waitFor sleep so background threads progress, then advance the paused main looper.
 * runStartedServices plays the system's role for started services, keeping one controller per
 * service class in the shared services map between calls.
 */
package com.fenrovio.desktop.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import android.os.Environment;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.cloud.api.PanApiClient;
import app.cloud.file.DownloadTask;
import app.cloud.file.FileEntry;
import app.cloud.model.FileOpResult;
import app.cloud.model.UserInfo;
import app.download.DownloadManagerWrapper;
import app.download.list.item.FileListFragment;
import app.transfer.TransferManager;
import app.file.sync.FileOperations;
import app.util.PrefsManager;

import com.fenrovio.desktop.fragment.AppCompatFragmentActivity;
import com.fenrovio.desktop.fragment.home.HomeFragment;
import com.google.gson.JsonObject;
import com.halodesktop.cloud.R;
import com.fenrovio.desktop.xxhash.XXHash;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import stubs.CloudApiStub;
import stubs.ObjectStorageStub;

/**
 * Starts the cloud stand-in and points the app's API setting at it; runs the main looper until
 * the background replies have arrived.
 */
public final class AppTestSupport {

    /**
     * Controllers keyed by service class name, so each service is created once and later starts
     * reuse it until it stops itself; startServer empties the map.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    public static CloudApiStub startServer() throws Exception {
        // Controllers from the previous test belong to its application, so they are dropped here.
        services.clear();
        // the app's singletons keep the first test's context: each test starts them afresh
        ReflectionHelpers.setStaticField(PrefsManager.class, "instance", null);
        ReflectionHelpers.setStaticField(PanApiClient.class, "instance", null);
        ReflectionHelpers.setStaticField(DownloadManagerWrapper.class, "instance", null);
        ReflectionHelpers.setStaticField(TransferManager.class, "instance", null);
        // FileProvider keeps its parsed path roots per authority in this static cache. Emptying it
        // makes getUriForFile read them again against this test's directories.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // as on a device, the public folders lie in the external storage
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // These calls come after the nulling above and before setApiUrl, which reads
        // PrefsManager.getInstance().
        PrefsManager.init(app());
        PanApiClient.init(app());
        DownloadManagerWrapper.init(app());
        CloudApiStub server = new CloudApiStub();
        setApiUrl(server.url());
        return server;
    }

    /** Points the app's API setting at that address; a closed port puts the API out of reach. */
    public static void setApiUrl(String url) {
        // commit writes synchronously, so the address is stored before the next client call reads
        // it.
        PrefsManager.getInstance().getConfigPrefs().edit().putString(PanApiClient.KEY_API_URL, url).commit();
    }

    /**
     * Stops the stand-ins, then lets the app's work that is still under way end against them,
     * so that none of it reaches the next test's server, preferences or providers.
     */
    public static void stopServer(CloudApiStub server) throws Exception {
        server.stop();
        // A fixed second of running lets in-flight requests fail against the stopped server before
        // the next test resets the singletons.
        runFor(1000);
    }

    /** Lets the app's background work and the main looper run for that long. */
    public static void runFor(long millis) throws InterruptedException {
        // Wall-clock loop: each 20 ms sleep lets background threads work, then idleFor moves the
        // main looper's clock by the same 20 ms and runs what is due. A 1000 ms call makes about
        // 50 rounds.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }

    /** The saved status of an upload row. */
    public static int statusOf(long id) {
        // The id must name an existing row, because the result of moveToFirst is not checked.
        try (android.database.Cursor row = TransferManager.getInstance().query(new TransferManager.TransferQuery().setIds(new long[]{id}))) {
            row.moveToFirst();
            return row.getInt(row.getColumnIndexOrThrow("status_code"));
        }
    }

    /** Logs in through the client as LoginActivity does and saves the user and its limits. */
    public static UserInfo login(CloudApiStub server, String phone) {
        PanApiClient client = PanApiClient.getInstance();
        // The code request must come first, because the server records the issued code in
        // issuedCodes and loginOrRegister sends it back. toBlocking().first() waits for each
        // reply.
        client.getPhoneVerifyCode(phone, "nvc-answer").toBlocking().first();
        UserInfo user = client.loginOrRegister(phone, server.issuedCodes.get(phone)).toBlocking().first();
        PrefsManager.getInstance().saveUser(user);
        // The token and user id are set before getUserLimit, so that request goes out as the
        // logged-in user.
        client.setToken(user.getToken());
        client.setUserId(user.getAccount());
        PrefsManager.getInstance().saveUserLimit(client.getUserLimit().toBlocking().first());
        PrefsManager.getInstance().setVersion(1);
        startMainProcess();
        return user;
    }

    /**
     * The main process's start: Android creates every provider that the manifest puts in that
     * process before anything else runs, and the providers start their services. The upload
     * process's provider is left until the main process first calls it.
     */
    public static void startMainProcess() {
        try {
            // Acquiring and closing a client makes the resolver create the provider. Only
            // providers whose process name is the package name count; those of other processes are
            // skipped.
            for (ProviderInfo provider : app().getPackageManager().getPackageInfo(app().getPackageName(),
                    PackageManager.GET_PROVIDERS).providers) {
                if (provider.processName.equals(app().getPackageName())) {
                    app().getContentResolver().acquireContentProviderClient(provider.authority).close();
                }
            }
            // Providers may start services while they are created, so those services are run here.
            runStartedServices();
        } catch (Exception e) {
            // Checked failures, such as an unknown package, are turned into a test failure.
            throw new AssertionError(e);
        }
    }

    /**
     * The main process's first call to the upload side, as the transfer screen's upload list
     * makes: the upload process starts, its provider starts its service, and the service pauses
     * what it finds queued, so uploads queued after this run at once.
     */
    public static void startUploadProcess() throws Exception {
        // The query result is unused: the call only makes the upload side's provider start, and
        // its service is run just after.
        TransferManager.getInstance().query(new TransferManager.TransferQuery()).close();
        runStartedServices();
    }

    /** Creates a folder, or a file whose bytes are stored in the object-storage stand-in. */
    public static FileOpResult create(CloudApiStub server, String name, byte[] data) {
        FileEntry entry = new FileEntry();
        entry.setName(name);
        // A null data array means a folder, which gets no storage object, size or hash.
        entry.setDir(data == null);
        if (data != null) {
            // A random UUID per call keeps two files with equal bytes under different storage
            // keys.
            String key = "upload/" + PanApiClient.getInstance().userId + "/" + UUID.randomUUID() + ".bin";
            server.storage.objects.put(ObjectStorageStub.BUCKET + "/" + key, data);
            entry.setUrl(ObjectStorageStub.BUCKET + "//" + key);
            entry.setSize(data.length);
            // The bytes are written to one scratch file in the cache directory, overwritten on
            // each call, because XXHash reads from a path. The hash is stored as the entry's md5.
            File file = new File(app().getCacheDir(), "seed.bin");
            try {
                Files.write(file.toPath(), data);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            entry.setMd5(XXHash.xxhash(file.getAbsolutePath()));
        }
        // Blocks until the server replies with the create result.
        return FileOperations.createEntry(entry).toBlocking().first();
    }

    /** Clicks after the buttons' one-second debounce has passed. */
    public static void click(View view) {
        // Idling first settles earlier main-thread work. The 1100 ms sleep exceeds the one-second
        // debounce, and the idle afterwards runs what the click posted.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(1100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The file list that the main screen's navigation host shows. */
    public static HomeFragment homeOf(MainActivity main) {
        // This assumes the first child of the navigation host is a HomeFragment; any other
        // fragment makes the cast fail.
        return (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getFragments().get(0);
    }

    /** The row of the file list with that name. */
    public static FileEntry item(HomeFragment home, String name) {
        // Matches getPath exactly, and a missing row fails the test at once rather than returning
        // null.
        for (FileEntry entry : home.adapter.getItems()) {
            if (entry.getPath().equals(name)) {
                return entry;
            }
        }
        throw new AssertionError(name + " not shown");
    }

    /** The server's record of that full name, or null. */
    public static JsonObject record(CloudApiStub server, String uid, String name) {
        // getOrDefault with an empty list makes an unknown uid return null instead of throwing.
        // Names are full names such as A\report.txt.
        for (JsonObject file : server.filesByUid.getOrDefault(uid, Collections.emptyList())) {
            if (file.get("name").getAsString().equals(name)) {
                return file;
            }
        }
        return null;
    }

    /** Lays a view out at a phone's size, so that a list has its rows on screen. */
    public static <T extends View> T laidOut(T view) {
        // Exact specs force this size. A RecyclerView creates child rows only once it has a size,
        // so afterwards getChildAt finds the visible rows.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    /** Hosts the next screen started in AppCompatFragmentActivity and returns its fragment. */
    public static Fragment hostedScreen() {
        // Earlier started activities of other classes are consumed on the way. setup runs the
        // screen through create, start and resume.
        ActivityController<AppCompatFragmentActivity> screen =
                Robolectric.buildActivity(AppCompatFragmentActivity.class, nextStarted(AppCompatFragmentActivity.class)).setup();
        return screen.get().getSupportFragmentManager().findFragmentById(android.R.id.content + 1);
    }

    /** Opens the transfer screen from the main screen's toolbar. */
    public static app.ui.home.HomeFragment openTransferScreen(MainActivity main) {
        // Fires the menu item as a tap would, and the screen it starts is then hosted through
        // hostedScreen.
        main.toolbar.getMenu().performIdentifierAction(R.id.action_download, 0);
        return (app.ui.home.HomeFragment) hostedScreen();
    }

    /** The transfer screen's download list (0) or upload list (1). */
    public static FileListFragment page(app.ui.home.HomeFragment screen, int index) {
        for (androidx.fragment.app.Fragment fragment : screen.getChildFragmentManager().getFragments()) {
            // Index 0 picks the FileListFragment that is a DownloadListFragment; any other index
            // picks the first one that is not.
            if (fragment instanceof FileListFragment
                    && (index == 0) == (fragment instanceof app.download.list.task.DownloadListFragment)) {
                return (FileListFragment) fragment;
            }
        }
        throw new AssertionError("no page " + index);
    }

    /** The row of a transfer list with that title, or null. */
    public static View row(FileListFragment list, String title) {
        // Only rows created by the layout are searched, and a row counts only if its tag is a
        // DownloadTask with that file name.
        RecyclerView view = laidOut(list.recyclerView);
        for (int i = 0; i < view.getChildCount(); i++) {
            Object tag = view.getChildAt(i).getTag();
            if (tag instanceof DownloadTask && title.equals(((DownloadTask) tag).getFileName())) {
                return view.getChildAt(i);
            }
        }
        return null;
    }

    /** Makes another app handle the intent, as a picker or viewer installed on a device would. */
    public static void handledBy(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "Other";
        // Once registered, a query for an intent equal to this one resolves to that made-up
        // activity, so the app finds a handler.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper until the condition holds, for at most twenty seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Checks the condition before each round, so a condition that already holds returns
        // without any waiting. Each round also runs newly started services, so work driven by
        // services moves forward.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            runStartedServices();
        }
    }

    /** Does the system's part for the services the app started: creates each once, then starts it. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Intent intent;
        // Drains every start queued so far, including starts queued by services started in this
        // same loop.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // a service that stopped itself is gone: the next start creates it again
            if (services.containsKey(name) && shadowOf(services.get(name).get()).isStoppedBySelf()) {
                services.remove(name).destroy();
            }
            if (!services.containsKey(name)) {
                // Created once, from the first intent, with the class looked up by the component's
                // name.
                services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
            }
            // Each queued start reaches the same controller, so onStartCommand runs once per
            // started intent.
            services.get(name).withIntent(intent).startCommand(0, services.size());
        }
    }

    public static Intent nextStarted() {
        // Consumes the next started activity from the queue; null when the queue is empty.
        return shadowOf(app()).getNextStartedActivity();
    }

    /** The next started activity of that class, skipping the others; null when there is none. */
    public static Intent nextStarted(Class<?> activity) {
        Intent intent = nextStarted();
        // Non-matching intents are consumed and lost while skipping.
        while (intent != null && !activity.getName().equals(intent.getComponent().getClassName())) {
            intent = nextStarted();
        }
        return intent;
    }
}
