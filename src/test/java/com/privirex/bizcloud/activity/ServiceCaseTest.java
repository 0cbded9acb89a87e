/*
 * Robolectric tests that work the service case screens and check both the request parameters
 * recorded for each server action and what the list and detail screens then show. Rows and detail
 * pages are compared as single strings: each label and value is joined with "|". Saving a case is
 * checked in two parts. First the fields of the set_contacthistory_task or
 * update_contacthistory_task request are checked, then the list activity started after the save.
 * The edit test also hands the detail response to the form a second time through onActionComplete,
 * to see which values that response overrides.
 */
package com.privirex.bizcloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.privirex.bizcloud.AppDriver;
import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.FormSpinnerView;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ServerActionHelper.ServerAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.Map;

/** Service cases from the drawer: list and date search, detail, new and edit. */
@RunWith(RobolectricTestRunner.class)
public class ServiceCaseTest extends CrmTestBase {
    /**
     * Task uuid of the "Generator check" case. It is used to fetch that case's detail and is
     * expected back as task_uuid in the update request.
     */
    private static final String SC3 = "5c000001-0003-4c03-9c03-000000000003";

    /** The list, a date search and the tapped service case's detail. */
    @Test
    public void listSearchAndDetail() {
        Activity list = open("alice", "alice123", "Service Case List");
        // A list row gives the subject and status first, then the remaining label and value pairs
        // in display order.
        assertTrue(rows(list).contains("Aircond servicing|Open|Customer|Acme Trading Sdn Bhd|Reminder|2026-11-12|Date|2026-11-08"
                + "|Due Date|2026-11-15|Other Status|On schedule|Priority|High|Branch|Head Office|Entry By|alice"));
        // The string returned for the get_list_contacthistory_task search is the request text;
        // only its tail is checked, so any earlier parameters are free to vary.
        String sent = search(list, "get_list_contacthistory_task", () -> {
            pickDate(list, "From Date", "2026-11-01");
            pickDate(list, "To Date", "2026-11-10");
        });
        // limitFr=1 and limitTo=50 show that a date search still asks for the first page of 50
        // rows.
        assertTrue(sent, sent.endsWith("limitFr=1 limitTo=50 dateFr=2026-11-01 dateTo=2026-11-10"));
        // Waits for the redraw, because the filtered list arrives after the search. Only the case
        // dated 2026-11-08 falls within 1 to 10 November.
        assertTrue(AppDriver.waitFor(() -> rows(list).size() == 1 && rows(list).get(0).startsWith("Aircond servicing|")));

        // Tapping the row must send the detail request with that case's task_uuid, checked on the
        // next line.
        String detail = page(tapRow(list, "Aircond servicing"), 0, "Remind Customer");
        assertTrue(last("get_dtl_contacthistory_task ").endsWith("task_uuid=5c000001-0001-4c01-9c01-000000000001"));
        // Start and end dates are shown to the minute, while the case date and due date are shown
        // as days only.
        assertTrue(detail, detail.startsWith("Subject|Aircond servicing|Service Case Date|2026-11-08|Start Date|2026-11-12 09:30"
                + "|End Date|2026-11-12 12:30|Calendar Display|Yes|Due Date|2026-11-15|Customer|Acme Trading Sdn Bhd"));
        assertTrue(detail, detail.contains("|Status|Open|Other Status|On schedule|Priority|High|Reminder Date 1|2026-11-12 09:00|"));
    }

    /** A subject is required; the saved service case is sent with ADD_SERVICE_CASE and then listed. */
    @Test
    public void newServiceCaseIsSentAndListed() {
        Activity form = open("bob", "bob456", "New Service Case");
        choose(form.findViewById(R.id.service_case_customer), "Bright Foods Enterprise");
        form.findViewById(R.id.service_case_add).performClick();
        // With a customer but no subject, Add shows this dialog instead of saving.
        assertEquals("Subject field is empty.", dialogTitle());
        // Lets pending work finish first, so a request made late would still be caught by the
        // assertNull.
        AppDriver.settle();
        assertNull(last("set_contacthistory_task "));

        type(form, R.id.service_case_subject, "Ice machine noise");
        type(form, R.id.service_case_location, "Bright Foods kitchen");
        choose(form.findViewById(R.id.service_case_priority), "High");
        pickDate(form.findViewById(R.id.service_case_due_date).findViewById(R.id.day_picker_day), "2030-02-01");
        form.findViewById(R.id.service_case_add).performClick();
        Map<String, String> add = sent("set_contacthistory_task ");
        // Status is Open although none was picked. 102 is the signed-in user's id, the same id
        // sent for bob in the service-by rows.
        assertEquals("c0a1b2c3-0002-4c02-8c02-c0c000000002|Ice machine noise|Open|High|Bright Foods kitchen|102", String.join("|",
                add.get("customeruuid"), add.get("subject"), add.get("status"), add.get("priority"), add.get("task_location"),
                add.get("created_by")));
        // task_date is today in INPUT_DATE_FORMAT, so the expected value is formatted from the
        // current date in the same way.
        assertEquals(FormatHelper.INPUT_DATE_FORMAT.format(new Date()), add.get("task_date"));
        // Fields that were never picked are sent as empty strings rather than left out, so the
        // join gives "||".
        assertEquals("||", add.get("start_date") + "|" + add.get("end_date") + "|" + add.get("reminder"));
        // Only the day was picked, so just the date part before the space is fixed.
        assertTrue(add.get("due_date").startsWith("2030-02-01 "));

        // The save starts the list activity and reports the addition with a toast.
        Activity list = AppDriver.nextStarted();
        assertEquals("New service case added", ShadowToast.getTextOfLatestToast());
        assertTrue(AppDriver.waitFor(() -> rows(list).stream().anyMatch(r -> r.startsWith("Ice machine noise|Open|Customer|Bright Foods Enterprise"))));
    }

    /** A start date alone is saved: an unset end date is not taken as before it. */
    @Test
    public void startDateWithoutEndIsSaved() {
        Activity form = open("bob", "bob456", "New Service Case");
        choose(form.findViewById(R.id.service_case_customer), "Bright Foods Enterprise");
        type(form, R.id.service_case_subject, "Freezer door seal");
        // The start date field's day button is used here, and no end date is set.
        pickDate(form.findViewById(R.id.service_case_start_date).findViewById(R.id.button_day), "2030-01-20");
        form.findViewById(R.id.service_case_add).performClick();
        Map<String, String> add = sent("set_contacthistory_task ");
        assertTrue(add.get("start_date"), add.get("start_date").startsWith("2030-01-20 "));
        // The request still goes out: an empty end date is not compared with the start and so does
        // not block the save.
        assertEquals("", add.get("end_date"));
    }

    /**
     * The edit form shows the stored customer and dates; the update keeps unset dates empty
     * and the stored reminder's time.
     */
    @Test
    public void editFromDetailKeepsDates() throws Exception {
        Activity detail = tapRow(open("bob", "bob456", "Service Case List"), "Generator check");
        shadowOf(detail).clickMenuItem(R.id.action_edit);
        Activity form = AppDriver.nextStarted();
        FormSpinnerView customer = form.findViewById(R.id.service_case_customer);
        // The stored customer is filled in asynchronously, so the test waits until the spinner
        // shows it.
        assertTrue(AppDriver.waitFor(() -> "Cosmo Hardware".equals(customer.getSelectedValue())));
        // Choosing another customer before the detail response is delivered again shows that the
        // response puts the stored customer back.
        choose(customer, "Acme Trading Sdn Bhd");
        ((ServiceCaseNewActivity) form).onActionComplete(ServerAction.ACTIVITY_SERVICE_CASE_DETAILS,
                fetch("get_dtl_contacthistory_task", "task_uuid=" + SC3), true);
        AppDriver.settle();
        assertEquals("Cosmo Hardware", customer.getSelectedValue());
        // The stored reminder 2026-12-04 15:30 is displayed as "04 Dec 2026" and "03:30  PM", the
        // latter with two spaces.
        assertEquals("Reminder Date 1|04 Dec 2026|03:30  PM", text(form.findViewById(R.id.service_case_reminder_date_1)));

        type(form, R.id.service_case_subject, "Generator check and battery");
        form.findViewById(R.id.service_case_add).performClick();
        Map<String, String> update = sent("update_contacthistory_task ");
        assertEquals(SC3 + "|TASK-000003|Generator check and battery|c0a1b2c3-0003-4c03-8c03-c0c000000003", String.join("|",
                update.get("task_uuid"), update.get("task_no"), update.get("subject"), update.get("customeruuid")));
        // Start and end dates stay empty because the stored case has none; the due date goes out
        // with a 00:00:00 time.
        assertEquals("||2026-12-05 00:00:00", update.get("start_date") + "|" + update.get("end_date") + "|" + update.get("due_date"));
        // The stored reminder time is kept and reminder_chk is 1 because a reminder is set.
        assertEquals("2026-12-04 15:30:00|1", update.get("reminder") + "|" + update.get("reminder_chk"));
        Activity list = AppDriver.nextStarted();
        assertEquals("Service Case is updated", ShadowToast.getTextOfLatestToast());
        // The case is listed as Closed, so the stored status survives the edit.
        assertTrue(AppDriver.waitFor(() -> rows(list).stream().anyMatch(r -> r.startsWith("Generator check and battery|Closed|"))));
    }
}
