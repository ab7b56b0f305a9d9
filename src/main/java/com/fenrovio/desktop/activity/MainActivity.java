/*
 * Hosts the main screen: a navigation drawer showing the stored user's avatar, name and VIP badge,
 * a toolbar, and a floating action menu whose entries open a new-folder dialog or a system file
 * picker. A picked file goes from onActivityResult to uploadPath, either by its resolved path or,
 * when no path can be resolved, through copyAndUpload, which copies the content into a new folder
 * under the external cache on an io thread and uploads the copy. Uploads and new folders both
 * target the item of the CheckableHost that a fragment registers through attachHost, while
 * setSelectionMode and detachHost swap the toolbar for the edit-mode title and hide or restore the
 * menu. On creation it also starts DownloadService and stores the server's sync limits.
 */
package com.fenrovio.desktop.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import app.cloud.api.ApiException;
import app.cloud.api.LogSubscriber;
import app.cloud.api.PanApiClient;
import app.ui.dialog.InputDialog;
import app.ui.dialog.NewFolderDialog;
import app.cloud.file.FileEntry;
import app.cloud.model.FileItem;
import app.cloud.model.FileOpResult;
import app.cloud.model.SyncLimits;
import app.cloud.model.UserInfo;
import app.cloud.model.VipInfo;
import app.file.sync.FileOperations;
import app.transfer.TransferManager;
import app.ui.BaseFragment;
import app.about.AboutFragment;
import app.ui.checkable.CheckableHost;
import app.ui.checkable.SelectionController;
import app.ui.home.HomeFragment;
import app.ui.select.ProgressDialog;
import app.ui.setting.DownloadPathSettingFragment;
import app.ui.usercenter.UserCenterFragment;
import app.util.CursorUtils;
import app.util.FileUtils;
import cloud.client.app.util.IoUtils;
import app.util.Logger;
import app.util.PrefsManager;
import app.util.StatusBarUtil;
import app.util.TokenBroadcasts;
import app.util.UriPathUtil;
import app.widget.ClickUtils;

import com.bumptech.glide.Glide;
import com.google.android.material.internal.NavigationMenuItemView;
import com.google.android.material.navigation.NavigationView;
import com.fenrovio.desktop.downloads.provider.DownloadService;
import com.github.clans.fab.FloatingActionMenu;
import com.fenrovio.desktop.fragment.AppCompatFragmentActivity;
import com.halodesktop.cloud.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MainActivity extends AppCompatActivity implements SelectionController {

    /**
     * Tag for this activity's log lines; getLogTag returns it for the toolbar listener.
     */
    public static final String TAG = MainActivity.class.getSimpleName();
    /**
     * The only request code pickFile uses, and the only one onActivityResult acts on.
     */
    public static final int REQUEST_CODE_PICK_FILE = 1;

    /**
     * Title bar that setSelectionMode shows in place of the toolbar while items are being
     * selected.
     */
    public View editModeTitle;
    public ImageView avatarView;
    public DrawerLayout drawerLayout;
    public TextView userNameView, checkNumHint;
    public FloatingActionMenu fabMenu;
    /**
     * Set by attachHost and null until then; onBackPressed and the new-folder confirm check for
     * null, but uploadPath and both edit-mode buttons call it directly, so those need a host to be
     * attached first.
     */
    public CheckableHost checkableHost;
    public Toolbar toolbar;
    public ImageView vipIconView;
    public AppBarConfiguration navConfig;
    /**
     * Closes the menu without animation before acting, then maps the clicked entry's id to an
     * action; any id other than the six entries registered in onCreate throws
     * IllegalArgumentException.
     */
    public View.OnClickListener fabMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            fabMenu.close(false);
            switch (v.getId()) {
                case R.id.fab_menu_folder:
                    showNewFolderDialog();
                    break;
                case R.id.fab_menu_other:
                    pickAny();
                    break;
                case R.id.fab_menu_music:
                    pickAudio();
                    break;
                case R.id.fab_menu_doc:
                    pickDocument();
                    break;
                case R.id.fab_menu_video:
                    pickVideo();
                    break;
                case R.id.fab_menu_pic:
                    pickImage();
                    break;
                default:
                    throw new IllegalArgumentException(
                            new StringBuilder("unknown menu:")
                                    .append(v.getId())
                                    .toString()
                    );
            }
        }
    };

    @Override
    public boolean onSupportNavigateUp() {
        // With nav_home as the only top-level destination and the drawer set as the openable
        // layout, NavigationUI opens the drawer there and pops the back stack elsewhere; super
        // runs only when NavigationUI handles nothing.
        return NavigationUI.navigateUp(
                Navigation.findNavController(this, R.id.nav_host_fragment),
                navConfig
        )
                || super.onSupportNavigateUp();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StatusBarUtil.setStatusBarTransparent(this);
        // The layout must be set before any findViewById below, since every view field comes from
        // it.
        setContentView(R.layout.activity_main);


        editModeTitle = findViewById(R.id.layout_edit_mode_title);
        // The cancel button calls checkableHost.select(); like the select-all button it is
        // debounced against repeated taps.
        editModeTitle.findViewById(R.id.btn_cancel).setOnClickListener(ClickUtils.debounce(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkableHost.select();
            }
        }));
        checkNumHint = editModeTitle.findViewById(R.id.text_check_num_hint);
        // The select-all button calls checkableHost.deselect().
        editModeTitle.findViewById(R.id.btn_select_all).setOnClickListener(ClickUtils.debounce(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkableHost.deselect();
            }
        }));

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Only action_download is handled, opening HomeFragment; other items return false so
        // default menu handling still runs.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Logger.logLong(getLogTag(), "onMenuItemClick() called with: item = [" + item + "]");
                switch (item.getItemId()) {
                    case R.id.action_download:
                        openHome();
                        return true;
                }
                return false;
            }
        });

        fabMenu = findViewById(R.id.fab);
        fabMenu.setClosedOnTouchOutside(true);
        // Locks the drawer closed while the menu is open so a swipe cannot pull it over the menu.
        // The listener reads drawerLayout only when the menu toggles, and that field is assigned a
        // few lines below, before any toggle can happen.
        fabMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                drawerLayout
                        .setDrawerLockMode(
                                opened ?
                                        DrawerLayout.LOCK_MODE_LOCKED_CLOSED :
                                        DrawerLayout.LOCK_MODE_UNLOCKED
                        );
            }
        });
        // All six entries share one listener, each wrapped in its own debounce.
        findViewById(R.id.fab_menu_folder).setOnClickListener(ClickUtils.debounce(fabMenuClickListener));
        findViewById(R.id.fab_menu_other).setOnClickListener(ClickUtils.debounce(fabMenuClickListener));
        findViewById(R.id.fab_menu_music).setOnClickListener(ClickUtils.debounce(fabMenuClickListener));
        findViewById(R.id.fab_menu_doc).setOnClickListener(ClickUtils.debounce(fabMenuClickListener));
        findViewById(R.id.fab_menu_video).setOnClickListener(ClickUtils.debounce(fabMenuClickListener));
        findViewById(R.id.fab_menu_pic).setOnClickListener(ClickUtils.debounce(fabMenuClickListener));
        drawerLayout = findViewById(R.id.drawer_layout);

        NavigationView navigationView = findViewById(R.id.nav_view);
        // Only nav_home counts as top-level, so the toolbar shows the drawer icon there and an up
        // arrow on any other destination.
        navConfig = new AppBarConfiguration.Builder(R.id.nav_home)
                .setOpenableLayout(drawerLayout)
                .build();
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, navConfig);
        NavigationUI.setupWithNavController(navigationView, navController);

        // Name and avatar URL come from the user stored in PrefsManager at login.
        UserInfo info = PrefsManager.getInstance().getUser();
        String name = info.getNickname();
        String url = info.getLogo();

        View headerView = navigationView.getHeaderView(0);

        avatarView = headerView.findViewById(R.id.img_user_avatar);
        // Loads the avatar as a circle-cropped image, with the default avatar shown while it
        // loads.
        Glide.with(avatarView)
                .load(url)
                .placeholder(R.drawable.ic_user_avatar_default)
                .circleCrop()
                .into(avatarView);
        vipIconView = headerView.findViewById(R.id.image_user_vip);
        // The badge comes from the stored limits; see updateVipIcon for the level mapping.
        updateVipIcon(PrefsManager.getInstance().getUserLimit());
        userNameView = headerView.findViewById(R.id.text_user_name);
        userNameView.setText(name);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {

                // The drawer is closed before any item is handled, so it closes even for items not
                // handled here.
                drawerLayout.close();

                // Each handled item starts a separate fragment activity through showFragment;
                // unhandled ids return false.
                switch (item.getItemId()) {
                    case R.id.menu_mine:
                        openUserCenter();
                        return true;
                    case R.id.menu_about:
                        openAbout();
                        return true;
                    case R.id.menu_setting:
                        openSettings();
                        return true;
                }

                return false;
            }
        });

        // A null tint list keeps each menu icon in its own colours instead of one tint.
        navigationView.setItemIconTintList(null);

        navigationView.setItemIconPaddingResource(R.dimen.halo_navigation_menu_item_icon_padding);
        navigationView.setItemIconSize(getResources().getDimensionPixelSize(R.dimen.halo_navigation_menu_item_icon));
        navigationView.setItemTextColor(getResources().getColorStateList(R.color.text_color_main_menu));

        // The logout entry is found as a view and styled by hand with the same icon size, padding,
        // text style and background as the other items, and it gets its own click listener instead
        // of going through the selection listener above.
        NavigationMenuItemView logoutItem = navigationView.findViewById(R.id.menu_logout);
        logoutItem.setTitle(getString(R.string.menu_logout));
        logoutItem.setIcon(ContextCompat.getDrawable(this, android.R.drawable.ic_lock_power_off));
        logoutItem.setIconSize(getResources().getDimensionPixelSize(R.dimen.halo_navigation_menu_item_icon));
        logoutItem.setIconPadding(getResources().getDimensionPixelSize(R.dimen.halo_navigation_menu_item_icon_padding));
        logoutItem.setTextAppearance(R.style.HaloNavigationMenuItemTextApp);
        logoutItem.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.drawable_bg_menu_main, getTheme()));
        logoutItem.setOnClickListener(ClickUtils.debounce(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the stored user, broadcasts a null user, then starts LoginActivity as a
                // new task that clears the existing one, so back cannot return to this screen;
                // finish() then ends this activity.
                PrefsManager.getInstance().clearUserPrefs();
                TokenBroadcasts.sendTokenBroadcast(v.getContext(), (UserInfo) null);
                startActivity(
                        new Intent(v.getContext(), LoginActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                );
                finish();
            }
        }));
        // startService
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // onCreate already runs on the main thread, so runOnUiThread runs this at once
                // rather than later.
                startService(new Intent(MainActivity.this, DownloadService.class));
            }
        });
        // the sync, copy and download thresholds come from the server's global config
        PanApiClient.getInstance().getGlobalConfig()
                .subscribeOn(Schedulers.io())
                .subscribe(new LogSubscriber<SyncLimits>() {
                    @Override
                    public void onNext(SyncLimits syncLimits) {
                        PrefsManager.getInstance().saveUserConfig(syncLimits);
                    }
                });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem download = menu.findItem(R.id.action_download);

        // The download item uses a custom action view that takes the click itself; it forwards the
        // click to the menu as an item action keyed by that view's id.
        download.getActionView().setOnClickListener(ClickUtils.debounce(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.performIdentifierAction(v.getId(), 0);
            }
        }));
        return super.onCreateOptionsMenu(menu);
    }



    /**
     * Maps the stored VIP level to a badge: "gold" and "plus" get their own icons, while "none",
     * "gift", "normal" and any other value, null included since equals is called on the literals,
     * use the normal icon. vipInfo itself must not be null.
     */
    private void updateVipIcon(VipInfo vipInfo) {

        String level = vipInfo.getVipLevel();

        if ("none".equals(level) || "gift".equals(level) || "normal".equals(level)) {
            vipIconView.setImageResource(R.drawable.ic_vip_lvl_normal_small);
        } else if ("gold".equals(level)) {
            vipIconView.setImageResource(R.drawable.ic_vip_lvl_gold_small);
        } else if ("plus".equals(level)) {
            vipIconView.setImageResource(R.drawable.ic_vip_lvl_plus_small);
        } else {
            vipIconView.setImageResource(R.drawable.ic_vip_lvl_normal_small);
        }
    }

    /**
     * Keeps one host at a time; a later call replaces the earlier host.
     */
    @Override
    public void attachHost(CheckableHost host) {
        this.checkableHost = host;
    }

    @Override
    public void setSelectionMode(boolean yes) {
        // Entering selection mode hides the toolbar and shows the edit-mode title; leaving does
        // the reverse.
        toolbar.setVisibility(yes ? View.GONE : View.VISIBLE);
        editModeTitle.setVisibility(yes ? View.VISIBLE : View.GONE);
        if (yes) {
            fabMenu.setVisibility(View.GONE);
        } else {
            // On leaving selection mode the menu is shown again only when its translationY is 0,
            // so a menu moved off its resting place stays hidden until detachHost resets it.
            if (fabMenu.getTranslationY() == 0) {
                fabMenu.setVisibility(View.VISIBLE);
            }
        }

        fabMenu.setEnabled(!yes);
    }

    @Override
    public void scrollToPage(int pos) {
        // Writes pos into the edit-mode count hint through the format_check_num_hint string, so a
        // pos of 3 is formatted with 3.
        checkNumHint.setText(getString(R.string.format_check_num_hint, pos));
    }

    @Override
    public void detachHost() {
        // Resets the menu to its resting position and shows it; the checkableHost field keeps its
        // last value.
        fabMenu.setTranslationY(0);
        fabMenu.setVisibility(View.VISIBLE);
    }

    /**
     * Used when a picked URI has no file path: copies its content to a local file on an io thread,
     * then uploads that file on the main thread; the progress dialog cannot be cancelled and stays
     * up until onCompleted or onError.
     */
    private void copyAndUpload(Uri fileUri) {
        ProgressDialog progressDialog = new ProgressDialog(MainActivity.this, "正在读取文件");
        progressDialog.setCancelable(false);
        Observable.unsafeCreate(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                subscriber.onStart();
                Cursor cursor = null;
                try {
                    Context context = MainActivity.this.getApplicationContext();
                    // The URI must give a cursor with at least one row; a null or empty cursor
                    // raises IllegalArgumentException, which the catch below passes to onError.
                    cursor = UriPathUtil.query(context, fileUri);
                    if (cursor == null || !cursor.moveToFirst()) {
                        throw new IllegalArgumentException("can not query:" + fileUri);
                    }

                    String fileName = CursorUtils.getString(cursor, MediaStore.MediaColumns.DISPLAY_NAME);

                    File fileRoot = context.getExternalCacheDir();
                    // Each copy gets a folder named after the current time in milliseconds, so
                    // files with the same display name picked at different times do not overwrite
                    // each other.
                    File dstRoot = new File(fileRoot, String.valueOf(System.currentTimeMillis()));
                    if (!dstRoot.exists() && !dstRoot.mkdirs()) {
                        throw new IOException("can not mkdir:" + dstRoot.getAbsolutePath());
                    }

                    // getName keeps only the last segment of the display name, and the canonical
                    // check rejects names that still resolve outside dstRoot: a display name of
                    // ".." gives dstRoot's parent, which does not start with dstRoot plus the
                    // separator, so an IOException is thrown.
                    File file = new File(dstRoot, new File(fileName).getName());
                    if (!file.getCanonicalPath().startsWith(dstRoot.getCanonicalPath() + File.separator)) {
                        throw new IOException("invalid file name:" + fileName);
                    }

                    ContentResolver contentResolver = context.getContentResolver();

                    ParcelFileDescriptor fileDescriptor = null;

                    try {
                        // Opened read-only; a null descriptor or a descriptor without a
                        // FileDescriptor is rejected before any stream is made.
                        fileDescriptor = contentResolver.openFileDescriptor(fileUri, "r");
                        if (fileDescriptor == null || fileDescriptor.getFileDescriptor() == null) {
                            throw new IllegalArgumentException("can not open:" + fileUri);
                        }

                        FileInputStream fis = null;
                        FileOutputStream fos = null;


                        try {
                            fis = new FileInputStream(fileDescriptor.getFileDescriptor());

                            fos = new FileOutputStream(file);

                            // The path is emitted only after the whole copy succeeds; the streams
                            // are closed in this finally and the descriptor in the outer one,
                            // whether or not the copy throws.
                            FileUtils.copyStream(fis, fos);
                            subscriber.onNext(file.getAbsolutePath());
                            subscriber.onCompleted();
                        } finally {
                            IoUtils.closeQuietly(fis);
                            IoUtils.closeQuietly(fos);
                        }

                    } finally {
                        IoUtils.closeQuietly(fileDescriptor);
                    }
                } catch (Exception e) {
                    subscriber.onError(e);
                } finally {
                    IoUtils.closeQuietly(cursor);
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LogSubscriber<String>() {
                    @Override
                    public void onNext(String filePath) {
                        super.onNext(filePath);
                        // Uploads the copied file from the cache folder, not the original URI.
                        uploadPath(filePath);
                    }

                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Shows the exception's message, for example the "can not query:" text
                        // above, then dismisses the dialog.
                        Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        progressDialog.show();
                    }
                });
        progressDialog.show();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result of the file-pick request is handled; a null intent or a null
        // URI is logged and dropped.
        if (REQUEST_CODE_PICK_FILE == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                if (data == null) {
                    Logger.logWarning(TAG, "upload for data: null");
                    return;
                }
                Uri fileUri = data.getData();

                if (fileUri == null) {
                    Logger.logWarning(TAG, "upload for uri: null");
                    return;
                }

                // A URI that resolves to a file path is uploaded directly; an empty path falls
                // back to copying the content first.
                String filePath = UriPathUtil.getPath(this, fileUri);

                if (TextUtils.isEmpty(filePath)) {
                    Logger.logWarning(TAG, "can not parse path: " + fileUri);
                    copyAndUpload(fileUri);
                } else {
                    uploadPath(filePath);
                }
            }
        }
    }

    /**
     * Uploads into the folder named by the current host item's full name, so checkableHost must be
     * attached by then. An enqueue result of -1 is reported as a failed upload.
     */
    private void uploadPath(String filePath) {
        // The title is the last path segment, so "/sdcard/a/b.txt" uploads with the title "b.txt".
        TransferManager.TransferRequest request = new TransferManager.TransferRequest(filePath)
                .setTitle(new File(filePath).getName())//filename
                .setDestinationDir(checkableHost.getItem().getName());
        if (TransferManager.getInstance().enqueue(request) == -1) {
            Toast.makeText(this, "上传失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // While the host has checked items, back is consumed and nothing happens here. Otherwise
        // the drawer is closed first, then fabMenu.close(true) runs when fabMenu.isOpened() holds, and
        // finally the task is moved to the back rather than finished.
        if (checkableHost == null || !checkableHost.isChecked()) {
            if (drawerLayout.isOpen()) {
                drawerLayout.close();
            } else if (fabMenu.isOpened()) {
                fabMenu.close(true);
            } else {
                moveTaskToBack(false);
            }
        }
    }

    /**
     * Static accessor for TAG.
     */
    public static String getLogTag() {
        return TAG;
    }

    /**
     * openAbout, openSettings, openUserCenter and openHome each start their fragment through
     * showFragment with no arguments.
     */
    private void openAbout() {
        showFragment(AboutFragment.class, null);
    }

    private void openSettings() {
        showFragment(DownloadPathSettingFragment.class, null);

    }

    private void openUserCenter() {
        showFragment(UserCenterFragment.class, null);
    }


    private void openHome() {
        showFragment(HomeFragment.class, null);
    }

    private void pickImage() {
        pickFile("image/*");
    }

    private void pickVideo() {
        pickFile("video/*");
    }

    private void pickDocument() {
        // A ';'-separated list of document MIME types; on KitKat and later String.split drops the
        // empty piece after the final ';', leaving one array entry per type.
        pickFile("application/msword;application/vnd.ms-excel;application/vnd.ms-works;application/vnd.ms-powerpoint;application/x-mswrite;application/rtf;application/pdf;text/plain;application/x-mspublisher;application/x-msschedule;application/vnd.ms-pkicertstore;application/vnd.ms-pkistl;");
    }

    private void pickAudio() {
        pickFile("audio/*");
    }

    private void pickAny() {
        pickFile("*/*");
    }

    private void pickFile(String type) {
        // CATEGORY_OPENABLE limits the picker to content that can be opened as a stream, which
        // copyAndUpload relies on.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // several MIME types are passed as a ';'-separated list
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, type.split(";"));
        } else {
            intent.setType(type);
        }

        // Starting only when some activity resolves the intent avoids launching with no handler;
        // otherwise a toast is shown.
        if (getPackageManager().resolveActivity(intent, 0) != null) {
            startActivityForResult(intent, REQUEST_CODE_PICK_FILE);
        } else {
            Toast.makeText(this, "系统不支持选择文件！",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Empty input returns before dismiss, so the dialog stays open. With no attached host the
     * dialog closes and no folder is created.
     */
    private void showNewFolderDialog() {
        NewFolderDialog dialog = new NewFolderDialog(MainActivity.this);
        dialog.setListener(new InputDialog.OnConfirmListener() {
            @Override
            public void onConfirm(DialogInterface dialog, Editable newName) {
                if (TextUtils.isEmpty(newName)) {
                    return;
                }
                dialog.dismiss();

                if (checkableHost != null) {
                    FileItem fileItem = checkableHost.getItem();
                    // When the current item's fid is 0 the bare name is used; otherwise the name
                    // is joined to its full name with a backslash, so "docs" and input "a" give
                    // "docs\a".
                    String path = fileItem.getFid() == 0 ? newName.toString() : fileItem.getName() + "\\" + newName.toString();
                    // The entry is marked as a directory and named with the full path built above.
                    FileEntry entry = new FileEntry();
                    entry.setDir(true);
                    entry.setName(path);

                    // The folder is created on an io thread; on completion the host's selection is
                    // cleared, and on error a toast is shown only for errors that are not
                    // ApiException.
                    FileOperations.createEntry(entry)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new LogSubscriber<FileOpResult>() {
                                @Override
                                public void onCompleted() {
                                    if(checkableHost != null){
                                        checkableHost.clearSelection();
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                    super.onError(e);
                                    if (!(e instanceof ApiException)) {
                                        Toast.makeText(MainActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                }
            }
        });
        dialog.show();
    }


    /**
     * Every drawer and toolbar destination opens through this method as a separate activity via
     * AppCompatFragmentActivity.startFragment, with data as the fragment's arguments (null at
     * every call here).
     */
    private void showFragment(Class<? extends BaseFragment> cls, Bundle data) {
        AppCompatFragmentActivity.startFragment(this, cls, data);
    }

}
