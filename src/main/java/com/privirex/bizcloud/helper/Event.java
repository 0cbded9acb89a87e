package com.privirex.bizcloud.helper;

import java.util.Calendar;

/**
 * Pairs a Calendar with a count for display.
 */
public class Event {

    private final Calendar calendar;
    private final int count;

    public Event(Calendar calendar, int count) {
        this.calendar = calendar;
        this.count = count;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public int getCount() {
        return count;
    }

    /**
     * Event text to be displayed.
     * 0 or less returns empty to display nothing
     * More than 99 returns >99
     * Anything else will return the actual number
     *
     * @return Event text to be displayed
     */
    public String getEventText() {
        // For example, 100 gives ">99", 42 gives "42", and 0 or -3 gives "".
        if (count > 99) return ">99";
        else if (count > 0) return String.valueOf(count);
        else return "";
    }

}
