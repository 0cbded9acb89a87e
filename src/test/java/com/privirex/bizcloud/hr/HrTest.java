/*
 * Signs in as alice through EleaveDriver and drives each HR screen from its drawer entry, at the
 * screen size set by EleaveDriver.SCREEN. Each test waits for rows, compares the shown text, and
 * checks the end of the last logged request with a given name, which holds the search or pick
 * behind the rows. The transaction test goes through the employee picker and hands its result back
 * to the list.
 */
package com.privirex.bizcloud.hr;

import static com.privirex.bizcloud.eleave.EleaveDriver.last;
import static com.privirex.bizcloud.eleave.EleaveDriver.row;
import static com.privirex.bizcloud.eleave.EleaveDriver.rowText;
import static com.privirex.bizcloud.eleave.EleaveDriver.shown;
import static com.privirex.bizcloud.eleave.EleaveDriver.waitShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;
import com.privirex.bizcloud.AppDriver;
import com.privirex.bizcloud.R;
import com.privirex.bizcloud.eleave.EleaveDriver;
import com.privirex.bizcloud.filter.PickEmployeeIDActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The HR screens from sign-in: company events, income, work patterns and eLeave transactions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = EleaveDriver.SCREEN)
public class HrTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.prepare();
    }

    /** The caller's company's events; a date search. */
    @Test
    public void companyEventsSearchDates() {
        Activity events = EleaveDriver.open("alice", "alice123", "Company Event List");
        waitShows(events, "Christmas Day", "Hari Raya Aidilfitri", "2026-03-23");
        // Founders Day is not among the events this caller's list may show.
        assertFalse(shown(events).contains("Founders Day"));
        EleaveDriver.search(events, "From Date", "2026-12-01", "To Date", "2026-12-31");
        // The date search drops events outside the range, so the Aidilfitri row disappears.
        assertTrue(AppDriver.waitFor(() -> !shown(events).contains("Hari Raya Aidilfitri")));
        assertTrue(rowText(row(events, "Christmas Day")).startsWith("Christmas Day\nPublic Holiday"));
        // The request carries paging from 1 to 50 and the two entered dates.
        assertTrue(last("get_rpt_holidaylist").endsWith("limitFr=1 limitTo=50 dateFr=2026-12-01 dateTo=2026-12-31"));
    }

    /** Income types with their calculation and rate. */
    @Test
    public void incomeList() {
        Activity income = EleaveDriver.open("alice", "alice123", "Income List");
        waitShows(income, "Overtime", "Sales Commission");
        // (?s) lets .* cross line breaks, so any fields may sit between the calculation and the
        // amount. The amount must end the row as 500.00.
        assertTrue(rowText(row(income, "Transport Allowance")).matches("(?s)Transport Allowance\nFixed amount\n.*500\\.00\n"));
    }

    /** A pattern's row opens its days, under a tab titled with its name. */
    @Test
    public void workPatternDetailShowsDaysUnderItsName() {
        Activity patterns = EleaveDriver.open("alice", "alice123", "List of Work Pattern");
        waitShows(patterns, "Office Hours", "Saturday Half Day");
        row(patterns, "Shift A").performClick();
        // The row's click only records an intent, so the test starts that activity itself.
        Activity detail = AppDriver.start(EleaveDriver.nextIntent());
        assertEquals(WorkPatternDetailActivity.class, detail.getClass());
        waitShows(detail, "Monday", "07:00", "15:00", "Saturday", "Half shift");
        TabLayout tabs = detail.findViewById(R.id.tabs);
        assertEquals(1, tabs.getTabCount());
        assertEquals("Shift A", tabs.getTabAt(0).getText().toString());
        // The detail request names the tapped pattern by its id, not by its title.
        assertTrue(last("get_rpt_workpattern_dtl").endsWith("patternid=WP-02"));
        String shown = shown(detail);
        assertTrue(shown, shown.contains("Monday") && shown.contains("Yes") && shown.contains("No"));
    }

    /** Everyone's transactions, then those of the employee picked in the search. */
    @Test
    public void leaveTransactionsOfPickedEmployee() {
        Activity transactions = EleaveDriver.open("alice", "alice123", "eLeave Transaction ");
        waitShows(transactions, "Emergency Leave", "2025", "0.5");
        // The search menu item first shows the filter rows.
        shadowOf(transactions).clickMenuItem(R.id.action_search);
        EleaveDriver.idle();
        EleaveDriver.searchButton((ViewGroup) transactions.findViewById(R.id.search_layout), "Employee").performClick();
        Intent started = EleaveDriver.nextIntent();
        Activity picker = AppDriver.start(started);
        assertEquals(PickEmployeeIDActivity.class, picker.getClass());
        waitShows(picker, "Alice Tan", "Frank Goh");
        assertFalse(shown(picker).contains("Erin Ong"));
        row(picker, "Bob Lim").performClick();
        // Hands the picker's result back to the transaction screen, as the system would.
        EleaveDriver.returnResult(transactions, started, picker);
        // The same menu item now runs the search with the picked employee.
        shadowOf(transactions).clickMenuItem(R.id.action_search);
        EleaveDriver.idle();

        assertTrue(AppDriver.waitFor(() -> !shown(transactions).contains("Emergency Leave")));
        // The picked employee's id is sent as empid.
        assertTrue(last("get_rpt_eleave_trans1").endsWith("empid=102"));
        // Only the picked employee's rows remain, and the 0.5 row shows its fields in this order.
        assertEquals("Annual Leave\n0.5\n2026\n", rowText(row(transactions, "0.5")));
    }
}
