/*
 * Shows a date filter row: a button that displays the chosen date and opens a date picker when
 * pressed. The calendar field supplies both the picker's starting date and the button text. Each
 * pick writes calendar and then calls setValue, which updates the shared value and tells the host.
 * The starting date comes from the ARG_VALUE argument when it is present; otherwise it is today,
 * adjusted by an optional DateType.
 */
package com.privirex.bizcloud.filter;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.DatePickerFragment;
import com.privirex.bizcloud.helper.FormatHelper;

import java.util.Calendar;

public class FilterDateFragment extends FilterBaseFragment {
    public static final String ARG_DATE_INITIAL = "com.privirex.bizcloud.filter.FilterDateFragment.ARG_DATE_INITIAL";
    private Calendar calendar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base call sets value and index first, and the code below then replaces value.
        super.onCreate(savedInstanceState);
        calendar = Calendar.getInstance();
        String savedValue = requireArguments().getString(ARG_VALUE);
        if (TextUtils.isEmpty(savedValue)) {
            // With no starting value, the DateType argument, if present, moves today's date to day
            // 1 or to the month's last day; without it, today is kept.
            DateType dateType = (DateType) requireArguments().getSerializable(ARG_DATE_INITIAL);
            if (dateType != null) {
                switch (dateType) {
                    case START_OF_MONTH:
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        break;
                    case END_OF_MONTH:
                        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                        break;
                }
            }
            // The default is formatted but not reported to the host, so the host's entry stays
            // empty until a date is picked.
            value = FormatHelper.INPUT_DATE_FORMAT.format(calendar.getTime());
        } else {
            calendar.setTime(FormatHelper.parseDateDay(savedValue));
            // A given value is kept as the exact string passed in, while calendar holds its parsed
            // date.
            value = savedValue;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(
                R.layout.activity_filter_row, container, false);
        TextView textView = rootView.findViewById(R.id.filter_title);
        textView.setText(requireArguments().getString(ARG_PARAMETER));
        button = rootView.findViewById(R.id.filter_button);
        // The button text is built from calendar, so it shows the stored date in the input format.
        button.setText(FormatHelper.INPUT_DATE_FORMAT.format(calendar.getTime()));
        button.setOnClickListener(this::setDate);
        return rootView;
    }

    private void setDate(View view) {
        Bundle args = new Bundle();
        args.putInt("com.privirex.bizcloud.helper.DatePickerFragment.YEAR", calendar.get(Calendar.YEAR));
        // The month is passed as Calendar holds it, zero-based, and the picked month is written
        // back to Calendar.MONTH unchanged, so both sides must use the same numbering.
        args.putInt("com.privirex.bizcloud.helper.DatePickerFragment.MONTH", calendar.get(Calendar.MONTH));
        args.putInt("com.privirex.bizcloud.helper.DatePickerFragment.DAY", calendar.get(Calendar.DAY_OF_MONTH));
        DatePickerFragment datePicker = new DatePickerFragment();
        datePicker.setArguments(args);
        datePicker.setOnDateSetListener((v, year, monthOfYear, dayOfMonth) -> {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            // setValue updates the button and reports the new value to the activity under this
            // fragment's index.
            setValue(FormatHelper.INPUT_DATE_FORMAT.format(calendar.getTime()));
        });
        datePicker.show(requireActivity().getSupportFragmentManager(), null);
    }

    public Calendar getCalendar() {
        // Returns the live calendar field itself, so a caller that changes it also changes the
        // date the picker opens with.
        return calendar;
    }

    public enum DateType {
        START_OF_MONTH, END_OF_MONTH
    }
}
