/*
 * Robolectric tests of the login flow, driving LoginActivity through AppDriver and checking three
 * outputs: activities started (nextStarted), dialogs shown (waitForDialog, waitForListDialog) and
 * strings saved in preferences (pref). Server traffic is checked in Backend.running().requests(),
 * one log that keeps growing across tests. mark records its length before an action. since and
 * endpoints then keep only the later entries that carry the test user's name or api key, so
 * requests from other users or earlier tests are ignored. rows and click work on the list inside a
 * dialog, and untrusting makes every HTTPS handshake fail so a network error can be forced.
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.privirex.bizcloud.settings.LoginAccount;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import backend.Backend;

/** The launcher's sign-in (LoginActivity with LoginCompanyFragment) against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.prepare();
    }

    /** Two locations ask for one; the picked one is kept and home opens. */
    @Test
    public void signInAsksForLocationAndOpensHome() {
        // Taken before launch so the log offset excludes requests made by earlier tests.
        int mark = mark();
        AppDriver.typeLogin(AppDriver.launch(), "alice", "alice123", "DEMO");
        AlertDialog dialog = waitForListDialog();
        assertEquals("Select location", shadowOf(dialog).getTitle().toString());
        assertEquals(Arrays.asList("Head Office", "Penang Branch"), rows(dialog.getListView()));
        // Index 1 is the second row, "Penang Branch", so the saved location and branch below must
        // belong to that row.
        click(dialog.getListView(), 1);

        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Starting MainActivity sends its own calls, such as the company-id request; the company
        // id is saved only after that reply, which is why the test waits for it.
        assertNotNull(AppDriver.start(next));
        assertTrue(AppDriver.waitFor(() -> pref(R.string.saved_company_id).equals("C-1001")));
        assertEquals("k70eb24733a0a40c", pref(R.string.saved_api_key));
        assertEquals("101", pref(R.string.saved_current_admin_id));
        assertEquals("1", pref(R.string.saved_allowed_attendance_types));
        assertEquals("Penang Branch", pref(R.string.saved_location_name));
        assertEquals("0c1a6f0e-10c1-4e01-a001-10c000000002", pref(R.string.saved_location));
        assertEquals("9b0a5e1d-b001-4f01-b001-b4a000000002", pref(R.string.saved_branch));
        // Later calls carry key= instead of un=, so filtering by both the username and the
        // returned key collects the whole session.
        List<String> sent = endpoints(mark, "alice", "k70eb24733a0a40c");
        // Only the first two calls have a fixed order; the rest may arrive in any order, so they
        // are checked with containsAll.
        assertEquals(Arrays.asList("get_api_key", "get_user_allow_attn_type"), sent.subList(0, 2));
        assertTrue(sent.containsAll(Arrays.asList("get_company_id", "get_inv_loc")));
        // The first request already carries the device uuid stored in preferences, so that uuid
        // must be saved before the key request is sent.
        assertTrue(since(mark, "alice", "-").get(0).startsWith("get_api_key un=alice pwd=alice123 ccode=DEMO logindeviceuuid="
                + pref(R.string.saved_login_device_uuid)));
    }

    /** A company with one location goes straight on with it. */
    @Test
    public void singleLocationIsPickedWithoutAsking() {
        AppDriver.typeLogin(AppDriver.launch(), "erin", "erin321", "SOLO");
        Intent next = nextStarted();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Solo Shop", pref(R.string.saved_location_name));
        assertEquals("9b0a5e1d-b001-4f01-b001-b4a000000009", pref(R.string.saved_branch));
        // A null latest dialog means no dialog was created at all, so the single location was
        // taken without asking.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A refused login shows the server's text in "Login Failed" (no "~~", or expired). */
    @Test
    public void refusedLoginShowsServerText() {
        Activity login = AppDriver.launch();
        AppDriver.typeLogin(login, "bob", "wrong", "DEMO");
        AlertDialog dialog = waitForDialog();
        assertEquals("Login Failed", shadowOf(dialog).getTitle().toString());
        assertEquals("Invalid username, password or company code", shadowOf(dialog).getMessage().toString());
        // Dismissing this dialog means the next waitForDialog, which needs a showing dialog, waits
        // for the new one instead of returning this one.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AppDriver.typeLogin(login, "carol", "carol789", "OLDCO");
        dialog = waitForDialog();
        assertEquals("Your account expired.", shadowOf(dialog).getMessage().toString());
        // The expired account's refusal leaves no api key saved, and the asserts after it show no
        // activity was started.
        assertEquals("", pref(R.string.saved_api_key));
        assertEquals(View.GONE, login.findViewById(R.id.login_progress_bar).getVisibility());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Each empty field shows its message and nothing is sent. */
    @Test
    public void emptyFieldShowsItsMessage() {
        int mark = mark();
        Activity login = AppDriver.launch();
        // In each attempt only one field is empty, so each toast shows that field's message alone.
        AppDriver.typeLogin(login, "", "alice123", "DEMO");
        assertEquals(login.getString(R.string.no_username), ShadowToast.getTextOfLatestToast());
        AppDriver.typeLogin(login, "alice", "", "DEMO");
        assertEquals(login.getString(R.string.no_password), ShadowToast.getTextOfLatestToast());
        AppDriver.typeLogin(login, "alice", "alice123", "");
        assertEquals(login.getString(R.string.no_ccode), ShadowToast.getTextOfLatestToast());
        // Lets pending background work finish before checking that none of the three attempts sent
        // a key request; with "-" as key, the filter matches by username.
        AppDriver.settle();
        assertFalse(endpoints(mark, "alice", "-").contains("get_api_key"));
    }

    /** Back on the login screen, the saved account signs in again and home opens with the extras. */
    @Test
    public void returningSignsInAgainWithSavedAccount() {
        // The "from" extra on the launch intent is expected to reach MainActivity after the later
        // automatic sign-in.
        Intent launch = launchIntent().putExtra("from", "notification");
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, launch).setup();
        AppDriver.typeLogin(controller.get(), "bob", "bob456", "DEMO");
        AlertDialog dialog = waitForListDialog();
        click(dialog.getListView(), 0);
        assertNotNull(nextStarted());

        ((TextView) controller.get().findViewById(R.id.login_password)).setText("");
        ((TextView) controller.get().findViewById(R.id.login_company_code)).setText("");
        AppDriver.prefs().edit().putString(controller.get().getString(R.string.saved_api_key), "k-stale").commit();
        int mark = mark();
        // Driving the activity through pause, stop, restart and resume simulates returning to the
        // login screen, which triggers the automatic sign-in.
        controller.pause().stop().restart().start().resume();
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("notification", next.getStringExtra("from"));
        assertTrue(since(mark, "bob", "-").get(0).startsWith("get_api_key un=bob pwd=bob456 ccode=DEMO "));
        // Exactly two calls are sent on return, the key request and the allowed-types request, and
        // the fresh key then replaces the stale one.
        assertEquals(Arrays.asList("get_api_key", "get_user_allow_attn_type"), endpoints(mark, "bob", "k290f9a2b2c073a7"));
        assertEquals("k290f9a2b2c073a7", pref(R.string.saved_api_key));
    }

    /** KEY's biometric flag holds the login until the device's prompt succeeds. */
    @Test
    public void biometricFlagWaitsForThePrompt() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowBiometricManager device = Shadow.extract(app.getSystemService(BiometricManager.class));
        // The shadow reports that biometrics are available, so the app takes the prompt path after
        // the key reply.
        device.setCanAuthenticate(true);
        int mark = mark();
        AppDriver.typeLogin(AppDriver.launch(), "dave", "dave000", "DEMO");
        assertTrue(AppDriver.waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null));
        AppDriver.settle();
        // Until the prompt succeeds, only the key request has gone out and no key is saved, so the
        // login is held at the prompt.
        assertEquals(Arrays.asList("get_api_key"), endpoints(mark, "dave", "k5352b187d419f32"));
        assertEquals("", pref(R.string.saved_api_key));

        // Passing the prompt lets the login go on: the key is saved and the location list appears.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        AlertDialog dialog = waitForListDialog();
        assertEquals("k5352b187d419f32", pref(R.string.saved_api_key));
        click(dialog.getListView(), 0);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** "Select user" lists the saved accounts; picking one fills the form and signs in. */
    @Test
    public void pickingSavedAccountSignsIn() {
        // Saved accounts are written in the format produced by
        // LoginAccount.createStringFromLoginAccountList, the same string the app reads at launch.
        saveAccounts(new LoginAccount("bob", "bob456", "DEMO"), new LoginAccount("erin", "erin321", "SOLO"));
        int mark = mark();
        Activity login = AppDriver.launch();
        login.findViewById(R.id.login_select_user).performClick();
        AlertDialog dialog = waitForListDialog();
        assertEquals("Select user", shadowOf(dialog).getTitle().toString());
        // rows collects every TextView of each row, so each account adds two entries, its name and
        // its company code in brackets: four entries for two accounts.
        assertEquals(Arrays.asList("bob", "(DEMO)", "erin", "(SOLO)"), rows(dialog.getListView()));
        click(dialog.getListView(), 1);

        assertEquals("erin", ((TextView) login.findViewById(R.id.login_username)).getText().toString());
        assertEquals("SOLO", ((TextView) login.findViewById(R.id.login_company_code)).getText().toString());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The request carries the password from the saved account.
        assertTrue(since(mark, "erin", "-").get(0).startsWith("get_api_key un=erin pwd=erin321 ccode=SOLO "));
    }

    /** Clearing the saved accounts (after the confirm) empties them and disables both buttons. */
    @Test
    public void clearingSavedAccountsDisablesButtons() {
        // One saved account makes both account buttons start enabled.
        saveAccounts(new LoginAccount("bob", "bob456", "DEMO"));
        Activity login = AppDriver.launch();
        assertTrue(login.findViewById(R.id.login_select_user).isEnabled());
        login.findViewById(R.id.login_clear_users).performClick();
        AlertDialog dialog = waitForDialog();
        assertEquals("Clear Users?", shadowOf(dialog).getTitle().toString());
        // The positive button confirms the clear; settle lets the resulting work finish before the
        // buttons are checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle();

        assertFalse(login.findViewById(R.id.login_select_user).isEnabled());
        assertFalse(login.findViewById(R.id.login_clear_users).isEnabled());
        // pref returns "" for a missing key as well, so this holds whether the list was emptied or
        // removed.
        assertEquals("", pref(R.string.saved_login_accounts));
    }

    /** A sign-in puts its account first and replaces the older entry of the same user and company. */
    @Test
    public void signInSavesAccountFirstWithoutDuplicate() {
        // The older entry for the same user and company has an empty password, so the expected
        // result shows it was replaced, not merged.
        saveAccounts(new LoginAccount("bob", "bob456", "DEMO"), new LoginAccount("erin", "", "SOLO"));
        Activity login = AppDriver.launch();
        // Toggles the remember-me control before signing in.
        login.findViewById(R.id.login_remember_me).performClick();
        AppDriver.typeLogin(login, "erin", "erin321", "SOLO");
        assertNotNull(nextStarted());
        // Entries are joined by "(^|^)" and fields by "~~". The new entry comes first, and the
        // older entry for the same user and company is gone.
        assertEquals("erin~~erin321~~SOLO(^|^)bob~~bob456~~DEMO", pref(R.string.saved_login_accounts));
    }

    /** A KEY call that fails on the wire (IOException) clears the saved login and tells the user. */
    @Test
    public void unreachableServerClearsSavedLogin() throws Exception {
        // Saved credentials and key make the launched screen try an automatic sign-in without
        // typing.
        AppDriver.prefs().edit()
                .putString(RuntimeEnvironment.getApplication().getString(R.string.saved_username), "bob")
                .putString(RuntimeEnvironment.getApplication().getString(R.string.saved_password), "bob456")
                .putString(RuntimeEnvironment.getApplication().getString(R.string.saved_ccode), "DEMO")
                .putString(RuntimeEnvironment.getApplication().getString(R.string.saved_api_key), "k290f9a2b2c073a7")
                .commit();
        // The default factory is static and shared by the whole process, so it is kept here and
        // restored in finally to keep later tests from failing their handshakes.
        SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Every HTTPS handshake now fails, and the key call ends in an SSLHandshakeException,
        // which is a subclass of IOException.
        HttpsURLConnection.setDefaultSSLSocketFactory(untrusting());
        try {
            Activity login = AppDriver.launch();
            assertTrue(AppDriver.waitFor(() -> "Invalid login, please try again.".equals(ShadowToast.getTextOfLatestToast())));
            assertEquals("", pref(R.string.saved_api_key));
            assertEquals("", pref(R.string.saved_username));
            assertEquals(View.GONE, login.findViewById(R.id.login_progress_bar).getVisibility());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
        }
    }

    private static Intent launchIntent() {
        Context app = RuntimeEnvironment.getApplication();
        // Resolves the package's launcher activity; the test relies on that being LoginActivity.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private static void saveAccounts(LoginAccount... accounts) {
        // commit() writes synchronously, so the accounts are in place before the login screen
        // launches and reads them.
        AppDriver.prefs().edit().putString(RuntimeEnvironment.getApplication().getString(R.string.saved_login_accounts),
                LoginAccount.createStringFromLoginAccountList(Arrays.asList(accounts))).commit();
    }

    private static String pref(int key) {
        return AppDriver.prefs().getString(RuntimeEnvironment.getApplication().getString(key), "");
    }

    private static int mark() {
        // The current log size acts as an index: since reads from here on.
        return Backend.running().requests().size();
    }

    /** The requests received since the mark that carry this user's name or api key (other tests' may trail). */
    private static List<String> since(int mark, String user, String key) {
        List<String> all = Backend.running().requests();
        List<String> mine = new ArrayList<>();
        for (String request : all.subList(mark, all.size())) {
            // The spaces around the username mean "bob" does not match a longer name that starts
            // with "bob"; the key is matched after " key=".
            if (request.contains(" un=" + user + " ") || request.contains(" key=" + key)) mine.add(request);
        }
        return mine;
    }

    private static List<String> endpoints(int mark, String user, String key) {
        List<String> names = new ArrayList<>();
        // Each log entry starts with the endpoint name, so the first space-separated token is
        // kept.
        for (String request : since(mark, user, key)) names.add(request.split(" ")[0]);
        return names;
    }

    private static Intent nextStarted() {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda store the intent it polled; the waitFor result is
        // ignored, so on timeout this returns null and the caller's assert or dereference fails.
        AppDriver.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    private static AlertDialog waitForDialog() {
        AlertDialog[] dialog = new AlertDialog[1];
        // isShowing skips a latest dialog that was already dismissed.
        assertTrue(AppDriver.waitFor(() -> (dialog[0] = ShadowAlertDialog.getLatestAlertDialog()) != null
                && dialog[0].isShowing()));
        return dialog[0];
    }

    private static AlertDialog waitForListDialog() {
        AlertDialog[] dialog = new AlertDialog[1];
        // getListView is null for message-only dialogs, so this waits for a dialog that shows a
        // list of items.
        assertTrue(AppDriver.waitFor(() -> (dialog[0] = ShadowAlertDialog.getLatestAlertDialog()) != null
                && dialog[0].isShowing() && dialog[0].getListView() != null));
        return dialog[0];
    }

    private static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row's view is built fresh with a null convertView, and every TextView inside it
            // counts as one entry.
            for (TextView view : AppDriver.textViews(list.getAdapter().getView(i, null, list))) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }

    private static void click(ListView list, int position) {
        // The position is passed as both the position and the item id, so click handlers that read
        // either value see the same index.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static SSLSocketFactory untrusting() throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        // A trust manager whose checks always throw makes every handshake with this context fail.
        context.init(null, new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
                throw new java.security.cert.CertificateException("untrusted");
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
                throw new java.security.cert.CertificateException("untrusted");
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        return context.getSocketFactory();
    }
}
