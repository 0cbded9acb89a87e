/*
 * Base for fragments that need the default shared preferences and a ServerActionHelper. Both are
 * built in onCreate, when requireContext can succeed, and the fragment registers itself as the
 * helper's completion listener.
 */
package com.privirex.bizcloud.helper;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

public abstract class BaseFragment extends Fragment implements ServerActionHelper.OnActionCompleteListener {

    protected SharedPreferences mSharedPreferences;
    protected ServerActionHelper mServerActionHelper;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mServerActionHelper = new ServerActionHelper(getActivity(), this);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
    }

    /**
     * Does nothing by default; subclasses override it to handle server results.
     */
    @Override
    public void onActionComplete(ServerActionHelper.ServerAction serverAction, String result, boolean success) {

    }
}
