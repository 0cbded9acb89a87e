package com.privirex.bizcloud.employee;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.privirex.bizcloud.AppDriver;
import com.privirex.bizcloud.R;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;

/** Helpers of the employee, payroll, memo, membership and vendor tests: screens, rows, tabs, requests. */
public final class EmployeeAreaDriver {

    private EmployeeAreaDriver() {
    }

    /** Signs in to company DEMO and opens a drawer entry once the menu has arrived. */
    public static Activity open(String user, String password, String title) {
        Activity home = AppDriver.signIn(user, password, "DEMO");
        assertNotNull(home);
        assertTrue(AppDriver.waitFor(() -> !AppDriver.prefs().getString(home.getString(R.string.saved_menu), "").isEmpty()));
        Activity screen = AppDriver.openFromDrawer(home, title);
        assertNotNull(title, screen);
        return screen;
    }

    /** The list under the view once it holds at least n rows, laid out whole. */
    public static RecyclerView rows(View root, int n) {
        RecyclerView[] list = new RecyclerView[1];
        assertTrue("no list of " + n + " rows", AppDriver.waitFor(() -> (list[0] = root.findViewById(android.R.id.list)) != null
                && list[0].getAdapter() != null && list[0].getAdapter().getItemCount() >= n));
        layOut(list[0]);
        return list[0];
    }

    /** The text of each row of the list, one string a row (scrolling to the rows not bound). */
    public static List<String> rowTexts(RecyclerView list) {
        layOut(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder == null) {
                list.scrollToPosition(i);
                layOut(list);
                holder = list.findViewHolderForAdapterPosition(i);
            }
            rows.add(String.join("|", texts(holder.itemView)));
        }
        return rows;
    }

    /** Taps row i of the list. */
    public static void tapRow(RecyclerView list, int i) {
        layOut(list);
        list.findViewHolderForAdapterPosition(i).itemView.performClick();
    }

    /** Selects tab i of the screen's pager and returns that page's view once it exists. */
    public static View page(Activity screen, int i) {
        TabLayout tabs = screen.findViewById(R.id.tabs);
        assertTrue(AppDriver.waitFor(() -> tabs.getTabCount() > i));
        tabs.getTabAt(i).select();
        Fragment[] page = new Fragment[1];
        assertTrue("no page " + i, AppDriver.waitFor(() -> (page[0] = ((FragmentActivity) screen)
                .getSupportFragmentManager().findFragmentByTag("f" + i)) != null && page[0].getView() != null));
        return page[0].getView();
    }

    /** The titles of the screen's tabs. */
    public static List<String> tabTitles(Activity screen) {
        TabLayout tabs = screen.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        return titles;
    }

    /** The non-empty texts of the view's TextViews, in layout order. */
    public static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    /** The next activity that the app asked for (not started), or null after the time-out. */
    public static Intent nextIntent() {
        Intent[] next = new Intent[1];
        AppDriver.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits for a logged request that starts with the prefix and holds every part; returns it. */
    public static String request(String prefix, String... parts) {
        String[] found = new String[1];
        AppDriver.waitFor(() -> (found[0] = last(prefix, parts)) != null);
        assertNotNull("no request " + prefix + " " + String.join(" ", parts), found[0]);
        return found[0];
    }

    /** The latest logged request that starts with the prefix and holds every part, or null. */
    public static String last(String prefix, String... parts) {
        List<String> requests = Backend.running().requests();
        for (int i = requests.size() - 1; i >= 0; i--) {
            String request = requests.get(i);
            boolean all = request.startsWith(prefix);
            for (String part : parts) all &= request.contains(part);
            if (all) return request;
        }
        return null;
    }

    /** How many logged requests start with the prefix. */
    public static long count(String prefix) {
        return Backend.running().requests().stream().filter(r -> r.startsWith(prefix)).count();
    }

    /** Measures and lays the view out on a tall screen, so every row of its lists is bound. */
    public static void layOut(View view) {
        AppDriver.waitFor(() -> true);
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }
}
