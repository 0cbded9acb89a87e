/*
 * Shows a titled row with a day button and a time button, backed by one Calendar holding the
 * chosen moment. Arguments from newInstance fill the calendar and the empty flag in onCreate, and
 * onCreateView draws them through update(). Each button opens a picker dialog on the activity's
 * fragment manager. That picker's fragment result updates mCalendar and the button text, then
 * calls onTimeChangeListener. setCalendarDate lets callers replace the value from a Date or a
 * formatted string at any time.
 */
package com.privirex.bizcloud.helper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.privirex.bizcloud.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class DayTimeFragment extends DateBaseFragment {

    private static final String ARG_TITLE = "com.privirex.bizcloud.helper.DayTimeFragment.ARG_TITLE";
    private static final String ARG_DATE = "com.privirex.bizcloud.helper.DayTimeFragment.ARG_DATE";
    private static final String ARG_IS_EMPTY = "com.privirex.bizcloud.helper.DayTimeFragment.ARG_IS_EMPTY";

    private TextView mTextLabelDate;
    private Button mButtonDay;
    private Button mButtonTime;

    private final View.OnClickListener mDayClickListener = view -> createDayPicker();

    private final View.OnClickListener mTimeClickListener = view -> createTimePicker();

    /**
     * Seconds and milliseconds are zeroed in the constructor. setTime later replaces every field,
     * so a given Date keeps its own seconds.
     */
    private final Calendar mCalendar = Calendar.getInstance();
    private String mTitle;
    /**
     * When true, update() shows both buttons blank while mCalendar still holds a real moment.
     */
    private boolean isEmpty = true;

    public static DayTimeFragment newInstance(String title, Date date, boolean isEmpty) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putSerializable(ARG_DATE, date);
        args.putBoolean(ARG_IS_EMPTY, isEmpty);
        DayTimeFragment fragment = new DayTimeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static DayTimeFragment newInstance(String title) {
        // The current moment is used and shown, not left blank.
        return newInstance(title, new Date(), false);
    }

    public static DayTimeFragment newInstance(String title, Date date) {
        // A null date yields blank buttons; mCalendar then keeps the current time as the picker's
        // starting point.
        return newInstance(title, date, date == null);
    }

    public DayTimeFragment() {
        super();
        mCalendar.set(Calendar.SECOND, 0);
        mCalendar.set(Calendar.MILLISECOND, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getBoolean returns false when the key is absent.
            isEmpty = getArguments().getBoolean(ARG_IS_EMPTY);
            mTitle = getArguments().getString(ARG_TITLE);
            Date date = (Date)getArguments().getSerializable(ARG_DATE);
            if (date != null) {
                mCalendar.setTime(date);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_day_time_picker, container, false);

        mTextLabelDate = rootView.findViewById(R.id.text_label_date);
        mTextLabelDate.setText(mTitle);

        mButtonDay = rootView.findViewById(R.id.button_day);
        mButtonDay.setOnClickListener(mDayClickListener);

        mButtonTime = rootView.findViewById(R.id.button_time);
        mButtonTime.setOnClickListener(mTimeClickListener);

        // The views exist only from here on, so this first update() draws what onCreate stored.
        update();
        return rootView;
    }

    /**
     * Clears the day and time buttons.
     */
    public void clearFields() {
        // Only the button text is cleared. mCalendar and isEmpty keep their values, so a later
        // update() draws the old value again.
        mButtonDay.setText("");
        mButtonTime.setText("");
    }

    private void createDayPicker() {
        FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
        DialogFragment dayPickerFragment = new DayPickerFragment();
        Bundle args = new Bundle();
        args.putInt(DayPickerFragment.ARGUMENT_YEAR, mCalendar.get(Calendar.YEAR));
        args.putInt(DayPickerFragment.ARGUMENT_MONTH, mCalendar.get(Calendar.MONTH));
        args.putInt(DayPickerFragment.ARGUMENT_DAY, mCalendar.get(Calendar.DAY_OF_MONTH));
        dayPickerFragment.setArguments(args);
        // Registering with this as the lifecycle owner replaces any earlier listener for the same
        // key. The result is delivered only while this fragment is at least started.
        fragmentManager.setFragmentResultListener(DayPickerFragment.REQUEST_KEY, this,
                (key, bundle) -> {
            // Setting year, month and day keeps the hour and minute already in mCalendar. Choosing
            // a day at 14:30 therefore keeps 14:30.
            mCalendar.set(bundle.getInt(DayPickerFragment.ARGUMENT_YEAR),
                        bundle.getInt(DayPickerFragment.ARGUMENT_MONTH),
                        bundle.getInt(DayPickerFragment.ARGUMENT_DAY));
                mButtonDay.setText(FormatHelper.DATE_DISPLAY.format(mCalendar.getTime()));
                if (onTimeChangeListener != null) {
                    onTimeChangeListener.onTimeChanged(mCalendar.getTime());
                }
            }
        );
        dayPickerFragment.show(fragmentManager, DayPickerFragment.REQUEST_KEY);
    }

    private void createTimePicker() {
        FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
        DialogFragment newFragment = new TimePickerFragment();
        Bundle arguments = new Bundle();
        // The result listener below reads hour and minute back under these same literal keys.
        // HOUR_OF_DAY is the 0–23 value.
        arguments.putInt("com.privirex.bizcloud.helper.TimePickerFragment.ARGUMENT_HOUR", mCalendar.get(Calendar.HOUR_OF_DAY));
        arguments.putInt("com.privirex.bizcloud.helper.TimePickerFragment.ARGUMENT_MINUTE", mCalendar.get(Calendar.MINUTE));
        newFragment.setArguments(arguments);
        fragmentManager.setFragmentResultListener("com.privirex.bizcloud.helper.TimePickerFragment.REQUEST_KEY", this,
                (key, bundle) -> {
                    // Only hour and minute change, so the chosen day is kept.
                    mCalendar.set(Calendar.HOUR_OF_DAY, bundle.getInt("com.privirex.bizcloud.helper.TimePickerFragment.ARGUMENT_HOUR"));
                    mCalendar.set(Calendar.MINUTE, bundle.getInt("com.privirex.bizcloud.helper.TimePickerFragment.ARGUMENT_MINUTE"));
                    mButtonTime.setText(FormatHelper.TIME_DISPLAY.format(mCalendar.getTime()));
                    if (onTimeChangeListener != null) {
                        onTimeChangeListener.onTimeChanged(mCalendar.getTime());
                    }
                }
        );
        // The dialog is shown on the same activity manager where the listener was registered.
        newFragment.show(requireActivity().getSupportFragmentManager(), "timePicker");
    }

    /**
     * Returns the visible button text, which is empty while the value is blank or after
     * clearFields.
     */
    public CharSequence getDayString() {
        return mButtonDay.getText();
    }

    public CharSequence getTimeString() {
        return mButtonTime.getText();
    }

    public void setTitle(String title) {
        mTextLabelDate.setText(title);
    }

    /**
     * Enables or disables the day and time buttons.
     * @param isEnabled
     */
    public void setEnabled(boolean isEnabled) {
        mButtonDay.setEnabled(isEnabled);
        mButtonTime.setEnabled(isEnabled);
    }

    @Override
    public void setCalendarDate(Date date) {
        // Any date given here makes the row non-empty. If onCreateView has not run yet, update()
        // skips the null buttons, and the text is drawn later.
        mCalendar.setTime(date);
        isEmpty = false;
        update();
    }

    public void setCalendarDate(String dateString, DateFormat displayFormat) {
        // This all-zero string leaves the calendar and display unchanged, so the row keeps its
        // previous state.
        if (dateString.contentEquals("0000-00-00 00:00")) {
            return;
        }
        setCalendarDate(FormatHelper.convertStringToDate(dateString, displayFormat));
    }

    /**
     * Null checks let this run before onCreateView has created the buttons.
     */
    private void update() {
        if (mButtonDay != null) {
            if (isEmpty) {
                mButtonDay.setText("");
            } else {
                mButtonDay.setText(FormatHelper.DATE_DISPLAY.format(mCalendar.getTime()));
            }
        }
        if (mButtonTime != null) {
            if (isEmpty) {
                mButtonTime.setText("");
            } else {
                mButtonTime.setText(FormatHelper.TIME_DISPLAY.format(mCalendar.getTime()));
            }
        }
    }

    @Override
    public Calendar getCalendar() {
        // Always returns null. The chosen moment is only exposed through onTimeChangeListener and
        // the display strings.
        return null;
    }
}
