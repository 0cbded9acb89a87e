/*
 * Shows one filter row as a text field and keeps its text in the inherited value field, seeding it
 * from the ARG_VALUE argument in onCreate and updating it after each edit.
 */
package com.privirex.bizcloud.filter;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.privirex.bizcloud.R;

public class FilterTextFragment extends FilterBaseFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing or empty saved value leaves value as the base class holds it.
        String savedValue = requireArguments().getString("com.privirex.bizcloud.filter.FilterBase.ARG_VALUE");
        if (!TextUtils.isEmpty(savedValue)) {
            value = savedValue;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_filter_edit_text, container, false);

        String parameter = requireArguments().getString("com.privirex.bizcloud.filter.FilterBase.ARG_PARAMETER", "");

        TextView textTitle = rootView.findViewById(R.id.filter_title);
        textTitle.setText(parameter);

        EditText editText = rootView.findViewById(R.id.filter_edit_text);
        // Filled before the watcher is added, so this initial text does not trigger
        // afterTextChanged.
        editText.setText(value);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit replaces value with the whole current text, so clearing the field
                // stores an empty string.
                value = s.toString();
            }
        });

        return rootView;
    }
}
