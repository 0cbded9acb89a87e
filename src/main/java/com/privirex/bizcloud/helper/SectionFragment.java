/*
 * Base form screen with collapsible sections and date pickers. A header arrow's rotation tells
 * whether its section is open, and toggling flips the arrow and expands or collapses the section.
 * Helpers place day or day-time picker child fragments into containers and copy a date into a
 * picker and a Calendar.
 */
package com.privirex.bizcloud.helper;

import android.view.View;

import java.util.Calendar;
import java.util.Date;

/**
 * Abstract section fragment to handle section views and setting data
 */
public abstract class SectionFragment extends BaseFragment {

    protected void toggleSectionDisplay(View bt, View section) {

        boolean show = toggleArrow(bt);
        if (show) {
            ViewAnimation.expand(section);
        } else {
            ViewAnimation.collapse(section);
        }
    }

    private boolean toggleArrow(View view) {
        // A rotation of 0 means closed: the arrow turns to 180 over 200 ms and true asks for
        // expanding; any other rotation turns back to 0 and asks for collapsing.
        if (view.getRotation() == 0) {
            view.animate().setDuration(200).rotation(180);
            return true;
        } else {
            view.animate().setDuration(200).rotation(0);
            return false;
        }
    }

    protected DayFragment createDayView(int containerViewId, int labelId, Date time, DateBaseFragment.OnTimeChangeListener listener) {
        DayFragment dayFragment = DayFragment.newInstance(getString(labelId), time);
        // The date is also set directly on the picker, but only when one is given; a null time
        // leaves the picker's default.
        if (time != null) {
            dayFragment.setCalendarDate(time);
        }
        dayFragment.setOnTimeChangeListener(listener);
        // replace swaps out any picker already in the container, so calling this again for the
        // same id does not stack fragments.
        getChildFragmentManager().beginTransaction().replace(containerViewId, dayFragment).commit();
        return dayFragment;
    }

    protected DayTimeFragment createDayTimeView(int containerViewId, int labelId, Date time, DateBaseFragment.OnTimeChangeListener listener) {
        DayTimeFragment dateTimeFragment = DayTimeFragment.newInstance(getString(labelId), time);
        dateTimeFragment.setOnTimeChangeListener(listener);
        getChildFragmentManager().beginTransaction().replace(containerViewId, dateTimeFragment).commit();
        return dateTimeFragment;
    }

    protected void setFragmentDate(Date date, DateBaseFragment fragment, Calendar calendar) {
        if (date == null) {
            // A null date leaves both the picker and the calendar unchanged.
            return;
        }
        fragment.setCalendarDate(date);
        calendar.setTime(date);
    }
}
