/*
 * Lets a user create or edit a contact and sends its fields to the server. The activity picks NEW
 * or EDIT from whether the launching intent carries a contact UUID. It hosts a GeneralFragment and
 * a BillingFragment, and in EDIT mode it requests the contact's details, which fill both
 * fragments. The add button checks connectivity and required fields, locks itself and sends the
 * fields in a fixed positional order; onActionComplete then closes the screen or unlocks the
 * button. Each fragment keeps its values in a parcelable across recreation, while the activity
 * saves only the glacc UUID that updates send back.
 */
package com.privirex.bizcloud.contacts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.BaseActivity;
import com.privirex.bizcloud.helper.DayFragment;
import com.privirex.bizcloud.helper.FormEditView;
import com.privirex.bizcloud.helper.FormSpinnerView;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.GPSNew;
import com.privirex.bizcloud.helper.SectionFragment;
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.privirex.bizcloud.helper.ServerActionHelper.ServerAction;
import com.privirex.bizcloud.parcelable.BaseParcelable;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Implements GPSNew.LocationListener so it can hand itself to GPSNew in showMap. validateField,
 * addContact and updateContact read the fragments' private form fields directly. The enclosing
 * class may do this because both fragments are nested in it, so renaming a fragment field means
 * changing those readers too.
 */
public class NewContactActivity extends BaseActivity implements GPSNew.LocationListener{
    /**
     * Empty for a new contact, otherwise the UUID from the launching intent. It is the first
     * argument of both UPDATE_CONTACT and GET_CONTACT_DETAILS.
     */
    private String mContactUuid;
    /**
     * After recreation these references point to the fragments the FragmentManager restored, not
     * to new instances, so the values the user typed are the ones later submitted.
     */
    private BillingFragment mFragmentBilling;
    private GeneralFragment mFragmentGeneral;
    private ProgressBar mProgressBar;
    private FloatingActionButton mButtonAdd;
    /**
     * Set once in onCreate from mContactUuid and never changed afterwards. It decides the title,
     * which request the add button sends and whether contact details are fetched.
     */
    private Action mAction;
    /**
     * Empty until a GET_CONTACT_DETAILS response arrives, then index 1 of that response. It is
     * saved under STATE_GLACC_UUID, so an update sent after a rotation still carries it.
     */
    private String mGlaccUuid;
    /**
     * Callers put an existing contact's UUID under this key to open the screen in EDIT mode. A
     * missing extra, a null value and an empty string all leave mContactUuid empty and give NEW.
     */
    public static final String INTENT_CONTACT_UUID = "com.privirex.bizcloud.contacts.NewContactActivity.INTENT_CONTACT_UUID";
    private static final String STATE_GLACC_UUID = "com.privirex.bizcloud.contacts.NewContactActivity.STATE_GLACC_UUID";
    @Override
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        setContentView(R.layout.activity_add_contact);
        mContactUuid = "";
        if(getIntent().hasExtra(INTENT_CONTACT_UUID)){
            mContactUuid = getIntent().getStringExtra(INTENT_CONTACT_UUID);
        }
        // On first creation the value stays empty until contact details arrive. On recreation it
        // comes back from the bundle written in onSaveInstanceState, with "" as the fallback.
        mGlaccUuid = savedInstanceBundle == null ? "" : savedInstanceBundle.getString(STATE_GLACC_UUID, "");
        // Example: an intent with no extra or with "" gives NEW and the title "New Contact". Any
        // non-empty UUID gives EDIT and the title "Edit Contact".
        mAction = TextUtils.isEmpty(mContactUuid)? Action.NEW : Action.EDIT;
        setTitle(mAction == Action.NEW? "New Contact" : "Edit Contact");
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation findFragmentByTag returns the restored fragment, so a new one is built
        // only when none exists. newInstance passes mAction along in the fragment's arguments,
        // which is how the fragment knows which mode it serves.
        mFragmentGeneral = (GeneralFragment)fragmentManager.findFragmentByTag(GeneralFragment.TAG);
        if(mFragmentGeneral == null){
            mFragmentGeneral = GeneralFragment.newInstance(mAction);
        }

        // Adding only on first creation keeps a second copy out of the container. After recreation
        // the FragmentManager re-adds the restored fragment by itself, and findFragmentByTag above
        // has already picked it up.
        if(savedInstanceBundle == null){
            fragmentManager.beginTransaction()
                    .add(R.id.contact_general_fragment, mFragmentGeneral, GeneralFragment.TAG)
                    .commit();
        }

        mFragmentBilling = (BillingFragment)fragmentManager.findFragmentByTag(BillingFragment.TAG);
        if(mFragmentBilling == null){
            // BillingFragment needs no arguments, so it is built with its plain constructor. It is
            // added to its own container under BillingFragment.TAG so it can be found again the
            // same way.
            mFragmentBilling = new BillingFragment();
        }

        if(savedInstanceBundle == null){
            fragmentManager.beginTransaction()
                    .add(R.id.contact_billing_fragment, mFragmentBilling, BillingFragment.TAG)
                    .commit();
        }

        mProgressBar = (ProgressBar)findViewById(R.id.settings_user_progress);
        mButtonAdd = (FloatingActionButton)findViewById(R.id.settings_user_add);
        // The checks run in a fixed order: connectivity, then field validation, then locking the
        // UI and sending. Any failed check returns before the button is disabled, so the user can
        // simply tap again.
        mButtonAdd.setOnClickListener(view -> {
            // Checked first, so no empty-field dialog appears while offline. The snackbar is the
            // only feedback here, and the button stays enabled.
            boolean connected = isConnected();
            if(!connected){
                Snackbar.make(view,"Please connect to the internet to proceed.",Snackbar.LENGTH_LONG).show();
                return;
            }

            // validateField shows its own dialog when it rejects a field, so the handler only has
            // to stop here.
            if(!validateField()){
                return;
            }

            // Showing the progress bar and disabling the button keep a second tap from sending the
            // same request while one is running. showSubmitError restores both on failure; on
            // success onActionComplete finishes the activity instead.
            mProgressBar.setVisibility(View.VISIBLE);
            mButtonAdd.setEnabled(false);
            // NEW makes fresh UUIDs inside addContact. EDIT reuses mContactUuid and the mGlaccUuid
            // taken from the details response.
            if(mAction == Action.NEW){
                addContact();
            }
            else{
                updateContact();
            }
        });

        // Fetched only on first creation. After recreation the fragments restore the typed values
        // from their parcelables and mGlaccUuid comes from saved state, whereas a new response
        // would overwrite the fields through populateValues.
        if(mAction == Action.EDIT && savedInstanceBundle == null){
            mServerActionHelper.getAction(ServerAction.GET_CONTACT_DETAILS,mContactUuid);
        }
    }

    /**
     * Returns true only when the name and email are non-empty and the coordinates field is either
     * empty or contains a comma. The checks stop at the first failure, so at most one dialog shows
     * per tap. Example: with name and email filled, "3.15 101.7" fails the third check and
     * "3.15,101.7" passes. No further format check is made on the coordinates.
     */
    private boolean validateField(){
        if (TextUtils.isEmpty(mFragmentGeneral.mFormName.getValue())) {
            new AlertDialog.Builder(this)
                    .setTitle("Username field is empty.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();

            return false;
        }
        if (TextUtils.isEmpty(mFragmentGeneral.mFormEmail.getValue())) {
            new AlertDialog.Builder(this)
                    .setTitle("Email field is empty.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();

            return false;
        }

        if(!TextUtils.isEmpty(mFragmentGeneral.mFormCoordinates.getValue()) && !mFragmentGeneral.mFormCoordinates.getValue().toString().contains(",")){
            // This dialog uses its own TextView instead of setMessage so the message can be shown
            // bold, at 18 scaled pixels, across up to three lines. The padding values are plain
            // pixels.
            builder = new AlertDialog.Builder(this);
            String message = "Please make sure that you include comma(,) between the latitude and longitude.";
            SpannableString ss = new SpannableString(message);
            // The bold span runs from 0 to the full message length, so the whole text is bold.
            ss.setSpan(new StyleSpan(Typeface.BOLD), 0, message.length(), 0);
            TextView tw = new TextView(this);
            tw.setMaxLines(3);
            tw.setPadding(35, 35, 20, 20);
            tw.setTextSize(18);
            tw.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            tw.setSingleLine(false);
            tw.setText(ss);

            builder.setView(tw)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();

            return false;
        }

        return true;
    }

    /**
     * Reassigned each time the coordinate check fails; validateField is the only code here that
     * uses it.
     */
    private AlertDialog.Builder builder;

    /**
     * Only the glacc UUID needs saving at this level. mContactUuid and mAction are rebuilt from
     * the intent in onCreate, and each fragment saves its own form values.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_GLACC_UUID, mGlaccUuid);
    }

    /**
     * Undoes the lock that the add button's handler applied, so the user can correct the input and
     * resubmit after a failed ADD_CONTACT or UPDATE_CONTACT.
     */
    private void showSubmitError() {
        Toast.makeText(this, "Error Occurred", Toast.LENGTH_SHORT).show();
        mProgressBar.setVisibility(View.GONE);
        mButtonAdd.setEnabled(true);
    }
    /**
     * Asks for confirmation, then opens the device's current position in the Maps app. The View
     * parameter is not read. When GPSNew reports that it cannot get a location, its settings
     * prompt is shown instead.
     */
    public void showMap(View view) {
        new AlertDialog.Builder(NewContactActivity.this)
                .setTitle("Please Confirm")
                .setMessage("Are you sure you want to continue to open the Google Map Apps?")
                .setPositiveButton(android.R.string.ok, ((dialogInterface, i) -> {
                    // The activity passes itself both as the Context and as the LocationListener
                    // that GPSNew receives.
                    GPSNew gps = new GPSNew(NewContactActivity.this, NewContactActivity.this);

                    if (gps.canGetLocation()) {
                        double latitude = gps.getLatitude();
                        double longitude = gps.getLongitude();

                        System.out.println("google map::: " + latitude + longitude);

                        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device
                        // locale is. %f prints six decimals, so latitude 3.5 and longitude 101.25
                        // give geo:3.500000,101.250000.
                        Uri gmmIntentUri = Uri.parse(String.format(Locale.ENGLISH, "geo:%f,%f", latitude,longitude));
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        // setPackage limits the intent to the Maps app. resolveActivity returns
                        // null when that app is not installed, and then nothing opens and no
                        // message is shown.
                        mapIntent.setPackage("com.google.android.apps.maps");
                        if (mapIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(mapIntent);
                        }
                    } else {
                        gps.showSettingsAlert();

                    }

                }))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Required by GPSNew.LocationListener, and the body does nothing. The map flow reads latitude
     * and longitude from the GPSNew object when the user confirms.
     */
    @Override
    public void onLocationUpdated(Location location) {

    }

    /**
     * Holds the general contact fields in one collapsible section. The activity reads its form
     * fields for validation and submission, populateValues fills them from the details response,
     * and onSaveInstanceState packs them into a GeneralParcelable that onCreate and onResume
     * unpack after recreation.
     */
    public static class GeneralFragment extends SectionFragment implements GPSNew.LocationListener{
        /**
         * The activity uses this tag to find the restored fragment after recreation.
         */
        public static final String TAG = "com.privirex.bizcloud.contacts.NewContactActivity.GeneralFragment.TAG";
        /**
         * The bundle holds Action.ordinal(), so the order of the Action constants decides how
         * stored arguments read back.
         */
        public static final String ARG_ACTION = "com.privirex.bizcloud.contacts.NewContactActivity.GeneralFragment.ARG_ACTION";
        /**
         * Bundle key under which onSaveInstanceState stores the GeneralParcelable and onCreate
         * reads it back.
         */
        public static final String ARG_DATA = "com.privirex.bizcloud.contacts.NewContactActivity.GeneralFragment.ARG_DATA";
        private View mViewGeneral;
        private FormEditView mFormSalutation, mFormName, mFormEmail, mFormOfficeNumber1, mFormOfficeNumber2, mFormOfficeNumber3, mFormFaxNumber,mFormCoordinates;
        private FormEditView mFormCity, mFormPostcode, mFormState, mFormMembershipNumber, mFormMembershipStatus, mFormCreditBalance;
        private FormEditView mFormICNumber, mFormJobPosition, mFormJobCompany, mFormJobField;
        private FormEditView mFormAddress, mFormNationality, mFormRemark;
        private FormSpinnerView mFormCountry, mFormRace, mFormGender;
        private DayFragment mFragmentDateOfBirth, mFragmentMemberDateElected;
        /**
         * Whether the section is open when its view is built. It is true on first creation and
         * afterwards comes from the saved parcelable.
         */
        private boolean isExpanded;
        /**
         * Back the two date pickers. Time -1 means no date picked yet; onResume turns that into a
         * null initial date and formatDate into an empty string.
         */
        private Calendar mCalendarDateOfBirth, mCalendarMemberDateElected;
        /**
         * Saved values waiting for onResume, where the views exist; set to null once they have
         * been applied.
         */
        private GeneralParcelable mGeneralParcelable;
        private TextView mTextViewMap;
        private ImageButton mButtonExpand;
        private String mContactUUID;

        /**
         * Stores the action as its ordinal in the arguments bundle. The framework keeps that
         * bundle across recreation, so onCreateView can read the mode even for a fragment that was
         * restored rather than built here.
         */
        public static GeneralFragment newInstance(Action action){
            Bundle args = new Bundle();
            args.putInt(ARG_ACTION,action.ordinal());

            GeneralFragment fragment = new GeneralFragment();
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceBundle){
            super.onCreate(savedInstanceBundle);

            mCalendarDateOfBirth = Calendar.getInstance();
            mCalendarMemberDateElected = Calendar.getInstance();
            if(savedInstanceBundle == null){
                isExpanded = true;
                // -1 marks a date that has not been picked yet
                mCalendarDateOfBirth.setTimeInMillis(-1);
                mCalendarMemberDateElected.setTimeInMillis(-1);
            }
            else{
                // The dates and the expanded flag are applied here because they are held outside
                // the views. Text and spinner values must wait for onResume, since the form views
                // only exist after onCreateView.
                mGeneralParcelable = savedInstanceBundle.getParcelable(ARG_DATA);
                if(mGeneralParcelable != null){
                    isExpanded = mGeneralParcelable.isExpanded();
                    mCalendarDateOfBirth.setTime(mGeneralParcelable.getDateOfBirth());
                    mCalendarMemberDateElected.setTime(mGeneralParcelable.getMembershipDateElected());
                }
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle args){
            // attachToRoot is false because the FragmentManager adds the returned view to its
            // container itself.
            View view = inflater.inflate(R.layout.fragment_add_contact_general, viewGroup, false);

            mButtonExpand = (ImageButton)view.findViewById(R.id.contact_general_expand);
            // The lambda reads mViewGeneral only when the button is clicked, and by then the next
            // lines have assigned it.
            mButtonExpand.setOnClickListener(view2 -> toggleSectionDisplay(mButtonExpand,mViewGeneral));
            // A rotation of 180 marks the open state. onSaveInstanceState records expanded only
            // when the button sits at exactly 180, so the rotation is what carries this state
            // through a restart.
            mButtonExpand.setRotation(isExpanded? 180 : 0);
            mViewGeneral = view.findViewById(R.id.contact_general);
            mViewGeneral.setVisibility(isExpanded? View.VISIBLE : View.GONE);

            mFormSalutation = (FormEditView)view.findViewById(R.id.contact_salutation);
            mFormName = (FormEditView)view.findViewById(R.id.contact_name);
            mFormICNumber = (FormEditView)view.findViewById(R.id.contact_ic_number);
            mFormGender = (FormSpinnerView)view.findViewById(R.id.contact_gender);
            mFormRace = (FormSpinnerView)view.findViewById(R.id.contact_race);
            mFormNationality = (FormEditView)view.findViewById(R.id.contact_nationality);

            mFormAddress = (FormEditView)view.findViewById(R.id.contact_address);
            mFormCity = (FormEditView)view.findViewById(R.id.contact_city);
            mFormPostcode = (FormEditView)view.findViewById(R.id.contact_postcode);
            mFormState = (FormEditView)view.findViewById(R.id.contact_state);
            mFormCountry = (FormSpinnerView)view.findViewById(R.id.contact_country);

            mFormEmail = (FormEditView)view.findViewById(R.id.contact_email);
            mFormOfficeNumber1 = (FormEditView)view.findViewById(R.id.contact_office_number_1);
            mFormOfficeNumber2 = (FormEditView)view.findViewById(R.id.contact_office_number_2);
            mFormOfficeNumber3 = (FormEditView)view.findViewById(R.id.contact_office_number_3);
            mFormFaxNumber = (FormEditView)view.findViewById(R.id.contact_fax_number);

            mFormRemark = (FormEditView)view.findViewById(R.id.contact_remark);
            mFormCoordinates = (FormEditView) view.findViewById(R.id.contact_coordinates);
            // A missing argument reads as NEW. When editing, the coordinates field, its example
            // and the map link are hidden. updateContact sends no coordinates, while
            // addContact sends this field as its last argument.
            if(getArguments() != null && (getArguments().getInt(ARG_ACTION,Action.NEW.ordinal())) == Action.EDIT.ordinal()){
                mFormCoordinates.setVisibility(View.GONE);
                view.findViewById(R.id.contact_show_map).setVisibility(View.GONE);
                view.findViewById(R.id.contact_coordinates_example).setVisibility(View.GONE);
            }
            mFormMembershipNumber = (FormEditView)view.findViewById(R.id.contact_membership_number);
            mFormMembershipStatus = (FormEditView)view.findViewById(R.id.contact_membership_status);
            mFormCreditBalance = (FormEditView)view.findViewById(R.id.contact_credit_balance);

            mFormJobPosition = (FormEditView)view.findViewById(R.id.contact_job_position);
            mFormJobCompany = (FormEditView)view.findViewById(R.id.contact_job_company);
            mFormJobField = (FormEditView)view.findViewById(R.id.contact_job_field);
            mTextViewMap = view.findViewById(R.id.contact_show_map);
            // The link text is built as a span so it shows underlined and bold; both spans cover
            // the whole string from 0 to its length.
            String underlineString = "Google Map Location";
            SpannableString content = new SpannableString(underlineString);
            content.setSpan(new UnderlineSpan(), 0, underlineString.length(), 0);
            content.setSpan(new StyleSpan(Typeface.BOLD), 0, underlineString.length(), 0);
            mTextViewMap.setText(content);

            return view;
        }

        @Override
        public void onResume(){
            super.onResume();
            // mGeneralParcelable is set only when the fragment was recreated from saved state, and
            // is applied on the first resume after that. On first creation the fields keep what
            // the layout or populateValues gave them.
            if(mGeneralParcelable != null){
                mFormSalutation.setValue(mGeneralParcelable.getSalutation());
                mFormName.setValue(mGeneralParcelable.getName());
                mFormICNumber.setValue(mGeneralParcelable.getIcNumber());
                mFormGender.setSelectedItem(mGeneralParcelable.getGender());
                mFormRace.setSelectedItem(mGeneralParcelable.getRace());
                mFormNationality.setValue(mGeneralParcelable.getNationality());
                mFormAddress.setValue(mGeneralParcelable.getAddress());
                mFormCity.setValue(mGeneralParcelable.getCity());
                mFormPostcode.setValue(mGeneralParcelable.getPostcode());
                mFormState.setValue(mGeneralParcelable.getState());
                mFormCountry.setSelectedItem(mGeneralParcelable.getCountry());
                mFormEmail.setValue(mGeneralParcelable.getEmail());
                mFormOfficeNumber1.setValue(mGeneralParcelable.getOfficeNumber());
                mFormOfficeNumber2.setValue(mGeneralParcelable.getOfficeNumber2());
                mFormOfficeNumber3.setValue(mGeneralParcelable.getOfficeNumber3());
                mFormFaxNumber.setValue(mGeneralParcelable.getFaxNumber());
                mFormRemark.setValue(mGeneralParcelable.getRemark());
                mFormCoordinates.setValue(mGeneralParcelable.getCoordinates());
                mFormMembershipNumber.setValue(mGeneralParcelable.getMembershipNumber());
                mFormMembershipStatus.setValue(mGeneralParcelable.getMembershipStatus());
                mFormCreditBalance.setValue(mGeneralParcelable.getCreditBalance());
                mFormJobPosition.setValue(mGeneralParcelable.getJobPosition());
                mFormJobCompany.setValue(mGeneralParcelable.getJobCompany());
                mFormJobField.setValue(mGeneralParcelable.getJobField());
                // Cleared so that later resumes, such as returning from another app, do not
                // overwrite edits the user made after the restore.
                mGeneralParcelable = null;
            }

            // The day views are created again on every resume from the calendars' current values,
            // with null when a calendar is still -1. Each callback writes the picked date back
            // into its calendar, which submission and saved state read.
            long time = mCalendarDateOfBirth.getTimeInMillis();
            mFragmentDateOfBirth = createDayView(R.id.contact_date_of_birth,
                                                R.string.date_of_birth,
                                                time == -1? null : mCalendarDateOfBirth.getTime(),
                                                date -> mCalendarDateOfBirth.setTime(date));

            mFragmentMemberDateElected = createDayView(R.id.contact_membership_date_elected,
                                                    R.string.membership_date_elected,
                                                    mCalendarMemberDateElected.getTimeInMillis() == -1 ? null : mCalendarMemberDateElected.getTime(),
                                                    date -> mCalendarMemberDateElected.setTime(date));
        }

        /**
         * Fills the form from the contact-details response by fixed positions; the highest index
         * read is 55, so a shorter array throws ArrayIndexOutOfBoundsException. It needs the form
         * views from onCreateView and the day views from onResume. Example: index 3 fills the name
         * and index 17 the email, the two fields validateField requires.
         */
        public void populateValues(String[] arrayString){
            mFormSalutation.setValue(arrayString[50]);
            mFormName.setValue(arrayString[3]);
            mFormICNumber.setValue(arrayString[25]);

            // Both the day view and its calendar are passed, since formatDate and
            // onSaveInstanceState read the calendar rather than the view.
            setFragmentDate(FormatHelper.convertStringToDate(arrayString[4]), mFragmentDateOfBirth, mCalendarDateOfBirth);

            mFormGender.setSelectedItem(arrayString[39]);
            mFormRace.setSelectedItem(arrayString[54]);
            mFormNationality.setValue(arrayString[55]);

            mFormAddress.setValue(arrayString[26]);
            mFormCity.setValue(arrayString[21]);
            mFormPostcode.setValue(arrayString[11]);
            mFormState.setValue(arrayString[12]);
            mFormCountry.setSelectedItem(arrayString[13]);

            mFormEmail.setValue(arrayString[17]);
            mFormOfficeNumber1.setValue(arrayString[18]);
            mFormOfficeNumber2.setValue(arrayString[27]);
            mFormOfficeNumber3.setValue(arrayString[28]);
            mFormFaxNumber.setValue(arrayString[19]);

            mFormRemark.setValue(arrayString[29]);

            mFormMembershipNumber.setValue(arrayString[31]);
            mFormMembershipStatus.setValue(arrayString[33]);
            setFragmentDate(FormatHelper.convertStringToDate(arrayString[34]), mFragmentMemberDateElected, mCalendarMemberDateElected);
            mFormCreditBalance.setValue(arrayString[35]);

            mFormJobPosition.setValue(arrayString[36]);
            mFormJobCompany.setValue(arrayString[37]);
            mFormJobField.setValue(arrayString[38]);
        }

        /**
         * Takes a snapshot of every field into a GeneralParcelable in the constructor's exact
         * argument order. The calendars are saved as they are, even while still at -1. The
         * expanded flag is taken from the button's rotation, and every getValue call needs the
         * views from onCreateView.
         */
        @Override
        public void onSaveInstanceState(Bundle savedInstanceBundle){
            super.onSaveInstanceState(savedInstanceBundle);

            savedInstanceBundle.putParcelable(ARG_DATA,
                                             new GeneralParcelable(mButtonExpand.getRotation() == 180,
                                                                    mFormSalutation.getValue().toString(),
                                                                    mFormName.getValue().toString(),
                                                                    mFormICNumber.getValue().toString(),
                                                                    mCalendarDateOfBirth.getTime(),
                                                                    mFormGender.getSelectedValue(),
                                                                    mFormRace.getSelectedValue(),
                                                                    mFormNationality.getValue().toString(),
                                                                    mFormAddress.getValue().toString(),
                                                                    mFormCity.getValue().toString(),
                                                                    mFormPostcode.getValue().toString(),
                                                                    mFormState.getValue().toString(),
                                                                    mFormCountry.getSelectedValue(),
                                                                    mFormEmail.getValue().toString(),
                                                                    mFormOfficeNumber1.getValue().toString(),
                                                                    mFormOfficeNumber2.getValue().toString(),
                                                                    mFormOfficeNumber3.getValue().toString(),
                                                                    mFormFaxNumber.getValue().toString(),
                                                                    mFormRemark.getValue().toString(),
                                                                    mFormCoordinates.getValue().toString(),
                                                                    mFormMembershipNumber.getValue().toString(),
                                                                    mFormMembershipStatus.getValue().toString(),
                                                                    mCalendarMemberDateElected.getTime(),
                                                                    mFormCreditBalance.getValue().toString(),
                                                                    mFormJobPosition.getValue().toString(),
                                                                    mFormJobCompany.getValue().toString(),
                                                                    mFormJobField.getValue().toString())
                                             );
        }

        /**
         * Runs the same confirm-then-open-map flow as the activity's showMap, but builds the
         * dialog with the fragment's Context and gives this fragment to GPSNew as its listener.
         * requireContext throws if the fragment is no longer attached when OK is tapped.
         */
        public void showMap(View view) {
            new AlertDialog.Builder(getContext())
                    .setTitle("Please Confirm")
                    .setMessage("Are you sure you want to continue to open the Google Map Apps?")
                    .setPositiveButton(android.R.string.ok, ((dialogInterface, i) -> {
                        GPSNew gps = new GPSNew(getContext(), this);

                        // Only the branch where GPSNew reports a location builds the geo URI; the
                        // other branch shows GPSNew's settings prompt and opens no map.
                        if (gps.canGetLocation()) {
                            double latitude = gps.getLatitude();
                            double longitude = gps.getLongitude();

                            System.out.println("google map::: " + latitude + longitude);

                            Uri gmmIntentUri = Uri.parse(String.format(Locale.ENGLISH, "geo:%f,%f", latitude,longitude));
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                            mapIntent.setPackage("com.google.android.apps.maps");
                            if (mapIntent.resolveActivity(requireContext().getPackageManager()) != null) {
                                startActivity(mapIntent);
                            }
                        } else {
                            gps.showSettingsAlert();

                        }

                    }))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }

        /**
         * Does nothing, because the map flow reads the position from the GPSNew object directly.
         */
        @Override
        public void onLocationUpdated(Location location) {

        }
    }

    /**
     * Holds credit, GST, bank and follow-up date fields in a second collapsible section. It
     * follows the same life cycle as GeneralFragment: dates live in calendars with -1 for
     * unpicked, values survive recreation in a BillingParcelable, and populateValues fills the
     * fields from the shared response array.
     */
    public static class BillingFragment extends SectionFragment{
        public static final String TAG = "com.privirex.bizcloud.contacts.NewContactActivity.BillingFragment.TAG";
        public static final String ARG_DATA = "com.privirex.bizcloud.contacts.NewContactActivity.BillingFragment.ARG_DATA";
        private FormEditView mFormCreditLimit, mFormGstNumber;
        private FormEditView mFormBankName1, mFormBankAccountNumber1, mFormBankAccountBranch1, mFormBankAccountHolderName1;
        private FormEditView mFormBankName2, mFormBankAccountNumber2, mFormBankAccountBranch2, mFormBankAccountHolderName2;
        private FormEditView mFormOutstandingAmount;
        private DayFragment mFragmentGSTVerifiedOn, mFragmentPromisePayDate, mFragmentNextCallDate;
        private View mViewBilling;
        private ImageButton mButtonExpand;
        /**
         * Stays false on first creation, so this section starts collapsed while the general
         * section starts open. On recreation it comes from the saved parcelable.
         */
        private boolean isExpanded;
        private Calendar mCalendarGSTVerifiedOn, mCalendarPromisePayDate, mCalendarNextCallDate;
        private BillingParcelable mBillingParcelable;
        @Override
        public void onCreate(Bundle savedInstanceBundle){
            super.onCreate(savedInstanceBundle);

            mCalendarGSTVerifiedOn = Calendar.getInstance();
            mCalendarPromisePayDate = Calendar.getInstance();
            mCalendarNextCallDate = Calendar.getInstance();
            // Each of the three calendars starts at -1, meaning not picked, so an untouched date
            // is sent as an empty string.
            if(savedInstanceBundle == null){
                mCalendarGSTVerifiedOn.setTimeInMillis(-1);
                mCalendarPromisePayDate.setTimeInMillis(-1);
                mCalendarNextCallDate.setTimeInMillis(-1);
            }
            else{
                // Dates and the expanded flag are applied here; the text values wait for onResume,
                // where the views exist.
                mBillingParcelable = savedInstanceBundle.getParcelable(ARG_DATA);
                if(mBillingParcelable != null){
                    isExpanded = mBillingParcelable.isExpanded();
                    mCalendarGSTVerifiedOn.setTime(mBillingParcelable.getGstVerifiedOn());
                    mCalendarPromisePayDate.setTime(mBillingParcelable.getPromisePayDate());
                    mCalendarNextCallDate.setTime(mBillingParcelable.getNextCallDate());
                }
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle args){
            View view = inflater.inflate(R.layout.fragment_add_contact_billing, viewGroup, false);
            mButtonExpand = (ImageButton)view.findViewById(R.id.contact_billing_expand);
            // The lambda reads mViewBilling only on click, after the next lines have assigned it.
            mButtonExpand.setOnClickListener(view2 -> toggleSectionDisplay(mButtonExpand, mViewBilling));
            mButtonExpand.setRotation(isExpanded? 180 : 0);
            mViewBilling = view.findViewById(R.id.contact_billing);
            mViewBilling.setVisibility(isExpanded? View.VISIBLE : View.GONE);

            mFormCreditLimit = (FormEditView)view.findViewById(R.id.contact_credit_limit);
            mFormGstNumber = (FormEditView)view.findViewById(R.id.contact_gst_number);

            mFormBankName1 = (FormEditView)view.findViewById(R.id.contact_bank_name_1);
            mFormBankAccountNumber1 = (FormEditView)view.findViewById(R.id.contact_bank_account_number_1);
            mFormBankAccountBranch1 = (FormEditView)view.findViewById(R.id.contact_bank_account_branch_1);
            mFormBankAccountHolderName1 = (FormEditView)view.findViewById(R.id.contact_bank_account_holder_name_1);

            mFormBankName2 = (FormEditView)view.findViewById(R.id.contact_bank_name_2);
            mFormBankAccountNumber2 = (FormEditView)view.findViewById(R.id.contact_bank_account_number_2);
            mFormBankAccountBranch2 = (FormEditView)view.findViewById(R.id.contact_bank_account_branch_2);
            mFormBankAccountHolderName2 = (FormEditView)view.findViewById(R.id.contact_bank_account_holder_name_2);

            mFormOutstandingAmount = (FormEditView)view.findViewById(R.id.contact_outstanding_amount);
            return view;
        }

        @Override
        public void onResume(){
            super.onResume();
            if(mBillingParcelable != null){
                mFormCreditLimit.setValue(mBillingParcelable.getCreditLimit());
                mFormGstNumber.setValue(mBillingParcelable.getGstNumber());
                mFormBankName1.setValue(mBillingParcelable.getBankName1());
                mFormBankAccountNumber1.setValue(mBillingParcelable.getBankAccountNumber1());
                mFormBankAccountBranch1.setValue(mBillingParcelable.getBankAccountBranch1());
                mFormBankAccountHolderName1.setValue(mBillingParcelable.getBankAccountHolderName1());
                mFormBankName2.setValue(mBillingParcelable.getBankName2());
                mFormBankAccountNumber2.setValue(mBillingParcelable.getBankAccountNumber2());
                mFormBankAccountBranch2.setValue(mBillingParcelable.getBankAccountBranch2());
                mFormBankAccountHolderName2.setValue(mBillingParcelable.getBankAccountHolderName2());
                mFormOutstandingAmount.setValue(mBillingParcelable.getOutstandingAmount());
                // Cleared so a later resume keeps what the user typed since the restore.
                mBillingParcelable = null;
            }

            // Rebuilt on every resume, with null for any calendar still at -1; each callback
            // writes the picked date back into its calendar for formatDate and
            // onSaveInstanceState.
            long time = mCalendarGSTVerifiedOn.getTimeInMillis();
            mFragmentGSTVerifiedOn = createDayView(R.id.contact_gst_verified_on,
                                                    R.string.gst_verified_on,
                                                    time == -1 ? null : mCalendarGSTVerifiedOn.getTime(),
                                                    date -> mCalendarGSTVerifiedOn.setTime(date));

            mFragmentPromisePayDate = createDayView(R.id.contact_promise_pay_date,
                                                    R.string.promise_pay_date,
                                                    mCalendarPromisePayDate.getTimeInMillis() == -1 ? null : mCalendarPromisePayDate.getTime(),
                                                    date -> mCalendarPromisePayDate.setTime(date));

            mFragmentNextCallDate = createDayView(R.id.contact_next_call_date,
                                                R.string.next_call_date,
                                                mCalendarNextCallDate.getTimeInMillis() == -1 ? null : mCalendarNextCallDate.getTime(),
                                                date -> mCalendarNextCallDate.setTime(date));
        }

        /**
         * Reads the same response array as GeneralFragment.populateValues; its highest index is
         * 53, and index 9 fills the credit limit. It needs the views from onCreateView and the day
         * views assigned in onResume.
         */
        public void populateValues(String[] arrayString){
            mFormCreditLimit.setValue(arrayString[9]);

            setFragmentDate(FormatHelper.convertStringToDate(arrayString[40]), mFragmentGSTVerifiedOn, mCalendarGSTVerifiedOn);

            mFormGstNumber.setValue(arrayString[41]);
            mFormBankName1.setValue(arrayString[42]);
            mFormBankAccountNumber1.setValue(arrayString[43]);
            mFormBankAccountBranch1.setValue(arrayString[44]);
            mFormBankAccountHolderName1.setValue(arrayString[45]);
            mFormBankName2.setValue(arrayString[46]);
            mFormBankAccountNumber2.setValue(arrayString[47]);
            mFormBankAccountBranch2.setValue(arrayString[48]);
            mFormBankAccountHolderName2.setValue(arrayString[49]);

            mFormOutstandingAmount.setValue(arrayString[51]);

            // As with the GST date, the calendar is passed alongside the day view because
            // submission reads the calendar.
            setFragmentDate(FormatHelper.convertStringToDate(arrayString[52]), mFragmentPromisePayDate, mCalendarPromisePayDate);
            setFragmentDate(FormatHelper.convertStringToDate(arrayString[53]), mFragmentNextCallDate, mCalendarNextCallDate);
        }

        /**
         * Saves 15 values in BillingParcelable's constructor order, with the expanded flag taken
         * from the button's rotation being exactly 180.
         */
        @Override
        public void onSaveInstanceState(Bundle savedInstanceBundle){
            super.onSaveInstanceState(savedInstanceBundle);

            savedInstanceBundle.putParcelable(ARG_DATA,
                                            new BillingParcelable(mButtonExpand.getRotation() == 180,
                                                                mFormCreditLimit.getValue().toString(),
                                                                mCalendarGSTVerifiedOn.getTime(),
                                                                mFormGstNumber.getValue().toString(),
                                                                mFormBankName1.getValue().toString(),
                                                                mFormBankAccountNumber1.getValue().toString(),
                                                                mFormBankAccountBranch1.getValue().toString(),
                                                                mFormBankAccountHolderName1.getValue().toString(),
                                                                mFormBankName2.getValue().toString(),
                                                                mFormBankAccountNumber2.getValue().toString(),
                                                                mFormBankAccountBranch2.getValue().toString(),
                                                                mFormBankAccountHolderName2.getValue().toString(),
                                                                mFormOutstandingAmount.getValue().toString(),
                                                                mCalendarPromisePayDate.getTime(),
                                                                mCalendarNextCallDate.getTime())
            );
        }
    }

    /**
     * Reports connected whenever an active network exists; getActiveNetworkInfo returns null when
     * there is none.
     */
    private boolean isConnected(){
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connMgr.getActiveNetworkInfo() != null;
    }

    /**
     * Passed to GeneralFragment as an ordinal, so the order of these constants is part of what its
     * saved arguments mean.
     */
    public enum Action{
        NEW,
        EDIT
    }

    /**
     * Sends ADD_CONTACT with values in a fixed positional order taken straight from both
     * fragments; the trailing comments name the positions. Two new random UUIDs are made for the
     * contact and its glacc UUID on each call, and neither is stored in the activity. Every date
     * goes through formatDate, so unpicked dates are sent as empty strings.
     */
    private void addContact() {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        String contact_uuid = UUID.randomUUID().toString();
        String glacc_uuid = UUID.randomUUID().toString();

        // The arguments are positional, so adding, removing or moving one shifts every later
        // value, including the empty strings.
        mServerActionHelper.getAction(ServerAction.ADD_CONTACT,
                                      contact_uuid,                                                                 //contact_uuid
                                      mFragmentGeneral.mFormName.getValue().toString(),                             //contact_name
                                      mFragmentGeneral.mFormICNumber.getValue().toString(),                         //contact_ic_number
                                      mFragmentGeneral.mFormAddress.getValue().toString(),                          //contact_address
                                      mFragmentGeneral.mFormCity.getValue().toString(),                             //contact_city
                                      mFragmentGeneral.mFormPostcode.getValue().toString(),                         //contact_postcode
                                      mFragmentGeneral.mFormState.getValue().toString(),                            //contact_state
                                      mFragmentGeneral.mFormEmail.getValue().toString(),                            //contact_email
                                      mFragmentGeneral.mFormOfficeNumber1.getValue().toString(),                    //contact_office_number
                                      mFragmentGeneral.mFormOfficeNumber2.getValue().toString(),                    //contact_office_number_2
                                      mFragmentGeneral.mFormOfficeNumber3.getValue().toString(),                    //contact_office_number_3
                                      mFragmentGeneral.mFormFaxNumber.getValue().toString(),                        //contact_fax_number
                                      mFragmentGeneral.mFormRemark.getValue().toString(),                            //contact_remark
                                      sharedPref.getString(getString(R.string.saved_current_admin_id), ""),         //contact_created_by
                                      mFragmentGeneral.mFormMembershipNumber.getValue().toString(),                 //contact_membership_number
                                      "",
                                      mFragmentGeneral.mFormMembershipStatus.getValue().toString(),                 //contact_membership_status
                                      formatDate(mFragmentGeneral.mCalendarMemberDateElected), //contact_membership_date_elected
                                      mFragmentGeneral.mFormCreditBalance.getValue().toString(),                    //contact_credit_balance

                                      mFragmentGeneral.mFormJobPosition.getValue().toString(),                      //contact_job_position
                                      mFragmentGeneral.mFormJobCompany.getValue().toString(),                       //contact_job_company
                                      mFragmentGeneral.mFormJobField.getValue().toString(),                         //contact_job_field
                                      mFragmentBilling.mFormCreditLimit.getValue().toString(),                      //contact_credit_limit

                                      mFragmentGeneral.mFormGender.getSelectedValue(),                              //contact_gender
                                      mFragmentGeneral.mFormCountry.getSelectedValue(),                             //contact_country
                                      glacc_uuid,                                                                   //glacc_uuid
                                      formatDate(mFragmentBilling.mCalendarGSTVerifiedOn),
                                      mFragmentBilling.mFormGstNumber.getValue().toString(),
                                      formatDate(mFragmentGeneral.mCalendarDateOfBirth),
                                      mFragmentBilling.mFormBankName1.getValue().toString(),
                                      mFragmentBilling.mFormBankAccountNumber1.getValue().toString(),
                                      mFragmentBilling.mFormBankAccountBranch1.getValue().toString(),
                                      mFragmentBilling.mFormBankAccountHolderName1.getValue().toString(),
                                      mFragmentBilling.mFormBankName2.getValue().toString(),
                                      mFragmentBilling.mFormBankAccountNumber2.getValue().toString(),
                                      mFragmentBilling.mFormBankAccountBranch2.getValue().toString(),
                                      mFragmentBilling.mFormBankAccountHolderName2.getValue().toString(),
                                      mFragmentGeneral.mFormSalutation.getValue().toString(),
                                      mFragmentBilling.mFormOutstandingAmount.getValue().toString(),
                                      formatDate(mFragmentBilling.mCalendarPromisePayDate),
                                      formatDate(mFragmentBilling.mCalendarNextCallDate),
                                      mFragmentGeneral.mFormRace.getSelectedValue(),
                                      mFragmentGeneral.mFormNationality.getValue().toString(),
                                      "",
                                      mFragmentGeneral.mFormCoordinates.getValue().toString());
    }

    /**
     * A date the user never picked (time -1) is sent empty.
     */
    private static String formatDate(Calendar calendar) {
        // All five dates in both requests pass through here: date of birth, membership date
        // elected, GST verified on, promise pay date and next call date.
        return calendar.getTimeInMillis() == -1 ? "" : FormatHelper.DATE_SERVER_DATE.format(calendar.getTime());
    }

    /**
     * Sends UPDATE_CONTACT for the contact the intent named, reusing mContactUuid and the
     * mGlaccUuid from the details response. Its positional list differs from addContact's: it has
     * no creator id and no empty string after the membership number, so positions cannot be copied
     * between the two requests.
     */
    private void updateContact() {
        mServerActionHelper.getAction(ServerAction.UPDATE_CONTACT,
                mContactUuid,                                                                 //contact_uuid
                mFragmentGeneral.mFormName.getValue().toString(),                             //contact_name
                mFragmentGeneral.mFormICNumber.getValue().toString(),                         //contact_ic_number
                mFragmentGeneral.mFormAddress.getValue().toString(),                          //contact_address
                mFragmentGeneral.mFormCity.getValue().toString(),                             //contact_city
                mFragmentGeneral.mFormPostcode.getValue().toString(),                         //contact_postcode
                mFragmentGeneral.mFormState.getValue().toString(),                            //contact_state
                mFragmentGeneral.mFormEmail.getValue().toString(),                            //contact_email
                mFragmentGeneral.mFormOfficeNumber1.getValue().toString(),                    //contact_office_number
                mFragmentGeneral.mFormOfficeNumber2.getValue().toString(),                    //contact_office_number_2
                mFragmentGeneral.mFormOfficeNumber3.getValue().toString(),                    //contact_office_number_3
                mFragmentGeneral.mFormFaxNumber.getValue().toString(),                        //contact_fax_number
                mFragmentGeneral.mFormRemark.getValue().toString(),                            //contact_remark
                mFragmentGeneral.mFormMembershipNumber.getValue().toString(),                 //contact_membership_number
                mFragmentGeneral.mFormMembershipStatus.getValue().toString(),                 //contact_membership_status
                formatDate(mFragmentGeneral.mCalendarMemberDateElected), //contact_membership_date_elected
                mFragmentGeneral.mFormCreditBalance.getValue().toString(),                    //contact_credit_balance

                mFragmentGeneral.mFormJobPosition.getValue().toString(),                      //contact_job_position
                mFragmentGeneral.mFormJobCompany.getValue().toString(),                       //contact_job_company
                mFragmentGeneral.mFormJobField.getValue().toString(),                         //contact_job_field

                mFragmentGeneral.mFormGender.getSelectedValue(),                              //contact_gender
                mFragmentGeneral.mFormCountry.getSelectedValue(),                             //contact_country
                mGlaccUuid,                                                                   //glacc_uuid
                formatDate(mFragmentBilling.mCalendarGSTVerifiedOn),
                mFragmentBilling.mFormGstNumber.getValue().toString(),
                formatDate(mFragmentGeneral.mCalendarDateOfBirth),
                mFragmentBilling.mFormBankName1.getValue().toString(),
                mFragmentBilling.mFormBankAccountNumber1.getValue().toString(),
                mFragmentBilling.mFormBankAccountBranch1.getValue().toString(),
                mFragmentBilling.mFormBankAccountHolderName1.getValue().toString(),
                mFragmentBilling.mFormBankName2.getValue().toString(),
                mFragmentBilling.mFormBankAccountNumber2.getValue().toString(),
                mFragmentBilling.mFormBankAccountBranch2.getValue().toString(),
                mFragmentBilling.mFormBankAccountHolderName2.getValue().toString(),
                mFragmentGeneral.mFormSalutation.getValue().toString(),
                mFragmentBilling.mFormOutstandingAmount.getValue().toString(),
                formatDate(mFragmentBilling.mCalendarPromisePayDate),
                formatDate(mFragmentBilling.mCalendarNextCallDate),
                mFragmentGeneral.mFormRace.getSelectedValue(),
                mFragmentGeneral.mFormNationality.getValue().toString(),
                "");
    }

    /**
     * Handles the results of the three requests this screen sends; any other action passes through
     * the switch untouched. The base class is called after the switch in every case.
     */
    @Override
    public void onActionComplete(ServerActionHelper.ServerAction action,
                                 String result,
                                 boolean success){
        switch(action) {
            case ADD_CONTACT:
                System.out.println("result: " + result);
                if(!success){
                    showSubmitError();
                    break;
                }
                Toast.makeText(this, "New contact added", Toast.LENGTH_SHORT).show();
                // finish only marks the activity for closing, and the code below still runs, so
                // the contact list opens as this screen closes.
                finish();

                Intent intent = new Intent(this, ContactListActivity.class);
                startActivity(intent);
                break;
            case UPDATE_CONTACT:
                System.out.println("result: " + result);
                if(!success){
                    showSubmitError();
                    break;
                }
                Toast.makeText(this, "Contact updated", Toast.LENGTH_SHORT).show();
                // Unlike ADD_CONTACT, no list screen is started; closing returns to whatever
                // opened this one.
                finish();

                break;
            case GET_CONTACT_DETAILS:
                // Only an empty result is treated as failure here, not the success flag. With
                // nothing to edit, the screen shows an error and closes.
                if(TextUtils.isEmpty(result)){
                    Toast.makeText(this, "Error Occurred", Toast.LENGTH_SHORT).show();
                    finish();
                }
                else {
                    populateValues(result);
                }
                break;
        }

        super.onActionComplete(action, result, success);
    }

    /**
     * Splits the contact-details response into positional fields and hands the same array to both
     * fragments. Index 1 is kept in mGlaccUuid because updateContact must send it back. The
     * fragments read the other fields by fixed position.
     */
    private void populateValues(String resultString){
        Log.e("CONTACT VALUES", resultString);
        String[] arrayString = FormatHelper.splitTrimInputString(resultString);
        // This value is only needed for updates; new contacts get a fresh glacc UUID in
        // addContact.
        mGlaccUuid = arrayString[1];

        mFragmentGeneral.populateValues(arrayString);
        mFragmentBilling.populateValues(arrayString);
    }

    /**
     * Immutable snapshot of BillingFragment's values for saved state. writeToParcel and the Parcel
     * constructor must handle the same 15 values in the same order, because a Parcel is read back
     * strictly in sequence; swapping two writes would shift every later field.
     */
    public static class BillingParcelable extends BaseParcelable{
        /**
         * Bundle.getParcelable uses this creator to rebuild the object through the Parcel
         * constructor.
         */
        public static final Parcelable.Creator<BillingParcelable> CREATOR = new Parcelable.Creator<BillingParcelable>() {
            @Override
            public BillingParcelable createFromParcel(Parcel source) {
                return new BillingParcelable(source);
            }

            @Override
            public BillingParcelable[] newArray(int size) {
                return new BillingParcelable[size];
            }
        };
        /**
         * Boxed, but unboxed in writeToParcel, so it must not be null. The caller shown passes a
         * comparison result, which never is null.
         */
        private final Boolean expanded;
        private final String creditLimit;
        /**
         * Dates travel through the parcel as longs, using BaseParcelable's convertFromDate and
         * convertToDate.
         */
        private final Date gstVerifiedOn;
        private final String gstNumber;
        private final String bankName1, bankAccountNumber1, bankAccountBranch1, bankAccountHolderName1;
        private final String bankName2, bankAccountNumber2, bankAccountBranch2, bankAccountHolderName2;
        private final String outstandingAmount;
        private final Date promisePayDate, nextCallDate;

        public BillingParcelable(Boolean expanded, String creditLimit, Date gstVerifiedOn, String gstNumber,
                                 String bankName1, String bankAccountNumber1, String bankAccountBranch1, String bankAccountHolderName1,
                                 String bankName2, String bankAccountNumber2, String bankAccountBranch2, String bankAccountHolderName2,
                                 String outstandingAmount, Date promisePayDate, Date nextCallDate){
            this.expanded = expanded;
            this.creditLimit = creditLimit;
            this.gstVerifiedOn = gstVerifiedOn;
            this.gstNumber = gstNumber;
            this.bankName1 = bankName1;
            this.bankAccountNumber1 = bankAccountNumber1;
            this.bankAccountBranch1 = bankAccountBranch1;
            this.bankAccountHolderName1 = bankAccountHolderName1;
            this.bankName2 = bankName2;
            this.bankAccountNumber2 = bankAccountNumber2;
            this.bankAccountBranch2 = bankAccountBranch2;
            this.bankAccountHolderName2 = bankAccountHolderName2;
            this.outstandingAmount = outstandingAmount;
            this.promisePayDate = promisePayDate;
            this.nextCallDate = nextCallDate;
        }

        public BillingParcelable(Parcel parcel){
            // Reads in exactly the order writeToParcel wrote: the int flag, then the strings and
            // the three longs where they stand. A 1 means expanded, matching the 1 or 0 written.
            expanded = parcel.readInt() == 1;
            creditLimit = parcel.readString();
            gstVerifiedOn = convertToDate(parcel.readLong());
            gstNumber = parcel.readString();
            bankName1 = parcel.readString();
            bankAccountNumber1 = parcel.readString();
            bankAccountBranch1 = parcel.readString();
            bankAccountHolderName1 = parcel.readString();
            bankName2 = parcel.readString();
            bankAccountNumber2 = parcel.readString();
            bankAccountBranch2 = parcel.readString();
            bankAccountHolderName2 = parcel.readString();
            outstandingAmount = parcel.readString();
            promisePayDate = convertToDate(parcel.readLong());
            nextCallDate = convertToDate(parcel.readLong());
        }

        public Boolean isExpanded(){
            return expanded;
        }

        public String getCreditLimit(){
            return creditLimit;
        }

        public Date getGstVerifiedOn(){
            return gstVerifiedOn;
        }

        public String getGstNumber(){
            return gstNumber;
        }

        public String getBankName1(){
            return bankName1;
        }

        public String getBankAccountNumber1(){
            return bankAccountNumber1;
        }

        public String getBankAccountBranch1(){
            return bankAccountBranch1;
        }

        public String getBankAccountHolderName1(){
            return bankAccountHolderName1;
        }

        public String getBankName2(){
            return bankName2;
        }

        public String getBankAccountNumber2(){
            return bankAccountNumber2;
        }

        public String getBankAccountBranch2(){
            return bankAccountBranch2;
        }

        public String getBankAccountHolderName2(){
            return bankAccountHolderName2;
        }

        public String getOutstandingAmount(){
            return outstandingAmount;
        }

        public Date getPromisePayDate(){
            return promisePayDate;
        }

        public Date getNextCallDate(){
            return nextCallDate;
        }

        /**
         * 0 because no file descriptors are written.
         */
        @Override
        public int describeContents(){
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags){
            // Write order: int flag, credit limit, GST date long, GST number, eight bank strings,
            // outstanding amount, then the two date longs.
            dest.writeInt(expanded? 1 : 0);
            dest.writeString(creditLimit);
            dest.writeLong(convertFromDate(gstVerifiedOn));
            dest.writeString(gstNumber);
            dest.writeString(bankName1);
            dest.writeString(bankAccountNumber1);
            dest.writeString(bankAccountBranch1);
            dest.writeString(bankAccountHolderName1);
            dest.writeString(bankName2);
            dest.writeString(bankAccountNumber2);
            dest.writeString(bankAccountBranch2);
            dest.writeString(bankAccountHolderName2);
            dest.writeString(outstandingAmount);
            dest.writeLong(convertFromDate(promisePayDate));
            dest.writeLong(convertFromDate(nextCallDate));
        }
    }

    /**
     * Immutable snapshot of GeneralFragment's values for saved state: 27 values made of one int
     * flag, two date longs and 24 strings. Its Parcel constructor and writeToParcel must keep the
     * same order, since the Parcel is read back in sequence.
     */
    public static class GeneralParcelable extends BaseParcelable{
        /**
         * Bundle.getParcelable uses this creator to rebuild a GeneralParcelable through its Parcel
         * constructor.
         */
        public static final Parcelable.Creator<GeneralParcelable> CREATOR = new Parcelable.Creator<GeneralParcelable>() {
            @Override
            public GeneralParcelable createFromParcel(Parcel source) {
                return new GeneralParcelable(source);
            }

            @Override
            public GeneralParcelable[] newArray(int size) {
                return new GeneralParcelable[size];
            }
        };
        /**
         * Must not be null, since writeToParcel unboxes it; onSaveInstanceState passes a boolean
         * comparison.
         */
        private final Boolean expanded;
        private final String salutation, name, icNumber;
        private final Date dateOfBirth;
        private final String gender, race, nationality;
        private final String address, city, postcode, state, country;
        private final String email, officeNumber, officeNumber2, officeNumber3, faxNumber;
        private final String remark, coordinates;
        private final String membershipNumber, membershipStatus;
        private final Date membershipDateElected;
        private final String creditBalance;
        private final String jobPosition, jobCompany, jobField;

        /**
         * The argument order matches the call in GeneralFragment.onSaveInstanceState. Many
         * neighbouring parameters are Strings, so a swapped pair would still compile and silently
         * exchange the fields.
         */
        public GeneralParcelable(Boolean expanded, String salutation, String name, String icNumber, Date dateOfBirth,
                                 String gender, String race, String nationality, String address, String city, String postcode,
                                 String state, String country, String email, String officeNumber, String officeNumber2,
                                 String officeNumber3, String faxNumber, String remark, String coordinates, String membershipNumber,
                                 String membershipStatus, Date membershipDateElected, String creditBalance, String jobPosition,
                                 String jobCompany, String jobField){
            this.expanded = expanded;
            this.salutation = salutation;
            this.name = name;
            this.icNumber = icNumber;
            this.dateOfBirth = dateOfBirth;
            this.gender = gender;
            this.race = race;
            this.nationality = nationality;
            this.address = address;
            this.city = city;
            this.postcode = postcode;
            this.state = state;
            this.country = country;
            this.email = email;
            this.officeNumber = officeNumber;
            this.officeNumber2 = officeNumber2;
            this.officeNumber3 = officeNumber3;
            this.faxNumber = faxNumber;
            this.remark = remark;
            this.coordinates = coordinates;
            this.membershipNumber = membershipNumber;
            this.membershipStatus = membershipStatus;
            this.membershipDateElected = membershipDateElected;
            this.creditBalance = creditBalance;
            this.jobPosition = jobPosition;
            this.jobCompany = jobCompany;
            this.jobField = jobField;
        }

        /**
         * The reads mirror writeToParcel one for one: flag, three strings, birth date long, then
         * strings, with the membership date long between membership status and credit balance.
         */
        public GeneralParcelable(Parcel parcel){
            expanded = parcel.readInt() == 1;
            salutation = parcel.readString();
            name = parcel.readString();
            icNumber = parcel.readString();
            dateOfBirth = convertToDate(parcel.readLong());
            gender = parcel.readString();
            race = parcel.readString();
            nationality = parcel.readString();
            address = parcel.readString();
            city = parcel.readString();
            postcode = parcel.readString();
            state = parcel.readString();
            country = parcel.readString();
            email = parcel.readString();
            officeNumber = parcel.readString();
            officeNumber2 = parcel.readString();
            officeNumber3 = parcel.readString();
            faxNumber = parcel.readString();
            remark = parcel.readString();
            coordinates = parcel.readString();
            membershipNumber = parcel.readString();
            membershipStatus = parcel.readString();
            membershipDateElected = convertToDate(parcel.readLong());
            creditBalance = parcel.readString();
            jobPosition = parcel.readString();
            jobCompany = parcel.readString();
            jobField = parcel.readString();
        }

        public Boolean isExpanded(){
            return expanded;
        }

        public String getSalutation(){
            return salutation;
        }

        public String getName(){
            return name;
        }

        public String getIcNumber(){
            return icNumber;
        }

        public Date getDateOfBirth(){
            return dateOfBirth;
        }

        public String getGender(){
            return gender;
        }

        public String getRace(){
            return race;
        }

        public String getNationality(){
            return nationality;
        }

        public String getAddress(){
            return address;
        }

        public String getCity(){
            return city;
        }

        public String getPostcode(){
            return postcode;
        }

        public String getState(){
            return state;
        }

        public String getCountry(){
            return country;
        }

        public String getEmail(){
            return email;
        }

        public String getOfficeNumber(){
            return officeNumber;
        }

        public String getOfficeNumber2(){
            return officeNumber2;
        }

        public String getOfficeNumber3(){
            return officeNumber3;
        }

        public String getFaxNumber(){
            return faxNumber;
        }

        public String getRemark(){
            return remark;
        }

        public String getCoordinates(){
            return coordinates;
        }

        public String getMembershipNumber(){
            return membershipNumber;
        }

        public String getMembershipStatus(){
            return membershipStatus;
        }

        public Date getMembershipDateElected(){
            return membershipDateElected;
        }

        public String getCreditBalance(){
            return creditBalance;
        }

        public String getJobPosition(){
            return jobPosition;
        }

        public String getJobCompany(){
            return jobCompany;
        }

        public String getJobField(){
            return jobField;
        }

        /**
         * 0 because no file descriptors are written.
         */
        @Override
        public int describeContents(){
            return 0;
        }

        /**
         * The two date longs sit at fixed places, after the IC number and after the membership
         * status; a new field has to be added at the same position here and in the Parcel
         * constructor.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags){
            dest.writeInt(expanded? 1 : 0);
            dest.writeString(salutation);
            dest.writeString(name);
            dest.writeString(icNumber);
            dest.writeLong(convertFromDate(dateOfBirth));
            dest.writeString(gender);
            dest.writeString(race);
            dest.writeString(nationality);
            dest.writeString(address);
            dest.writeString(city);
            dest.writeString(postcode);
            dest.writeString(state);
            dest.writeString(country);
            dest.writeString(email);
            dest.writeString(officeNumber);
            dest.writeString(officeNumber2);
            dest.writeString(officeNumber3);
            dest.writeString(faxNumber);
            dest.writeString(remark);
            dest.writeString(coordinates);
            dest.writeString(membershipNumber);
            dest.writeString(membershipStatus);
            dest.writeLong(convertFromDate(membershipDateElected));
            dest.writeString(creditBalance);
            dest.writeString(jobPosition);
            dest.writeString(jobCompany);
            dest.writeString(jobField);
        }
    }
}
