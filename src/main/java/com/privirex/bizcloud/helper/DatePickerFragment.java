/*
 * Dialog fragment that shows the platform date picker, starting at the year, month and day from
 * its arguments and reporting the choice to a listener. The listener is held in a plain field and
 * is not part of the arguments.
 */
package com.privirex.bizcloud.helper;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

public class DatePickerFragment extends DialogFragment {

    public static final String YEAR = "com.privirex.bizcloud.helper.DatePickerFragment.YEAR";
    public static final String MONTH = "com.privirex.bizcloud.helper.DatePickerFragment.MONTH";
    public static final String DAY = "com.privirex.bizcloud.helper.DatePickerFragment.DAY";

    private DatePickerDialog.OnDateSetListener onDateSetListener;

    public void setOnDateSetListener(DatePickerDialog.OnDateSetListener onDateSetListener) {
        this.onDateSetListener = onDateSetListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Fallbacks used when there are no arguments. Month is zero-based as in Calendar, and
        // getInt returns 0 for any key that is missing.
        int year = 1970;
        int month = 0;
        int day = 0;

        if(getArguments() != null){
            year = getArguments().getInt(YEAR);
            month = getArguments().getInt(MONTH);
            day = getArguments().getInt(DAY);
        }

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(requireActivity(), onDateSetListener, year, month, day);
    }
}
