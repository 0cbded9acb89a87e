/*
 * Combines a label TextView and a Spinner inflated from a layout and configured from XML
 * attributes. init reads the label and an optional android:entries list. setAdapter both stores
 * the adapter and hands it to the spinner, so setSelectedItem can look names up in it. The
 * remaining public methods forward to the spinner.
 */
package com.privirex.bizcloud.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.privirex.bizcloud.R;

/**
 * A labelled spinner. Every constructor inflates the children.
 */
public class FormSpinnerView extends ConstraintLayout {
    //region PRIVATE PROPERTIES
    private TextView textLabel;
    private Spinner spinnerValue;
    /**
     * The last adapter passed to setAdapter, either built from entries in init or supplied by a
     * caller; setSelectedItem searches it.
     */
    private ArrayAdapter<CharSequence> adapter;
    //endregion

    //region CONSTRUCTOR
    public FormSpinnerView(Context context) {
        // With no attributes, init leaves the label empty and the adapter unset.
        super(context);
        init(null);
    }

    public FormSpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public FormSpinnerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public FormSpinnerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    //endregion

    //region PRIVATE METHODS
    private void init(AttributeSet attributeSet) {
        // All attributes are read from this array before it is recycled at the end of init; a null
        // attribute set gives only default values.
        TypedArray ta = getContext().obtainStyledAttributes(attributeSet, R.styleable.FormSpinnerView);

        inflate(getContext(), R.layout.view_form_spinner, this);
        textLabel = findViewById(R.id.entry_field_label);
        spinnerValue = findViewById(R.id.entry_field_spinner);
        textLabel.setText(ta.getString(R.styleable.FormSpinnerView_label));

        // Checked once at init: setLabel later changes the text but never makes a hidden label
        // visible again.
        if (TextUtils.isEmpty(textLabel.getText())) {
            textLabel.setVisibility(GONE);
        }

        // Entries become an adapter only when the attribute is given; otherwise the spinner stays
        // without one until setAdapter is called.
        CharSequence[] array = ta.getTextArray(R.styleable.FormSpinnerView_android_entries);
        if (array != null) {
            ArrayAdapter<CharSequence> mAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, array);
            mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            setAdapter(mAdapter);
        }

        ta.recycle();
    }
    //endregion

    //region PUBLIC METHODS
    public void setLabel(String label) {
        textLabel.setText(label);
    }

    public void setAdapter(ArrayAdapter<CharSequence> adapter) {
        this.adapter = adapter;
        spinnerValue.setAdapter(adapter);
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener onItemSelectedListener) {
        spinnerValue.setOnItemSelectedListener(onItemSelectedListener);
    }

    public Spinner getSpinner() {
        return spinnerValue;
    }

    public Object getItemAtPosition(int possition) {
        return spinnerValue.getItemAtPosition(possition);
    }

    public String getSelectedValue() {
        return (String) spinnerValue.getSelectedItem();
    }

    public int getSelectedItemPosition() {
        return spinnerValue.getSelectedItemPosition();
    }

    public void setSelectedItemPosition(int position) {
        spinnerValue.setSelection(position);
    }

    public void setSelectedItem(String itemName) {
        int position = adapter.getPosition(itemName);
        // A name not in the adapter gives -1, which Math.max turns into position 0, the first
        // entry.
        spinnerValue.setSelection(Math.max(position, 0));
    }


    @Override
    public void setEnabled(boolean enabled) {
        // Only the spinner is switched; the label and the layout itself keep their enabled state,
        // since the superclass method is not called.
        spinnerValue.setEnabled(enabled);
    }
    //endregion
}
