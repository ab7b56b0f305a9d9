/*
 * Holds back another activity until the INTERNET permission and the external storage read and
 * write permissions are all granted. onCreate checks what is missing. If nothing is missing, it
 * launches the Intent passed in the "intent" extra and finishes. Otherwise it shows a
 * non-cancelable explanation dialog whose button requests the missing permissions. A rejection, or
 * a return from the app's settings page with permissions still missing, reuses the same dialog
 * with a button that opens those settings instead, so the loop repeats until everything is
 * granted.
 */
package com.fenrovio.desktop.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.util.StatusBarUtil;

import com.halodesktop.cloud.R;

import java.util.ArrayList;
import java.util.List;

public class PermissionActivity extends AppCompatActivity {
  private static final String TAG = PermissionActivity.class.getSimpleName();

  /**
   * The two request codes keep the system permission prompt result, handled in
   * onRequestPermissionsResult, apart from a return from the settings screen, handled in
   * onActivityResult.
   */
  private static final int REQUEST_CODE_PERMISSIONS = 1;
  private static final int REQUEST_CODE_SETTINGS = 2;
  
  /**
   * Created lazily by showDescriptionDialog and kept for reuse; both click listeners dismiss it
   * through this field before acting.
   */
  private AlertDialog dialog;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    StatusBarUtil.setStatusBarColor(this, 0x7F000000);

    setContentView(R.layout.activity_permission);

    if (getMissingPermissions().isEmpty()) {
      startTargetActivity();
    }
    else {
      // The button dismisses the dialog, then asks the system for whatever is still missing at the
      // moment of the click.
      showDescriptionDialog(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dialog.dismiss();
          requestMissingPermissions();
        }
      });
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // A return from settings carries no grant results, so the missing set is recomputed; the
    // result code is ignored and every return is treated the same way.
    if (requestCode == REQUEST_CODE_SETTINGS) {
      List<String> permissions = getMissingPermissions();
      if (permissions.isEmpty()) {
        startTargetActivity();
      }
      else {
        showSettingsPrompt(permissions);
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
    @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    if (requestCode == REQUEST_CODE_PERMISSIONS) {
      List<String> rejectedPermissions = new ArrayList<>();

      // grantResults[i] belongs to permissions[i], so with permissions {WRITE, READ} and results
      // {GRANTED, DENIED} only READ is counted as rejected.
      for (int i = 0; i < grantResults.length; i++) {
        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
          rejectedPermissions.add(permissions[i]);
        }
      }
      // an interrupted request returns no results: what is still missing counts as rejected
      if (grantResults.length == 0) {
        rejectedPermissions.addAll(getMissingPermissions());
      }

      if (rejectedPermissions.isEmpty()) {
        startTargetActivity();
      } else {
        showSettingsPrompt(rejectedPermissions);
      }
    }
  }

  private List<String> getMissingPermissions() {
    List<String> permissions = new ArrayList<>();

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
      permissions.add(Manifest.permission.INTERNET);
    }

    // Storage permissions
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
    return permissions;
  }

  /**
   * The wrapped intent is launched only if it resolves to an activity in this app's own package.
   * Its URI grant flags are cleared first, and the resolved component is set explicitly so the
   * launch goes to exactly that activity. The activity finishes whether or not anything was
   * launched.
   */
  private void startTargetActivity() {
    Intent target = getIntent().getParcelableExtra("intent");
    if (target != null) {
      ComponentName component = target.resolveActivity(getPackageManager());
      if (component != null && getPackageName().equals(component.getPackageName())) {
        target.setFlags(target.getFlags()
          & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
          | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
          | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
          | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
        target.setComponent(component);
        startActivity(target);
      }
    }
    finish();
  }

  private void requestMissingPermissions() {
    List<String> permissions = getMissingPermissions();

    // An empty list means everything was granted after the dialog appeared, and no request is
    // sent.
    if (!permissions.isEmpty()) {
      androidx.core.app.ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]),
        REQUEST_CODE_PERMISSIONS);
    }
  }

  private void showDescriptionDialog(View.OnClickListener listener) {
    // The dialog is built once; later calls only rebind the button listener.
    if (dialog == null) {
      View layout = getLayoutInflater().inflate(R.layout.layout_permission_description, null);

      dialog = new AlertDialog.Builder(this)
        .setView(layout)
        .setCancelable(false)
        .create();
    }

    // The button lives in the dialog's inflated view, so it is looked up once the dialog is shown.
    // Rebinding it on every call makes it run the listener passed by the latest call.
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialogInterface) {
        dialog.getWindow().findViewById(R.id.btn_grant_permission).setOnClickListener(listener);
      }
    });
    dialog.show();
  }

  private void showSettingsPrompt(final List<String> rejectedPermissions) {
    showDescriptionDialog(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();

        // Opens this app's details page in system settings; the return comes back to
        // onActivityResult under REQUEST_CODE_SETTINGS, where the permissions are checked again.
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, REQUEST_CODE_SETTINGS);
      }
    });
  }
}
