/*
 * Edits a date or date-time form value through a button that opens pickers. onCreate seeds a
 * shared Calendar from mValue, onCreateView shows the starting text, and onClick opens a
 * DatePickerFragment on the Calendar's day. A chosen day updates the Calendar, mValue, the button
 * and updateValue. When mDateValue is non-empty, a 24-hour TimePickerDialog follows and onTimeSet
 * rewrites mValue in SERVER_DATE_FORMAT_2.
 */
package com.privirex.bizcloud;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.privirex.bizcloud.helper.DatePickerFragment;
import com.privirex.bizcloud.helper.FormButtonView;
import com.privirex.bizcloud.helper.FormatHelper;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class EditDateFragment extends EditBaseFragment implements FormButtonView.OnButtonClickListener,
        DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener {

    /**
     * Shared by all picker callbacks, so a day and then a time chosen in sequence accumulate in
     * one object.
     */
    private Calendar calendar;
    private FormButtonView mButton;
    protected int inputType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        calendar = Calendar.getInstance();

        if (!TextUtils.isEmpty(mValue)) {
            Date d = FormatHelper.convertStringToDate(mValue);
            if (d != null) {
                calendar.setTime(d);
            }

            // Placeholder dates fall back to the current date
            if (mValue.contains("0000-00-00") || mValue.contains("1900-01")) {
                calendar.setTime(new Date());
            } else {
                // A successful SERVER_DATE_FORMAT_2 parse overrides the first parse; a failure is
                // only logged and keeps the earlier result or the current time.
                try {
                   d = FormatHelper.SERVER_DATE_FORMAT_2.parse(mValue);
                    if (d != null) {
                        calendar.setTime(d);
                    }
                } catch (ParseException | NullPointerException e) {
                    e.printStackTrace();
                }
            }



        } else {
            calendar.setTime(calendar.getTime());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_button, container, false);

        mButton = view.findViewById(R.id.edit_button);
        mButton.setLabel(mParameter);
        // Without mDateValue the text is the Calendar in DATE_SERVER_DATE; otherwise a 1900-01
        // value is shown as 0000-00-00 00:00 while the Calendar already holds the current date.
        if (TextUtils.isEmpty(mDateValue)) {
            mValue = FormatHelper.DATE_SERVER_DATE.format(calendar.getTime());
        } else {
            if (mValue.contains("1900-01")) {
                mValue = "0000-00-00 00:00";
            }
        }
        mButton.setValue(mValue);

        mButton.setListener(this);

        return view;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is zero-based like Calendar.MONTH, so March arrives as 2; the hour and
        // minute already in the Calendar stay.
        calendar.set(year, monthOfYear, dayOfMonth);

        if (!TextUtils.isEmpty(mDateValue)) {
            TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(this,
                    calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
            timePickerDialog.show(requireActivity().getSupportFragmentManager(), "SessionDetailDatePicker");
        }
    }

    @Override
    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
        // Reuses the Calendar's own date so only hour and minute change; the picker's seconds are
        // not applied.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE),
                hourOfDay, minute);

        mValue = FormatHelper.SERVER_DATE_FORMAT_2.format(calendar.getTime());

        mButton.setValue(mValue);
        updateValue(mValue);
    }

    @Override
    public void onClick(View v) {
        Bundle bundle = new Bundle();
        // Month is sent zero-based, as Calendar stores it.
        bundle.putInt("com.privirex.bizcloud.helper.DatePickerFragment.YEAR", calendar.get(Calendar.YEAR));
        bundle.putInt("com.privirex.bizcloud.helper.DatePickerFragment.MONTH", calendar.get(Calendar.MONTH));
        bundle.putInt("com.privirex.bizcloud.helper.DatePickerFragment.DAY", calendar.get(Calendar.DATE));

        DatePickerFragment fragment = new DatePickerFragment();
        fragment.setArguments(bundle);
        fragment.setOnDateSetListener((view, year, month, day) -> {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DATE, day);

            // The chosen day is published at once; if a time picker follows, onTimeSet later
            // overwrites mValue in SERVER_DATE_FORMAT_2.
            mValue = FormatHelper.INPUT_DATE_FORMAT.format(calendar.getTime());

            mButton.setValue(mValue);
            updateValue(mValue);

            if (!TextUtils.isEmpty(mDateValue)) {
                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(EditDateFragment.this,
                        calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                timePickerDialog.show(requireActivity().getSupportFragmentManager(), "SessionDetailDatePicker");
            }
        });
        fragment.show(requireActivity().getSupportFragmentManager(), null);
    }
}
