package com.privirex.bizcloud.settings;

import androidx.fragment.app.Fragment;

/**
 * Fragments need a public no-argument constructor so the system can recreate them.
 */
public class SettingsFragment extends Fragment {
    public SettingsFragment() {
        // Required empty public constructor
    }
}
