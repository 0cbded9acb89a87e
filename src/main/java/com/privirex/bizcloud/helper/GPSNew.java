package com.privirex.bizcloud.helper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

/**
 * Gives the device position to the attendance and contact screens. Creating it asks for the
 * location permission when it is missing (the context must then be the activity) and starts a
 * fresh fix; until the fix arrives the last known position is used. Each fix is reported to the
 * listener on the main thread.
 */
public class GPSNew {

    public interface LocationListener {
        void onLocationUpdated(Location location);
    }

    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    private final Context mContext;
    private final LocationListener mListener;
    private final LocationManager mLocationManager;
    private final String[] mProviders;
    private Location mLocation;
    private boolean mIsRequesting;
    private boolean mIsPermissionRefused;
    private ActivityResultLauncher<String[]> mPermissionLauncher;

    public GPSNew(Context context, LocationListener listener) {
        this(context, listener, LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER);
    }

    /**
     * The providers are tried in the given order.
     */
    protected GPSNew(Context context, LocationListener listener, String... providers) {
        mContext = context;
        mListener = listener;
        mProviders = providers;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        getLocation();
    }

    private boolean hasPermission() {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_GRANTED) return true;
        }
        return false;
    }

    /**
     * The first enabled provider, or null when the permission is missing or location is off.
     */
    private String getEnabledProvider() {
        if (mLocationManager == null || !hasPermission()) return null;
        for (String provider : mProviders) {
            if (mLocationManager.isProviderEnabled(provider)) return provider;
        }
        return null;
    }

    /**
     * Asks for the permission once at a time. A refusal is not asked again by this instance; a
     * request interrupted by another one (empty result) is asked again on the next call.
     */
    private void requestPermission() {
        if (mIsPermissionRefused || mPermissionLauncher != null || !(mContext instanceof ComponentActivity)) return;

        mPermissionLauncher = ((ComponentActivity) mContext).getActivityResultRegistry().register(
                GPSNew.class.getName() + ".PERMISSION" + System.identityHashCode(this),
                new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                    mPermissionLauncher.unregister();
                    mPermissionLauncher = null;
                    mIsPermissionRefused = !result.isEmpty() && !hasPermission();
                    if (hasPermission()) getLocation();
                });
        mPermissionLauncher.launch(PERMISSIONS);
    }

    /**
     * True when a provider is enabled and permitted. Starts a fix when none is known yet.
     */
    public boolean canGetLocation() {
        boolean canGetLocation = getEnabledProvider() != null;
        if (canGetLocation && mLocation == null) getLocation();
        return canGetLocation;
    }

    /**
     * Takes the newest last known position and starts a fresh fix, which goes to the listener.
     * Returns the position known now, null when there is none.
     */
    @SuppressLint("MissingPermission")
    public Location getLocation() {
        if (!hasPermission()) {
            requestPermission();
            return mLocation;
        }
        String provider = getEnabledProvider();
        if (provider == null) return mLocation;

        for (String name : mProviders) {
            Location lastKnown = mLocationManager.getLastKnownLocation(name);
            if (lastKnown != null && (mLocation == null || lastKnown.getTime() > mLocation.getTime())) mLocation = lastKnown;
        }

        if (!mIsRequesting) {
            mIsRequesting = true;
            LocationManagerCompat.getCurrentLocation(mLocationManager, provider, null,
                    ContextCompat.getMainExecutor(mContext), location -> {
                        mIsRequesting = false;
                        if (location != null) mLocation = location;
                        if (mLocation != null) mListener.onLocationUpdated(mLocation);
                    });
        }
        return mLocation;
    }

    public double getLatitude() {
        return mLocation == null ? 0 : mLocation.getLatitude();
    }

    public double getLongitude() {
        return mLocation == null ? 0 : mLocation.getLongitude();
    }

    /**
     * Without the permission it asks for it; otherwise it offers to open the location settings.
     */
    public void showSettingsAlert() {
        if (!hasPermission() && !mIsPermissionRefused && mContext instanceof ComponentActivity) {
            requestPermission();
            return;
        }
        new AlertDialog.Builder(mContext)
                .setTitle("Location is off")
                .setMessage("Location is not available. Do you want to open the location settings?")
                .setPositiveButton("Settings", (dialog, which) ->
                        mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
