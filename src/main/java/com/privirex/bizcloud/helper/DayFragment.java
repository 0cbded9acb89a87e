/*
 * Fragment that shows a title label and a button displaying a date held in mCalendar, or blank
 * while isEmpty is set. Tapping the button opens DayPickerFragment with the current year, month
 * and day. Its result comes back through the fragment result API and updates the calendar, the
 * button text and the listener. Seconds and milliseconds are zeroed at construction and when a
 * date comes from the arguments.
 */
package com.privirex.bizcloud.helper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.privirex.bizcloud.R;

import java.util.Calendar;
import java.util.Date;

public class DayFragment extends DateBaseFragment {

    private static final String ARG_TITLE = "com.privirex.bizcloud.helper.DayFragment.ARG_TITLE";
    private static final String ARG_DATE = "com.privirex.bizcloud.helper.DayFragment.ARG_DATE";
    private static final String ARG_IS_EMPTY = "com.privirex.bizcloud.helper.DayFragment.ARG_IS_EMPTY";

    private String mTitle;
    /**
     * The lambda calls createDayPicker at click time, so the picker always starts from the current
     * calendar value.
     */
    private final View.OnClickListener mDayClickListener = view -> createDayPicker();
    private Button mButtonDay;
    private TextView mTextLabelDate;
    /**
     * Final, so getCalendar always returns this same instance and callers see later changes.
     */
    private final Calendar mCalendar = Calendar.getInstance();
    /**
     * While true, the button shows empty text instead of the date.
     */
    private boolean isEmpty = true;

    public static DayFragment newInstance(String title, Date date, boolean isEmpty) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putSerializable(ARG_DATE, date);
        args.putBoolean(ARG_IS_EMPTY, isEmpty);
        DayFragment fragment = new DayFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A null date marks the fragment as empty, and the calendar keeps the current time.
     */
    public static DayFragment newInstance(String title, Date date) {
        return newInstance(title, date, date == null);
    }

    public static DayFragment newInstance(String title) {
        // Starts with the current time, shown immediately.
        return newInstance(title, new Date(), false);
    }

    /**
     * Zeroing seconds and milliseconds keeps only minute precision, so two values set to the same
     * minute compare equal.
     */
    public DayFragment() {
        mCalendar.set(Calendar.SECOND, 0);
        mCalendar.set(Calendar.MILLISECOND, 0);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTitle = getArguments().getString(ARG_TITLE);
            // When the date argument is absent, the calendar keeps the time from construction.
            isEmpty = getArguments().getBoolean(ARG_IS_EMPTY);
            Date date = (Date) getArguments().getSerializable(ARG_DATE);
            if (date != null) {
                mCalendar.setTime(date);
                mCalendar.set(Calendar.SECOND, 0);
                mCalendar.set(Calendar.MILLISECOND, 0);
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_day_picker, container, false);
        mTextLabelDate = view.findViewById(R.id.day_picker_label);
        mTextLabelDate.setText(mTitle);
        mButtonDay = view.findViewById(R.id.day_picker_day);
        mButtonDay.setOnClickListener(mDayClickListener);
        // Runs after the button exists. Earlier calls to update only recompute the value and skip
        // the null button.
        update();
        return view;
    }

    /**
     * The result listener uses this fragment as its lifecycle owner and replaces any earlier one
     * for the same key. The argument and result key strings must match those the picker reads and
     * returns.
     */
    private void createDayPicker(){
        FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
        DialogFragment dayPickerFragment = new DayPickerFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("com.privirex.bizcloud.helper.DayPickerFragment.ARGUMENT_YEAR", mCalendar.get(Calendar.YEAR));
        bundle.putInt("com.privirex.bizcloud.helper.DayPickerFragment.ARGUMENT_MONTH", mCalendar.get(Calendar.MONTH));
        bundle.putInt("com.privirex.bizcloud.helper.DayPickerFragment.ARGUMENT_DAY", mCalendar.get(Calendar.DAY_OF_MONTH));
        dayPickerFragment.setArguments(bundle);

        fragmentManager.setFragmentResultListener("com.privirex.bizcloud.helper.DayPickerFragment.REQUEST_KEY", this, (requestKey, result) -> {
            // Sets only year, month and day, so the calendar's hour and minute are kept.
            mCalendar.set(result.getInt("com.privirex.bizcloud.helper.DayPickerFragment.ARGUMENT_YEAR"), result.getInt("com.privirex.bizcloud.helper.DayPickerFragment.ARGUMENT_MONTH"), result.getInt("com.privirex.bizcloud.helper.DayPickerFragment.ARGUMENT_DAY"));
            mButtonDay.setText(FormatHelper.DATE_DISPLAY.format(mCalendar.getTime()));
            if(onTimeChangeListener != null){
                onTimeChangeListener.onTimeChanged(mCalendar.getTime());
            }
        });
        dayPickerFragment.show(fragmentManager, "com.privirex.bizcloud.helper.DayPickerFragment.REQUEST_KEY");
    }

    /**
     * Both this and setEnabled use views created in onCreateView, so they may only be called after
     * it.
     */
    public void setTitle(String title){
        mTextLabelDate.setText(title);
    }

    public void setEnabled(boolean isEnable){
        mButtonDay.setEnabled(isEnable);
    }

    @Override
    public void setCalendarDate(Date calendar) {
        // Clears the empty flag. Unlike onCreate, it keeps the seconds and milliseconds of the
        // given date.
        mCalendar.setTime(calendar);
        isEmpty = false;
        update();
    }

    /**
     * Returns the button's text, which is empty while the fragment is empty.
     */
    public CharSequence getDayString(){
        return mButtonDay.getText();
    }

    private void update() {
        // Prints the formatted date even when the button will be blank.
        System.out.println("Update Date: "+FormatHelper.DATE_DISPLAY.format(mCalendar.getTime()));
        if (mButtonDay != null) {
            if(isEmpty){
                mButtonDay.setText("");
            } else {
                mButtonDay.setText(FormatHelper.DATE_DISPLAY.format(mCalendar.getTime()));
            }
        }
    }

    @Override
    public Calendar getCalendar() {
        return mCalendar;
    }
}
