/*
 * Settings screen that lets the user pick a work location, open tracking-frequency settings,
 * change the password and log out, using the inherited server helper and the default shared
 * preferences. Button handlers start server actions (LOCATION, PASSWORD_RESET), and the inherited
 * callback onActionComplete receives each result. A location list is parsed into a name-to-id map
 * and offered in a chooser dialog. A successful password reset removes the stored account entry
 * and then runs the same logout path as the Logout button, which blanks the saved session keys,
 * returns to the login screen and finishes this activity.
 */
package com.privirex.bizcloud.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;
import com.privirex.bizcloud.LoginActivity;
import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.BaseActivity;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsActivity extends BaseActivity {
    /**
     * Request code checked in onActivityResult; a successful result for it triggers a fresh
     * location fetch.
     */
    private static final int REQUEST_LOGIN = 1;

    /**
     * Maps display name to location id and is refilled on each non-empty LOCATION result; the
     * chooser shows names and the tap handler looks the id up here, so two locations with the same
     * name both resolve to the id of the one parsed last.
     */
    private Map<String, String> locationNameToIdMap;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        mProgressBar = findViewById(R.id.settings_progress);

        locationNameToIdMap = new HashMap<>();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_LOGIN:
                // Only a completed login refreshes the location list; any other result leaves the
                // screen as it is.
                if (resultCode == RESULT_OK) {
                    mServerActionHelper.getAction(ServerActionHelper.ServerAction.LOCATION);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the slide animation replaces the default one for this closing
        // transition.
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
    }

    /**
     * A tap stores both the id found through locationNameToIdMap and the name itself, so readers
     * of the preferences get an id to use and a name to show; apply() writes asynchronously.
     */
    private void selectLocation(final ListAdapter adapter) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_select_location));
        builder.setAdapter(adapter, (dialog, which) -> {
            String location = (String) adapter.getItem(which);
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(getString(R.string.saved_location), locationNameToIdMap.get(location));
            editor.putString(getString(R.string.saved_location_name), location);
            editor.apply();
        });
        builder.show();
    }

    public void setLocation(View view) {
        // The spinner stays visible until onActionComplete handles the LOCATION result, which
        // hides it on both the empty and the filled path.
        mProgressBar.setVisibility(View.VISIBLE);
        mServerActionHelper.getAction(ServerActionHelper.ServerAction.LOCATION);
    }

    public void setTrackingFrequency(View view) {
        final Intent intent = new Intent(this, SettingsLocationTrackingActivity.class);
        startActivity(intent);
    }

    public void setPassword(View view) {
        View alertDialogView = LayoutInflater.from(this).inflate(R.layout.alertdialog_password_reset, null);
        final EditText editOldPassword = alertDialogView.findViewById(R.id.password_reset_old_password);
        final EditText editNewPassword = alertDialogView.findViewById(R.id.password_reset_new_password);
        final EditText editNewPasswordReset = alertDialogView.findViewById(R.id.password_reset_new_password_confirm);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.password_reset))
                .setView(alertDialogView)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                    // Fields are checked in order and only the first empty one is reported; the
                    // dialog closes on OK either way, so the user must reopen it to retry.
                    if (editOldPassword.getText().toString().isEmpty()) {
                        Snackbar.make(findViewById(android.R.id.content), "Old Password Field is empty", Snackbar.LENGTH_LONG).show();
                    } else if (editNewPassword.getText().toString().isEmpty()) {
                        Snackbar.make(findViewById(android.R.id.content), "New Password Field is empty", Snackbar.LENGTH_LONG).show();
                    } else if (editNewPasswordReset.getText().toString().isEmpty()) {
                        Snackbar.make(findViewById(android.R.id.content), "Confirm New Password Field is empty", Snackbar.LENGTH_LONG).show();
                    } else {
                        mServerActionHelper.getAction(ServerActionHelper.ServerAction.PASSWORD_RESET, editOldPassword.getText().toString(), editNewPassword.getText().toString(), editNewPasswordReset.getText().toString());
                    }
                });
        builder.show();
    }

    public void logout(View view) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.dialog_confirm_logout))
                .setNegativeButton(getString(android.R.string.cancel), null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> clearSettings())
                .show();
    }

    /**
     * Overwrites each session key with an empty string instead of removing it, so later readers
     * get "" rather than their own default; callers that still need the old username or company
     * code must read them before calling this.
     */
    private void clearSettings() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = sharedPref.edit();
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

        generateMenuNew("");
        mShortcutItems.clear();

        Toast.makeText(this, "Logout complete", Toast.LENGTH_SHORT).show();

        final Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        // CLEAR_TOP drops any activities above an existing login screen in the task, and finish()
        // below removes this one, so Back from login does not return to settings.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        // Set after startActivity and finish() so the slide animation is used for this transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Removes every stored account whose username and company code both equal the current session
     * values and keeps all others; with current user "ann" at company "C1", an ann/C1 entry goes
     * while ann/C2 stays. It must run before clearSettings, which blanks the values it matches on.
     */
    private void clearSavedLogin() {

        String username = mSharedPreferences.getString(getString(R.string.saved_username), "");
        String companyCode = mSharedPreferences.getString(getString(R.string.saved_ccode), "");

        List<LoginAccount> loginAccounts = LoginAccount.createLoginAccountListFromString(
                mSharedPreferences.getString(getString(R.string.saved_login_accounts), ""));

        List<LoginAccount> updatedLoginAccounts = new ArrayList<>();

        for (LoginAccount loginAccount : loginAccounts) {
            if (loginAccount.getUsername().contentEquals(username) && loginAccount.getCompanyCode().contentEquals(companyCode)) continue;
            updatedLoginAccounts.add(loginAccount);
        }

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(getString(R.string.saved_login_accounts), LoginAccount.createStringFromLoginAccountList(updatedLoginAccounts));
        editor.apply();
    }

    @Override
    public void onActionComplete(ServerActionHelper.ServerAction serverAction, String result, boolean isSuccess) {
        // The base class handles every result first; only LOCATION and PASSWORD_RESET get extra
        // handling here.
        super.onActionComplete(serverAction, result, isSuccess);

        switch (serverAction) {
            case LOCATION:
                mProgressBar.setVisibility(View.GONE);
                // On an empty result the map from an earlier fetch is left untouched and no dialog
                // opens.
                if (TextUtils.isEmpty(result)) {
                    Toast.makeText(this, getString(R.string.no_locations_available), Toast.LENGTH_LONG).show();
                    return;
                }
                locationNameToIdMap.clear();
                final List<String> locationList = new ArrayList<>();
                // Records are separated by the literal sequence "(^|^)", with each character
                // escaped for the regex; "r1(^|^)r2" yields two records, and each is split into
                // fields whose LOCNAME and LOCUUID positions give the name and id.
                String[] locationArray = result.split("\\(\\^\\|\\^\\)");
                for (String values : locationArray) {
                    String[] valueArray = FormatHelper.splitInputString(values);
                    String name = valueArray[ServerActionHelper.LocationResult.LOCNAME.getIndex()];
                    String id = valueArray[ServerActionHelper.LocationResult.LOCUUID.getIndex()];
                    locationList.add(name);
                    locationNameToIdMap.put(name, id);
                }
                final ArrayAdapter<String> adapter = new ArrayAdapter<>(
                        this,
                        android.R.layout.select_dialog_item,
                        locationList);
                selectLocation(adapter);
                break;
            case PASSWORD_RESET:
                // Any result text containing "Success" counts as success; clearSavedLogin runs
                // before clearSettings because it reads the username and company code that
                // clearSettings blanks. Any other text becomes the title of an error dialog.
                if (result.contains("Success")) {
                    Toast.makeText(this, result, Toast.LENGTH_LONG).show();
                    clearSavedLogin();
                    clearSettings();
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle(result)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            default:
                break;
        }
    }
}
