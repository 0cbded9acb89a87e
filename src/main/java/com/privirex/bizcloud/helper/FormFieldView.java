/*
 * Builds a labeled form field by inflating a layout into this ConstraintLayout and filling its
 * label and value text views from XML attributes. Every constructor hands its attributes to init,
 * which looks up both text views. The setters use those views, so they work only after a
 * constructor has run init.
 */
package com.privirex.bizcloud.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.privirex.bizcloud.R;

public class FormFieldView extends ConstraintLayout {
    private TextView textLabel;
    private TextView textValue;

    /**
     * With no attributes, init leaves the label and value empty.
     */
    public FormFieldView(Context context) {
        super(context);
        init(null);
    }

    public FormFieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public FormFieldView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public FormFieldView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attributeSet) {
        // The attributes are read into this array and recycled at the end of init, so every read
        // from it must stay above the recycle call.
        TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet, R.styleable.FormFieldView);
        inflate(getContext(), R.layout.view_form_field, this);
        textLabel = findViewById(R.id.entry_field_label);
        textValue = findViewById(R.id.entry_field_value);
        // If the label or value attribute is missing, getString returns null, and the TextView
        // shows empty text.
        textLabel.setText(typedArray.getString(R.styleable.FormFieldView_label));
        textValue.setText(typedArray.getString(R.styleable.FormFieldView_value));
        // When the bold attribute is absent it defaults to false, so the value uses the regular
        // typeface.
        textValue.setTypeface(typedArray.getBoolean(R.styleable.FormFieldView_bold, false)
                ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        typedArray.recycle();
    }

    public void setLabel(String label) {
        textLabel.setText(label);
    }

    public void setValue(CharSequence value) {
        textValue.setText(value);
    }

    /**
     * The color is a packed ARGB int, not a color resource id.
     */
    public void setValueColor(int color) {
        textValue.setTextColor(color);
    }
}
