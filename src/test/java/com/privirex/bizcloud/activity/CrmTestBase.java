package com.privirex.bizcloud.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.privirex.bizcloud.AppDriver;
import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.DetailPagerActivity2;
import com.privirex.bizcloud.helper.FormEditView;
import com.privirex.bizcloud.helper.FormSpinnerView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import backend.Backend;

/**
 * Base of the CRM screens' tests, and what they do as a user does: sign in, open a drawer entry, read
 * rows, tap, search, pick. Spinners report a selection once, when they are laid out, as on a device
 * (Robolectric's default also reports it at once from setSelection, so each reached the app twice).
 */
public abstract class CrmTestBase {
    private static final String REAL_SPINNER_SELECTION = "robolectric.useRealSpinnerSelection";
    /** Requests logged before the running test began, which last() and sent() leave out. */
    private static int sBefore;

    @Before
    public void setUp() throws Exception {
        System.setProperty(REAL_SPINNER_SELECTION, "true");
        AppDriver.prepare();
        sBefore = Backend.running().requests().size();
    }

    @After
    public void tearDown() {
        System.clearProperty(REAL_SPINNER_SELECTION);
    }

    /** The requests logged since the running test began. */
    protected static List<String> requests() {
        List<String> all = Backend.running().requests();
        return all.subList(Math.min(sBefore, all.size()), all.size());
    }

    /** Signs in (company DEMO), waits for the menu and the contact list, then opens the drawer entry. */
    protected static Activity open(String user, String password, String title) {
        Activity home = AppDriver.signIn(user, password, "DEMO");
        assertNotNull(home);
        assertTrue(AppDriver.waitFor(() -> !AppDriver.prefs().getString(home.getString(R.string.saved_menu), "").isEmpty()
                && last("get_rpt_cust key=") != null));
        AppDriver.settle();
        return AppDriver.openFromDrawer(home, title);
    }

    /** The list's rows once at least one shows, each as its visible texts joined by "|". */
    protected static List<String> rows(Activity screen) {
        RecyclerView list = screen.findViewById(android.R.id.list);
        assertTrue(AppDriver.waitFor(() -> layout(list).getChildCount() > 0));
        AppDriver.settle();
        layout(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(text(list.getChildAt(i)));
        return rows;
    }

    /** Taps the list row holding the text and returns the screen it opens. */
    protected static Activity tapRow(Activity screen, String text) {
        clickRow(screen, text);
        Activity next = AppDriver.nextStarted();
        AppDriver.settle();
        return next;
    }

    protected static void clickRow(Activity screen, String text) {
        RecyclerView list = screen.findViewById(android.R.id.list);
        assertTrue(text, AppDriver.waitFor(() -> rows(screen).stream().anyMatch(r -> r.contains(text))));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
    }

    /** Taps the button that opens a picker, taps the picker's row holding the text and hands the result back. */
    protected static void pick(Activity host, View button, String rowText) {
        View tap = button.findViewById(R.id.entry_field_button);
        (tap != null ? tap : button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (started != null && started.filterEquals(request.intent)) shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity picker = AppDriver.start(request.intent);
        clickRow(picker, rowText);
        assertTrue(picker.isFinishing());
        shadowOf(host).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppDriver.settle();
    }

    protected static RecyclerView layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    /** The texts of a view's TextViews (buttons and spinner items too), joined by "|". */
    protected static String text(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return String.join("|", texts);
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Opens the list's search, lets the caller fill it and runs it; returns the list request sent. */
    protected static String search(Activity list, String endpoint, Runnable fill) {
        int before = requests().size();
        shadowOf(list).clickMenuItem(R.id.action_search);
        AppDriver.settle();
        fill.run();
        shadowOf(list).clickMenuItem(R.id.action_search);
        String[] sent = new String[1];
        assertTrue(AppDriver.waitFor(() -> (sent[0] = requests().stream().skip(before)
                .filter(r -> r.startsWith(endpoint + " ")).findFirst().orElse(null)) != null));
        return sent[0];
    }

    /** Taps the search field labelled so and picks the date (yyyy-MM-dd) in its dialog. */
    protected static void pickDate(Activity screen, String label, String date) {
        pickDate(searchButton(screen, label), date);
    }

    /** Taps the button and picks the date (yyyy-MM-dd) in the date dialog it opens. */
    protected static void pickDate(View button, String date) {
        button.performClick();
        AppDriver.settle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        String[] d = date.split("-");
        dialog.updateDate(Integer.parseInt(d[0]), Integer.parseInt(d[1]) - 1, Integer.parseInt(d[2]));
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
    }

    /** Shows the detail screen's tab and returns its texts once they hold the expected one. */
    protected static String page(Activity detail, int index, String expected) {
        ViewPager2 pager = detail.findViewById(R.id.detail_pager);
        pager.setCurrentItem(index, false);
        String[] text = new String[1];
        assertTrue(expected, AppDriver.waitFor(() -> {
            layout(detail);
            View page = ((DetailPagerActivity2.TabsPagerAdapter) pager.getAdapter()).getFragment(index).getView();
            return page != null && (text[0] = entries(page)).contains(expected);
        }));
        return text[0];
    }

    /** A page's texts: all rows of its list, shown or not, then what the page shows. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected static String entries(View page) {
        View list = page.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        if (list instanceof RecyclerView && ((RecyclerView) list).getAdapter() != null) {
            RecyclerView.Adapter adapter = ((RecyclerView) list).getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                RecyclerView.ViewHolder holder = adapter.createViewHolder((RecyclerView) list, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                rows.add(text(holder.itemView));
            }
        }
        rows.add(text(page));
        return String.join("|", rows);
    }

    /** Lays the whole window out on a phone-sized screen (lists and pages bind their rows then). */
    protected static void layout(Activity screen) {
        layout(screen.getWindow().getDecorView());
    }

    protected static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** Taps a spinner search field and picks the entry in its dialog. */
    protected static void chooseSearch(Activity screen, String label, String entry) {
        searchButton(screen, label).performClick();
        AppDriver.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        choose(dialog.findViewById(R.id.dialog_spinner), entry);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
    }

    /** Taps a text search field and types the value into its dialog. */
    protected static void typeSearch(Activity screen, String label, String value) {
        searchButton(screen, label).performClick();
        AppDriver.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edittext)).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
    }

    /** The value button of the search row whose label is given. */
    protected static Button searchButton(Activity screen, String label) {
        ViewGroup rows = screen.findViewById(R.id.search_layout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) row.findViewById(R.id.search_parameter)).getText().toString().equals(label)) {
                return row.findViewById(R.id.search_value);
            }
        }
        throw new AssertionError("no search field " + label);
    }

    /** The stand-in's reply to a request of the signed-in user, as the app gets it. */
    protected static String fetch(String endpoint, String query) throws IOException {
        String key = AppDriver.prefs().getString(RuntimeEnvironment.getApplication().getString(R.string.saved_api_key), "");
        try (InputStream in = new URL("https://api.backend.example/API/" + endpoint + ".php?key=" + key + "&" + query).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The latest request of the running test whose log line starts with the prefix, or null. */
    protected static String last(String prefix) {
        List<String> requests = requests();
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).startsWith(prefix)) return requests.get(i);
        }
        return null;
    }

    /** Waits for a request of the running test whose log line starts with the prefix and holds every given part. */
    protected static Map<String, String> sent(String prefix, String... parts) {
        String[] found = new String[1];
        assertTrue(prefix, AppDriver.waitFor(() -> (found[0] = requests().stream()
                .filter(r -> r.startsWith(prefix) && java.util.Arrays.stream(parts).allMatch(r::contains))
                .reduce((a, b) -> b).orElse(null)) != null));
        return params(found[0]);
    }

    /** A logged request's parameters ("endpoint name=value name=value ..."). */
    protected static Map<String, String> params(String request) {
        Map<String, String> params = new LinkedHashMap<>();
        String[] parts = request.split(" (?=[A-Za-z_0-9]+=)");
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            params.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
        }
        return params;
    }

    /** Picks the entry in a spinner (or form spinner) by its text (trimmed), once it is loaded. */
    protected static void choose(View view, String entry) {
        Spinner spinner = view instanceof FormSpinnerView ? ((FormSpinnerView) view).getSpinner() : (Spinner) view;
        assertTrue(entry, AppDriver.waitFor(() -> position(spinner, entry) >= 0));
        // As on a device, the loaded entries are laid out before one is picked.
        if (spinner.getContext() instanceof Activity) layout((Activity) spinner.getContext());
        spinner.setSelection(position(spinner, entry));
        if (spinner.getContext() instanceof Activity) layout((Activity) spinner.getContext());
        AppDriver.settle();
    }

    private static int position(Spinner spinner, String entry) {
        for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
            if (spinner.getAdapter().getItem(i).toString().trim().equals(entry)) return i;
        }
        return -1;
    }

    protected static void type(Activity screen, int id, String value) {
        ((FormEditView) screen.findViewById(id)).setValue(value);
    }

    /** The title of the latest dialog shown. */
    protected static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : shadowOf((AlertDialog) dialog).getTitle().toString();
    }
}
