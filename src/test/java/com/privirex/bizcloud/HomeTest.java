/*
 * Robolectric tests that check the main screen of company HOME after a real sign-in through
 * AppDriver, which runs the app against Backend.running(). Each test checks visible views, saved
 * preferences and the request log that Backend.running().requests() keeps. signInHome is the
 * shared entry point. It returns only once the progress bar is gone and the server-driven cards
 * are shown, so later assertions see the screen after the replies were applied. The menu-text test
 * instead builds MainActivity with no active network and passes MENU replies straight to
 * onActionComplete.
 */
package com.privirex.bizcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.privirex.bizcloud.helper.ServerActionHelper.ServerAction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import backend.Backend;

/** The home screen (MainActivity) of the stand-in's company HOME, whose settings show some buttons and hide others. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test so each starts from the same prepared app and backend; the tests
        // read and write shared preferences, so they depend on this reset.
        AppDriver.prepare();
    }

    /** Signs in as hana (company HOME) and waits until the three cards and the settings have arrived. */
    private static Activity signInHome() {
        Activity main = AppDriver.signIn("hana", "hana555", "HOME");
        assertTrue(main instanceof MainActivity);
        // The cards turn visible only after server replies are handled, so waiting on all three
        // conditions, not just the progress bar, keeps the later assertions from racing those
        // replies; waitFor returning false on timeout fails the test here.
        assertTrue(AppDriver.waitFor(() -> main.findViewById(R.id.progress_bar).getVisibility() == View.GONE
                && main.findViewById(R.id.main_notification_history).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.main_surveillance).getVisibility() == View.VISIBLE));
        return main;
    }

    private static int visibility(Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    private static String text(Activity screen, int id) {
        // The cast assumes the id names a TextView; any other view type throws ClassCastException.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsCardsAndButtonsFromTheServer() {
        Activity main = signInHome();

        assertEquals("Hi, hana", ((AppCompatActivity) main).getSupportActionBar().getTitle().toString());
        // The day count is computed at run time, so the expected text matches on any run date;
        // once the expiry has passed, ChronoUnit.DAYS.between gives a negative count and the test
        // expects that number in the text.
        long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse("2030-01-15"));
        assertEquals("Expires on : 2030-01-15 (" + days + " day(s))", text(main, R.id.main_expiry));
        assertEquals(String.format("You are subscribed to the following modules:%nAttendance"), text(main, R.id.main_module));
        assertEquals(String.format("The following employees have birthdays this month:%nHana Wong(17 Dec)"), text(main, R.id.main_birthday));
        assertEquals(View.VISIBLE, visibility(main, R.id.main_birthday_card));
        // The birthday request must carry the key and branch saved during sign-in, so this checks
        // that the stored branch is the one sent to the server.
        assertTrue(Backend.running().requests().contains(
                "get_rpt_emp_dobalert key=k8c4e1a7d2f05b93 branchuuid=9b0a5e1d-b001-4f01-b001-b4a000000004"));

        // MENU_SETTINGS: notifications and service record on, Alienvoip off; allowed type "3": QR only;
        // the menu names Surveillance.
        assertEquals(View.VISIBLE, visibility(main, R.id.main_whatsapp_notification));
        assertEquals(View.VISIBLE, visibility(main, R.id.main_add_service_record));
        assertEquals(View.GONE, visibility(main, R.id.main_alienvoip));
        // Allowed attendance type "3" is stored as a preference; the next two asserts show that
        // this value hides the attendance button and shows the QR scanner.
        assertEquals("3", AppDriver.prefs().getString(main.getString(R.string.saved_allowed_attendance_types), ""));
        assertEquals(View.GONE, visibility(main, R.id.main_attendance));
        assertEquals(View.VISIBLE, visibility(main, R.id.main_qr_scanner));
        // The default is false, so this passes only if the biometrics preference was actually
        // written as true.
        assertTrue(AppDriver.prefs().getBoolean(main.getString(R.string.saved_attendance_biometrics), false));

        // A later home screen (the menu is cached, no MENU reply comes) still shows Surveillance.
        Activity again = AppDriver.openFromDrawer(main, "Home");
        assertEquals(View.VISIBLE, visibility(again, R.id.main_surveillance));
    }

    /** The Surveillance button follows the MENU reply's text: hidden when it names no Surveillance. */
    @Test
    public void surveillanceButtonFollowsMenuText() {
        Context app = RuntimeEnvironment.getApplication();
        // With no active network info, the activity built next cannot reach the server, so its
        // Surveillance button changes only through the replies passed in below.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onActionComplete(ServerAction.MENU, "<ul><li><a href=\"#\">Admin~~20~~1</a><ul><li><a href=\"#\">Surveillance~~2887~~1</a></li></ul></li></ul>", true);
        assertEquals(View.VISIBLE, visibility(main, R.id.main_surveillance));
        // A second reply without a Surveillance entry hides the button again, so visibility is
        // recomputed on every MENU reply rather than set once.
        main.onActionComplete(ServerAction.MENU, "<ul><li><a href=\"#\">Admin~~20~~1</a><ul><li><a href=\"#\">Home~~2614~~1</a></li></ul></li></ul>", true);
        assertEquals(View.GONE, visibility(main, R.id.main_surveillance));
    }

    @Test
    public void authenticationFailedLogsOut() {
        Activity main = signInHome();
        // The server no longer knows the saved key; the next home screen's MENU_SETTINGS is refused.
        AppDriver.prefs().edit().putString(main.getString(R.string.saved_api_key), "k-revoked-000000").apply();
        Activity home = AppDriver.openFromDrawer(main, "Home");
        assertTrue(home instanceof MainActivity);

        Activity login = AppDriver.nextStarted();
        assertNotNull(login);
        assertTrue(login instanceof LoginActivity);
        // The refused home screen finishes itself, so it does not stay on the back stack behind
        // the login screen.
        assertTrue(home.isFinishing());
        assertEquals("Invalid login, please try again.", ShadowToast.getTextOfLatestToast());
        // The default "x" would be returned for a missing key, so an empty string here proves
        // these values were overwritten with "" rather than removed.
        assertEquals("", AppDriver.prefs().getString(main.getString(R.string.saved_api_key), "x"));
        assertEquals("", AppDriver.prefs().getString(main.getString(R.string.saved_username), "x"));
        assertEquals("", AppDriver.prefs().getString(main.getString(R.string.saved_menu), "x"));
        // The log shows the refused call was the settings request sent with the revoked key.
        assertTrue(Backend.running().requests().contains("get_app_menu_setting key=k-revoked-000000"));
    }
}
