/*
 * Checks the attendance reports reached from the drawer after AttendanceDriver.home signs in a
 * user for a company. A test takes mark() before an action that sends a request, and then reads
 * that request with request(mark, name, key) to check its query. rows(screen, predicate) waits
 * until the list's row texts meet the predicate and returns them, so every count in a predicate
 * also serves as a wait. The search flows follow a fixed order: tap the search item to open the
 * form, settle, pick values, then tap the search item again to send.
 */
package com.privirex.bizcloud.employee;

import static com.privirex.bizcloud.AttendanceDriver.mark;
import static com.privirex.bizcloud.AttendanceDriver.pickDate;
import static com.privirex.bizcloud.AttendanceDriver.request;
import static com.privirex.bizcloud.AttendanceDriver.rowView;
import static com.privirex.bizcloud.AttendanceDriver.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.privirex.bizcloud.AppDriver;
import com.privirex.bizcloud.AttendanceDriver;
import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.EntryFieldView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;

/** The attendance reports of the drawer's Employee > Attendance folder, answered by the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceReportsTest {
    /**
     * Key expected in the requests of the first user; tests that sign in as another user pass that
     * user's key directly.
     */
    private static final String ALICE_KEY = "k7f3a9c2e1d04b58";

    @Before
    public void setUp() throws Exception {
        AppDriver.prepare();
    }

    private static Activity open(String user, String password, String company, String title, Class<?> screen) {
        // Asserting the class means that a drawer title leading to the wrong screen fails here,
        // before any rows are read.
        Activity activity = AppDriver.openFromDrawer(AttendanceDriver.home(user, password, company), title);
        assertEquals(screen, activity.getClass());
        return activity;
    }

    /** Opens the search form, picks From and To, and searches. */
    private static void searchDates(Activity screen, String from, String to) {
        // The first tap opens the search form; settling lets it lay out before the date rows are
        // looked up.
        shadowOf(screen).clickMenuItem(R.id.action_search);
        AppDriver.settle();
        // Only the day varies, and the month is fixed to November 2026; for example, "27" picks
        // 2026-11-27.
        pickDate(screen, "From Date", 2026, 11, Integer.parseInt(from));
        pickDate(screen, "To Date", 2026, 11, Integer.parseInt(to));
        shadowOf(screen).clickMenuItem(R.id.action_search);
    }

    /** My rows, then From/To searched; a row with a map URL opens Google Maps, one without does nothing. */
    @Test
    public void myAttendanceSearchesByDateAndOpensTheMap() {
        Activity screen = open("alice", "alice123", "DEMO", "My Attendance", MyAttendanceActivity.class);
        // Marked after the screen has opened, so the request read later is the search and not the
        // initial load.
        int mark = mark();
        rows(screen, r -> r.stream().anyMatch(x -> x.contains("2026-12-01 09:01:44 | Clock In")));
        searchDates(screen, "1", "27");
        assertTrue(request(mark, "get_rpt_my_attendance_detail", ALICE_KEY).endsWith(" dateFr=2026-11-01 dateTo=2026-11-27"));
        List<String> found = rows(screen, r -> r.size() == 1);
        assertTrue(found.get(0), found.get(0).startsWith("Location: Head Office | 2026-11-03 08:55:02 | Clock In"));

        searchDates(screen, "1", "30");
        rows(screen, r -> r.size() == 2);
        RecyclerView list = screen.findViewById(android.R.id.list);
        // This row has no map location, so no activity may be started.
        rowView(list, "2026-11-28 18:05:10").performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        rowView(list, "2026-11-03 08:55:02").performClick();
        Intent map = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The row's coordinates become a place URL at zoom 10, targeted at the maps app package.
        assertEquals("https://www.google.com/maps/place/3.139,101.6869?z=10", map.getDataString());
        assertEquals("com.google.android.apps.maps", map.getComponent().getPackageName());
    }

    /** The company's clock-ins, searched by From/To. */
    @Test
    public void clockInDetailSearchesByDate() {
        Activity screen = open("bob", "bob456", "DEMO", "Clock in Detail", ClockInDetailActivity.class);
        int mark = mark();
        rows(screen, r -> r.size() >= 4);
        searchDates(screen, "15", "30");
        // Requests from this user carry that user's own key.
        assertTrue(request(mark, "get_rpt_clock_in_detail", "k29c1f7d0a3b64e1").endsWith(" dateFr=2026-11-15 dateTo=2026-11-30"));
        List<String> found = rows(screen, r -> r.size() == 2);
        assertTrue(found.get(0), found.get(0).startsWith("alice | B-0101 | Head Office | Date | 2026-11-28 18:05:10 | Type | Clock Out | Temperature | 36.5"));
        assertTrue(found.get(1), found.get(1).startsWith("bob | B-0102 | Penang Branch | Date | 2026-11-20 08:47:30 | Type | Clock In | Temperature | 36.8"));
    }

    /** Day cards in date order, the days between filled grey; after a pause the list keeps one set of headers. */
    @Test
    public void myWorkDayFillsGapsAndKeepsOneSetOfHeaders() {
        Activity screen = open("alice", "alice123", "DEMO", "My Work Day", MyWorkDayActivity.class);
        // Eight cards in date order; the empty strings are the gap days between records.
        assertEquals(Arrays.asList("Work Day", "Work Day (half day)", "", "Work Day", "", "", "Annual Leave", "Work Day"),
                rows(screen, r -> r.size() == 8));
        RecyclerView list = screen.findViewById(android.R.id.list);
        int gray = ContextCompat.getColor(screen, R.color.gray);
        // Gap cards use the gray colour, while days with records use the normal list_card colour.
        assertEquals(gray, ((CardView) list.getChildAt(2).findViewById(R.id.my_work_day_card)).getCardBackgroundColor().getDefaultColor());
        assertEquals(ContextCompat.getColor(screen, R.color.list_card),
                ((CardView) list.getChildAt(3).findViewById(R.id.my_work_day_card)).getCardBackgroundColor().getDefaultColor());
        assertEquals(2, list.getItemDecorationCount());
        // Decorations stay at two after a pause and resume, so resuming does not add a second set
        // of headers.
        AttendanceDriver.pauseAndResume(screen);
        assertEquals(2, list.getItemDecorationCount());
    }

    /** The company's attendance locations with their status, first page. */
    @Test
    public void attendanceLocationsListed() {
        // Marked before opening because the screen sends its request as soon as it opens.
        int mark = mark();
        Activity screen = open("alice", "alice123", "DEMO", "Location Setting", LocationActivity.class);
        assertEquals(Arrays.asList("Head Office (radius 200 m) | Active", "Penang Branch (radius 150 m) | Active",
                "Old Warehouse, Shah Alam | Inactive"), rows(screen, r -> r.size() == 3));
        // The first page covers rows 1 to 50.
        assertTrue(request(mark, "get_rpt_loc_setting", ALICE_KEY).endsWith(" limitFr=1 limitTo=50"));
    }

    /** Today's totals, the pie of the percent and a bar a department (SOLO: Erin in today, Sara not). */
    @Test
    public void dashboardShowsTodaysAttendance() {
        Activity screen = open("erin", "erin321", "SOLO", "Time Attendance Monitoring", EmployeeAttendanceSummaryActivity.class);
        PieChart pie = screen.findViewById(R.id.employee_attendance_summary_attendance_chart_pie);
        assertTrue(AppDriver.waitFor(() -> pie.getData() != null));
        // Two employees with one present gives 1 / 2 = 50.0 percent. That figure is the pie's
        // centre text and its entry at index 1.
        assertEquals("2", value(screen, R.id.employee_attendance_summary_total_employee));
        assertEquals("1", value(screen, R.id.employee_attendance_summary_total_attendance));
        assertEquals("50.0", value(screen, R.id.employee_attendance_summary_total_attendance_percent));
        assertEquals("50.0%", pie.getCenterText().toString());
        assertEquals(50f, pie.getData().getDataSet().getEntryForIndex(1).getValue(), 0.01);
        BarChart bars = screen.findViewById(R.id.employee_attendance_summary_division_chart);
        IBarDataSet set = bars.getData().getDataSets().get(0);
        // One bar per department, in order: the first department has 1 attendee and the second has
        // 0. The axis labels are read by x index.
        assertEquals(2, set.getEntryCount());
        assertEquals(1f, set.getEntryForIndex(0).getY(), 0.01);
        assertEquals(0f, set.getEntryForIndex(1).getY(), 0.01);
        assertEquals("Retail", bars.getXAxis().getValueFormatter().getFormattedValue(0));
        assertEquals("Kitchen", bars.getXAxis().getValueFormatter().getFormattedValue(1));
    }

    /** The company's records by page; searched by dates and an employee picked from the employee list. */
    @Test
    public void attendanceListSearchesByDatesAndEmployee() {
        // Marked before opening, so the initial load's request, with empty filters, can be read.
        int mark = mark();
        Activity screen = open("alice", "alice123", "DEMO", "Attendance List", AttendanceListActivity.class);
        rows(screen, r -> r.stream().anyMatch(x -> x.contains("2026-11-20 08:47:30")));
        assertTrue(request(mark, "get_rpt_attendancelist", ALICE_KEY).endsWith(" limitFr=1 limitTo=50 dateFr= dateTo= user_id="));

        shadowOf(screen).clickMenuItem(R.id.action_search);
        AppDriver.settle();
        pickDate(screen, "From Date", 2026, 11, 1);
        pickDate(screen, "To Date", 2026, 11, 30);
        View employee = AttendanceDriver.searchRow(screen, "Employee");
        employee.findViewById(R.id.search_value).performClick();
        // The employee picker is started for a result. Its chosen row's result code and intent are
        // then handed back to the report.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        Activity picker = AppDriver.start(pick.intent);
        rows(picker, r -> r.size() == 8);
        rowView(picker.findViewById(android.R.id.list), "Bob Lim").performClick();
        shadowOf(screen).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("Bob Lim", ((TextView) employee.findViewById(R.id.search_value)).getText().toString());
        // A new mark, so the request read next is the search rather than the initial load.
        int searched = mark();
        shadowOf(screen).clickMenuItem(R.id.action_search);

        // The employee picked on the search form is sent as user_id=102.
        assertTrue(request(searched, "get_rpt_attendancelist", ALICE_KEY).endsWith(" dateFr=2026-11-01 dateTo=2026-11-30 user_id=102"));
        List<String> found = rows(screen, r -> r.size() == 1);
        assertTrue(found.get(0), found.get(0).startsWith("Location: Penang Branch | 2026-11-20 08:47:30 | Clock In | Username | bob"));
    }

    /** One row an employee for the searched day: present with first and last time, or absent. */
    @Test
    public void attendanceSummaryForADate() {
        int mark = mark();
        Activity screen = open("alice", "alice123", "DEMO", "Attendance Summary", AttendanceSummaryActivity.class);
        rows(screen, r -> r.size() == 8);
        // The first load sends an empty date in dtin.
        assertTrue(request(mark, "get_rpt_attendance_summary", ALICE_KEY).endsWith(" dtin="));
        shadowOf(screen).clickMenuItem(R.id.action_search);
        AppDriver.settle();
        pickDate(screen, "Date", 2026, 11, 28);
        shadowOf(screen).clickMenuItem(R.id.action_search);
        // Waiting for the searched day's time in the first row keeps the earlier default-date rows
        // from matching.
        List<String> found = rows(screen, r -> r.size() == 8 && r.get(0).contains("18:05:10"));
        assertEquals("Alice Tan | Present | Badge Number | B-0101 | Branch | Head Office | Time In | 18:05:10 | Time Out | Remark", found.get(0));
        // An absent row has no branch value and no times.
        assertEquals("Bob Lim | Absent | Badge Number | B-0102 | Branch | Time In | Time Out | Remark", found.get(1));
        assertTrue(request(mark, "get_rpt_attendance_summary", ALICE_KEY).endsWith(" dtin=2026-11-28"));
    }

    /** The attendance types with category, status and whether the remark is skipped. */
    @Test
    public void attendanceTypesListed() {
        Activity screen = open("alice", "alice123", "DEMO", "Attendance Type", AttendanceTypeActivity.class);
        // All five types, in the order the list shows them; the first and third are checked in
        // full.
        List<String> found = rows(screen, r -> r.size() == 5);
        assertEquals("Clock In | Start of the work day | Category | Office | Status | Active | Hide Remark | No", found.get(0));
        assertEquals("Break Out | Leave for a break | Category | Break | Status | Active | Hide Remark | Yes", found.get(2));
    }

    private static String value(Activity screen, int id) {
        // Reads the text value that an EntryFieldView holds, as shown on the dashboard.
        return ((EntryFieldView) screen.findViewById(id)).getValue().toString();
    }
}
