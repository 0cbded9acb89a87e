/*
 * Draws each day cell of a Caldroid month grid and marks the cells that have calendar entries. For
 * each cell it resets the text colour and background, then picks a look for the cell:
 * out-of-month, disabled, today, or a normal enabled day. It then reads the entry count for that
 * day from the hosting CalendarActivity's getCalendarEntries list, which is indexed by day of
 * month minus one. A day with a positive count shows the number and opens CalendarDetailActivity
 * when tapped. CalendarFragment builds this adapter for each month, and the activity must be
 * placed in the fragment's extraData under CALENDAR_EXTRA_DATA_ACTIVITY.
 */
package com.privirex.bizcloud.calendar;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privirex.bizcloud.CalendarActivity;
import com.privirex.bizcloud.CalendarDetailActivity;
import com.privirex.bizcloud.R;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

import hirondelle.date4j.DateTime;

import java.util.List;
import java.util.Map;

public class CalendarAdapter extends CaldroidGridAdapter {
    /**
     * Key under which extraData must hold the CalendarActivity; the constructor casts whatever is
     * stored there, and getView calls it for every cell.
     */
    public static final String CALENDAR_EXTRA_DATA_ACTIVITY = "com.privirex.bizcloud.CalendarAdapter.CALENDAR_EXTRA_DATA_ACTIVITY";
    private final CalendarActivity mCalendarActivity;

    /**
     * Constructor
     *
     * @param context   the context
     * @param month     the month
     * @param year      the year
     * @param data      the caldroid data
     * @param extraData the extra data, holding the calendar activity
     */
    public CalendarAdapter(Context context, int month, int year,
                           Map<String, Object> data,
                           Map<String, Object> extraData) {
        super(context, month, year, data, extraData);
        // Kept for the whole life of the adapter; it supplies the entry counts and is the context
        // used to launch the detail screen.
        mCalendarActivity = (CalendarActivity) extraData.get(CALENDAR_EXTRA_DATA_ACTIVITY);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The inflater is only used when the grid passes no recycled view to reuse.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null && inflater != null) {
            convertView =
                    inflater.inflate(R.layout.activity_calendar_cell, parent, false);
        }

        // Save padding to restore it after the background changes
        int paddingTop = convertView.getPaddingTop();
        int paddingLeft = convertView.getPaddingLeft();
        int paddingBottom = convertView.getPaddingBottom();
        int paddingRight = convertView.getPaddingRight();

        TextView textDay = convertView.findViewById(R.id.calendar_cell_day);
        // Recycled cells may still carry grey or disabled text from the day they showed before, so
        // the colour is reset to black first.
        textDay.setTextColor(Color.BLACK);

        // Get Date
        DateTime dateTime = this.datetimeList.get(position);
        dateTime.format("YYYY-MM-DD");
        final Resources resources = this.context.getResources();

        int color = 0;

        // The grid also shows the leading and trailing days of the next and previous months; those
        // days compare unequal to the adapter's month and are greyed.
        if (dateTime.getMonth() != month) {
            color = resources.getColor(R.color.caldroid_darker_gray);
            textDay.setTextColor(color);
        }

        boolean shouldResetDisabledView = false;

        boolean shouldResetSelectedView = false;


        // A day is disabled when it falls before minDateTime, after maxDateTime, or inside
        // disableDates; a null bound or a null set disables nothing.
        if ((minDateTime != null && dateTime.lt(minDateTime))
                || (maxDateTime != null && dateTime.gt(maxDateTime))
                || (disableDates != null && disableDates.contains(dateTime))) {

            textDay.setTextColor(CaldroidFragment.disabledTextColor);

            // When CaldroidFragment.disabledBackgroundDrawable is -1, the local disable_cell
            // drawable is used; any other value is taken as a drawable resource id.
            if (CaldroidFragment.disabledBackgroundDrawable == -1) {

                convertView.setBackgroundResource(R.drawable.disable_cell);

            } else {

                convertView.setBackgroundResource(CaldroidFragment.disabledBackgroundDrawable);
            }
            // Today keeps its own look even when disabled, so this background replaces the
            // disabled one set just above.
            if (dateTime.equals(getToday())) {
                convertView.setBackgroundResource(R.drawable.red_border_gray_bg);
            }

        } else {
            shouldResetDisabledView = true;
        }

        // A null selectedDates set counts as "not selected" for every day.
        if (selectedDates == null || !selectedDates.contains(dateTime)) {
            shouldResetSelectedView = true;
        }

        // Only enabled, unselected days get a background here; today is marked with a red border
        // and every other day gets cell_bg.
        if (shouldResetDisabledView && shouldResetSelectedView) {
            // Background for enabled, unselected dates
            if (dateTime.equals(getToday())) {
                convertView.setBackgroundResource(R.drawable.red_border);
            } else {
                convertView.setBackgroundResource(R.drawable.cell_bg);
            }
        }

        // Set text
        textDay.setText("" + dateTime.getDay());
        TextView textEntryCount = convertView.findViewById(R.id.calendar_cell_entry_count);
        // The count is hidden and the click listener removed on every call, because the view may
        // be recycled from a day that had entries; without this, stale counts and taps would carry
        // over.
        textEntryCount.setVisibility(View.INVISIBLE);
        convertView.setOnClickListener(null);
        List<CalendarActivityEntry> calendarHistoryList = mCalendarActivity.getCalendarEntries();
        // Only days of the displayed month are looked up, and the list must reach that day. For
        // example, with a list of 30 entries, day 31 is skipped.
        if (calendarHistoryList != null && dateTime.getMonth() == month
                && calendarHistoryList.size() >= dateTime.getDay()
        ) {
            // Day 1 reads index 0, day 15 reads index 14.
            int entryCount = calendarHistoryList.get(dateTime.getDay() - 1).getEntryCount();
            if (entryCount > 0) {
                textEntryCount.setVisibility(View.VISIBLE);
                textEntryCount.setText(Integer.toString(entryCount));
                // Only cells with at least one entry become clickable.
                convertView.setOnClickListener(view -> showDetails(dateTime.getDay()));
            }
        }
        // setBackgroundResource can replace the view's padding with the drawable's padding, so the
        // values saved earlier are put back.
        convertView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        return convertView;
    }

    /**
     * Sends the adapter's displayed year and month together with the tapped day; only in-month
     * cells get this listener, so the three values name the tapped date.
     */
    private void showDetails(int day) {
        Intent intent = new Intent(mCalendarActivity, CalendarDetailActivity.class);
        intent.putExtra("com.privirex.bizcloud.CalendarEntryActivity.KEY_YEAR", year);
        intent.putExtra("com.privirex.bizcloud.CalendarEntryActivity.KEY_MONTH", month);
        intent.putExtra("com.privirex.bizcloud.CalendarEntryActivity.KEY_DAY", day);
        mCalendarActivity.startActivity(intent);
        mCalendarActivity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
    }
}
