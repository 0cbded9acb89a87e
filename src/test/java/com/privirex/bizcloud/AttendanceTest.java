package com.privirex.bizcloud;

import static com.privirex.bizcloud.AttendanceDriver.dialogAfter;
import static com.privirex.bizcloud.AttendanceDriver.mark;
import static com.privirex.bizcloud.AttendanceDriver.request;
import static com.privirex.bizcloud.AttendanceDriver.rowView;
import static com.privirex.bizcloud.AttendanceDriver.rows;
import static com.privirex.bizcloud.AttendanceDriver.since;
import static com.privirex.bizcloud.AttendanceDriver.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privirex.bizcloud.filter.PickEmployeeUUIDActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** GPS attendance (SetAttendanceActivity) and bulk attendance, from the home screen's buttons. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceTest {
    /**
     * Attendance type uuids as the backend's types carry them, matched against attn_type_uuid in
     * logged requests.
     */
    private static final String CLOCK_IN = "7c1a0001-a77e-4d01-9a01-c10c00000001";
    private static final String BREAK_OUT = "7c1a0003-a77e-4d01-9a01-c10c00000003";

    @Before
    public void setUp() throws Exception {
        AppDriver.prepare();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Opens the attendance screen from home and waits until the types and the work pattern have arrived. */
    private static Activity attendanceScreen(Activity home) {
        home.findViewById(R.id.main_attendance).performClick();
        Activity screen = AppDriver.nextStarted();
        assertEquals(SetAttendanceActivity.class, screen.getClass());
        // The enabled Update status button is the only sign waited on that both replies have been
        // handled.
        assertTrue(AppDriver.waitFor(() -> screen.findViewById(R.id.set_attendance_update_status).isEnabled()));
        return screen;
    }

    /** Taps Update status and waits for the type grid. */
    private static RecyclerView typeGrid(Activity screen) {
        screen.findViewById(R.id.set_attendance_update_status).performClick();
        // Site Visit is the grid's last row, so waiting for it waits for the whole type list.
        rows(screen, r -> r.contains("Site Visit"));
        return screen.findViewById(android.R.id.list);
    }

    /** A type and a remark are sent with the device's fix; the record then shows in My Attendance and Clock in Detail. */
    @Test
    public void gpsAttendanceIsSubmittedAndShownInReports() {
        // Set before sign-in, so the fix is already the last known GPS location when the
        // attendance screen asks for one.
        AttendanceDriver.placeDevice(5.4141, 100.3288);
        Activity home = AttendanceDriver.home("jonas", "jonas135", "DEMO");
        // Taken after sign-in, so the exactly-one counts below cover only what opening the
        // attendance screen asked for.
        int mark = mark();
        Activity screen = attendanceScreen(home);
        assertEquals(1, since(mark, "get_attendance_type").size());
        assertEquals(1, since(mark, "get_rpt_employee_work_pattern").size());
        // Refresh asks the device for a new fix; the bar shows until it comes.
        View progress = screen.findViewById(R.id.set_attendance_progress);
        shadowOf(screen).clickMenuItem(R.id.action_refresh);
        // Checked before any looper idle, so the menu tap must show the bar synchronously.
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(AppDriver.waitFor(() -> progress.getVisibility() == View.GONE));

        RecyclerView grid = typeGrid(screen);
        // Sections in the order their category first comes, each button in the type's colour.
        assertEquals(Arrays.asList("Office", "Clock In", "Clock Out", "Break", "Break Out", "Break In", "Field", "Site Visit"),
                AttendanceDriver.rows(grid));
        TextView clockIn = rowView(grid, "Clock In").findViewById(R.id.set_attendance_type_name);
        assertEquals(Color.parseColor("#2E7D32"), clockIn.getBackgroundTintList().getDefaultColor());
        assertNull(((TextView) rowView(grid, "Break In").findViewById(R.id.set_attendance_type_name)).getBackgroundTintList());

        rowView(grid, "Clock In").performClick();
        AlertDialog remark = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Selected : Clock In", title(remark));
        ((EditText) remark.findViewById(R.id.alert_dialog_attendance_remark)).setText("Customer visit in Penang");
        remark.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The remark dialog is still the latest, so any newer dialog is the reply to the
        // submission.
        AlertDialog done = dialogAfter(remark);
        // Waits until a set_attendance request after the mark carries this account's key, and
        // takes the last such request found.
        String sent = request(mark, "set_attendance", "k2a6d8f1c3e59b74");
        // Each field is matched as a name=value piece. The coordinate is the latitude, a space,
        // then the longitude.
        for (String part : new String[]{"coordinate=5.4141 100.3288", "attn_type_uuid=" + CLOCK_IN, "reason=Customer visit in Penang",
                "work_pttn_uuid=3b0c0001-9a77-4e01-8b01-3b0c00001001", "locuuid=0c1a6f0e-10c1-4e01-a001-10c000000001", "user_id=105"}) {
            assertTrue(part, sent.contains(part));
        }
        // The app picks the date when it sends the request, so the test reads it back from the
        // request and checks it in the dialog and in both reports.
        String date = field(sent, "dateupdated");
        assertEquals("Attendance submitted", title(done));
        assertEquals("Clock In on " + date, shadowOf(done).getMessage().toString());

        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // OK finishes the attendance screen and starts the home screen again, which nextStarted
        // hands to Robolectric.
        assertTrue(AppDriver.waitFor(screen::isFinishing));
        Activity main = AppDriver.nextStarted();
        assertEquals(MainActivity.class, main.getClass());
        Activity mine = AppDriver.openFromDrawer(main, "My Attendance");
        String row = rows(mine, r -> r.stream().anyMatch(x -> x.contains("Customer visit in Penang"))).get(0);
        // The new record has to be the list's first row, not merely somewhere in it.
        assertTrue(row, row.startsWith("Location: Head Office | " + date + " | Clock In"));
        assertTrue(row, row.contains("Lebuh Pantai, 10300 George Town, Penang"));
        Activity clockIns = AppDriver.openFromDrawer(mine, "Clock in Detail");
        rows(clockIns, r -> r.stream().anyMatch(x -> x.contains("jonas") && x.contains(date)));
    }

    /** With MENU_SETTINGS asking for both: the biometric prompt, the camera, then the photo stamped from the address reply. */
    @Test
    public void biometricAndPhotoStepsUploadTheStampedPhoto() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        AttendanceDriver.placeDevice(1.2903, 103.8520);
        Activity home = AttendanceDriver.home("ines", "ines246", "FIELD");
        int mark = mark();
        Activity screen = attendanceScreen(home);

        // Empties the queue of activities started for a result, so the next one read is the
        // capture this flow starts.
        while (shadowOf(screen).getNextStartedActivityForResult() != null) {
            // the screens started before this one
        }
        screen.findViewById(R.id.set_attendance_update_status).performClick();
        assertTrue(AppDriver.waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null));
        // Nothing is started before the prompt is answered, so the camera comes only after
        // authentication.
        assertNull(shadowOf(screen).peekNextStartedActivityForResult());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        AppDriver.settle();

        // The camera app writes its photo where the app asked, then answers OK.
        ShadowActivity.IntentForResult capture = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLACK);
        // Maps the output URI's path to a file under the app's external files directory by
        // dropping the leading external_files segment.
        File file = new File(app.getExternalFilesDir(null), output.getPath().replaceFirst("^/external_files/", ""));
        try (OutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());

        // Break Out hides the remark: no dialog, the address info first, then the upload with the photo.
        rows(screen, r -> r.contains("Break Out"));
        RecyclerView grid = screen.findViewById(android.R.id.list);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        rowView(grid, "Break Out").performClick();
        AlertDialog done = dialogAfter(before);
        String info = request(mark, "get_attendance_address_info", "k4f7b2d9e0c16a85");
        // The remark is sent empty. The longitude logs as 103.852 because the double 103.8520
        // prints without its trailing zero.
        assertTrue(info, info.endsWith("coordinate=1.2903 103.852 uuid=" + BREAK_OUT + " remark="));
        String sent = request(mark, "set_attendance", "k4f7b2d9e0c16a85");
        assertTrue(sent, sent.contains("attn_type_uuid=" + BREAK_OUT + " "));
        // The attachment name carries the same dateupdated value as the request, followed by .bmp.
        assertTrue(sent, sent.contains("appe_attachment_1=C-5005-" + field(sent, "dateupdated") + ".bmp"));
        assertEquals("Break Out on " + field(sent, "dateupdated"), shadowOf(done).getMessage().toString());

        // The backend logs each uploaded file as file:name=N bytes. A size above 0 shows the
        // photo's bytes were sent.
        Matcher size = Pattern.compile("file:appe_attachment_1=(\\d+) bytes").matcher(sent);
        assertTrue(sent, size.find() && Integer.parseInt(size.group(1)) > 0);
    }

    /** Refresh reloads pattern and types; the remark is capped at 255; a hidden-remark type goes at once; a refusal titles the dialog. */
    @Test
    public void typeGridRemarkRulesAndRefusal() {
        AttendanceDriver.placeDevice(3.139, 101.6869);
        Activity screen = attendanceScreen(AttendanceDriver.home("kofi", "kofi864", "DEMO"));
        RecyclerView grid = typeGrid(screen);
        int mark = mark();
        // Refresh runs with the grid open. The exactly-one count shows the work pattern is fetched
        // again, once.
        shadowOf(screen).clickMenuItem(R.id.action_refresh);
        request(mark, "get_attendance_type", "k9e3b5a7d1f04c62");
        assertEquals(1, since(mark, "get_rpt_employee_work_pattern").size());

        rowView(grid, "Clock Out").performClick();
        AlertDialog remark = ShadowAlertDialog.getLatestAlertDialog();
        EditText text = remark.findViewById(R.id.alert_dialog_attendance_remark);
        // new char[300] holds 300 NUL characters, so the replace yields 300 r's. The field keeps
        // 255 of them and the counter reads 255/255.
        text.setText(new String(new char[300]).replace('\0', 'r'));
        assertEquals(255, text.length());
        assertEquals("255/255", ((TextView) remark.findViewById(R.id.alert_dialog_attendance_character_count)).getText().toString());
        // Cancel sends nothing: the count below finds only the Break Out submission after the
        // mark.
        remark.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        rowView(grid, "Break Out").performClick();
        AlertDialog done = dialogAfter(remark);
        assertEquals("Attendance submitted", title(done));
        String sent = request(mark, "set_attendance", "k9e3b5a7d1f04c62");
        // "reason= " followed straight by the next field means this type's reason went out empty.
        assertTrue(sent, sent.contains("reason= income_type") && sent.contains("attn_type_uuid=" + BREAK_OUT + " "));
        assertEquals(1, since(mark, "set_attendance").size());

        // The same type again within the minute: the server's refusal is the title, with no message.
        rowView(grid, "Break Out").performClick();
        // A dialog newer than the success dialog is the server's answer to the repeat.
        AlertDialog refused = dialogAfter(done);
        assertTrue(title(refused), title(refused).startsWith("Failed: Break Out was already recorded at "));
        assertEquals("", shadowOf(refused).getMessage().toString());
    }

    /** A fix at 0 is no fix: a note, no remark dialog, nothing sent. */
    @Test
    public void zeroFixIsRefused() {
        // Latitude and longitude both at 0 count as no fix.
        AttendanceDriver.placeDevice(0, 0);
        Activity screen = attendanceScreen(AttendanceDriver.home("bob", "bob456", "DEMO"));
        RecyclerView grid = typeGrid(screen);
        int mark = mark();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        rowView(grid, "Clock In").performClick();
        // The note is looked for among the window's text views, not as a dialog.
        assertTrue(AppDriver.waitFor(() -> AppDriver.textViews(screen.getWindow().getDecorView()).stream()
                .anyMatch(v -> v.getText().toString().equals("Invalid GPS coordinates. Please try again."))));
        AppDriver.settle();
        // The latest dialog is still the one from before the tap, so no remark dialog opened.
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, since(mark, "set_attendance").size() + since(mark, "get_attendance_address_info").size());
    }

    /** The picked employees' uuids go in BULK_ATTENDANCE; its reply titles the dialog. */
    @Test
    public void bulkAttendanceForPickedEmployees() {
        AttendanceDriver.placeDevice(3.139, 101.6869);
        Activity home = AttendanceDriver.home("alice", "alice123", "DEMO");
        int mark = mark();
        home.findViewById(R.id.main_bulk_attendance).performClick();
        Activity bulk = AppDriver.nextStarted();
        View select = bulk.findViewById(R.id.bulk_attendance_select_employees);
        assertTrue(AppDriver.waitFor(select::isEnabled));
        request(mark, "get_attendance_type", "k7f3a9c2e1d04b58");

        select.performClick();
        // The picker is started for a result. AppDriver.start runs it, so its list and its result
        // are produced by the real screen.
        ShadowActivity.IntentForResult pick = shadowOf(bulk).getNextStartedActivityForResult();
        Activity picker = AppDriver.start(pick.intent);
        // Waits for all eight rows, then checks the employee in the second row.
        List<String> employees = rows(picker, r -> r.size() == 8);
        assertTrue(employees.toString(), employees.get(1).startsWith("Bob Lim"));
        RecyclerView list = picker.findViewById(android.R.id.list);
        rowView(list, "Bob Lim").performClick();
        rowView(list, "Frank Goh").performClick();
        // The select action finishes the picker with the picked uuids in its result.
        shadowOf(picker).clickMenuItem(R.id.action_select);
        assertTrue(picker.isFinishing());
        // Typing a name before the rows arrive filters an empty list.
        PickEmployeeUUIDActivity early = Robolectric.buildActivity(PickEmployeeUUIDActivity.class, pick.intent).create().start().resume().get();
        assertTrue(early.onQueryTextChange("Bo"));
        // Captured before the result is delivered, because delivering it sends the bulk request
        // whose reply opens the dialog.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Hands the picker's own result code and intent back to the bulk screen, as the system
        // would.
        shadowOf(bulk).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        AlertDialog reply = dialogAfter(before);
        assertTrue(request(mark, "set_attendance_bulk", "k7f3a9c2e1d04b58")
                .endsWith("adminuuid=b2e1d3c5-0002-4b22-8f02-b0b000000002,f6e5d4c3-0006-4f66-9d06-f4a4c0000006"));
        assertEquals("Attendance recorded for 2 employee(s): Bob Lim, Frank Goh", title(reply));
    }

    /** The value of one field of a logged request. */
    static String field(String request, String name) {
        // The value runs lazily up to the next " name=" or the end of the string. In "reason=a b
        // user_id=105", reason gives "a b", because " b" is not followed by "=". The leading space
        // keeps a name from matching inside a longer one, such as uuid inside attn_type_uuid.
        Matcher m = Pattern.compile(" " + name + "=(.*?)( [a-z_0-9]+=|$)").matcher(request);
        assertTrue(name, m.find());
        return m.group(1);
    }
}
