package com.privirex.bizcloud.eleave;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.privirex.bizcloud.AppDriver;
import com.privirex.bizcloud.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;

/**
 * The user's part on the e-Leave, report and HR screens: opens them from the drawer, reads what
 * they show, taps rows, picks dates and fills the search form; and what the stand-in received.
 */
public class EleaveDriver {
    /** A screen tall enough to lay out every row of these lists. */
    public static final String SCREEN = "w400dp-h4000dp";

    /** Signs in (company DEMO) on a device where nobody is signed in, waits for the menu and opens the drawer entry. */
    public static Activity open(String user, String password, String title) {
        AppDriver.prefs().edit().clear().commit();
        Activity home = AppDriver.signIn(user, password, "DEMO");
        assertNotNull(home);
        assertTrue(AppDriver.waitFor(() -> !AppDriver.prefs().getString(home.getString(R.string.saved_menu), "").isEmpty()));
        return AppDriver.openFromDrawer(home, title);
    }

    /** The next intent that the app started, or null after the time-out. */
    public static Intent nextIntent() {
        Intent[] next = new Intent[1];
        AppDriver.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Hands the callee's result to the caller that started it for a result, as the system does when it finishes. */
    public static void returnResult(Activity caller, Intent started, Activity callee) {
        idle();
        assertTrue(callee.isFinishing());
        shadowOf(caller).receiveResult(started, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        idle();
    }

    /** The screen is paused while another covers it and resumed when it is back in front, as the system does. */
    public static void pauseResume(Activity screen, Runnable whileCovered) {
        ReflectionHelpers.callInstanceMethod(Activity.class, screen, "performPause");
        whileCovered.run();
        ReflectionHelpers.callInstanceMethod(Activity.class, screen, "performResume",
                ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(String.class, "back"));
        idle();
    }

    /** Taps OK on the latest dialog. */
    public static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every shown text of the screen's content (the drawer left out), laid out tall enough for all list rows, one a line. */
    public static String shown(Activity screen) {
        View root = layout(screen);
        View content = root.findViewById(R.id.content_frame);
        StringBuilder out = new StringBuilder();
        for (TextView view : textViews(content != null ? content : root)) {
            if (view.isShown() && view.getText().length() > 0) out.append(view.getText()).append('\n');
        }
        return out.toString();
    }

    /** Waits until the screen shows every text. */
    public static String waitShows(Activity screen, String... texts) {
        boolean ok = AppDriver.waitFor(() -> {
            String shown = shown(screen);
            for (String text : texts) if (!shown.contains(text)) return false;
            return true;
        });
        String shown = shown(screen);
        assertTrue(shown, ok);
        return shown;
    }

    /** Lets replies and animations (a tab's page scrolling in) move on; the test's screen is tall enough for every row. */
    static View layout(Activity screen) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        return screen.getWindow().getDecorView();
    }

    static List<TextView> textViews(View view) {
        List<TextView> found = new ArrayList<>();
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(textViews(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    /** The row of the screen's list (android.R.id.list) that shows the text. */
    public static View row(Activity screen, String text) {
        layout(screen);
        ViewGroup list = screen.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            for (TextView view : textViews(list.getChildAt(i))) {
                if (view.getText().toString().equals(text)) return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text + " in\n" + shown(screen));
    }

    /** The texts of one list row, one a line. */
    public static String rowText(View row) {
        StringBuilder out = new StringBuilder();
        for (TextView view : textViews(row)) {
            if (view.isShown() && view.getText().length() > 0) out.append(view.getText()).append('\n');
        }
        return out.toString();
    }

    /** Taps the spinner's item with the text. */
    public static void select(Spinner spinner, String text) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(text)) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    /** Taps the date button and sets yyyy-MM-dd in the date picker that it shows. */
    public static void pickDate(View button, String date) {
        button.performClick();
        idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        String[] parts = date.split("-");
        dialog.updateDate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Types into the EditText of a form field (FormEditView) or the EditText itself. */
    public static void type(View field, String text) {
        EditText edit = field instanceof EditText ? (EditText) field : field.findViewById(R.id.entry_field_value);
        edit.setText(text);
    }

    /**
     * Taps the list's search icon, sets the filters (label, then yyyy-MM-dd for a date or the text)
     * in the search form and taps its search icon.
     */
    public static void search(Activity list, String... labelsAndValues) {
        shadowOf(list).clickMenuItem(R.id.action_search);
        idle();
        ViewGroup form = list.findViewById(R.id.search_layout);
        for (int i = 0; i < labelsAndValues.length; i += 2) {
            View button = searchButton(form, labelsAndValues[i]);
            String value = labelsAndValues[i + 1];
            if (value.matches("\\d{4}-\\d{2}-\\d{2}")) {
                pickDate(button, value);
            } else {
                button.performClick();
                idle();
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                ((EditText) dialog.findViewById(R.id.dialog_edittext)).setText(value);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                idle();
            }
        }
        shadowOf(list).clickMenuItem(R.id.action_search);
        idle();
    }

    /** The value button of the search form's row with the label. */
    public static View searchButton(ViewGroup form, String label) {
        for (int i = 0; i < form.getChildCount(); i++) {
            TextView parameter = form.getChildAt(i).findViewById(R.id.search_parameter);
            if (parameter != null && parameter.getText().toString().equals(label)) {
                return form.getChildAt(i).findViewById(R.id.search_value);
            }
        }
        throw new AssertionError("no search field " + label);
    }

    /** Every request the stand-in received whose log line starts with the prefix. */
    public static List<String> sent(String prefix) {
        List<String> found = new ArrayList<>();
        for (String request : Backend.running().requests()) {
            if (request.startsWith(prefix)) found.add(request);
        }
        return found;
    }

    /** The latest such request, or "". */
    public static String last(String prefix) {
        List<String> found = sent(prefix);
        return found.isEmpty() ? "" : found.get(found.size() - 1);
    }
}
