/*
 * Shows a month calendar in a Caldroid fragment (CalendarFragment) and loads the per-day activity
 * counts of whatever month it shows. The fragment gets this activity through its extra data. When
 * the month changes, the listener stores year and month and sends ACTIVITY_CALENDAR.
 * onActionComplete fills mCalendarEntries with one entry per reply item and refreshes the
 * fragment; year, month and entries are exposed through public getters. The fragment's state is
 * saved to and restored from the bundle under CALDROID_SAVED_STATE when the activity is recreated.
 */
package com.privirex.bizcloud;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentTransaction;

import com.privirex.bizcloud.calendar.CalendarActivityEntry;
import com.privirex.bizcloud.calendar.CalendarFragment;
import com.privirex.bizcloud.helper.BaseActivity;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalendarActivity extends BaseActivity {

    /**
     * Bundle key under which the Caldroid fragment stores and restores its own state.
     */
    private static final String CALDROID_SAVED_STATE =
            "com.privirex.bizcloud.CALDROID_SAVED_STATE";

    private CaldroidFragment mCaldroidFragment;
    private ProgressBar mProgressBar;
    /**
     * Year and month last given to onChangeMonth; the month is kept exactly as Caldroid reports
     * it.
     */
    private int year;
    private int month;
    /**
     * Created once and only cleared and refilled, so a list obtained through getCalendarEntries
     * keeps showing the latest reply. Items follow the order of the reply.
     */
    private List<CalendarActivityEntry> mCalendarEntries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        mProgressBar = findViewById(R.id.progress_bar);

        mCaldroidFragment = new CalendarFragment();

        // The fragment can find this activity under this key, e.g. to read its getters while
        // drawing cells.
        mCaldroidFragment.getExtraData().put("com.privirex.bizcloud.CalendarAdapter.CALENDAR_EXTRA_DATA_ACTIVITY", this);
        mCaldroidFragment.refreshView();

        // If activity is recreated (such as from screen rotate), restore
        // the previous calendar. Otherwise, create a new one.
        if (savedInstanceState != null) {
            // Restoring the saved state replaces the fresh arguments built in the else branch.
            mCaldroidFragment.restoreStatesFromKey(savedInstanceState,
                    CALDROID_SAVED_STATE);
        } else {
            Bundle args = new Bundle();
            Calendar cal = Calendar.getInstance();
            // The fragment is given Calendar.MONTH + 1, and onChangeMonth forwards its month to
            // the server unchanged, so both use the same month numbering.
            args.putInt("month", cal.get(Calendar.MONTH) + 1);
            args.putInt("year", cal.get(Calendar.YEAR));
            args.putBoolean("enableSwipe", true);
            // Always six week rows, so the grid height does not change from month to month.
            args.putBoolean("sixWeeksInCalendar", true);

            mCaldroidFragment.setArguments(args);
        }

        // Attach to the activity
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        // replace drops any fragment already in the container, e.g. one re-added by the system
        // after a rotation.
        t.replace(R.id.calendar, mCaldroidFragment);
        t.commit();

        // Setup listener
        mCaldroidFragment.setCaldroidListener(mCaldroidListener);

        mCalendarEntries = new ArrayList<>();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The state is only saved when the fragment field has been set.
        if (mCaldroidFragment != null) {
            mCaldroidFragment.saveStatesToKey(outState, CALDROID_SAVED_STATE);
        }
    }

    private void setYearMonth(int year, int month) {
        this.year = year;
        this.month = month;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public List<CalendarActivityEntry> getCalendarEntries() {
        return mCalendarEntries;
    }

    /**
     * Highlights the selected date and reloads activity data when the month changes
     */
    private final CaldroidListener mCaldroidListener = new CaldroidListener() {

        @Override
        public void onSelectDate(Date date, View view) {
            // A tap only recolours the date text and loads nothing.
            mCaldroidFragment.setTextColorForDate(R.color.cell_header, date);
        }

        @Override
        public void onChangeMonth(int month, int year) {
            super.onChangeMonth(month, year);

            // The request also runs for the first month shown, which is how the initial data gets
            // loaded.
            mProgressBar.setVisibility(View.VISIBLE);
            setYearMonth(year, month);
            mServerActionHelper.getAction(ServerActionHelper.ServerAction.ACTIVITY_CALENDAR,
                    Integer.toString(year),
                    Integer.toString(month)
            );
        }
    };

    @Override
    public void onActionComplete(ServerActionHelper.ServerAction serverAction, String returnString, boolean isSuccess) {
        super.onActionComplete(serverAction, returnString, isSuccess);

        if (serverAction == ServerActionHelper.ServerAction.ACTIVITY_CALENDAR) {
            final String[] days = FormatHelper.splitLevel2InputString(returnString);

            // Cleared so that entries of the previous month are not mixed with the new one; a
            // non-numeric item makes Integer.parseInt throw.
            mCalendarEntries.clear();

            for (String day : days)
                mCalendarEntries.add(new CalendarActivityEntry(Integer.parseInt(day)));

            // refreshView makes the fragment redraw its cells from the refilled list.
            mCaldroidFragment.refreshView();
            mProgressBar.setVisibility(View.GONE);
        }
    }
}
