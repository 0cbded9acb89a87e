/*
 * Robolectric tests that sign in, open each report screen by its menu title, wait for the server's
 * rows, and then run the screen's search. Each test checks the rows shown before and after the
 * search, and most also check the tail of the last matching request. Every test goes through the
 * private open helper, which also asserts the screen's class. setUp calls AppDriver.prepare before
 * every test.
 */
package com.privirex.bizcloud.report;

import static com.privirex.bizcloud.eleave.EleaveDriver.last;
import static com.privirex.bizcloud.eleave.EleaveDriver.row;
import static com.privirex.bizcloud.eleave.EleaveDriver.rowText;
import static com.privirex.bizcloud.eleave.EleaveDriver.search;
import static com.privirex.bizcloud.eleave.EleaveDriver.shown;
import static com.privirex.bizcloud.eleave.EleaveDriver.waitShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.privirex.bizcloud.AppDriver;
import com.privirex.bizcloud.R;
import com.privirex.bizcloud.eleave.EleaveDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The leave and login reports from sign-in, each with its search. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = EleaveDriver.SCREEN)
public class ReportTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.prepare();
    }

    /** The header row, then users numbered from 1 with their days a leave type; a date search narrows the sums. */
    @Test
    public void eleaveReportNumbersUsersFromOne() {
        Activity report = open("E-Leave Report", EleaveReportActivity.class);
        // Waits for the header, a leave-type column and a later user, so the rows exist before
        // they are read.
        waitShows(report, "Employee", "UPL", "frank");
        // The first cell is the running number. The first user gets 1 and the third gets 3, so
        // numbering counts from 1 down the list.
        assertEquals("1\nalice\n5\n1\n0\n0\n", rowText(row(report, "alice")));
        assertEquals("3\nfrank\n0\n2\n0\n1\n", rowText(row(report, "frank")));

        // Both date fields are filled before the search runs. The new rows come later, so the next
        // line waits instead of asserting at once.
        search(report, "From Date", "2026-11-01", "To Date", "2026-11-30");
        // A user missing from the narrowed reply leaving the screen signals that the new rows are
        // in place.
        assertTrue(AppDriver.waitFor(() -> !shown(report).contains("frank")));
        // The same user's sums drop, from 5 and 1 to 3 and 0, because only the range's days are
        // counted.
        assertEquals("1\nalice\n3\n0\n0\n0\n", rowText(row(report, "alice")));
        // Only the tail is compared, so the key and any earlier parameters may vary.
        assertTrue(last("get_rpt_eleave_report").endsWith("dateFr=2026-11-01 dateTo=2026-11-30"));
    }

    /** Earned days summed by user, numbered by the server; a date search. */
    @Test
    public void earnReportSearchesDates() {
        Activity report = open("Earn Leave", EleaveEarnReportActivity.class);
        waitShows(report, "Employee", "dave");
        // Sums may carry two decimals, such as 2.34, and the row text must match exactly.
        assertEquals("1\nalice\n2.34\n2.34\n0.5\n0\n", rowText(row(report, "alice")));
        search(report, "From Date", "2026-12-01", "To Date", "2026-12-31");
        // The first user drops out of the December range, and the remaining user is then numbered
        // 1, so the number follows the new reply.
        assertTrue(AppDriver.waitFor(() -> !shown(report).contains("alice")));
        assertEquals("1\ndave\n0.67\n1.17\n0.25\n0\n", rowText(row(report, "dave")));
    }

    /** Unpaid leave rows; a name and date search. */
    @Test
    public void uplReportSearchesNameAndDates() {
        Activity report = open("UPL Report", EleaveUplReportActivity.class);
        waitShows(report, "Alice Tan", "Frank Wong", "Dave Kumar");
        // The name is typed partial and in lower case, alongside a date range.
        search(report, "Name", "frank", "From Date", "2026-12-01", "To Date", "2026-12-31");
        assertTrue(AppDriver.waitFor(() -> !shown(report).contains("Dave Kumar")));
        String row = rowText(row(report, "Frank Wong"));
        // This screen's number cell is "1. " with a trailing space, unlike the "1." of the balance
        // and leave reports, so each prefix must match its own screen. The row is passed as the
        // message to show its full text on failure.
        assertTrue(row, row.startsWith("1. \nFrank Wong\nE0104\nSales") && row.contains("Personal matters"));
        // A user within the dates but with another name must also be gone, so the name filter
        // applies and not just the dates.
        assertFalse(shown(report).contains("Alice Tan"));
        assertTrue(last("get_rpt_eleave_upl_report").endsWith("nm=frank dateFr=2026-12-01 dateTo=2026-12-31"));
    }

    /** Balances; a leave type search. */
    @Test
    public void balanceReportSearchesLeaveType() {
        Activity report = open("Leave Balance", EleaveLeaveBalanceReportActivity.class);
        // A balance figure is awaited as well, so the number columns are filled before the search.
        waitShows(report, "Bob Lim", "22.5", "Medical Leave");
        search(report, "Leave Type", "medical");
        assertTrue(AppDriver.waitFor(() -> !shown(report).contains("Bob Lim")));
        String row = rowText(row(report, "Medical Leave"));
        assertTrue(row, row.startsWith("1.\nAlice Tan\nE0101\nFinance") && row.contains("14"));
        // With no name typed, nm is still sent, but empty, just before the lowercase leave type.
        assertTrue(last("get_rpt_eleave_balance_report").endsWith("nm= lt=medical"));
    }

    /** The company's applications with their status; a date search. */
    @Test
    public void leaveReportSearchesDates() {
        Activity report = open("Leave Report", LeaveReportActivity.class);
        waitShows(report, "Dental surgery", "Bank appointment", "In Progress");
        // Each status badge keeps its own colour.
        assertEquals(report.getColor(android.R.color.holo_green_light), AppDriver.tint(row(report, "Family trip to Ipoh").findViewById(R.id.leave_report_status)));
        // The expected colours are resolved through the activity, so the test compares against the
        // actual colour values rather than resource ids.
        assertEquals(report.getColor(android.R.color.holo_blue_light), AppDriver.tint(row(report, "Bank appointment").findViewById(R.id.leave_report_status)));
        search(report, "From Date", "2026-11-01", "To Date", "2026-11-30");
        assertTrue(AppDriver.waitFor(() -> !shown(report).contains("Dental surgery")));
        String row = rowText(row(report, "Family trip to Ipoh"));
        // The row holds the status after the user, plus both the start and end dates.
        assertTrue(row, row.startsWith("1.\nalice\nApproved") && row.contains("2026-11-09") && row.contains("2026-11-12"));
    }

    /** Logins; a name and date search. */
    @Test
    public void loginHistorySearchesNameAndDates() {
        Activity report = open("Login History", LoginHistoryReportActivity.class);
        // An IP address is among the awaited texts, so that column is in place before the search.
        waitShows(report, "bob", "dave", "10.0.0.23");
        search(report, "Name", "alice", "From Date", "2026-12-01", "To Date", "2026-12-31");
        assertTrue(AppDriver.waitFor(() -> !shown(report).contains("dave")));
        // This local shadows the static helper's name and is read once, so the assertion message
        // prints exactly what was checked.
        String shown = shown(report);
        // The November date must be absent, which shows the date range removed the earlier login.
        assertTrue(shown, shown.contains("1.\nalice\nExecutive\nLogout") && !shown.contains("2026-11-28"));
    }

    private static Activity open(String title, Class<?> screen) {
        Activity report = EleaveDriver.open("alice", "alice123", title);
        // Checking the class first means a title that opens the wrong screen fails here, not later
        // at a row lookup.
        assertEquals(screen, report.getClass());
        return report;
    }
}
