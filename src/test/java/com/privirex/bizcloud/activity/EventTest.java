/*
 * Checks the event list, the event categories and the leave cards of the Activity List through
 * CrmTestBase, comparing list rows, detail texts and the backend's request log lines. Each list is
 * opened from the drawer after sign-in, searched by a date range where it has one, and read as
 * bar-joined row texts.
 */
package com.privirex.bizcloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.privirex.bizcloud.AppDriver;
import com.privirex.bizcloud.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Events and event categories from the drawer, and the leave cards of the Activity List. */
@RunWith(RobolectricTestRunner.class)
public class EventTest extends CrmTestBase {

    /** The event list, a date search, and the detail of the tapped event. */
    @Test
    public void listSearchAndDetail() {
        Activity list = open("alice", "alice123", "Event List");
        // A row lists title and status, then label and value pairs; text() skips empty views, so a
        // missing value would shift the whole string.
        assertTrue(rows(list).contains("Product Launch Briefing|Confirmed|Assigned To|Alice Tan|Customer|Acme Trading Sdn Bhd"
                + "|From|2026-11-10 09:00|To|2026-11-10 12:00|Entry By|alice"));
        String sent = search(list, "get_rpt_eventlist", () -> {
            pickDate(list, "From Date", "2026-11-20");
            pickDate(list, "To Date", "2026-11-30");
        });
        // The event search sends limitFr=1 limitTo=50 followed by the picked range and nothing
        // else.
        assertTrue(sent, sent.endsWith("limitFr=1 limitTo=50 dateFr=2026-11-20 dateTo=2026-11-30"));
        assertTrue(AppDriver.waitFor(() -> rows(list).size() == 1 && rows(list).get(0).startsWith("Quarterly Review|Tentative")));

        // Waits on tab 0 for Event Confirmation, so the details reply is bound before the texts
        // are read.
        String detail = page(tapRow(list, "Quarterly Review"), 0, "Event Confirmation");
        assertTrue(last("get_rpt_eventdtl ").endsWith("eventuuid=e7e00001-0002-4e02-9e02-000000000002"));
        assertTrue(detail, detail.startsWith("Event Category|Meeting|Customer|Bright Foods Enterprise|Date|2026-11-25"
                + "|Start Date|2026-11-25 14:00|End Date|2026-11-25 16:30|Title|Quarterly Review|Venue|Bright Foods Office"));
        // Contact Number 2 is followed directly by the next label because its value is empty and
        // text() leaves empty views out.
        assertTrue(detail, detail.contains("|Owner Confirmation|No|Reminder|Reminder by SMS|No|Reminder by Email|Yes|Contact Summary"
                + "|Contact Number 1|04-262 1188|Contact Number 2|Email Address|orders@brightfoods.example|Event Confirmation|No"));
    }

    /** The categories with their colour text. */
    @Test
    public void categories() {
        Activity categories = open("alice", "alice123", "Event Category");
        assertEquals(Arrays.asList("Meeting|#3949AB", "Training|#00897B", "Social|#F4511E"), rows(categories));
        // The category request carries nothing after the key: no paging and no dates.
        assertEquals("get_event_category key=k7f3a9c2e1d04b58", last("get_event_category "));
    }

    /** Leave cards of the caller's company with their status; a date search keeps those starting in range. */
    @Test
    public void activityListAndSearch() {
        Activity list = open("alice", "alice123", "Activity List");
        assertTrue(rows(list).contains("alice|Annual Leave|Approved|Days|2|From|2026-11-09|To|2026-11-10|Resume Work On|2026-11-11"
                + "|Applied On|2026-11-01 10:00:00"));
        // Cards of users outside the caller's company are not shown.
        assertTrue(rows(list).stream().noneMatch(r -> r.startsWith("erin|")));
        String sent = search(list, "get_rpt_list_leavehistory_list", () -> {
            pickDate(list, "From Date", "2026-12-01");
            pickDate(list, "To Date", "2026-12-31");
        });
        assertTrue(sent, sent.endsWith("dateFr=2026-12-01 dateTo=2026-12-31"));
        // Only the two cards starting in range remain, in the order checked below.
        assertTrue(AppDriver.waitFor(() -> rows(list).size() == 2));
        assertTrue(rows(list).get(0).startsWith("frank|Emergency Leave|Canceled|"));
        assertTrue(rows(list).get(1).startsWith("dave|Annual Leave|Rejected|"));
        // Each status badge keeps its own colour.
        RecyclerView shown = list.findViewById(android.R.id.list);
        // tint reads each badge's colour, which must match the colour resource of its own status.
        assertEquals(list.getColor(R.color.leave_history_status_canceled), AppDriver.tint(shown.getChildAt(0).findViewById(R.id.leave_history_status)));
        assertEquals(list.getColor(R.color.leave_history_status_rejected), AppDriver.tint(shown.getChildAt(1).findViewById(R.id.leave_history_status)));
    }
}
