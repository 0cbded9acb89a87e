/*
 * Presents a labelled Yes/No radio pair as one boolean. init inflates the layout, applies the
 * label and the android:checked starting state, and then registers a group listener that turns
 * each change of checked button into onSwitchChanged, true for Yes. setChecked and isChecked
 * translate between the boolean and the two buttons.
 */
package com.privirex.bizcloud.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.privirex.bizcloud.R;

public class FormSwitchView extends ConstraintLayout {
    //region PRIVATE PROPERTIES
    private OnSwitchChangeListener listener;
    private TextView textLabel;
    private RadioGroup radioSwitch;
    /**
     * Kept so the group callback can compare ids against it and isChecked can read its state.
     */
    private RadioButton radioYes;
    //endregion

    //region CONSTRUCTOR
    public FormSwitchView(@NonNull Context context) {
        super(context);
        init(null);
    }

    public FormSwitchView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public FormSwitchView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public FormSwitchView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    //endregion

    //region INTERFACE
    public interface OnSwitchChangeListener {
        void onSwitchChanged(boolean isChecked);
    }
    //endregion

    //region PRIVATE METHODS
    private void init(AttributeSet attributeSet) {
        TypedArray ta = getContext().obtainStyledAttributes(attributeSet, R.styleable.FormSwitchView);

        inflate(getContext(), R.layout.view_form_switch, this);
        textLabel = findViewById(R.id.entry_field_label);
        textLabel.setText(ta.getString(R.styleable.FormSwitchView_label));

        radioSwitch = findViewById(R.id.entry_field_radio_group);
        radioYes = radioSwitch.findViewById(R.id.entry_field_yes);
        RadioButton radioNo = radioSwitch.findViewById(R.id.entry_field_no);
        // The starting state is applied before the group listener is registered, so it produces no
        // callback.
        setRadioButton(ta.getBoolean(R.styleable.FormSwitchView_android_checked, false));
        radioSwitch.setOnCheckedChangeListener((radioGroup, i) -> {
            if (listener != null) {
                // Any id other than Yes, including -1 when the group is cleared, is reported as
                // false.
                listener.onSwitchChanged(i == radioYes.getId());
            }
        });

        ta.recycle();
    }

    private void setRadioButton(boolean isTrue) {
        if (isTrue) {
            radioSwitch.check(R.id.entry_field_yes);
        } else {
            radioSwitch.check(R.id.entry_field_no);
        }
    }

    //endregion

    //region PUBLIC METHODS
    public void setLabel(String label) {
        textLabel.setText(label);
    }

    public boolean isChecked() {
        // Reads the Yes button directly, so with neither button checked it returns false.
        return radioYes.isChecked();
    }

    public void setChecked(boolean isChecked) {
        // RadioGroup.check fires the group callback when the checked button changes, so the
        // listener hears programmatic changes as well; setting the value already shown fires
        // nothing.
        setRadioButton(isChecked);
    }

    public void setListener(OnSwitchChangeListener listener) {
        // Only one listener is held; a new one replaces the old, and null stops notifications.
        this.listener = listener;
    }
    //endregion
}
