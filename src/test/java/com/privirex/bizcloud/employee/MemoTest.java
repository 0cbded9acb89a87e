/*
 * Checks the memo list and its detail under Robolectric. The list's two tabs are read through
 * EmployeeAreaDriver, and a tapped row yields an intent that AppDriver.start turns into the detail
 * activity, whose texts, recipient expander, links, attachments and read box are then checked. The
 * second test follows the read tick through the backend: the response request, the RESULT_OK the
 * detail sets, and the list's reload once that result is handed back by hand with receiveResult.
 */
package com.privirex.bizcloud.employee;

import static com.privirex.bizcloud.employee.EmployeeAreaDriver.count;
import static com.privirex.bizcloud.employee.EmployeeAreaDriver.nextIntent;
import static com.privirex.bizcloud.employee.EmployeeAreaDriver.open;
import static com.privirex.bizcloud.employee.EmployeeAreaDriver.page;
import static com.privirex.bizcloud.employee.EmployeeAreaDriver.request;
import static com.privirex.bizcloud.employee.EmployeeAreaDriver.rowTexts;
import static com.privirex.bizcloud.employee.EmployeeAreaDriver.rows;
import static com.privirex.bizcloud.employee.EmployeeAreaDriver.tabTitles;
import static com.privirex.bizcloud.employee.EmployeeAreaDriver.tapRow;
import static com.privirex.bizcloud.employee.EmployeeAreaDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.privirex.bizcloud.AppDriver;
import com.privirex.bizcloud.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Info/memos: the two tabs, a memo's detail, and ticking it read. */
@RunWith(RobolectricTestRunner.class)
public class MemoTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.prepare();
    }

    /** Both tabs list the caller's memos; a row opens its recipients, text, links and attachments. */
    @Test
    public void memoTabsAndDetail() {
        Activity screen = open("alice", "alice123", "Info List");
        assertEquals(Arrays.asList("Latest Events", "Previous Events"), tabTitles(screen));
        RecyclerView latest = rows(page(screen, 0), 2);
        // Each row joins the title, date and kind with '|'; the latest tab holds two rows in this
        // order.
        assertEquals(Arrays.asList("Year-end dinner|2026-12-10|Event", "New claim policy|2026-12-02|Memo"), rowTexts(latest));
        assertEquals(Arrays.asList("Sports day|2026-10-18|Event"), rowTexts(rows(page(screen, 1), 1)));
        // Opening the second tab sends its own get_info_memo with type=previous, which is found in
        // the log as the newest match.
        assertTrue(request("get_info_memo").endsWith("type=previous"));

        // The first tab is selected again and its list looked up anew, rather than reusing the
        // earlier reference.
        tapRow(rows(page(screen, 0), 2), 0);
        // nextIntent only returns the requested intent; start builds the detail activity from it.
        Activity detail = AppDriver.start(nextIntent());
        View content = detail.findViewById(R.id.content_frame);
        // Laying out the content binds the nested lists' rows before texts walks the tree.
        EmployeeAreaDriver.layOut(content);
        String shown = String.join("|", texts(content));
        // The recipients line shows the first name and a count of the others, followed by the
        // others in full.
        assertTrue(shown, shown.contains("Year-end dinner|To|alice and 2 other(s)|bob, dave|From|HR Department|Date|2026-12-10"
                + "|Subject|Dinner on 20 Dec|All staff are invited to the year-end dinner at 7pm."));
        // The recipients card stays hidden until its expand control is clicked.
        assertEquals(View.GONE, detail.findViewById(R.id.memo_detail_to_card).getVisibility());
        detail.findViewById(R.id.memo_detail_to_expand).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.memo_detail_to_card).getVisibility());
        assertEquals(Arrays.asList("Venue", "RSVP"), texts(detail.findViewById(R.id.memo_detail_link_list)));
        assertEquals(Arrays.asList("Attachment 1", "Attachment 2"), texts(detail.findViewById(R.id.memo_detail_attachment_list)));
        // The memo opens unticked for this caller.
        assertFalse(((CheckBox) detail.findViewById(R.id.memo_detail_read)).isChecked());

        ((RecyclerView) detail.findViewById(R.id.memo_detail_attachment_list)).getChildAt(1).findViewById(R.id.memo_detail_link_description).performClick();
        // Tapping the second attachment opens its file URL with ACTION_VIEW.
        Intent view = nextIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://api.backend.example/files/map.pdf", view.getDataString());
    }

    /** Ticking read sends MEMO_RESPONSE; the list reloads, and the memo then opens ticked and locked. */
    @Test
    public void tickingReadSendsResponseAndReloads() {
        Activity screen = open("bob", "bob456", "Info List");
        tapRow(rows(page(screen, 0), 2), 0);
        Intent open = nextIntent();
        Activity detail = AppDriver.start(open);
        CheckBox read = detail.findViewById(R.id.memo_detail_read);
        // An unread memo opens with the box enabled.
        assertTrue(read.isEnabled());
        read.performClick();
        // The click disables the box at once, before any reply, so it cannot send a second
        // response.
        assertFalse(read.isEnabled());
        // The tick sends response code 1 for the memo's uuid.
        assertTrue(request("set_info_memo_response").endsWith("infouuid=info-0001 responsecode=1"));
        // RESULT_OK is set only after the response, so it is waited for.
        assertTrue(AppDriver.waitFor(() -> shadowOf(detail).getResultCode() == Activity.RESULT_OK));

        // Counts get_info_memo requests so far, so the reload shows up as exactly one more.
        long loads = count("get_info_memo");
        // Hands the detail's result to the list as if the detail had finished; the list must react
        // by loading again.
        shadowOf(screen).receiveResult(open, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        assertTrue(AppDriver.waitFor(() -> count("get_info_memo") == loads + 1));
        tapRow(rows(page(screen, 0), 2), 0);
        CheckBox again = AppDriver.start(nextIntent()).findViewById(R.id.memo_detail_read);
        // Reopened after the reload, the memo shows ticked with the box disabled.
        assertTrue(again.isChecked());
        assertFalse(again.isEnabled());
    }
}
