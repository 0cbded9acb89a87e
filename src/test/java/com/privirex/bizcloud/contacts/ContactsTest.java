/*
 * Drives the app's contacts and transaction-history screens under Robolectric through AppDriver,
 * and checks both what the screens show and the request lines that the running Backend logs. Each
 * test signs in and opens a drawer entry through open. It then reads a list as newline-joined text
 * through rows and text, taps rows found by their text, and answers the dialogs and date pickers
 * that the latest-dialog shadows expose. Request checks go through last, which reads
 * Backend.running().requests() from the newest entry back. mTag makes the names and descriptions a
 * test writes unique, so later text checks find that write and no other.
 */
package com.privirex.bizcloud.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.privirex.bizcloud.AppDriver;
import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.FormEditView;
import com.privirex.bizcloud.helper.FormSpinnerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import backend.Backend;

/** Contacts from the drawer: list and search, detail tabs, service history, new and edited contact, map, transactions. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own tag: eight characters
     * from the start of a random UUID, all hex digits. Tests append it to names and descriptions
     * so that rows they write can be told apart.
     */
    private final String mTag = UUID.randomUUID().toString().substring(0, 8);

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts from whatever state AppDriver.prepare sets
        // up.
        AppDriver.prepare();
    }

    /** The first page of contacts, then a search by name sent as comname. */
    @Test
    public void contactListSearchesByName() {
        // Opens the list as alice through the DEMO company sign-in in open.
        Activity screen = open("alice", "alice123", "Contact List All");
        assertTrue(AppDriver.waitFor(() -> rows(screen).contains("Cosmo Hardware")));
        // The row text is each shown label followed by a newline, so this checks the labels and
        // values of one row in their on-screen order.
        assertTrue(rows(screen), rows(screen).contains("Acme Trading Sdn Bhd\nCredit Term\n30 days\nPerson In Charge\nMr. Lee\n"
                + "Assign\nEntry : alice\nCategory\nWholesale\nEmail\nacme@example.com"));
        // Because last matches a prefix, a prefix that ends in "comname=" also matches a request
        // with a non-empty name; at this point only the unfiltered first page has been asked for.
        assertNotNull(last("get_rpt_cust key=k7f3a9c2e1d04b58 limitFr=1 limitTo=50 comname="));

        // The same search menu item is clicked twice: this first click opens the search panel, and
        // the second click, after the name is entered, runs the search.
        shadowOf(screen).clickMenuItem(R.id.action_search);
        AppDriver.settle();
        // Tapping the search value opens a text dialog, which is then fetched as the latest
        // AlertDialog.
        screen.findViewById(R.id.search_value).performClick();
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) name.findViewById(R.id.dialog_edittext)).setText("cosmo");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        shadowOf(screen).clickMenuItem(R.id.action_search);

        // Waits for both the logged request carrying comname=cosmo and the refreshed list, in
        // which no row containing "Acme" remains.
        assertTrue(AppDriver.waitFor(() -> last("get_rpt_cust key=k7f3a9c2e1d04b58 limitFr=1 limitTo=50 comname=cosmo") != null
                && rows(screen).contains("Cosmo Hardware") && !rows(screen).contains("Acme")));
    }

    /** The four tabs of a contact; the lock item flips its title and icon. */
    @Test
    public void contactDetailShowsFourTabsAndLockToggles() {
        // tab selects a page and polls until the page text contains the given word, then returns
        // that text for the contains checks below.
        Activity detail = openContact(open("alice", "alice123", "Contact List All"), "Acme Trading Sdn Bhd");
        String general = tab(detail, 0, "Acme");
        for (String shown : new String[]{"Type\nCompany\nName\nAcme Trading Sdn Bhd\n", "Email\nacme@example.com\nConfirmed\nYes\nBounced\nNo\n",
                "Corporate Info\nCompany\nAcme Trading Sdn Bhd\n", "Address\n12 Jalan Ampang\nLevel 8\nMenara Acme"}) {
            assertTrue(general, general.contains(shown));
        }
        String billing = tab(detail, 1, "Debtor");
        assertTrue(billing, billing.contains("Credit Limit\n50000.00\n") && billing.contains("Bank Name 1\nMaybank\n"));
        assertTrue(tab(detail, 2, "School").contains("School Name\nSMK Bukit Bintang\n"));
        String service = tab(detail, 3, "Compressor");
        assertTrue(service, service.contains("Quarterly aircond servicing\nService Date\n2026-11-20\nStatus\nCompleted\n"
                + "Compressor replacement quote\nService Date\n2026-12-08\nStatus\nPending"));
        // The service-history request is checked by its ending: it names the opened contact's
        // customer uuid.
        assertTrue(last("get_rpt_servicehistory").endsWith("customeruuid=c0a1b2c3-0001-4c01-8c01-c0c000000001"));

        // The lock item sits in the Toolbar's own menu, so it is reached through the Toolbar and
        // not through the activity shadow.
        android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) detail.findViewById(R.id.toolbar)).getMenu();
        // performIdentifierAction runs the item's action. After the first call the title reads
        // "Lock", and after the second it reads "Unlock", so each call flips the title.
        menu.performIdentifierAction(R.id.action_lock, 0);
        assertEquals("Lock", menu.findItem(R.id.action_lock).getTitle().toString());
        menu.performIdentifierAction(R.id.action_lock, 0);
        assertEquals("Unlock", menu.findItem(R.id.action_lock).getTitle().toString());
    }

    /** A service-history row opens its form with the record's spinners selected; Save stores it. */
    @Test
    public void serviceHistoryRecordIsEditedAndSaved() {
        Activity list = open("alice", "alice123", "Contact List All");
        Activity detail = openContact(list, "Bright Foods Enterprise");
        tab(detail, 3, "Cold room");
        // The service rows live in the page fragment's list, not in the activity's list, so the
        // row is looked up under page(detail, 3).
        tapRow(page(detail, 3).findViewById(android.R.id.list), "Cold room inspection");
        Activity form = AppDriver.nextStarted();
        Spinner status = ((FormSpinnerView) form.findViewById(R.id.service_history_status)).getSpinner();
        Spinner currency = ((FormSpinnerView) form.findViewById(R.id.service_history_collection_currency_code)).getSpinner();
        // Polled rather than read at once, until the status and currency spinners show the
        // record's values.
        assertTrue(AppDriver.waitFor(() -> "In Progress".equals(status.getSelectedItem()) && "MYR".equals(currency.getSelectedItem())));
        assertTrue(((CheckBox) form.findViewById(R.id.service_history_date_transit)).isChecked());
        assertFalse(((CheckBox) form.findViewById(R.id.service_history_reminder_email)).isChecked());
        assertEquals("2026-12-02", ((Button) form.findViewById(R.id.service_history_date_date)).getText().toString());

        EditText description = form.findViewById(R.id.service_history_description);
        // An empty description must block the save: a toast is shown and no request is sent.
        description.setText("");
        shadowOf(form).clickMenuItem(R.id.action_save_changes);
        assertEquals("Description field is empty", ShadowToast.getTextOfLatestToast());
        // The trailing space after "desc=" limits the match to a request whose description is
        // empty.
        assertNull(last("set_contact_history key=k7f3a9c2e1d04b58 histuuid=sh-0003 desc= "));

        description.setText("Cold room inspection " + mTag);
        form.findViewById(R.id.service_history_date_date).performClick();
        // Months are 0-based here, so month 11 is December and the button shows 2026-12-18.
        pickDate(2026, 11, 18);
        assertEquals("2026-12-18", ((Button) form.findViewById(R.id.service_history_date_date)).getText().toString());
        ((CheckBox) form.findViewById(R.id.service_history_reminder_email)).setChecked(true);
        // Spinner position 3; after the save the detail shows this record as Completed.
        status.setSelection(3);
        shadowOf(form).clickMenuItem(R.id.action_save_changes);

        // Waits until the latest AlertDialog exists and carries the success message.
        assertTrue(AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals("Service history updated")));
        // The request carries every field of the record, including the ones this test leaves
        // alone, such as the location, the reminder date and the cheque amount.
        assertTrue(last("set_contact_history").endsWith("histuuid=sh-0003 desc=Cold room inspection " + mTag
                + " appointment=Yes transit=Yes show_in_calendar=No location=Bright Foods store service_date=2026-12-18 email_remind=Yes"
                + " sms_remind=No cust_remind=Yes admin_remind=Yes display_reminder_on_calendar=No reminder_date=2026-11-30 currency_id=cc000001-0001-4c01-9c01-000000000001"
                + " cheque_amount=180.00 cheque_detail=Cash cheque_remark= service_status=13"));
        // Confirming the success dialog finishes the form.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppDriver.waitFor(form::isFinishing));

        // Reopens the contact from the list, so the check reads the stored record and not the
        // form's fields.
        String service = tab(openContact(list, "Bright Foods Enterprise"), 3, mTag);
        assertTrue(service, service.contains("Cold room inspection " + mTag + "\nService Date\n2026-12-18\nStatus\nCompleted"));
    }

    /** The form's checks (name, email, coordinate comma), then a new contact with a picked date; unpicked dates go empty. */
    @Test
    public void newContactIsCheckedSentAndListed() {
        // Opened as bob, whose requests carry a different key from alice's, as the set_contact
        // prefix below shows.
        Activity form = open("bob", "bob456", "New Contact");
        assertEquals("New Contact", form.getTitle().toString());
        // The add button runs every check; each failure shows a dialog, and the checks run in the
        // order name, email, coordinates.
        View add = form.findViewById(R.id.settings_user_add);
        add.performClick();
        assertEquals("Username field is empty.", dialogTitle());
        type(form, R.id.contact_name, "Delta Logistics " + mTag);
        add.performClick();
        assertEquals("Email field is empty.", dialogTitle());
        type(form, R.id.contact_email, "ops@delta.example");
        type(form, R.id.contact_coordinates, "3.0738 101.5183");
        add.performClick();
        // The comma message is shown as the dialog's own view, which is a TextView, and not as its
        // title.
        TextView message = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("Please make sure that you include comma(,) between the latitude and longitude.", message.getText().toString());
        // Nothing for this name has been sent while a check fails.
        assertTrue(Backend.running().requests().stream().noneMatch(r -> r.contains("comname=Delta Logistics " + mTag)));

        type(form, R.id.contact_coordinates, "3.0738,101.5183");
        type(form, R.id.contact_address, "7 Jalan Delta, Seksyen 13");
        type(form, R.id.contact_city, "Shah Alam");
        type(form, R.id.contact_office_number_1, "03-55101234");
        ((FormSpinnerView) form.findViewById(R.id.contact_gender)).getSpinner().setSelection(1);
        form.findViewById(R.id.contact_date_of_birth).findViewById(R.id.day_picker_day).performClick();
        // Month 4 is May, so the button shows "17 May 1992" and the request sends dob=1992-05-17.
        pickDate(1992, 4, 17);
        assertEquals("17 May 1992", ((Button) form.findViewById(R.id.contact_date_of_birth).findViewById(R.id.day_picker_day)).getText().toString());
        // Expands the billing section before its credit-limit field is typed into.
        form.findViewById(R.id.contact_billing_expand).performClick();
        type(form, R.id.contact_credit_limit, "15000.00");
        add.performClick();
        // Right after the click the add button is disabled.
        assertFalse(add.isEnabled());

        assertTrue(AppDriver.waitFor(() -> "New contact added".equals(ShadowToast.getTextOfLatestToast())));
        String sent = last("set_contact key=k29c1f7d0a3b64e1");
        // The dates that were not picked (member date elected, GST verified on, promise-to-pay,
        // next call) go out empty. Race and country, which the test does not touch, go out as
        // Malay and Malaysia.
        for (String part : new String[]{"comname=Delta Logistics " + mTag + " ic= add1=7 Jalan Delta, Seksyen 13 city=Shah Alam",
                "email=ops@delta.example office_no=03-55101234", "insertby=102", "member_date_elected= credit_balance=",
                "credit_limit=15000.00 sex=Female country=Malaysia", "gst_verified_on= gstno= dob=1992-05-17",
                "promise_pay_date= next_call_date= race=Malay", "coordinate=3.0738,101.5183"}) {
            assertTrue(sent, sent.contains(part));
        }
        // After the add, the app starts the contact list.
        Activity list = AppDriver.nextStarted();
        assertTrue(list instanceof ContactListActivity);
        // The new row shows the field captions with no values under them, and bob as the entry
        // user.
        assertTrue(AppDriver.waitFor(() -> rows(list).contains("Delta Logistics " + mTag + "\nCredit Term\nPerson In Charge\nAssign\nEntry : bob")));
        String general = tab(openContact(list, "Delta Logistics " + mTag), 0, mTag);
        assertTrue(general, general.contains("Date of Birth\n1992-05-17\nRace\nMalay\nGender\nFemale\n"));
    }

    /** The edit form is filled from the contact's record; the update carries its glacc uuid and shows in the detail. */
    @Test
    public void contactIsEditedFromItsDetail() {
        Activity list = open("alice", "alice123", "Contact List All");
        Activity detail = openContact(list, "Cosmo Hardware");
        shadowOf(detail).clickMenuItem(R.id.action_edit);
        Activity form = AppDriver.nextStarted();
        assertEquals("Edit Contact", form.getTitle().toString());
        FormEditView email = form.findViewById(R.id.contact_email);
        // Polled because the edit form is filled from the contact's record and not at once.
        assertTrue(AppDriver.waitFor(() -> email.getValue().toString().endsWith("@cosmo.example")));
        assertEquals("Cosmo Hardware", ((FormEditView) form.findViewById(R.id.contact_name)).getValue().toString());
        assertEquals("Indian", ((FormSpinnerView) form.findViewById(R.id.contact_race)).getSelectedValue());
        // The coordinates field is present in the edit form but not shown.
        assertFalse(form.findViewById(R.id.contact_coordinates).isShown());

        type(form, R.id.contact_email, "accounts-" + mTag + "@cosmo.example");
        // Expands the billing section so that the next-call date picker inside it can be tapped.
        form.findViewById(R.id.contact_billing_expand).performClick();
        form.findViewById(R.id.contact_next_call_date).findViewById(R.id.day_picker_day).performClick();
        // Month 0 is January, sent as next_call_date=2027-01-15.
        pickDate(2027, 0, 15);
        form.findViewById(R.id.settings_user_add).performClick();

        assertTrue(AppDriver.waitFor(() -> "Contact updated".equals(ShadowToast.getTextOfLatestToast())));
        // The form is already finishing once the "Contact updated" toast is seen.
        assertTrue(form.isFinishing());
        // An update is update_contact with the contact's cuuid, unlike the set_contact used for a
        // new contact, and it also carries the contact's glaccuuid.
        String sent = last("update_contact key=k7f3a9c2e1d04b58 cuuid=c0a1b2c3-0003-4c03-8c03-c0c000000003 comname=Cosmo Hardware");
        for (String part : new String[]{"email=accounts-" + mTag + "@cosmo.example", "glaccuuid=9a1c0d2e-0003-4e03-9a03-91acc0000003",
                "member_date_elected= credit_balance=0.00", "gst_verified_on= gstno= dob= bank_name=RHB", "next_call_date=2027-01-15 race=Indian"}) {
            assertTrue(sent, sent.contains(part));
        }
        String general = tab(openContact(list, "Cosmo Hardware"), 0, mTag);
        assertTrue(general, general.contains("Email\naccounts-" + mTag + "@cosmo.example\n"));
    }

    /** With location off the app offers the settings; with a fix it opens Maps at the device's position. */
    @Test
    public void showMapOpensMapsAtDevicePosition() {
        Context app = RuntimeEnvironment.getApplication();
        // Fine-location permission is granted so the map path reaches the provider check; with
        // both providers disabled, the app offers the location settings.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Registers an activity in the Maps package with an ACTION_VIEW filter for geo: URIs, so
        // the geo intent resolves to that package.
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, geo);

        Activity form = open("alice", "alice123", "New Contact");
        confirmMap(form);
        assertEquals("Location is off", dialogTitle());

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(3.139);
        here.setLongitude(101.6869);
        here.setTime(System.currentTimeMillis());
        // With GPS enabled and a last known fix, the same confirmation now starts Maps.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        confirmMap(form);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The coordinates are written with six decimals: 3.139 becomes 3.139000 and 101.6869
        // becomes 101.686900.
        assertEquals("geo:3.139000,101.686900", started.getDataString());
        assertEquals("com.google.android.apps.maps", started.getPackage());
    }

    /** All credit transactions, then those between two picked dates. */
    @Test
    public void transactionHistoryFiltersByDate() {
        Activity screen = open("alice", "alice123", "Transaction History");
        assertTrue(AppDriver.waitFor(() -> rows(screen).contains("Top-up 500 credits")));
        // The newest transaction comes first; debits show as negative credits, here -300.00
        // leaving 80.00.
        assertTrue(rows(screen), rows(screen).startsWith("2026-12-09\nSMS blast (300)\nAcme Trading Sdn Bhd\nCredits\n-300.00\nBalance\n80.00\n"));
        // Amounts of a thousand or more carry a grouping comma, as in 1,000.00.
        assertTrue(rows(screen), rows(screen).contains("Top-up 1000 credits\nCosmo Hardware\nCredits\n1,000.00\nBalance\n1,000.00"));

        shadowOf(screen).clickMenuItem(R.id.action_search);
        AppDriver.settle();
        // The search panel's Buttons are collected in tree order; the test takes the first as From
        // and the second as To.
        List<Button> dates = buttons(screen.findViewById(R.id.search_layout));
        // Before a search, the From date shows 2026-12-01.
        assertEquals("2026-12-01", dates.get(0).getText().toString());
        dates.get(0).performClick();
        // Month 10 is November, so the range becomes 2026-11-01 to 2026-11-30, as the logged
        // request shows.
        pickDate(2026, 10, 1);
        dates.get(1).performClick();
        pickDate(2026, 10, 30);
        shadowOf(screen).clickMenuItem(R.id.action_search);

        assertTrue(AppDriver.waitFor(() -> last("get_rpt_cust_credit_history").endsWith("limitFr=1 limitTo=50 dateFr=2026-11-01 dateTo=2026-11-30")
                && rows(screen).contains("Top-up 200 credits") && !rows(screen).contains("SMS blast")));
        assertTrue(rows(screen), rows(screen).contains("WhatsApp broadcast (45)") && !rows(screen).contains("Top-up 500"));
    }

    /**
     * Signs in with company DEMO and waits until the saved_menu preference is non-empty before
     * asking AppDriver to open the drawer entry with the given title.
     */
    private static Activity open(String user, String password, String title) {
        Activity home = AppDriver.signIn(user, password, "DEMO");
        assertTrue(AppDriver.waitFor(() -> !AppDriver.prefs().getString(home.getString(R.string.saved_menu), "").isEmpty()));
        return AppDriver.openFromDrawer(home, title);
    }

    /** Taps the contact's row in the list and returns the detail screen it starts. */
    private static Activity openContact(Activity list, String name) {
        // Waits for the row before tapping, because tapRow throws at once when no row matches.
        assertTrue(AppDriver.waitFor(() -> rows(list).contains(name)));
        tapRow(list.findViewById(android.R.id.list), name);
        Activity detail = AppDriver.nextStarted();
        // Fails the test if the tap did not start the contact detail screen.
        assertTrue(detail instanceof ContactDetailActivity);
        return detail;
    }

    /** Selects a tab and returns its page's text once it shows the expected text. */
    private static String tab(Activity detail, int position, String expected) {
        ((TabLayout) detail.findViewById(R.id.tabs)).getTabAt(position).select();
        // Advances the main looper by one second of virtual time after the tab is selected, before
        // polling for the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A one-element array lets the lambda keep the last text it read. If the wait runs out,
        // the last text seen is returned (or "" if the page never had a view), and the caller's
        // assertion shows it as its message.
        String[] shown = {""};
        AppDriver.waitFor(() -> page(detail, position) != null
                && (shown[0] = text(page(detail, position).findViewById(android.R.id.list))).contains(expected));
        return shown[0];
    }

    /**
     * Looks up the page fragment by the tag "f" plus the position; returns null while no such
     * fragment exists or it has no view, which tab treats as not yet shown.
     */
    private static View page(Activity detail, int position) {
        Fragment page = ((FragmentActivity) detail).getSupportFragmentManager().findFragmentByTag("f" + position);
        return page == null ? null : page.getView();
    }

    /**
     * Every map tap first asks "Please Confirm"; the positive button carries on with the location
     * check.
     */
    private static void confirmMap(Activity form) {
        form.findViewById(R.id.contact_show_map).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please Confirm", shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
    }

    /** Sets the date in the picker dialog just opened and taps OK (month 0-based). */
    private static void pickDate(int year, int month, int day) {
        // Settles first so the picker opened by the preceding click is the latest dialog; settles
        // again after OK so the chosen date reaches the button.
        AppDriver.settle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
    }

    /**
     * Sets the value through FormEditView instead of typing into its inner EditText.
     */
    private static void type(Activity form, int id, String text) {
        ((FormEditView) form.findViewById(id)).setValue(text);
    }

    /**
     * Reads the title of the most recent AlertDialog, whichever screen showed it.
     */
    private static String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /**
     * Reads the screen's view with the id android.R.id.list.
     */
    private static String rows(Activity screen) {
        return text(screen.findViewById(android.R.id.list));
    }

    /** The shown texts under the view, one a line, laid out tall so that a list shows all its rows. */
    private static String text(View view) {
        // A missing view reads as empty text, so a page that is not yet inflated simply fails a
        // contains check.
        if (view == null) return "";
        // The main looper is idled before the layout so that queued work, such as adapter updates,
        // is applied first.
        shadowOf(Looper.getMainLooper()).idle();
        // The width is fixed at 1080 px and the height may grow to 20000 px, so a RecyclerView
        // lays out and binds far more rows than a phone-sized screen would.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        return labels(view);
    }

    /**
     * Buttons and EditTexts are TextViews, so their texts (picked dates, typed values) appear in
     * the output too, in tree order.
     */
    private static String labels(View view) {
        StringBuilder out = new StringBuilder();
        for (TextView label : views(view, TextView.class)) {
            // Labels that are hidden, or that belong to a hidden parent, and labels with empty
            // text add nothing.
            if (label.isShown() && label.getText().length() > 0) out.append(label.getText()).append('\n');
        }
        return out.toString();
    }

    /**
     * Lays the list out first so that its children exist, then clicks the first child whose text
     * contains the given text. A short text such as "Acme" would match the first row holding it.
     */
    private static void tapRow(RecyclerView list, String text) {
        text(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (labels(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        // Fails the test naming the text when no laid-out row contains it.
        throw new AssertionError("no row " + text);
    }

    /**
     * All Buttons under root in tree order, root included.
     */
    private static List<Button> buttons(View root) {
        return views(root, Button.class);
    }

    /**
     * Depth-first, parent before children, so the result follows on-screen tree order.
     */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** The latest request whose log line starts with the prefix, or null. */
    private static String last(String prefix) {
        // Scans from the end, so the newest matching request wins; returns null when none matches,
        // which some tests assert.
        List<String> requests = Backend.running().requests();
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).startsWith(prefix)) return requests.get(i);
        }
        return null;
    }
}
