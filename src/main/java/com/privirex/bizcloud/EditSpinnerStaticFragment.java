/*
 * Edits a form value by choosing from a fixed list of strings passed in the arguments. onCreate
 * builds an ArrayAdapter over those entries, and onCreateView preselects the stored value. Each
 * selection writes the chosen entry to mValue and passes it to updateValue.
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

public class EditSpinnerStaticFragment extends EditBaseFragment
        implements AdapterView.OnItemSelectedListener {

    public static final String KEY_SPINNER_ENTRIES = "com.privirex.bizcloud.EditSpinnerFragment.KEY_SPINNER_ENTRIES";

    private String[] mSpinnerEntries;
    private String value;
    private ArrayAdapter<CharSequence> mArrayAdapter;
    public String customer_uuid;


    public ServerActionHelper mServerActionHelper;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSpinnerEntries = requireArguments().getStringArray(KEY_SPINNER_ENTRIES);
        value = requireArguments().getString("com.privirex.bizcloud.EditBaseFragment.KEY_VALUE");
        // Missing entries become an empty array, so the adapter and the index lookup in
        // onItemSelected still work on zero items.
        if (mSpinnerEntries == null) mSpinnerEntries = new String[0];

        mArrayAdapter = new ArrayAdapter<>(requireActivity(), R.layout.spinner_item_new,
                mSpinnerEntries);
        mArrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_spinner, container, false);

        FormSpinnerView spinner = view.findViewById(R.id.edit_spinner);
        spinner.setLabel(mParameter);
        spinner.setAdapter(mArrayAdapter);
        // getPosition returns the index of an equal entry, or -1 when the stored value is not in
        // the list.
        if (!TextUtils.isEmpty(value))
        spinner.setSelectedItemPosition(mArrayAdapter.getPosition(value));
        spinner.setOnItemSelectedListener(this);

        return view;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The adapter wraps this same array, so the spinner position indexes it directly.
        mValue = mSpinnerEntries[position];
        updateValue(mValue);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
