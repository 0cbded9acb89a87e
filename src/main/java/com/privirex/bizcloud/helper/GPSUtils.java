/*
 * Makes sure device location is on before the caller goes on, and reports the outcome through
 * onGpsListener. turnGPSOn reports true at once when the GPS provider is already enabled;
 * otherwise it asks the Play Services settings client to check the high-accuracy request built in
 * the constructor. A passing check reports true. A resolvable failure opens the system dialog,
 * whose answer reaches the host activity under REQUEST_GPS without the listener being called. Any
 * other failure reports false. The context must be an Activity, because the callbacks and the
 * dialog are bound to it by a cast.
 */
package com.privirex.bizcloud.helper;

import static android.content.ContentValues.TAG;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.LocationManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.Priority;
import com.google.android.gms.location.SettingsClient;

public class GPSUtils

{
    private final Context context;
    private final LocationManager locationManager;
    private final SettingsClient mSettingsClient;
    private final LocationSettingsRequest mLocationSettingsRequest;
    /**
     * Request code sent with the resolution dialog; the host activity receives the user's choice
     * in onActivityResult under this code.
     */
    private static final int REQUEST_GPS = 1000;

    public interface onGpsListener {
        void gpsStatus(boolean isGPSEnable);
    }

    public GPSUtils(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mSettingsClient = LocationServices.getSettingsClient(context);

        // High accuracy with a 10000 ms interval and updates no faster than every 2000 ms; it only
        // describes the settings needed, and no location updates are requested here.
        LocationRequest locationRequest
        = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10000)
                .setMinUpdateIntervalMillis(2000)
                .build();
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        mLocationSettingsRequest = builder.build();
    }

    public void turnGPSOn(final onGpsListener onGpsListener) {

        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (onGpsListener != null) {
                onGpsListener.gpsStatus(true);
            }

        } else {
            mSettingsClient
                    .checkLocationSettings(mLocationSettingsRequest)
                    .addOnSuccessListener((Activity) context, locationSettingsResponse -> {
                        if (onGpsListener != null) {
                            onGpsListener.gpsStatus(true);
                        }
                    })
                    .addOnFailureListener((Activity) context, e -> {
                        // The failure is cast to ApiException without a check, so a failure of any
                        // other exception type throws ClassCastException here.
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                try {
                                    // Show the dialog by calling startResolutionForResult(), and check the
                                    // result in onActivityResult().
                                    ResolvableApiException rae = (ResolvableApiException) e;
                                    // The listener is not called on this path; the outcome arrives
                                    // only through the activity result.
                                    rae.startResolutionForResult((Activity) context, REQUEST_GPS);
                                } catch (IntentSender.SendIntentException sie) {
                                    Log.i(TAG, "PendingIntent unable to execute request.");
                                }
                                break;
                            // The listener is told that GPS stays off here and for any other
                            // status code.
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                String errorMessage = "Location settings are inadequate, and cannot be " +
                                        "fixed here. Fix in Settings.";
                                Log.e(TAG, errorMessage);
                                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                                // falls through
                            default:
                                if (onGpsListener != null) {
                                    onGpsListener.gpsStatus(false);
                                }
                        }
                    });
        }
    }
}
