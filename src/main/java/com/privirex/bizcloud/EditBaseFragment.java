package com.privirex.bizcloud;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Base for one form row. The parameter name and the current value come from the arguments, and
 * getValue() returns whatever updateValue last stored.
 */
public abstract class EditBaseFragment extends Fragment {

    public static final String KEY_PARAMETER = "com.privirex.bizcloud.EditBaseFragment.KEY_PARAMETER";
    public static final String KEY_VALUE = "com.privirex.bizcloud.EditBaseFragment.KEY_VALUE";
    String mParameter;
    String mValue = "";
    String mDateValue = "";
    public static final String DATE_VALUE = "com.privirex.bizcloud.EditBaseFragment.DATE_VALUE";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParameter = getArguments().getString(EditBaseFragment.KEY_PARAMETER);
            // Bundle.getString returns null for an absent key, so these fields can become null
            // despite their "" defaults.
            mValue = getArguments().getString(EditBaseFragment.KEY_VALUE);
            mDateValue = getArguments().getString(EditBaseFragment.DATE_VALUE);
        }
    }

    void updateValue(String value) {
        mValue = value;
        System.out.println("updated: "+mValue);

    }

    public String getParameter() {
        return mParameter;
    }

    public String getValue() {
        return mValue;
    }


}
