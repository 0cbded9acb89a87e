/*
 * Runs the attendance flow with SetAttendanceOsmFragment first in the container. When its listener
 * fires, the activity either launches the camera, if the saved attendance photo preference is on,
 * or shows SetAttendanceTypeNetworkFragment. A successful photo is loaded from the URI held in
 * mCurrentImageUri, scaled, and attached to the type fragment as it is shown. Choosing a type
 * finishes this activity and opens MainActivity. The pending URI is kept in the saved state across
 * recreation.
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
public class SetAttendanceOsmActivity extends BaseActivity implements
        SetAttendanceOsmFragment.OnButtonClickListener,
        SetAttendanceTypeNetworkFragment.OnAttendanceTypeSelectedListener {

  private SetAttendanceOsmFragment mSetAttendanceOsmFragment;
  private SetAttendanceTypeNetworkFragment mSetAttendanceTypeNetworkFragment;

  ActivityResultLauncher<Intent> photoActivityResultLauncher;
  private String mCurrentImageUri;

  private static final int REQUEST_PERMISSION_CAMERA = 100;
  private static final String STATE_CURRENT_IMAGE_URI = "current_image_uri";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_set_attendance);
    if (savedInstanceState != null) {
      // Restores the pending URI so a camera result arriving after recreation can still load the
      // photo.
      mCurrentImageUri = savedInstanceState.getString(STATE_CURRENT_IMAGE_URI);
    }

    // Fragment for setting attendance which includes biometrics and fine positioning on map
    mSetAttendanceOsmFragment = (SetAttendanceOsmFragment) getSupportFragmentManager()
            .findFragmentByTag(SetAttendanceFragment.TAG);
    // The Osm fragment is both added and looked up under SetAttendanceFragment.TAG, so after
    // recreation the existing instance is found and reused.
    if (mSetAttendanceOsmFragment == null) {
      mSetAttendanceOsmFragment = new SetAttendanceOsmFragment();
    }

    // Fragment for selecting type of attendance
    mSetAttendanceTypeNetworkFragment = (SetAttendanceTypeNetworkFragment) getSupportFragmentManager()
            .findFragmentByTag("com.privirex.bizcloud.SetAttendanceTypeFragment.TAG");
    // The type fragment's tag matches the one used in both replace calls below, so the restored
    // instance is found.
    if (mSetAttendanceTypeNetworkFragment == null) {
      mSetAttendanceTypeNetworkFragment = new SetAttendanceTypeNetworkFragment();
    }

    // Runs only on first creation, because the fragment manager restores the shown fragment and
    // back stack after recreation.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction()
              .replace(R.id.container, mSetAttendanceOsmFragment, SetAttendanceFragment.TAG)
              .commit();
    }

    // Registered in onCreate because result launchers must be registered before the activity
    // reaches STARTED.
    photoActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
              if (result.getResultCode() == RESULT_OK) {
                Bitmap photoBitmap = ImageHelper.getBitmapFromUri(getContentResolver(), Uri.parse(mCurrentImageUri));
                // Forces 500 by 500 without keeping the aspect ratio, so a 3000 by 4000 photo
                // shrinks 6 times across and 8 times down.
                photoBitmap = Bitmap.createScaledBitmap(photoBitmap, 500, 500, false);

                // Goto the set attendance type fragment with the photo attached
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, mSetAttendanceTypeNetworkFragment,
                                "com.privirex.bizcloud.SetAttendanceTypeFragment.TAG")
                        .addToBackStack("")
                        .commit();
                // commit only schedules the transaction, so the bitmap reaches the fragment
                // instance before it is necessarily shown. Back returns to the map screen.
                mSetAttendanceTypeNetworkFragment.setAttachment(photoBitmap);
              }
            });

    PermissionHelper.validatePermission(this, Manifest.permission.CAMERA,
            "Bizcloud uses the camera to take proof of attendance",
            REQUEST_PERMISSION_CAMERA);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Persists the pending URI, which is null while no photo has been requested.
    outState.putString(STATE_CURRENT_IMAGE_URI, mCurrentImageUri);
  }

  @Override
  public void onSelectAttendanceTypeClicked() {
    if (mSharedPreferences.getBoolean(getString(R.string.saved_attendance_photo), false)) {
      Pair<Intent, String> cameraIntent = ImageHelper.getCameraIntent(this, true);
      // Without a camera intent nothing happens and the user stays on the map screen.
      if (cameraIntent == null) {
        return;
      } else {
        // Stored before launching, because the result callback reads the URI from this field.
        mCurrentImageUri = cameraIntent.second;
        photoActivityResultLauncher.launch(cameraIntent.first);
      }
    } else {
      // Goto the set attendance type fragment
      getSupportFragmentManager().beginTransaction()
              .replace(R.id.container, mSetAttendanceTypeNetworkFragment,
                      "com.privirex.bizcloud.SetAttendanceTypeFragment.TAG")
              .addToBackStack("")
              .commit();
    }
  }

  @Override
  public void onAttendanceTypeSelected() {
    // finish drops this screen so back from MainActivity does not return here. The method still
    // goes on to start MainActivity.
    finish();
    Intent mainIntent = new Intent(this, MainActivity.class);
    startActivity(mainIntent);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == REQUEST_PERMISSION_CAMERA) {
      // An empty array from an interrupted request counts as a denial. The dialog only informs.
      if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
        new AlertDialog.Builder(this)
                .setTitle("Permission required to use camera")
                .setPositiveButton(android.R.string.ok, null)
                .show();
      }
    }
  }
}
