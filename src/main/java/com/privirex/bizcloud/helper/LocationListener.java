/*
 * Scheduling and sending are two separate paths that share the default SharedPreferences and one
 * PendingIntent. scheduleAlarms sets the alarm, with the interval taken from getFrequencyMinutes.
 * onReceive then decides on each alarm whether to stop, skip or send. It stops by cancelling the
 * same PendingIntent that getAlarmIntent builds for scheduling, so both must stay identical.
 * Tracking only starts once some caller runs scheduleAlarms, and the saved_is_tracking_location
 * flag must already be true or the first alarm cancels itself.
 */
package com.privirex.bizcloud.helper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.privirex.bizcloud.R;

import java.util.Date;
import java.util.UUID;

/**
 * Background location tracking. scheduleAlarms sets a repeating alarm every saved_tracking_frequency
 * minutes (15 when unset); each alarm reaches this receiver, which sends the device's last known
 * location with SET_GPS_LOCATION. Once saved_is_tracking_location is off the alarm cancels itself.
 */
public class LocationListener extends BroadcastReceiver {
    /**
     * Used when the frequency preference is missing, not a number, or zero or below.
     */
    private static final int DEFAULT_FREQUENCY_MINUTES = 15;

    public static void scheduleAlarms(Context context) {
        // The 60_000L literal makes the product a long, so a large minute count cannot overflow
        // int; for example, 15 minutes gives 900000 ms.
        long interval = getFrequencyMinutes(context) * 60_000L;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm counts from boot and wakes the device. The first trigger comes one interval
        // from now, and the inexact timing lets the system batch alarms. Scheduling again with an
        // equal PendingIntent replaces the earlier alarm rather than adding a second one.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + interval, interval, getAlarmIntent(context));
    }

    private static PendingIntent getAlarmIntent(Context context) {
        // Request code 0 and the same explicit intent on every call make each result match the
        // same alarm, which is what lets cancel in onReceive find it.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, LocationListener.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The preference may be saved as a number or as text; anything unusable gives the default.
     */
    private static int getFrequencyMinutes(Context context) {
        // The value is read through getAll so that its stored type does not matter; getInt on a
        // value saved as text would throw ClassCastException.
        Object value = PreferenceManager.getDefaultSharedPreferences(context).getAll()
                .get(context.getString(R.string.saved_tracking_frequency));
        try {
            // A Long 20 gives 20, a Float 7.9 gives 7, and the text " 30 " gives 30 after trim. A
            // missing value becomes the text "null", which throws and falls to the default.
            int minutes = value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value).trim());
            // This keeps the interval positive.
            if (minutes > 0) return minutes;
        } catch (NumberFormatException ignored) {
        }
        return DEFAULT_FREQUENCY_MINUTES;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The default is false, so a missing flag also stops tracking.
        if (!sharedPreferences.getBoolean(context.getString(R.string.saved_is_tracking_location), false)) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(getAlarmIntent(context));
            return;
        }
        // Because && binds tighter than ||, this returns when the API key is empty or when neither
        // location permission is granted. The alarm stays scheduled in both cases.
        if (TextUtils.isEmpty(sharedPreferences.getString(context.getString(R.string.saved_api_key), ""))
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // The newest of the providers' last known positions
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        // getProviders(true) lists only enabled providers, so a disabled one is never read.
        for (String provider : locationManager.getProviders(true)) {
            Location lastKnown = locationManager.getLastKnownLocation(provider);
            // The fix time decides which position is newer; on equal times the first provider
            // found is kept.
            if (lastKnown != null && (location == null || lastKnown.getTime() > location.getTime())) location = lastKnown;
        }
        // With no known position nothing is sent, and the next alarm tries again.
        if (location == null) return;

        String adminId = sharedPreferences.getString(context.getString(R.string.saved_current_admin_id), "");
        // The reply is only logged with its action name, and a failed send is not retried. adminId
        // fills two of the argument positions, each call gets a new random UUID, and the position
        // is sent as "latitude longitude", e.g. "12.5 77.6".
        new ServerActionHelper(context.getApplicationContext(),
                (serverAction, response, success) -> Log.i("LocationListener", serverAction + ": " + response))
                .getAction(ServerActionHelper.ServerAction.SET_GPS_LOCATION,
                        sharedPreferences.getString(context.getString(R.string.saved_company_id), ""),
                        adminId,
                        sharedPreferences.getString(context.getString(R.string.saved_admin_uuid), ""),
                        "", "", "Salary", "", "",
                        adminId,
                        UUID.randomUUID().toString(),
                        sharedPreferences.getString(context.getString(R.string.saved_branch), ""),
                        sharedPreferences.getString(context.getString(R.string.saved_location), ""),
                        "",
                        sharedPreferences.getString(context.getString(R.string.saved_work_pattern), ""),
                        "",
                        String.format("%s %s", location.getLatitude(), location.getLongitude()),
                        "now",
                        FormatHelper.SERVER_DATE_FORMAT.format(new Date()));
    }
}
