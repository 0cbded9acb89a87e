package com.privirex.bizcloud.calendar;

/**
 * Holds the entry count for one day. CalendarAdapter reads the list by day, so index 0 is day 1.
 */
public class CalendarActivityEntry {

    // Entries
    private final int entryCount;

    /**
     * Instantiates a new Calendar activity entry.
     *
     * @param entryCount the entry count
     */
    public CalendarActivityEntry(int entryCount) {
        this.entryCount = entryCount;
    }

    /**
     * Gets entry count.
     *
     * @return the entry count
     */
    int getEntryCount() {
        return entryCount;
    }

}
