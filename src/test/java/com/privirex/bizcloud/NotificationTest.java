/*
 * Drives the app from sign-in under Robolectric to check push message handling, the two
 * notification histories, employee alerts, the balance screen and the camera grid. Tests feed FCM
 * data messages straight into the messaging service through deliver, and tap home-screen buttons
 * through open or openByText, which build the next started activity with next. Results are read
 * three ways: the visible text of a laid-out screen (shown), the backend's request log (sent,
 * count) and rows of the local notification table (status, rows). mTag keeps each test's bodies
 * and fcm ids apart from rows and requests left by other tests.
 */
package com.privirex.bizcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.privirex.bizcloud.helper.BizCloudFirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import backend.Backend;

/** Push messages, the notification histories, employee alerts, Alienvoip balance and Surveillance, from sign-in. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * Admin uuids for the adminuuid field of delivered messages; a history opened after signIn is
     * expected to list ALICE's rows and not BOB's, so the signed-in admin must match ALICE.
     */
    private static final String ALICE = "a1f0c2d4-0001-4a11-9e01-a11ce0000001";
    private static final String BOB = "b2e1d3c5-0002-4b22-8f02-b0b000000002";

    /**
     * Eight random characters appended to bodies and fcm ids, because checks go by substring over
     * shared stored rows and the request log, and a fixed text could match another test's data.
     */
    private final String mTag = UUID.randomUUID().toString().substring(0, 8);

    @Before
    public void setUp() throws Exception {
        AppDriver.prepare();
    }

    /** A data message is stored as DELIVERED, acknowledged, and shows in the history. */
    @Test
    public void pushMessageIsStoredAcknowledgedAndShownInHistory() {
        Activity main = signIn();
        // The fcm id carries the tag, so the acknowledgement below can be found by its fcm_uuid
        // value alone.
        deliver(ALICE, "Payroll", "Payslip ready " + mTag, "2026-12-16 10:00:00", "fcm-" + mTag, "0");
        // Polled with waitFor rather than checked once, since the DELIVERED acknowledgement may
        // reach the backend after deliver returns.
        assertTrue(AppDriver.waitFor(() -> sent("API_push_dn_notification", "status=DELIVERED", "fcm_uuid=fcm-" + mTag)));
        assertEquals("DELIVERED", status("fcm-" + mTag));

        // The expected "1  Payroll" is a row number, two spaces and the title, as each history row
        // shows it.
        String shown = shown(open(main, R.id.main_notification_history).get());
        assertTrue(shown, shown.contains("1  Payroll") && shown.contains("Payslip ready " + mTag));
    }

    /** Opening the history lists rows oldest first with HTML bodies and reports only DELIVERED rows as READ, once. */
    @Test
    public void openingHistoryMarksDeliveredRowsRead() {
        Activity main = signIn();
        // Delivered newest first on purpose: the check below needs the 09:00 row listed before the
        // 11:00 one, so list order must follow the message date and not arrival.
        deliver(ALICE, "Later", "<b>second</b> " + mTag, "2026-12-16 11:00:00", "b-" + mTag, "0");
        deliver(ALICE, "Earlier", "first " + mTag, "2026-12-16 09:00:00", "a-" + mTag, "0");

        String shown = shown(open(main, R.id.main_notification_history).get());
        // The body "<b>second</b>" must appear as plain "second", so the history renders bodies as
        // HTML instead of showing the tags.
        assertTrue(shown, shown.indexOf("1  Earlier") >= 0 && shown.indexOf("1  Earlier") < shown.indexOf("2  Later") && shown.contains("second " + mTag));
        // Both rows go out in one READ request with their fcm ids joined by a comma in list order:
        // a- (09:00) before b- (11:00).
        assertTrue(AppDriver.waitFor(() -> sent("API_push_dn_notification", "status=READ", "fcm_uuid=a-" + mTag + ",b-" + mTag)));
        assertEquals("READ", status("a-" + mTag));
        assertEquals("READ", status("b-" + mTag));

        // READ requests are counted before reopening; with no DELIVERED rows left, a second
        // opening must not add one.
        int reads = count("status=READ");
        open(main, R.id.main_notification_history);
        AppDriver.settle();
        assertEquals("no DELIVERED rows left, nothing sent", reads, count("status=READ"));
    }

    /** A launch with the "from" extra (a notification tap) opens the history once. */
    @Test
    public void notificationTapOpensHistoryOnce() {
        signIn();
        Intent tap = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The "from" extra is what marks a launch as a notification tap; its value is the same
        // sender number that deliver addresses messages from.
        tap.putExtra("from", "100000000001");
        AppDriver.start(tap);
        // The launch intent starts MainActivity, which in turn must start the history by itself.
        ActivityController<? extends Activity> main = next();
        assertEquals(MainActivity.class, main.get().getClass());
        assertEquals(NotificationHistoryActivity.class, next().get().getClass());

        // A pause and resume re-runs the main screen's lifecycle; no further activity may start,
        // so the extra is acted on only once.
        main.pause().resume();
        AppDriver.settle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** A swiped row is quoted; the reply is sent and stored locally (READ, "me" row) with the server's fcmuuid. */
    @Test
    public void replyQuotesSwipedRowAndIsStoredAfterServerAnswers() {
        Activity main = signIn();
        deliver(ALICE, "Meeting", "Room 4 at 3pm " + mTag, "2026-12-04 09:00:00", "q-" + mTag, "0");
        Activity history = open(main, R.id.main_notification_history).get();
        shown(history);
        // Swiping the only row right puts that row's body into the quote view.
        swipeRight(history.findViewById(android.R.id.list));
        assertEquals("Room 4 at 3pm " + mTag, ((TextView) history.findViewById(R.id.txt_quote)).getText().toString().trim());

        ((TextView) history.findViewById(R.id.text_content)).setText("  On my way " + mTag + " ");
        history.findViewById(R.id.btn_send).performClick();
        // The sent message is the quoted body inside a blockquote, a newline, then the trimmed
        // reply.
        String message = "<blockquote>Room 4 at 3pm " + mTag + "</blockquote>\nOn my way " + mTag;
        assertTrue(AppDriver.waitFor(() -> shown(history).contains("Reply Notification")));
        assertTrue(sent("API_push_inbound_notification", "message=" + message));
        // The GLOB pattern needs an fcmuuid in the 8-4-4-4-12 shape, so the stored row must carry
        // the id from the server's reply.
        assertEquals("the server's new fcmuuid, stored as READ", 1, rows("title = ? AND body = ? AND status = ? AND fcmuuid GLOB ?",
                "Reply Notification", message, "READ", "????????-????-????-????-????????????"));
        // On success the input box is emptied and the quote view hidden.
        assertEquals("", ((TextView) history.findViewById(R.id.text_content)).getText().toString());
        assertFalse(history.findViewById(R.id.view_quote).isShown());
    }

    /** A reply that the server does not answer with "200~~fcmuuid" shows a toast and stores nothing. */
    @Test
    public void replyRefusedByServerIsNotStored() {
        Activity history = open(signIn(), R.id.main_notification_history).get();
        // The saved API key is replaced before sending, so the backend refuses the reply.
        AppDriver.prefs().edit().putString(history.getString(R.string.saved_api_key), "revoked-" + mTag).commit();
        ((TextView) history.findViewById(R.id.text_content)).setText("Refused " + mTag);
        history.findViewById(R.id.btn_send).performClick();

        // The toast is awaited because the failure is only known after the request returns.
        assertTrue(AppDriver.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("Something wrong when sending your message, please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows("body = ?", "Refused " + mTag));
        // The typed text stays in the box after the failure, so the reply can be sent again.
        assertEquals("Refused " + mTag, ((TextView) history.findViewById(R.id.text_content)).getText().toString());
    }

    /** "Clear history?" Yes deletes this list's rows (waba 0) only. */
    @Test
    public void clearHistoryDeletesOnlyItsRows() {
        Activity main = signIn();
        // One row for each list: waba "0" belongs to this history and waba "1" to the other one.
        deliver(ALICE, "Old", "old " + mTag, "2026-12-01 09:00:00", "c-" + mTag, "0");
        deliver(ALICE, "WhatsApp", "wa " + mTag, "2026-12-01 09:00:00", "w-" + mTag, "1");
        Activity history = open(main, R.id.main_notification_history).get();
        assertTrue(shown(history).contains("old " + mTag));

        confirm(history, "Clear history?");
        assertFalse(shown(history).contains("old " + mTag));
        // status returns null once the row is deleted.
        assertNull(status("c-" + mTag));
        // The waba "1" row survives, so the clear is limited to this list's rows.
        assertEquals("DELIVERED", status("w-" + mTag));
    }

    /** The WhatsApp history shows waba 1 rows read-only, marks them read, and clears them. */
    @Test
    public void whatsappHistoryShowsReadsAndClears() {
        Activity main = signIn();
        deliver(ALICE, "WhatsApp", "wa text " + mTag, "2026-12-02 09:00:00", "w-" + mTag, "1");
        deliver(ALICE, "App", "app text " + mTag, "2026-12-02 09:00:00", "p-" + mTag, "0");
        Activity whatsapp = open(main, R.id.main_whatsapp_notification).get();

        String shown = shown(whatsapp);
        assertTrue(shown, shown.contains("wa text " + mTag) && !shown.contains("app text " + mTag));
        // This screen hides the input box and the send button, so its rows can't be replied to.
        assertFalse(whatsapp.findViewById(R.id.text_content).isShown() || whatsapp.findViewById(R.id.btn_send).isShown());
        // Opening this history also sends READ for its rows, as the main history does.
        assertTrue(AppDriver.waitFor(() -> sent("API_push_dn_notification", "status=READ", "fcm_uuid=w-" + mTag)));

        confirm(whatsapp, "Clear history?");
        assertFalse(shown(whatsapp).contains("wa text " + mTag));
        assertNull(status("w-" + mTag));
        assertEquals("DELIVERED", status("p-" + mTag));
    }

    /** The caller's alerts, numbered in date order; a row's button marks it read and shows the reply. */
    @Test
    public void employeeAlertsListAndMarkAsRead() {
        Activity alerts = openByText(signIn(), "Employee Notifications");
        // The third numbered alert is awaited because the list fills after its request returns;
        // numbering runs "1.", "2.", "3." in date order.
        assertTrue(AppDriver.waitFor(() -> shown(alerts).contains("3. Year-end dinner")));
        String shown = shown(alerts);
        // No "payslip" text may show: only the signed-in caller's alerts are listed.
        assertTrue(shown, shown.contains("1. Your leave on 24 Dec was approved.") && shown.contains("2. Please submit")
                && !shown.contains("payslip"));

        ((android.view.ViewGroup) alerts.findViewById(android.R.id.list)).getChildAt(1)
                .findViewById(R.id.employee_notification_mark_as_read).performClick();
        // The button of the second row (child index 1) is clicked; the request must carry that
        // row's histuuid h-0002 with status Y.
        assertTrue(AppDriver.waitFor(() -> shown(alerts).contains("Notification marked as read")));
        assertTrue(sent("get_employee_notification_update", "histuuid=h-0002", "status=Y"));
    }

    /** A user without alerts sees the empty text. */
    @Test
    public void employeeAlertsEmptyShowsText() {
        // A different user and company, for whom the alert list is empty.
        Activity alerts = openByText(AppDriver.signIn("erin", "erin321", "SOLO"), "Employee Notifications");
        assertTrue(AppDriver.waitFor(() -> alerts.findViewById(R.id.employee_notification_empty).isShown()));
        assertFalse(alerts.findViewById(android.R.id.list).isShown());
    }

    /** The Alienvoip balance shows the server's text. */
    @Test
    public void alienvoipShowsBalance() {
        Activity voip = open(signIn(), R.id.main_alienvoip).get();
        TextView balance = voip.findViewById(R.id.alienvoip_main_balance);
        // Compared with startsWith because the text ends with an "as of" time that changes per
        // run.
        assertTrue(AppDriver.waitFor(() -> balance.getText().toString().startsWith("Balance: USD 42.75 (as of ")));
    }

    /** Four camera snapshots are fetched into the grid; a tap enlarges one, another tap returns to the grid. */
    @Test
    public void surveillanceShowsFourSnapshots() {
        ActivityController<? extends Activity> controller = open(signIn(), R.id.main_surveillance);
        Activity screen = controller.get();
        int[] ids = {R.id.surveillance_image_0, R.id.surveillance_image_1, R.id.surveillance_image_2, R.id.surveillance_image_3};
        // Only the fourth image is awaited; the loop then expects every image to have a
        // 64-pixel-wide bitmap.
        assertTrue(AppDriver.waitFor(() -> bitmap(screen, ids[3]) != null));
        for (int id : ids) assertEquals(64, bitmap(screen, id).getWidth());
        assertTrue(sent("get_surveillance"));

        screen.findViewById(R.id.surveillance_image_2).performClick();
        // A tap on one image shows the single large view and hides the four-image grid.
        assertTrue(screen.findViewById(R.id.surveillance_image).isShown() && !screen.findViewById(R.id.surveillance_view_4).isShown());
        // Compared by reference: the large view shows the very Bitmap object of the tapped image.
        assertTrue(bitmap(screen, R.id.surveillance_image) == bitmap(screen, R.id.surveillance_image_2));
        screen.findViewById(R.id.surveillance_image).performClick();
        assertTrue(screen.findViewById(R.id.surveillance_view_4).isShown());
        controller.pause();
    }

    /** Every data message is stored and acknowledged, whichever admin it is for; the open history of the signed-in admin updates at once. */
    @Test
    public void serviceStoresAllDataMessagesAndUpdatesOpenHistory() {
        // The history is already open when messages arrive, so the signed-in admin's row must
        // reach a live screen.
        Activity history = open(signIn(), R.id.main_notification_history).get();
        deliver(BOB, "For Bob", "bob " + mTag, "2026-12-03 09:00:00", "o-" + mTag, "0");
        deliver(ALICE, "Live", "live " + mTag, "2026-12-03 09:00:00", "l-" + mTag, "0");

        assertTrue(AppDriver.waitFor(() -> shown(history).contains("live " + mTag)));
        // BOB's message is stored but not listed for the signed-in admin.
        assertFalse(shown(history).contains("bob " + mTag));
        // READ at once because the open history marks arriving rows read.
        assertEquals("READ", status("l-" + mTag));
        // Each data field lands in its column: adminuuid in uuid, messagedate in date, waba as
        // text.
        assertEquals(1, rows("uuid = ? AND title = ? AND subtitle = ? AND body = ? AND date = ? AND waba = ? AND status = ?",
                BOB, "For Bob", "sub", "bob " + mTag, "2026-12-03 09:00:00", "0", "DELIVERED"));
        assertTrue(AppDriver.waitFor(() -> sent("API_push_dn_notification", "status=DELIVERED", "fcm_uuid=o-" + mTag)));
    }

    /** A message with a notification payload is neither stored nor acknowledged. */
    @Test
    public void notificationPayloadIsIgnored() {
        signIn();
        Bundle bundle = new Bundle();
        // "gcm.n.e" set to "1" makes the RemoteMessage carry a notification payload, the kind the
        // service must skip.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "Shown by the system");
        bundle.putString("adminuuid", ALICE);
        bundle.putString("fcm_uuid", "n-" + mTag);
        Robolectric.setupService(BizCloudFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(bundle));
        AppDriver.settle();
        assertNull(status("n-" + mTag));
        // count finds no API_push_dn_notification request naming this id, so nothing was
        // acknowledged.
        assertEquals(0, count("n-" + mTag));
    }

    // --- helpers ---

    private static Activity signIn() {
        // assertNotNull makes a failed sign-in stop the test here rather than at a later click.
        Activity main = AppDriver.signIn("alice", "alice123", "DEMO");
        assertNotNull(main);
        return main;
    }

    /** The system's delivery of an FCM data message to the app's messaging service. */
    private static void deliver(String admin, String title, String body, String date, String fcmUuid, String waba) {
        // Keys are the data fields the service reads; subtitle is always "sub", which the row
        // check in serviceStoresAllDataMessagesAndUpdatesOpenHistory relies on.
        Map<String, String> data = new HashMap<>();
        data.put("adminuuid", admin);
        data.put("title", title);
        data.put("subtitle", "sub");
        data.put("body", body);
        data.put("messagedate", date);
        data.put("fcm_uuid", fcmUuid);
        data.put("waba", waba);
        BizCloudFirebaseMessagingService service = Robolectric.setupService(BizCloudFirebaseMessagingService.class);
        // A new service instance per message, each set up through Robolectric's service lifecycle.
        service.onMessageReceived(new RemoteMessage.Builder("100000000001@fcm.googleapis.com").setData(data).build());
    }

    /** Taps a home screen button once it is shown and returns the screen it opens. */
    private static ActivityController<? extends Activity> open(Activity main, int button) {
        // The button is awaited until shown, since home screen items may appear only after sign-in
        // finishes loading.
        View view = main.findViewById(button);
        assertTrue(AppDriver.waitFor(view::isShown));
        view.performClick();
        return next();
    }

    /**
     * Clicks the first TextView in the window whose text equals the given one, and fails with an
     * AssertionError naming the text when none does.
     */
    private static Activity openByText(Activity main, String text) {
        for (TextView view : AppDriver.textViews(main.getWindow().getDecorView())) {
            if (view.getText().toString().equals(text)) {
                view.performClick();
                return next().get();
            }
        }
        throw new AssertionError("no button " + text);
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> next() {
        // A one-element array lets the lambda keep the intent it polls for.
        Intent[] intent = new Intent[1];
        assertTrue(AppDriver.waitFor(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        try {
            // Robolectric records started activities without running them, so the class named by
            // the intent is built and set up here with that same intent, keeping its extras.
            return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent[0].getComponent().getClassName()), intent[0]).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Picks the options menu's Clear history and confirms the dialog. */
    private static void confirm(Activity screen, String title) {
        // The dialog's title is checked before Yes is pressed, so a different dialog fails the
        // test instead of being confirmed.
        shadowOf(screen).clickMenuItem(R.id.action_clear_history);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
    }

    /** Lays the screen out and returns its visible text. */
    private static String shown(Activity screen) {
        View root = screen.getWindow().getDecorView();
        // The decor view is measured and laid out at 1080x1920 first, because isShown and the
        // RecyclerView's child rows depend on a layout pass.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        StringBuilder out = new StringBuilder();
        for (TextView view : AppDriver.textViews(root)) {
            // Only shown views count, one line per TextView in tree order.
            if (view.isShown()) out.append(view.getText()).append('\n');
        }
        return out.toString();
    }

    /** A finger drags the first row to the right (past a quarter of its width) and lifts. */
    private static void swipeRight(RecyclerView list) {
        View row = list.getChildAt(0);
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The finger moves from x 100 to 700, 600 pixels in all, past a quarter of a 1080-wide
        // row.
        float[] xs = {100, 160, 300, 500, 700};
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xs[0], y, 0));
        for (int i = 1; i < xs.length; i++) {
            // Moves are 20 ms apart; a draw after each renders the list between events as a real
            // frame would.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, MotionEvent.ACTION_MOVE, xs[i], y, 0));
            list.draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
        }
        // The finger lifts at 200 ms, at the last x, ending the gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, xs[xs.length - 1], y, 0));
        AppDriver.settle();
    }

    private static Bitmap bitmap(Activity screen, int id) {
        ImageView view = screen.findViewById(id);
        // null while the image holds no bitmap, which lets the surveillance wait poll for it.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    /** Whether the stand-in received a request to the endpoint with all the given "name=value" parts. */
    private static boolean sent(String endpoint, String... parts) {
        for (String request : Backend.running().requests()) {
            // The endpoint must be the whole request or its first word followed by a space, so a
            // longer endpoint sharing the prefix doesn't match.
            if (!request.startsWith(endpoint + " ") && !request.equals(endpoint)) continue;
            boolean all = true;
            // A space is added after the request so each part, the last one too, must stand
            // between spaces; "status=READ" thus can't match inside "status=READX".
            for (String part : parts) all &= (request + " ").contains(" " + part + " ");
            if (all) return true;
        }
        return false;
    }

    private static int count(String part) {
        int n = 0;
        // Only API_push_dn_notification requests count, by plain substring, so a part may match
        // inside a longer value.
        for (String request : Backend.running().requests()) if (request.startsWith("API_push_dn_notification") && request.contains(part)) n++;
        return n;
    }

    /** The stored status of a notification row, or null when there is none. */
    private static String status(String fcmUuid) {
        // A new DatabaseHelper per call; try-with-resources closes both the cursor and the helper,
        // and only the first matching row is read.
        try (DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
             Cursor cursor = helper.getReadableDatabase().query("notification", new String[]{"status"}, "fcmuuid = ?", new String[]{fcmUuid}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private static int rows(String where, String... args) {
        // Every column is queried (null), since only the number of matching rows matters.
        try (DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
             Cursor cursor = helper.getReadableDatabase().query("notification", null, where, args, null, null, null)) {
            return cursor.getCount();
        }
    }

}
