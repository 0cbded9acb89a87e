/*
 * Robolectric tests for the service record screens: the list and its search, the detail, new
 * records opened from the drawer or the home button, and editing from the detail. Each test works
 * the views, then checks the parameters of the server requests and the screen started afterwards.
 * Saving a record sends the record first. Its serviced-by employees go in a second request,
 * set_contacthistory_serviceby_multi, keyed by the record's histuuid. The edit test hands the
 * detail response to the form a second time through onActionComplete to check which stored choices
 * it restores.
 */
package com.privirex.bizcloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListView;

import com.privirex.bizcloud.AppDriver;
import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.FormButtonView;
import com.privirex.bizcloud.helper.FormSpinnerView;
import com.privirex.bizcloud.helper.ServerActionHelper.ServerAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Service records: list and search, detail, new (drawer and home button) with its pickers, and edit. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRecordTest extends CrmTestBase {
    /**
     * histuuid of SR-0001. It is expected in the detail request, the update request and the
     * serviced-by rows.
     */
    private static final String SR1 = "5e000001-0001-4e01-9e01-000000000001";

    /** Newest first; a search by dates, Entry By, Assign and Contact; the detail keeps the customer's uuid. */
    @Test
    public void listSearchAndDetail() {
        Activity list = open("alice", "alice123", "Service Record List");
        // Checks newest first. If no SR-0001 row were found, orElse("") makes the right-hand index
        // -1, and the comparison would fail.
        assertTrue(rows(list).indexOf("SR-0003|Follow-up Needed|Created Date|2026-12-04 09:00:00|Parent Service Record"
                + "|Follow-up Needed|Service Case|Generator check|Customer|Cosmo Hardware|Customer Type|Corporate|Email"
                + "|sales@cosmo.example|Entry By|alice|Service By|dave|Quotation No.|QT-0003|Updated Date|2026-12-04 17:45")
                < rows(list).indexOf(rows(list).stream().filter(r -> r.startsWith("SR-0001|")).findFirst().orElse("")));
        // Every search choice is made inside the lambda, so the returned request text reflects all
        // five of them together.
        String sent = search(list, "get_list_servicerecord", () -> {
            pickDate(list, "From Date", "2026-11-01");
            pickDate(list, "To Date", "2026-12-31");
            pick(list, searchButton(list, "Entry By"), "Alice Tan");
            pick(list, searchButton(list, "Assign"), "Bob Lim");
            pick(list, searchButton(list, "Contact"), "Acme Trading Sdn Bhd");
            // The search buttons show the picked names rather than ids.
            assertEquals("Alice Tan|Bob Lim|Acme Trading Sdn Bhd", searchButton(list, "Entry By").getText() + "|"
                    + searchButton(list, "Assign").getText() + "|" + searchButton(list, "Contact").getText());
        });
        // The picked names are sent as ids: Alice Tan as admin_id=101, Bob Lim as assignedto=102,
        // and the contact as its customer uuid.
        assertTrue(sent, sent.endsWith("dateFr=2026-11-01 dateTo=2026-12-31 admin_id=101 assignedto=102"
                + " custuuid=c0a1b2c3-0001-4c01-8c01-c0c000000001"));
        // Only SR-0001 matches all the filters.
        assertTrue(AppDriver.waitFor(() -> rows(list).size() == 1 && rows(list).get(0).startsWith("SR-0001|Completed|")));

        String detail = page(tapRow(list, "SR-0001"), 0, "Remind Customer");
        // The detail is requested by histuuid.
        assertTrue(last("get_dtl_servicerecord ").endsWith("histuuid=" + SR1));
        assertTrue(detail, detail.startsWith("Customer|Acme Trading Sdn Bhd|Service Case|Aircond servicing|Item|Laser Printer LP-200"
                + "|Description|Serviced 6 aircond units|Location|Acme HQ|Service Date|2026-11-09 10:00|Reminder Date|2026-12-09 09:00:00"
                + "|Status|Completed|Service By|alice,bob|"));
        // Opening the detail stores the customer's uuid in prefs under
        // service_record_customer_uuid. The "" default makes the check fail if the key was never
        // written.
        assertEquals("c0a1b2c3-0001-4c01-8c01-c0c000000001", AppDriver.prefs().getString("service_record_customer_uuid", ""));
    }

    /**
     * A new record with its picked customer, case, status, item and quotation and an extra serviced-by
     * employee is sent with ADD_SERVICE_RECORD (no reminder date unless one is set), then its serviced-by rows.
     */
    @Test
    public void newFromDrawerWithPickers() {
        Activity form = open("bob", "bob456", "New Service Record");
        pick(form, form.findViewById(R.id.service_record_customer), "Bright Foods Enterprise");
        choose(form.findViewById(R.id.service_record_case), "Freezer repair");
        // Choosing the case requests that case's service statuses, using its uuid as tuid.
        sent("get_service_status ", "tuid=5c000001-0002-4c02-9c02-000000000002");
        type(form, R.id.service_record_description, "Compressor replaced");
        FormSpinnerView status = form.findViewById(R.id.service_record_service_status);
        // The statuses arrive asynchronously; the test waits until the spinner holds four entries.
        assertTrue(AppDriver.waitFor(() -> status.getSpinner().getCount() == 4));
        form.findViewById(R.id.service_record_add).performClick();
        // Add with no status chosen is refused with this dialog.
        assertEquals("Service Status field is empty.", dialogTitle());

        choose(status, "Completed");
        choose(form.findViewById(R.id.service_record_item), "POS Terminal PT-10");
        pick(form, form.findViewById(R.id.service_record_quotation), "QT-0002");
        FormButtonView servicedBy = form.findViewById(R.id.service_record_serviced_by_more);
        // Serviced-by starts with the signed-in user.
        assertEquals("bob", servicedBy.getValue().toString());
        servicedBy.findViewById(R.id.entry_field_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView employees = dialog.getListView();
        // Lays out the dialog so its list view has rows to check.
        layout(dialog.getWindow().getDecorView());
        // The signed-in user is pre-checked at position 1; clicking position 2 adds dave to the
        // selection.
        assertEquals("bob", employees.getItemAtPosition(1));
        assertTrue(employees.isItemChecked(1));
        shadowOf(dialog).clickOnItem(2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        // Confirming the dialog joins the checked names with a comma.
        assertEquals("bob,dave", servicedBy.getValue().toString());
        form.findViewById(R.id.service_record_add).performClick();

        // Each picked value goes out as a uuid, not as its shown text.
        Map<String, String> add = sent("set_contacthistory ");
        assertEquals("c0a1b2c3-0002-4c02-8c02-c0c000000002|5c000001-0002-4c02-9c02-000000000002|57000001-0002-4702-9702-000000000002"
                + "|17e40001-0003-4e03-9e03-000000000003|5a0e0001-0002-4a02-9a02-000000000002|Compressor replaced|102", String.join("|",
                add.get("customeruuid"), add.get("taskuuid"), add.get("service_status"), add.get("itemuuid"), add.get("quotation"),
                add.get("description"), add.get("created_by")));
        // No reminder date was set, so an empty string is sent.
        assertEquals("", add.get("reminder_date"));
        // The serviced-by rows are sent after the record and refer to it by the histuuid of the
        // add request.
        Map<String, String> by = sent("set_contacthistory_serviceby_multi ", add.get("histuuid"));
        // There is one entry per employee, joined by "(^|^)", with fields split by "~~". Each
        // entry holds the same leading code, the record's histuuid, the employee id (102, then
        // 103), the description and an empty last field.
        assertEquals("C-1001~~" + add.get("histuuid") + "~~102~~Compressor replaced~~(^|^)C-1001~~" + add.get("histuuid")
                + "~~103~~Compressor replaced~~", by.get("param"));
        Activity list = AppDriver.nextStarted();
        // The save always leads to the service record list.
        assertEquals(ServiceRecordListActivity.class, list.getClass());
        // The new row shows the case, customer, both serviced-by names and the quotation number.
        assertTrue(AppDriver.waitFor(() -> rows(list).stream().anyMatch(r -> r.contains("|Service Case|Freezer repair|Customer"
                + "|Bright Foods Enterprise|") && r.contains("|Service By|bob,dave|Quotation No.|QT-0002|"))));
    }

    /** The home screen's button opens a new record whose reminder date starts empty. */
    @Test
    public void newFromHomeButtonStartsWithoutReminder() {
        Activity home = AppDriver.signIn("alice", "alice123", "DEMO");
        // Waits until the home screen shows the add button before clicking it.
        assertTrue(AppDriver.waitFor(() -> home.findViewById(R.id.main_add_service_record).isShown()));
        home.findViewById(R.id.main_add_service_record).performClick();
        Activity form = AppDriver.nextStarted();
        assertEquals(ServiceRecordNewActivity.class, form.getClass());
        assertEquals("New Service Record", form.getTitle().toString());
        // The reminder field shows only its label, so no date is filled in on open.
        assertEquals("Reminder Date", text(form.findViewById(R.id.service_record_reminder_date)));
    }

    /** The edit form shows the stored choices and UPDATE_SERVICE_RECORD sends them, then the serviced-by rows. */
    @Test
    public void editFromDetailKeepsStoredChoices() throws Exception {
        Activity detail = tapRow(open("bob", "bob456", "Service Record List"), "SR-0001");
        shadowOf(detail).clickMenuItem(R.id.action_edit);
        Activity form = AppDriver.nextStarted();
        FormSpinnerView serviceCase = form.findViewById(R.id.service_record_case);
        FormSpinnerView status = form.findViewById(R.id.service_record_service_status);
        FormSpinnerView item = form.findViewById(R.id.service_record_item);
        // Waits until the stored status is shown, so the stored choices have loaded.
        assertTrue(AppDriver.waitFor(() -> "Completed".equals(status.getSelectedValue())));
        // Picking another case and then delivering the detail response again checks that the
        // response restores the stored case.
        choose(serviceCase, "Freezer repair");
        ((ServiceRecordNewActivity) form).onActionComplete(ServerAction.ACTIVITY_SERVICE_RECORD_DETAILS,
                fetch("get_dtl_servicerecord", "histuuid=" + SR1), true);
        assertTrue(AppDriver.waitFor(() -> "Completed".equals(status.getSelectedValue())));
        // The stored case, item and both serviced-by names are all shown again.
        assertEquals("Aircond servicing|Laser Printer LP-200|alice,bob", String.join("|", serviceCase.getSelectedValue(),
                item.getSelectedValue(), ((FormButtonView) form.findViewById(R.id.service_record_serviced_by_more)).getValue()));

        type(form, R.id.service_record_solution, "Replaced drain pipe and filter");
        form.findViewById(R.id.service_record_add).performClick();
        // The update keeps the stored customer, case, status, item and quotation as uuids.
        Map<String, String> update = sent("update_contacthistory ");
        assertEquals(SR1 + "|c0a1b2c3-0001-4c01-8c01-c0c000000001|5c000001-0001-4c01-9c01-000000000001"
                + "|57000001-0002-4702-9702-000000000002|17e40001-0001-4e01-9e01-000000000001|5a0e0001-0001-4a01-9a01-000000000001",
                String.join("|", update.get("histuuid"), update.get("customeruuid"), update.get("taskuuid"), update.get("service_status"),
                        update.get("itemuuid"), update.get("quotation")));
        // The stored service and reminder dates are sent unchanged, together with the newly typed
        // solution.
        assertEquals("2026-11-09 10:00:00|2026-12-09 09:00:00|Replaced drain pipe and filter", String.join("|",
                update.get("history_date"), update.get("reminder_date"), update.get("solution")));
        // The serviced-by rows are sent again for SR1 and include id 101.
        assertTrue(sent("set_contacthistory_serviceby_multi ", SR1).get("param").contains("~~" + SR1 + "~~101~~"));
        Activity list = AppDriver.nextStarted();
        assertEquals("Service Record is updated", ShadowToast.getTextOfLatestToast());
        String shown = page(tapRow(list, "SR-0001"), 0, "Remind Customer");
        // The edited record still lists both serviced-by employees.
        assertTrue(shown, shown.contains("|Service By|alice,bob|"));
    }
}
