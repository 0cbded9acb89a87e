/*
 * Runs the company login screen: it obtains an API key from the server, stores it in default
 * shared preferences, then picks a location and opens MainActivity. A login starts either from the
 * LoginCompanyFragment form or, in onResume, from saved credentials whenever an API key is already
 * stored. Each server reply arrives in onActionComplete, which drives a chain of requests: KEY,
 * optionally a biometric check, GET_USER_ALLOW_ATTN_TYPE, then COMPANY_ID and LOCATION when no
 * location is saved yet. Preferences are the shared state between steps, and a stored API key
 * marks a device that has already completed a first login.
 */
package com.privirex.bizcloud;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG;
import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK;
import static androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.preference.PreferenceManager;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.privirex.bizcloud.helper.BiometricHelper;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.privirex.bizcloud.settings.LoginAccount;
import com.privirex.bizcloud.settings.LoginCompanyFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class LoginActivity extends AppCompatActivity implements ServerActionHelper.OnActionCompleteListener, LoginCompanyFragment.LoginCompanyFragmentListener, BiometricHelper.OnBiometricValidated {

    private ProgressBar mProgressBar;
    private SharedPreferences mSharedPreferences;
    private ActivityResultLauncher<Intent> biometricEnrollLauncher;

    /**
     * Parsed LOCATION records, kept in the same order as the names shown in the selection dialog,
     * so the dialog's clicked index maps directly to an entry here.
     */
    private List<Location> locations;

    /**
     * The four form views are looked up from the fragment's view in onResume and read again in
     * saveApiKey.
     */
    private EditText usernamePreference;
    private EditText passwordPreference;
    private EditText companyCodePreference;
    private MaterialCheckBox checkboxRememberMe;

    private ServerActionHelper mServerActionHelper;
    private LoginCompanyFragment mFragmentLogin;
    private BiometricHelper mBiometricHelper;
    /**
     * Holds the split KEY response while the biometric prompt is open, so
     * onAuthenticationSucceeded can save it afterwards.
     */
    private String[] mKeyValues;

    private static final String IV = "<IV_PLACEHOLDER>";
    private static final String KEY = "<3DES_KEY_PLACEHOLDER>";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_first_run_login);
        locations = new ArrayList<>();

        mProgressBar = findViewById(R.id.login_progress_bar);

        mServerActionHelper = new ServerActionHelper(this);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The device UUID is made once and then reused as the deviceId for every getAPIKey call.
        if (TextUtils.isEmpty(mSharedPreferences.getString(getString(R.string.saved_login_device_uuid), ""))) {
            generateLoginDeviceUUID();
        }

        // Settings.ACTION_BIOMETRIC_ENROLL exists only from API 30 (R), so both the launcher and
        // the check are limited to that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // registerForActivityResult must be called before the activity reaches STARTED, which
            // is why the launcher is registered here and not inside checkBiometrics. The
            // enrollment result is ignored.
            biometricEnrollLauncher =
                    registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                    });
            checkBiometrics();
        }

        // The helper is built here so that it exists before a KEY result can call authenticate on
        // it.
        mBiometricHelper = new BiometricHelper(this);
        mBiometricHelper.getBiometricPromptActivity();

    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    private void checkBiometrics() {
        BiometricManager biometricManager = BiometricManager.from(this);
        // Only the "nothing enrolled" result starts an action. Any other status, including success
        // or missing hardware, falls through without doing anything.
        int r = biometricManager.canAuthenticate(BIOMETRIC_STRONG | BIOMETRIC_WEAK | DEVICE_CREDENTIAL);
        switch (r) {
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                // Prompts the user to create credentials that your app accepts.
                final Intent enrollIntent = new Intent(Settings.ACTION_BIOMETRIC_ENROLL);
                enrollIntent.putExtra(
                        Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                        BIOMETRIC_STRONG | BIOMETRIC_WEAK | DEVICE_CREDENTIAL);
                biometricEnrollLauncher.launch(enrollIntent);
                break;
        }
    }

    /**
     * Generate a device specific UUID, saved in application preferences
     */
    private void generateLoginDeviceUUID() {
        // Generate a device-specific login UUID.
        String uuidString = UUID.randomUUID().toString();
        // apply writes the value asynchronously, but the in-memory preferences already contain the
        // UUID when this method returns.
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(getString(R.string.saved_login_device_uuid), uuidString);
        editor.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The fragment is found by the tag that equals its class name. requireView throws if the
        // fragment has no view yet, so this lookup depends on the fragment having been created
        // before the activity resumes.
        mFragmentLogin = (LoginCompanyFragment) getSupportFragmentManager()
                .findFragmentByTag(LoginCompanyFragment.class.getName());
        if (mFragmentLogin != null) {
            usernamePreference = mFragmentLogin.requireView().findViewById(R.id.login_username);
            passwordPreference = mFragmentLogin.requireView().findViewById(R.id.login_password);
            companyCodePreference = mFragmentLogin.requireView().findViewById(R.id.login_company_code);
            checkboxRememberMe = mFragmentLogin.requireView().findViewById(R.id.login_remember_me);
        }

        // Pre-fills only the username. The password field is left blank.
        if (!TextUtils.isEmpty(mSharedPreferences.getString(getString(R.string.saved_username), ""))) {
            usernamePreference.setText(mSharedPreferences.getString(getString(R.string.saved_username), ""));
        }
        useSavedLoginData();
    }

    /**
     * An empty string counts as "no key", so after clearSettings (which writes "") the automatic
     * login is skipped.
     */
    private void useSavedLoginData() {
        // If an API key is saved, request a new one with the saved login data.
        if (TextUtils.isEmpty(mSharedPreferences.getString(getString(R.string.saved_api_key), "")))
            return;
        String userName = mSharedPreferences.getString(getString(R.string.saved_username), "");
        String userPass = mSharedPreferences.getString(getString(R.string.saved_password), "");
        String companyCode = mSharedPreferences.getString(getString(R.string.saved_ccode), "");
        String deviceId = mSharedPreferences.getString(getString(R.string.saved_login_device_uuid), "");

        // The progress bar is hidden again in onActionComplete, on both the failure path and the
        // KEY path.
        mProgressBar.setVisibility(View.VISIBLE);
        mServerActionHelper.getAPIKey(userName, userPass, companyCode, deviceId);
    }

    private void selectLocation(final ListAdapter adapter) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_select_location));
        // which is the position clicked in the adapter, and it indexes into locations because both
        // lists were filled in the same loop.
        builder.setAdapter(adapter, (dialog, which) -> {
            Location location = locations.get(which);

            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString(getString(R.string.saved_location), location.getLocationUUID());
            editor.putString(getString(R.string.saved_location_name), location.getName());
            editor.putString(getString(R.string.saved_branch), location.getBranchUUID());
            editor.apply();

            // The same three location keys are saved here as in the single-location branch of
            // onActionComplete, so both ways lead to MainActivity with the same preferences.
            startActivity(new Intent(getBaseContext(), MainActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });
        // The dialog cannot be dismissed, so the user must choose a location to leave this screen.
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void onActionComplete(ServerActionHelper.ServerAction serverAction, final String result, boolean isSuccess) {
        // Any unsuccessful action, whatever its kind, wipes the saved credentials and key. This
        // also stops the next onResume from retrying with data that just failed.
        if (!isSuccess) {
            // On failure, clear the saved login data so it can be entered again.
            runOnUiThread(() -> {
                clearSettings();
                Toast.makeText(this, "Invalid login, please try again.", Toast.LENGTH_SHORT).show();
                mProgressBar.setVisibility(View.GONE);
            });
            return;
        }

        switch (serverAction) {
            case KEY:
                runOnUiThread(() -> mProgressBar.setVisibility(View.GONE));

                // A null key response removes the stored key, so onResume will not try the saved
                // login again.
                if (result == null) {
                    // Remove the locally stored API key
                    if (!TextUtils.isEmpty(mSharedPreferences.getString(getString(R.string.saved_api_key), ""))) {
                        SharedPreferences.Editor editor = mSharedPreferences.edit();
                        editor.remove(getString(R.string.saved_api_key));
                        editor.apply();
                    }
                    new AlertDialog.Builder(this)
                            .setTitle("Login Failed")
                            .setPositiveButton(getString(android.R.string.ok), null)
                            .show();
                } else if (result.contentEquals("Your account expired.") || !result.contains("~~")) {
                    runOnUiThread(() -> new AlertDialog.Builder(this)
                            .setTitle("Login Failed")
                            .setMessage(result)
                            .setPositiveButton(getString(android.R.string.ok), null)
                            .show());
                } else {

                    // The parsed key response must have at least four fields: fields 0 to 2 are
                    // saved by saveApiKey, and field 3 decides whether a biometric check comes
                    // first.
                    String[] keyValues = FormatHelper.splitInputString(result);
                    if (FormatHelper.convertStringToBoolean(keyValues[3])) {
                        mKeyValues = keyValues;
                        runOnUiThread(() -> mBiometricHelper.authenticate());
                    } else {
                        saveApiKey(keyValues);
                    }

                }
                break;
            case COMPANY_ID:
                // The company id arrives as Base64 of compressed data. An empty decompressed value
                // is not saved, so any earlier company id stays in place.
                byte[] compressed = Base64.decode(result, Base64.DEFAULT);
                try {
                    String companyId = ServerActionHelper.decompress(compressed);
                    if (!TextUtils.isEmpty(companyId)) {
                        SharedPreferences.Editor editor = mSharedPreferences.edit();
                        editor.putString(getString(R.string.saved_company_id), companyId);
                        editor.apply();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                break;
            case LOCATION:
                if (TextUtils.isEmpty(result)) {
                    Toast.makeText(this, getString(R.string.no_locations_available), Toast.LENGTH_LONG).show();
                    break;
                }
                if (result.contains("Error")) {
                    Toast.makeText(this, result, Toast.LENGTH_LONG).show();
                    break;
                }

                locations.clear();
                List<String> locationStrings = new ArrayList<>();
                // The regex matches the literal separator "(^|^)", so "r1(^|^)r2" gives two
                // records, and each record is then split into fields by FormatHelper. The list is
                // cleared first so that a repeated LOCATION reply does not add duplicates.
                String[] locationArray = result.split("\\(\\^\\|\\^\\)");
                for (String values : locationArray) {
                    String[] valueArray = FormatHelper.splitInputString(values);
                    locations.add(new Location(valueArray[ServerActionHelper.LocationResult.LOCNAME.getIndex()],
                            valueArray[ServerActionHelper.LocationResult.LOCUUID.getIndex()],
                            valueArray[ServerActionHelper.LocationResult.BRANCHUUID.getIndex()]));
                    locationStrings.add(valueArray[ServerActionHelper.LocationResult.LOCNAME.getIndex()]);
                }

                // With exactly one location there is nothing to choose, so it is saved and
                // MainActivity opens without showing the dialog.
                if (locations.size() == 1) {
                    Location location = locations.get(0);

                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                    editor.putString(getString(R.string.saved_location), location.getLocationUUID());
                    editor.putString(getString(R.string.saved_location_name), location.getName());
                    editor.putString(getString(R.string.saved_branch), location.getBranchUUID());
                    editor.apply();

                    startActivity(new Intent(getBaseContext(), MainActivity.class));
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } else {
                    final ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                            android.R.layout.select_dialog_item, locationStrings);

                    selectLocation(adapter);
                }
                break;

            case GET_USER_ALLOW_ATTN_TYPE:
                SharedPreferences.Editor editor = mSharedPreferences
                        .edit();
                System.out.println("ATTENDANCE TYPE: " + result);
                // The raw response string is stored unchanged.
                editor.putString(getString(R.string.saved_allowed_attendance_types),
                        result);
                editor.apply();

                // If no location is saved yet, this is a first setup: company id and locations are
                // requested, and the LOCATION reply finishes the flow. Otherwise MainActivity
                // opens straight away.
                if (TextUtils.isEmpty(mSharedPreferences
                        .getString(getString(R.string.saved_location), ""))) {
                    mServerActionHelper.getAction(ServerActionHelper.ServerAction.COMPANY_ID);
                    mServerActionHelper.getAction(ServerActionHelper.ServerAction.LOCATION);
                } else {
                    Intent intent = new Intent(
                            getBaseContext(), MainActivity.class);
                    if (getIntent().getExtras() != null) {
                        // Copies the extras from the intent that launched this screen, so they
                        // reach MainActivity.
                        intent.putExtras(getIntent());
                    }
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called either straight from the KEY result or after biometric success. It saves the key
     * fields and then continues the chain by requesting the allowed attendance types.
     */
    private void saveApiKey(String[] keyValues) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // Form values are copied only when no key is stored yet, that is, on a login typed into
        // the form. On an automatic login from saved data the stored credentials are kept and the
        // form fields are not read.
        if (TextUtils.isEmpty(mSharedPreferences.getString(getString(R.string.saved_api_key), ""))) {
            editor.putString(getString(R.string.saved_username), usernamePreference.getText().toString());
            editor.putString(getString(R.string.saved_password), passwordPreference.getText().toString());
            editor.putString(getString(R.string.saved_ccode), companyCodePreference.getText().toString());
            editor.putString(getString(R.string.saved_menu), "");

            // The account entry keeps the password only when "remember me" is checked, while
            // saved_password above is always written.
            addLoginAccount(new LoginAccount(usernamePreference.getText().toString(),
                    checkboxRememberMe.isChecked() ? passwordPreference.getText().toString() : "",
                    companyCodePreference.getText().toString()));
        }
        editor.putString(getString(R.string.saved_api_key), keyValues[0]);
        editor.putString(getString(R.string.saved_current_admin_id), keyValues[1]);
        editor.putString(getString(R.string.saved_admin_uuid), keyValues[2]);
        editor.apply();

        mServerActionHelper.getAction(ServerActionHelper.ServerAction.GET_USER_ALLOW_ATTN_TYPE);
    }

    private void addLoginAccount(LoginAccount loginAccount) {
        // The stored list is rebuilt with the new account at index 0, so the most recent login
        // comes first.
        List<LoginAccount> loginAccounts = LoginAccount.createLoginAccountListFromString(mSharedPreferences
                .getString(getString(R.string.saved_login_accounts), ""));
        loginAccounts.add(0, loginAccount);

        // LinkedHashSet removes the duplicate entries in a list and maintains the order at the initial insertion
        Set<LoginAccount> loginAccountSet = new LinkedHashSet<>(loginAccounts);
        loginAccounts.clear();
        loginAccounts.addAll(loginAccountSet);

        // Walking from the end down to index 1 keeps index 0, the new entry, and keeps indexes
        // valid while removing. Example: [N(u1,c1), A(u1,c1,pw), B(u2,c1)] checks B (kept), then A
        // (same user and company, removed), giving [N, B].
        for (int i = loginAccounts.size() - 1; i > 0; --i) {
            LoginAccount loginAccountCurrent = loginAccounts.get(i);
            if (loginAccountCurrent.getUsername().contentEquals(loginAccount.getUsername())
                    && loginAccountCurrent.getCompanyCode().contentEquals(loginAccount.getCompanyCode())) {
                loginAccounts.remove(i);
            }
        }

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(getString(R.string.saved_login_accounts), LoginAccount.createStringFromLoginAccountList(loginAccounts));
        editor.apply();
    }

    @Override
    public void onLogin() {
        // Called from the fragment when a login starts. Only the spinner is shown here.
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAuthenticationSucceeded() {
        // Uses the key fields stored just before the prompt was opened in the KEY branch.
        saveApiKey(mKeyValues);
    }

    /**
     * On a failed biometric check nothing is saved, and mKeyValues stays as it was.
     */
    @Override
    public void onAuthenticationFailed() {
    }

    /**
     * Immutable holder for one parsed location record: its display name, location UUID and branch
     * UUID.
     */
    private static class Location {
        private final String name;
        private final String locationUUID;
        private final String branchUUID;

        private Location(String name, String locationUUID, String branchUUID) {
            this.name = name;
            this.locationUUID = locationUUID;
            this.branchUUID = branchUUID;
        }

        String getName() {
            return name;
        }

        String getLocationUUID() {
            return locationUUID;
        }

        String getBranchUUID() {
            return branchUUID;
        }
    }

    /**
     * Writes empty strings rather than removing keys, which the TextUtils.isEmpty checks treat as
     * unset. The device UUID, the saved login accounts, the branch, the admin UUID and the allowed
     * attendance types are not touched.
     */
    private void clearSettings() {
        // Reset preferences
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
    }
}
