/*
 * Lets the user pick a download directory with the system directory picker and shows the current
 * download path. onViewCreated fills the path text from the saved preference, or from the public
 * Downloads directory, and makes the path row launch ACTION_OPEN_DOCUMENT_TREE with request code
 * 1. onActivityResult turns the returned URI into a filesystem path by checking the provider
 * authority and the prefix of the URI's last path segment. showPath then saves that path through
 * PrefsManager and displays it, so it relies on pathHintView having been set in onViewCreated.
 */
package app.ui.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ui.BaseFragment;
import app.util.Logger;
import app.util.PrefsManager;

import com.halodesktop.cloud.R;

import java.io.File;

public class DownloadPathSettingFragment extends BaseFragment {
    /**
     * Shows the current download path; assigned in onViewCreated and refreshed by showPath after
     * each successful save.
     */
    public TextView pathHintView;

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getSupportActionBar().setTitle(R.string.menu_setting);
    }

    /**
     * The text changes only when setDownloadPath returns true. It shows the value read back from
     * preferences, not the argument, so the screen always matches what was stored. A rejected path
     * leaves the old text in place.
     */
    private void showPath(String path) {
        if (PrefsManager.getInstance().setDownloadPath(path)) {
            pathHintView.setText(PrefsManager.getInstance().getDownloadPath());
        }
    }

    /**
     * Returns an empty string, not s, when the prefix is absent. Example: ("primary:Movies",
     * "primary:") gives "Movies", while ("abc", "primary:") gives "".
     */
    private String removePrefix(String s, String prefix) {
        if (s.startsWith(prefix)) {
            return s.substring(prefix.length());
        }

        return "";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the picker launched from the path row. A cancelled pick, a null
        // Intent or a null URI returns without any message.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (data == null) return;
            Uri uri = data.getData();
            if (uri == null) return;
            Logger.logLong(mLogTag, "onActivityResult: " + Uri.decode(uri.toString()));
            // A "raw:" segment already holds an absolute path, so it is saved after only stripping
            // the prefix, whatever the authority.
            String dirString = uri.getLastPathSegment();
            if (!TextUtils.isEmpty(dirString)) {
                if (dirString.startsWith("raw:")) {
                    showPath(removePrefix(dirString, "raw:"));
                    return;
                }

                String authority = uri.getAuthority();
                if (EXTERNAL_AUTHORITY.equals(authority)) {
                    String dir = null;
                    // Example: "primary:Download/App" resolves to Download/App under the primary
                    // external storage root.
                    if (dirString.startsWith("primary:")) {
                        File root = Environment.getExternalStorageDirectory();
                        File dirFile = new File(root, removePrefix(dirString, "primary:"));
                        dir = dirFile.getAbsolutePath();
                    } else if (dirString.startsWith("home:")) {
                        // On API 19 and above the platform's Documents constant is used, otherwise
                        // the literal "Documents"; the rest of the segment after "home:" is
                        // resolved under that public directory.
                        String publicDirName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                                ? Environment.DIRECTORY_DOCUMENTS : "Documents";
                        File homeDir = Environment
                                .getExternalStoragePublicDirectory(publicDirName);
                        File dirFile = new File(homeDir, removePrefix(dirString, "home:"));
                        dir = dirFile.getAbsolutePath();
                    } else {
                        // Other volumes: "<volumeId>:<path>" maps to /storage/<volumeId>/<path>
                        if (!dirString.contains(":")) return;
                        // Example: "1A2B-3C4D:Music" splits to "1A2B-3C4D", and stripping
                        // "1A2B-3C4D:" leaves "Music", giving /storage/1A2B-3C4D/Music.
                        String[] splits = dirString.split(":");
                        dir = new File("/storage/" + splits[0], removePrefix(dirString, splits[0] + ":"))
                                .getAbsolutePath();
                    }
                    showPath(dir);
                    return;
                }

                // Only the downloads provider's "downloads" segment is recognised, and it maps to
                // the public Downloads directory. Any other segment from that provider falls
                // through to the warning.
                if (DOWNLOAD_AUTHORITY.equals(authority) && "downloads".equals(dirString)) {
                    File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    String downloadPath = downloadDir.getAbsolutePath();
                    Logger.logLong(mLogTag, "onActivityResult: path:" + downloadPath);
                    showPath(downloadPath);
                    return;
                }
                // Unrecognised URIs and an empty last segment both end at the failure toast below,
                // and the saved path is left unchanged.
                Logger.logWarning(mLogTag, "use default for can not recognize dir:" + uri);
            }
            Toast.makeText(requireContext(), "设置目录失败，使用默认下载目录", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Compared with uri.getAuthority() to decide how the last path segment is mapped to a
     * directory.
     */
    private static final String EXTERNAL_AUTHORITY = "com.android.externalstorage.documents";
    private static final String DOWNLOAD_AUTHORITY = "com.android.providers.downloads.documents";

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.layout_download_path).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                // The tree picker needs API 21, and resolveActivity checks that some activity
                // handles it. Otherwise the toast below says directory picking is unsupported.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (context.getPackageManager().resolveActivity(intent, 0) != null) {
                        startActivityForResult(intent, 1);
                        return;
                    }
                }

                Toast.makeText(context, "当前系统不支持选取目录", Toast.LENGTH_SHORT).show();
            }
        });
        pathHintView = view.findViewById(R.id.text_item_hint);

        // A non-empty saved path wins. Otherwise the public Downloads directory is only displayed,
        // not saved.
        String defaultPath = PrefsManager.getInstance().getDownloadPath();
        if (!TextUtils.isEmpty(defaultPath)) {
            pathHintView.setText(defaultPath);
            return;
        }
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        pathHintView.setText(downloadDir.getAbsolutePath());
    }

}
