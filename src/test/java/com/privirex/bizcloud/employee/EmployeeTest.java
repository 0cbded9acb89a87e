/*
 * Drives the employee screens under Robolectric, using three patterns: sign in through
 * EmployeeAreaDriver.open, wait for a list or chart to fill from the backend's replies, then check
 * the rendered texts and the logged request strings. Rows are compared as the '|'-joined texts
 * that rowTexts builds, so adding, dropping or reordering a TextView in a row layout changes the
 * expected strings. Requests are matched against the Backend log by prefix and contained parts,
 * newest first. The photo test also swaps the default uncaught-exception handler for its own
 * duration and restores it afterwards.
 */
package com.privirex.bizcloud.employee;

import static com.privirex.bizcloud.employee.EmployeeAreaDriver.nextIntent;
import static com.privirex.bizcloud.employee.EmployeeAreaDriver.open;
import static com.privirex.bizcloud.employee.EmployeeAreaDriver.page;
import static com.privirex.bizcloud.employee.EmployeeAreaDriver.request;
import static com.privirex.bizcloud.employee.EmployeeAreaDriver.rowTexts;
import static com.privirex.bizcloud.employee.EmployeeAreaDriver.rows;
import static com.privirex.bizcloud.employee.EmployeeAreaDriver.tabTitles;
import static com.privirex.bizcloud.employee.EmployeeAreaDriver.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.tabs.TabLayout;
import com.github.mikephil.charting.data.BarDataSet;
import com.privirex.bizcloud.AppDriver;
import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.FormSpinnerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Employee list, photo, detail tabs and intents, employee types, sales target, years of service. */
@RunWith(RobolectricTestRunner.class)
public class EmployeeTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.prepare();
    }

    /** The stand-in's rows in server order; a row's photo is fetched and shown when tapped. */
    @Test
    public void employeeListShowsRowsAndFetchesPhoto() {
        // open waits until the saved menu preference is non-empty before using the drawer, and the
        // title must match a drawer entry or the assertion inside open fails.
        Activity screen = open("alice", "alice123", "Employee List");
        // rows waits for at least five rows, then lays the list out on a tall screen so the row
        // holders are bound before they are read.
        RecyclerView list = rows(screen.getWindow().getDecorView(), 5);
        // The first page is asked for as rows 1 to 50. It is checked as a substring, so other
        // fields of the logged request may vary.
        assertTrue(request("get_rpt_employee").contains("limitFr=1 limitTo=50"));
        List<String> rows = rowTexts(list);
        // Row text is every non-empty TextView of the row in layout order, joined with '|': photo
        // caption, name, status, department, type, join date, then two label/value pairs.
        assertEquals("Tap to view photo|Alice Tan|ACTIVE|Finance|Permanent|01 Mar 2019|Login Name|alice|Branch|Head Office", rows.get(0));
        // A row without a photo link shows a different caption, and only its prefix is checked.
        assertTrue(rows.get(1), rows.get(1).startsWith("Photo not available|Bob Lim|"));
        assertTrue(rows.get(2), rows.get(2).contains("|Carol Wong|RESIGNED|"));
        // rowTexts reads the adapter's item count, so an extra or missing reply row fails here.
        assertEquals(5, rows.size());

        // Position 2 is the third row, the one with a photo link; its holder is bound because rows
        // laid the list out.
        View carol = list.findViewHolderForAdapterPosition(2).itemView;
        ImageView photo = carol.findViewById(R.id.employee_photo);
        photo.performClick();
        // The photo is fetched asynchronously, so success is waited for and seen as the caption
        // going GONE.
        assertTrue(AppDriver.waitFor(() -> carol.findViewById(R.id.employee_photo_text).getVisibility() == View.GONE));
        assertTrue(photo.getDrawable() instanceof BitmapDrawable);
        // The row without a photo link gets no click listener at all, so tapping it starts
        // nothing.
        assertFalse(list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.employee_photo).hasOnClickListeners());

        // A broken photo link leaves the placeholder shown and does not stop the app.
        List<Throwable> crashes = new ArrayList<>();
        // The previous handler is kept so the finally block can restore it; otherwise later tests
        // would keep collecting into this list.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions from threads without their own handler, such as the fetch thread, are
        // collected instead of ending the run, so the test can assert none occurred.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // The fifth row may be off screen after the earlier layout, so it is scrolled to and
            // laid out before its holder is looked up.
            list.scrollToPosition(4);
            EmployeeAreaDriver.layOut(list);
            View frank = list.findViewHolderForAdapterPosition(4).itemView;
            frank.findViewById(R.id.employee_photo).performClick();
            AppDriver.settle();
            // An empty list means the broken link raised nothing on any thread that reached the
            // default handler.
            assertEquals(Collections.emptyList(), crashes);
            // The caption stays VISIBLE because no image replaced it.
            assertEquals(View.VISIBLE, frank.findViewById(R.id.employee_photo_text).getVisibility());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /** A row opens its five detail tabs; Email and Hand Phone hand off to a mail app and the dialer. */
    @Test
    public void employeeDetailTabsAndContactIntents() {
        // The list must hold five rows for tapRow on position 2 to find a bound holder.
        Activity screen = open("bob", "bob456", "Employee List");
        tapRow(rows(screen.getWindow().getDecorView(), 5), 2);
        // The tap starts the detail activity; its class is checked so a wrong target fails before
        // the tabs are read.
        Activity detail = AppDriver.nextStarted();
        assertEquals(EmployeeDetailActivity.class, detail.getClass());
        assertEquals(Arrays.asList("Personal", "System Account", "Family", "Medical", "Education"), tabTitles(detail));
        // The selected title is drawn in a colour of its own, not the strip's.
        TabLayout tabs = detail.findViewById(R.id.tabs);
        // Reads the strip's fill colour from its MaterialShapeDrawable background; the cast throws
        // if the background is another drawable type.
        int strip = ((MaterialShapeDrawable) tabs.getBackground()).getFillColor().getDefaultColor();
        assertTrue(tabs.getTabAt(0).isSelected());
        // Resolves the text colour for the first tab's drawable state, which includes selected.
        // The strip colour is the fallback, so a list with no matching colour returns it and the
        // assertion fails.
        assertNotEquals(strip, tabs.getTabTextColors().getColorForState(tabs.getTabAt(0).view.getDrawableState(), strip));

        // Page 0 is the fragment tagged "f0", found after its tab is selected; its list must reach
        // 17 rows.
        RecyclerView personal = rows(page(detail, 0), 17);
        // The detail is fetched by employee uuid, the last field of the logged request.
        assertTrue(request("get_rpt_employeedtl").endsWith("empuuid=c3d2e4f6-0003-4c33-7a03-ca401000003"));
        List<String> fields = rowTexts(personal);
        assertEquals("Full Name|Carol Wong", fields.get(0));
        // Index 14 is Email and 15 is Hand Phone; the taps below use the same positions.
        assertEquals("Email|carol@example.com", fields.get(14));
        tapRow(personal, 14);
        // The Email row wraps an ACTION_SEND in a chooser, so the inner intent is read from
        // EXTRA_INTENT.
        Intent chooser = nextIntent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("carol@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        tapRow(personal, 15);
        Intent dial = nextIntent();
        // Hand Phone opens the dialer with ACTION_DIAL instead of placing a call, and the number
        // keeps its dash and space in the tel: URI.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:012-345 6703", dial.getData().toString());

        // Each remaining tab is selected in turn and its list is awaited at its own minimum size:
        // 37, 21, 40 and 13 rows. Containment checks leave the row order free.
        assertTrue(rowTexts(rows(page(detail, 1), 37)).contains("Job Title|IT Executive"));
        assertTrue(rowTexts(rows(page(detail, 2), 21)).contains("Name|Spouse of Carol"));
        List<String> medical = rowTexts(rows(page(detail, 3), 40));
        assertTrue(medical.contains("Doctor Remark|Fit for work"));
        assertTrue(medical.contains("Candidate Asthma|No"));
        assertTrue(rowTexts(rows(page(detail, 4), 13)).contains("School Name|SMK Damansara"));
    }

    /** One tab per type of the reply; each tab shows its own type's row. */
    @Test
    public void employeeTypesOneTabPerType() {
        Activity screen = open("alice", "alice123", "Employee Type");
        // Tabs are built from the reply, so the count is waited for before the titles are
        // compared.
        assertTrue(AppDriver.waitFor(() -> tabTitles(screen).size() == 3));
        assertEquals(Arrays.asList("Permanent", "Contract", "Intern"), tabTitles(screen));
        List<String> contract = rowTexts(rows(page(screen, 1), 5));
        // The Work Days row shows one text, the day names joined with the platform line separator,
        // so the expected string is built the same way.
        String days = String.join(System.lineSeparator(), "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday");
        // The whole list of the Contract tab is compared, so the order and the count of five rows
        // both matter.
        assertEquals(Arrays.asList("Employee Type|Contract", "Probation|1 month", "Contract|12 months", "Status|Active",
                "Work Days|" + days), contract);
    }

    /** The chart counts employees per grade for the five selections, redrawn when one changes. */
    @Test
    public void yearsOfServiceChartFollowsSelections() {
        Activity screen = open("alice", "alice123", "Years of Services");
        BarChart chart = screen.findViewById(R.id.years_of_services_bar_chart_1);
        // bars returns an empty string until data arrives, so the wait retries until the first
        // reply draws four grades.
        assertTrue(AppDriver.waitFor(() -> "G1=2 G2=1 G3=1 G4=1".equals(bars(chart))));
        FormSpinnerView gender = screen.findViewById(R.id.years_of_services_spinner_gender);
        assertEquals("All", gender.getSpinner().getSelectedItem());
        AppDriver.settle();

        // Item 1 is the gender that the request below sends as M; G3 and G4 drop to zero.
        gender.getSpinner().setSelection(1);
        assertTrue(AppDriver.waitFor(() -> "G1=2 G2=1 G3=0 G4=0".equals(bars(chart))));
        ((FormSpinnerView) screen.findViewById(R.id.years_of_services_spinner_type)).getSpinner().setSelection(2);
        // Type item 2 narrows G1 from 2 to 1, with the gender filter still applied.
        assertTrue(AppDriver.waitFor(() -> "G1=1 G2=1 G3=0 G4=0".equals(bars(chart))));
        // The requests of two quick selections may arrive in either order: the one with both ids is looked for.
        assertTrue(request("get_rpt_hrm_employee_grade", "type=ET-C").endsWith("cbo_summary_employee_yos= cbo_summary_employee_type=ET-C "
                + "cbo_summary_employee_division= cbo_summary_employee_gender=M cbo_summary_employee_department="));
    }

    /** Every target at first; a From/To date search keeps the targets dated in that range. */
    @Test
    public void salesTargetSearchByDates() {
        Activity screen = open("alice", "alice123", "Sales Target rpt");
        List<String> all = rowTexts(rows(screen.getWindow().getDecorView(), 4));
        // The first load sends empty date bounds, so the unfiltered list is the reply to blank
        // dates.
        assertTrue(request("get_rpt_salestarget").endsWith("limitFr=1 limitTo=50 dateFr= dateTo="));
        assertEquals("Bob Lim|Currency|MYR|Sales Target|50000.00|Sales|42,350.50|Collection|38,100.00", all.get(0));
        // Four targets in all before any search.
        assertEquals(4, all.size());

        // The first click opens the search form; the second click, after both dates are picked,
        // submits it.
        shadowOf(screen).clickMenuItem(R.id.action_search);
        // DatePickerDialog months are zero-based: 0 is the first month and 11 the last, so this
        // range covers one whole year.
        pickDate(screen, 0, 2025, 0, 1);
        pickDate(screen, 1, 2025, 11, 31);
        shadowOf(screen).clickMenuItem(R.id.action_search);
        // The request carries the dates as year-month-day, with the month one above the picker's
        // value.
        request("get_rpt_salestarget", "limitFr=1 limitTo=50 dateFr=2025-01-01 dateTo=2025-12-31");
        // rows only waits for at least one row, so the outer wait retries until exactly the one
        // target in range is listed.
        assertTrue(AppDriver.waitFor(() -> rowTexts(rows(screen.getWindow().getDecorView(), 1)).equals(Collections.singletonList(
                "Frank Lee|Currency|MYR|Sales Target|20000.00|Sales|15,800.00|Collection|15,000.00"))));
    }

    /** Sets the date of the search screen's row through its date picker. */
    private static void pickDate(Activity screen, int row, int year, int month, int day) {
        // The search form appears after the menu click, so its layout is waited for.
        assertTrue(AppDriver.waitFor(() -> screen.findViewById(R.id.search_layout) != null));
        ((ViewGroup) screen.findViewById(R.id.search_layout)).getChildAt(row).findViewById(R.id.search_value).performClick();
        // The dialog is shown asynchronously; the latest dialog must be a showing DatePickerDialog
        // before it is cast.
        assertTrue(AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Sets the date directly, then OK commits it to the row.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The result is not asserted, so a picker still showing after the time-out does not fail
        // the test here.
        AppDriver.waitFor(() -> !picker.isShowing());
    }

    /** The chart's bars as "label=value ...". */
    private static String bars(BarChart chart) {
        // Returns an empty string before the chart gets data, which no expected string matches.
        if (chart.getData() == null) return "";
        // Only the first data set is read, cast to BarDataSet.
        BarDataSet set = (BarDataSet) chart.getData().getDataSets().get(0);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < set.getEntryCount(); i++) {
            // Each bar becomes label=value, with the label from the x-axis formatter at index i
            // and the value from the set's formatter. Four bars give a string such as "G1=2 G2=1
            // G3=1 G4=1".
            out.append(i == 0 ? "" : " ").append(chart.getXAxis().getValueFormatter().getFormattedValue(i))
                    .append('=').append(set.getValueFormatter().getFormattedValue(set.getEntryForIndex(i).getY()));
        }
        return out.toString();
    }
}
