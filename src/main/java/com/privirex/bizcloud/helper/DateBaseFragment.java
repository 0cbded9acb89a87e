/*
 * Base for fragments that hold a date, giving them a Calendar accessor, a setter and an optional
 * change listener.
 */
package com.privirex.bizcloud.helper;

import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.Date;

public abstract class DateBaseFragment extends Fragment {
    /**
     * Package-private so subclasses can notify it; it stays null until set.
     */
    OnTimeChangeListener onTimeChangeListener;

    public void setOnTimeChangeListener(OnTimeChangeListener onTimeChangeListener) {
        this.onTimeChangeListener = onTimeChangeListener;
    }

    public abstract void setCalendarDate(Date calendar);

    public abstract Calendar getCalendar();

    public interface OnTimeChangeListener{
        void onTimeChanged(Date calendar);
    }
}
