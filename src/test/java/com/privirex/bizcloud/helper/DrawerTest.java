/*
 * Tests the two navigation drawers of the main screen. The left drawer is built from the menu HTML
 * saved under saved_menu after sign-in, and the right drawer holds the shortcuts saved under
 * saved_shortcuts. Rows are read by laying a drawer list out tall and taking the first TextView
 * text of each child, and tapRow and findButton click what a test names. Shortcuts are written to
 * preferences on pause, so the tests call callActivityOnPause before they check another screen, a
 * relaunch or the saved string.
 */
package com.privirex.bizcloud.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import com.privirex.bizcloud.AppDriver;
import com.privirex.bizcloud.LoginActivity;
import com.privirex.bizcloud.MainActivity;
import com.privirex.bizcloud.R;
import com.privirex.bizcloud.SurveillanceActivity;
import com.privirex.bizcloud.contacts.ContactListActivity;
import com.privirex.bizcloud.eleave.LeavePolicyActivity;
import com.privirex.bizcloud.employee.MyAttendanceActivity;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The left drawer built from the server's MENU and the right drawer of saved shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Prepares the driver, signs alice in to DEMO and waits for the menu string, so the drawer has
     * its entries before a test uses it.
     */
    private static Activity signIn() throws Exception {
        AppDriver.prepare();
        Activity main = AppDriver.signIn("alice", "alice123", "DEMO");
        assertTrue(main instanceof MainActivity);
        assertTrue(AppDriver.waitFor(() -> !TextUtils.isEmpty(menu(main))));
        return main;
    }

    private static String menu(Activity screen) {
        // Returns an empty string until the menu has been saved.
        return AppDriver.prefs().getString(screen.getString(R.string.saved_menu), "");
    }

    /** The texts of the rows that a list shows, after laying it out. */
    private static List<String> rows(ViewGroup list) {
        // Runs pending main-thread work so that adapter changes, such as a folder just opened,
        // show before measuring.
        shadowOf(Looper.getMainLooper()).idle();
        // A tall measure lets the list bind every row, so each child is exactly one row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, list.getMeasuredWidth(), list.getMeasuredHeight());
        List<String> texts = new ArrayList<>();
        // A child with no TextView adds null.
        for (int i = 0; i < list.getChildCount(); i++) texts.add(firstText(list.getChildAt(i)));
        return texts;
    }

    /**
     * Returns the text of the first TextView found depth first, even if that text is empty.
     * Returns null when the subtree has no TextView.
     */
    private static String firstText(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = firstText(((ViewGroup) view).getChildAt(i));
                if (text != null) return text;
            }
        }
        return null;
    }

    private static void tapRow(ViewGroup list, String text) {
        // A text not among the rows gives index -1. getChildAt then returns null, and the click
        // fails with a NullPointerException.
        list.getChildAt(rows(list).indexOf(text)).performClick();
    }

    /**
     * Searches depth first for the first Button whose text equals the given text, and returns null
     * if there is none.
     */
    private static View findButton(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void drawerShowsFoldersAndOpensAnEntry() throws Exception {
        Activity main = signIn();
        // Taps the Menu button of the content screen to open the left drawer.
        findButton(main.findViewById(R.id.content_frame), "Menu").performClick();
        // Lets the clock run for a second so the opening animation ends. A translationX of 0 then
        // means the navigation view is fully in place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, main.findViewById(R.id.navigation_view).getTranslationX(), 0f);

        ViewGroup drawer = main.findViewById(R.id.left_drawer);
        // Closed, the drawer shows only the fifteen top-level folders, in the menu's order.
        assertEquals(Arrays.asList("Admin", "File", "Contacts", "Activity", "e-Leave", "e-Claim", "Membership",
                "Employee", "Vendor", "Ledger", "Receivables", "Item", "P.O.S", "HR", "Report"), rows(drawer));
        tapRow(drawer, "Employee");
        // Attendance is a subfolder inside Employee, so it is a row to tap only once Employee is
        // open.
        tapRow(drawer, "Attendance");
        List<String> shown = rows(drawer);
        // Employee is the eighth folder, at index 7. Rows 7 to 15 therefore hold Employee and the
        // eight rows under it, ending with My Attendance inside the opened Attendance subfolder.
        assertEquals(Arrays.asList("Employee", "Employee List", "Employee Type", "Years of Services", "Sales Target rpt",
                "Payroll", "Info", "Attendance", "My Attendance"), shown.subList(7, 16));
        // Accordion: opening another folder closes Employee.
        tapRow(drawer, "Admin");
        assertEquals(Arrays.asList("Admin", "Home", "Edit Password", "Logout", "File"), rows(drawer).subList(0, 5));
        // Fifteen folders plus Admin's three entries make 18 rows. That count proves Employee and
        // its subfolder are closed.
        assertEquals(18, rows(drawer).size());

        assertTrue(AppDriver.openFromDrawer(main, "Surveillance") instanceof SurveillanceActivity);

        // The stand-in lists every MenuNavigation entry whose id is an int, each under HeaderIcon folders.
        Set<String> entries = new HashSet<>();
        // Checks every link in the saved menu HTML. A text with no screen must name a folder icon,
        // and so must each folder that encloses an entry.
        for (Element link : Jsoup.parse(menu(main)).select("a[href]")) {
            if (BaseActivity.MenuNavigation.getClassFromName(link.ownText()) == null) {
                // getIconFromName returns -1 for a name it does not know, so a screenless link
                // must be a known folder.
                assertTrue(link.ownText(), BaseActivity.HeaderIcon.getIconFromName(link.ownText()) != -1);
                continue;
            }
            entries.add(link.ownText());
            // Starts at the grandparent, the ul holding the entry's own li, so only the li of each
            // enclosing folder is checked. child(0) is that folder's own link.
            for (Element li = link.parent().parent(); li != null; li = li.parent()) {
                if (li.tagName().equals("li")) {
                    assertTrue(li.child(0).ownText(), BaseActivity.HeaderIcon.getIconFromName(li.child(0).ownText()) != -1);
                }
            }
        }
        // New Event and New Task are left out: their ids overflow an int.
        assertEquals(BaseActivity.MenuNavigation.values().length - 2, entries.size());
    }

    /**
     * Joins the toString forms of the items with the (^|^) row delimiter, the form in which
     * shortcuts are saved.
     */
    private static String shortcuts(BaseActivity.ShortcutItem... items) {
        List<String> strings = new ArrayList<>();
        for (BaseActivity.ShortcutItem item : items) strings.add(item.toString());
        return TextUtils.join("(^|^)", strings);
    }

    /** The right drawer's rows, shown on the screen. */
    private static List<String> shortcutRows(Activity screen) {
        ((DrawerLayout) screen.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.END);
        // Opens the right drawer first, then reads its header, its shortcut rows and its hint row.
        return rows(screen.findViewById(R.id.right_drawer));
    }

    /**
     * A long press on a drawer entry adds it to the shortcuts: shown at once, kept on other screens
     * and after a new launch; a tap opens its screen and a long press deletes it.
     */
    @Test
    public void longPressOnEntryAddsShortcutThatOpensAndIsDeleted() throws Exception {
        Activity main = signIn();
        ViewGroup drawer = main.findViewById(R.id.left_drawer);
        tapRow(drawer, "Contacts");
        // Contacts must be opened first so that Contact List All is a row. performLongClick
        // returns true when a listener handles the press.
        assertTrue(drawer.getChildAt(rows(drawer).indexOf("Contact List All")).performLongClick());
        List<String> expected = Arrays.asList("SHORTCUTS", "Contact List All",
                "Long press menu items to add. Long press shortcuts to delete.");
        // The shortcut shows at once on the same screen, between the header and the hint row.
        assertEquals(expected, shortcutRows(main));
        // A folder opens no screen: a long press on it adds nothing.
        assertTrue(!drawer.getChildAt(rows(drawer).indexOf("Contacts")).performLongClick());
        // Pausing writes the shortcuts to preferences, and the next screen reads them from there.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);

        Activity other = AppDriver.openFromDrawer(main, "Home");
        assertEquals(expected, shortcutRows(other));
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(other);
        // A fresh launch starts at LoginActivity and then starts MainActivity. The shortcut is
        // still there because it was saved on pause.
        Activity relaunched = AppDriver.launch();
        Activity home = AppDriver.nextStarted();
        assertTrue(relaunched instanceof LoginActivity && home instanceof MainActivity);
        assertEquals(expected, shortcutRows(home));

        ViewGroup list = home.findViewById(R.id.right_drawer);
        tapRow(list, "Contact List All");
        // Tapping a shortcut starts its saved intent, here for ContactListActivity.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ContactListActivity.class.getName(), started.getComponent().getClassName());

        list.getChildAt(rows(list).indexOf("Contact List All")).performLongClick();
        // A long press on a shortcut asks for confirmation before deleting it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete Shortcut?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("SHORTCUTS", "Long press menu items to add. Long press shortcuts to delete."), rows(list));
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        // The default x tells an absent key apart from the empty string that the pause saves when
        // no shortcuts are left.
        assertEquals("", AppDriver.prefs().getString(home.getString(R.string.saved_shortcuts), "x"));
    }

    /** generateMenuNew: entries with no screen are dropped, so are subfolders left with none; order is the HTML's. */
    @Test
    public void menuKeepsOnlyEntriesWithAScreen() {
        String html = "<ul>"
                + "<li><a href=\"#\">Admin~~20~~1</a><ul>"
                + "<li><a href=\"#\">Home~~2614~~1</a></li>"
                + "<li><a href=\"#\">Unknown Screen~~999~~1</a></li></ul></li>"
                + "<li><a href=\"#\">Employee~~1095~~1</a><ul>"
                + "<li><a href=\"#\">Info~~3602~~1</a><ul><li><a href=\"#\">Ghost~~5~~1</a></li></ul></li>"
                + "<li><a href=\"#\">Attendance~~2257~~1</a><ul>"
                + "<li><a href=\"#\">Nothing~~6~~1</a></li>"
                + "<li><a href=\"#\">My Attendance~~3440~~1</a></li></ul></li>"
                + "<li><a href=\"#\">Employee List~~1097~~1</a></li></ul></li>"
                + "<li><a href=\"#\">Elsewhere~~77~~1</a></li>"
                + "</ul>";
        // The activity is built but not created. generateMenuNew is called directly on the HTML,
        // with no sign-in and no layout.
        BaseActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        List<String> shown = new ArrayList<>();
        for (BaseAdapter.Item item : activity.generateMenuNew(html)) {
            // Item types are numbered from 1001 in NavigationMenuType order, so subtracting 1001
            // indexes the enum. Commands also name the class they open.
            shown.add(NavigationMenuType.values()[item.getItemType() - 1001] + " " + item.getTitle()
                    + (item.getAction() != null ? " -> " + item.getAction().getSimpleName() : ""));
        }
        // Unknown Screen and Nothing are dropped. Info goes too, because its only entry, Ghost,
        // has no screen. Attendance stays with My Attendance, and Elsewhere, a top-level item with
        // no children, stays as a folder.
        assertEquals(Arrays.asList(
                "FOLDER Admin",
                "COMMAND Home -> MainActivity",
                "FOLDER Employee",
                "SUBFOLDER Attendance",
                "SUBCOMMAND My Attendance -> MyAttendanceActivity",
                "COMMAND Employee List -> EmployeeListActivity",
                "FOLDER Elsewhere"), shown);
    }

    /**
     * The saved shortcut string is read back into shortcuts with their intents (an entry whose intent
     * can't be parsed is skipped) and written again in the same form on pause.
     */
    @Test
    public void shortcutStringRoundTrip() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The extras, a string and an int, must survive saving and reading with their types
        // intact.
        BaseActivity.ShortcutItem policy = new BaseActivity.ShortcutItem("Leave Policy",
                new Intent(app, LeavePolicyActivity.class).putExtra("year", "2026").putExtra("page", 3));
        BaseActivity.ShortcutItem attendance = new BaseActivity.ShortcutItem("My Attendance", new Intent(app, MyAttendanceActivity.class));
        String saved = shortcuts(policy, attendance);
        // Inserts an entry between the two whose intent text has an extra of unknown type X. That
        // intent can't be parsed, so the entry must be skipped when the string is read.
        AppDriver.prefs().edit().putString(app.getString(R.string.saved_shortcuts),
                saved.replace("(^|^)", "(^|^)Broken~~#Intent;X.k=1;end(^|^)")).apply();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // After setup, mShortcutItems holds only the two readable entries, in their saved order.
        List<BaseActivity.ShortcutItem> items = controller.get().mShortcutItems;
        assertEquals(Arrays.asList("Leave Policy", "My Attendance"), Arrays.asList(items.get(0).getName(), items.get(1).getName()));
        Intent intent = items.get(0).getIntent();
        assertEquals(LeavePolicyActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2026", intent.getStringExtra("year"));
        assertEquals(3, intent.getIntExtra("page", 0));
        // An intent saved without extras comes back with none, so getExtras is null.
        assertNull(items.get(1).getIntent().getExtras());
        // Pausing writes the list back. It must equal the original string, so the broken entry is
        // gone and the format is unchanged.
        controller.pause();
        assertEquals(saved, AppDriver.prefs().getString(app.getString(R.string.saved_shortcuts), ""));
    }
}
