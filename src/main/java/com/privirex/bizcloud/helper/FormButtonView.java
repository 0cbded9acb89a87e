/*
 * A labelled button row. init inflates the form-button layout into this ConstraintLayout, sets the
 * label and button text from the XML attributes, and routes button clicks to the
 * OnButtonClickListener last given to setListener. The listener is read when the button is
 * clicked, not during init, so it can be set or replaced after construction. It must be set before
 * the first tap.
 */
package com.privirex.bizcloud.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.privirex.bizcloud.R;

public class FormButtonView extends ConstraintLayout {

    private TextView textLabel;
    private Button buttonValue;

    private OnButtonClickListener listener;

    public FormButtonView(Context context) {
        super(context);
        init(null);
    }

    public FormButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public FormButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public FormButtonView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.FormButtonView);

        inflate(getContext(), R.layout.view_form_button, this);

        // The label reuses the entry_field_label id, so the form-button layout must define it
        // alongside entry_field_button.
        textLabel = findViewById(R.id.entry_field_label);
        buttonValue = findViewById(R.id.entry_field_button);

        textLabel.setText(attributes.getString(R.styleable.FormButtonView_label));
        buttonValue.setText(attributes.getString(R.styleable.FormButtonView_value));
        // The lambda reads the listener field on each click, so a later call to setListener takes
        // effect without wiring the button again.
        buttonValue.setOnClickListener(v -> listener.onClick(v));

        // recycle hands the TypedArray back to the system, so it must be the last use of
        // attributes.
        attributes.recycle();
    }

    public void setLabel(String s) {
        textLabel.setText(s);
    }

    public void setListener(OnButtonClickListener listener) {
        this.listener = listener;
    }


    /**
     * Returns the button's caption, which is the text that setValue and the value attribute write.
     */
    public CharSequence getValue() {
        return this.buttonValue.getText();
    }

    public void setValue(String value) {

        this.buttonValue.setText(value);

    }


    public interface OnButtonClickListener {
        void onClick(View v);
    }

}
