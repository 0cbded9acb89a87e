package com.privirex.bizcloud;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import backend.Backend;

/** The device's and the host's part in the attendance tests: GPS fix, lists, dialogs, the request log. */
public class AttendanceDriver {

    /** The device's GPS fix, as the system reports it. */
    public static void placeDevice(double latitude, double longitude) {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** Signs in and returns the home screen once its settings have arrived. */
    public static Activity home(String user, String password, String company) {
        Activity home = AppDriver.signIn(user, password, company);
        assertTrue(home instanceof MainActivity);
        assertTrue(AppDriver.waitFor(() -> home.findViewById(R.id.progress_bar).getVisibility() == View.GONE
                && !AppDriver.prefs().getString(home.getString(R.string.saved_menu), "").isEmpty()));
        return home;
    }

    /** The rows of the screen's list, each its shown texts joined by " | ", once the condition holds on them. */
    public static List<String> rows(Activity screen, Predicate<List<String>> condition) {
        List<List<String>> found = new ArrayList<>();
        boolean ok = AppDriver.waitFor(() -> {
            found.clear();
            found.add(rows(screen.findViewById(android.R.id.list)));
            return condition.test(found.get(0));
        });
        assertTrue("rows: " + found, ok);
        return found.get(0);
    }

    public static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        if (list == null) return rows;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            for (TextView text : AppDriver.textViews(list.getChildAt(i))) {
                if (text.isShown() && text.length() > 0) row.append(row.length() > 0 ? " | " : "").append(text.getText());
            }
            rows.add(row.toString());
        }
        return rows;
    }

    /** The list row (or its shown view) whose text is the label. */
    public static View rowView(RecyclerView list, String label) {
        rows(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            for (TextView text : AppDriver.textViews(list.getChildAt(i))) {
                if (text.getText().toString().equals(label)) return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** The alert dialog shown after the given one (the one shown before an action). */
    public static AlertDialog dialogAfter(AlertDialog before) {
        assertTrue(AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    /** Taps the search form's button of the label and picks the date in the date picker it opens. */
    public static void pickDate(Activity screen, String label, int year, int month, int day) {
        searchRow(screen, label).findViewById(R.id.search_value).performClick();
        AppDriver.settle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month - 1, day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The search form's row of the label. */
    public static View searchRow(Activity screen, String label) {
        for (TextView text : AppDriver.textViews(screen.findViewById(R.id.search_layout))) {
            if (text.getText().toString().equals(label)) return (View) text.getParent();
        }
        throw new AssertionError("no search field " + label);
    }

    /** The screen goes to the background and comes back (another app on top, screen off and on). */
    public static void pauseAndResume(Activity screen) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
        AppDriver.settle();
    }

    /** Requests logged so far (a mark for since). */
    public static int mark() {
        return Backend.running().requests().size();
    }

    /** Requests of the endpoint logged after the mark. */
    public static List<String> since(int mark, String endpoint) {
        List<String> requests = Backend.running().requests();
        List<String> found = new ArrayList<>();
        for (String request : requests.subList(mark, requests.size())) {
            if (request.startsWith(endpoint + " ")) found.add(request);
        }
        return found;
    }

    /** Waits for the endpoint's first request after the mark from the key's user. */
    public static String request(int mark, String endpoint, String key) {
        String[] found = new String[1];
        assertTrue(endpoint, AppDriver.waitFor(() -> {
            for (String request : since(mark, endpoint)) {
                if (request.contains("key=" + key)) found[0] = request;
            }
            return found[0] != null;
        }));
        return found[0];
    }
}
