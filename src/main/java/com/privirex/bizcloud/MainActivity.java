/*
 * Home screen after login. On create it asks the server, through the helper inherited from
 * BaseActivity, for menu settings, expiry, modules, birthdays and claim types, and
 * onActionComplete handles the replies: it shows or hides cards and buttons and stores some values
 * in shared preferences. A progress bar stays visible until the expiry, module and birthday
 * replies have each counted down a shared three-count latch. A background thread waits on that
 * latch and then posts the hiding of the bar back to the main thread. Click handlers open other
 * screens, and an authentication failure in the settings reply wipes the stored login and returns
 * to the login screen.
 */
package com.privirex.bizcloud;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.privirex.bizcloud.activity.ServiceRecordNewActivity;
import com.privirex.bizcloud.helper.BaseActivity;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.LocationListener;
import com.privirex.bizcloud.helper.ServerActionHelper.ServerAction;
import com.privirex.bizcloud.helper.WorkHourAlarmService;
import com.privirex.bizcloud.settings.SettingsActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends BaseActivity
{
    /**
     * Counted down once by each of the EXPIRY, MODULE and BIRTHDAY replies, on every path through
     * those cases. The count of 3 must match those three cases, or the progress bar is hidden too
     * early or never.
     */
    private final CountDownLatch mCountDownLatch = new CountDownLatch(3);

    private static final int DRAWER_DELAY = 1000;

    private TextView mTextWelcome;
    private ProgressBar mProgressBar;

    private View mCardExpiry;
    private TextView mTextExpiry;

    private View mCardModule;
    private TextView mTextModule;

    private View mCardBirthday;
    private TextView mTextBirthday;

    private Button mButtonSurveillance;
    private Button mButtonNotificationHistory;
    private Button mButtonWhatsappNotification;
    private Button mButtonAttendance;
    private Button mButtonBulkAttendance;
    private Button mButtonQRScanner;
    private Button mButtonAlienvoip;
    private Button mButtonAddServiceRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The work-hour alarm service is stopped every time this screen is created.
        Intent intentService = new Intent(getApplicationContext(), WorkHourAlarmService.class);
        getApplicationContext().stopService(intentService);

        mProgressBar = findViewById(R.id.progress_bar);

        // The saved username is read from default preferences, so with nothing saved the title is
        // just "Hi, ".
        mActionBar.setTitle(String.format("Hi, %s", PreferenceManager.getDefaultSharedPreferences(this)
                .getString(getString(R.string.saved_username), "")));

        mCardExpiry = findViewById(R.id.main_expiry_card);
        mTextExpiry = findViewById(R.id.main_expiry);

        mCardModule = findViewById(R.id.main_module_card);
        mTextModule = findViewById(R.id.main_module);

        mCardBirthday = findViewById(R.id.main_birthday_card);
        mTextBirthday = findViewById(R.id.main_birthday);

        mButtonSurveillance = findViewById(R.id.main_surveillance);
        mButtonNotificationHistory = findViewById(R.id.main_notification_history);
        mButtonWhatsappNotification = findViewById(R.id.main_whatsapp_notification);
        mButtonAttendance = findViewById(R.id.main_attendance);
        mButtonBulkAttendance = findViewById(R.id.main_bulk_attendance);
        mButtonQRScanner = findViewById(R.id.main_qr_scanner);
        mButtonAlienvoip = findViewById(R.id.main_alienvoip);
        mButtonAddServiceRecord = findViewById(R.id.main_add_service_record);

        // With a cached menu no MENU reply comes (see BaseActivity.onResume), so the Surveillance
        // button follows the cached menu text here.
        if (mSharedPreferences.getString(getString(R.string.saved_menu), "").contains("Surveillance"))
        {
            mButtonSurveillance.setVisibility(View.VISIBLE);
        }

        // Applies the cached attendance type before any server reply arrives. With no saved value
        // the default "1" shows both the Attendance and QR Scanner buttons.
        showAllowedAttendanceTypes(mSharedPreferences.getString(getString(R.string.saved_allowed_attendance_types), "1"));

        // The bar is shown before the requests go out. Only the latch-based runnable below hides
        // it again.
        mProgressBar.setVisibility(View.VISIBLE);
        mServerActionHelper.getAction(ServerAction.MENU_SETTINGS);
        mServerActionHelper.getAction(ServerAction.EXPIRY);
        mServerActionHelper.getAction(ServerAction.MODULE);
        // The birthday request is scoped by the saved branch, or by an empty string when none is
        // saved.
        mServerActionHelper.getAction(ServerAction.BIRTHDAY, PreferenceManager.getDefaultSharedPreferences(this)
                .getString(getString(R.string.saved_branch), ""));

        // The claim-type reply does not touch the latch, so it does not hold up the progress bar.
        mServerActionHelper.getAction(ServerAction.ECLAIM_GET_CLAIM_TYPE);

        // A one-thread executor runs the single blocking wait, keeping the main thread free while
        // the three replies arrive.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new CountdownRunnable(new CountdownRunnable.CountdownListener()
        {
            @Override
            public void onCountdown()
            {
                try
                {
                    // Blocks the executor thread until EXPIRY, MODULE and BIRTHDAY have all
                    // counted down. If one of them never replies, this wait never ends and the bar
                    // stays visible.
                    mCountDownLatch.await();
                }
                catch (InterruptedException e)
                {
                    // On interruption the wait ends early, and run() still posts the completion,
                    // so the bar is hidden before all three replies are in.
                    e.printStackTrace();
                }
            }

            @Override
            public void onCountdownComplete()
            {
                // Runs on the main thread, because run() posts it through a main-looper Handler.
                // That is what makes touching the view here allowed.
                mProgressBar.setVisibility(View.GONE);
                executor.shutdown();
            }
        }));

        // Location alarms are scheduled only when tracking was switched on and saved earlier.
        if (mSharedPreferences.getBoolean(getString(R.string.saved_is_tracking_location), false))
        {
            LocationListener.scheduleAlarms(this);
        }

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task ->
                {
                    // A failed token fetch is dropped silently, so no NOTIFICATION request is sent
                    // on that launch.
                    if (!task.isSuccessful()) {
                        return;
                    }

                    // Get new FCM registration token
                    String deviceToken = task.getResult();
                    // The listener runs asynchronously, so this request can go out after the other
                    // onCreate requests.
                    mServerActionHelper.getAction(ServerAction.NOTIFICATION, deviceToken);
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_settings)
        {
            startActivity(new Intent(this, SettingsActivity.class));
            // The slide animations replace the default transition for the settings screen only.
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
        }

        // The item is passed on to the superclass even after settings is opened, so inherited
        // handling still runs.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The "from" extra marks a launch that should land on notification history. getExtras() is
        // checked first so a plain launch with no bundle skips this.
        if (getIntent().getExtras() != null && getIntent().hasExtra("from"))
        {
            openNotificationHistory(null);

            // Removing the extra stops history from reopening on every later resume of this same
            // intent.
            getIntent().removeExtra("from");
        }
    }

    public void openMenu(View v)
    {
        toggleNavigationMenu();
    }

    public void openNotificationHistory(View v)
    {
        Intent intent = new Intent(this, NotificationHistoryActivity.class);
        startActivity(intent);
    }

    public void openWhatsappNotificationHistory(View v)
    {
        Intent intent = new Intent(this, WhatsappNotificationActivity.class);
        startActivity(intent);
    }

    public void openEmployeeNotification(View v)
    {
        Intent intent = new Intent(this, EmployeeNotificationActivity.class);
        startActivity(intent);
    }

    public void showAttendance(final View v)
    {
        // Only acts while the button is visible. The server settings or the attendance type may
        // hide it, and then a click does nothing.
        if (v.getVisibility() == View.VISIBLE)
        {
            Intent intent = new Intent(this, SetAttendanceActivity.class);
            startActivity(intent);
        }
    }

    public void showBulkAttendance(final View v)
    {
        if (v.getVisibility() == View.VISIBLE)
        {
            Intent intent = new Intent(this, BulkAttendanceActivity.class);
            startActivity(intent);
        }
    }

    public void showScanner(final View v)
    {
        Intent intent = new Intent(this, ScannerActivity.class);
        startActivity(intent);
    }

    public void openSurveillance(View v)
    {
        // Opens surveillance only while the button is visible, which the MENU reply or the cached
        // menu decides.
        if (v.getVisibility() == View.VISIBLE)
        {
            Intent intent = new Intent(this, SurveillanceActivity.class);
            startActivity(intent);
        }
    }

    public void openAlienvoipMain(View v)
    {
        Intent intent = new Intent(this, AlienvoipMainActivity.class);
        startActivity(intent);
    }

    public void showAddServiceRecord(final View v)
    {
        Intent intent = new Intent(this, ServiceRecordNewActivity.class);
        startActivity(intent);
    }

    /**
     * Handles each server reply by its action. The superclass handler runs first, so any shared
     * handling there happens before this screen's updates.
     */
    @Override
    public void onActionComplete(ServerAction serverAction, String result, final boolean isSuccess)
    {
        super.onActionComplete(serverAction, result, isSuccess);

        switch (serverAction)
        {
            case MENU_SETTINGS:
                // On a failed login no UI is updated. clearSettings leaves this screen for the
                // login screen.
                if (result.contains("Authentication failed"))
                {
                    clearSettings();
                    Toast.makeText(this, "Invalid login, please try again.", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // The literal "(^|^)" token is removed before splitting. The code reads fields
                    // 1 to 4 and 6 to 8, so the reply must split into at least nine fields.
                    final String[] splitResultSettings = FormatHelper.splitInputString(result.replace("(^|^)", ""));

                    // Field 1 controls both notification buttons together: "1" shows them and any
                    // other value hides them.
                    mButtonNotificationHistory.setVisibility(splitResultSettings[1].contentEquals("1") ? View.VISIBLE : View.GONE);
                    mButtonWhatsappNotification.setVisibility(splitResultSettings[1].contentEquals("1") ? View.VISIBLE : View.GONE);
                    mButtonAttendance.setVisibility(splitResultSettings[2].contentEquals("1") ? View.VISIBLE : View.GONE);
                    mButtonQRScanner.setVisibility(splitResultSettings[3].contentEquals("1") ? View.VISIBLE : View.GONE);
                    mButtonAlienvoip.setVisibility(splitResultSettings[4].contentEquals("1") ? View.VISIBLE : View.GONE);
                    mButtonAddServiceRecord.setVisibility(splitResultSettings[7].contentEquals("1") ? View.VISIBLE : View.GONE);

                    SharedPreferences.Editor sharedPreferencesEditor = mSharedPreferences.edit();
                    // Fields 6 and 8 are saved as flags for photo and biometric checks in
                    // attendance, and are not shown on this screen.
                    sharedPreferencesEditor.putBoolean(getString(R.string.saved_attendance_photo), FormatHelper.convertStringToBoolean(splitResultSettings[6]));
                    sharedPreferencesEditor.putBoolean(getString(R.string.saved_attendance_biometrics), FormatHelper.convertStringToBoolean(splitResultSettings[8]));
                    sharedPreferencesEditor.apply();

                    // Re-run last on purpose: the saved attendance type overrides the Attendance
                    // and QR Scanner visibility just set from fields 2 and 3.
                    showAllowedAttendanceTypes(mSharedPreferences.getString(getString(R.string.saved_allowed_attendance_types), "1"));
                }
                break;
            case EXPIRY:
                // An empty reply hides the card but still counts down the latch, because otherwise
                // the progress bar would wait forever.
                if (TextUtils.isEmpty(result))
                {
                    mCardExpiry.setVisibility(View.GONE);
                    mCountDownLatch.countDown();

                    return;
                }
                else
                {
                    mCardExpiry.setVisibility(View.VISIBLE);
                }

                final String[] splitResultExpiry = FormatHelper.splitInputString(result);

                // Two or more fields fill the text, e.g. a date field and "30" give "Expires on :
                // <date> (30 day(s))". A single field hides the card again.
                if (splitResultExpiry.length > 1)
                {
                    mTextExpiry.setText(String.format("Expires on : %s (%s day(s))", splitResultExpiry[0], splitResultExpiry[1]));
                }
                else
                {
                    mCardExpiry.setVisibility(View.GONE);
                }

                mCountDownLatch.countDown();
                break;
            case MODULE:
                if (TextUtils.isEmpty(result))
                {
                    mCardModule.setVisibility(View.GONE);
                    mCountDownLatch.countDown();

                    return;
                }
                else
                {
                    mCardModule.setVisibility(View.VISIBLE);
                }

                String modulesString = "";
                boolean hasNone = false;

                // Each level-2 record is one module, and field 12 of each record holds the module
                // name.
                final String[] splitResultModules = FormatHelper.splitLevel2InputString(result);

                for (int i = 0; i < splitResultModules.length; i++)
                {
                    final String[] splitResultModuleString = FormatHelper.splitInputString(splitResultModules[i]);

                    // Records with 12 or fewer fields add nothing, but they still count toward the
                    // position checks below.
                    if (splitResultModuleString.length > 12)
                    {
                        //check if got any module
                        if (splitResultModules.length == 1 && splitResultModuleString[12].isEmpty())
                        {
                            hasNone = true;
                            break;
                        }

                        //formatting modules string
                        if (i < splitResultModules.length - 2)
                        {
                            modulesString = modulesString.concat(String.format("%s, ", splitResultModuleString[12]));
                        }
                        else if (i < splitResultModules.length - 1)
                        {
                            modulesString = modulesString.concat(String.format("%s", splitResultModuleString[12]));
                        }
                        else
                        {
                            // A single module is shown alone, without " and ".
                            modulesString = modulesString.concat(String.format(splitResultModules.length == 1 ? "%s" : " and %s", splitResultModuleString[12]));
                        }
                    }
                }

                if (hasNone)
                {
                    mTextModule.setText(String.format("You are subscribed to the following modules:%n%s", "None"));
                }
                else
                {
                    mTextModule.setText(String.format("You are subscribed to the following modules:%n%s", modulesString));
                }

                // Reached both after a normal list and after the "None" break, so the module reply
                // counts down exactly once.
                mCountDownLatch.countDown();
                break;
            case BIRTHDAY:
                if (TextUtils.isEmpty(result))
                {
                    // As with expiry, an empty reply still counts down so the progress bar can
                    // finish.
                    mCardBirthday.setVisibility(View.GONE);
                    mCountDownLatch.countDown();

                    return;
                }
                else
                {
                    mCardBirthday.setVisibility(View.VISIBLE);
                }

                String birthdayString = "";
                final String[] splitResultBirthday = FormatHelper.splitLevel2InputString(result);

                for (final String employee : splitResultBirthday)
                {
                    final String[] splitResultEmployee = FormatHelper.splitInputString(employee);

                    // Each employee is shown on its own line as field 1 with field 2 in brackets.
                    // A record with fewer than three fields is skipped, and "none" is shown when no
                    // employee was listed.
                    if (splitResultEmployee.length > 2)
                    {
                        birthdayString = birthdayString.concat(String.format("%n%s(%s)", splitResultEmployee[1], splitResultEmployee[2]));
                    }
                }

                // Also covers a non-empty reply in which every record was too short.
                if (birthdayString.isEmpty())
                {
                    birthdayString = "none";
                }

                mTextBirthday.setText(String.format("The following employees have birthdays this month:%s", birthdayString));
                mCountDownLatch.countDown();
                break;
            case MENU:
                // Unlike MENU_SETTINGS, this reply only controls the Surveillance button.
                System.out.println("menu:: " + result);

                // A null reply leaves the button as it was, whether cached-menu text or an earlier
                // reply set it. Any text without "Surveillance" hides it.
                if (result != null && result.contains("Surveillance"))
                {
                    mButtonSurveillance.setVisibility(View.VISIBLE);
                }
                else if (result != null)
                {
                    mButtonSurveillance.setVisibility(View.GONE);
                }

                break;
            case NOTIFICATION:
                System.out.println(result);
                break;
            case ECLAIM_GET_CLAIM_TYPE:
                SharedPreferences.Editor sharedPreferencesEditor = mSharedPreferences.edit();
                // The raw reply is cached under the claim-types key without parsing, so readers of
                // that key must do their own splitting.
                sharedPreferencesEditor.putString(getString(R.string.saved_claim_types), result);
                sharedPreferencesEditor.apply();
                break;
        }
    }

    /**
     * Sets the Attendance and QR Scanner buttons from a saved type code. It is called once at
     * creation and again after each good settings reply, and the later call wins.
     */
    private void showAllowedAttendanceTypes(final String attendanceType)
    {
        System.out.println("SAVED ATTENDANCE TYPE: " + attendanceType);

        /*
         * 1 = Show "Attendance" and "QR Scanner" buttons
         * 2 = Show "Attendance" button only
         * 3 = Show "QR Scanner" button only
         * 0 or any other value = Hide both buttons
         */
        switch (attendanceType)
        {
            case "0":
            // Sharing this branch with "0" means an unknown or empty code hides both buttons
            // rather than leaving them unchanged.
            default:
                mButtonAttendance.setVisibility(View.GONE);
                mButtonQRScanner.setVisibility(View.GONE);
                break;
            case "1":
                mButtonAttendance.setVisibility(View.VISIBLE);
                mButtonQRScanner.setVisibility(View.VISIBLE);
                break;
            case "2":
                mButtonAttendance.setVisibility(View.VISIBLE);
                mButtonQRScanner.setVisibility(View.GONE);
                break;
            case "3":
                mButtonAttendance.setVisibility(View.GONE);
                mButtonQRScanner.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Static, so it holds no hidden reference to the activity. Its only link to the screen is the
     * listener it is given.
     */
    private static class CountdownRunnable implements Runnable
    {
        final CountdownListener mListener;
        /**
         * Bound to the main looper when created, so the completion callback always runs on the UI
         * thread, whatever thread calls run().
         */
        final Handler handler = new Handler(Looper.getMainLooper());

        interface CountdownListener
        {
            void onCountdown();
            void onCountdownComplete();
        }

        public CountdownRunnable(CountdownListener listener)
        {
            this.mListener = listener;
        }

        @Override
        public void run()
        {
            // Blocking step: onCountdown does not return until the wait it wraps is over.
            mListener.onCountdown();
            // Posting instead of calling directly moves the completion from the executor thread to
            // the main thread.
            handler.post(mListener::onCountdownComplete);
        }
    }

    /**
     * Blanks the stored login, company, menu, location, shortcut and attendance-type values, then
     * sends the user to the login screen.
     */
    private void clearSettings()
    {
        // Uses the default preferences of the base context, the same store read for the username
        // and branch in onCreate.
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(getString(R.string.saved_username), "");
        editor.putString(getString(R.string.saved_password), "");
        editor.putString(getString(R.string.saved_ccode), "");
        editor.putString(getString(R.string.saved_api_key), "");
        editor.putString(getString(R.string.saved_current_admin_id), "");
        editor.putString(getString(R.string.saved_company_id), "");
        editor.putString(getString(R.string.saved_menu), "");
        editor.putString(getString(R.string.saved_location), "");
        editor.putString(getString(R.string.saved_location_name), "");
        editor.putString(getString(R.string.saved_shortcuts), "");
        editor.putString(getString(R.string.saved_attendance_type), "");
        editor.apply();

        // Rebuilding from an empty string along with clearing the shortcuts drops the signed-out
        // user's navigation items at once, without waiting for a restart.
        generateMenuNew("");
        mShortcutItems.clear();

        final Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        // NEW_TASK is needed because the application context starts the activity. CLEAR_TOP
        // removes any LoginActivity instance above it in the stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Finishing this screen keeps Back from returning to the home screen after the login was
        // cleared.
        finish();
    }
}
