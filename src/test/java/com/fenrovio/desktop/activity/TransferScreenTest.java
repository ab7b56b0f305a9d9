/*
 * Tests the transfer screen opened from the main screen. Setup starts a local CloudApiStub, logs
 * in an account and creates two 160 KiB random files on the server, then waits until
 * MainActivity's home list shows both. The transfer screen is a HomeFragment with a two-page
 * pager: page 0 lists downloads and page 1 lists uploads. Its FileListFragment pages are driven by
 * clicks and long-presses while waitFor polls the adapters' loading and loaded lists. Downloads
 * are queued into DownloadManagerWrapper with the url and fid read from the server record, and
 * uploads go through TransferManager. Raising server.storage.delayMillis keeps transfers running
 * long enough to pause them, and setting it back to 0 lets them finish.
 */
package com.fenrovio.desktop.activity;

import static com.fenrovio.desktop.activity.AppTestSupport.app;
import static com.fenrovio.desktop.activity.AppTestSupport.click;
import static com.fenrovio.desktop.activity.AppTestSupport.create;
import static com.fenrovio.desktop.activity.AppTestSupport.homeOf;
import static com.fenrovio.desktop.activity.AppTestSupport.laidOut;
import static com.fenrovio.desktop.activity.AppTestSupport.openTransferScreen;
import static com.fenrovio.desktop.activity.AppTestSupport.page;
import static com.fenrovio.desktop.activity.AppTestSupport.record;
import static com.fenrovio.desktop.activity.AppTestSupport.row;
import static com.fenrovio.desktop.activity.AppTestSupport.statusOf;
import static com.fenrovio.desktop.activity.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.cloud.file.DownloadTask;
import app.download.DownloadManagerWrapper;
import app.download.list.item.FileListFragment;
import app.transfer.TransferManager;
import app.upload.task2.UploadContract;
import app.ui.home.HomeFragment;
import app.util.DownloadUtils;
import app.widget.divider.DividerLinearLayout;

import com.halodesktop.cloud.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.CloudApiStub;

/**
 * The transfer screen opened from the main screen's toolbar, with its download and upload lists.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferScreenTest {
    /**
     * Started fresh before each test and stopped after it.
     */
    private CloudApiStub server;
    /**
     * The logged-in account, used to look up the server record for each file.
     */
    private String uid;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        uid = AppTestSupport.login(server, "13500135000").getAccount();
        // Seeded with 1, so both files hold the same bytes on every run.
        Random random = new Random(1);
        for (String name : new String[]{"one.bin", "two.bin"}) {
            // 160 * 1024 = 163840 bytes, the same size that download passes as the request's
            // length.
            byte[] data = new byte[160 * 1024];
            random.nextBytes(data);
            create(server, name, data);
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home list loads both created files before any test opens the transfer screen.
        waitFor(() -> homeOf(main).adapter.getItems().size() == 2);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopServer(server);
    }

    /**
     * Linear search by file name that returns the first match, or null when no task has that name.
     */
    private static DownloadTask item(List<DownloadTask> items, String title) {
        for (DownloadTask task : items) {
            if (title.equals(task.getFileName())) {
                return task;
            }
        }
        return null;
    }

    /**
     * The server record is read twice, once for its "url" and once for its "fid"; the empty string
     * and 160 * 1024 are passed unchanged to buildDownloadRequest.
     */
    private void download(String name) {
        DownloadManagerWrapper.getInstance().enqueue(DownloadUtils.buildDownloadRequest(name,
                record(server, uid, name).get("url").getAsString(), uid,
                record(server, uid, name).get("fid").getAsLong(), "", 160 * 1024));
    }

    @Test
    public void switchesPagesAndSelectionStopsSwitchingUntilBack() throws Exception {
        download("one.bin");
        // The download is queued before the screen opens, so the download page already has a row.
        HomeFragment screen = openTransferScreen(main);
        assertEquals(0, screen.pager.getCurrentItem());
        // Gives the pager a measured size, so title clicks and fake drags have a width to scroll
        // by.
        laidOut(screen.pager);
        screen.uploadTitle.performClick();
        // 500 ms lets the smooth scroll run, and computeScroll settles the scroller before the
        // current item is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        screen.pager.computeScroll();
        assertEquals(1, screen.pager.getCurrentItem());
        // The title of the page not shown is dimmed to 0.7 alpha, and the shown page's title stays
        // at 1.
        assertEquals(0.7f, screen.downloadTitle.getAlpha(), 0.01f);
        screen.downloadTitle.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        screen.pager.computeScroll();
        assertEquals(0, screen.pager.getCurrentItem());
        assertEquals(1f, screen.downloadTitle.getAlpha(), 0.01f);
        // halfway through a swipe both titles are half dimmed
        screen.pager.beginFakeDrag();
        // Dragging left by half the width gives a page offset of 0.5, and both titles read 0.85,
        // which is 1 − 0.3 × 0.5, halfway between 1 and 0.7.
        screen.pager.fakeDragBy(-screen.pager.getWidth() / 2f);
        assertEquals(0.85f, screen.downloadTitle.getAlpha(), 0.01f);
        assertEquals(0.85f, screen.uploadTitle.getAlpha(), 0.01f);
        // Dragging back by the same amount and ending the drag returns the pager to page 0.
        screen.pager.fakeDragBy(screen.pager.getWidth() / 2f);
        screen.pager.endFakeDrag();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        FileListFragment downloads = page(screen, 0);
        waitFor(() -> row(downloads, "one.bin") != null);
        // the list's view is made again while the fragment stays: the new view shows the rows
        waitFor(() -> !downloads.adapter.getLoadedItems().isEmpty());
        // Detaching and then attaching destroys and rebuilds the fragment's view while the
        // fragment and its adapter stay. commitNow applies each step at once, so the next wait
        // checks the rebuilt view.
        screen.getChildFragmentManager().beginTransaction().detach(downloads).commitNow();
        screen.getChildFragmentManager().beginTransaction().attach(downloads).commitNow();
        waitFor(() -> row(downloads, "one.bin") != null);
        // A long press on a row enters selection mode, and 400 ms lets its transition run.
        row(downloads, "one.bin").performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(screen.selecting);
        // While selecting, the pager cannot scroll and the nav icon's progress is 0, so clicking
        // the upload title leaves page 0 shown.
        assertFalse(screen.pager.scrollable);
        assertEquals(0f, screen.navIcon.getProgress(), 0.01f);
        screen.uploadTitle.performClick();
        assertEquals(0, screen.pager.getCurrentItem());

        // The first back press only leaves selection, bringing back scrolling and icon progress 1;
        // the second back press finishes the activity.
        screen.requireActivity().onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(screen.selecting);
        assertTrue(screen.pager.scrollable);
        assertEquals(1f, screen.navIcon.getProgress(), 0.01f);
        screen.requireActivity().onBackPressed();
        assertTrue(screen.requireActivity().isFinishing());
    }

    @Test
    public void sampleListAndStyledDividerBuildTheirViews() throws Exception {
        HomeFragment screen = openTransferScreen(main);
        RecyclerView sample = new RecyclerView(app());
        sample.setLayoutManager(new LinearLayoutManager(app()));
        // The sample adapter produces two rows once the detached RecyclerView is laid out.
        sample.setAdapter(screen.sampleAdapter);
        assertEquals(2, laidOut(sample).getChildCount());

        // Built with the Holo tab-bar style, whose divider attributes must come out as middle
        // dividers with a positive padding.
        DividerLinearLayout divided = new DividerLinearLayout(app(), android.R.style.Widget_Holo_ActionBar_TabBar);
        assertEquals(DividerLinearLayout.SHOW_MIDDLE, divided.showDividers);
        assertTrue(divided.dividerPadding > 0);
    }

    @Test
    public void downloadListPausesResumesOpensAndDeletes() throws Exception {
        // Each storage request waits 100 ms, which keeps both downloads running long enough to be
        // caught and paused.
        server.storage.delayMillis = 100;
        download("one.bin");
        download("two.bin");
        HomeFragment screen = openTransferScreen(main);
        FileListFragment list = page(screen, 0);
        // Waits until one.bin is running and has received bytes, so the pause click hits an active
        // transfer.
        waitFor(() -> {
            DownloadTask one = item(list.adapter.getLoadingItems(), "one.bin");
            return one != null && one.isRunning() && one.getBytesSoFar() > 0;
        });
        // The same checkbox toggles between pausing and running the row's task.
        click(row(list, "one.bin").findViewById(R.id.checkbox_item_pause_or_run));
        waitFor(() -> item(list.adapter.getLoadingItems(), "one.bin").isPaused());
        // pause all stops the other one too
        click(laidOut(list.recyclerView).findViewById(R.id.btn_pause_all_loading));
        waitFor(() -> item(list.adapter.getLoadingItems(), "two.bin").isPaused());

        // With the delay removed, resuming one.bin lets it finish, and it moves from the loading
        // list to the loaded list.
        server.storage.delayMillis = 0;
        click(row(list, "one.bin").findViewById(R.id.checkbox_item_pause_or_run));
        waitFor(() -> item(list.adapter.getLoadedItems(), "one.bin") != null);
        assertTrue(((TextView) row(list, "one.bin").findViewById(R.id.text_item_size)).getText().length() > 0);
        assertTrue(((TextView) row(list, "one.bin").findViewById(R.id.text_item_date)).getText().length() > 0);

        // a finished row opens its file, or says it is gone
        new File(item(list.adapter.getLoadedItems(), "one.bin").getLocalFilename()).delete();
        click(row(list, "one.bin"));
        assertEquals(app().getString(R.string.file_not_exists), ShadowToast.getTextOfLatestToast());

        // Select-all picks both the finished one.bin and the paused two.bin, so the selection
        // spans the loading and loaded lists.
        row(list, "one.bin").performLongClick();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_select_all));
        assertEquals(2, list.selectedItems.size());
        click(list.deleteButton);
        // Delete empties both lists.
        waitFor(() -> list.adapter.getLoadingItems().isEmpty() && list.adapter.getLoadedItems().isEmpty());
    }

    @Test
    public void uploadListPausesResumesAndDeletes() throws Exception {
        // the service starts while the API is out of reach; the next insert starts it again
        AppTestSupport.setApiUrl("http://127.0.0.1:1/");
        // The upload process starts while the API is unreachable, and runFor(1000) lets its
        // service run for a second before the real server URL is set.
        AppTestSupport.startUploadProcess();
        AppTestSupport.runFor(1000);
        AppTestSupport.setApiUrl(server.url());
        // 1500 ms per storage request keeps the 3 MiB upload in flight long enough to pause it
        // part-way.
        server.storage.delayMillis = 1500;
        // 3 * 1024 * 1024 = 3145728 bytes; randomFile seeds with the size, so the content is the
        // same on every run.
        File file = UploadTest.randomFile("movie.mp4", 3 * 1024 * 1024);
        // a client watching its query's cursor hears the insert
        Cursor watched = TransferManager.getInstance().query(new TransferManager.TransferQuery());
        AtomicBoolean changed = new AtomicBoolean();
        watched.registerContentObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed.set(true);
            }
        });
        // The returned row id is used later for statusOf and for the final query.
        long id = TransferManager.getInstance().enqueue(new TransferManager.TransferRequest(file.getAbsolutePath())
                .setTitle("movie.mp4").setDestinationDir(""));
        // Blocks until the observer has heard the insert, and only then closes the cursor.
        waitFor(changed::get);
        watched.close();
        HomeFragment screen = openTransferScreen(main);
        screen.uploadTitle.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        FileListFragment list = page(screen, 1);
        // the service that the insert started again pauses what it finds, as at any start
        waitFor(() -> row(list, "movie.mp4") != null && ((DownloadTask) row(list, "movie.mp4").getTag()).isPaused());
        // The first click resumes the paused upload, and the wait confirms that bytes are moving
        // before it is paused again.
        click(row(list, "movie.mp4").findViewById(R.id.checkbox_item_pause_or_run));
        waitFor(() -> {
            DownloadTask task = item(list.adapter.getLoadingItems(), "movie.mp4");
            return task != null && task.isRunning() && task.getBytesSoFar() > 0;
        });
        click(row(list, "movie.mp4").findViewById(R.id.checkbox_item_pause_or_run));
        waitFor(() -> item(list.adapter.getLoadingItems(), "movie.mp4").isPaused());
        // the worker sees the pause and saves it; the parts already under way arrive, then no more
        waitFor(() -> statusOf(id) == UploadContract.Columns.STATUS_ERROR_PAUSED);
        // Stable-count check: it samples partsReceived, sleeps 2000 ms and succeeds only if no
        // part arrived meanwhile. The window is longer than the 1500 ms delay, so parts already
        // sent before the pause have landed by then.
        waitFor(() -> {
            int parts = server.storage.partsReceived.get();
            Thread.sleep(2000);
            return parts == server.storage.partsReceived.get();
        });
        // pause all stops another running upload; pulling down shows it in the list
        server.storage.delayMillis = 2000;
        File other = UploadTest.randomFile("song.mp3", 3 * 1024 * 1024);
        TransferManager.getInstance().enqueue(new TransferManager.TransferRequest(other.getAbsolutePath())
                .setTitle("song.mp3").setDestinationDir(""));
        // Calls the SwipeRefreshLayout's private listener field directly, running the refresh
        // handler without a pull gesture, so the new upload is loaded into the list.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(list.swipeRefreshLayout, "mListener").onRefresh();
        waitFor(() -> item(list.adapter.getLoadingItems(), "song.mp3") != null);
        click(laidOut(list.recyclerView).findViewById(R.id.btn_pause_all_loading));
        waitFor(() -> item(list.adapter.getLoadingItems(), "song.mp3").isPaused());

        // With no delay, resuming movie.mp4 lets it finish, and assertStored checks its record and
        // bytes on the server.
        server.storage.delayMillis = 0;
        click(row(list, "movie.mp4").findViewById(R.id.checkbox_item_pause_or_run));
        waitFor(() -> item(list.adapter.getLoadedItems(), "movie.mp4") != null);
        UploadTest.assertStored(server, uid, "movie.mp4", file);
        assertTrue(((TextView) row(list, "movie.mp4").findViewById(R.id.text_item_date)).getText().length() > 0);

        // Select-all and delete remove both the finished movie and the paused song. The final
        // query by id shows the TransferManager row is gone too.
        row(list, "movie.mp4").performLongClick();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_select_all));
        click(list.deleteButton);
        waitFor(() -> list.adapter.getLoadedItems().isEmpty() && list.adapter.getLoadingItems().isEmpty());
        assertEquals(0, TransferManager.getInstance().query(new TransferManager.TransferQuery()
                .setIds(new long[]{id})).getCount());
    }
}
