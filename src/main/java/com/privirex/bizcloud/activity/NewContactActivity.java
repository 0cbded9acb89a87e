/*
 * Collects a contact's details from a long form and sends them as one ADD_CONTACT request through
 * the inherited mServerActionHelper. onCreate binds every view and wires five date buttons to one
 * shared picker callback. It also wires the add button, which checks for a network, then
 * validates, then disables itself and shows progress before addContact runs. The server's answer
 * comes back through onActionComplete, which either re-enables the form or closes it and opens the
 * contact list. showMap is separate: after the user confirms, it reads the device position and
 * hands it to Google Maps.
 */
package com.privirex.bizcloud.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.privirex.bizcloud.R;
import com.privirex.bizcloud.contacts.ContactListActivity;
import com.privirex.bizcloud.helper.BaseActivity;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.GPSNew;
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

/**
 * Form for creating a contact. All five date buttons share one picker callback. The mButtonName field
 * records which button opened the picker, so onDateSet knows which calendar to update.
 */
public class NewContactActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener, GPSNew.LocationListener {

    /**
     * Disabled while a request is pending and enabled again only by a failed ADD_CONTACT result.
     */
    private FloatingActionButton mButtonAdd;
    private ProgressBar mProgressBar;

    private EditText mEditSalutation;
    private EditText mEditName;
    private EditText mEditICNumber;
    private EditText mEditAddress;
    private EditText mEditCity;
    private EditText mEditPostcode;
    private EditText mEditState;
    private EditText mEditEmail;
    private EditText mEditOfficeNum;
    private EditText mEditOfficeNum2;
    private EditText mEditOfficeNum3;
    private EditText mEditFaxNum;
    private EditText mEditRemark;
    private EditText mEditMemberNo;
    private EditText mEditMemberStatus;
    private EditText mEditCreditBalance;
    private EditText mEditJobPosition;
    private EditText mEditJobCompany;
    private EditText mEditJobField;
    private EditText mEditCreditLimit;
    private EditText mEditGSTNo;
    private EditText mEditBankName;
    private EditText mEditBankAccNo;
    private EditText mEditBankBranch;
    private EditText mEditBankAccHolderName;
    private EditText mEditBankName2;
    private EditText mEditBankAccNo2;
    private EditText mEditBankBranch2;
    private EditText mEditBankAccHolderName2;
    private EditText mEditOutStandingAmount;
    private EditText mEditNationality;
    private EditText mEditCoordinate;

    private Spinner mSpinnerGender;
    private Spinner mSpinnerRace;
    private Spinner mSpinnerCountry;

    private TextView mTextViewMap;

    /**
     * After a date is picked, each button's text becomes that date.
     */
    private Button mButtonDateOfBirth;
    private Button mButtonMemberDateElected;
    private Button mButtonGSTVerifiedOn;
    private Button mButtonPromisePayDate;
    private Button mButtonNextCallDate;

    /**
     * Each calendar starts at the moment onCreate ran. addContact formats all five whether or not
     * a date was picked, so a button left untouched sends that day's date.
     */
    private Calendar mCalendarDateOfBirth;
    private Calendar mCalendarGSTVerifiedOn;
    private Calendar mCalendarMemberDateElected;
    private Calendar mCalendarPromisePayDate;
    private Calendar mCalendarNextCallDate;

    /**
     * Holds "DOB", "Member", "GST", "PromiseDate" or "CallDate", matching the cases in onDateSet;
     * it is null until the first date button is clicked.
     */
    private String mButtonName;

    /**
     * Used only by the coordinate check in validateField, which replaces it each time that check
     * fails.
     */
    private AlertDialog.Builder builder;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_contact);

        // These must exist before any listener below can fire, because the click handlers read
        // them to seed the picker.
        mCalendarDateOfBirth = Calendar.getInstance();
        mCalendarGSTVerifiedOn = Calendar.getInstance();
        mCalendarMemberDateElected = Calendar.getInstance();
        mCalendarPromisePayDate = Calendar.getInstance();
        mCalendarNextCallDate = Calendar.getInstance();

        mProgressBar = findViewById(R.id.settings_user_progress);
        mEditSalutation = findViewById(R.id.settings_user_salutation);
        mEditName = findViewById(R.id.settings_user_name);
        mEditICNumber = findViewById(R.id.settings_user_ic_number);
        mButtonDateOfBirth = findViewById(R.id.settings_user_date_of_birth);
        mButtonDateOfBirth.setOnClickListener(view -> {
            // The key is set before the picker is shown, so the later onDateSet call updates this
            // button's calendar.
            mButtonName = "DOB";

            // The picker opens on the calendar's stored date. Calendar.MONTH is zero-based and is
            // passed unchanged, which matches the monthOfYear that onDateSet receives.
            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this,
                    mCalendarDateOfBirth.get(Calendar.YEAR), mCalendarDateOfBirth.get(Calendar.MONTH), mCalendarDateOfBirth.get(Calendar.DATE));
            // All five buttons use the same fragment tag; only mButtonName tells their callbacks
            // apart.
            datePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });
        mSpinnerGender = findViewById(R.id.settings_user_gender);
        mSpinnerRace = findViewById(R.id.settings_user_race);
        mEditNationality = findViewById(R.id.settings_user_nationality);
        mEditAddress = findViewById(R.id.settings_user_address);
        mEditCity = findViewById(R.id.settings_user_city);
        mEditPostcode = findViewById(R.id.settings_user_postcode);
        mEditState = findViewById(R.id.settings_user_state);
        mSpinnerCountry = findViewById(R.id.settings_user_country);
        mEditEmail = findViewById(R.id.settings_user_email);
        mEditOfficeNum = findViewById(R.id.settings_user_office_number);
        mEditOfficeNum2 = findViewById(R.id.settings_user_office_number_2);
        mEditOfficeNum3 = findViewById(R.id.settings_user_office_number_3);
        mEditFaxNum = findViewById(R.id.settings_user_fax_number);
        mEditRemark = findViewById(R.id.settings_user_remark);
        // Expected to hold free text in the form "latitude,longitude"; validateField checks only
        // for the comma.
        mEditCoordinate = findViewById(R.id.settings_user_coordinate);
        mTextViewMap = findViewById(R.id.google_map_location);

        String gmapString = "Google Map Location";
        SpannableString spannableString = new SpannableString(gmapString);
        // Underline and bold each cover the whole string, from 0 to its length, with no span
        // flags, so the label reads like a link.
        spannableString.setSpan(new UnderlineSpan(), 0 , gmapString.length(), 0);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, gmapString.length(), 0);
        mTextViewMap.setText(spannableString);

        mEditMemberNo = findViewById(R.id.settings_user_member_no);
        mEditMemberStatus = findViewById(R.id.settings_user_member_status);
        mButtonMemberDateElected = findViewById(R.id.settings_user_member_date_elected);
        mButtonMemberDateElected.setOnClickListener(view -> {
            mButtonName = "Member";
            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this,
                    mCalendarMemberDateElected.get(Calendar.YEAR), mCalendarMemberDateElected.get(Calendar.MONTH), mCalendarMemberDateElected.get(Calendar.DATE));
            datePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });
        mEditCreditBalance = findViewById(R.id.settings_user_credit_balance);
        mEditJobPosition = findViewById(R.id.settings_user_job_position);
        mEditJobCompany = findViewById(R.id.settings_user_job_company);
        mEditJobField = findViewById(R.id.settings_user_job_field);
        mEditCreditLimit = findViewById(R.id.settings_user_credit_limit);
        mButtonGSTVerifiedOn = findViewById(R.id.settings_user_gst_verified_on);
        mButtonGSTVerifiedOn.setOnClickListener(view -> {
            mButtonName = "GST";

            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this,
                    mCalendarGSTVerifiedOn.get(Calendar.YEAR), mCalendarGSTVerifiedOn.get(Calendar.MONTH), mCalendarGSTVerifiedOn.get(Calendar.DATE));
            datePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });
        mEditGSTNo = findViewById(R.id.settings_user_gst_register_no);
        mEditBankName = findViewById(R.id.settings_user_bank_name);
        mEditBankAccNo = findViewById(R.id.settings_user_bank_account_number);
        mEditBankBranch = findViewById(R.id.settings_user_bank_account_branch);
        mEditBankAccHolderName = findViewById(R.id.settings_user_bank_account_holder_name);
        mEditBankName2 = findViewById(R.id.settings_user_bank_name_2);
        mEditBankAccNo2 = findViewById(R.id.settings_user_bank_account_number_2);
        mEditBankBranch2 = findViewById(R.id.settings_user_bank_account_branch_2);
        mEditBankAccHolderName2 = findViewById(R.id.settings_user_bank_account_holder_name_2);
        mEditOutStandingAmount = findViewById(R.id.settings_user_outstanding_amount);
        mButtonPromisePayDate = findViewById(R.id.settings_user_promise_pay_date);
        mButtonPromisePayDate.setOnClickListener(view ->  {
            mButtonName = "PromiseDate";
            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this,
                    mCalendarPromisePayDate.get(Calendar.YEAR), mCalendarPromisePayDate.get(Calendar.MONTH), mCalendarPromisePayDate.get(Calendar.DATE));
            datePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });
        mButtonNextCallDate = findViewById(R.id.settings_user_next_call_date);
        mButtonNextCallDate.setOnClickListener(view -> {
            mButtonName = "CallDate";
            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this,
                    mCalendarNextCallDate.get(Calendar.YEAR), mCalendarNextCallDate.get(Calendar.MONTH), mCalendarNextCallDate.get(Calendar.DATE));
            datePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });

        mButtonAdd = findViewById(R.id.settings_user_add);
        mButtonAdd.setOnClickListener(view -> {
            // The network check comes first, so a tap while offline only shows the snackbar and
            // never reaches validation.
            if (isConnected()) {
                if (validateField()) {
                    // Progress is shown and the button disabled before the request, so the form
                    // cannot be sent twice while it waits. onActionComplete undoes both on failure
                    // and closes the screen on success.
                    mProgressBar.setVisibility(View.VISIBLE);
                    mButtonAdd.setEnabled(false);
                    addContact();
                }
            } else {
                Snackbar.make(view, "Please connect to the internet to proceed.", Snackbar.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Runs its checks in a fixed order and stops at the first failure, showing one dialog and
     * returning false: name, then email, then coordinate.
     */
    private boolean validateField() {

        // TextUtils.isEmpty treats null and "" as empty, but spaces count as content, so a name
        // made only of spaces passes.
        if (TextUtils.isEmpty(mEditName.getText())) {
            new AlertDialog.Builder(this)
                    .setTitle("Username field is empty.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return false;
        } else if (TextUtils.isEmpty(mEditEmail.getText())) {
            new AlertDialog.Builder(this)
                    .setTitle("Email field is empty.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return false;
        } else if (!TextUtils.isEmpty(mEditCoordinate.getText())) {
            // The coordinate is optional, and when given it only has to contain a comma:
            // "3.1,101.6" passes, "3.1 101.6" fails, and any text with a comma passes.
            if (!mEditCoordinate.getText().toString().contains(",")) {
                builder = new AlertDialog.Builder(this);
                String string = "Please make sure that you include comma(,) between the latitude and longitude.";
                SpannableString spannableString = new SpannableString(string);
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString.length(), 0);

                // A hand-built TextView is used as the dialog's view so the bold message can wrap
                // over up to three lines. The padding is in pixels and the text size in scaled
                // units.
                TextView tw = new TextView(this);
                tw.setMaxLines(3);
                tw.setPadding(35, 35, 20, 20);
                tw.setTextSize(18);
                tw.setTextColor(ContextCompat.getColor(this, android.R.color.black));
                tw.setSingleLine(false);
                tw.setText(spannableString);

                builder.setView(tw).setPositiveButton(android.R.string.ok, null)
                        .show();
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Nothing is read from the location helper until the user taps OK; Cancel just closes the
     * dialog.
     */
    public void showMap(View view) {
        new AlertDialog.Builder(this)
                .setTitle("Please Confirm")
                .setMessage("Are you sure you want to continue to open the Google Map Apps?")
                .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                    // The activity is passed to GPSNew both as the context and as the location
                    // listener. When canGetLocation is false, showSettingsAlert runs and no map is
                    // opened.
                    GPSNew gps = new GPSNew(this, this);
                    if (gps.canGetLocation()) {

                        // The position is read once, at the moment OK is tapped.
                        double latitude = gps.getLatitude();
                        double longitude = gps.getLongitude();

                        System.out.println("google map::: "+latitude+longitude);

                        // Locale.ENGLISH keeps a dot as the decimal separator, because a locale
                        // that uses a comma would make "geo:lat,lng" ambiguous. %f gives six
                        // decimals, so 3.139 and 101.6869 become "geo:3.139000,101.686900".
                        Uri gmmIntentUri = Uri.parse(String.format(Locale.ENGLISH, "geo:%f,%f", latitude, longitude));
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        // The intent is limited to the Google Maps package. If that app is not
                        // installed, resolveActivity returns null and nothing opens, with no
                        // message.
                        mapIntent.setPackage("com.google.android.apps.maps");
                        if (mapIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(mapIntent);
                        }

                    } else {
                        gps.showSettingsAlert();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onLocationUpdated(Location location) {

    }

    /**
     * Returns true whenever the system reports any active network; a null NetworkInfo means there
     * is none.
     */
    private boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null;
    }

    private void addContact() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Both ids are generated fresh on each call, so a retry after a failed request sends new
        // ids rather than the earlier ones.
        String customer_uuid = UUID.randomUUID().toString();
        String glacc_uuid = UUID.randomUUID().toString();
        // Arguments are positional and must stay in the order getAction expects for ADD_CONTACT.
        // The admin id comes from default shared preferences and is empty if it was never saved;
        // two fixed empty strings fill their slots. Gender sends "Male" for spinner position 0 and
        // "Female" for any other; country sends "Malaysia" for 0 and "Singapore" otherwise; race
        // sends the selected item's text. All dates use the server format, while the buttons show
        // the display format.
        mServerActionHelper.getAction(ServerActionHelper.ServerAction.ADD_CONTACT,
                customer_uuid, mEditName.getText().toString(), mEditICNumber.getText().toString(),
                mEditAddress.getText().toString(), mEditCity.getText().toString(),
                mEditPostcode.getText().toString(), mEditState.getText().toString(), mEditEmail.getText().toString(),
                mEditOfficeNum.getText().toString(), mEditOfficeNum2.getText().toString(), mEditOfficeNum3.getText().toString(),
                mEditFaxNum.getText().toString(), mEditRemark.getText().toString(),
                sharedPref.getString(getString(R.string.saved_current_admin_id), ""), mEditMemberNo.getText().toString(),
                "", mEditMemberStatus.getText().toString(), FormatHelper.DATE_SERVER_DATE.format(mCalendarMemberDateElected.getTime()),
                mEditCreditBalance.getText().toString(), mEditJobPosition.getText().toString(), mEditJobCompany.getText().toString(),
                mEditJobField.getText().toString(), mEditCreditLimit.getText().toString(), mSpinnerGender.getSelectedItemPosition() == 0 ? "Male" : "Female",
                mSpinnerCountry.getSelectedItemPosition() == 0 ? "Malaysia" : "Singapore", glacc_uuid, FormatHelper.DATE_SERVER_DATE.format(mCalendarGSTVerifiedOn.getTime()),
                mEditGSTNo.getText().toString(), FormatHelper.DATE_SERVER_DATE.format(mCalendarDateOfBirth.getTime()), mEditBankName.getText().toString(),
                mEditBankAccNo.getText().toString(), mEditBankBranch.getText().toString(), mEditBankAccHolderName.getText().toString(),
                mEditBankName2.getText().toString(), mEditBankAccNo2.getText().toString(), mEditBankBranch2.getText().toString(),
                mEditBankAccHolderName2.getText().toString(), mEditSalutation.getText().toString(), mEditOutStandingAmount.getText().toString(),
                FormatHelper.DATE_SERVER_DATE.format(mCalendarPromisePayDate.getTime()), FormatHelper.DATE_SERVER_DATE.format(mCalendarNextCallDate.getTime()),
                mSpinnerRace.getSelectedItem().toString(), mEditNationality.getText().toString(), "", mEditCoordinate.getText().toString());
    }

    /**
     * Shows the picked date on its button in the display format; the server format is used only in
     * addContact.
     */
    private void updateDateOfBirth() {
        mButtonDateOfBirth.setText(FormatHelper.DATE_DISPLAY.format(mCalendarDateOfBirth.getTime()));
    }

    private void updateGSTVerifiedOn() {
        mButtonGSTVerifiedOn.setText(FormatHelper.DATE_DISPLAY.format(mCalendarGSTVerifiedOn.getTime()));
    }

    private void updateMemberDateElected() {
        mButtonMemberDateElected.setText(FormatHelper.DATE_DISPLAY.format(mCalendarMemberDateElected.getTime()));
    }

    private void updatePromisePayDate() {mButtonPromisePayDate.setText(FormatHelper.DATE_DISPLAY.format(mCalendarPromisePayDate.getTime()));}

    private void updateNextCallDate() {
        mButtonNextCallDate.setText(FormatHelper.DATE_DISPLAY.format(mCalendarNextCallDate.getTime()));
    }

    @Override
    public void onActionComplete(ServerActionHelper.ServerAction serverAction, String result, boolean isSuccess) {
        // Only ADD_CONTACT is handled here. On failure the form stays open so it can be sent
        // again. Every action, this one included, is still passed on to the base class afterwards.
        if(serverAction == ServerActionHelper.ServerAction.ADD_CONTACT && !isSuccess) {
            // Reverses the two changes made by the add click, so the same entries can be sent
            // again.
            mProgressBar.setVisibility(View.GONE);
            mButtonAdd.setEnabled(true);
            Toast.makeText(this, "Failed to add contact", Toast.LENGTH_SHORT).show();
        } else if(serverAction == ServerActionHelper.ServerAction.ADD_CONTACT) {
            System.out.println("result: "+result);
            Toast.makeText(this, "New contact added", Toast.LENGTH_SHORT).show();
            // finish() only schedules the close, so the contact list still starts. Because this
            // form is finished, leaving the list does not return to the filled-in form.
            finish();
            Intent intent = new Intent(this, ContactListActivity.class);
            startActivity(intent);
        }
        super.onActionComplete(serverAction, result, isSuccess);
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // A switch on a null String throws, so this relies on a click handler having set mButtonName
        // before the picker can call back. A key not listed here changes nothing.
        switch (mButtonName) {
            case "GST":
                // Calendar.set(year, month, date) keeps the time of day from when the calendar was
                // created. monthOfYear is zero-based, so March arrives as 2.
                mCalendarGSTVerifiedOn.set(year, monthOfYear, dayOfMonth);
                updateGSTVerifiedOn();
                break;
            case "DOB":
                mCalendarDateOfBirth.set(year, monthOfYear, dayOfMonth);
                updateDateOfBirth();
                break;
            case "Member":
                mCalendarMemberDateElected.set(year, monthOfYear, dayOfMonth);
                updateMemberDateElected();
                break;
            case "PromiseDate":
                mCalendarPromisePayDate.set(year, monthOfYear, dayOfMonth);
                updatePromisePayDate();
                break;
            case "CallDate":
                mCalendarNextCallDate.set(year, monthOfYear, dayOfMonth);
                updateNextCallDate();
                break;
        }
    }
}
