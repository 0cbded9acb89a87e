package com.privirex.bizcloud;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privirex.bizcloud.helper.FormEditView;

/**
 * Free-text form row: a label and an edit field prefilled with the value. Every change is written
 * back through updateValue.
 */
public class EditStringFragment extends EditBaseFragment {

    public static final String KEY_INPUT_TYPE = "com.privirex.bizcloud.EditStringFragment.KEY_INPUT_TYPE";

    private int mInputType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInputType = requireArguments().getInt(KEY_INPUT_TYPE, InputType.TYPE_CLASS_TEXT);
        // Callers may pass bare flags (0, multi-line, decimal); without a class the field would
        // not take typing, so the matching class is added.
        if ((mInputType & InputType.TYPE_MASK_CLASS) == 0) {
            mInputType |= (mInputType & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0
                    ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_string, container, false);

        FormEditView edit = view.findViewById(R.id.edit_string);
        edit.setLabel(mParameter);
        edit.setInputType(mInputType);
        edit.setValue(mValue);
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateValue(s.toString());
            }
        });
        return view;
    }
}
