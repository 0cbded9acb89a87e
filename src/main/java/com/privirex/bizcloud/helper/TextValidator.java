/*
 * Subclasses implement only validate. The two earlier callbacks do nothing, and afterTextChanged
 * is final, so every edit passes the field's full current text, as a String, to validate.
 */
package com.privirex.bizcloud.helper;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * TextWatcher that hands the whole text to validate() after every change.
 */
public abstract class TextValidator implements TextWatcher {

    protected abstract void validate(String text);

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        validate(s.toString());
    }
}
