/*
 * onCreate reads the frequency values from a resource array and restores the switch and the
 * spinner from shared preferences. It attaches the listeners only after that, so the restored
 * switch state does not pass through the switch listener. Each listener writes its preference
 * before any scheduling. The spinner reschedules only while the switch is checked, which is why
 * the switch is kept in a field.
 */
package com.privirex.bizcloud.settings;

import android.Manifest;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.BaseActivity;
import com.privirex.bizcloud.helper.LocationListener;
import com.privirex.bizcloud.helper.PermissionHelper;

/**
 * Turns background location tracking on or off (saved_is_tracking_location) and sets how often
 * the location is sent (saved_tracking_frequency, in minutes). Turning it on, or changing the
 * frequency while on, (re)schedules the tracking alarm; once off, the alarm cancels itself.
 */
public class SettingsLocationTrackingActivity extends BaseActivity {

    private static final int REQUEST_PERMISSION_LOCATION = 1;
    /**
     * These minutes are used when no frequency has been saved. They are also the comparison value
     * at the spinner listener.
     */
    private static final int DEFAULT_FREQUENCY_MINUTES = 15;

    private SwitchCompat mSwitchTracking;
    private int[] mFrequencies;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_location_tracking);

        mFrequencies = getResources().getIntArray(R.array.tracking_frequency_values);
        mSwitchTracking = findViewById(R.id.settings_tracking_switch);
        Spinner spinnerFrequency = findViewById(R.id.settings_tracking_frequency);

        mSwitchTracking.setChecked(mSharedPreferences.getBoolean(getString(R.string.saved_is_tracking_location), false));
        int frequency = mSharedPreferences.getInt(getString(R.string.saved_tracking_frequency), DEFAULT_FREQUENCY_MINUTES);
        // Selects the entry whose value equals the saved minutes. If the array held 15, 30 and 60
        // and 30 were saved, index 1 is chosen. With no match nothing is selected here. With a
        // repeated value the last match wins, because the loop does not stop early.
        for (int i = 0; i < mFrequencies.length; i++) {
            if (mFrequencies[i] == frequency) spinnerFrequency.setSelection(i);
        }

        mSwitchTracking.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Stored on every change. Turning the switch off only saves false and schedules
            // nothing.
            mSharedPreferences.edit().putBoolean(getString(R.string.saved_is_tracking_location), isChecked).apply();
            if (isChecked) {
                PermissionHelper.validatePermission(this, Manifest.permission.ACCESS_FINE_LOCATION,
                        getString(R.string.permission_rationale_location), REQUEST_PERMISSION_LOCATION);
                LocationListener.scheduleAlarms(this);
            }
        });

        spinnerFrequency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String key = getString(R.string.saved_tracking_frequency);
                // A selection equal to the saved value returns here with no write and no
                // reschedule. This covers the spinner reporting the entry restored above.
                if (mSharedPreferences.getInt(key, DEFAULT_FREQUENCY_MINUTES) == mFrequencies[position]) return;
                mSharedPreferences.edit().putInt(key, mFrequencies[position]).apply();
                if (mSwitchTracking.isChecked()) LocationListener.scheduleAlarms(SettingsLocationTrackingActivity.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed has finished the screen, so this slide pair applies to
        // that exit.
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
    }
}
