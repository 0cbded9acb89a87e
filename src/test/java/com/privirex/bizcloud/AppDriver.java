package com.privirex.bizcloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import backend.Backend;

/**
 * The host's part of a run: starts the backend stand-in, launches the app as its launcher does,
 * signs in through the login form, waits (bounded) for the server's replies and looks at screens.
 */
public class AppDriver {
    public static final long TIMEOUT_MS = 15000;
    private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new WeakHashMap<>();

    public static void prepare() throws Exception {
        Backend.startOnce();
        installProviders();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** As the system does at process start: creates the manifest's content providers. */
    public static void installProviders() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers) {
            ContentProvider instance = (ContentProvider) Class.forName(provider.name).getDeclaredConstructor().newInstance();
            instance.attachInfo(app, provider);
        }
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Idles the main looper until the condition holds; false after the time-out. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    /** Lets replies already sent arrive (for calls whose answer changes nothing to wait for). */
    public static void settle() {
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Launches the package's launcher activity. */
    public static Activity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            CONTROLLERS.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** As when the user comes back to a started screen from another one: pause, stop, restart, start, resume. */
    public static void comeBack(Activity screen) {
        CONTROLLERS.get(screen).pause().stop().restart().start().resume();
    }

    /** The next activity that the app started (and hands it to Robolectric), or null after the time-out. */
    public static Activity nextStarted() {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0] == null ? null : start(next[0]);
    }

    /** Types the account into the login form and taps Login. */
    public static void typeLogin(Activity login, String user, String password, String company) {
        ((TextView) login.findViewById(R.id.login_username)).setText(user);
        ((TextView) login.findViewById(R.id.login_password)).setText(password);
        ((TextView) login.findViewById(R.id.login_company_code)).setText(company);
        login.findViewById(R.id.login_get_api_key).performClick();
    }

    /** Launches the app, signs in and returns the home screen; the first location is picked when asked. */
    public static Activity signIn(String user, String password, String company) {
        Activity login = launch();
        // A location dialog of an earlier sign-in is not this one's.
        AlertDialog earlier = ShadowAlertDialog.getLatestAlertDialog();
        typeLogin(login, user, password, company);
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                || ShadowAlertDialog.getLatestAlertDialog() != earlier && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        if (next[0] == null) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog == earlier || dialog.getListView() == null) return null;
            dialog.getListView().performItemClick(dialog.getListView().getChildAt(0), 0, 0);
            return nextStarted();
        }
        return start(next[0]);
    }

    /** Opens a drawer entry by its menu title, through its folders as a user taps them. */
    public static Activity openFromDrawer(Activity screen, String title) {
        String menu = prefs().getString(screen.getString(R.string.saved_menu), "");
        Element link = null;
        for (Element a : Jsoup.parse(menu).select("a[href]")) {
            if (a.ownText().startsWith(title + "~~")) {
                link = a;
                break;
            }
        }
        if (link == null) throw new IllegalArgumentException("no drawer entry " + title);
        List<String> path = new ArrayList<>();
        for (Element li = link.parent(); li != null; li = li.parent()) {
            if (li.tagName().equals("li")) path.add(0, li.selectFirst("a[href]").ownText().split("~~")[0]);
        }
        RecyclerView drawer = screen.findViewById(R.id.left_drawer);
        int from = 0;
        for (String step : path) {
            // Each step is looked for below the folder just opened (a folder and its entry may share a title).
            View row = findRow(drawer, step, from);
            if (row == null) throw new IllegalStateException("drawer shows no " + step);
            from = drawer.getChildAdapterPosition(row) + 1;
            row.performClick();
            settle(drawer);
        }
        // With a saved key the login screen signs in again when it resumes, so a second sign-in's
        // home screen may still be on its way; of the drawer's entries only Home opens that screen.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && (title.equals("Home") || !next[0].getComponent().getClassName().equals(MainActivity.class.getName())));
        return next[0] == null ? null : start(next[0]);
    }

    private static void settle(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    private static View findRow(RecyclerView list, String text, int from) {
        settle(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (list.getChildAdapterPosition(row) < from) continue;
            for (TextView label : textViews(row)) {
                if (label.getText().toString().trim().equals(text.trim())) return row;
            }
        }
        return null;
    }

    static List<TextView> textViews(View view) {
        List<TextView> found = new ArrayList<>();
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(textViews(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    /** The text of every shown TextView (buttons included) of the screen's content, one a line. */
    public static String visibleText(Activity screen) {
        StringBuilder out = new StringBuilder();
        View content = screen.findViewById(R.id.content_frame);
        for (TextView view : textViews(content != null ? content : screen.getWindow().getDecorView())) {
            if (view.isShown() && view.getText().length() > 0) out.append(view.getText()).append('\n');
        }
        return out.toString();
    }

    /** The colour that the view's background is tinted with, as kept in its drawable state. */
    public static int tint(View view) {
        Object state = view.getBackground().getConstantState();
        return ReflectionHelpers.<ColorStateList>getField(state, "mTint").getDefaultColor();
    }

    /** Draws the whole window into a PNG file. */
    public static void screenshot(Activity screen, File file) throws Exception {
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
