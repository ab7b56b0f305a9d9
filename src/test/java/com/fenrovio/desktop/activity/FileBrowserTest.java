/*
 * Drives the main screen's file list through MainActivity and HomeFragment against a CloudApiStub
 * seeded in setUp, and checks both what the list shows and what the stub holds afterwards.
 * startMain builds the activity and waits for the listing to settle. open, check, rename and
 * chooseDestination then act as a user would. shown reads the adapter and remote reads the stub's
 * records directly, so the screen and the server can be compared. Every helper uses the shared
 * server and uid fields, so setUp must have run before any of them.
 */
package com.fenrovio.desktop.activity;

import static com.fenrovio.desktop.activity.AppTestSupport.app;
import static com.fenrovio.desktop.activity.AppTestSupport.click;
import static com.fenrovio.desktop.activity.AppTestSupport.create;
import static com.fenrovio.desktop.activity.AppTestSupport.homeOf;
import static com.fenrovio.desktop.activity.AppTestSupport.item;
import static com.fenrovio.desktop.activity.AppTestSupport.laidOut;
import static com.fenrovio.desktop.activity.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.cloud.file.FileEntry;
import app.file.sync.FileOperations;
import app.ui.dialog.InputDialog;
import app.util.PrefsManager;

import com.fenrovio.desktop.fragment.AppCompatFragmentActivity;
import com.fenrovio.desktop.fragment.home.HomeFragment;
import com.fenrovio.desktop.provider.HaloContentProvider;
import com.google.gson.JsonObject;
import com.halodesktop.cloud.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import stubs.CloudApiStub;
import stubs.ObjectStorageStub;

/**
 * The file browser of the main screen against the cloud stand-in, with a tree of
 * A\B\x.txt, A\a.txt, C and readme.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {
    private CloudApiStub server;
    private String uid;

    @Before
    public void setUp() throws Exception {
        // A fresh stub for each test; tearDown stops it, so no records carry over between tests.
        server = AppTestSupport.startServer();
        // Logging in saves the session that MainActivity picks up when it starts. The account is
        // kept because the stub files its records under it, as remote reads them.
        uid = AppTestSupport.login(server, "13900139000").getAccount();
        // Parents are created before children, with backslash-separated full names. A null body
        // makes a folder, as the isDirectory checks on A and readme.txt later confirm.
        create(server, "A", null);
        create(server, "A\\B", null);
        create(server, "A\\B\\x.txt", "x".getBytes(StandardCharsets.UTF_8));
        create(server, "A\\a.txt", "a".getBytes(StandardCharsets.UTF_8));
        create(server, "C", null);
        create(server, "readme.txt", "readme".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopServer(server);
    }

    /**
     * Paths of the adapter's items in display order, so tests compare whole listings including
     * their order. Inside a folder these are the bare names: in A they read B and a.txt.
     */
    private static List<String> shown(HomeFragment home) {
        List<String> names = new ArrayList<>();
        for (FileEntry entry : home.adapter.getItems()) {
            names.add(entry.getPath());
        }
        return names;
    }

    /**
     * Builds MainActivity through setup and polls until the listing equals expected and the
     * refresh spinner has stopped. A matching listing while a refresh is still running does not
     * count.
     */
    private HomeFragment startMain(String... expected) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeFragment home = homeOf(main);
        try {
            waitFor(() -> shown(home).equals(Arrays.asList(expected)) && !home.swipeRefresh.isRefreshing());
        } catch (AssertionError e) {
            // Wraps the timeout so the failure message shows the last listing and the spinner
            // state.
            throw new AssertionError("shown " + shown(home) + ", refreshing " + home.swipeRefresh.isRefreshing(), e);
        }
        return home;
    }

    /**
     * Clicks through the fragment's item listener rather than a view, so the row need not be laid
     * out. Unlike startMain, it waits only for the listing, not for the spinner.
     */
    private static void open(HomeFragment home, String folder, String... expected) throws Exception {
        home.itemListener.onItemClick(item(home, folder));
        waitFor(() -> shown(home).equals(Arrays.asList(expected)));
    }

    /** Checks the rows' check boxes as a user taps them. */
    private static void check(HomeFragment home, String... names) {
        // findViewHolderForAdapterPosition returns null for rows without a bound view holder, so
        // the list is laid out first; otherwise the lines below would throw.
        laidOut(home.recyclerView);
        for (String name : names) {
            // The position comes from the adapter's list, so each name must be in the current
            // listing.
            int position = home.adapter.getItems().indexOf(item(home, name));
            View row = home.recyclerView.findViewHolderForAdapterPosition(position).itemView;
            ((CheckBox) row.findViewById(R.id.checkbox_item)).setChecked(true);
        }
    }

    /** The server's live records of this user: full name -> record. */
    private TreeMap<String, JsonObject> remote() {
        TreeMap<String, JsonObject> live = new TreeMap<>();
        // Reads the stub's record list directly rather than through the app, so assertions see
        // server state even while the app's API address points elsewhere.
        for (JsonObject file : server.filesByUid.get(uid)) {
            long op = file.get("last_op").getAsLong();
            // Records whose last_op is 3 or 7 are left out. If two kept records share a name, the
            // later one in the list wins. The expected key lists in the tests follow the TreeMap's
            // sorted order.
            if (op != 3 && op != 7) {
                live.put(file.get("name").getAsString(), file);
            }
        }
        return live;
    }

    @Test
    public void syncsPageByPageAndBrowsesFolders() throws Exception {
        // Six records at two per page means a full sync needs three pages.
        server.pageSize = 2;
        // leaving the screen while the pages come in drops the rest of the sync
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        // Lets the abandoned activity's pending work run out before the next activity starts.
        AppTestSupport.runFor(1000);

        HomeFragment home = startMain("A", "C", "readme.txt");
        // At least three rather than exactly three, because the sync begun before the first
        // activity was destroyed may have fetched pages too.
        assertTrue(server.pagesServed >= 3);
        assertEquals("6", PrefsManager.getInstance().getLastMaxTime());
        assertTrue(item(home, "A").isDirectory());
        assertFalse(item(home, "readme.txt").isDirectory());

        open(home, "A", "B", "a.txt");
        open(home, "B", "x.txt");
        // One path entry per opened folder: A, then B.
        assertEquals(2, home.pathContainer.getChildCount());
        assertEquals("B", ((TextView) home.pathContainer.getChildAt(1)).getText().toString());
        // Tapping the first path entry goes back to A's listing and trims the path to one entry.
        click(home.pathContainer.getChildAt(0));
        waitFor(() -> shown(home).equals(Arrays.asList("B", "a.txt")));
        assertEquals(1, home.pathEntries.size());

        // isChecked steps up one level and returns true while there is a level to leave. Once at
        // the root, as on the next check, it returns false.
        assertTrue(home.navigationCallback.isChecked());
        waitFor(() -> shown(home).equals(Arrays.asList("A", "C", "readme.txt")));
        assertFalse(home.navigationCallback.isChecked());

        open(home, "C");
        // C has no children, so the empty view shows while the path bar stays visible.
        assertEquals(View.VISIBLE, home.emptyView.getVisibility());
        assertEquals(View.VISIBLE, home.pathView.getVisibility());
        // The return value is ignored; the call is used only to go back to the root.
        home.navigationCallback.isChecked();

        // pull to refresh brings in what another device added
        create(server, "C\\late.txt", new byte[3]);
        // The refresh listener is SwipeRefreshLayout's private mListener. Calling it directly does
        // what a pull-down would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(home.swipeRefresh, "mListener").onRefresh();
        // The root still holds three entries; the new file shows only inside C.
        waitFor(() -> !home.swipeRefresh.isRefreshing() && shown(home).size() == 3);
        open(home, "C", "late.txt");
    }

    @Test
    public void expiredCacheResyncsFromZeroElseContinues() throws Exception {
        startMain("A", "C", "readme.txt");
        // A row written straight into the provider that the stub never held. With p_fid 0 it lands
        // in the root listing, as the next startMain shows.
        ContentValues stale = new ContentValues();
        stale.put("uid", uid);
        stale.put("fid", 99999);
        stale.put("name", "stale.txt");
        stale.put("is_dir", 0);
        stale.put("last_op", 1);
        stale.put("p_fid", 0);
        app().getContentResolver().insert(HaloContentProvider.CONTENT_URI, stale);

        // a fresh cache continues from the saved max time and keeps the local rows
        startMain("A", "C", "readme.txt", "stale.txt");

        // Moves the last sync time eight days (691200 seconds) into the past. The next start then
        // resyncs from zero, and the local-only row disappears.
        PrefsManager.getInstance().setLastSyncTime(System.currentTimeMillis() / 1000 - 8 * 24 * 3600);
        startMain("A", "C", "readme.txt");
    }

    @Test
    public void newFolderIsCreatedInTheFolderShown() throws Exception {
        HomeFragment home = startMain("A", "C", "readme.txt");
        open(home, "A", "B", "a.txt");
        MainActivity main = (MainActivity) home.requireActivity();
        // The folder entry of the main screen's button menu opens an InputDialog.
        click(main.findViewById(R.id.fab_menu_folder));
        InputDialog dialog = (InputDialog) ShadowDialog.getLatestDialog();
        dialog.nameEdit.setText("");
        // An empty name disables OK, and the click below leaves the dialog open.
        assertFalse(dialog.okButton.isEnabled());
        click(dialog.okButton);
        assertTrue(dialog.isShowing());

        // A name containing a slash is refused with a toast, and the dialog stays open.
        dialog.nameEdit.setText("x/y");
        click(dialog.okButton);
        assertEquals("请输入正确的文件名", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        dialog.nameEdit.setText("New");
        click(dialog.okButton);
        assertFalse(dialog.isShowing());
        // The new folder appears in A, the folder shown when the dialog opened, not at the root.
        waitFor(() -> shown(home).equals(Arrays.asList("B", "New", "a.txt")));
        // On the stub its full name is A\New, marked as a folder.
        assertTrue(remote().get("A\\New").get("is_dir").getAsBoolean());
    }

    @Test
    public void deletesSelectedFolderWithItsContentsAndFile() throws Exception {
        HomeFragment home = startMain("A", "C", "readme.txt");
        // Checking any row turns selection mode on and brings up the control bar.
        check(home, "A", "readme.txt");
        assertTrue(home.selectionMode);
        click(home.controlBar.findViewById(R.id.btn_delete));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The delete runs only after the confirm dialog's positive button is pressed.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shown(home).equals(Arrays.asList("C")));
        // A's descendants A\B, A\B\x.txt and A\a.txt are gone from the stub too, leaving only C.
        assertEquals(Arrays.asList("C"), new ArrayList<>(remote().keySet()));
        assertFalse(home.selectionMode);

        // a delete that does not reach the server is reported as failed
        AppTestSupport.setApiUrl("http://127.0.0.1:1/");
        check(home, "C");
        click(home.controlBar.findViewById(R.id.btn_delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "网络错误".equals(ShadowToast.getTextOfLatestToast()));
        // Restored before the direct delete below, whose result must reach the stub.
        AppTestSupport.setApiUrl(server.url());
        assertTrue(remote().containsKey("C"));

        // one entry deleted on its own
        FileEntry folder = new FileEntry();
        // FileOperations.deleteEntry is called outside the UI on an entry with only name, folder
        // flag and fid set. toBlocking waits for its single result, whose errno must be 0.
        folder.setName("C");
        folder.setDir(true);
        folder.setFid(remote().get("C").get("fid").getAsLong());
        assertEquals(0, FileOperations.deleteEntry(folder).toBlocking().first().getErrno());
        assertTrue(remote().isEmpty());
    }

    /**
     * Checks one row, taps rename, types the new name and confirms. It does not wait for the
     * outcome.
     */
    private void rename(HomeFragment home, String from, String to) throws Exception {
        check(home, from);
        click(home.controlBar.findViewById(R.id.btn_rename));
        InputDialog dialog = (InputDialog) ShadowDialog.getLatestDialog();
        dialog.nameEdit.setText(to);
        click(dialog.okButton);
    }

    @Test
    public void renamesFileAndFolderTree() throws Exception {
        HomeFragment home = startMain("A", "C", "readme.txt");
        // The fid is kept to show that the rename changes the record in place rather than creating
        // a new one.
        long fid = remote().get("readme.txt").get("fid").getAsLong();
        rename(home, "readme.txt", "notes.txt");
        waitFor(() -> shown(home).equals(Arrays.asList("A", "C", "notes.txt")));
        assertEquals(fid, remote().get("notes.txt").get("fid").getAsLong());

        rename(home, "A", "Z");
        waitFor(() -> shown(home).equals(Arrays.asList("C", "Z", "notes.txt")));
        assertEquals(Arrays.asList("C", "Z", "Z\\B", "Z\\B\\x.txt", "Z\\a.txt", "notes.txt"),
                new ArrayList<>(remote().keySet()));
        open(home, "Z", "B", "a.txt");

        // an unchanged name sends nothing; a taken name is refused by the server
        home.navigationCallback.isChecked();
        // Back at the root, where notes.txt lives.
        waitFor(() -> shown(home).size() == 3);
        // Record count before the two renames below.
        int records = server.filesByUid.get(uid).size();
        // Renaming to the same name must send nothing to the stub.
        rename(home, "notes.txt", "notes.txt");
        create(server, "taken.txt", new byte[1]);
        rename(home, "notes.txt", "taken.txt");
        waitFor(() -> "网络错误".equals(ShadowToast.getTextOfLatestToast()));
        // The only new record is taken.txt from create, so neither rename added one.
        assertEquals(records + 1, server.filesByUid.get(uid).size());
        // The refused rename leaves notes.txt under its old name.
        assertTrue(remote().containsKey("notes.txt"));
    }

    @Test
    public void renameOnlyForOneSelectionAndSelectAllCancel() throws Exception {
        HomeFragment home = startMain("A", "C", "readme.txt");
        MainActivity main = (MainActivity) home.requireActivity();
        // With one entry checked, rename is enabled and the edit-mode title takes the toolbar's
        // place.
        check(home, "A");
        assertTrue(home.controlBar.findViewById(R.id.btn_rename).isEnabled());
        assertEquals(View.VISIBLE, main.editModeTitle.getVisibility());
        click(main.editModeTitle.findViewById(R.id.btn_select_all));
        // Select all takes every entry in the listing, three at the root. With more than one
        // selected, rename turns off.
        assertEquals(3, home.selectedEntries.size());
        assertFalse(home.controlBar.findViewById(R.id.btn_rename).isEnabled());
        // The count hint is the format string filled in with 3.
        assertEquals(app().getString(R.string.format_check_num_hint, 3), main.checkNumHint.getText().toString());
        click(main.editModeTitle.findViewById(R.id.btn_cancel));
        // Cancel leaves selection mode, clears the selection and brings the toolbar back.
        assertFalse(home.selectionMode);
        assertTrue(home.selectedEntries.isEmpty());
        assertEquals(View.VISIBLE, main.toolbar.getVisibility());
    }

    /**
     * Whether the chooser's confirm button was enabled before any folder was picked.
     * chooseDestination sets it and the copy test reads it.
     */
    private boolean confirmEnabledAtOpen;

    /** Opens the destination chooser from the control bar, enters the path and confirms. */
    private void chooseDestination(HomeFragment home, int button, String... path) throws Exception {
        click(home.controlBar.findViewById(button));
        // Robolectric only records the started activity, so the chooser is built by hand from the
        // captured intent.
        Intent intent = shadowOf(home.requireActivity()).getNextStartedActivityForResult().intent;
        assertEquals(AppCompatFragmentActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<AppCompatFragmentActivity> chooser =
                Robolectric.buildActivity(AppCompatFragmentActivity.class, intent).setup();
        View root = chooser.get().findViewById(android.R.id.content);
        confirmEnabledAtOpen = root.findViewById(R.id.btn_positive).isEnabled();
        androidx.recyclerview.widget.RecyclerView list = root.findViewById(R.id.recycler_view);
        // With no folders given, the root path entry is tapped so the root becomes the
        // destination.
        if (path.length == 0) {
            click(root.findViewById(R.id.text_path_root));
        }
        for (String folder : path) {
            // For each folder, polls the chooser's rows until one whose name ends with that folder
            // name is laid out, taps it and stops polling.
            waitFor(() -> {
                laidOut(list);
                for (int i = 0; i < list.getChildCount(); i++) {
                    TextView name = list.getChildAt(i).findViewById(R.id.text_item_name);
                    if (name.getText().toString().endsWith(folder)) {
                        click(list.getChildAt(i));
                        return true;
                    }
                }
                return false;
            });
        }
        // Confirm is polled because it may only enable once a destination is settled.
        waitFor(() -> root.findViewById(R.id.btn_positive).isEnabled());
        click(root.findViewById(R.id.btn_positive));
        waitFor(() -> chooser.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser.get()).getResultCode());
        // Hands the chooser's outcome back to the main activity as RESULT_OK with no data intent,
        // completing the request the control bar button started.
        shadowOf(home.requireActivity()).receiveResult(intent, Activity.RESULT_OK, null);
    }

    @Test
    public void movesFromSubfolderIntoNestedFolderAndRoot() throws Exception {
        // An extra nested folder to serve as the move target.
        create(server, "C\\D", null);
        HomeFragment home = startMain("A", "C", "readme.txt");
        open(home, "A", "B", "a.txt");
        // Moves both children of A: a folder with its content, and a file.
        check(home, "B", "a.txt");
        chooseDestination(home, R.id.btn_move, "C", "D");
        // A is left empty after the move.
        waitFor(() -> shown(home).isEmpty() && !home.swipeRefresh.isRefreshing());
        // B takes its child along under the new parent: A\B\x.txt becomes C\D\B\x.txt.
        assertEquals(Arrays.asList("A", "C", "C\\D", "C\\D\\B", "C\\D\\B\\x.txt", "C\\D\\a.txt", "readme.txt"),
                new ArrayList<>(remote().keySet()));

        home.navigationCallback.isChecked();
        waitFor(() -> shown(home).size() == 3);
        open(home, "C", "D");
        open(home, "D", "B", "a.txt");
        check(home, "a.txt");
        // With no path given, the destination is the root.
        chooseDestination(home, R.id.btn_move);
        // Only B remains in D.
        waitFor(() -> shown(home).equals(Arrays.asList("B")) && !home.swipeRefresh.isRefreshing());
        assertTrue(remote().containsKey("a.txt"));
    }

    @Test
    public void copiesFilesAndFolderWithNewObjects() throws Exception {
        HomeFragment home = startMain("A", "C", "readme.txt");
        check(home, "A", "readme.txt");
        chooseDestination(home, R.id.btn_copy, "C");
        // the chooser opened at the root, where the entries already live
        assertFalse(confirmEnabledAtOpen);
        // The chooser opened at the root, where the entries already are, so confirm started off
        // disabled. The copies then appear at C\A\B\x.txt and C\readme.txt while the originals
        // stay.
        waitFor(() -> remote().containsKey("C\\A\\B\\x.txt") && remote().containsKey("C\\readme.txt"));
        for (String[] pair : new String[][]{{"readme.txt", "C\\readme.txt"}, {"A\\B\\x.txt", "C\\A\\B\\x.txt"}}) {
            // Each copy points at a different stored object holding the same bytes. The storage
            // key is the url with its first BUCKET.length() + 2 characters removed.
            String original = remote().get(pair[0]).get("url").getAsString();
            String copy = remote().get(pair[1]).get("url").getAsString();
            assertNotEquals(original, copy);
            assertArrayEquals(server.storage.get(original.substring(ObjectStorageStub.BUCKET.length() + 2)),
                    server.storage.get(copy.substring(ObjectStorageStub.BUCKET.length() + 2)));
        }
        // The folder copy also includes A's direct file.
        assertTrue(remote().containsKey("C\\A\\a.txt"));
        // C now lists the copied folder and the copied file.
        open(home, "C", "A", "readme.txt");
    }
}
