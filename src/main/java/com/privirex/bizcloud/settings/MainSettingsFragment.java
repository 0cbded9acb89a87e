/*
 * Main settings page with a login button; tapping it swaps this fragment for a
 * LoginCompanyFragment in R.id.settings_container.
 */
package com.privirex.bizcloud.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privirex.bizcloud.R;

class MainSettingsFragment extends SettingsFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_main, container, false);

        view.findViewById(R.id.settings_button_login).setOnClickListener(this::openLoginSettings);

        return view;
    }

    private void openLoginSettings(View view) {
        // Removes this fragment and adds the login fragment in one transaction; the transaction is
        // not added to the back stack.
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .remove(this)
                .add(R.id.settings_container, new LoginCompanyFragment())
                .commit();

    }

}
