/*
 * Drives the case screens through Robolectric as a signed-in user would, using the CrmTestBase
 * helpers to open drawer entries, read list rows, fill searches, pick from picker screens and read
 * detail tabs. Each test checks both what the screens show and the parameters of the request log
 * lines the backend records, so a change to a request's fields or their order fails here. The edit
 * test also calls CaseNewActivity.onActionComplete directly with a fetched details reply, to
 * replay that reply after the case-type spinner has already loaded.
 */
package com.privirex.bizcloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.privirex.bizcloud.AppDriver;
import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.FormEditView;
import com.privirex.bizcloud.helper.FormSpinnerView;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ServerActionHelper.ServerAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** Cases from the drawer: list and search, detail, new case, edit from the detail, case types. */
@RunWith(RobolectricTestRunner.class)
public class CaseTest extends CrmTestBase {
    /**
     * Id of the case listed as CASE-0002; the edit test fetches its details with it and expects it
     * back as crmuuid in the update request.
     */
    private static final String CASE2 = "ca5e0001-0002-4c02-9c02-000000000002";

    /** Newest first; a search by dates, Entry By, case number and status; the tapped case's detail. */
    @Test
    public void listSearchAndDetail() {
        Activity list = open("alice", "alice123", "Case List");
        List<String> rows = rows(list);
        // Newest first means the later-dated CASE-0003 row sits above CASE-0001, so its index is
        // the smaller one; each row is its visible texts joined by a bar.
        assertTrue(rows.indexOf("CASE-0003|Closed|Date|2026-12-02|Customer|Cosmo Hardware|Priority|Low|Assigned To|Dave Kumar"
                + "|Entry By|alice") < rows.indexOf("CASE-0001|Open|Date|2026-11-03|Customer|Acme Trading Sdn Bhd|Priority|High"
                + "|Assigned To|Bob Lim|Entry By|alice"));

        // search() opens the search panel, runs the lambda to fill it and submits, then returns
        // the first get_rpt_caselist log line sent after the submit.
        String sent = search(list, "get_rpt_caselist", () -> {
            pickDate(list, "From Date", "2026-11-01");
            pickDate(list, "To Date", "2026-12-31");
            // Entry By is filled through a picker screen; the name picked goes out as its id,
            // admin_id=101 below.
            pick(list, searchButton(list, "Entry By"), "Alice Tan");
            typeSearch(list, "Case Number", "000");
            chooseSearch(list, "Status", "Open");
        });
        // The list request carries the filters in this fixed order at its end, so a filter left
        // out or reordered breaks the suffix.
        assertTrue(sent, sent.endsWith("dateFr=2026-11-01 dateTo=2026-12-31 admin_id=101 caseno=000 status=Open"));
        // Rows refresh asynchronously, so the test waits until only the open CASE-0001 row, the
        // one matching every filter, is left.
        assertTrue(AppDriver.waitFor(() -> rows(list).size() == 1 && rows(list).get(0).startsWith("CASE-0001|Open|")));

        // page() waits on tab 0 until its texts include Remind Customer, so the details reply has
        // been bound before the texts are read.
        String detail = page(tapRow(list, "CASE-0001"), 0, "Remind Customer");
        // Tapping a row requests that case's details by its crmuuid.
        assertTrue(last("get_rpt_casedtl ").endsWith("crmuuid=ca5e0001-0001-4c01-9c01-000000000001"));
        assertTrue(detail, detail.startsWith("Case No.|CASE-0001|Subject|Printer not responding|Customer|Acme Trading Sdn Bhd"));
        // text() drops empty views, so this slice fixes the order in which the detail page lays
        // out the fields from Priority to Case Type.
        assertTrue(detail, detail.contains("|Priority|High|Status|Open|Properties|Head Office|Date|2026-11-03|Start Date|2026-11-03 10:00"
                + "|End Date|0000-00-00 00:00|Calendar Display|Yes|Case Type|Hardware|"));
        assertTrue(detail, detail.contains("|Reminder Date 1|2026-11-05 09:00|"));
    }

    /** A new case numbered by GET_CASE_NO, its customer picked, is sent with ADD_CASE, then listed and shown. */
    @Test
    public void newCaseIsSentAndListed() {
        Activity form = open("bob", "bob456", "New Case");
        FormEditView number = form.findViewById(R.id.case_number);
        // The form asks for a number once it opens and shows it when the reply is in; waiting for
        // the CASE-dddd pattern avoids reading an empty field.
        assertTrue(AppDriver.waitFor(() -> number.getValue().toString().matches("CASE-\\d{4}")));
        type(form, R.id.case_subject, "Scanner jams");
        // The placeholder's point status reply (empty case type) is in before a case type is picked.
        assertTrue(AppDriver.waitFor(() -> form.findViewById(R.id.case_point_status).getVisibility() == View.GONE));
        // Point statuses are loaded for the picked case type, so Warranty is chosen before Claim
        // Filed.
        choose(form.findViewById(R.id.case_case_type), "Warranty");
        choose(form.findViewById(R.id.case_point_status), "Claim Filed");
        pick(form, form.findViewById(R.id.case_customer), "Cosmo Hardware");
        choose(form.findViewById(R.id.case_priority), "High");
        // Expanding shows the reminder section, whose first date is then set through its day
        // button.
        form.findViewById(R.id.case_reminder_expand).performClick();
        assertTrue(form.findViewById(R.id.case_reminder).isShown());
        pickDate(form.findViewById(R.id.case_reminder_date_1).findViewById(R.id.button_day), "2030-01-10");
        form.findViewById(R.id.case_add).performClick();

        Map<String, String> add = sent("set_crm_case ");
        assertEquals(number.getValue().toString(), add.get("case_no"));
        assertEquals("c0a1b2c3-0003-4c03-8c03-c0c000000003", add.get("customeruuid"));
        // Case type name and id, point status id, the default Open status and the chosen priority
        // are checked as one joined string, so a failure shows all five.
        assertEquals("Warranty|c7000001-0003-4c03-9c03-000000000003|9d000001-0004-4d04-9d04-000000000004|Open|High",
                String.join("|", add.get("case_type"), add.get("case_type_id"), add.get("ctsuuid"), add.get("status"), add.get("priority")));
        // The case date is today in the app's input format, so the expected value is computed when
        // the test runs.
        assertEquals(FormatHelper.INPUT_DATE_FORMAT.format(new Date()), add.get("case_date"));
        assertEquals("", add.get("completion_date"));
        assertEquals("102", add.get("created_by"));
        // Only the first reminder was set: its flag is 1 and its value is the picked day followed
        // by a time, while the second has flag 0 and an empty value.
        assertEquals("1", add.get("reminder_chk"));
        assertTrue(add.get("reminder").startsWith("2030-01-10 "));
        assertEquals("0", add.get("reminder2_chk"));
        assertEquals("", add.get("reminder2"));
        // Adding starts the case list, which must then show the new number and open its detail.
        Activity list = AppDriver.nextStarted();
        assertEquals(CaseListActivity.class, list.getClass());
        assertEquals("New case added", ShadowToast.getTextOfLatestToast());
        String detail = page(tapRow(list, number.getValue().toString()), 0, "Remind Customer");
        assertTrue(detail, detail.startsWith("Case No.|" + number.getValue() + "|Subject|Scanner jams|Customer|Cosmo Hardware"));
        assertTrue(detail, detail.contains("|Case Type|Warranty|"));
    }

    /** With no case type picked the form says so and sends nothing. */
    @Test
    public void caseTypeIsRequired() {
        Activity form = open("bob", "bob456", "New Case");
        FormEditView number = form.findViewById(R.id.case_number);
        // More than one case-type entry means the real types are loaded beside the placeholder, so
        // leaving the type unpicked is deliberate.
        assertTrue(AppDriver.waitFor(() -> number.getValue().length() > 0
                && ((FormSpinnerView) form.findViewById(R.id.case_case_type)).getSpinner().getCount() > 1));
        type(form, R.id.case_subject, "No type");
        form.findViewById(R.id.case_add).performClick();
        assertEquals("Case Type is empty.", dialogTitle());
        // Settling lets pending work run, so a request sent late would still be caught by the null
        // check.
        AppDriver.settle();
        assertNull(last("set_crm_case "));
    }

    /**
     * The edit form opened from the detail shows the stored choices, also when the details come after
     * the case types, and UPDATE_CASE sends them with the changes.
     */
    @Test
    public void editFromDetailShowsStoredChoicesAndUpdates() throws Exception {
        Activity detail = tapRow(open("bob", "bob456", "Case List"), "CASE-0002");
        shadowOf(detail).clickMenuItem(R.id.action_edit);
        Activity form = AppDriver.nextStarted();
        assertEquals(CaseNewActivity.class, form.getClass());
        FormSpinnerView caseType = form.findViewById(R.id.case_case_type);
        FormSpinnerView pointStatus = form.findViewById(R.id.case_point_status);
        // The details and the case types may arrive in either order: both are in before the form is read.
        assertTrue(AppDriver.waitFor(() -> "Investigating".equals(pointStatus.getSelectedValue()) && caseType.getSpinner().getCount() > 1));
        assertEquals("CASE-0002|Delivery|In Progress|Medium|Bright Foods Enterprise", String.join("|",
                ((FormEditView) form.findViewById(R.id.case_number)).getValue(), caseType.getSelectedValue(),
                ((FormSpinnerView) form.findViewById(R.id.case_status)).getSelectedValue(),
                ((FormSpinnerView) form.findViewById(R.id.case_priority)).getSelectedValue(),
                text(form.findViewById(R.id.case_customer)).replace("Customer|", "")));

        // The details arrive once the case-type spinner is loaded (here: moved away by a pick).
        choose(caseType, "Hardware");
        ((CaseNewActivity) form).onActionComplete(ServerAction.ACTIVITY_CASE_DETAILS,
                fetch("get_rpt_casedtl", "crmuuid=" + CASE2), true);
        // The replayed details reply, arriving after a pick moved the spinner, must restore the
        // stored point status and case type over that pick.
        assertTrue(AppDriver.waitFor(() -> "Investigating".equals(pointStatus.getSelectedValue())));
        assertEquals("Delivery", caseType.getSelectedValue());

        type(form, R.id.case_subject, "Late delivery complaint (courier)");
        choose(form.findViewById(R.id.case_status), "Closed");
        form.findViewById(R.id.case_add).performClick();
        Map<String, String> update = sent("update_crm_case ");
        assertEquals(CASE2, update.get("crmuuid"));
        // The case date is kept from the stored case, while the status becomes the Closed choice.
        assertEquals("Delivery|c7000001-0002-4c02-9c02-000000000002|9d000001-0003-4d03-9d03-000000000003|Closed|Medium|2026-11-18",
                String.join("|", update.get("case_type"), update.get("case_type_id"), update.get("ctsuuid"), update.get("status"),
                        update.get("priority"), update.get("case_date")));
        assertEquals("2026-11-25 17:00:00", update.get("completion_date"));
        assertEquals("c0a1b2c3-0002-4c02-8c02-c0c000000002|102", update.get("customeruuid") + "|" + update.get("updated_by"));
        Activity list = AppDriver.nextStarted();
        assertEquals("Case is updated", ShadowToast.getTextOfLatestToast());
        assertTrue(AppDriver.waitFor(() -> rows(list).stream().anyMatch(r -> r.startsWith("CASE-0002|Closed|"))));
        String shown = page(tapRow(list, "CASE-0002"), 0, "Remind Customer");
        assertTrue(shown, shown.startsWith("Case No.|CASE-0002|Subject|Late delivery complaint (courier)|"));
    }

    /** The case types with remark and colour text. */
    @Test
    public void caseTypes() {
        Activity types = open("alice", "alice123", "Case Type");
        assertEquals(Arrays.asList("Hardware|Devices and peripherals|#E53935", "Delivery|Shipping and logistics|#1E88E5",
                "Warranty|Repairs under warranty|#43A047"), rows(types));
        // The case-type request must carry no limitFr with an empty value.
        assertFalse(last("get_rpt_casetype ").contains("limitFr= "));
    }
}
