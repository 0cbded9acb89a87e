/*
 * Shows the attendance screen: live date and time clocks, a map marker at the GPS position, and a
 * button that asks the host activity to move on. The button can sit behind a biometric or
 * screen-lock prompt. On resume, if no attendance types are cached in shared preferences, it
 * fetches them and disables the button. The type reply chains to a work pattern request, whose
 * completion re-enables the button and hides the progress bar. Location changes reach
 * onLocationUpdated, which re-requests the map so onMapReady redraws the marker from mGPS.
 */
package com.privirex.bizcloud;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG;
import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK;
import static androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextClock;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.privirex.bizcloud.helper.BaseFragment;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.GPSNew;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.concurrent.Executor;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * Fragment to allow setting the attendance with location and biometric checks
 */
public class SetAttendanceFragment extends BaseFragment implements OnMapReadyCallback, GPSNew.LocationListener {

  /**
   * The fragment tag
   */
  public static final String TAG = "com.privirex.bizcloud.SetAttendanceFragment.TAG";

  /**
   * Key of a nested bundle in the fragment's saved state.
   */
  private static final String SAVED_MAP_VIEW = "com.privirex.bizcloud.SetAttendanceFragment.SAVED_MAP_VIEW";

  /**
   * Simple callback to use for calls to change the displayed fragment in the activity
   */
  public interface OnButtonClickListener {
    void onSelectAttendanceTypeClicked();
  }

  /**
   * The callback triggered when a button is clicked
   */
  private OnButtonClickListener mListener;

  /**
   * The progress bar shown when loading
   */
  private MaterialProgressBar mProgressBar;

  /**
   * Manages and gathers the location to set attendance
   */
  private GPSNew mGPS;

  /**
   * Displays the attendance date
   */
  private TextClock mTextClockDate;

  /**
   * Displays the attendance time
   */
  private TextClock mTextClockTime;

  /**
   * The map to display the user's location
   */
  private SupportMapFragment mMapFragment;

  /**
   * The button to set the attendance type
   */
  private Button mButtonUpdateStatus;

  /**
   * To perform biometric callback on the main thread
   */
  private Executor mExecutor;

  /**
   * To generate biometric prompt
   */
  private BiometricPrompt mBiometricPrompt;

  /**
   * To store biometric prompt information
   */
  private BiometricPrompt.PromptInfo mPromptInfo;

  /**
   * The host must implement OnButtonClickListener. A failed cast is rethrown with a message naming
   * the host.
   */
  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    try {
      mListener = (OnButtonClickListener) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context + " must implement OnButtonClickListener");
    }
  }

  /**
   * The GPS helper reports back to this fragment. The prompt is built once here so every button
   * press reuses the same prompt and callback.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mGPS = new GPSNew(getContext(), this);
    getBiometricPrompt();
  }

  /**
   * Callbacks run on the main executor, so the Toasts and the host listener are called on the UI
   * thread.
   */
  private void getBiometricPrompt() {
    mExecutor = ContextCompat.getMainExecutor(requireContext());
    mBiometricPrompt = new BiometricPrompt(SetAttendanceFragment.this, mExecutor,
            new BiometricPrompt.AuthenticationCallback() {

              @Override
              public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                // Errors include the user cancelling the prompt. Only a Toast is shown and the
                // screen does not change.
                super.onAuthenticationError(errorCode, errString);
                Toast.makeText(requireContext().getApplicationContext(),
                        "Authentication error: " + errString, Toast.LENGTH_SHORT).show();
              }

              @Override
              public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // When biometrics are enabled, this is the only path to the next step.
                mListener.onSelectAttendanceTypeClicked();
                Toast.makeText(requireContext().getApplicationContext(),
                        "Authentication succceeeded!", Toast.LENGTH_SHORT).show();
              }

              @Override
              public void onAuthenticationFailed() {
                // Reports one unrecognised attempt. The prompt stays open for another try.
                super.onAuthenticationFailed();
                Toast.makeText(requireContext().getApplicationContext(),
                        "Authentication failed", Toast.LENGTH_SHORT).show();
              }
            });
    // Accepts strong or weak biometrics or the device PIN, pattern or password, so a device
    // without biometrics can still pass using its screen lock.
    mPromptInfo = new BiometricPrompt.PromptInfo.Builder()
            .setTitle("Biometric test")
            .setSubtitle("Login with your biometric credentials")
            .setAllowedAuthenticators(BIOMETRIC_STRONG | BIOMETRIC_WEAK | DEVICE_CREDENTIAL)
            .build();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_set_attendance, container, false);

    mProgressBar = rootView.findViewById(R.id.set_attendance_progress);
    // Stays visible until the first location update arrives in onLocationUpdated.
    mProgressBar.setVisibility(View.VISIBLE);

    mButtonUpdateStatus = rootView.findViewById(R.id.set_attendance_update_status);
    // The preference is read only when the view is created. A change takes effect the next time
    // the view is built.
    if (mSharedPreferences.getBoolean(getString(R.string.saved_attendance_biometrics), false)) {
      mButtonUpdateStatus.setOnClickListener(v -> {
        mBiometricPrompt.authenticate(mPromptInfo);
      });
    } else {
      mButtonUpdateStatus.setOnClickListener(v -> {
        mListener.onSelectAttendanceTypeClicked();
      });
    }

    mTextClockDate = rootView.findViewById(R.id.set_attendance_date);
    mTextClockTime = rootView.findViewById(R.id.set_attendance_time);

    // The map is looked up by the tag "testing" among child fragments. If none exists, no map is
    // requested here.
    mMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag("testing");
    if (mMapFragment != null) {
      mMapFragment.getMapAsync(this);
    }

    return rootView;
  }

  @Override
  public void onMapReady(GoogleMap googleMap) {
    // Mark the current location on the map
    if (mGPS.canGetLocation()) {
      // Coordinates come from mGPS, not from the Location passed to onLocationUpdated. When no
      // location is available the map is left untouched.
      double latitude = mGPS.getLatitude();
      double longitude = mGPS.getLongitude();
      LatLng currentLocation = new LatLng(latitude, longitude);
      // Clearing first keeps a single marker after each refresh.
      googleMap.clear();
      googleMap.addMarker(new MarkerOptions().position(currentLocation).title("You are here"));
      // Zooms to 16, then centres on the position, and keeps the user's zoom between 10 and 16.
      googleMap.moveCamera(CameraUpdateFactory.zoomTo(16));
      googleMap.moveCamera(CameraUpdateFactory.newLatLng(currentLocation));
      googleMap.setMinZoomPreference(10);
      googleMap.setMaxZoomPreference(16);
      mMapFragment.onResume();
    }
  }

  @Override
  public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Add the menu provider
    requireActivity().addMenuProvider(new MenuProvider() {
      @Override
      public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.set_attendance, menu);
      }

      @Override
      public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_refresh) {
          // Starts a fresh location fix. The progress bar is hidden again in onLocationUpdated.
          mGPS.getLocation();
          mProgressBar.setVisibility(View.VISIBLE);
          return false;
        }
        return false;
      }
    }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
  }

  @Override
  public void onLocationUpdated(Location location) {
    // The Location argument is not used. refreshMap makes onMapReady read the latest coordinates
    // from mGPS.
    refreshMap();
    mProgressBar.setVisibility(View.GONE);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Shows the location settings alert on every resume while no location is available.
    if (!mGPS.canGetLocation()) {
      mGPS.showSettingsAlert();
    }

    // Setup the date and time formats
    mTextClockDate.setFormat12Hour("dd-MMM-yyyy  (EEEE)");
    mTextClockDate.setFormat24Hour("dd-MMM-yyyy  (EEEE)");
    mTextClockTime.setFormat12Hour("hh:mm:ss a");
    mTextClockTime.setFormat24Hour("HH:mm:ss");

    // Download the attendance type spinner values if not loaded
    if (TextUtils.isEmpty(mSharedPreferences.getString(getString(R.string.saved_attendance_type), ""))) {
      updateAttendanceType();
    }
  }

  private void updateAttendanceType() {
    mServerActionHelper.getAction(ServerActionHelper.ServerAction.ATTENDANCE_TYPE_SPINNER);
    mProgressBar.setVisibility(View.VISIBLE);
    // Keeps the button disabled until the work pattern step finishes in onActionComplete.
    mButtonUpdateStatus.setEnabled(false);
  }

  private void refreshMap() {
    mMapFragment.getMapAsync(this);
  }


  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Makes sure outState holds a bundle under SAVED_MAP_VIEW, creating an empty one if absent.
    Bundle mapViewSaveState = outState.getBundle(SAVED_MAP_VIEW);
    if (mapViewSaveState == null) {
      mapViewSaveState = new Bundle();
      outState.putBundle(SAVED_MAP_VIEW, mapViewSaveState);
    }
  }

  @Override
  public void onActionComplete(ServerActionHelper.ServerAction action, String response, boolean isSuccess) {
    switch (action) {
      case ATTENDANCE_TYPE_SPINNER:
        // Any non-empty reply is cached whatever isSuccess says. An empty reply stops the chain,
        // and the button stays disabled.
        if (!TextUtils.isEmpty(response)) {
          SharedPreferences.Editor sharedPreferencesEditor = mSharedPreferences.edit();
          sharedPreferencesEditor.putString(getString(R.string.saved_attendance_type), response);
          sharedPreferencesEditor.apply();
          mServerActionHelper.getAction(ServerActionHelper.ServerAction.ATTENDANCE_WORK_PATTERN);
        }
        break;
      case ATTENDANCE_WORK_PATTERN:
        // Only the third field is stored; a reply with fewer than three fields stores nothing.
        String[] workPattern = isSuccess && response != null ? FormatHelper.splitSingleton(response) : null;
        // The length check guards index 2. A three-field reply stores its last field.
        if (workPattern != null && workPattern.length > 2) {
          SharedPreferences.Editor sharedPreferencesEditor = mSharedPreferences.edit();
          sharedPreferencesEditor.putString(getString(R.string.saved_work_pattern), workPattern[2]);
          sharedPreferencesEditor.apply();
        }
        // Runs whether or not a work pattern was stored, ending the loading begun by
        // updateAttendanceType.
        mProgressBar.setVisibility(View.GONE);
        mButtonUpdateStatus.setEnabled(true);
        break;
    }
    // The base handler runs for every action after the local handling, including actions not
    // matched above.
    super.onActionComplete(action, response, isSuccess);
  }
}
