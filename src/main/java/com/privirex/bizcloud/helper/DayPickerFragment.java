/*
 * Shows a date picker dialog, seeded from the year, month and day in the fragment arguments, and
 * returns the chosen date to the parent fragment manager. The date is read into mCalendar in
 * onAttach, so onCreateDialog, which runs later, can read it. The choice comes back through
 * onDateSet as a fragment result under REQUEST_KEY, using the same three argument keys, and the
 * dialog then closes.
 */
package com.privirex.bizcloud.helper;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class DayPickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {

    public static final String REQUEST_KEY = "com.privirex.bizcloud.helper.DayPickerFragment.REQUEST_KEY";

    public static final String ARGUMENT_YEAR = "com.privirex.bizcloud.helper.DayPickerFragment.ARGUMENT_YEAR";
    public static final String ARGUMENT_MONTH = "com.privirex.bizcloud.helper.DayPickerFragment.ARGUMENT_MONTH";
    public static final String ARGUMENT_DAY = "com.privirex.bizcloud.helper.DayPickerFragment.ARGUMENT_DAY";

    private Calendar mCalendar;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Bundle arguments = getArguments();
        // A missing argument bundle leaves the current date. Setting year, month and day keeps the
        // current time of day, which the dialog ignores.
        mCalendar = Calendar.getInstance();
        if (arguments != null) {
            mCalendar.set(arguments.getInt(ARGUMENT_YEAR),
                    arguments.getInt(ARGUMENT_MONTH),
                    arguments.getInt(ARGUMENT_DAY));
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the stored year/month/day
        final int year = mCalendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, and DatePickerDialog uses the same range, so March is
        // passed as 2.
        final int month = mCalendar.get(Calendar.MONTH);
        final int day = mCalendar.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and
        // return it
        return new DatePickerDialog(requireActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Bundle bundle = new Bundle();
        bundle.putInt(ARGUMENT_YEAR, year);
        bundle.putInt(ARGUMENT_MONTH, month);
        bundle.putInt(ARGUMENT_DAY, day);
        // The result goes to the parent fragment manager, so the listener must be registered there
        // under REQUEST_KEY. Keys missing from the bundle read back as 0.
        getParentFragmentManager().setFragmentResult(REQUEST_KEY, bundle);
        dismiss();
    }
}
