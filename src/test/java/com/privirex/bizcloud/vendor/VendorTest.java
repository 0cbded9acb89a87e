/*
 * Robolectric tests of the vendor list and detail screens, built on the employee-area driver's
 * helpers. The first test waits for 50 rows, scrolls the list to its end, and checks that exactly
 * one request for rows 51 to 100 went out. It also checks that the added rows follow the first
 * page in order. The second test opens the first row's detail and compares the row texts of each
 * of its three tab pages, written with "|" between cells.
 */
package com.privirex.bizcloud.vendor;

import static com.privirex.bizcloud.employee.EmployeeAreaDriver.count;
import static com.privirex.bizcloud.employee.EmployeeAreaDriver.open;
import static com.privirex.bizcloud.employee.EmployeeAreaDriver.page;
import static com.privirex.bizcloud.employee.EmployeeAreaDriver.request;
import static com.privirex.bizcloud.employee.EmployeeAreaDriver.rowTexts;
import static com.privirex.bizcloud.employee.EmployeeAreaDriver.rows;
import static com.privirex.bizcloud.employee.EmployeeAreaDriver.tabTitles;
import static com.privirex.bizcloud.employee.EmployeeAreaDriver.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.privirex.bizcloud.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Vendors: the list paging on scroll, a vendor's detail tabs. */
@RunWith(RobolectricTestRunner.class)
public class VendorTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.prepare();
    }

    /** Scrolled to its end, the list asks for rows 51-100 and shows them after the first 50, in order. */
    @Test
    public void vendorListPagesOnScroll() {
        Activity screen = open("alice", "alice123", "Vendors List");
        RecyclerView list = rows(screen.getWindow().getDecorView(), 50);
        // The first request covers rows 1 to 50.
        assertTrue(request("get_rpt_vendorlist").endsWith("limitFr=1 limitTo=50"));
        assertEquals(50, list.getAdapter().getItemCount());

        // Back to the screen's own height, then a fling to the last row.
        list.requestLayout();
        // Idles the main looper for 100 ms so the relayout runs before canScrollVertically is
        // asked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The list must be able to scroll down, or the scroll below could not reach its end.
        assertTrue(list.canScrollVertically(1));
        // Counts earlier second-page requests, so the check below measures only the one this
        // scroll sends.
        long pages = count("get_rpt_vendorlist key=k7f3a9c2e1d04b58 limitFr=51 limitTo=100");
        // Position 49 is the 50th and last loaded row.
        list.smoothScrollToPosition(49);
        assertTrue(AppDriver.waitFor(() -> {
            // Each poll advances the main looper 50 ms, so the smooth scroll and the reply's
            // handling move forward.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // 55 rows means the first page's 50 plus 5 more, so the second page returns fewer rows
            // than asked.
            return list.getAdapter().getItemCount() == 55;
        }));
        // Exactly one more second-page request, so reaching the end does not send it twice.
        assertEquals(pages + 1, count("get_rpt_vendorlist key=k7f3a9c2e1d04b58 limitFr=51 limitTo=100"));
        List<String> vendors = rowTexts(list);
        for (int i = 0; i < 55; i++) {
            // %02d and %03d pad i + 1 to two and three digits, so index 9 must start with "Vendor
            // 10 Supplies|V010|".
            assertTrue(i + ": " + vendors.get(i), vendors.get(i).startsWith(String.format("Vendor %02d Supplies|V%03d|", i + 1, i + 1)));
        }
    }

    /** A row opens its information, address and supplied items. */
    @Test
    public void vendorDetailTabs() {
        Activity screen = open("bob", "bob456", "Vendors List");
        tapRow(rows(screen.getWindow().getDecorView(), 50), 0);
        Activity detail = AppDriver.nextStarted();
        // One tab each for information, address and supplied items.
        assertEquals(3, tabTitles(detail).size());
        List<String> information = rowTexts(rows(page(detail, 0), 23));
        // The detail request ends with the first vendor's uuid.
        assertTrue(request("get_rpt_vendorlistdtl").endsWith("venduuid=vd-0001"));
        assertTrue(information.toString(), information.containsAll(Arrays.asList("Company Name|Vendor 01 Supplies", "Name|Contact 01",
                "Email|sales@vendor01.example", "Approved|Yes", "No Return Accepted|No", "Vendor Code|V001")));
        List<String> address = rowTexts(rows(page(detail, 1), 21));
        assertTrue(address.toString(), address.containsAll(Arrays.asList("Address 1|Lot 1, Jalan Industri", "City|Penang")));
        // The second item has no middle cell, so its text has two parts where the first has three.
        assertEquals(Arrays.asList("SKU-1001|Vitamin C 500mg|MYR 12.50", "SKU-3003|MYR 3.00"), rowTexts(rows(page(detail, 2), 2)));
    }
}
