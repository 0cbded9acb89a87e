/*
 * Shows an attendance screen with an osmdroid map centred on the device's location, live date and
 * time clocks, and a button that leads the host to choose an attendance type, optionally behind a
 * biometric prompt. On each resume a GPSNetwork is built with this fragment as its listener, and
 * each location it reports recentres the map. When no attendance type is saved yet, the server is
 * asked for the type and then the work pattern in sequence, and the button stays disabled until
 * the second reply arrives. The hosting context must implement OnButtonClickListener, or attaching
 * fails.
 */
package com.privirex.bizcloud;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.privirex.bizcloud.helper.BaseFragment;
import com.privirex.bizcloud.helper.BiometricHelper;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.GPSNetwork;
import com.privirex.bizcloud.helper.ServerActionHelper;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class SetAttendanceOsmFragment extends BaseFragment
        implements  OnMapReadyCallback, GPSNetwork.LocationListener,
        BiometricHelper.OnBiometricValidated {

    public static final String TAG = "com.privirex.bizcloud.SetAttendanceOsmFragment.TAG";

    private static final String SAVED_MAP_VIEW = "com.privirex.bizcloud.SetAttendanceFragment.SAVED_MAP_VIEW";

    /**
     * Host callback cast from the attaching context; both the plain button path and a successful
     * biometric check end in its single method.
     */
    private OnButtonClickListener mListener;
    private BiometricHelper mBiometricHelper;

    private Button mButtonUpdateStatus;

    private TextClock mTextClockDate;
    private TextClock mTextClockTime;
    private MapView mMapView;
    private MyLocationNewOverlay mLocationOverlay;
    private Marker mMarker;
    private GPSNetwork mGPS;
    private MaterialProgressBar mProgressBar;

    public SetAttendanceOsmFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // Fails fast at attach time so a host without the interface never reaches a button
            // click with a listener of the wrong type.
            mListener = (OnButtonClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement OnButtonClickListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // osmdroid sends this value as the user agent when it fetches tiles, so it is set here,
        // before onCreateView inflates the MapView.
        Configuration.getInstance().setUserAgentValue("com.privirex.bizcloud");
        mBiometricHelper = new BiometricHelper(this);
        mBiometricHelper.getBiometricPromptFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.fragment_set_attendance_osm, container, false);

        mProgressBar = fragmentView.findViewById(R.id.set_attendance_progress);
        mProgressBar.setVisibility(View.VISIBLE);

        mButtonUpdateStatus = fragmentView.findViewById(R.id.set_attendance_update_status);

        // The biometric preference is read only when the view is built, so changing it takes
        // effect the next time the view is created.
        if(mSharedPreferences.getBoolean(getString(R.string.saved_attendance_biometrics), false))
            mButtonUpdateStatus.setOnClickListener(v -> mBiometricHelper.authenticate());
        else
            mButtonUpdateStatus.setOnClickListener(v -> mListener.onSelectAttendanceTypeClicked());

        mTextClockDate = fragmentView.findViewById(R.id.set_attendance_date);
        mTextClockTime = fragmentView.findViewById(R.id.set_attendance_time);

        mMapView = fragmentView.findViewById(R.id.set_attendance_map);
        // The overlay draws the device position from its own GPS provider, separate from mGPS,
        // which drives centring; enableMyLocation starts that provider.
        mLocationOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(requireContext()), mMapView);
        mLocationOverlay.enableMyLocation();
        mMapView.getOverlays().add(mLocationOverlay);

        return fragmentView;
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The menu is bound to the view lifecycle and shown only while RESUMED, and onResume has
        // already created mGPS by then.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.set_attendance, menu);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                if(menuItem.getItemId() == R.id.action_refresh){
                    // Asks for a fresh fix, then recentres at once on the last known location; the
                    // new fix arrives later through onLocationUpdated.
                    mGPS.requestLocation();
                    mProgressBar.setVisibility(View.VISIBLE);
                    refreshMap();
                }
                // Returning false leaves the item unconsumed, so other menu handlers can still
                // receive it.
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    @Override
    public void onLocationUpdated(Location location) {
        refreshMap(location);
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new GPSNetwork is made on every resume with this fragment as listener, so location
        // callbacks land in onLocationUpdated.
        mGPS = new GPSNetwork(getContext(), this);

        mMapView.setTileSource(TileSourceFactory.MAPNIK);
        mMapView.setMultiTouchControls(true);
        // Paired with mMapView.onPause in onPause, as osmdroid expects.
        mMapView.onResume();

        // Both formats are the same, so the date reads alike whether the device uses 12- or
        // 24-hour time.
        mTextClockDate.setFormat12Hour("dd-MMM-yyyy  (EEEE)");
        mTextClockDate.setFormat24Hour("dd-MMM-yyyy  (EEEE)");

        mTextClockTime.setFormat12Hour("hh:mm:ss a");
        mTextClockTime.setFormat24Hour("HH:mm:ss");

        // The server fetch runs only while no attendance type is saved; once one is stored, later
        // resumes skip it.
        if(TextUtils.isEmpty(mSharedPreferences.getString(getString(R.string.saved_attendance_type),"")))
            updateAttendanceType();
    }

    public interface OnButtonClickListener {
        void onSelectAttendanceTypeClicked();
    }

    /**
     * Starts the type-then-pattern chain; onActionComplete re-enables the button when the
     * work-pattern reply comes in.
     */
    private void updateAttendanceType(){
        mServerActionHelper.getAction(ServerActionHelper.ServerAction.ATTENDANCE_TYPE_SPINNER);
        mProgressBar.setVisibility(View.VISIBLE);
        mButtonUpdateStatus.setEnabled(false);
    }

    private void refreshMap(Location location){

        IMapController mapController = mMapView.getController();
        GeoPoint currentPoint = new GeoPoint(location.getLatitude(),location.getLongitude());
        mapController.setCenter(currentPoint);
        // Zoom 16.0 is a fixed street-level view used on every recentre.
        mapController.setZoom(16.0);

        // Keep only the current-location overlay on the map
        mMapView.getOverlays().clear();
        mMapView.getOverlays().add(mLocationOverlay);
    }

    private void refreshMap(){
        // Uses whatever location mGPS holds at this moment and hides the progress bar straight
        // away.
        refreshMap(mGPS.getLocation());
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Puts an empty bundle under SAVED_MAP_VIEW when none is present, so the key always exists
        // in the saved state.
        Bundle mapViewBundle = outState.getBundle(SAVED_MAP_VIEW);
        if (mapViewBundle == null) {
            mapViewBundle = new Bundle();
            outState.putBundle(SAVED_MAP_VIEW, mapViewBundle);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onActionComplete(ServerActionHelper.ServerAction action, String response, boolean success){

        // Only the two attendance actions are handled here; every action, these included, still
        // goes on to the base class afterwards.
        switch (action){
            case ATTENDANCE_TYPE_SPINNER:
                // An empty type reply ends the chain here, so the work pattern is not requested
                // and the button stays disabled.
                if(TextUtils.isEmpty(response))
                    break;
                SharedPreferences.Editor typeEditor = mSharedPreferences.edit();
                typeEditor.putString(getString(R.string.saved_attendance_type), response);
                typeEditor.apply();

                // The work pattern is requested only after the type is stored, which keeps the two
                // fetches in order.
                mServerActionHelper.getAction(ServerActionHelper.ServerAction.ATTENDANCE_WORK_PATTERN);
                break;
            case ATTENDANCE_WORK_PATTERN:
                String[] split = FormatHelper.splitSingleton(response);
                // The third field of the split response is what gets stored as the work pattern;
                // a reply with fewer than three fields stores nothing.
                if (split.length > 2) {
                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                    editor.putString(getString(R.string.saved_work_pattern), split[2]);
                    editor.apply();
                }

                // This runs whatever the split length, so the button comes back even when no
                // pattern was stored.
                mProgressBar.setVisibility(View.GONE);
                mButtonUpdateStatus.setEnabled(true);
                break;
        }

        super.onActionComplete(action, response, success);
    }

    @Override
    public void onAuthenticationSucceeded() {
        // A successful biometric check leads to the same host call as the non-biometric click
        // path.
        mListener.onSelectAttendanceTypeClicked();
    }

    @Override
    public void onAuthenticationFailed() {

    }
}
