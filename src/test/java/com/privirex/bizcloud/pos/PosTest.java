/*
 * Signs in through AppDriver, opens POS reports, the Z report, the account list and receipts from
 * the navigation drawer, and checks both the rows shown and the requests recorded by the running
 * Backend. Rows are read by binding every adapter position into a fresh view holder and flattening
 * its texts with " | ". Checks therefore cover every item and not only the laid-out ones; onScreen
 * reads the laid-out children where the two must agree. sent returns the newest recorded request
 * of an endpoint under this sign-in's key, so a check made after a search sees the new parameters.
 * Search forms, date pickers and picker activities are driven through Robolectric shadows, with
 * results passed back by receiveResult.
 */
package com.privirex.bizcloud.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.privirex.bizcloud.AppDriver;
import com.privirex.bizcloud.MainActivity;
import com.privirex.bizcloud.R;
import com.privirex.bizcloud.ReceiptDetailActivity;
import com.privirex.bizcloud.ReceiptDetailPaymentFragment;
import com.privirex.bizcloud.ReceiptDetailReportFragment;
import com.privirex.bizcloud.helper.DeviceListActivity;
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.zj.btsdk.BluetoothService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import backend.Backend;

/** POS reports, the Z report, the account list and receipts, opened from the drawer and answered by the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PosTest {
    /**
     * Every request from this sign-in carries this key; sent matches requests on it.
     */
    private static final String KEY = "k2b7d4e9a6c1f358";
    /**
     * Paging endpoints put this first-page range right after the key; searches append their own
     * parameters after it.
     */
    private static final String PAGE_1 = " limitFr=1 limitTo=50";
    /**
     * The login branch's uuid, sent as br= by each Z report request.
     */
    private static final String HQ = "9b0a5e1d-b001-4f01-b001-b4a000000001";
    /**
     * The posuuid that each detail request for receipt R-1001 carries.
     */
    private static final String R1001 = "7ec0a000-1001-4c01-9c01-7ec000001001";

    @Before
    public void setUp() throws Exception {
        AppDriver.prepare();
    }

    /** Each report opens from its drawer entry, asks for its first rows and shows the stand-in's sums. */
    @Test
    public void everyPosReportShowsTheStandInSums() {
        // Each entry holds a drawer title, the endpoint the screen must call and one row expected
        // among the shown rows.
        String[][] screens = {
                {"Profit", "get_rpt_pos_itemsales_profit", "2026-11-05 | Sales | 176.00 | Cost | 63.00 | Service | 16.20 | Tax | 10.56 | Profit | 113.00"},
                {"Branch Item Sales", "get_rpt_pos_itemsales_bybranch",
                        "Branch | Penang Branch | Quantity | 11 | Sales | 1,531.40 | Cost | 811.00 | Service | 27.00 | Tax | 91.88 | Profit | 720.40"},
                {"Category", "get_rpt_pos_itemsales_cat",
                        "Retail | Sales | 1,199.90 | Quantity | 1 | Cost | 700.00 | Service | 0.00 | Tax | 71.99 | Profit | 499.90"},
                {"Category By Detail", "get_rpt_pos_itemsales_category", "Item Code | SVC-MASSAGE | Quantity | 2 | Sales | 270.00"
                        + " | Discount | 30.00 | Extra Discount | 0.00 | Cost | 90.00 | Service | 27.00 | Tax | 16.20 | Profit | 180.00"},
                {"Customer~~2839", "get_rpt_pos_itemsales_customer",
                        "Ravi Kumar | Sales | 286.50 | Quantity | 5 | Cost | 96.00 | Service | 27.00 | Tax | 17.19 | Profit | 190.50"},
                {"Item~~2847", "get_rpt_pos_itemsales_item",
                        "Item Code | RET-OIL | Sales | 1,199.90 | Quantity | 1 | Cost | 700.00 | Service | 0.00 | Tax | 71.99 | Profit | 499.90"},
                {"Item Sales By Type", "get_rpt_pos_itemsales_bytype", "Item Code | BEV-TEA | Sales | 14.00 | Quantity | 2"
                        + " | Before Discount | 14.00 | Discount | 0.00 | Cost | 3.00 | Profit | 11.00 | Tax | 0.84 | Service | 0.00"},
                {"Payment Type", "get_rpt_pos_itemsales_payment",
                        "E-Wallet | Sales | 293.00 | Quantity | 6 | Cost | 98.20 | Service | 27.00 | Tax | 17.58 | Profit | 194.80"},
                {"Service By", "get_rpt_pos_itemsales_srvcby",
                        "Dave Kumar | Sales | 1,531.40 | Quantity | 11 | Cost | 811.00 | Service | 27.00 | Tax | 91.88 | Profit | 720.40"},
                {"Service By Detail", "get_rpt_pos_itemsales_srvcbydtl",
                        "SVC-FACIAL | Alice Tan | Sales | 180.00 | Quantity | 1 | Cost | 60.00 | Service | 18.00 | Tax | 10.80 | Profit | 120.00"},
        };
        Activity screen = home();
        // Each report is opened from the drawer of the one before, so the screens are visited in
        // this order.
        for (String[] s : screens) {
            screen = AppDriver.openFromDrawer(screen, s[0]);
            // A copy of screen that lambdas can capture, because screen itself is reassigned in
            // the loop.
            Activity shown = screen;
            assertTrue(s[0], AppDriver.waitFor(() -> rows(shown).contains(s[2])));
            String sent = sent(s[1]);
            // The dates are empty because no search has run yet; the range part is expected only
            // when the request has one, since some endpoints do not page.
            assertTrue(sent, sent.startsWith(s[1] + " key=" + KEY + (sent.contains("limitFr") ? PAGE_1 : "") + " dateFr= dateTo="));
        }
    }

    /**
     * The reports with a totals row show it on top, then every entry (the first one too);
     * after a search the rows on screen are the new entries, none left over from the earlier list.
     */
    @Test
    public void totalsReportsShowEveryEntryAfterTheirTotals() {
        String[][] screens = {
                {"Item Sales By Type", "get_rpt_pos_itemsales_bytype", "Item Code | BAK-CROIS", "Item Code | RET-OIL"},
                {"Branch Item Sales", "get_rpt_pos_itemsales_bybranch", "Branch | Head Office", "Branch | Penang Branch"},
                {"Category By Detail", "get_rpt_pos_itemsales_category", "Item Code | BAK-CROIS", "Item Code | RET-OIL"},
        };
        Activity screen = home();
        for (String[] s : screens) {
            screen = AppDriver.openFromDrawer(screen, s[0]);
            Activity shown = screen;
            // More than two rows guarantees a totals row and at least two entries before indexes 0
            // and 1 are read.
            assertTrue(s[0], AppDriver.waitFor(() -> rows(shown).size() > 2));
            assertTrue(rows(shown).get(0), rows(shown).get(0).contains("Total Sales | 1,959.90"));
            assertTrue(rows(shown).get(1), rows(shown).get(1).contains(s[2]));
            // The row count before the search; waiting for it to change below tells the search
            // reply has been applied.
            int before = rows(shown).size();
            // Lays the old list out so row views exist before the search; the later onScreen check
            // then proves these views were replaced and not left showing old rows.
            layoutWhole(list(shown));

            openSearch(shown);
            pickDate(shown, "From Date", 2026, 10, 1);
            pickDate(shown, "To Date", 2026, 10, 31);
            shadowOf(shown).clickMenuItem(R.id.action_search);
            // Back on the list (the reply is not yet handled): it shows the rows it has.
            ((AppCompatActivity) shown).getSupportFragmentManager().executePendingTransactions();
            layoutWhole(list(shown));
            assertTrue(AppDriver.waitFor(() -> rows(shown).size() != before));
            assertTrue(sent(s[1]).endsWith(" dateFr=2026-10-01 dateTo=2026-10-31"));
            layoutWhole(list(shown));
            // The laid-out rows must equal the adapter's rows, so no view bound to the earlier
            // list survives the new data.
            assertEquals(rows(shown), onScreen(list(shown)));
            List<String> october = rows(shown);
            assertTrue(october.get(0), october.get(0).contains("Total Sales | 1,244.90"));
            // The last row must belong to the last entry of the searched period.
            assertTrue(october.get(october.size() - 1), october.get(october.size() - 1).startsWith(s[3]));
        }
    }

    /** Searches by a branch or an employee picked from their lists send its id and sum its sales. */
    @Test
    public void searchesByPickedBranchAndEmployee() {
        Activity payments = AppDriver.openFromDrawer(home(), "Payment Type");
        // The search only starts once the first reply has filled the list.
        assertTrue(AppDriver.waitFor(() -> rows(payments).size() == 3));
        openSearch(payments);
        pickDate(payments, "From Date", 2026, 10, 1);
        pickDate(payments, "To Date", 2026, 11, 30);
        pick(payments, "Branch", "Penang Branch");
        shadowOf(payments).clickMenuItem(R.id.action_search);
        // A picked branch is sent as branchuuid after the dates, using the uuid of the picked row
        // and not its name.
        assertTrue(AppDriver.waitFor(() -> sent("get_rpt_pos_itemsales_payment").endsWith(
                PAGE_1 + " dateFr=2026-10-01 dateTo=2026-11-30 branchuuid=9b0a5e1d-b001-4f01-b001-b4a000000002")));
        // The list is null while the search form is shown, so it is checked for null first.
        assertTrue(AppDriver.waitFor(() -> list(payments) != null && rows(payments).size() == 2));
        assertEquals(Arrays.asList(
                "Cash | Sales | 1,244.90 | Quantity | 6 | Cost | 715.00 | Service | 0.00 | Tax | 74.69 | Profit | 529.90",
                "E-Wallet | Sales | 286.50 | Quantity | 5 | Cost | 96.00 | Service | 27.00 | Tax | 17.19 | Profit | 190.50"), rows(payments));

        Activity staff = AppDriver.openFromDrawer(payments, "Service By Detail");
        assertTrue(AppDriver.waitFor(() -> rows(staff).size() == 10));
        openSearch(staff);
        pickDate(staff, "From Date", 2026, 10, 1);
        pickDate(staff, "To Date", 2026, 11, 30);
        pick(staff, "Employee", "Dave Kumar");
        shadowOf(staff).clickMenuItem(R.id.action_search);
        // A picked employee is sent as a numeric userid after the dates.
        assertTrue(AppDriver.waitFor(() -> sent("get_rpt_pos_itemsales_srvcbydtl").endsWith(
                PAGE_1 + " dateFr=2026-10-01 dateTo=2026-11-30 userid=103")));
        assertTrue(AppDriver.waitFor(() -> list(staff) != null && rows(staff).size() == 4));
        assertEquals("RET-OIL | Dave Kumar | Sales | 1,199.90 | Quantity | 1 | Cost | 700.00 | Service | 0.00 | Tax | 71.99 | Profit | 499.90",
                rows(staff).get(2));
        // The employee picker loaded its list with the first page of this endpoint.
        assertTrue(sent("get_rpt_admin").endsWith(PAGE_1));
    }

    /** The Z report of the login branch, this month on open; From/To picked, Submit runs its four requests again. */
    @Test
    public void zReportForTheMonthAndForPickedDates() {
        Activity screen = AppDriver.openFromDrawer(home(), "Z Report");
        // The progress bar going away plus more than 40 rows shows that all four replies have been
        // drawn.
        assertTrue(AppDriver.waitFor(() -> screen.findViewById(R.id.progress_bar).getVisibility() == View.GONE
                && rows(screen).size() > 40));
        // On open the range is the current calendar month, taken from the clock, with the login
        // branch.
        String range = " fr=" + monthStart() + " to=" + monthEnd() + " br=" + HQ;
        // All four endpoints must have been sent with exactly the same range and branch.
        for (String endpoint : new String[]{"get_z_report", "get_z_report_receipt_sales", "get_z_report_payment", "get_z_report_others"}) {
            assertEquals(endpoint + " key=" + KEY + range, sent(endpoint));
        }
        assertEquals(Arrays.asList("Parameters", "From | " + monthStart(), "To | " + monthEnd(), "Item Categories", "Bakery | 1 | 6.50",
                "Beverages | 2 | 18.00", "Total Item Sales | 3 | 24.50", "", "Receipt Sales | 2 | 25.97"), rows(screen).subList(0, 9));
        // Coming back to the screen asks for no second report.
        int asked = Collections.frequency(Backend.running().requests(), sent("get_z_report"));
        AppDriver.comeBack(screen);
        assertTrue(AppDriver.waitFor(() -> screen.findViewById(R.id.progress_bar).getVisibility() == View.GONE));
        assertEquals(asked, Collections.frequency(Backend.running().requests(), sent("get_z_report")));

        // Row 1 holds From and row 2 holds To; both are picked before Submit.
        pickZDate(screen, 1, 2026, 11, 1);
        pickZDate(screen, 2, 2026, 11, 30);
        shadowOf(screen).clickMenuItem(R.id.action_submit);
        // get_z_report_others is the last of the four endpoints in the list above; waiting for it
        // with the new dates and for the hidden progress bar means the new report is drawn.
        assertTrue(AppDriver.waitFor(() -> sent("get_z_report_others").endsWith(" fr=2026-11-01 to=2026-11-30 br=" + HQ)
                && screen.findViewById(R.id.progress_bar).getVisibility() == View.GONE));
        List<String> z = rows(screen);
        assertEquals(Arrays.asList("Parameters", "From | 2026-11-01", "To | 2026-11-30", "Item Categories", "Bakery | 2 | 12.00",
                "Beverages | 6 | 50.00", "Services | 2 | 342.00", "Total Item Sales | 10 | 404.00", "", "Receipt Sales | 3 | 462.44", "",
                "Cash | 2 | 259.68", "Credit Card | 1 | 202.76", "Total Collected | 462.44"), z.subList(0, 14));
        // These rows are checked for presence only, since their positions depend on how many rows
        // the earlier sections have.
        for (String row : new String[]{"Total Service Tax | 34.20", "Cash In Drawer | 259.68", "Net Sales | 404.00",
                "+ Total Item Discount | 19.00", "+ Total Tax | 24.24", "+ Total Service Charge | 34.20", "Gross Sales | 481.44",
                "Total No. Receipt | 3", "First Receipt No. | R-1101", "Last Receipt No. | R-1104", "Total Uncollected | 35.00",
                "Rounding | 0.01", "Refund Total | X 1 | 7.42", "Void Items | X 2 | 11.66", "Void Tax | X 1 | 9.72",
                "Void Receipt | X 1 | 28.62", "Total Cash Out | 20.00", "Total Cash In | 50.00", "Change | 9.10", "Float Balance | 200.00"}) {
            assertTrue(row, z.contains(row));
        }
    }

    /** The chart of accounts, numbered; scrolled to the end it loads and appends the next page. */
    @Test
    public void accountListPagesOnScroll() {
        Activity screen = AppDriver.openFromDrawer(home(), "Account List");
        // The first page holds exactly 50 rows.
        assertTrue(AppDriver.waitFor(() -> rows(screen).size() == 50));
        assertTrue(sent("get_rpt_acclist").endsWith(PAGE_1));
        scrollToEnd(list(screen));
        // The next page asks for rows 51 to 100, and 5 come back, so 50 + 5 = 55.
        assertTrue(AppDriver.waitFor(() -> rows(screen).size() == 55));
        assertTrue(sent("get_rpt_acclist").endsWith(" limitFr=51 limitTo=100"));
        // Index 50 is the 51st row, and its number is shown as "51.".
        assertEquals("51. | 5330-000 | Printing and stationery | Parent Code | 5000-000 | Account Type | Expense | Group | Account",
                rows(screen).get(50));
    }

    /** Receipts by date; a row opens its items with their totals, its payments and the receipt. */
    @Test
    public void receiptListSearchAndDetailTabs() {
        Activity receipts = AppDriver.openFromDrawer(home(), "Receipt List");
        // Without a search the list shows five receipts; the month search below narrows it to one.
        assertTrue(AppDriver.waitFor(() -> rows(receipts).size() == 5));
        assertEquals("R-1001 | 08-10-2026 [11:40AM] | Person In Charge | Dave Kumar | Customer | Mei Ling | Branch | Penang Branch"
                + " | Payment Type | Credit Card, Cash | Void | No | Paid | 1,319.60 | Sales | 1,244.90", rows(receipts).get(0));
        search(receipts, 2026, 10);
        assertTrue(AppDriver.waitFor(() -> sent("get_rpt_receiptlist").endsWith(PAGE_1 + " dateFr=2026-10-01 dateTo=2026-10-31")));
        assertTrue(AppDriver.waitFor(() -> rows(receipts).size() == 1));

        tapRow(receipts, "R-1001");
        Activity detail = AppDriver.nextStarted();
        assertTrue(detail instanceof ReceiptDetailActivity);
        // frame runs on each poll because the pager only creates its page fragments once it has
        // been laid out.
        assertTrue(AppDriver.waitFor(() -> { frame(detail); return rows(detail).size() == 2; }));
        assertTrue(rows(detail).get(1), rows(detail).get(1).startsWith("RET-OIL | Argan oil set | Quantity | 1 | Unit Price | 1,249.90"));
        assertTrue(rows(detail).get(1), rows(detail).get(1).endsWith("Tax Rate | 6.00% | Tax | 71.99 | Subtotal | 1,271.89"));
        // The total comes to the nearest 0.05: 47.70 + 1,271.89 = 1,319.59, rounded up by 0.01.
        assertEquals("Total Before Rounding | 1,319.59", text(detail.findViewById(R.id.receipt_detail_after_rounding_adjustment)));
        assertEquals("Rounding Adjustment | 0.01", text(detail.findViewById(R.id.receipt_detail_rounding_adjustment)));
        assertEquals("Total | 1,319.60", text(detail.findViewById(R.id.receipt_detail_total)));
        // Each detail endpoint is sent the key and the receipt's posuuid and nothing else.
        for (String endpoint : new String[]{"get_rpt_posdetail", "get_pospayment", "get_posdetail_ext"}) {
            assertEquals(endpoint + " key=" + KEY + " posuuid=" + R1001, sent(endpoint));
        }

        ViewPager2 pager = detail.findViewById(R.id.detail_pager);
        // Page 1 is the payments tab; setting it without animation switches at once.
        pager.setCurrentItem(1, false);
        assertTrue(AppDriver.waitFor(() -> { frame(detail); return rows(detail).size() == 2; }));
        assertTrue(rows(detail).get(0), rows(detail).get(0).contains("Paid Amount | 1,000.00 | Tendered Amount | 1,000.00 | Description | Visa 4242"));
        assertEquals("get_pos_payment_hist_by_posuuid key=" + KEY + " posuuid=" + R1001, sent("get_pos_payment_hist_by_posuuid"));
        // Payments of 1,000 or more are summed too.
        assertEquals("Total Paid | 1,319.60", text(detail.findViewById(R.id.receipt_detail_payment_paid_amount_total)));
        assertEquals("Total Tendered | 1,320.00", text(detail.findViewById(R.id.receipt_detail_payment_tendered_amount_total)));

        // The first rows take their names from the lookups that have come in by then, which the
        // history's reply may overtake; Insert By is checked once the rows are rebuilt below.
        // The payment types' reply again, after the employees' one; the rows are rebuilt on resume.
        int asked = Collections.frequency(Backend.running().requests(), sent("get_pos_payment_type"));
        for (Fragment page : ((AppCompatActivity) detail).getSupportFragmentManager().getFragments()) {
            if (page instanceof ReceiptDetailPaymentFragment) {
                // A new ServerActionHelper bound to the payment fragment sends the payment type
                // request again.
                new ServerActionHelper(detail, (ReceiptDetailPaymentFragment) page).getAction(ServerActionHelper.ServerAction.PAYMENT_TYPE);
            }
        }
        assertTrue(AppDriver.waitFor(() -> Collections.frequency(Backend.running().requests(), sent("get_pos_payment_type")) > asked));
        // settle lets the reply be handled before comeBack triggers the rebuild on resume.
        AppDriver.settle();
        AppDriver.comeBack(detail);
        AppDriver.settle();
        frame(detail);
        assertTrue(rows(detail).toString(), rows(detail).get(0).contains("Credit Card") && rows(detail).get(0).contains("Insert By | dave")
                && rows(detail).get(1).contains("Insert By | dave"));
    }

    /** The receipt tab connects to a paired printer picked in DeviceListActivity and prints the receipt to it. */
    @Test
    public void receiptPrintsOnAPairedPrinter() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The shadow adapter is switched on, holds one bonded printer, and the connect permission
        // is granted, so the device list has one entry to offer.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:CC");
        shadowOf(printer).setName("Printer 58mm");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);

        Activity receipts = AppDriver.openFromDrawer(home(), "Receipt List");
        assertTrue(AppDriver.waitFor(() -> rows(receipts).size() == 5));
        tapRow(receipts, "R-1001");
        Activity detail = AppDriver.nextStarted();
        ((ViewPager2) detail.findViewById(R.id.detail_pager)).setCurrentItem(2, false);
        // The WebView must be laid out and have loaded its data, because printing later uses its
        // measured width.
        assertTrue(AppDriver.waitFor(() -> { frame(detail); WebView shown = detail.findViewById(R.id.web_view);
            return shown != null && shown.getMeasuredWidth() > 0 && shadowOf(shown).getLastLoadData() != null; }));
        WebView page = detail.findViewById(R.id.web_view);
        assertTrue(shadowOf(page).getLastLoadData().data.contains("R-1001"));
        assertEquals("get_pos_receipt80mm_ireport key=" + KEY + " posuuid=" + R1001, sent("get_pos_receipt80mm_ireport"));

        // Connect starts the device list for a result; Robolectric only records that intent, so
        // the test starts the activity itself with AppDriver.start.
        detail.findViewById(R.id.receipt_report_connect).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(detail).getNextStartedActivityForResult();
        Activity devices = AppDriver.start(pick.intent);
        assertTrue(devices instanceof DeviceListActivity);
        ListView list = devices.findViewById(android.R.id.list);
        // Each entry shows the device name, a newline, then its address.
        assertEquals("Printer 58mm\n00:11:22:AA:BB:CC", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        assertTrue(devices.isFinishing());
        // The picker's result code and intent are handed back to the detail activity, which then
        // connects.
        shadowOf(detail).receiveResult(pick.intent, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());
        assertEquals("Connected to paired device successful", ShadowToast.getTextOfLatestToast());

        // Robolectric's WebView has no engine to lay the page out: it gets the size a device's would give it.
        page.setRight(page.getMeasuredWidth());
        page.setBottom(1000);
        detail.findViewById(R.id.receipt_report_print).performClick();
        byte[] printed = printerOf(detail).getWrittenBytes();
        // The printed height is the 1000 pixel bottom set above plus 200; as a low byte and a high
        // byte, 1200 gives 1200 % 256 = 176 and 1200 / 256 = 4.
        int height = 1000 + 200;
        assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0, 63, 0, (byte) (height % 256), (byte) (height / 256)},
                Arrays.copyOf(printed, 8));
        // After the 8 header bytes come 63 bytes for each of the 1200 lines, 8 + 63 × 1200 =
        // 75,608 bytes in all.
        assertEquals(8 + 63 * height, printed.length);
    }

    // ---- the user's part: sign in, search form, pickers, taps ----

    /** Signs in as pia (DEMO, first location: Head Office) and waits for the menu that the drawer is built from. */
    private static Activity home() {
        Activity main = AppDriver.signIn("pia", "pia864", "DEMO");
        assertTrue(main instanceof MainActivity);
        // The drawer is built from the saved menu, so an empty preference means the drawer cannot
        // open any screen yet.
        assertTrue(AppDriver.waitFor(() -> !AppDriver.prefs().getString(main.getString(R.string.saved_menu), "").isEmpty()));
        return main;
    }

    private static String monthStart() {
        // Dates are ISO yyyy-MM-dd, the form the Z report sends and shows.
        return YearMonth.now().atDay(1).toString();
    }

    private static String monthEnd() {
        // atEndOfMonth gives the month's real last day, whether that is 28, 29, 30 or 31.
        return YearMonth.now().atEndOfMonth().toString();
    }

    private static void search(Activity screen, int year, int month) {
        openSearch(screen);
        pickDate(screen, "From Date", year, month, 1);
        // lengthOfMonth makes To the month's last day, for example 30 for a 30-day month.
        pickDate(screen, "To Date", year, month, YearMonth.of(year, month).lengthOfMonth());
        shadowOf(screen).clickMenuItem(R.id.action_search);
        // After searching the form closes, and list is null until the list is back.
        assertTrue(AppDriver.waitFor(() -> list(screen) != null));
    }

    private static void openSearch(Activity screen) {
        // The same search menu item first opens the form; pressed again after filling the form, it
        // runs the search.
        shadowOf(screen).clickMenuItem(R.id.action_search);
        assertTrue(AppDriver.waitFor(() -> screen.findViewById(R.id.search_layout) != null));
    }

    /**
     * Finds the form row whose label equals the text exactly and returns its value button, or
     * fails the test if no label matches.
     */
    private static Button field(Activity screen, String label) {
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
        // A one-element array, so the polling lambda can store the dialog it finds.
        DatePickerDialog[] dialog = new DatePickerDialog[1];
        assertTrue(AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog
                && (dialog[0] = (DatePickerDialog) ShadowDialog.getLatestDialog()).isShowing()));
        // The picker counts months from zero, so month 11 is passed as 10.
        dialog[0].updateDate(year, month - 1, day);
        dialog[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for the dialog to close ensures the date has been applied to the field.
        assertTrue(AppDriver.waitFor(() -> !dialog[0].isShowing()));
    }

    /** Taps a search field that opens a picker list (branches, employees) and picks the row that shows the text. */
    private static void pick(Activity screen, String label, String text) {
        field(screen, label).performClick();
        // Tapping the field starts the picker activity for a result; Robolectric only records the
        // intent, so the picker is started by hand.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        Activity picker = AppDriver.start(pick.intent);
        assertTrue(AppDriver.waitFor(() -> rows(picker).stream().anyMatch(r -> r.contains(text))));
        tapRow(picker, text);
        // Tapping a row must finish the picker; its result is then handed back as if the system
        // delivered it.
        assertTrue(picker.isFinishing());
        shadowOf(screen).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(text, field(screen, label).getText().toString());
    }

    /** Taps the Z report's From (row 1) or To (row 2) and picks the day in its date picker. */
    private static void pickZDate(Activity screen, int row, int year, int month, int day) {
        RecyclerView list = list(screen);
        // Laying out the list ensures the row view at this index exists before it is clicked.
        layoutWhole(list);
        list.getChildAt(row).performClick();
        // Idling the main looper lets the date picker fragment be shown, so it can be found by its
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        com.wdullaer.materialdatetimepicker.date.DatePickerDialog picker = (com.wdullaer.materialdatetimepicker.date.DatePickerDialog)
                ((AppCompatActivity) screen).getSupportFragmentManager().findFragmentByTag("ZReportDatePicker");
        // The month is zero-based here too.
        picker.onDayOfMonthSelected(year, month - 1, day);
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // %02d pads month and day to two digits, so month 3 and day 7 show as 03 and 07.
        assertEquals(String.format("%d-%02d-%02d", year, month, day), ((TextView) onScreenRow(list, row, R.id.pos_z_report_value)).getText());
    }

    private static View onScreenRow(RecyclerView list, int row, int id) {
        // Laid out again because picking a date rebinds the row.
        layoutWhole(list);
        return list.getChildAt(row).findViewById(id);
    }

    /**
     * Only laid-out children are searched; layoutWhole lays out every row first, so any row of the
     * list can be found.
     */
    private static void tapRow(Activity screen, String text) {
        RecyclerView list = list(screen);
        layoutWhole(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static void scrollToEnd(RecyclerView list) {
        // With every row laid out the list is already at its end; the one-pixel scroll gives its
        // scroll handling a movement to react to, and stopScroll ends the animation.
        layoutWhole(list);
        list.smoothScrollBy(0, 1);
        list.stopScroll();
    }

    private static void layoutWhole(RecyclerView list) {
        // A fixed 1080 pixel width and an AT_MOST height of 1 << 24 (16,777,216) pixels let the
        // list grow to fit every row instead of a screen's worth.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1 << 24, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, list.getMeasuredWidth(), list.getMeasuredHeight());
    }

    /** Lets the window draw a frame (a pager creates its page fragments when laid out). */
    private static void frame(Activity screen) {
        // Idling for 20 ms lets posted frame work run before the whole window is measured and laid
        // out at 1080 × 1920.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    // ---- what the screen shows and what the stand-in received ----

    /** The shown list: the page's list in a pager, else the screen's. */
    private static RecyclerView list(Activity screen) {
        ViewPager2 pager = screen.findViewById(R.id.detail_pager);
        // Only the detail screens have a pager; other screens have one list with the standard list
        // id.
        if (pager == null) return screen.findViewById(android.R.id.list);
        for (Fragment page : ((AppCompatActivity) screen).getSupportFragmentManager().getFragments()) {
            // The shown page is the first fragment whose view is visible; null is returned while
            // no page has been drawn yet.
            if (page.getView() != null && page.getView().isShown()) return page.getView().findViewById(android.R.id.list);
        }
        return null;
    }

    /** Every row the list holds, each bound into a fresh row view, its texts joined by " | ". */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static List<String> rows(Activity screen) {
        List<String> rows = new ArrayList<>();
        RecyclerView list = list(screen);
        // A missing list or adapter yields no rows, so callers polling with waitFor just try
        // again.
        RecyclerView.Adapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // A fresh holder for each position reads every item, including those not laid out; raw
            // types are used because the adapter's holder type is not known here.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(text(holder.itemView));
        }
        return rows;
    }

    /** The rows as the list itself shows them (its laid-out row views). */
    private static List<String> onScreen(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(text(list.getChildAt(i)));
        return rows;
    }

    private static String text(View view) {
        // A TextView yields its own text, even when empty; any other view that is not a group
        // yields an empty string.
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        List<String> parts = new ArrayList<>();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String part = text(((ViewGroup) view).getChildAt(i));
                // Empty parts are skipped, so an empty child adds no extra separator.
                if (!part.isEmpty()) parts.add(part);
            }
        }
        return String.join(" | ", parts);
    }

    /** The printer stand-in that the receipt tab writes to. */
    private static BluetoothService printerOf(Activity detail) throws Exception {
        for (Fragment page : ((AppCompatActivity) detail).getSupportFragmentManager().getFragments()) {
            if (page instanceof ReceiptDetailReportFragment) {
                // The receipt fragment keeps its printer service in a private field, which is read
                // by reflection.
                Field service = ReceiptDetailReportFragment.class.getDeclaredField("mService");
                service.setAccessible(true);
                return (BluetoothService) service.get(page);
            }
        }
        throw new AssertionError("no receipt tab");
    }

    /** The last request this user's key sent to the endpoint ("" if none). */
    private static String sent(String endpoint) {
        // Each matching request overwrites the last, so the newest one wins; an empty result makes
        // the callers' startsWith and endsWith checks fail.
        String last = "";
        for (String request : Backend.running().requests()) {
            if (request.startsWith(endpoint + " key=" + KEY)) last = request;
        }
        return last;
    }
}
