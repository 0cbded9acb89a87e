/*
 * Works like the fixed-list spinner editor, except that a stored comma-separated value preselects
 * only its first item. Entries come from the arguments, and the adapter is built in onCreate.
 * onCreateView sets the initial selection, and each selection stores the entry in mValue and
 * forwards it to updateValue. Server action results arrive in onActionComplete, which has an empty
 * body.
 */
package com.privirex.bizcloud;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.privirex.bizcloud.helper.FormSpinnerView;
import com.privirex.bizcloud.helper.ServerActionHelper;

public class EditSpinnerStaticFragmentServiceBy extends EditBaseFragment
        implements AdapterView.OnItemSelectedListener,
        ServerActionHelper.OnActionCompleteListener {

    /**
     * Same key string as the public constant in EditSpinnerStaticFragment, so one bundle can fill
     * either fragment.
     */
    private static final String KEY_SPINNER_ENTRIES = "com.privirex.bizcloud.EditSpinnerFragment.KEY_SPINNER_ENTRIES";

    private String[] mSpinnerEntries;
    private String value;
    private ArrayAdapter<CharSequence> mArrayAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSpinnerEntries = requireArguments().getStringArray(KEY_SPINNER_ENTRIES);
        value = requireArguments().getString("com.privirex.bizcloud.EditBaseFragment.KEY_VALUE");
        // Null entries fall back to an empty array so the adapter has something to wrap.
        if (mSpinnerEntries == null) mSpinnerEntries = new String[0];

        mArrayAdapter = new ArrayAdapter<>(requireActivity(), R.layout.spinner_item_new,
                mSpinnerEntries);
        mArrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_spinner, container, false);

        FormSpinnerView spinner = (FormSpinnerView) view.findViewById(R.id.edit_spinner);

        spinner.setLabel(mParameter);

        spinner.setAdapter(mArrayAdapter);

        if (!TextUtils.isEmpty(value)) {
            // For comma-separated values, preselect the first entry
            if (value.contains(",")) {
                String[] newValue = value.split(",");
                spinner.setSelectedItemPosition(mArrayAdapter.getPosition(newValue[0]));

            } else {
                spinner.setSelectedItemPosition(mArrayAdapter.getPosition(value));
            }
        }
        spinner.setOnItemSelectedListener(this);

        return view;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position indexes mSpinnerEntries directly because the adapter was built over that array.
        mValue = mSpinnerEntries[position];
        updateValue(mValue);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onActionComplete(ServerActionHelper.ServerAction serverAction, String result, boolean isSuccess) {
    }
}
