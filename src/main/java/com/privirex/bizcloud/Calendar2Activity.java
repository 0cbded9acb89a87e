/*
 * Shows a month calendar whose days are marked with activity counts from the server, and opens a
 * detail screen for a day that has activity. The first resume, the previous and next buttons and
 * the date picker all go through requestHistory, which sends an ACTIVITY_CALENDAR request for a
 * year and a 1-based month and shows the progress bar. onActionComplete parses the reply against
 * the month the view is showing, fills mEvents and mEventDays, and hands the events to the
 * calendar view. onDayClick reads mEventDays, so both collections are refilled together from the
 * same reply.
 */
package com.privirex.bizcloud;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.privirex.bizcloud.helper.BaseActivity;
import com.privirex.bizcloud.helper.CalendarView;
import com.privirex.bizcloud.helper.DatePickerFragment;
import com.privirex.bizcloud.helper.Event;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

public class Calendar2Activity extends BaseActivity implements CalendarView.EventHandler {

    private CalendarView mCalendarView;
    /**
     * Events of the loaded month, one per day with a nonzero count; onResume only requests data
     * while this set is empty.
     */
    private HashSet<Event> mEvents;
    /**
     * Day-of-month numbers (1 to 31) that have activity; onDayClick uses it to decide whether a
     * tap opens the detail screen.
     */
    private List<Integer> mEventDays;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar2);

        mEvents = new HashSet<>();
        mEventDays = new ArrayList<>();
        mProgressBar = findViewById(R.id.progress_bar);

        mCalendarView = findViewById(R.id.calendar);

        // The handler is only attached when the layout contains the calendar view; the later calls
        // to mCalendarView assume it is there.
        if (mCalendarView != null) {
            // assign event handler
            mCalendarView.setEventHandler(this);
        }
    }

    /**
     * mEvents stays empty when every day of the reply is "0", so a month with no activity is
     * requested again on each resume.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // load history if no events loaded yet
        if (mEvents.isEmpty())
            requestHistory(mCalendarView.getCurrentMonth());
    }

    private void requestHistory(Calendar calendar) {
        final String year = Integer.toString(calendar.get(Calendar.YEAR));
        // Calendar.MONTH is 0-based, so index 2 is sent as "3"; the server request always uses
        // 1-based months.
        final String month = Integer.toString(calendar.get(Calendar.MONTH) + 1);

        // The reply arrives later through onActionComplete, which also hides the progress bar
        // shown below.
        mServerActionHelper.getAction(ServerActionHelper.ServerAction.ACTIVITY_CALENDAR,
                year,
                month
        );

        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPreviousClick(Calendar calendar) {
        // request history again
        requestHistory(calendar);
    }

    @Override
    public void onDateClick() {
        Bundle args = new Bundle();

        // The picker arguments keep the 0-based Calendar month, unlike the server request and the
        // detail screen extras.
        args.putInt("com.privirex.bizcloud.helper.DatePickerFragment.YEAR", mCalendarView.getCurrentMonth().get(Calendar.YEAR));
        args.putInt("com.privirex.bizcloud.helper.DatePickerFragment.MONTH", mCalendarView.getCurrentMonth().get(Calendar.MONTH));
        args.putInt("com.privirex.bizcloud.helper.DatePickerFragment.DAY", mCalendarView.getCurrentMonth().get(Calendar.DAY_OF_MONTH));

        DatePickerFragment datePickerFragment = new DatePickerFragment();
        datePickerFragment.setArguments(args);
        datePickerFragment.setOnDateSetListener((view, year, month, dayOfMonth) -> {
            Calendar calendar = Calendar.getInstance();
            // The month from the listener goes straight into Calendar.set, which takes a 0-based
            // month.
            calendar.set(year, month, dayOfMonth);
            // The reply is parsed against mCalendarView.getCurrentMonth(), so the view has to be
            // switched to the picked month by the time onActionComplete runs.
            requestHistory(calendar);
            mCalendarView.setCurrentMonth(calendar);
        });
        datePickerFragment.show(getSupportFragmentManager(), null);
    }

    @Override
    public void onNextClick(Calendar calendar) {
        // request history again
        requestHistory(calendar);
    }

    @Override
    public void onDayClick(Calendar calendar) {
        // Cells of the previous and next months are shown around the current one and are ignored
        // here.
        if (calendar.get(Calendar.MONTH) != mCalendarView.getCurrentMonth().get(Calendar.MONTH)) {
            // ignore clicking on adjacent calendars
            return;
        }

        // mEventDays holds day numbers only, so the month check above is what stops day 5 of an
        // adjacent month from matching day 5 of this one.
        if (!mEventDays.contains(calendar.get(Calendar.DAY_OF_MONTH))) {
            // ignore click if the day has no activity
            return;
        }

        Intent intent = new Intent(Calendar2Activity.this, CalendarDetailActivity.class);
        intent.putExtra("com.privirex.bizcloud.CalendarEntryActivity.KEY_YEAR", calendar.get(Calendar.YEAR));
        // The detail screen gets a 1-based month, so Calendar month index 2 is sent as 3.
        intent.putExtra("com.privirex.bizcloud.CalendarEntryActivity.KEY_MONTH", calendar.get(Calendar.MONTH) + 1);
        intent.putExtra("com.privirex.bizcloud.CalendarEntryActivity.KEY_DAY", calendar.get(Calendar.DAY_OF_MONTH));
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
    }

    @Override
    public void onActionComplete(ServerActionHelper.ServerAction serverAction, String returnString, boolean isSuccess) {
        super.onActionComplete(serverAction, returnString, isSuccess);

        if (serverAction == ServerActionHelper.ServerAction.ACTIVITY_CALENDAR) {
            // Both collections are cleared first so days from the previously shown month never
            // remain.
            mEvents.clear();
            mEventDays.clear();
            final String[] inputArray = FormatHelper.splitLevel2InputString(returnString);
            final Calendar calendar = mCalendarView.getCurrentMonth();

            // start one day before the first of the month; each entry advances one day
            calendar.set(Calendar.DAY_OF_MONTH, 0);

            // Entry i of the reply is day i+1: setting DAY_OF_MONTH to 0 rolls back to the last
            // day of the previous month, and the first add moves to day 1. A "0" entry still
            // advances the day before being skipped, so for ["0","4"] only day 2 gets an event
            // with count 4. A non-numeric entry makes Integer.parseInt throw
            // NumberFormatException.
            for (String input : inputArray) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                if (input.contentEquals("0"))
                    continue;

                // The calendar is cloned because the same instance keeps advancing; without the
                // clone each Event would end up pointing at the last day.
                mEvents.add(new Event((Calendar) calendar.clone(), Integer.parseInt(input)));
                mEventDays.add(calendar.get(Calendar.DAY_OF_MONTH));
            }

            // The view redraws from the full set, which is only built after the whole reply has
            // been read.
            mCalendarView.updateCalendar(mEvents);
            mProgressBar.setVisibility(View.GONE);
        }
    }
}
