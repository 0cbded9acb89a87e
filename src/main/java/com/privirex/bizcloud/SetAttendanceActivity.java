/*
 * Runs the attendance flow inside one container. SetAttendanceFragment is shown first. When its
 * listener fires, the activity either launches the camera, if the saved attendance photo
 * preference is on, or goes straight to SetAttendanceTypeFragment. A successful camera result is
 * loaded from the URI held in mCurrentImageUri, scaled, and attached to the type fragment as it is
 * shown. Choosing a type finishes this activity and opens MainActivity.
 */
package com.privirex.bizcloud;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.privirex.bizcloud.helper.BaseActivity;
import com.privirex.bizcloud.helper.ImageHelper;
import com.privirex.bizcloud.helper.PermissionHelper;

/**
 * Activity to handle setting attendance
 * Implements location and biometrics
 * Also handles taking a photo if necessary
 */
public class SetAttendanceActivity extends BaseActivity implements
        SetAttendanceFragment.OnButtonClickListener,
        SetAttendanceTypeFragment.OnAttendanceTypeSelectedListener {

  private SetAttendanceFragment mSetAttendanceFragment;
  private SetAttendanceTypeFragment mSetAttendanceTypeFragment;

  ActivityResultLauncher<Intent> photoActivityResultLauncher;
  /**
   * Written just before the camera is launched and read back in the result callback, because the
   * result itself carries no URI. It is also written to the saved state.
   */
  private String mCurrentImageUri;

  private static final int REQUEST_PERMISSION_CAMERA = 100;
  private static final String KEY_CURRENT_IMAGE_URI = "current_image_uri";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_set_attendance);
    if (savedInstanceState != null) {
      // Restores the pending URI so the photo can still be loaded if the activity was recreated
      // while the camera app was open.
      mCurrentImageUri = savedInstanceState.getString(KEY_CURRENT_IMAGE_URI);
    }

    // Fragment for setting attendance which includes biometrics and fine positioning on map
    mSetAttendanceFragment = (SetAttendanceFragment) getSupportFragmentManager()
            .findFragmentByTag(SetAttendanceFragment.TAG);
    // After recreation the fragment manager already holds the fragment under this tag, so that
    // instance is reused rather than a second one being made.
    if (mSetAttendanceFragment == null) {
      mSetAttendanceFragment = new SetAttendanceFragment();
    }

    // Fragment for selecting type of attendance
    mSetAttendanceTypeFragment = (SetAttendanceTypeFragment) getSupportFragmentManager()
            .findFragmentByTag("com.privirex.bizcloud.SetAttendanceTypeFragment.TAG");
    if (mSetAttendanceTypeFragment == null) {
      mSetAttendanceTypeFragment = new SetAttendanceTypeFragment();
    }

    // Runs only on first creation, because after recreation the fragment manager restores whatever
    // was showing, including a type fragment on the back stack.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction()
              .replace(R.id.container, mSetAttendanceFragment, SetAttendanceFragment.TAG)
              .commit();
    }

    // Registered in onCreate because activity result launchers must be registered before the
    // activity reaches STARTED.
    photoActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
              // Any other result, such as backing out of the camera, leaves the current screen as
              // it is.
              if (result.getResultCode() == RESULT_OK) {
                Bitmap photoBitmap = ImageHelper.getBitmapFromUri(getContentResolver(), Uri.parse(mCurrentImageUri));
                // Forces exactly 500 by 500 without keeping the aspect ratio, so a 4000 by 3000
                // photo shrinks 8 times across and 6 times down. False skips filtering.
                photoBitmap = Bitmap.createScaledBitmap(photoBitmap, 500, 500, false);

                // Goto the set attendance type fragment with the photo attached
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, mSetAttendanceTypeFragment,
                                "com.privirex.bizcloud.SetAttendanceTypeFragment.TAG")
                        .addToBackStack("")
                        .commit();
                // commit only schedules the transaction, so the bitmap reaches the fragment
                // instance before it is necessarily shown. The back stack entry lets back return
                // to the location screen.
                mSetAttendanceTypeFragment.setAttachment(photoBitmap);
              }
            });

    PermissionHelper.validatePermission(this, Manifest.permission.CAMERA,
            "Bizcloud uses the camera to take proof of attendance",
            REQUEST_PERMISSION_CAMERA);
  }

  @Override
  public void onSelectAttendanceTypeClicked() {
    if (mSharedPreferences.getBoolean(getString(R.string.saved_attendance_photo), false)) {
      Pair<Intent, String> cameraIntent = ImageHelper.getCameraIntent(this, true);
      // With no camera intent, nothing happens and the user stays on the location screen.
      if (cameraIntent == null) {
        return;
      } else {
        mCurrentImageUri = cameraIntent.second;
        cameraIntent.first.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        photoActivityResultLauncher.launch(cameraIntent.first);
      }
    } else {
      // Goto the set attendance type fragment
      getSupportFragmentManager().beginTransaction()
              .replace(R.id.container, mSetAttendanceTypeFragment,
                      "com.privirex.bizcloud.SetAttendanceTypeFragment.TAG")
              .addToBackStack("")
              .commit();
    }
  }

  @Override
  public void onAttendanceTypeSelected() {
    // finish removes this screen so back from MainActivity does not return here. The method still
    // goes on to start MainActivity.
    finish();
    Intent mainIntent = new Intent(this, MainActivity.class);
    startActivity(mainIntent);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString(KEY_CURRENT_IMAGE_URI, mCurrentImageUri);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == REQUEST_PERMISSION_CAMERA) {
      // An empty result array, which comes from an interrupted request, counts as a denial. The
      // dialog only informs.
      if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
        new AlertDialog.Builder(this)
                .setTitle("Permission required to use camera")
                .setPositiveButton(android.R.string.ok, null)
                .show();
      }
    }
  }
}
