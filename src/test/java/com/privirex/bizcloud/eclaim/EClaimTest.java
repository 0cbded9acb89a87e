/*
 * Drives the e-Claim screens under Robolectric through AppDriver, and checks both the screens and
 * the request lines the running Backend logs. Each test signs in through signIn, which waits for
 * the saved menu and claim types, then reaches a screen by its drawer title through open. Lists
 * are read by laying out the window's decor view and joining each row's visible texts with " | ",
 * and rows are found again by that exact text for clicks and long presses. Dialogs, pickers and
 * popups come from the Robolectric latest-dialog and latest-popup shadows, so each must be
 * answered in the order it appears before the next one opens. Request checks go through logged (an
 * exact line) and last (the newest line for an endpoint), and b64 rebuilds the encoded claim
 * fields the app sends.
 */
package com.privirex.bizcloud.eclaim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.privirex.bizcloud.AppDriver;
import com.privirex.bizcloud.MainActivity;
import com.privirex.bizcloud.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import backend.Backend;

/** e-Claim from the app's start: my claims, apply claim (draft and submit), claim types, claim list, approvals, reports. */
@RunWith(RobolectricTestRunner.class)
public class EClaimTest {
    /**
     * The key that alice's requests carry, used to build the expected request lines.
     */
    private static final String ALICE_KEY = "k7f3a9c2e1d04b58";

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts from the state AppDriver.prepare sets up.
        AppDriver.prepare();
    }

    /** The caller's claims, newest first, then only those of a searched date range. */
    @Test
    public void myEclaimListsOwnClaimsAndSearchesByDate() {
        Activity list = open(signIn("alice", "alice123"), "My e-Claim");
        assertEquals(MyEclaimActivity.class, list.getClass());
        // waitForRow returns the whole row text, so the checks below look at the applicant, the
        // status, the amount and the date within one row.
        String penang = waitForRow(list, "Client visit Penang");
        assertTrue(penang, penang.contains("alice") && penang.contains("Approved") && penang.contains("486.40")
                && penang.contains("2025-02-11"));
        // A claim that the company-wide e-Claim List shows under bob does not appear among alice's
        // own claims.
        assertTrue(rows(list).stream().noneMatch(r -> r.contains("Hotel stay KL")));
        // The first load asks for rows 1 to 50 with both dates empty.
        assertTrue(logged("get_eclaim_list key=" + ALICE_KEY + " limitFr=1 limitTo=50 dateFr= dateTo="));

        search(list, "2025-02-01", "2025-02-28");
        assertTrue(AppDriver.waitFor(() -> rows(list).size() == 2));
        // Within February the rejected claim comes before the Penang claim, so the order is newest
        // first.
        assertTrue(rows(list).get(0), rows(list).get(0).contains("Stationery for launch") && rows(list).get(0).contains("Rejected"));
        assertTrue(rows(list).get(1).contains("Client visit Penang"));
        assertTrue(logged("get_eclaim_list key=" + ALICE_KEY + " limitFr=1 limitTo=50 dateFr=2025-02-01 dateTo=2025-02-28"));
    }

    /**
     * Title, remark, project, two entries (dates, type, amounts, a camera photo and a picked
     * photo), saved as a draft (Base64 multipart) and submitted; the stored claim shows in the e-Claim list.
     */
    @Test
    public void applyClaimSavesDraftWithEntriesThenSubmits() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The camera permission is granted and an activity is registered for ACTION_IMAGE_CAPTURE,
        // so the capture intent resolves when the camera item is picked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);

        Activity apply = open(signIn("alice", "alice123"), "Apply Claim");
        assertEquals(ApplyClaimActivity.class, apply.getClass());
        edit(apply, R.id.apply_claim_title, "Seminar in Ipoh");
        edit(apply, R.id.apply_claim_remark, "Regional seminar");
        // The previous dialog is kept so the wait below can tell when the project picker has
        // replaced it.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        apply.findViewById(R.id.apply_claim_project).performClick();
        assertTrue(AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before));
        AlertDialog projects = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ERP Rollout", projects.getListView().getAdapter().getItem(2));
        // Item 2, ERP Rollout, is later sent as claim_project_uuid PRJ-02.
        shadowOf(projects).clickOnItem(2);
        assertEquals("ERP Rollout", value(apply, R.id.apply_claim_project));

        // Type position 1 is Travel, sent as CT-01; amount 1500 plus tax 90 gives the entry total
        // 1,590.00.
        addEntry(apply, 1, "1500", "90", "Bus and hotel");
        pickDate(find(apply, R.id.apply_claim_entry_date_from, R.id.button_day), "2025-05-06");
        pickTime(find(apply, R.id.apply_claim_entry_date_from, R.id.button_time), 9, 30);
        pickDate(find(apply, R.id.apply_claim_entry_date_to, R.id.button_day), "2025-05-07");
        attach(apply, R.id.apply_claim_entry_attachment_1, R.id.action_open_camera);
        ShadowActivity.IntentForResult shot = shadowOf(apply).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // Puts a 40×30 PNG at the intent's EXTRA_OUTPUT uri, as the camera would, before the OK
        // result is delivered.
        photo(shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 40, 30);
        shadowOf(apply).receiveResult(shot.intent, Activity.RESULT_OK, new Intent());
        assertEquals("1,590.00", value(apply, R.id.apply_claim_entry_total));
        save(apply);

        // Type position 2 is Meals, sent as CT-02; with an empty tax the entry total equals the
        // 45.50 amount.
        addEntry(apply, 2, "45.50", "", "Lunch");
        attach(apply, R.id.apply_claim_entry_attachment_2, R.id.action_open_gallery);
        ShadowActivity.IntentForResult pick = shadowOf(apply).getNextStartedActivityForResult();
        Uri picked = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/1000018");
        photo(picked, 30, 20);
        // A gallery result carries the picked uri as the result intent's data, unlike the camera
        // result, which returns an empty intent.
        shadowOf(apply).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        save(apply);

        assertTrue(AppDriver.waitFor(() -> rows(apply).size() == 2));
        assertTrue(rows(apply).get(0), rows(apply).get(0).contains("Travel") && rows(apply).get(0).contains("06 May 2025"));
        assertTrue(rows(apply).get(1), rows(apply).get(1).contains("Meals") && rows(apply).get(1).contains("45.50"));
        // The claim total is the sum of the two entry totals: 1,590.00 + 45.50 = 1,635.50.
        assertEquals("1,635.50", ((TextView) apply.findViewById(R.id.apply_claim_total_total)).getText().toString());

        apply.findViewById(R.id.apply_claim_submit).performClick();
        // A claim that has not been saved is first offered as a draft; saving it sends
        // eclaim_apply_claim and leads to the submit question.
        answer("Save as draft?", DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppDriver.waitFor(() -> "Submit claim?".equals(title(ShadowAlertDialog.getLatestAlertDialog()))));
        // last adds a space after the endpoint, so the submit request named
        // eclaim_apply_claim_submit is not picked up here.
        String sent = last("eclaim_apply_claim");
        // Every text part is Base64 through b64. Amounts go out as plain numbers such as 1500.0
        // and 1590.0, while the claim total keeps its display form 1,635.50; the hour goes out
        // zero-padded as 09, and the row order lists entries 1 and 2.
        for (String part : new String[]{"encode=Y", "key=" + ALICE_KEY, "title=" + b64("Seminar in Ipoh"), "total_amount=" + b64("1,635.50"),
                "claim_project_uuid=" + b64("PRJ-02"), "appe_datefrom_1=" + b64("2025-05-06"), "appe_datefrom_hour_1=" + b64("09"),
                "appe_datefrom_minute_1=" + b64("30"), "appe_dateto_1=" + b64("2025-05-07"), "appe_claim_type_uuid_1=" + b64("CT-01"),
                "appe_amount_1=" + b64("1500.0"), "appe_total_1=" + b64("1590.0"), "appe_claim_type_uuid_2=" + b64("CT-02"),
                "appe_description_2=" + b64("Lunch"), "appe_rowOrder=" + b64("1,2")}) {
            assertTrue(part + " in " + sent, sent.contains(part));
        }
        // The (?s) flag lets "." cross the line breaks that end the Base64 parts. The two file
        // parts come last: attachment slot 1 of entry 1, then slot 2 of entry 2, each with a
        // non-zero byte count.
        assertTrue(sent, sent.matches("(?s).* file:appe_attachment_1=[1-9][0-9]* bytes file:appe_attachment2_2=[1-9][0-9]* bytes"));

        answer("Submit claim?", DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppDriver.waitFor(() -> "Claim submitted".equals(title(ShadowAlertDialog.getLatestAlertDialog()))));
        // The submit request starts with the key and Email=Submit, followed by the uuid of the
        // claim just saved.
        assertTrue(last("eclaim_apply_claim_submit").startsWith("eclaim_apply_claim_submit key=" + ALICE_KEY + " Email=Submit claim_uuid="));
        answer("Claim submitted", DialogInterface.BUTTON_POSITIVE);
        // Confirming the submit starts a new, empty apply screen and finishes the old one.
        Activity blank = AppDriver.nextStarted();
        assertEquals(ApplyClaimActivity.class, blank.getClass());
        assertTrue(apply.isFinishing());

        Activity list = open(blank, "e-Claim List");
        String row = waitForRow(list, "Seminar in Ipoh");
        // The submitted claim is listed as In Progress with its 1,635.50 total.
        assertTrue(row, row.contains("alice") && row.contains("In Progress") && row.contains("1,635.50"));
    }

    /** The claim needs an entry; an entry needs its claim type and an amount above zero. Nothing is sent. */
    @Test
    public void applyClaimShowsItsChecks() {
        Activity apply = open(signIn("alice", "alice123"), "Apply Claim");
        // Requests logged before the checks are skipped when the log is searched later, so only
        // this test's taps count.
        int before = Backend.running().requests().size();
        apply.findViewById(R.id.apply_claim_submit).performClick();
        assertTrue(AppDriver.waitFor(() -> shows(apply, "Claim list is empty")));

        // Spinner position 0 carries no claim type, so saving the entry reports the claim-type
        // field as empty.
        addEntry(apply, 0, "25", "", "No type");
        apply.findViewById(R.id.apply_claim_entry_save).performClick();
        assertEquals("Claim field is empty", title(ShadowAlertDialog.getLatestAlertDialog()));
        ((Spinner) apply.findViewById(R.id.entry_field_spinner)).setSelection(3);
        AppDriver.settle();
        edit(apply, R.id.apply_claim_entry_amount, "");
        apply.findViewById(R.id.apply_claim_entry_save).performClick();
        assertEquals("Amount field is empty", title(ShadowAlertDialog.getLatestAlertDialog()));
        assertTrue(Backend.running().requests().subList(before, Backend.running().requests().size()).stream()
                .noneMatch(r -> r.startsWith("eclaim_apply_claim")));
    }

    /**
     * A Draft reopens with its header and entries; editing an entry shows its own date and
     * takes an amount in the app's "1,234.00" form; the draft is then submitted.
     */
    @Test
    public void reopenedDraftEditsEntryAndSubmits() {
        Activity list = open(signIn("alice", "alice123"), "My e-Claim");
        // A long press on a Draft row opens it straight in the apply screen.
        longPress(list, waitForRow(list, "Training course fees"));
        Activity draft = AppDriver.nextStarted();
        assertEquals(ApplyClaimActivity.class, draft.getClass());
        assertTrue(AppDriver.waitFor(() -> rows(draft).size() == 2));
        // The reopened draft shows its claim number and title from the stored claim.
        assertEquals("EC-1003", value(draft, R.id.apply_claim_claim_number));
        assertEquals("Training course fees", value(draft, R.id.apply_claim_title));
        assertEquals("1,375.00", ((TextView) draft.findViewById(R.id.apply_claim_total_total)).getText().toString());

        popup(draft, rows(draft).get(0), R.id.action_edit);
        assertEquals("04 Mar 2025", ((TextView) find(draft, R.id.apply_claim_entry_date_from, R.id.button_day)).getText().toString());
        assertEquals("05 Mar 2025", ((TextView) find(draft, R.id.apply_claim_entry_date_to, R.id.button_day)).getText().toString());
        assertEquals("1,250.00", value(draft, R.id.apply_claim_entry_amount));
        // The amount is typed in the same "1,234.00" form that the field displays.
        edit(draft, R.id.apply_claim_entry_amount, "1,300.00");
        assertEquals("1,375.00", value(draft, R.id.apply_claim_entry_total));
        save(draft);
        assertTrue(AppDriver.waitFor(() -> rows(draft).get(0).contains("1,300.00") && rows(draft).get(0).contains("04 Mar 2025")));
        // The claim total rises by the amount's change: 1,375.00 + (1,300.00 − 1,250.00) =
        // 1,425.00.
        assertEquals("1,425.00", ((TextView) draft.findViewById(R.id.apply_claim_total_total)).getText().toString());

        draft.findViewById(R.id.apply_claim_submit).performClick();
        answer("Submit claim?", DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppDriver.waitFor(() -> "Claim submitted".equals(title(ShadowAlertDialog.getLatestAlertDialog()))));
        // Submitting a reopened draft skips the draft question and sends the stored claim's uuid.
        assertTrue(logged("eclaim_apply_claim_submit key=" + ALICE_KEY + " Email=Submit claim_uuid=ec5a0003-1003-4e03-a003-ec1a00001003"));
    }

    /** After a delete, a new entry gets an index of its own: edits and deletes hit the row that was tapped. */
    @Test
    public void entriesAddedAfterDeleteKeepTheirRows() {
        Activity apply = open(signIn("alice", "alice123"), "Apply Claim");
        // Each amount divided by 10 gives the spinner position: 10 → 1, 20 → 2, 30 → 3.
        for (String amount : new String[]{"10", "20", "30"}) {
            // Travel, Meals, Medical
            addEntry(apply, Integer.parseInt(amount) / 10, amount, "", "Item " + amount);
            save(apply);
        }
        // Deleting the first entry and then adding one more is what the test checks: the new entry
        // must not take an index that an existing row still uses.
        popup(apply, waitForRow(apply, "Item 10"), R.id.action_delete);
        answer("Confirm delete?", DialogInterface.BUTTON_POSITIVE);
        addEntry(apply, 1, "40", "", "Item 40");
        save(apply);
        popup(apply, waitForRow(apply, "Item 30"), R.id.action_edit);
        // The edited entry shows its own type, not the one last picked in the form.
        assertEquals("Medical", ((Spinner) apply.findViewById(R.id.entry_field_spinner)).getSelectedItem());
        edit(apply, R.id.apply_claim_entry_amount, "35");
        save(apply);
        // This delete must remove Item 40 and leave Item 30, which was edited just before.
        popup(apply, waitForRow(apply, "Item 40"), R.id.action_delete);
        answer("Confirm delete?", DialogInterface.BUTTON_POSITIVE);

        assertTrue(AppDriver.waitFor(() -> rows(apply).size() == 2));
        assertTrue(rows(apply).get(0).contains("Item 20"));
        assertTrue(rows(apply).get(1), rows(apply).get(1).contains("Item 30") && rows(apply).get(1).contains("35.00")
                && rows(apply).get(1).contains("Medical"));
        // The remaining totals are 20.00 + 35.00 = 55.00.
        assertEquals("55.00", ((TextView) apply.findViewById(R.id.apply_claim_total_total)).getText().toString());
    }

    /** The claim types; a tap shows a type's payroll flags. */
    @Test
    public void claimTypesExpandToTheirFlags() {
        Activity types = open(signIn("alice", "alice123"), "e-Claim Type");
        assertEquals(ClaimTypeActivity.class, types.getClass());
        String meals = waitForRow(types, "Meals");
        assertTrue(meals.contains("Meal Allowance"));
        // rowView matches the row's full text, so it takes the exact text that waitForRow
        // returned.
        View row = rowView(types, meals);
        assertEquals(View.GONE, row.findViewById(R.id.eclaim_claim_type_expansion).getVisibility());
        row.performClick();
        // The row is looked up again after the click because its text changes once it expands.
        View expanded = rowView(types, waitForRow(types, "Meals"));
        assertEquals(View.VISIBLE, expanded.findViewById(R.id.eclaim_claim_type_expansion).getVisibility());
        // The flag values sit in each field's entry_field_value, read from the row view and not
        // from the activity.
        assertEquals("Yes", value(expanded, R.id.eclaim_claim_type_epf));
        assertEquals("No", value(expanded, R.id.eclaim_claim_type_socso));

        // Coming back to the list keeps its scroll position.
        RecyclerView list = types.findViewById(android.R.id.list);
        // After scrolling to position 2, the short layout in firstShown gives a first visible row
        // above 0, which the test then expects to survive AppDriver.comeBack.
        list.scrollToPosition(2);
        int first = firstShown(list);
        assertTrue(first > 0);
        AppDriver.comeBack(types);
        assertEquals(first, firstShown(list));
    }

    /** The company's claims with their coloured status, then those of a searched date range. */
    @Test
    public void claimListShowsCompanyClaimsAndSearchesByDate() {
        Activity list = open(signIn("alice", "alice123"), "e-Claim List");
        assertEquals(EclaimListActivity.class, list.getClass());
        String hotel = waitForRow(list, "Hotel stay KL");
        assertTrue(hotel, hotel.contains("EC-1004") && hotel.contains("bob") && hotel.contains("640.00"));
        // The status colour is compared with the colour parsed from the hex string.
        TextView status = rowView(list, hotel).findViewById(R.id.eclaim_list_status);
        assertEquals(Color.parseColor("#F9A825"), status.getCurrentTextColor());
        // A claim that is absent from the unfiltered company list.
        assertTrue(rows(list).stream().noneMatch(r -> r.contains("Courier charges")));

        search(list, "2025-02-01", "2025-02-28");
        assertTrue(AppDriver.waitFor(() -> rows(list).size() == 2));
        // The Penang claim is the second of the two February rows.
        String penang = rows(list).get(1);
        assertTrue(penang, penang.contains("EC-1001") && penang.contains("486.40") && penang.contains("2025-02-28"));
    }

    /** Others' claims waiting for the caller, then those of a searched date range. */
    @Test
    public void approvalListShowsClaimsToApproveAndSearchesByDate() {
        Activity list = open(signIn("alice", "alice123"), "e-Claim Approval");
        assertEquals(EclaimApprovalListActivity.class, list.getClass());
        String hotel = waitForRow(list, "Hotel stay KL");
        assertTrue(hotel, hotel.contains("EC-1004") && hotel.contains("bob") && hotel.contains("In Progress"));
        // Claims by alice herself never show in her approval list.
        assertTrue(rows(list).stream().noneMatch(r -> r.contains("alice")));

        search(list, "2025-02-01", "2025-02-28");
        // The date search is checked by its logged request, and the February range returns no
        // rows.
        assertTrue(AppDriver.waitFor(() -> logged("get_rpt_claim_approval_list key=" + ALICE_KEY + " dateFr=2025-02-01 dateTo=2025-02-28")));
        assertTrue(AppDriver.waitFor(() -> rows(list).isEmpty()));
    }

    /** The approver opens a claim (Decision and Claim Details tabs) and approves it; the lists show it. */
    @Test
    public void approverApprovesClaimFromItsDetail() {
        // bob is the approver here; his approval request below carries his own key.
        Activity home = signIn("bob", "bob456");
        Activity list = open(home, "e-Claim Approval");
        waitForRow(list, "Medical check-up");
        Activity detail = openRow(list, "Medical check-up");
        assertEquals(EclaimApprovalDetailsActivity.class, detail.getClass());
        // Polled until the applicant field is filled, since the detail is loaded after the screen
        // opens.
        assertTrue(AppDriver.waitFor(() -> "alice".equals(value(detail, R.id.eclaim_approval_detail_applicant))));
        assertEquals("bob", value(detail, R.id.eclaim_approval_detail_approver));
        assertEquals("In Progress", value(detail, R.id.eclaim_approval_detail_claim_status));
        assertEquals("Mobile", value(detail, R.id.eclaim_approval_detail_applied_from));
        assertTrue(AppDriver.waitFor(() -> rows(detail).size() == 2));
        // The Decision tab's list holds two rows; the first mentions 1 and bob.
        assertTrue(rows(detail).get(0).contains("1") && rows(detail).get(0).contains("bob"));

        ((TabLayout) detail.findViewById(R.id.tabs)).getTabAt(1).select();
        assertTrue(AppDriver.waitFor(() -> shows(detail, "Blood test")));
        assertTrue(shows(detail, "Medical Benefit") && shows(detail, "Attachment 1") && shows(detail, "220.00"));
        ((TabLayout) detail.findViewById(R.id.tabs)).getTabAt(0).select();
        AppDriver.settle();

        ((Spinner) find(detail, R.id.eclaim_approval_detail_decision, R.id.entry_field_spinner)).setSelection(0);
        detail.findViewById(R.id.eclaim_approval_detail_submit).performClick();
        // The result text is searched in the dialog's decor view, as an exact text of one view.
        assertTrue(AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shows(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Claim EC-1005 Approved")));
        assertTrue(logged("eclaim_approve_claim key=k29c1f7d0a3b64e1 leave_approv_uuid=ea5a0005-1005-4e05-b005-ea0000001005 leave_status=Approved reject_reason="));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppDriver.waitFor(detail::isFinishing));

        Activity claims = open(list, "e-Claim List");
        String row = waitForRow(claims, "Medical check-up");
        assertTrue(row, row.contains("Approved"));
        // The approval-list requests are counted before reopening the screen, and the wait below
        // needs one more, so the rows read afterwards come from a fresh fetch.
        long asked = Backend.running().requests().stream().filter(r -> r.startsWith("get_rpt_claim_approval_list ")).count();
        Activity again = open(claims, "e-Claim Approval");
        assertTrue(AppDriver.waitFor(() -> Backend.running().requests().stream().filter(r -> r.startsWith("get_rpt_claim_approval_list ")).count() > asked));
        AppDriver.settle();
        assertTrue(rows(again).stream().noneMatch(r -> r.contains("Medical check-up")));
    }

    /** A rejection needs a reason: without one the reply says so and the claim stays; with one it is rejected. */
    @Test
    public void rejectionNeedsAReason() {
        Activity screen = signIn("bob", "bob456");
        // The claim is rejected first with an empty reason and then with a real one; the empty
        // reason leaves the claim waiting, so the second pass finds the same row.
        for (String reason : new String[]{"", "Booked for a private trip"}) {
            Activity list = open(screen, "e-Claim Approval");
            // The next drawer open starts from the newest screen.
            screen = list;
            waitForRow(list, "Taxi to airport");
            Activity detail = openRow(list, "Taxi to airport");
            assertTrue(AppDriver.waitFor(() -> "alice".equals(value(detail, R.id.eclaim_approval_detail_applicant))));
            ((Spinner) find(detail, R.id.eclaim_approval_detail_decision, R.id.entry_field_spinner)).setSelection(1);
            AppDriver.settle();
            ((EditText) detail.findViewById(R.id.eclaim_approval_detail_reject_reason)).setText(reason);
            // The previous dialog is kept so the wait can tell when the reply dialog has appeared.
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            detail.findViewById(R.id.eclaim_approval_detail_submit).performClick();
            assertTrue(AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before));
            String expected = reason.isEmpty() ? "Please give a reason to reject" : "Claim EC-1006 Rejected";
            assertTrue(shows(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), expected));
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(AppDriver.waitFor(detail::isFinishing));
        }
        Activity claims = open(screen, "e-Claim List");
        assertTrue(waitForRow(claims, "Taxi to airport").contains("Rejected"));
    }

    /** Both reports with their TOTAL footers, for a searched date range. */
    @Test
    public void reportsSumClaimsOfSearchedDates() {
        Activity summary = open(signIn("alice", "alice123"), "Summary");
        assertEquals(EclaimReportSummaryActivity.class, summary.getClass());
        waitForRow(summary, "bob");
        search(summary, "2025-02-01", "2025-02-28");
        // Two February rows whose amounts sum to 614.40; the first is 486.40, so the other is
        // 128.00.
        assertTrue(AppDriver.waitFor(() -> rows(summary).size() == 2 && "614.40".equals(value(summary, R.id.eclaim_report_summary_amount_total))));
        assertTrue(rows(summary).get(0), rows(summary).get(0).contains("alice") && rows(summary).get(0).contains("Approved")
                && rows(summary).get(0).contains("486.40"));
        assertEquals("2", value(summary, R.id.eclaim_report_summary_count_total));

        Activity byType = open(summary, "Claim Type");
        assertEquals(EclaimReportClaimTypeActivity.class, byType.getClass());
        waitForRow(byType, "Medical");
        search(byType, "2025-02-01", "2025-02-28");
        // The by-type report counts 3 claims for the same range, although the summary shows 2
        // rows, and its amount total matches the summary's 614.40.
        assertTrue(AppDriver.waitFor(() -> rows(byType).size() == 2 && "3".equals(value(byType, R.id.eclaim_report_claim_type_count_total))));
        assertTrue(rows(byType).get(1), rows(byType).get(1).contains("Travel") && rows(byType).get(1).contains("486.40"));
        assertEquals("614.40", value(byType, R.id.eclaim_report_claim_type_amount_total));
    }

    // ---------------------------------------------------------------------------------------------

    private static Activity signIn(String user, String password) {
        // Signs in to company DEMO and checks that the home screen is MainActivity.
        Activity home = AppDriver.signIn(user, password, "DEMO");
        assertTrue(home instanceof MainActivity);
        // Waits until both the saved menu and the saved claim types are stored, so the drawer
        // entries and the claim type spinner have their data.
        assertTrue(AppDriver.waitFor(() -> !pref(home, R.string.saved_menu).isEmpty() && !pref(home, R.string.saved_claim_types).isEmpty()));
        return home;
    }

    private static String pref(Activity screen, int key) {
        // A missing preference reads as "", which the waits treat as not yet saved.
        return AppDriver.prefs().getString(screen.getString(key), "");
    }

    private static Activity open(Activity screen, String title) {
        Activity opened = AppDriver.openFromDrawer(screen, title);
        // The title is the failure message, so a drawer entry that does not open names itself.
        assertNotNull(title, opened);
        return opened;
    }

    /** Opens the claim type menu's entry form and fills it: claim type (spinner position), amount, tax, description. */
    private static void addEntry(Activity apply, int type, String amount, String tax, String description) {
        // The add-claim menu item opens the entry form inside the apply screen.
        shadowOf(apply).clickMenuItem(R.id.action_add_claim);
        AppDriver.settle();
        ((Spinner) apply.findViewById(R.id.entry_field_spinner)).setSelection(type);
        // Settled after the type is chosen and before the fields are typed, so whatever the
        // selection queues has run first.
        AppDriver.settle();
        edit(apply, R.id.apply_claim_entry_amount, amount);
        edit(apply, R.id.apply_claim_entry_tax, tax);
        edit(apply, R.id.apply_claim_entry_description, description);
    }

    private static void save(Activity apply) {
        // Saving an entry adds it to the apply screen's list of rows and updates the claim total.
        apply.findViewById(R.id.apply_claim_entry_save).performClick();
        AppDriver.settle();
    }

    /** Taps an attachment slot and picks an item of its popup. */
    private static void attach(Activity apply, int slot, int item) {
        find(apply, slot, R.id.entry_field_image).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's click listener with the chosen item directly, as a tap on that item
        // would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        AppDriver.settle();
    }

    /** The photo that the device holds at the uri (the camera's shot, the picker's choice). */
    private static void photo(Uri uri, int width, int height) {
        // A blank ARGB_8888 bitmap of the given size, compressed to PNG at quality 100.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The supplier builds a new stream on each call, so the app can read the image more than
        // once.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
    }

    private static void pickDate(View button, String date) {
        button.performClick();
        AppDriver.settle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate day = LocalDate.parse(date);
        // LocalDate months run from 1 and the picker's from 0: "2025-05-06" becomes
        // updateDate(2025, 4, 6).
        dialog.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
    }

    private static void pickTime(View button, int hour, int minute) {
        button.performClick();
        AppDriver.settle();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Hour and minute as the picker takes them; 9 and 30 are sent as 09 and 30.
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
    }

    /** The list's search menu: From and To date picked, then Search. */
    private static void search(Activity list, String from, String to) {
        // The same search item is clicked twice: first to open the panel, then, after the dates
        // are picked, to run the search.
        shadowOf(list).clickMenuItem(R.id.action_search);
        AppDriver.settle();
        List<View> buttons = new ArrayList<>();
        // Every view with the id search_value in the window, in tree order; the first is taken as
        // From and the second as To.
        collect(list.getWindow().getDecorView(), R.id.search_value, buttons);
        pickDate(buttons.get(0), from);
        pickDate(buttons.get(1), to);
        shadowOf(list).clickMenuItem(R.id.action_search);
        AppDriver.settle();
    }

    private static void answer(String title, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title is checked before clicking, so an unexpected dialog fails here and not at some
        // later step.
        assertEquals(title, title(dialog));
        dialog.getButton(button).performClick();
        AppDriver.settle();
    }

    private static String title(AlertDialog dialog) {
        // Gives null when no dialog has been shown or the dialog has no title.
        return dialog == null || shadowOf(dialog).getTitle() == null ? null : shadowOf(dialog).getTitle().toString();
    }

    /**
     * Each form field wraps an EditText with the id entry_field_value, and the text is set on
     * that.
     */
    private static void edit(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field).findViewById(R.id.entry_field_value)).setText(text);
    }

    /** The value shown by a form or entry field (its entry_field_value view). */
    private static String value(Object screen, int field) {
        // Takes either an activity or a view such as a list row, so a row's own field can be read.
        View view = screen instanceof Activity ? ((Activity) screen).findViewById(field) : ((View) screen).findViewById(field);
        return ((TextView) view.findViewById(R.id.entry_field_value)).getText().toString();
    }

    private static View find(Activity screen, int container, int id) {
        // Finds the child id inside the given container, since several fields reuse the same inner
        // ids.
        return screen.findViewById(container).findViewById(id);
    }

    /** Long-presses a row and picks an item of the popup it opens. */
    private static void popup(Activity screen, String row, int item) {
        longPress(screen, row);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        AppDriver.settle();
    }

    private static void longPress(Activity screen, String row) {
        // rowView needs the row's exact current text, as returned by rows or waitForRow.
        rowView(screen, row).performLongClick();
    }

    private static Activity openRow(Activity list, String text) {
        rowView(list, waitForRow(list, text)).performClick();
        // Returns the activity that the row's click started.
        return AppDriver.nextStarted();
    }

    /** Waits for the row holding the text and returns the row's text. */
    private static String waitForRow(Activity screen, String text) {
        // A one-element array lets the lambda keep the first matching row; the assertion's message
        // is the text searched for.
        String[] found = new String[1];
        assertTrue(text, AppDriver.waitFor(() -> (found[0] = rows(screen).stream().filter(r -> r.contains(text)).findFirst().orElse(null)) != null));
        return found[0];
    }

    /** The text of each row of the screen's shown list, its labels and values joined by " | ". */
    private static List<String> rows(Activity screen) {
        // One entry per child of the first shown list, in child order.
        List<String> rows = new ArrayList<>();
        for (View row : rowViews(screen)) rows.add(text(row));
        return rows;
    }

    /** Lays the list out 60 px high and gives its first shown row. */
    private static int firstShown(RecyclerView list) {
        // Idles the main looper, then lays the list out only 60 px tall, so few rows fit and the
        // first visible position depends on the scroll.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 60);
        return ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
    }

    /**
     * Compares each row's whole joined text for equality, so a partial text does not match and a
     * row whose text has changed is not found.
     */
    private static View rowView(Activity screen, String rowText) {
        for (View row : rowViews(screen)) {
            if (text(row).equals(rowText)) return row;
        }
        throw new AssertionError("no row " + rowText);
    }

    private static List<View> rowViews(Activity screen) {
        View root = screen.getWindow().getDecorView();
        // Lays the whole window out at 1080×1920 first, so that views report whether they are
        // shown.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        List<View> lists = new ArrayList<>();
        collect(root, android.R.id.list, lists);
        List<View> rows = new ArrayList<>();
        for (View list : lists) {
            // Only the first shown RecyclerView with the id android.R.id.list is used; other views
            // with that id, and hidden lists, are skipped. With none, the result is empty.
            if (!(list instanceof RecyclerView) || !list.isShown()) continue;
            // Lays the list out up to 20000 px tall at its current position, so it binds many more
            // rows than the screen would show.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
            list.layout(list.getLeft(), list.getTop(), list.getLeft() + 1080, list.getTop() + list.getMeasuredHeight());
            for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) rows.add(((ViewGroup) list).getChildAt(i));
            break;
        }
        return rows;
    }

    private static void collect(View view, int id, List<View> found) {
        // Depth-first, parent before children, so matches come out in tree order.
        if (view.getId() == id) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, found);
        }
    }

    private static String text(View view) {
        List<String> texts = new ArrayList<>();
        texts(view, texts);
        // Texts are joined with " | ": a row with the labels "A" and "B" reads "A | B".
        return String.join(" | ", texts);
    }

    private static void texts(View view, List<String> out) {
        // A view that is INVISIBLE or GONE is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static boolean shows(Activity screen, String text) {
        return shows(screen.getWindow().getDecorView(), text);
    }

    /**
     * True only when one view's text equals the given text; a longer label that merely contains it
     * does not count.
     */
    private static boolean shows(View root, String text) {
        List<String> texts = new ArrayList<>();
        texts(root, texts);
        return texts.contains(text);
    }

    /** Base64 as the app sends a claim's text parts: no padding, a line break at the end. */
    private static String b64(String text) {
        // The encoded text without its padding, plus a line break. "Lunch" is 5 bytes, which
        // encode to 8 characters ending in one "="; that is dropped, leaving 7 characters and a
        // "\n".
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)).replace("=", "") + "\n";
    }

    private static boolean logged(String request) {
        // Matches a whole logged line exactly, so every field and its order must agree.
        return Backend.running().requests().contains(request);
    }

    /**
     * Scans from the newest request back and needs the endpoint to be followed by a space, so an
     * endpoint name that is a prefix of a longer one does not match it; returns null when none
     * matches.
     */
    private static String last(String endpoint) {
        List<String> requests = Backend.running().requests();
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).startsWith(endpoint + " ")) return requests.get(i);
        }
        return null;
    }
}
