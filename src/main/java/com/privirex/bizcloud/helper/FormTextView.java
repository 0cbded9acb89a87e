package com.privirex.bizcloud.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.privirex.bizcloud.R;

/**
 * A label above a value text. Every constructor inflates the children.
 */
public class FormTextView extends ConstraintLayout {
    //region PRIVATE PROPERTIES
    private TextView textLabel;
    private TextView textValue;
    //endregion

    //region CONSTRUCTOR
    public FormTextView(Context context) {
        // No attributes are given here, so the label and value start empty.
        super(context);
        init(null);
    }

    public FormTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public FormTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public FormTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    //endregion

    //region PRIVATE METHODS
    private void init(AttributeSet attributeSet) {
        TypedArray ta = getContext().obtainStyledAttributes(attributeSet, R.styleable.FormTextView);

        inflate(getContext(), R.layout.view_form_text, this);
        textLabel = findViewById(R.id.entry_field_label);
        textValue = findViewById(R.id.entry_field_value);
        textLabel.setText(ta.getString(R.styleable.FormTextView_label));
        textValue.setText(ta.getString(R.styleable.FormTextView_value));
        // The bold attribute makes the value bold; when it is absent, the value uses the regular face.
        textValue.setTypeface(ta.getBoolean(R.styleable.FormTextView_bold, false) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

        ta.recycle();
    }

    //endregion

    //region PUBLIC METHODS
    public void setLabel(String label) {
        textLabel.setText(label);
    }

    public void setValue(CharSequence value) {
        textValue.setText(value);
    }

    public void setValueColor(@ColorInt int color) {
        textValue.setTextColor(color);
    }

    public CharSequence getValue() {
        return textValue.getText();
    }

    public void addTextChangedListener(TextWatcher textWatcher) {
        // The watcher is on the value text, so it also fires on setValue.
        textValue.addTextChangedListener(textWatcher);
    }
    //endregion
}
