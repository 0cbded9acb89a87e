/*
 * A compound row showing a label and a value. init reads the XML attributes once and inflates
 * either the horizontal or the stacked layout into this ConstraintLayout. It then copies the label
 * text, colors and bold weight onto the two inner TextViews. After construction the setters and
 * getValue act directly on those TextViews, which every constructor prepares by calling init.
 */
package com.privirex.bizcloud.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.privirex.bizcloud.R;

public class EntryFieldView extends ConstraintLayout {

    /**
     * Both views are looked up by the same ids whichever layout was inflated, so both layouts must
     * contain entry_field_label and entry_field_value.
     */
    private TextView textLabel;
    private TextView textValue;

    public EntryFieldView(Context context) {
        super(context);
        init(null);
    }

    public EntryFieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public EntryFieldView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public EntryFieldView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // Attributes missing from the XML fall back to the defaults given below: not horizontal, a
        // grey label, the standard light-theme primary text color for the value, and normal
        // weight.
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.EntryFieldView);
        boolean horizontal = attributes.getBoolean(R.styleable.EntryFieldView_horizontal, false);

        // Inflation has to come before the findViewById calls. The third argument attaches the
        // inflated views to this view.
        inflate(getContext(), horizontal ? R.layout.view_entry_field_horizontal : R.layout.view_entry_field, this);

        textLabel = findViewById(R.id.entry_field_label);
        textValue = findViewById(R.id.entry_field_value);

        textLabel.setText(attributes.getString(R.styleable.EntryFieldView_label));
        textLabel.setTextColor(attributes.getColor(R.styleable.EntryFieldView_labelColor, ContextCompat.getColor(getContext(), R.color.grey_600)));
        textValue.setText(attributes.getString(R.styleable.EntryFieldView_value));
        // The bold attribute switches the value between bold and normal weight and defaults to normal.
        textValue.setTypeface(attributes.getBoolean(R.styleable.EntryFieldView_bold, false) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        textValue.setTextColor(attributes.getColor(R.styleable.EntryFieldView_valueColor, ContextCompat.getColor(getContext(), android.R.color.primary_text_light)));

        // recycle hands the TypedArray back to the system, so no attribute may be read after this
        // line.
        attributes.recycle();
    }

    public void setLabel(String s) {
        textLabel.setText(s);
    }

    /**
     * Takes a CharSequence so that styled text with spans can be shown as the value.
     */
    public void setValue(CharSequence s) {
        textValue.setText(s);
    }

    public CharSequence getValue() {
        return textValue.getText();
    }

    public void setValueColor(int color) {
        textValue.setTextColor(color);
    }

}
