/*
 * Robolectric tests for the task screens: the list with a date search, the detail, and the edit
 * form opened from the detail menu. The edit test changes the subject and end date and saves
 * through the action_set_filter menu item. It then checks that update_crm_task carries the stored
 * values that were not touched, for one task without a related record and one with a related case.
 * editTask waits until the edit table has built all its rows, and field finds a row by the text of
 * its label.
 */
package com.privirex.bizcloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.privirex.bizcloud.AppDriver;
import com.privirex.bizcloud.R;
import com.privirex.bizcloud.TaskEditActivity;
import com.privirex.bizcloud.helper.FormButtonView;
import com.privirex.bizcloud.helper.FormEditView;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Tasks from the drawer: list and date search, detail, and the edit form opened from the detail. */
@RunWith(RobolectricTestRunner.class)
public class TaskTest extends CrmTestBase {

    /** The task list, a date search and the detail of the tapped task. */
    @Test
    public void listSearchAndDetail() {
        Activity list = open("alice", "alice123", "Task List");
        // The Related To value covers two lines, joined with the platform line separator, so the
        // expected row uses System.lineSeparator().
        assertTrue(rows(list).contains("Call back about printer|In Progress|Related To|Case(CASE-0001)" + System.lineSeparator()
                + "Printer not responding|Reminder|2026-11-04 09:00|Date|2026-11-04|Due Date|2026-11-06|Priority|High"
                + "|Customer|Acme Trading Sdn Bhd|Branch|Head Office|Entry By|alice|Assigned To|Bob Lim"));
        String sent = search(list, "get_rpt_tasklist", () -> {
            pickDate(list, "From Date", "2026-12-01");
            pickDate(list, "To Date", "2026-12-31");
        });
        // The date search asks for the first page of 50 rows and passes both days as typed.
        assertTrue(sent, sent.endsWith("limitFr=1 limitTo=50 dateFr=2026-12-01 dateTo=2026-12-31"));
        // Only the task dated in December matches the range.
        assertTrue(AppDriver.waitFor(() -> rows(list).size() == 1 && rows(list).get(0).startsWith("Inspect returned drill|Completed|")));

        String detail = page(tapRow(list, "Inspect returned drill"), 0, "Email Address");
        // The detail is requested by the task's tskuuid.
        assertTrue(last("get_rpt_taskdtl ").endsWith("tskuuid=7a5c0001-0003-4a03-9a03-000000000003"));
        // The Related To value combines the type, the case number and the case subject with " - ".
        assertTrue(detail, detail.startsWith("Task|Subject|Inspect returned drill|Task Date|2026-12-03|Start Date|2026-12-03 11:00"
                + "|End Date|2026-12-03 12:00|Calendar Display|Yes|Due Date|2026-12-10|Related To|Case - CASE-0003 - Warranty claim for drill"
                + "|Customer|Cosmo Hardware|Task Type|Call|Mileage|12|Description|Check the motor windings"));
        assertTrue(detail, detail.contains("|Status|Completed|Priority|Low|Reminder|"));
    }

    /**
     * The edit form opened from the detail sends UPDATE_TASK with the stored dates it was not
     * asked to change, a picked date and time, and Related To left blank as well as set.
     */
    @Test
    public void editFromDetailWithAndWithoutRelatedTo() {
        Activity list = open("bob", "bob456", "Task List");
        Activity edit = editTask(list, "Send revised quotation");
        ((FormEditView) field(edit, "Subject").findViewById(R.id.edit_string)).setValue("Send revised quotation v2");
        // Picking the day of Task End Date opens a time picker next, found by tag below.
        pickDate(field(edit, "Task End Date").findViewById(R.id.entry_field_button), "2026-11-22");
        TimePickerDialog time = (TimePickerDialog) ((TaskEditActivity) edit).getSupportFragmentManager().findFragmentByTag("SessionDetailDatePicker");
        ((RadialPickerLayout) time.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_time_picker)).setTime(new Timepoint(16, 45));
        time.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        AppDriver.settle();
        assertEquals("2026-11-22 16:45", ((FormButtonView) field(edit, "Task End Date").findViewById(R.id.edit_button)).getValue().toString());
        // This menu item saves the form.
        shadowOf(edit).clickMenuItem(R.id.action_set_filter);

        // The update is picked out by the new subject.
        Map<String, String> update = sent("update_crm_task ", "Send revised quotation v2");
        assertEquals("7a5c0001-0002-4a02-9a02-000000000002", update.get("crm_mycall_detail_uuid"));
        // Task date and start date are the stored values, and rtDate carries the stored due date.
        assertEquals("2026-11-21|2026-11-21 14:00|2026-11-22 16:45|2026-11-28", String.join("|", update.get("task_date"),
                update.get("start_date"), update.get("end_date"), update.get("rtDate")));
        // The type stays Case, but rtt and rtt_uuid are sent empty when no related record is set.
        assertEquals("Case||", String.join("|", update.get("related_to_type"), update.get("rtt"), update.get("rtt_uuid")));
        // The stored customer, status and priority are kept; updated_by is the signed-in user's
        // id.
        assertEquals("c0a1b2c3-0002-4c02-8c02-c0c000000002|Not Started|Medium|102", String.join("|", update.get("customer_uuid"),
                update.get("status"), update.get("priority"), update.get("updated_by")));
        Activity again = AppDriver.nextStarted();
        assertEquals("Task is updated", ShadowToast.getTextOfLatestToast());
        // The list is started again after the save and shows the new subject.
        assertTrue(AppDriver.waitFor(() -> rows(again).stream().anyMatch(r -> r.startsWith("Send revised quotation v2|Not Started|"))));

        edit = editTask(again, "Call back about printer");
        shadowOf(edit).clickMenuItem(R.id.action_set_filter);
        // Saved without changes, this task is found by its uuid.
        update = sent("update_crm_task ", "7a5c0001-0001-4a01-9a01-000000000001");
        // With a related case set, its full display text and its uuid are sent.
        assertEquals("Case|Case - CASE-0001 - Printer not responding|ca5e0001-0001-4c01-9c01-000000000001", String.join("|",
                update.get("related_to_type"), update.get("rtt"), update.get("rtt_uuid")));
        // The stored reminder is sent as remDate with reminder_chk set to 1.
        assertEquals("2026-11-04|2026-11-06|2026-11-04 09:00|1", String.join("|", update.get("task_date"), update.get("rtDate"),
                update.get("remDate"), update.get("reminder_chk")));
        assertEquals("c0a1b2c3-0001-4c01-8c01-c0c000000001", update.get("customer_uuid"));
    }

    /** Opens the task's detail from the list, then its edit form, and waits for the form's fields. */
    private static Activity editTask(Activity list, String subject) {
        Activity detail = tapRow(list, subject);
        shadowOf(detail).clickMenuItem(R.id.action_edit);
        Activity edit = AppDriver.nextStarted();
        assertEquals(TaskEditActivity.class, edit.getClass());
        // The form builds its rows after loading; 17 rows means every field is present before the
        // test reads it.
        assertTrue(AppDriver.waitFor(() -> ((ViewGroup) edit.findViewById(R.id.edit_table)).getChildCount() == 17));
        AppDriver.settle();
        return edit;
    }

    /** The edit form's row labelled so. */
    private static View field(Activity edit, String label) {
        ViewGroup table = edit.findViewById(R.id.edit_table);
        for (int i = 0; i < table.getChildCount(); i++) {
            // Matches a row whose text is the label alone or begins with the label followed by
            // "|". A label that is only a prefix of another row, such as "Task", therefore does
            // not match "Task Date".
            if (text(table.getChildAt(i)).startsWith(label + "|") || text(table.getChildAt(i)).equals(label)) {
                return table.getChildAt(i);
            }
        }
        // Fails the test by name when no row has the label.
        throw new AssertionError("no field " + label);
    }
}
