package com.privirex.bizcloud;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

/**
 * The camera settings of ScannerFragment (auto focus, front camera), applied the next time the
 * scanner opens.
 */
public class ScannerSettingsFragment extends PreferenceFragmentCompat {

    public ScannerSettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.scanner_preferences, rootKey);
    }
}
