/*
 * Opens three membership screens as a signed-in employee and checks them. Each list is read as
 * pipe-joined row texts and compared both with the rows shown and with the request sent for them.
 * AppDriver.prepare runs before every test. The category test also taps a row and follows it into
 * the detail activity that the tap starts, checking that activity's single tab and the member
 * request it sends.
 */
package com.privirex.bizcloud.membership;

import static com.privirex.bizcloud.employee.EmployeeAreaDriver.open;
import static com.privirex.bizcloud.employee.EmployeeAreaDriver.page;
import static com.privirex.bizcloud.employee.EmployeeAreaDriver.request;
import static com.privirex.bizcloud.employee.EmployeeAreaDriver.rowTexts;
import static com.privirex.bizcloud.employee.EmployeeAreaDriver.rows;
import static com.privirex.bizcloud.employee.EmployeeAreaDriver.tabTitles;
import static com.privirex.bizcloud.employee.EmployeeAreaDriver.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.privirex.bizcloud.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Membership: recurrence categories and their members, affiliate models and items. */
@RunWith(RobolectricTestRunner.class)
public class MembershipTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.prepare();
    }

    /** The categories; a row opens the members of that category only. */
    @Test
    public void categoriesAndTheirMembers() {
        Activity screen = open("alice", "alice123", "Recurrence Category");
        RecyclerView list = rows(screen.getWindow().getDecorView(), 3);
        List<String> categories = rowTexts(list);
        // Index 1 is the second category row; the same row is tapped below, so the member request
        // that follows must carry that row's category uuid.
        assertEquals("Silver|Regular members|Commission|5|Login Status|Allowed|Parent Category|Gold|Total Members|2", categories.get(1));
        assertEquals(3, categories.size());

        // The tap starts a new activity rather than changing this one, so the detail is fetched
        // with nextStarted.
        tapRow(list, 1);
        Activity detail = AppDriver.nextStarted();
        assertEquals(Collections.singletonList("Member List"), tabTitles(detail));
        List<String> members = rowTexts(rows(page(detail, 0), 2));
        // The member list is filtered by the tapped category's uuid, which comes at the end of the
        // request.
        assertTrue(request("get_rpt_member_acclist").endsWith("membercat_uuid=mc-0002"));
        assertEquals(Arrays.asList("Siti Aminah|Entitled Commission|Yes|Category|Silver|Status|Active|Join Date|2025-07-01"
                + "|Membership No.|M-2001|Downline|2|Login|Allowed|Permission|Full|Introducer|Bob Lim", "Wong Kar Fai|Entitled Commission|No"
                + "|Category|Silver|Status|Active|Join Date|2026-01-15|Membership No.|M-2002|Downline|0|Login|Allowed|Permission|View"
                + "|Introducer|Siti Aminah"), members);
    }

    /** The affiliate models of the stand-in, an empty description left out. */
    @Test
    public void affiliateModels() {
        Activity screen = open("alice", "alice123", "Affiliate Model List");
        assertEquals(Arrays.asList("Three Level|Percentage|Commission paid up to three levels", "Direct Only|Fixed Amount"),
                rowTexts(rows(screen.getWindow().getDecorView(), 2)));
        // The model list asks for its first page, rows 1 to 50.
        assertTrue(request("get_rpt_affiliatelist").endsWith("limitFr=1 limitTo=50"));
    }

    /** The affiliate items, their memberships one a line. */
    @Test
    public void affiliateItems() {
        Activity screen = open("alice", "alice123", "Affiliate Item List");
        List<String> items = rowTexts(rows(screen.getWindow().getDecorView(), 2));
        // An item's memberships share one field, joined by the platform's line separator, so the
        // expected text uses System.lineSeparator instead of a fixed newline.
        assertEquals("SKU-1001|Vitamin C 500mg|Affiliate Model|Three Level|Item Category|Health|Membership|Gold"
                + System.lineSeparator() + "Silver|Serial Control|No|Inventory|Yes|Branch|Head Office", items.get(0));
        assertEquals(2, items.size());
    }
}
