/*
 * Drives the e-Leave screens end to end under Robolectric, with each test signing in through
 * EleaveDriver after AppDriver.prepare has run. Helpers fill forms the way a user would: openForm,
 * fill, apply, claim and attach. Each test then checks both what the screen shows and the request
 * lines EleaveDriver records, which it reads back through last and sent. A random tag is added to
 * each reason so that checks can tell this test's rows and requests apart from others with the
 * same dates. Approver tests first create an application with apply, then sign in as the approving
 * user and pass the detail screen's result back to the list so it reloads.
 */
package com.privirex.bizcloud.eleave;

import static com.privirex.bizcloud.eleave.EleaveDriver.last;
import static com.privirex.bizcloud.eleave.EleaveDriver.pickDate;
import static com.privirex.bizcloud.eleave.EleaveDriver.row;
import static com.privirex.bizcloud.eleave.EleaveDriver.rowText;
import static com.privirex.bizcloud.eleave.EleaveDriver.select;
import static com.privirex.bizcloud.eleave.EleaveDriver.type;
import static com.privirex.bizcloud.eleave.EleaveDriver.waitShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.privirex.bizcloud.AppDriver;
import com.privirex.bizcloud.MainActivity;
import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.EntryFieldView;
import com.privirex.bizcloud.helper.FormSpinnerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.LocalDate;
import java.util.UUID;

/** e-Leave from sign-in: apply and claim leave, history, approvals, calendar, policy and types. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = EleaveDriver.SCREEN)
public class EleaveTest {
    /**
     * Expected literally after key= in the applicant's requests, so a request sent with another
     * session's key fails the contains and endsWith checks.
     */
    private static final String ALICE_KEY = "k7f3a9c2e1d04b58";

    /**
     * JUnit builds a new instance for each test method, so each test gets its own six-character
     * tag.
     */
    private final String mTag = UUID.randomUUID().toString().substring(0, 6);

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each sign-in starts from whatever state AppDriver sets up.
        AppDriver.prepare();
    }

    /** A full form with a gallery photo is sent, then shows in the history and the approver's list and detail. */
    @Test
    public void applyLeaveIsSentAndListed() throws Exception {
        Activity form = openForm();
        // fill waits for the resume-date lookup after each date pick, so the resume date is final
        // by the assertion that follows.
        fill(form, "Annual Leave", "2027-03-04", "2027-03-05", "Wedding in Melaka " + mTag);
        // The stand-in's reply: after the weekend and the company's event on 8 March.
        assertEquals("2027-03-09", value(form, R.id.apply_leave_resume_date));
        // Attaches a gallery photo to the first slot before submitting, so the upload goes with
        // the same request as part appe_attachment_1.
        attach(form, R.id.apply_leave_attachment_1, false);
        form.findViewById(R.id.apply_leave_submit).performClick();

        // After a successful submit the form starts the history screen and finishes itself. Both
        // are checked, so a form left open also fails the test.
        Intent next = EleaveDriver.nextIntent();
        assertEquals(LeaveHistoryActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(form.isFinishing());
        String sent = last("eleave_apply_leave");
        // Fields must appear in this order and with these spacings; for a full day, daytypeperiod
        // is sent empty.
        assertTrue(sent, sent.contains("username=alice password=alice123 key=" + ALICE_KEY + " leaveType=Annual Leave daytype=Full Day"
                + " daytypeperiod= datefr=2027-03-04 dateto=2027-03-05 reason=Wedding in Melaka " + mTag
                + " rp=Bob Lim ec=012-9988776 resumeDate=2027-03-09"));
        // Requires a nonzero byte count, so an empty upload such as an unreadable photo fails.
        assertTrue(sent, sent.matches(".* file:appe_attachment_1=[1-9][0-9]* bytes"));

        Activity history = AppDriver.start(next);
        // The history screen opened from the submit intent shows the success dialog as soon as it
        // starts.
        assertEquals("Leave Application Success", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        waitShows(history, "2027-03-04");
        String row = rowText(row(history, "2027-03-04"));
        assertTrue(row, row.contains("Annual Leave\nPending") && row.contains("2\n") && row.contains("2027-03-09"));

        // Signs in as the approving user, whose list must contain the application just sent.
        Activity approvals = EleaveDriver.open("bob", "bob456", "Leave Approval");
        waitShows(approvals, "2027-03-04");
        row = rowText(row(approvals, "2027-03-04"));
        assertTrue(row, row.startsWith("alice\nAnnual Leave\nPending"));

        // The approver's detail links the photo that alice sent: its link serves the uploaded bytes.
        row(approvals, "2027-03-04").performClick();
        Activity detail = AppDriver.start(EleaveDriver.nextIntent());
        waitShows(detail, "View attachment");
        detail.findViewById(R.id.eleave_leave_approval_detail_attachment).performClick();
        String link = EleaveDriver.nextIntent().getDataString();
        assertTrue(link, link.startsWith("https://api.backend.example/files/") && link.endsWith(".jpg"));
        // Pulls the byte count out of the recorded request. For example, "...
        // file:appe_attachment_1=5321 bytes" becomes "5321", which is then compared with the
        // length downloaded from the link.
        String size = sent.replaceAll(".* file:appe_attachment_1=([0-9]+) bytes", "$1");
        try (InputStream in = new URL(link).openStream()) {
            assertEquals(size, Integer.toString(in.readAllBytes().length));
        }
    }

    /** Type, then reason are checked before sending; a half day covers one date and asks for its period's resume date; a refusal shows as sent. */
    @Test
    public void applyLeaveChecksFieldsHalfDayAndRefusal() {
        Activity form = openForm();
        // The count taken before both failing submits is compared afterwards, which proves that
        // neither validation error sent a request.
        int sent = EleaveDriver.sent("eleave_apply_leave").size();
        // With nothing filled in, the type check fires first; the reason check is reached only
        // once a type is picked.
        form.findViewById(R.id.apply_leave_submit).performClick();
        assertEquals("Please select a leave type.", ShadowToast.getTextOfLatestToast());
        select(spinner(form, R.id.apply_leave_type), "Medical Leave");
        form.findViewById(R.id.apply_leave_submit).performClick();
        assertEquals("Reason field is empty", ShadowToast.getTextOfLatestToast());
        assertEquals(sent, EleaveDriver.sent("eleave_apply_leave").size());

        // Choosing Half Day reveals the period spinner, which the resume-date request then uses.
        select(spinner(form, R.id.apply_leave_day), "Half Day");
        assertTrue(form.findViewById(R.id.apply_leave_day_period).isShown());
        pickDate(dayButton(form, R.id.apply_leave_from_date), "2026-11-10");
        // On a half day the From pick is copied to To and shown in the d MMM yyyy style, for
        // example 10 Nov 2026.
        assertEquals("10 Nov 2026", ((android.widget.TextView) dayButton(form, R.id.apply_leave_to_date)).getText().toString());
        // The default period is AM, so the leave ends the same morning and work resumes on
        // 2026-11-10. Switching to PM moves the resume date to the next day, 2026-11-11.
        assertTrue(AppDriver.waitFor(() -> value(form, R.id.apply_leave_resume_date).equals("2026-11-10")));
        assertTrue(last("get_leave_resume_date").endsWith("enddate=2026-11-10 applytype=AM"));
        select(spinner(form, R.id.apply_leave_day_period), "PM");
        assertTrue(AppDriver.waitFor(() -> value(form, R.id.apply_leave_resume_date).equals("2026-11-11")));

        type(form.findViewById(R.id.apply_leave_reason), "Clinic " + mTag);
        form.findViewById(R.id.apply_leave_submit).performClick();
        // The reply arrives asynchronously, so the test waits for the tagged request and a showing
        // dialog together.
        assertTrue(AppDriver.waitFor(() -> last("eleave_apply_leave").contains("Clinic " + mTag)
                && ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        assertTrue(last("eleave_apply_leave").contains("daytype=Half Day daytypeperiod=PM datefr=2026-11-10 dateto=2026-11-10"));
        // The server's refusal text is shown unchanged in the dialog, and the form stays open so
        // the user can correct it.
        assertEquals("Error: you have already applied for leave from 2026-11-09 to 2026-11-11",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(form.isFinishing());
    }

    /** A half-day claim with a camera photo is sent; OK opens the home screen once; the list shows it and searches by date. */
    @Test
    public void claimLeaveIsSentOnceAndListed() {
        Activity form = EleaveDriver.open("alice", "alice123", "Claim Leave");
        // Waits until the three claim types have loaded, because selecting before then would find
        // no matching item.
        assertTrue(AppDriver.waitFor(() -> spinner(form, R.id.claim_leave_type).getCount() == 3));
        // The menu item is the claim form's submit; with no type chosen it only shows a toast.
        shadowOf(form).clickMenuItem(R.id.action_apply_leave);
        assertEquals("Please select a leave type.", ShadowToast.getTextOfLatestToast());
        claim(form, "Replacement Leave", "Half Day", "2027-02-06", "Worked at the Saturday fair " + mTag, true);

        String sent = last("eleave_apply_claimleave");
        // For claims, a half day is sent as daytype=0.5, and there is a single date datefr with no
        // To date.
        assertTrue(sent, sent.contains("key=" + ALICE_KEY + " leaveType=Replacement Leave daytype=0.5 datefr=2027-02-06 reason=Worked at the Saturday fair " + mTag));
        assertTrue(sent, sent.matches(".* file:appe_attachment_1=[1-9][0-9]* bytes"));
        assertEquals(MainActivity.class.getName(), EleaveDriver.nextIntent().getComponent().getClassName());
        // After settling, a second MainActivity start would still be queued; the null check proves
        // the OK tap started it only once.
        AppDriver.settle();
        assertNull("MainActivity is started once", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        Activity list = EleaveDriver.open("alice", "alice123", "Claim Leave List");
        waitShows(list, "2027-02-06", "2026-11-22");
        // Narrows the list to February 2027, so the older November row must drop out.
        EleaveDriver.search(list, "From Date", "2027-02-01", "To Date", "2027-02-28");
        assertTrue(AppDriver.waitFor(() -> !EleaveDriver.shown(list).contains("2026-11-22")));
        String row = rowText(row(list, "2027-02-06"));
        assertTrue(row, row.startsWith("alice\nReplacement Leave\nPending") && row.contains("0.5") && row.contains("2027-02-08"));
        // The search sends the first page, rows 1 to 50, with the picked dates.
        assertTrue(last("get_rpt_leaveclaimhistory").endsWith("key=" + ALICE_KEY + " limitFr=1 limitTo=50 dateFr=2027-02-01 dateTo=2027-02-28"));
    }

    /** The history searches by dates and name; a row's detail cancels it, and the list reloads with the new status. */
    @Test
    public void historySearchDetailAndCancel() {
        // Creates a fresh Emergency Leave application so this run's tag is present in the history.
        apply("Emergency Leave", "2027-04-12", "2027-04-13", "Burst pipe " + mTag);
        Activity history = EleaveDriver.open("alice", "alice123", "Application History");
        waitShows(history, "2027-04-12", "2026-11-09");
        // The name filter is a partial string, and it is sent as nm alongside the applicant's user
        // name and password.
        EleaveDriver.search(history, "From Date", "2027-04-01", "To Date", "2027-04-30", "Name", "ali");
        assertTrue(EleaveDriver.shown(history), AppDriver.waitFor(() -> !EleaveDriver.shown(history).contains("2026-11-09")));
        assertTrue(last("get_rpt_leavehistory").endsWith("dateFr=2027-04-01 dateTo=2027-04-30 nm=ali u_uname=alice u_password=alice123"));

        row(history, "2027-04-12").performClick();
        Intent started = EleaveDriver.nextIntent();
        Activity detail = AppDriver.start(started);
        assertEquals(LeaveHistoryDetailActivity.class, detail.getClass());
        waitShows(detail, "Emergency Leave", "Burst pipe " + mTag, "Pending", "2027-04-14", "bob", "dave");
        detail.findViewById(R.id.leave_history_detail_cancel).performClick();
        // The first OK confirms the cancel prompt. The second, after the reply, dismisses the
        // result dialog.
        EleaveDriver.ok();
        assertTrue(AppDriver.waitFor(() -> "Leave application canceled".equals(message())));
        EleaveDriver.ok();
        // The cancel request names the group event that the list passed to the detail screen in
        // its intent extra.
        assertTrue(last("set_eleave_cancel").endsWith("groupevent=" + started.getStringExtra(LeaveHistoryDetailActivity.INTENT_GROUP_EVENT_ID)));

        // Passes the detail screen's result back to the history, which must reload and show the
        // new status.
        EleaveDriver.returnResult(history, started, detail);
        assertTrue(AppDriver.waitFor(() -> rowText(row(history, "2027-04-12")).contains("Canceled")));
    }

    /** The approver opens an application, approves it and the list shows the new status; an attachment opens in a viewer. */
    @Test
    public void approverDecidesAndListShowsIt() {
        apply("Annual Leave", "2027-05-17", "2027-05-19", "School holidays " + mTag);
        Activity list = EleaveDriver.open("bob", "bob456", "Leave Approval");
        waitShows(list, "2027-05-17");
        row(list, "2027-05-17").performClick();
        Intent started = EleaveDriver.nextIntent();
        Activity detail = AppDriver.start(started);
        // The wait includes 3, which is the day count for 17 to 19 May, and both approvers.
        waitShows(detail, "Decision", "alice", "School holidays " + mTag, "2027-05-19", "3", "bob", "dave");
        select(spinner(detail, R.id.eleave_leave_approval_decision), "Approved");
        detail.findViewById(R.id.eleave_leave_approval_submit).performClick();
        assertTrue(AppDriver.waitFor(() -> "Application approved".equals(message())));
        EleaveDriver.ok();
        // Approving sends an empty reject_reason, which is why the request ends with
        // reject_reason=.
        assertTrue(last("eleave_approve_leave").endsWith("leave_status=Approved reject_reason="));

        EleaveDriver.returnResult(list, started, detail);
        assertTrue(AppDriver.waitFor(() -> rowText(row(list, "2027-05-17")).contains("Approved")));

        // The 2026-11-09 application already carries a photo. Its attachment link opens with
        // ACTION_VIEW instead of being downloaded.
        row(list, "2026-11-09").performClick();
        Activity withPhoto = AppDriver.start(EleaveDriver.nextIntent());
        waitShows(withPhoto, "View attachment");
        withPhoto.findViewById(R.id.eleave_leave_approval_detail_attachment).performClick();
        Intent viewer = EleaveDriver.nextIntent();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("https://api.backend.example/files/cam1.png", viewer.getDataString());
    }

    /** The claim approver rejects a claim with a reason; back on the list, it shows the new status. */
    @Test
    public void claimApproverDecidesAndListReloads() {
        Activity form = EleaveDriver.open("alice", "alice123", "Claim Leave");
        assertTrue(AppDriver.waitFor(() -> spinner(form, R.id.claim_leave_type).getCount() == 3));
        // Full-day claim without a photo; claim waits for the success dialog and taps OK before
        // returning.
        claim(form, "Off-in-lieu", "Full Day", "2027-02-13", "Stock take " + mTag, false);

        Activity list = EleaveDriver.open("bob", "bob456", "Leave Claim Approval");
        waitShows(list, "2027-02-13");
        row(list, "2027-02-13").performClick();
        // The list pauses while the detail screen is on top and resumes after the block, which is
        // when it reloads.
        EleaveDriver.pauseResume(list, () -> {
            Activity detail = AppDriver.start(EleaveDriver.nextIntent());
            waitShows(detail, "bob", "alice", "Off-in-lieu", "Stock take " + mTag, "dave");
            select(spinner(detail, R.id.leave_claim_approval_decision), "Rejected");
            type(detail.findViewById(R.id.leave_claim_approval_reject_reason), "No duty roster");
            detail.findViewById(R.id.leave_claim_approval_submit).performClick();
            assertTrue(AppDriver.waitFor(() -> "Application rejected: No duty roster".equals(message())));
            assertTrue(last("eleave_approve_leave_claim").endsWith("leave_status=Rejected reject_reason=No duty roster"));
            EleaveDriver.ok();
            // OK on the result dialog closes the detail screen, which is what lets the list
            // resume.
            assertTrue(detail.isFinishing());
        });
        assertTrue(AppDriver.waitFor(() -> rowText(row(list, "2027-02-13")).contains("Rejected")));
    }

    /** One request for the current month; a tap expands a leave; decorations stay two; a search shows another range; Activity Calendar opens it too. */
    @Test
    public void calendarShowsMonthSearchesRange() {
        // Including the key in the prefix limits the counts to the applicant's calendar requests.
        String prefix = "get_calendar_leave_API key=" + ALICE_KEY;
        int before = EleaveDriver.sent(prefix).size();
        Activity calendar = EleaveDriver.open("alice", "alice123", "Leave Calendar");
        waitShows(calendar, "dave (EL)");
        AppDriver.settle();
        LocalDate today = LocalDate.now();
        // Exactly one request after open and settle shows the screen does not fetch the month
        // twice.
        assertEquals(1, EleaveDriver.sent(prefix).size() - before);
        // The default range is the whole current month. In February 2027, for example, it would be
        // dateFr=2027-02-01 dateTo=2027-02-28.
        assertTrue(last(prefix).endsWith("dateFr=" + today.withDayOfMonth(1) + " dateTo=" + today.withDayOfMonth(today.lengthOfMonth())));
        // A row starts collapsed, showing only the short name and type code; a tap reveals the
        // full name and the day count.
        assertFalse(EleaveDriver.shown(calendar).contains("Dave Kumar"));
        row(calendar, "dave (EL)").performClick();
        waitShows(calendar, "Dave Kumar", "1 day(s)");

        RecyclerView list = calendar.findViewById(android.R.id.list);
        // An empty pause and resume; the decoration count must stay two, which shows resuming does
        // not stack new dividers or headers.
        EleaveDriver.pauseResume(calendar, () -> { });
        assertEquals(2, list.getItemDecorationCount());

        EleaveDriver.search(calendar, "From Date", "2026-11-01", "To Date", "2026-11-30");
        assertTrue(last(prefix).endsWith("dateFr=2026-11-01 dateTo=2026-11-30"));
        waitShows(calendar, "alice (AL)");
        // The November search replaces the rows, so the current month's EL entry must be gone.
        assertFalse(EleaveDriver.shown(calendar).contains("dave (EL)"));

        // The drawer's Activity Calendar entry opens the same calendar screen class.
        assertEquals(LeaveCalendarActivity.class, AppDriver.openFromDrawer(calendar, "Activity Calendar").getClass());
    }

    /** The policy's four tabs show the caller's record, work days, approvers and balances; the leave types list. */
    @Test
    public void leavePolicyTabsAndLeaveTypes() {
        Activity policy = EleaveDriver.open("alice", "alice123", "Leave Policy");
        waitShows(policy, "Information", "Work", "Approval", "Balance", "Alice Tan", "Office Hours", "Yes");
        TabLayout tabs = policy.findViewById(R.id.tabs);
        // Tabs are indexed 0 to 3 as Information, Work, Approval and Balance; each tab's content
        // is awaited after it is selected.
        tabs.getTabAt(1).select();
        waitShows(policy, "Monday", "Friday", "17:00");
        tabs.getTabAt(2).select();
        waitShows(policy, "bob", "dave");
        tabs.getTabAt(3).select();
        waitShows(policy, "Medical Leave", "14");
        // The work tab's request is sent with an empty workpattern_id.
        assertTrue(last("get_rpt_leave_work").endsWith("key=" + ALICE_KEY + " workpattern_id="));

        Activity types = AppDriver.openFromDrawer(policy, "Leave Type");
        waitShows(types, "Annual Leave", "Unpaid Leave");
        String row = rowText(row(types, "Unpaid Leave"));
        // A type row begins with its name and code, holds 30 on a line of its own, and for this
        // type shows no Yes flag.
        assertTrue(row, row.startsWith("Unpaid Leave\nUPL\n") && row.contains("\n30\n") && !row.contains("Yes"));
    }

    /** Opens Apply Leave as alice once its lists and first resume dates have arrived. */
    private static Activity openForm() {
        Activity form = EleaveDriver.open("alice", "alice123", "Apply Leave");
        // Five items, including the placeholder at position 0, and a nonempty resume date show
        // that both startup requests have answered.
        assertTrue(AppDriver.waitFor(() -> spinner(form, R.id.apply_leave_type).getCount() == 5
                && !value(form, R.id.apply_leave_resume_date).isEmpty()));
        // Lets any remaining posted work finish so that later selections are not overwritten by
        // late replies.
        AppDriver.settle();
        assertEquals("--SELECT TYPE--", spinner(form, R.id.apply_leave_type).getItemAtPosition(0));
        return form;
    }

    /** Fills a full-day form; each date waits for its resume date. */
    private static void fill(Activity form, String type, String from, String to, String reason) {
        select(spinner(form, R.id.apply_leave_type), type);
        pickDate(dayButton(form, R.id.apply_leave_from_date), from);
        // The progress bar hides when the resume-date request ends. Waiting here keeps the To pick
        // from overlapping the From lookup.
        assertTrue(AppDriver.waitFor(() -> !form.findViewById(R.id.progress_bar).isShown()));
        pickDate(dayButton(form, R.id.apply_leave_to_date), to);
        assertTrue(AppDriver.waitFor(() -> !form.findViewById(R.id.progress_bar).isShown()));
        type(form.findViewById(R.id.apply_leave_reason), reason);
        type(form.findViewById(R.id.apply_leave_relief_personnel), "Bob Lim");
        type(form.findViewById(R.id.apply_leave_emergency_contact), "012-9988776");
    }

    /** alice applies through the form. */
    private static void apply(String type, String from, String to, String reason) {
        Activity form = openForm();
        fill(form, type, from, to, reason);
        form.findViewById(R.id.apply_leave_submit).performClick();
        // Checks only that submitting led to the history screen; the caller then opens the lists
        // itself.
        assertEquals(LeaveHistoryActivity.class.getName(), EleaveDriver.nextIntent().getComponent().getClassName());
    }

    /** Fills and submits the claim form, then waits for the reply dialog and taps OK. */
    private static void claim(Activity form, String type, String day, String date, String reason, boolean photo) {
        select(spinner(form, R.id.claim_leave_type), type);
        select(spinner(form, R.id.claim_leave_day), day);
        pickDate(dayButton(form, R.id.claim_leave_claim_date), date);
        type(form.findViewById(R.id.claim_leave_reason), reason);
        if (photo) attach(form, R.id.claim_leave_attachment_1, true);
        shadowOf(form).clickMenuItem(R.id.action_apply_leave);
        // The success dialog is awaited through its message text before OK is tapped; idle then
        // runs whatever the OK tap posted.
        assertTrue(AppDriver.waitFor(() -> message().contains("successfully")));
        EleaveDriver.ok();
        EleaveDriver.idle();
    }

    /**
     * Taps the photo field and picks the camera or the gallery; the device answers as a camera
     * app (writing the photo where asked) or the photo picker would.
     */
    private static void attach(Activity form, int field, boolean camera) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        if (camera) {
            // A resolvable camera activity and the CAMERA permission let the app's camera path get
            // as far as starting the capture intent.
            ResolveInfo cameraApp = new ResolveInfo();
            cameraApp.activityInfo = new ActivityInfo();
            cameraApp.activityInfo.packageName = "com.example.camera";
            cameraApp.activityInfo.name = "com.example.camera.Capture";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        form.findViewById(field).findViewById(R.id.entry_field_image).performClick();
        // Item 0 of the chooser is the camera and item 1 is the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(camera ? 0 : 1);
        EleaveDriver.idle();
        // The intent the app started; its result is delivered back to the form below.
        Intent request = shadowOf(app).getNextStartedActivity();
        Intent result = new Intent();
        // The camera path reads back the output URI the app passed in EXTRA_OUTPUT and returns no
        // data. The gallery path returns a picker-style content URI, made unique with nanoTime, as
        // the result's data.
        Uri photo = camera ? request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)
                : Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/" + System.nanoTime());
        if (!camera) result.setData(photo);
        // Serves the JPEG bytes at that URI, so the app's read through the content resolver gets
        // real image data.
        shadowOf(app.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(photo()));
        shadowOf(form).receiveResult(request, Activity.RESULT_OK, result);
        EleaveDriver.idle();
    }

    private static byte[] photo() {
        // A 64 by 48 single-colour JPEG at quality 90: small, but always nonempty, which keeps the
        // upload size above zero.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 120, 200));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        return bytes.toByteArray();
    }

    private static Spinner spinner(Activity screen, int id) {
        // Form spinners wrap the platform Spinner, which is the view that select and getCount work
        // on.
        return ((FormSpinnerView) screen.findViewById(id)).getSpinner();
    }

    private static View dayButton(Activity screen, int container) {
        // The clickable day view sits inside each date container under a shared id.
        return screen.findViewById(container).findViewById(R.id.day_picker_day);
    }

    private static String value(Activity screen, int id) {
        return ((EntryFieldView) screen.findViewById(id)).getValue().toString();
    }

    /** The message of the latest dialog, or "". */
    private static String message() {
        // A missing dialog or message gives "" so that the waitFor lambdas can call equals or
        // contains before any dialog appears.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || shadowOf(dialog).getMessage() == null ? "" : shadowOf(dialog).getMessage().toString();
    }
}
