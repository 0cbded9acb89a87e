/*
 * Drives QR attendance through the scanner screen. Each test signs in with AttendanceDriver.home
 * and opens the scanner from its home button, then feeds codes through scan: the text built by qr
 * is encrypted, Base64-encoded and passed to the app's BarcodeGraphicTracker as the barcode
 * detector would pass it. A mark() taken before scanning limits request and since to later
 * requests, and dialogAfter waits for a dialog newer than the given one. terminalTime sets the
 * code's clock, which decides whether the code is fresh or expired.
 */
package com.privirex.bizcloud;

import static com.privirex.bizcloud.AttendanceDriver.dialogAfter;
import static com.privirex.bizcloud.AttendanceDriver.mark;
import static com.privirex.bizcloud.AttendanceDriver.request;
import static com.privirex.bizcloud.AttendanceDriver.rowView;
import static com.privirex.bizcloud.AttendanceDriver.rows;
import static com.privirex.bizcloud.AttendanceDriver.since;
import static com.privirex.bizcloud.AttendanceDriver.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Base64;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.vision.barcode.Barcode;
import com.privirex.bizcloud.helper.BarcodeGraphicTracker;
import com.privirex.bizcloud.helper.Encrypter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** QR attendance: the scanner (ScannerActivity) reads a terminal's encrypted QR code. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    /**
     * Terminal uuid placed in each QR; the submit request must echo it as terminaluuid.
     */
    private static final String MAIN_ENTRANCE = "7e7a0001-0c0d-4e01-9e01-7e7a00000001";

    @Before
    public void setUp() throws Exception {
        AppDriver.prepare();
    }

    /** The terminal's clock as it prints it in the QR, the given time from now: "yyyy-MM-dd, HH:mm:ss". */
    private static String terminalTime(long fromNowMillis) {
        // Locale.US keeps the digits ASCII; tests drop the comma to get the "yyyy-MM-dd HH:mm:ss"
        // form the requests and dialogs carry.
        return new SimpleDateFormat("yyyy-MM-dd, HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + fromNowMillis));
    }

    /** A terminal's QR text: company, terminal, branch, uuids, time, temperature, no time-check skip, then the tail. */
    private static String qr(String time, String tail) {
        // Fields are joined by "~~" and the text ends with "<EOF>"; the qr- id comes from
        // time.hashCode(), so codes for different times differ. A tail of "~~noworkpattern~~1"
        // adds two fields, and an empty tail leaves them out.
        return "C-1001~~Main Entrance~~9b0a5e1d-b001-4f01-b001-b4a000000001~~" + MAIN_ENTRANCE + "~~qr-" + time.hashCode()
                + "~~" + time + "~~x~~36.6~~0" + tail + "<EOF>";
    }

    /** As the barcode detector does: the QR's raw value (Base64 of the 3DES text) goes to the app's tracker. */
    private static void scan(Activity scanner, String text) {
        byte[] encrypted = new Encrypter("REPLACE_WITH_3DES_KEY_24", "YOUR_IV8").encryptByte(text);
        Barcode barcode = new Barcode();
        barcode.format = Barcode.QR_CODE;
        // DEFAULT flags, as the detector's raw value is a Base64 string of the encrypted bytes.
        barcode.rawValue = Base64.encodeToString(encrypted, Base64.DEFAULT);
        // The scanner activity itself is the tracker's listener, so onNewItem reaches it directly.
        new BarcodeGraphicTracker((BarcodeGraphicTracker.BarcodeUpdateListener) scanner).onNewItem(1, barcode);
    }

    private static Activity scanner(String user, String password) {
        Activity home = AttendanceDriver.home(user, password, "DEMO");
        home.findViewById(R.id.main_qr_scanner).performClick();
        Activity scanner = AppDriver.nextStarted();
        assertEquals(ScannerActivity.class, scanner.getClass());
        return scanner;
    }

    /** A "noworkpattern" QR is verified and submitted with no type; it then shows in Clock in Detail. */
    @Test
    public void qrWithoutWorkPatternIsSubmittedAtOnce() {
        Activity scanner = scanner("frank", "frank111");
        // Taken before the scan so request and since only see what this scan causes.
        int mark = mark();
        String time = terminalTime(0);
        // The current latest dialog, so dialogAfter can tell the new one from it.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        scan(scanner, qr(time, "~~noworkpattern~~1"));
        AlertDialog done = dialogAfter(before);

        String sent = request(mark, "set_qr_attendance", "k8a1c4e7f2b0d963");
        // The terminal time without its comma, as sent in dateinsert and shown in the dialog.
        String at = time.replace(",", "");
        // Each part ends with a space so a longer value can't match; attn_type_uuid is empty for a
        // noworkpattern code and tempcloud is 1.
        for (String part : new String[]{"companyid=C-1001 ", "dateinsert=" + at + " ", "attn_type_uuid= ", "temperature=36.6 ",
                "tempcloud=1 ", "terminaluuid=" + MAIN_ENTRANCE + " ", "branchuuid=9b0a5e1d-b001-4f01-b001-b4a000000001 "}) {
            assertTrue(part, sent.contains(part));
        }
        // The verify request ends with skiptimecheck=0, the last QR field before the tail.
        assertTrue(request(mark, "verify_datetime_qr_attendance", "k8a1c4e7f2b0d963").endsWith(" skiptimecheck=0"));
        assertEquals("Attendance submitted", title(done));
        assertEquals("Attendance recorded on " + at, shadowOf(done).getMessage().toString());
        // The camera still sees the code while the dialog is up: no second record.
        scan(scanner, qr(time, "~~noworkpattern~~1"));
        AppDriver.settle();
        // Exactly one verify and one submit, so the repeated scan was ignored.
        assertEquals(1, since(mark, "verify_datetime_qr_attendance").size());
        assertEquals(1, since(mark, "set_qr_attendance").size());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // OK here leaves the scanner open, unlike OK after a picked type.
        assertFalse(scanner.isFinishing());

        Activity clockIns = AppDriver.openFromDrawer(scanner, "Clock in Detail");
        // The clock-in list must show the record with its time and temperature.
        rows(clockIns, r -> r.stream().anyMatch(x -> x.startsWith("frank") && x.contains(at + " | Type | Attendance | Temperature | 36.6")));
    }

    /** With nothing cached the picker fetches the types itself, keeps one set after a pause, and sends the choice. */
    @Test
    public void qrTypePickerFetchesTypesAndSendsTheChoice() {
        Activity scanner = scanner("bob", "bob456");
        // No attendance types are cached, so the scanner must fetch them itself.
        assertEquals("", AppDriver.prefs().getString(scanner.getString(R.string.saved_attendance_type), ""));
        int mark = mark();
        // Thirty seconds old, still accepted as current.
        String time = terminalTime(-30_000);
        scan(scanner, qr(time, ""));
        List<String> grid = rows(scanner, r -> r.contains("Site Visit"));
        // Exactly one work pattern fetch for this scan.
        assertEquals(1, since(mark, "get_rpt_employee_work_pattern").size());
        AttendanceDriver.pauseAndResume(scanner);
        // After pause and resume the grid is identical, so the types are not added a second time.
        assertEquals(grid, rows(scanner, r -> true));
        assertEquals(Arrays.asList("Office", "Clock In", "Clock Out", "Break", "Break Out", "Break In", "Field", "Site Visit"), grid);

        // Picking a type opens a remark dialog; its text is sent as reason.
        rowView(scanner.findViewById(android.R.id.list), "Site Visit").performClick();
        AlertDialog remark = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) remark.findViewById(R.id.alert_dialog_attendance_remark)).setText("Gate B");
        remark.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog done = dialogAfter(remark);

        String sent = request(mark, "set_qr_attendance", "k29c1f7d0a3b64e1");
        for (String part : new String[]{"reason=Gate B ", "attn_type_uuid=7c1a0005-a77e-4d01-9a01-c10c00000005 ",
                "work_pttn_uuid=3b0c0001-9a77-4e01-8b01-3b0c00001001 ", "device=Robolectric"}) {
            assertTrue(part, sent.contains(part));
        }
        assertEquals("Site Visit on " + time.replace(",", ""), shadowOf(done).getMessage().toString());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After OK the scanner finishes and MainActivity is started.
        assertTrue(AppDriver.waitFor(scanner::isFinishing));
        assertEquals(MainActivity.class, AppDriver.nextStarted().getClass());
    }

    /** A reply without SUCCESS titles a dialog; codes read meanwhile are ignored; after OK scanning goes on. */
    @Test
    public void refusedQrShowsTheReasonThenScanningResumes() {
        Activity scanner = scanner("alice", "alice123");
        int mark = mark();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // An hour-old code is refused with the expired title.
        scan(scanner, qr(terminalTime(-3_600_000), "~~noworkpattern~~1"));
        AlertDialog refused = dialogAfter(before);
        assertEquals("QR code expired, please scan the current code", title(refused));

        // While the refusal is up, a fresh code sends no request: verify stays at one.
        scan(scanner, qr(terminalTime(0), "~~noworkpattern~~1"));
        AppDriver.settle();
        assertEquals(1, since(mark, "verify_datetime_qr_attendance").size());

        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After OK, scanning resumes: a fresh code is accepted, giving two verifies and one
        // submit.
        scan(scanner, qr(terminalTime(0), "~~noworkpattern~~1"));
        assertEquals("Attendance submitted", title(dialogAfter(refused)));
        assertEquals(2, since(mark, "verify_datetime_qr_attendance").size());
        assertEquals(1, since(mark, "set_qr_attendance").size());
    }

    /** The scanner's menu opens its settings; a switch there is kept for the next scan. */
    @Test
    public void scannerSettingsOpenFromTheMenu() {
        Activity scanner = scanner("alice", "alice123");
        shadowOf(scanner).clickMenuItem(R.id.action_scanner_settings);
        AppDriver.settle();
        // The settings screen is a ScannerSettingsFragment placed in R.id.container.
        assertTrue(((FragmentActivity) scanner).getSupportFragmentManager().findFragmentById(R.id.container) instanceof ScannerSettingsFragment);
        RecyclerView settings = scanner.findViewById(androidx.preference.R.id.recycler_view);
        // Tapping the switch row stores true under scanner_front_camera.
        rowView(settings, "Use front camera").performClick();
        assertTrue(AppDriver.prefs().getBoolean(scanner.getString(R.string.scanner_front_camera), false));
        // The rows are printed in the message if the first row does not start with "Auto focus".
        assertTrue(AttendanceDriver.rows(settings).toString(), AttendanceDriver.rows(settings).get(0).startsWith("Auto focus"));
    }
}
