/*
 * A labelled single-field editor. init inflates the form-edit layout, then applies the label,
 * initial text, minimum line count and input type from the XML attributes to the inner EditText.
 * The remaining methods forward directly to that EditText. Callers read input through getValue and
 * follow typing through addTextChangedListener.
 */
package com.privirex.bizcloud.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.privirex.bizcloud.R;

public class FormEditView extends ConstraintLayout {

    private TextView textLabel;
    private EditText editValue;

    public FormEditView(Context context) {
        super(context);
        init(null);
    }

    public FormEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public FormEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public FormEditView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.FormEditView);

        inflate(getContext(), R.layout.view_form_edit, this);

        textLabel = findViewById(R.id.entry_field_label);
        editValue = findViewById(R.id.entry_field_value);

        textLabel.setText(attributes.getString(R.styleable.FormEditView_label));
        editValue.setText(attributes.getString(R.styleable.FormEditView_value));
        // Defaults to one line when the minLines attribute is absent.
        editValue.setMinLines(attributes.getInteger(R.styleable.FormEditView_minLines, 1));
        // Reads the platform android:inputType attribute, and falls back to plain text when it is
        // not set.
        editValue.setInputType(attributes.getInt(R.styleable.FormEditView_android_inputType, InputType.TYPE_CLASS_TEXT));

        // recycle hands the TypedArray back to the system, so no attribute may be read after this
        // line.
        attributes.recycle();
    }

    public void setLabel(String s) {
        textLabel.setText(s);
    }

    public void setValue(CharSequence s) {
        editValue.setText(s);
    }

    public void setInputType(int inputType) {
        editValue.setInputType(inputType);
    }

    /**
     * Watchers accumulate on the EditText, so each call adds one more instead of replacing the
     * last.
     */
    public void addTextChangedListener(TextWatcher watcher) {
        editValue.addTextChangedListener(watcher);
    }

    /**
     * Returns the EditText's live Editable, so the content can still change after it is returned.
     * Call toString on it to keep a fixed copy.
     */
    public CharSequence getValue() {
        return editValue.getText();
    }

}
