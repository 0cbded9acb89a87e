/*
 * Drives the app under Robolectric through the receivables report screens and the income
 * statement, checking both what each screen's RecyclerView binds and the request strings the
 * running Backend recorded. Each test signs in with home(), opens a screen from the navigation
 * drawer, and may fill its search form through date and spinner dialogs before submitting. The
 * search menu item is clicked twice: once by openSearch to show the form, and again to send the
 * search. The field, pickDate and pickItem helpers only find their rows while that form is on
 * screen. The rows and sent helpers read results back: rows binds every adapter position into a
 * new holder and flattens its texts, and sent picks the last request for an endpoint made under
 * KEY.
 */
package com.privirex.bizcloud.receivables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privirex.bizcloud.AppDriver;
import com.privirex.bizcloud.IncomeStatementActivity;
import com.privirex.bizcloud.MainActivity;
import com.privirex.bizcloud.R;
import com.privirex.bizcloud.receivables.deliveryOrder.DeliveryOrderDetailActivity;
import com.privirex.bizcloud.receivables.salesReport.SalesReportDetailDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;

/** Receivables reports and the income statement, opened from the drawer and answered by the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReceivablesTest {
    /**
     * sent() only counts requests that begin with the endpoint, " key=" and this value, so
     * requests made under any other key are ignored.
     */
    private static final String KEY = "k4f7b2d9e6a1c385";
    /**
     * The paging suffix of a first-page request, rows 1 to 50; the second page asks for limitFr=51
     * limitTo=100, so a page holds 50 rows.
     */
    private static final String PAGE_1 = " limitFr=1 limitTo=50";

    @Before
    public void setUp() throws Exception {
        // JUnit calls this before every test method, so each test's sign-in follows a fresh
        // prepare call.
        AppDriver.prepare();
    }

    /** Each drawer entry opens its screen, which asks for the first page and shows the rows. */
    @Test
    public void everyReceivablesScreenShowsTheStandInRows() {
        // Each entry holds the drawer label, the endpoint the request must name, and a text the
        // bound rows must contain. Labels ending in ~~ and a number tell apart drawer entries with
        // the same title, such as the several Item Report entries. They are passed to
        // openFromDrawer unchanged. Statement of Account and Aging Report Summary both expect
        // get_rpt_acc_stmt.
        String[][] screens = {
                {"Sales Order List", "get_rpt_salesorder_list", "Order#: SO-26001"},
                {"Item Report~~2769", "get_rpt_so_itemrep", "120"},
                {"Salesperson Report~~2770", "get_rpt_so_salesperson", "Mei Ling"},
                {"S.O Outstanding", "get_rpt_so_outstandingrep", "A4 paper ream"},
                {"Delivery Order List", "get_rpt_do_list", "DO-26002"},
                {"Outstanding~~2590", "get_rpt_do_outstanding", "DO-26003"},
                {"Item Report~~2767", "get_rpt_do_itemrep", "110"},
                {"Salesperson Report~~2768", "get_rpt_do_salesperson", "Ravi"},
                {"Service Delivery Record", "get_rpt_do_servicelist", "Maintenance visit"},
                {"Invoice List", "get_rpt_invoice_list", "MYR 280.50"},
                {"Item Report~~2765", "get_rpt_itemreport", "ITM-050"},
                {"Cash Sales List", "get_rpt_cs_list", "CS-0050"},
                {"Item Report~~2771", "get_rpt_cs_itemrep", "30"},
                {"Salesperson Report~~2772", "get_rpt_salesperson_cash", "18"},
                {"Cash Sales Summary", "get_rpt_cs_summary", "ITM-INK"},
                {"A/R Credit Note List", "get_rpt_creditnote", "MYR 32.40"},
                {"A/R Debit Note List", "get_rpt_debitnote", "MYR 18.75"},
                {"Statement of Account", "get_rpt_acc_stmt", "2,300.00"},
                {"Aging Report Summary", "get_rpt_acc_stmt", "2300.00"},
                {"Price History Report", "get_rpt_price_history_rep", "10.00%"},
                {"Transaction Summary", "get_rpt_transc_summary", "2270.00"},
                {"Sales Report~~2279", "get_rpt_sales_report", "SR-0050"},
                {"Sales Summary", "get_rpt_sales_report_monthly", "2025-12"},
                {"Customer Sales Rpt", "get_rpt_sr_customer_sales", "Silver"},
                {"Sales Report Detail", "get_rpt_sr_dtl", "SR-0003"},
                {"Sales By Payment Type", "get_rpt_sr_payment", "Online Transfer"},
        };
        // Each screen is opened from the one before it, so a single sign-in serves every entry.
        Activity screen = home();
        for (String[] s : screens) {
            screen = AppDriver.openFromDrawer(screen, s[0]);
            assertNotNull(s[0], screen);
            // The lambda needs an effectively final copy, because screen is reassigned on every
            // pass.
            Activity shown = screen;
            assertTrue(s[0], AppDriver.waitFor(() -> String.join("\n", rows(shown)).contains(s[2])));
            // The monthly summary request carries no limitFr/limitTo, so for it only the key
            // prefix is checked. For example, get_rpt_cs_list must start with "get_rpt_cs_list
            // key=" plus KEY plus " limitFr=1 limitTo=50".
            assertTrue(s[0], sent(s[1]).startsWith(s[1] + " key=" + KEY + (s[1].endsWith("monthly") ? "" : PAGE_1)));
        }
    }

    /** Scrolled to the end, a paged list asks for rows 51-100 and shows them after the first 50. */
    @Test
    public void pagedListsLoadTheNextPageInOrder() {
        Activity screen = home();
        // Each case holds the label, the endpoint, the prefix of every row's number, and the start
        // of row 51.
        for (String[] s : new String[][]{{"Cash Sales List", "get_rpt_cs_list", "CS-00", "51 | CS-0051"},
                {"Item Report~~2765", "get_rpt_itemreport", "ITM-0", "ITM-051"}}) {
            screen = AppDriver.openFromDrawer(screen, s[0]);
            Activity list = screen;
            // A full first page is exactly 50 rows; the backend holds 53, so the second page must
            // add 3.
            assertTrue(AppDriver.waitFor(() -> rows(list).size() == 50));
            scrollToEnd(list(list));
            assertTrue(AppDriver.waitFor(() -> rows(list).size() == 53));
            // Only the latest request is checked, so the second-page request must be the last one
            // sent to that endpoint.
            assertTrue(sent(s[1]).contains(" limitFr=51 limitTo=100"));
            List<String> rows = rows(list);
            // Row index i must contain the prefix followed by i+1 formatted as %02d. Index 0 gives
            // CS-0001, and index 50 gives CS-0051, because %02d pads only numbers below 10; the
            // rows must therefore stay in page order.
            for (int i = 0; i < rows.size(); i++) {
                assertTrue(rows.get(i), rows.get(i).contains(String.format("%s%02d", s[2], i + 1)));
            }
            // Cash sales number their rows: the first row of page 2 is 51.
            assertTrue(rows.get(50), rows.get(50).startsWith(s[3]));
        }
    }

    /** A date search sends the picked range; a range with no rows empties the list. */
    @Test
    public void dateSearchShowsTheRangeAndEmptiesOnNone() {
        // The customer sales report starts with 3 rows before any search.
        Activity screen = AppDriver.openFromDrawer(home(), "Customer Sales Rpt");
        assertTrue(AppDriver.waitFor(() -> rows(screen).size() == 3));
        // An amount in the millions keeps its cents.
        assertTrue(String.join("\n", rows(screen)).contains("1,234,567.89"));

        // From is the 1st and To the last day of March 2026.
        search(screen, 2026, 3);
        // The date range is sent after the paging suffix, and a search starts again from page 1.
        assertTrue(AppDriver.waitFor(() -> sent("get_rpt_sr_customer_sales").endsWith(PAGE_1 + " dateFr=2026-03-01 dateTo=2026-03-31")));
        assertTrue(AppDriver.waitFor(() -> rows(screen).size() == 2));
        assertTrue(rows(screen).get(0), rows(screen).get(0).contains("Bright Foods Enterprise"));

        // July 2025 has no rows, so the list must still exist but be empty.
        search(screen, 2025, 7);
        assertTrue(AppDriver.waitFor(() -> sent("get_rpt_sr_customer_sales").endsWith("dateFr=2025-07-01 dateTo=2025-07-31")));
        assertTrue(AppDriver.waitFor(() -> rows(screen).isEmpty()));
    }

    /** The footer sums every loaded page; a search by branch (picked from the list) sums that branch. */
    @Test
    public void salesReportTotalsPagesAndSearchesByBranch() {
        Activity screen = AppDriver.openFromDrawer(home(), "Sales Report~~2279");
        assertTrue(AppDriver.waitFor(() -> rows(screen).size() == 50));
        // The five footer values are total, paid, balance, cost and profit. Balance is total minus
        // paid and profit is total minus cost: 6,225.00 - 4,745.00 = 1,480.00 and 6,225.00 -
        // 2,612.50 = 3,612.50.
        assertEquals("6,225.00 4,745.00 1,480.00 2,612.50 3,612.50", totals(screen));
        scrollToEnd(list(screen));
        assertTrue(AppDriver.waitFor(() -> rows(screen).size() == 53));
        // After page 2 loads, the sums cover both pages, not just the last one: the total rises by
        // 453.00 to 6,678.00, and 6,678.00 - 5,118.00 = 1,560.00 still holds.
        assertEquals("6,678.00 5,118.00 1,560.00 2,809.00 3,869.00", totals(screen));

        openSearch(screen);
        pickDate(screen, "From Date", 2026, 3, 1);
        pickDate(screen, "To Date", 2026, 3, 31);
        // The Branch button starts a picker activity for a result. The test starts that activity
        // itself from the recorded intent, since Robolectric does not launch it.
        field(screen, "Branch").performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        Activity branches = AppDriver.start(pick.intent);
        assertTrue(AppDriver.waitFor(() -> rows(branches).size() == 2));
        // Tapping a branch finishes the picker. Its result code and intent are then handed back to
        // the report screen, as the system would do.
        tapRow(branches, "Penang Branch");
        assertTrue(branches.isFinishing());
        shadowOf(screen).receiveResult(pick.intent, shadowOf(branches).getResultCode(), shadowOf(branches).getResultIntent());
        assertEquals("Penang Branch", field(screen, "Branch").getText().toString());
        // This second click submits the form with the picked dates and branch.
        shadowOf(screen).clickMenuItem(R.id.action_search);

        // The branch goes out as its uuid after the date range, not as its shown name.
        assertTrue(AppDriver.waitFor(() -> sent("get_rpt_sales_report").endsWith(
                PAGE_1 + " dateFr=2026-03-01 dateTo=2026-03-31 branchuuid=9b0a5e1d-b001-4f01-b001-b4a000000002")));
        // The list is null while the form is shown, so the wait checks that first; 28 rows is the
        // size of the whole Penang result.
        assertTrue(AppDriver.waitFor(() -> list(screen) != null && rows(screen).size() == 28));
        // The footer is recomputed from the branch rows alone: 3,578.00 - 2,498.00 = 1,080.00.
        assertEquals("3,578.00 2,498.00 1,080.00 1,509.00 2,069.00", totals(screen));
        // The branch picker asked for its own first page.
        assertTrue(sent("get_rpt_branch_list").endsWith(PAGE_1));
    }

    /** The summary comes by month, and by item when the Report Type is "Item". */
    @Test
    public void salesSummaryByMonthAndByItem() {
        // By month, the summary shows 4 rows.
        Activity screen = AppDriver.openFromDrawer(home(), "Sales Summary");
        assertTrue(AppDriver.waitFor(() -> rows(screen).size() == 4));

        summarySearch(screen, "Item");
        // The Item type switches to a separate endpoint that is paged, unlike the monthly one.
        // equals checks the whole request, including the order of year, month and rptype.
        assertTrue(AppDriver.waitFor(() -> sent("get_rpt_sales_report_monthly_item").equals(
                "get_rpt_sales_report_monthly_item key=" + KEY + PAGE_1 + " year=2026 month=3 rptype=Item")));
        assertTrue(AppDriver.waitFor(() -> rows(screen).size() == 3));
        assertTrue(rows(screen).get(2), rows(screen).get(2).contains("ITM-INK"));
        assertTrue(rows(screen).get(2), rows(screen).get(2).contains("1,320.00"));
        // Amounts in the millions keep their cents, by item and by month.
        assertTrue(rows(screen).get(1), rows(screen).get(1).contains("1,234,567.89"));

        // Switching back to Monthly Sales returns to the unpaged endpoint, with no limitFr/limitTo
        // in the request.
        summarySearch(screen, "Monthly Sales");
        assertTrue(AppDriver.waitFor(() -> sent("get_rpt_sales_report_monthly").equals(
                "get_rpt_sales_report_monthly key=" + KEY + " year=2026 month=3 rptype=Monthly Sales")));
        assertTrue(AppDriver.waitFor(() -> rows(screen).size() == 1));
        assertTrue(rows(screen).get(0), rows(screen).get(0).contains("6,500.00") && rows(screen).get(0).contains("1,234,567.89"));
    }

    /** A delivery order row opens its lines (asked for by its uuid); an order with none shows no list. */
    @Test
    public void deliveryOrderRowOpensItsLines() {
        Activity orders = AppDriver.openFromDrawer(home(), "Delivery Order List");
        // The order list holds 3 rows, with DO-26002 at index 0 and DO-26003 at index 2.
        assertTrue(AppDriver.waitFor(() -> rows(orders).size() == 3));
        assertTrue(rows(orders).get(0).contains("DO-26002") && rows(orders).get(2).contains("DO-26003"));

        tapRow(orders, "DO-26001");
        // nextStarted yields the activity that the row tap started.
        Activity detail = AppDriver.nextStarted();
        assertTrue(detail instanceof DeliveryOrderDetailActivity);
        // frame runs on every poll, because the detail's list comes from a pager page that only
        // exists after layout.
        assertTrue(AppDriver.waitFor(() -> { frame(detail); return rows(detail).size() == 2; }));
        assertTrue(rows(detail).get(1), rows(detail).get(1).contains("A4 paper ream"));
        // The lines are asked for by the tapped order's uuid, not by its number.
        assertTrue(sent("get_rpt_do_listdtl").endsWith("douuid=d0a1b2c3-0001-4d01-8d01-d0d000000001"));

        tapRow(orders, "DO-26003");
        Activity empty = AppDriver.nextStarted();
        assertTrue(AppDriver.waitFor(() -> { frame(empty); return sent("get_rpt_do_listdtl").endsWith("-d0d000000003"); }));
        // An order with no lines still creates the list, but hides it with GONE.
        assertTrue(AppDriver.waitFor(() -> { frame(empty); return list(empty) != null && list(empty).getVisibility() == View.GONE; }));
    }

    /** A sales report detail row opens its item lines, asked for by its type and uuid. */
    @Test
    public void salesReportDetailRowOpensItsLines() {
        Activity sales = AppDriver.openFromDrawer(home(), "Sales Report Detail");
        assertTrue(AppDriver.waitFor(() -> rows(sales).size() == 3));
        tapRow(sales, "SR-0002");
        Activity detail = AppDriver.nextStarted();
        assertTrue(detail instanceof SalesReportDetailDetailActivity);
        assertTrue(AppDriver.waitFor(() -> { frame(detail); return rows(detail).size() == 1; }));
        assertTrue(rows(detail).get(0), rows(detail).get(0).contains("Printer ink"));
        // The request carries the row's document type, here Cash Sales, together with its uuid.
        assertTrue(sent("get_rpt_sr_dtl_list").endsWith("type=Cash Sales refuuid=5a1e5000-0002-4a02-9a02-5a1e00000002"));
    }

    /** The income statement up to a date, by months or compared by years, as many periods as asked. */
    @Test
    public void incomeStatementByMonthsAndYears() {
        Activity screen = AppDriver.openFromDrawer(home(), "Income Statement");
        assertTrue(screen instanceof IncomeStatementActivity);
        assertTrue(AppDriver.waitFor(() -> rows(screen).size() == 13));
        // The first load sends to, format and month with empty values.
        assertTrue(sent("get_rpt_incomeStatement").endsWith(" to= format= month= from_api=Y"));

        // Compare Month with 3 periods up to 2026-03-31 sends format=m month=3, which gives the
        // columns Jan, Feb and Mar 2026.
        incomeSearch(screen, "Compare Month", "3");
        assertTrue(AppDriver.waitFor(() -> sent("get_rpt_incomeStatement").endsWith(" to=2026-03-31 format=m month=3 from_api=Y")));
        assertTrue(AppDriver.waitFor(() -> rows(screen).size() == 13 && rows(screen).get(0).contains("Jan 2026")));
        // Row 0 is the header: the title with its end date, then one column per period.
        assertEquals("Income Statement to 2026-03-31 | Jan 2026 | Feb 2026 | Mar 2026", rows(screen).get(0));
        assertEquals("Total Revenue | 12,000.00 | 11,700.00 | 14,050.00", rows(screen).get(4));
        // There are 13 rows, so index 12 is the last one, Net Profit.
        assertEquals("Net Profit | 3,100.00 | 3,300.00 | 4,034.40", rows(screen).get(12));

        // Compare Year with 2 periods sends format=y and reuses the month parameter for the count,
        // which gives the columns 2025 and 2026.
        incomeSearch(screen, "Compare Year", "2");
        assertTrue(AppDriver.waitFor(() -> rows(screen).get(0).endsWith("| 2025 | 2026")));
        assertTrue(sent("get_rpt_incomeStatement").endsWith(" format=y month=2 from_api=Y"));
        assertEquals("Net Profit | 2,700.00 | 10,434.40", rows(screen).get(12));
    }

    // ---- the user's part: sign in, search form, taps ----

    /** Signs in as rhea (DEMO) and waits for the menu that the drawer is built from. */
    private static Activity home() {
        // The activity returned by signIn must be the main screen.
        Activity main = AppDriver.signIn("rhea", "rhea753", "DEMO");
        assertTrue(main instanceof MainActivity);
        // The empty-string default keeps this false until the menu has been saved to preferences.
        assertTrue(AppDriver.waitFor(() -> !AppDriver.prefs().getString(main.getString(R.string.saved_menu), "").isEmpty()));
        return main;
    }

    /** Opens the search form, picks the whole month as From/To Date and searches. */
    private static void search(Activity screen, int year, int month) {
        openSearch(screen);
        pickDate(screen, "From Date", year, month, 1);
        // lengthOfMonth gives the last day of the month, for example 31 for 2025-07 and 28 for
        // 2026-02.
        pickDate(screen, "To Date", year, month, java.time.YearMonth.of(year, month).lengthOfMonth());
        shadowOf(screen).clickMenuItem(R.id.action_search);
        // This waits only for the list to replace the form, not for the new rows; callers wait for
        // the rows separately.
        assertTrue(AppDriver.waitFor(() -> list(screen) != null));
    }

    /**
     * Picks Year 2026, Month 3 and the given Report Type, then submits.
     */
    private static void summarySearch(Activity screen, String type) {
        openSearch(screen);
        pickItem(screen, "Year", "2026");
        pickItem(screen, "Month", "3");
        pickItem(screen, "Report Type", type);
        shadowOf(screen).clickMenuItem(R.id.action_search);
        assertTrue(AppDriver.waitFor(() -> list(screen) != null));
    }

    /**
     * Fixes the To Date at 2026-03-31 and picks the format and the number of periods, then
     * submits.
     */
    private static void incomeSearch(Activity screen, String format, String periods) {
        openSearch(screen);
        pickDate(screen, "To Date", 2026, 3, 31);
        pickItem(screen, "Format", format);
        pickItem(screen, "Months/Years", periods);
        shadowOf(screen).clickMenuItem(R.id.action_search);
        assertTrue(AppDriver.waitFor(() -> list(screen) != null));
    }

    /** Taps the toolbar's search icon; the search form replaces the list. */
    private static void openSearch(Activity screen) {
        shadowOf(screen).clickMenuItem(R.id.action_search);
        assertTrue(AppDriver.waitFor(() -> screen.findViewById(R.id.search_layout) != null));
    }

    /** The search form's value button of the filter labelled so. */
    private static Button field(Activity screen, String label) {
        // Scans the direct children of the form. Each child pairs a search_parameter label with a
        // search_value button, and the first child whose label matches wins.
        ViewGroup form = screen.findViewById(R.id.search_layout);
        for (int i = 0; i < form.getChildCount(); i++) {
            View row = form.getChildAt(i);
            if (label.equals(((TextView) row.findViewById(R.id.search_parameter)).getText().toString())) {
                return row.findViewById(R.id.search_value);
            }
        }
        throw new AssertionError("no search field " + label);
    }

    private static void pickDate(Activity screen, String label, int year, int month, int day) {
        field(screen, label).performClick();
        // The one-element array lets the lambda hand back the dialog it found.
        DatePickerDialog[] dialog = new DatePickerDialog[1];
        assertTrue(AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog
                && (dialog[0] = (DatePickerDialog) ShadowDialog.getLatestDialog()).isShowing()));
        // DatePicker months count from 0, so March is passed as 2.
        dialog[0].updateDate(year, month - 1, day);
        dialog[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppDriver.waitFor(() -> !dialog[0].isShowing()));
        // The button then shows the date as yyyy-MM-dd with zero padding, for example 2026-03-01.
        assertEquals(String.format("%d-%02d-%02d", year, month, day), field(screen, label).getText().toString());
    }

    private static void pickItem(Activity screen, String label, String item) {
        field(screen, label).performClick();
        // The dialog must contain a spinner with the id dialog_spinner. Items are matched by
        // String.valueOf, and if several match, the last one stays selected.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Spinner spinner = dialog.findViewById(R.id.dialog_spinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(String.valueOf(spinner.getItemAtPosition(i)))) spinner.setSelection(i);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the click's effect reaches the button before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(item, field(screen, label).getText().toString());
    }

    /** Taps the list row that shows the text (the list is laid out first, as the screen draws it). */
    private static void tapRow(Activity screen, String text) {
        RecyclerView list = list(screen);
        // Only rows laid out as child views can be tapped, so the list is first given room for
        // every row.
        layoutWhole(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Taps the first child whose flattened text contains the given text.
            if (text(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** As a fling to the end of the list: the list comes to rest at its bottom. */
    private static void scrollToEnd(RecyclerView list) {
        layoutWhole(list);
        // A one-pixel smooth scroll, stopped at once, takes the list through a scroll and back to
        // rest after every row has been laid out.
        list.smoothScrollBy(0, 1);
        list.stopScroll();
    }

    private static void layoutWhole(RecyclerView list) {
        // The width is exactly 1080 px and the height at most 1 << 24, which is 16,777,216 px, so
        // in practice the list's full height fits and all its rows become children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1 << 24, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, list.getMeasuredWidth(), list.getMeasuredHeight());
    }

    /** Lets the window draw a frame (a pager creates its page fragments when laid out). */
    private static void frame(Activity screen) {
        // Advances the main looper by 20 ms, then measures and lays out the whole window at 1080
        // by 1920.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    // ---- what the screen shows and what the stand-in received ----

    private static RecyclerView list(Activity screen) {
        // Returns null while the search form has replaced the list.
        return screen.findViewById(android.R.id.list);
    }

    /** Every row the list holds, each bound into a fresh row view, its texts joined by " | ". */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static List<String> rows(Activity screen) {
        List<String> rows = new ArrayList<>();
        RecyclerView list = list(screen);
        // A missing list or adapter yields an empty result instead of failing.
        RecyclerView.Adapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // A new holder per position covers rows that are not on screen, and the view type is
            // taken from the adapter for that position.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(text(holder.itemView));
        }
        return rows;
    }

    /**
     * A TextView, including a Button, gives its own text. A group joins its children's non-empty
     * texts with " | ", depth first. Any other view gives "".
     */
    private static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        List<String> parts = new ArrayList<>();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String part = text(((ViewGroup) view).getChildAt(i));
                if (!part.isEmpty()) parts.add(part);
            }
        }
        return String.join(" | ", parts);
    }

    private static String totals(Activity screen) {
        StringBuilder out = new StringBuilder();
        for (int id : new int[]{R.id.sales_report_total_total, R.id.sales_report_paid_total, R.id.sales_report_balance_total,
                R.id.sales_report_cost_total, R.id.sales_report_profit_total}) {
            // Values are joined by single spaces in the fixed order total, paid, balance, cost,
            // profit.
            out.append(out.length() == 0 ? "" : " ").append(((TextView) screen.findViewById(id)).getText());
        }
        return out.toString();
    }

    /** The last request this user's key sent to the endpoint ("" if none). */
    private static String sent(String endpoint) {
        String last = "";
        for (String request : Backend.running().requests()) {
            // A later match overwrites an earlier one, so the last request in requests() order is
            // returned.
            if (request.startsWith(endpoint + " key=" + KEY)) last = request;
        }
        return last;
    }
}
