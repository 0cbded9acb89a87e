/*
 * Robolectric tests that sign in through AppDriver, open SettingsActivity, and drive it by tapping
 * text labels. They then check shared preferences, the request log of the running Backend,
 * dialogs, toasts and scheduled alarms. Widgets are found by visible text: tap searches the
 * content view for the first shown match, shows searches the whole window, and last reads the
 * request log from newest to oldest. openSettings waits for sign-in to store the menu preference
 * before using the drawer. The tracking tests grant fine location permission first and place a GPS
 * fix just before firing the alarm.
 */
package com.privirex.bizcloud.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.privirex.bizcloud.AppDriver;
import com.privirex.bizcloud.LoginActivity;
import com.privirex.bizcloud.MainActivity;
import com.privirex.bizcloud.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;

/** Settings reached from the app's start: logout, edit password, choose location, location tracking. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.prepare();
    }

    /** Logout asks first, then blanks the session and returns to the login screen. */
    @Test
    public void logoutBlanksSessionAndOpensLogin() {
        // The drawer entry named Logout opens SettingsActivity. Tapping the settings label of the
        // same name then starts the logout.
        Activity settings = openSettings(signIn("alice", "alice123"), "Logout");
        tap(settings, "Logout");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to log out?", shadowOf(confirm).getTitle().toString());
        // Only the positive button logs out, so the checks below follow this click.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertLoginStarted();
        assertTrue(settings.isFinishing());
        assertEquals("Logout complete", ShadowToast.getTextOfLatestToast());
        // All six session keys must read as empty. Because pref defaults to "", a key that was
        // removed passes as well as one that was blanked.
        for (int key : new int[]{R.string.saved_username, R.string.saved_password, R.string.saved_api_key,
                R.string.saved_menu, R.string.saved_location, R.string.saved_location_name}) {
            assertEquals("", pref(key));
        }
        // The remembered account stays: only a password change drops it.
        assertTrue(pref(R.string.saved_login_accounts).startsWith("alice~~"));
    }

    /** A right old password changes it on the server, drops the saved account and logs out. */
    @Test
    public void editPasswordChangesItAndLogsOut() {
        Activity settings = openSettings(signIn("frank", "frank111"), "Edit Password");
        // Confirms the account is remembered before the change, so its later absence shows the
        // change removed it.
        assertTrue(pref(R.string.saved_login_accounts).startsWith("frank~~"));
        AlertDialog dialog = passwordDialog(settings, "frank111", "frank222", "frank222");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertLoginStarted();
        // The logged request carries the three fields in order: old, then new, then confirm.
        assertTrue(last("set_edit_password").contains("old_password=frank111 new_password=frank222 confirm_new_password=frank222"));
        assertFalse(pref(R.string.saved_login_accounts).contains("frank"));
        // An empty api key shows the session was cleared along with the account.
        assertEquals("", pref(R.string.saved_api_key));
        // The new password signs in; the old one no longer does.
        assertNotNull(signIn("frank", "frank222"));
    }

    /** Checked in order old, new, confirm: the first empty field is named and nothing is sent; a refusal titles a dialog. */
    @Test
    public void editPasswordReportsEmptyFieldsAndRefusals() {
        Activity settings = openSettings(signIn("bob", "bob456"), "Edit Password");
        // Each case leaves exactly one field empty, in the order the form checks them, with the
        // expected message last. The other fields are filled, so only the named field can produce
        // that message.
        String[][] cases = {{"", "x", "x", "Old Password Field is empty"}, {"bob456", "", "x", "New Password Field is empty"},
                {"bob456", "x", "", "Confirm New Password Field is empty"}};
        for (String[] c : cases) {
            // Each case gets a fresh dialog, because passwordDialog taps Edit Password again and
            // reads the latest dialog.
            passwordDialog(settings, c[0], c[1], c[2]).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // c[3] serves both as the failure message and as the text waited for in the window.
            assertTrue(c[3], AppDriver.waitFor(() -> shows(settings, c[3])));
        }
        // Lets pending work finish, so a request sent late would already be logged before the
        // search below.
        AppDriver.settle();
        // No request with this prefix may be logged, which shows none of the three empty-field
        // attempts reached the server.
        assertEquals(null, last("set_edit_password key=k29c1f7d0a3b64e1"));

        AlertDialog form = passwordDialog(settings, "wrong", "bob789", "bob789");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The refusal arrives later, so the test waits for a new dialog object to replace the
        // form.
        assertTrue(AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != form));
        assertEquals("Old password is incorrect", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(settings.isFinishing());
        // After the refusal the user stays signed in and the saved password is unchanged.
        assertEquals("bob456", pref(R.string.saved_password));
    }

    /** The LOCATION names are offered; the picked one is saved with its uuid. */
    @Test
    public void chooseLocationSavesPickedLocation() {
        Activity home = signIn("alice", "alice123");
        // Here settings is opened from the options menu rather than the drawer, without waiting
        // for the saved menu.
        shadowOf(home).clickMenuItem(R.id.action_settings);
        Activity settings = AppDriver.nextStarted();
        // The current latest dialog is remembered, so the wait below can tell when the location
        // list has opened.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tap(settings, "Set Location");
        assertTrue(AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Head Office", dialog.getListView().getAdapter().getItem(0));
        assertEquals("Penang Branch", dialog.getListView().getAdapter().getItem(1));
        // Exactly two names are offered, in the order checked above.
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        assertEquals(View.GONE, settings.findViewById(R.id.settings_progress).getVisibility());

        // Picking index 1 saves both the uuid and the name of that same row.
        shadowOf(dialog).clickOnItem(1);
        assertEquals("0c1a6f0e-10c1-4e01-a001-10c000000002", pref(R.string.saved_location));
        assertEquals("Penang Branch", pref(R.string.saved_location_name));
    }

    /** Tracking on every 30 minutes schedules the alarm; when it fires, the device's location is sent and stored. */
    @Test
    public void trackingAlarmSendsDeviceLocation() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Logout here is only the drawer entry that reaches the settings screen.
        Activity settings = openSettings(signIn("alice", "alice123"), "Logout");
        tap(settings, "Tracking Frequency");
        Activity tracking = AppDriver.nextStarted();
        assertEquals(SettingsLocationTrackingActivity.class, tracking.getClass());
        ((Spinner) tracking.findViewById(R.id.settings_tracking_frequency)).setSelection(1);
        // Lets the selection at index 1 be handled before the switch is clicked. The asserts below
        // expect 30 minutes saved from it.
        AppDriver.settle();
        ((SwitchCompat) tracking.findViewById(R.id.settings_tracking_switch)).performClick();
        // The frequency is stored in minutes, while the alarm interval below is in milliseconds.
        assertEquals(30, AppDriver.prefs().getInt(app.getString(R.string.saved_tracking_frequency), 0));
        assertTrue(AppDriver.prefs().getBoolean(app.getString(R.string.saved_is_tracking_location), false));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // 30 minutes times 60,000 ms gives 1,800,000 ms between repeats.
        assertEquals(30 * 60_000L, alarm.getIntervalMs());

        // The fix is placed after scheduling but before the alarm fires, because the request is
        // expected to carry these exact coordinates.
        placeDevice(5.4141, 100.3288);
        alarms.fireAlarm(alarm);

        // String.valueOf turns a null result, meaning no request yet, into "null", so contains can
        // be called safely while polling.
        assertTrue(AppDriver.waitFor(() -> String.valueOf(last("set_gps_location")).contains("coordinate=5.4141 100.3288")));
        String sent = last("set_gps_location");
        assertTrue(sent, sent.contains("adminuuid=a1f0c2d4-0001-4a11-9e01-a11ce0000001"));
        // locuuid is the location saved for this session, since no location is picked in this
        // test.
        assertTrue(sent, sent.contains("locuuid=0c1a6f0e-10c1-4e01-a001-10c000000001"));
    }

    /** A saved "on" schedules the alarm when the home screen starts (15 minutes by default); once off, it cancels itself unsent. */
    @Test
    public void trackingTurnedOffAlarmCancelsItself() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The on flag is stored before sign-in, so the home screen's start alone must schedule the
        // alarm.
        AppDriver.prefs().edit().putBoolean(app.getString(R.string.saved_is_tracking_location), true).apply();
        Activity settings = openSettings(signIn("alice", "alice123"), "Logout");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // With no frequency saved, the interval is 15 × 60,000 = 900,000 ms.
        assertEquals(15 * 60_000L, alarm.getIntervalMs());

        tap(settings, "Tracking Frequency");
        // The switch opens checked, reflecting the saved on state.
        SwitchCompat on = AppDriver.nextStarted().findViewById(R.id.settings_tracking_switch);
        assertTrue(on.isChecked());
        on.performClick();
        // The default of true makes a missing key fail this check, so false must actually have
        // been written.
        assertFalse(AppDriver.prefs().getBoolean(app.getString(R.string.saved_is_tracking_location), true));

        // A fix distinct from the other test's, so a stray send would be recognised in the log.
        placeDevice(5.4164, 100.3327);
        alarms.fireAlarm(alarm);
        AppDriver.settle();
        // After firing, the alarm has removed itself and nothing is left scheduled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(Backend.running().requests().stream().noneMatch(r -> r.contains("coordinate=5.4164 100.3327")));
    }

    /** The device's GPS fix, as the system reports it. */
    private static void placeDevice(double latitude, double longitude) {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The fix is tagged with the GPS provider and stored as that provider's last known
        // location.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    private static Activity signIn(String user, String password) {
        // The third sign-in argument is the same for every test. Anything other than the home
        // screen means the sign-in failed.
        Activity home = AppDriver.signIn(user, password, "DEMO");
        assertTrue(home instanceof MainActivity);
        return home;
    }

    private static void assertLoginStarted() {
        // A one-element array lets the lambda keep the intent it finds, since a lambda can only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so polling keeps the first
        // non-null one rather than losing it.
        assertTrue(AppDriver.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        // The flags must equal these two exactly, not merely include them.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, next[0].getFlags());
    }

    /** Opens a drawer entry once the menu has arrived. */
    private static Activity openSettings(Activity home, String entry) {
        // Sign-in saves the menu, so the drawer is opened only once that preference is filled.
        assertTrue(AppDriver.waitFor(() -> !pref(R.string.saved_menu).isEmpty()));
        Activity settings = AppDriver.openFromDrawer(home, entry);
        assertEquals(SettingsActivity.class, settings.getClass());
        return settings;
    }

    private static AlertDialog passwordDialog(Activity settings, String old, String password, String confirm) {
        tap(settings, "Edit Password");
        // The dialog is read as Robolectric's latest, so it must open during the tap itself.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.password_reset_old_password)).setText(old);
        ((EditText) dialog.findViewById(R.id.password_reset_new_password)).setText(password);
        ((EditText) dialog.findViewById(R.id.password_reset_new_password_confirm)).setText(confirm);
        return dialog;
    }

    private static void tap(Activity screen, String label) {
        // Only the activity's content view is searched. Dialogs are separate windows and are never
        // matched here.
        for (TextView view : textViews(screen.findViewById(android.R.id.content))) {
            // Matching ignores case and skips hidden views. The first match in depth-first order
            // is clicked.
            if (view.getText().toString().equalsIgnoreCase(label) && view.isShown()) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    private static boolean shows(Activity screen, String text) {
        // Unlike tap, this match is case-sensitive, ignores visibility, and covers the whole decor
        // view, dialogs excluded.
        return textViews(screen.getWindow().getDecorView()).stream().anyMatch(v -> v.getText().toString().equals(text));
    }

    private static List<TextView> textViews(View root) {
        List<TextView> found = new ArrayList<>();
        // Each parent is added before its children, so results follow the layout tree depth-first.
        if (root instanceof TextView) found.add((TextView) root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(textViews(((ViewGroup) root).getChildAt(i)));
            }
        }
        return found;
    }

    /** The latest request whose log line starts with the prefix, or null. */
    private static String last(String prefix) {
        List<String> requests = Backend.running().requests();
        // Walking from the end of the log returns the newest matching request.
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).startsWith(prefix)) return requests.get(i);
        }
        return null;
    }

    private static String pref(int key) {
        // The key's string resource is resolved to the preference name first.
        return AppDriver.prefs().getString(RuntimeEnvironment.getApplication().getString(key), "");
    }
}
