/*
 * Builds the screen that creates a new service record or edits an existing one, and sends it
 * through mServerActionHelper. A record UUID in the intent selects edit mode and starts a details
 * request. The reply fills the two section fragments, GeneralFragment and ReminderFragment, from
 * fixed positions in the split result. The floating button checks connectivity and the required
 * fields, then sends an add or update request built from values read straight out of the
 * fragments' fields. A successful reply starts the serviced-by request, and its completion closes
 * this screen and opens ServiceRecordListActivity. Each fragment saves its state into its own
 * Parcelable and applies it again once, on the next onResume.
 */
package com.privirex.bizcloud.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.privirex.bizcloud.R;
import com.privirex.bizcloud.filter.PickContactActivity;
import com.privirex.bizcloud.filter.PickQuotationActivity;
import com.privirex.bizcloud.helper.BaseActivity;
import com.privirex.bizcloud.helper.DayTimeFragment;
import com.privirex.bizcloud.helper.FormButtonView;
import com.privirex.bizcloud.helper.FormEditView;
import com.privirex.bizcloud.helper.FormSpinnerHelper;
import com.privirex.bizcloud.helper.FormSpinnerView;
import com.privirex.bizcloud.helper.FormSwitchView;
import com.privirex.bizcloud.helper.SectionFragment;
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.privirex.bizcloud.parcelable.BaseParcelable;
import com.privirex.bizcloud.parcelable.FormSpinnerParcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static com.privirex.bizcloud.helper.FormatHelper.SERVER_DATE_FORMAT;
import static com.privirex.bizcloud.helper.FormatHelper.convertStringToBoolean;
import static com.privirex.bizcloud.helper.FormatHelper.convertStringToDate;
import static com.privirex.bizcloud.helper.FormatHelper.formatBoolean;
import static com.privirex.bizcloud.helper.FormatHelper.splitCommaString;
import static com.privirex.bizcloud.helper.FormatHelper.splitInputString;
import static com.privirex.bizcloud.helper.FormatHelper.splitLevel2InputString;
import static com.privirex.bizcloud.helper.FormatHelper.splitTrimInputString;

/**
 * Hosts the two section fragments and owns the submit flow. It reads the fragments' private fields
 * directly, which Java allows because they are nested classes of this one. Replies to the requests
 * started here (details, add, update and serviced-by) are all handled in onActionComplete.
 */
public class ServiceRecordNewActivity extends BaseActivity {

    /**
     * Intent extra that carries the record UUID. A missing, null or empty value means a new
     * record.
     */
    public static final String INTENT_SERVICE_RECORD_UUID = "com.privirex.bizcloud.activity.ServiceRecordNewActivity.INTENT_SERVICE_RECORD_UUID";

    /**
     * Set once in onCreate from the intent and never changed afterwards. It decides between add
     * and update on submit.
     */
    private Action mAction;
    /**
     * Empty in NEW mode until submit. addServiceRecord then fills it with a random UUID, and
     * addServiceRecordServiceBy reuses that UUID for its rows.
     */
    private String mServiceRecordUuid;
    private FloatingActionButton mButtonAdd;

    /**
     * Looked up by tag after recreation so the activity talks to the instance the FragmentManager
     * restored, not to a new, unattached copy.
     */
    private GeneralFragment mFragmentGeneral;
    private ReminderFragment mFragmentReminder;

    public enum Action {
        NEW,
        EDIT
    }

    public ServiceRecordNewActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaulting to empty means a missing extra and an empty extra both lead to NEW.
        // TextUtils.isEmpty also treats a null extra as empty.
        mServiceRecordUuid = "";
        if (getIntent().hasExtra(INTENT_SERVICE_RECORD_UUID)) {
            mServiceRecordUuid = getIntent().getStringExtra(INTENT_SERVICE_RECORD_UUID);
        }
        mAction = TextUtils.isEmpty(mServiceRecordUuid) ? Action.NEW : Action.EDIT;
        setTitle(mAction == Action.NEW ? "New Service Record" : "Edit Service Record");
        setContentView(R.layout.activity_add_service_record);

        FragmentManager fragmentManager = getSupportFragmentManager();
        mFragmentGeneral = (GeneralFragment) fragmentManager.findFragmentByTag(GeneralFragment.TAG);
        if (mFragmentGeneral == null) {
            mFragmentGeneral = new GeneralFragment();
        }
        // Fragments are added only on first creation. After recreation the FragmentManager
        // reattaches the saved ones itself, so adding again would stack a second copy in the
        // container.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().add(R.id.service_record_general_fragment, mFragmentGeneral, GeneralFragment.TAG).commit();
        }
        mFragmentReminder = (ReminderFragment) fragmentManager.findFragmentByTag(ReminderFragment.TAG);
        if (mFragmentReminder == null) {
            mFragmentReminder = new ReminderFragment();
        }
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().add(R.id.service_record_reminder_fragment, mFragmentReminder, ReminderFragment.TAG).commit();
        }

        mButtonAdd = findViewById(R.id.service_record_add);
        mButtonAdd.setOnClickListener(v -> {
            // Connectivity is tested before validation, so when offline the user sees only the
            // Snackbar and none of the field dialogs.
            if (!isConnected())
                Snackbar.make(v, "Please connect to the internet to proceed.", Snackbar.LENGTH_LONG).show();
            else if (validateField()) {
                if (mAction == Action.NEW) addServiceRecord();
                else updateServiceRecord();
            }
        });

        // Details are fetched only on first creation. After recreation the fragments restore their
        // own saved values, and a fresh fetch would overwrite them through populateValues.
        if (mAction == Action.EDIT && savedInstanceState == null)
            mServerActionHelper.getAction(ServerActionHelper.ServerAction.ACTIVITY_SERVICE_RECORD_DETAILS, mServiceRecordUuid);
    }

    /**
     * Checks the fields in a fixed order, shows a dialog for the first one that fails and returns
     * false without looking at the rest. The customer is judged by its visible text, not by
     * mCustomerUUID. The case passes only when its spinner helper holds a UUID.
     */
    private boolean validateField() {
        if (TextUtils.isEmpty(mFragmentGeneral.mFormCustomer.getValue())) {
            new AlertDialog.Builder(this)
                    .setTitle("Customer field is empty.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return false;
        }
        if (TextUtils.isEmpty(mFragmentGeneral.mFormSpinnerCase.getUUID())) {
            new AlertDialog.Builder(this)
                    .setTitle("Case field is empty.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return false;
        }
        // The status fails only when its helper holds a non-empty data string but no UUID. With an
        // empty data string, an empty status passes validation.
        if (!TextUtils.isEmpty(mFragmentGeneral.mFormSpinnerServiceStatus.getDataString())
                && TextUtils.isEmpty(mFragmentGeneral.mFormSpinnerServiceStatus.getUUID())) {
            new AlertDialog.Builder(this)
                    .setTitle("Service Status field is empty.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return false;
        }
        if (TextUtils.isEmpty(mFragmentGeneral.mFormDescription.getValue())) {
            new AlertDialog.Builder(this)
                    .setTitle("Description field is empty.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return false;
        }
        return true;
    }

    /**
     * Treats any active network as connected; getActiveNetworkInfo returns null when the device
     * has none.
     */
    private boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    private void addServiceRecord() {
        // The UUID is generated on the device before sending, so addServiceRecordServiceBy can key
        // its rows to the same record once the add succeeds.
        mServiceRecordUuid = UUID.randomUUID().toString();
        // Values are passed to getAction by position, so inserting or dropping one shifts every
        // later value. The reminder date is sent formatted only when the reminder day view shows
        // text; otherwise an empty string is sent. The date view and the spinner helpers read here
        // are created in the fragments' onResume, so submit relies on both fragments having been
        // resumed.
        mServerActionHelper.getAction(ServerActionHelper.ServerAction.ADD_SERVICE_RECORD,
                mServiceRecordUuid,
                mFragmentGeneral.mCustomerUUID,
                mFragmentGeneral.mFormSpinnerItem.getUUID(),
                mFragmentGeneral.mFormDescription.getValue().toString(),
                !mFragmentReminder.mFragmentReminderDate.getDayString().toString().isEmpty() ? SERVER_DATE_FORMAT.format(mFragmentReminder.mCalendarReminderDate.getTime()) : "",
                formatBoolean(mFragmentReminder.mFormAdminEmail.isChecked()),
                formatBoolean(mFragmentReminder.mFormAdminSms.isChecked()),
                formatBoolean(mFragmentReminder.mFormCustomerEmail.isChecked()),
                formatBoolean(mFragmentReminder.mFormCustomerSms.isChecked()),
                formatBoolean(mFragmentReminder.mFormCalendar.isChecked()),
                "Yes",
                "No",
                "No",
                mFragmentGeneral.mFormSpinnerServiceStatus.getUUID(),
                SERVER_DATE_FORMAT.format(Calendar.getInstance().getTime()),
                SERVER_DATE_FORMAT.format(mFragmentGeneral.mCalendarServiceDate.getTime()),
                mSharedPreferences.getString(getString(R.string.saved_current_admin_id), ""),
                "",
                "",
                mFragmentGeneral.mFormSpinnerCase.getUUID(),
                mFragmentGeneral.mFormSpinnerServiceStatus.getUUID(),
                mFragmentGeneral.mQuotationUUID,
                mFragmentGeneral.mFormProblemDescription.getValue().toString(),
                mFragmentGeneral.mFormSolution.getValue().toString(),
                mFragmentGeneral.mFormLocation.getValue().toString(),
                mFragmentReminder.mFormMessage.getValue().toString()
        );
    }

    private void updateServiceRecord() {
        // Refuses to send without a record UUID, showing a Snackbar and returning before any
        // request is made.
        if (TextUtils.isEmpty(mServiceRecordUuid)) {
            Snackbar.make(mButtonAdd, "Service Record UUID not found.", Snackbar.LENGTH_LONG).show();
            return;
        }
        // Uses the existing UUID and a positional list like the add request's, but this list has
        // one fewer empty value, and the service date and the current time swap places. The two
        // lists therefore can't be kept in step by copying one into the other.
        mServerActionHelper.getAction(ServerActionHelper.ServerAction.UPDATE_SERVICE_RECORD,
                mServiceRecordUuid,
                mFragmentGeneral.mCustomerUUID,
                mFragmentGeneral.mFormSpinnerItem.getUUID(),
                mFragmentGeneral.mFormDescription.getValue().toString(),
                !mFragmentReminder.mFragmentReminderDate.getDayString().toString().isEmpty() ? SERVER_DATE_FORMAT.format(mFragmentReminder.mCalendarReminderDate.getTime()) : "",
                formatBoolean(mFragmentReminder.mFormAdminEmail.isChecked()),
                formatBoolean(mFragmentReminder.mFormAdminSms.isChecked()),
                formatBoolean(mFragmentReminder.mFormCustomerEmail.isChecked()),
                formatBoolean(mFragmentReminder.mFormCustomerSms.isChecked()),
                formatBoolean(mFragmentReminder.mFormCalendar.isChecked()),
                "Yes",
                "No",
                "No",
                mFragmentGeneral.mFormSpinnerServiceStatus.getUUID(),
                SERVER_DATE_FORMAT.format(mFragmentGeneral.mCalendarServiceDate.getTime()),
                SERVER_DATE_FORMAT.format(new Date()),
                mSharedPreferences.getString(getString(R.string.saved_current_admin_id), ""),
                "",
                mFragmentGeneral.mFormSpinnerCase.getUUID(),
                mFragmentGeneral.mFormSpinnerServiceStatus.getUUID(),
                mFragmentGeneral.mQuotationUUID,
                mFragmentGeneral.mFormProblemDescription.getValue().toString(),
                mFragmentGeneral.mFormSolution.getValue().toString(),
                mFragmentGeneral.mFormLocation.getValue().toString(),
                mFragmentReminder.mFormMessage.getValue().toString()
        );
    }

    /**
     * Builds one row for each ticked employee and sends all rows in a single request. Each row is
     * company id, record UUID, employee id, description and location, joined by "~~". Rows are
     * joined by "(^|^)". For example, with two ticks whose ids are 7 and 9, the payload is
     * c~~r~~7~~d~~l(^|^)c~~r~~9~~d~~l, where c, r, d and l stand for the shared values.
     */
    private void addServiceRecordServiceBy() {
        String lCompanyId = mSharedPreferences.getString(getString(R.string.saved_company_id), "");
        List<String> lObjectList = new ArrayList<>();
        // The visible text only decides whether the loop runs. Which employees are sent is decided
        // by the tick array, index by index against mServicedByMoreList, so the two must have the
        // same length.
        if (!TextUtils.isEmpty(mFragmentGeneral.mFormServicedByMore.getValue())) {
            boolean[] lCheckedServicedByMore = mFragmentGeneral.mServicedByMoreChecked;
            for (int i = 0; i < lCheckedServicedByMore.length; i++) {
                if (lCheckedServicedByMore[i]) {
                    // The employee id is looked up by the displayed name through mEmployeeToIdMap.
                    // With duplicate names, every matching tick gets the id stored last for that
                    // name.
                    String[] lValueArray = new String[]{
                            lCompanyId,
                            mServiceRecordUuid,
                            mFragmentGeneral.mEmployeeToIdMap.get(mFragmentGeneral.mServicedByMoreList.get(i)),
                            mFragmentGeneral.mFormDescription.getValue().toString(),
                            mFragmentGeneral.mFormLocation.getValue().toString()
                    };
                    String lObject = TextUtils.join("~~", lValueArray);
                    lObjectList.add(lObject);
                }
            }
        }
        // The request goes out even when no one is ticked, with an empty string. Its completion is
        // what closes the screen, so skipping it would leave the form open after a successful
        // save.
        mServerActionHelper.getAction(ServerActionHelper.ServerAction.ADD_SERVICE_RECORD_SERVICE_BY_MULTI, TextUtils.join("(^|^)", lObjectList));
    }

    /**
     * The base handler runs first, then the reply is routed by action. Actions not listed here are
     * ignored by this class.
     */
    @Override
    public void onActionComplete(ServerActionHelper.ServerAction serverAction, String result, boolean isSuccess) {
        super.onActionComplete(serverAction, result, isSuccess);
        switch (serverAction) {
            // An empty details reply leaves the form as it is.
            case ACTIVITY_SERVICE_RECORD_DETAILS:
                if (!TextUtils.isEmpty(result)) {
                    populateValues(result);
                    splitTrimInputString(result);
                }
                break;
            case ADD_SERVICE_RECORD:
                // Success needs both isSuccess and an empty result. Any other reply is shown as
                // error text and the serviced-by request is not sent, so the form stays open for
                // another try.
                if (isSuccess && TextUtils.isEmpty(result)) {
                    Toast.makeText(this, "New service record added", Toast.LENGTH_SHORT).show();
                    addServiceRecordServiceBy();
                } else {
                    Toast.makeText(this, "Error: " + result, Toast.LENGTH_LONG).show();
                }
                break;
            case UPDATE_SERVICE_RECORD:
                // Same success rule as for add. An update also sends the serviced-by rows again
                // from the current ticks.
                if (isSuccess && TextUtils.isEmpty(result)) {
                    Toast.makeText(this, "Service Record is updated", Toast.LENGTH_SHORT).show();
                    addServiceRecordServiceBy();
                } else {
                    Toast.makeText(this, "Error: " + result, Toast.LENGTH_SHORT).show();
                }
                break;
            // Completion closes the screen whatever isSuccess reports, then opens the list screen.
            case ADD_SERVICE_RECORD_SERVICE_BY_MULTI:
                finish();
                Intent intent = new Intent(this, ServiceRecordListActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Splits the reply once and hands the same array to both fragments. Each fragment reads its
     * own fixed positions from it.
     */
    private void populateValues(String inputString) {
        String[] lValues = splitTrimInputString(inputString);
        mFragmentGeneral.populateValues(lValues);
        mFragmentReminder.populateValues(lValues);
    }

    /**
     * Holds the main record fields. The customer and quotation are picked through other
     * activities. Case, status and item use spinners backed by FormSpinnerHelper. There are
     * free-text fields, a service date, and a multi-select of extra employees. The employee names
     * come from a PICK_EMPLOYEE request sent on first creation and answered in this fragment's
     * onActionComplete.
     */
    public static class GeneralFragment extends SectionFragment {

        public static final String TAG = "com.privirex.bizcloud.activity.ServiceRecordNewActivity.GeneralFragment.TAG";
        public static final String ARG_DATA = "com.privirex.bizcloud.activity.ServiceRecordNewActivity.GeneralFragment.ARG_DATA";

        /**
         * Open state of the section. It starts expanded on first creation.
         */
        private boolean isExpanded;
        /**
         * Set from picker results or from the details reply and sent as they are. The visible
         * customer and quotation fields hold only the display text.
         */
        private String mCustomerUUID, mQuotationUUID;

        private View mViewGeneral;
        private ImageButton mButtonExpand;
        private FormButtonView mFormCustomer, mFormQuotation, mFormServicedByMore;
        private FormSpinnerView mFormCase, mFormServiceStatus, mFormItem;
        private FormSpinnerHelper mFormSpinnerCase, mFormSpinnerServiceStatus, mFormSpinnerItem;
        private FormEditView mFormDescription, mFormProblemDescription, mFormSolution, mFormLocation;

        private Calendar mCalendarServiceDate;
        private DayTimeFragment mFragmentServiceDate;

        private ActivityResultLauncher<Intent> pickCustomerLauncher;
        private ActivityResultLauncher<Intent> pickQuotationLauncher;

        /**
         * Employee names in reply order. They are matched by index with mServicedByMoreChecked.
         */
        private List<String> mServicedByMoreList;
        /**
         * One tick per entry of mServicedByMoreList. tickServicedByMore rebuilds it at that
         * length.
         */
        private boolean[] mServicedByMoreChecked;
        /**
         * Maps a displayed name to the id sent in serviced-by rows. With duplicate names the list
         * keeps both entries, while the map keeps the id of the last one.
         */
        private Map<String, String> mEmployeeToIdMap;

        /**
         * Non-null only between a restoring onCreate and the next onResume. onResume copies the
         * view values out of it and then clears it.
         */
        private GeneralParcelable generalParcelable;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // The launchers are registered here because registerForActivityResult must be called
            // before the fragment is started.
            super.onCreate(savedInstanceState);

            // Set up the ActivityResultLauncher for picking a customer
            this.pickCustomerLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // Check result code and data
                        if (result.getResultCode() == Activity.RESULT_CANCELED || result.getData() == null) {
                            // A cancelled or empty result leaves the current customer unchanged.
                            return;
                        }

                        // Process results
                        if (result.getData().hasExtra("com.privirex.bizcloud.filter.PickContactActivity.CONTACT_NAME") &&
                                result.getData().hasExtra("com.privirex.bizcloud.filter.PickContactActivity.CONTACT_UUID")) {
                            // Both the name and the UUID extras are required, so the visible name
                            // and mCustomerUUID always change together.
                            mFormCustomer.setValue(result.getData().getStringExtra("com.privirex.bizcloud.filter.PickContactActivity.CONTACT_NAME"));
                            mCustomerUUID = result.getData().getStringExtra("com.privirex.bizcloud.filter.PickContactActivity.CONTACT_UUID");
                        }
                    }
            );

            // Set up the ActivityResultLauncher for picking a quotation
            this.pickQuotationLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // Check result code and data
                        if (result.getResultCode() == Activity.RESULT_CANCELED || result.getData() == null) {
                            // A cancelled or empty result leaves the current quotation unchanged.
                            return;
                        }

                        // Process results
                        if (result.getData().hasExtra("com.privirex.bizcloud.filter.PickQuotationActivity.QUOTATION_NUMBER")) {
                            // Only the number extra is checked. The UUID is whatever the
                            // QUOTATION_UUID extra holds, which is null if it is absent.
                            mFormQuotation.setValue(result.getData().getStringExtra("com.privirex.bizcloud.filter.PickQuotationActivity.QUOTATION_NUMBER"));
                            mQuotationUUID = result.getData().getStringExtra("com.privirex.bizcloud.filter.PickQuotationActivity.QUOTATION_UUID");
                        }
                    }
            );

            // Defaults for a fresh form: today's date and empty UUIDs. A restore overwrites them
            // below.
            mCalendarServiceDate = Calendar.getInstance();
            mCustomerUUID = "";
            mQuotationUUID = "";

            if (savedInstanceState == null) {
                isExpanded = true;
                mServicedByMoreList = new ArrayList<>();
                mServicedByMoreChecked = new boolean[]{};
                mEmployeeToIdMap = new HashMap<>();
                // Employee names are requested only on first creation. After a restore, the list,
                // ticks and map come back from the parcelable instead.
                mServerActionHelper.getAction(ServerActionHelper.ServerAction.PICK_EMPLOYEE);
            } else {
                // The date and UUIDs are restored here, before the views exist. The view texts
                // wait in generalParcelable until onResume.
                generalParcelable = savedInstanceState.getParcelable(ARG_DATA);
                if (generalParcelable != null) {
                    isExpanded = generalParcelable.isExpanded();
                    mCustomerUUID = generalParcelable.getCustomerUUID();
                    mQuotationUUID = generalParcelable.getQuotationUUID();
                    mCalendarServiceDate.setTime(generalParcelable.getServiceDate());
                    mServicedByMoreList = generalParcelable.getServicedByMoreList();
                    mServicedByMoreChecked = generalParcelable.getServicedByMoreChecked();
                    mEmployeeToIdMap = generalParcelable.getEmployeeToIdMap();
                }
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Only creates the views and wires their listeners. Field values are filled in
            // onResume, which may overwrite anything set here.
            View layout = inflater.inflate(R.layout.fragment_add_service_record_general, container, false);

            mButtonExpand = layout.findViewById(R.id.service_record_general_expand);
            mButtonExpand.setOnClickListener(v -> toggleSectionDisplay(mButtonExpand, mViewGeneral));
            // The arrow rotation and the section visibility both come from isExpanded, so they
            // agree after recreation.
            mButtonExpand.setRotation(isExpanded ? 180 : 0);
            mViewGeneral = layout.findViewById(R.id.service_record_general);
            mViewGeneral.setVisibility(isExpanded ? View.VISIBLE : View.GONE);

            mFormCustomer = layout.findViewById(R.id.service_record_customer);
            mFormCustomer.setListener(v -> {
                Intent intent = new Intent(getContext(), PickContactActivity.class);
                pickCustomerLauncher.launch(intent);
                // The transition is overridden right after launch so the picker slides in from the
                // bottom.
                requireActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            });

            mFormCase = layout.findViewById(R.id.service_record_case);
            mFormServiceStatus = layout.findViewById(R.id.service_record_service_status);
            mFormItem = layout.findViewById(R.id.service_record_item);

            mFormDescription = layout.findViewById(R.id.service_record_description);
            mFormProblemDescription = layout.findViewById(R.id.service_record_problem_description);
            mFormSolution = layout.findViewById(R.id.service_record_solution);

            mFormQuotation = layout.findViewById(R.id.service_record_quotation);
            mFormQuotation.setListener(v -> {
                Intent intent = new Intent(getContext(), PickQuotationActivity.class);
                pickQuotationLauncher.launch(intent);
                requireActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            });

            mFormServicedByMore = layout.findViewById(R.id.service_record_serviced_by_more);
            mFormServicedByMore.setListener(v -> showEmployeeDialogMulti());
            // Starts with the signed-in user's name from shared preferences. Once PICK_EMPLOYEE
            // returns, tickServicedByMore ticks that employee by matching this name.
            mFormServicedByMore.setValue(mSharedPreferences.getString(getString(R.string.saved_username), ""));

            mFormLocation = layout.findViewById(R.id.service_record_location);
            return layout;
        }

        /**
         * Shows the names with the current ticks. Item clicks write straight into
         * mServicedByMoreChecked. OK rebuilds the text from the ticks, Clear All unticks
         * everything and empties the text, and Cancel leaves the text unchanged.
         * setCancelable(false) blocks closing by back or outside touch, so only a button closes
         * it.
         */
        private void showEmployeeDialogMulti() {
            new AlertDialog.Builder(getContext())
                    .setTitle("Select Additional Serviced By")
                    .setMultiChoiceItems(mServicedByMoreList.toArray(new String[0]), mServicedByMoreChecked, (dialog, which, isChecked) -> {
                        mServicedByMoreChecked[which] = isChecked;
                        String selectedItem = mServicedByMoreList.get(which);
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .setNeutralButton("Clear All", (dialog, which) -> {
                        // An empty text makes addServiceRecordServiceBy send no rows, whatever the
                        // ticks hold.
                        Arrays.fill(mServicedByMoreChecked, false);
                        mFormServicedByMore.setValue("");
                    })
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> populateServicedByMoreValue(mServicedByMoreChecked))
                    .setCancelable(false)
                    .show();
        }

        /**
         * Joins the ticked names with a bare comma. For example, names [A, B, C] with ticks [true,
         * false, true] give the text "A,C". tickServicedByMore can split this text back into the
         * same ticks.
         */
        private void populateServicedByMoreValue(boolean[] checkedItems) {
            List<String> selectedItems = new ArrayList<>();
            for (int i = 0; i < checkedItems.length; i++) {
                if (checkedItems[i]) {
                    selectedItems.add(mServicedByMoreList.get(i));
                }
            }
            mFormServicedByMore.setValue(TextUtils.join(",", selectedItems));
        }

        /**
         * Rebuilds what needs live views: saved values, the spinner helpers and the date view. It
         * runs on every resume, so each step is guarded or safe to repeat.
         */
        @Override
        public void onResume() {
            super.onResume();

            FormSpinnerParcelable caseData = new FormSpinnerParcelable();
            FormSpinnerParcelable serviceStatusData = new FormSpinnerParcelable();
            FormSpinnerParcelable itemData = new FormSpinnerParcelable();
            FormSpinnerParcelable unitData = new FormSpinnerParcelable();
            FormSpinnerParcelable defaultUnitData = new FormSpinnerParcelable(mSharedPreferences.getString(getString(R.string.saved_username), ""),
                    mSharedPreferences.getString(getString(R.string.saved_current_admin_id), ""),
                    ""
            );

            // Saved view values are applied once and the parcelable is cleared, so a later resume
            // keeps the user's edits instead of reapplying old ones.
            if (generalParcelable != null) {
                mFormCustomer.setValue(generalParcelable.getCustomerName());
                caseData = generalParcelable.getCaseData();
                serviceStatusData = generalParcelable.getServiceStatusData();
                itemData = generalParcelable.getItemData();
                mFormDescription.setValue(generalParcelable.getDescription());
                mFormProblemDescription.setValue(generalParcelable.getProblemDescription());
                mFormSolution.setValue(generalParcelable.getSolution());
                mFormQuotation.setValue(generalParcelable.getQuotationName());
                mFormServicedByMore.setValue(generalParcelable.getServicedByMoreText());
                mFormLocation.setValue(generalParcelable.getLocation());
                generalParcelable = null;
            }

            // Each helper is built once per fragment instance. The saved spinner data given to it
            // on the first resume restores its selection, and empty data is used on a fresh form.
            if (mFormSpinnerCase == null)
                mFormSpinnerCase = new FormSpinnerHelper(
                        getContext(),
                        caseData,
                        ServerActionHelper.ServerAction.ADD_SERVICE_RECORD_SERVICE_CASE,
                        mFormCase,
                        new FormSpinnerHelper.FormSpinnerHelperListener() {
                            @Override
                            public void onSpinnerLoaded(String dataString) {

                            }

                            @Override
                            public void onSpinnerItemSelected(boolean isRestoringInstanceState) {
                                // When the user picks a new case, the status is cleared; during a
                                // restore the saved status is kept. In both cases the status list
                                // is reloaded for the chosen case UUID.
                                if (!isRestoringInstanceState) {
                                    mFormSpinnerServiceStatus.setName("");
                                    mFormSpinnerServiceStatus.setUUID("");
                                }
                                mFormSpinnerServiceStatus.reloadSpinner(mFormSpinnerCase.getUUID());
                            }
                        }
                );
            if (mFormSpinnerServiceStatus == null)
                mFormSpinnerServiceStatus = new FormSpinnerHelper(
                        getContext(),
                        serviceStatusData,
                        ServerActionHelper.ServerAction.ADD_SERVICE_RECORD_SERVICE_STATUS,
                        mFormServiceStatus,
                        new FormSpinnerHelper.FormSpinnerHelperListener() {
                            @Override
                            public void onSpinnerLoaded(String dataString) {
                                // The status field is hidden when the loaded list has exactly one
                                // entry and shown otherwise.
                                if (mFormSpinnerServiceStatus.getAdapter().getCount() == 1) {
                                    mFormSpinnerServiceStatus.getFormSpinnerView().setVisibility(View.GONE);
                                } else {
                                    mFormSpinnerServiceStatus.getFormSpinnerView().setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onSpinnerItemSelected(boolean isRestoringInstanceState) {

                            }
                        },
                        false
                );
            // The item helper has no listener; its UUID is read only at submit.
            if (mFormSpinnerItem == null)
                mFormSpinnerItem = new FormSpinnerHelper(
                        getContext(),
                        itemData,
                        ServerActionHelper.ServerAction.PICK_ITEM,
                        mFormItem,
                        null
                );

            // Recreated on each resume from the current calendar. The callback writes every picked
            // date back into mCalendarServiceDate, which submit and save read.
            mFragmentServiceDate = createDayTimeView(
                    R.id.service_record_service_date,
                    R.string.service_date,
                    mCalendarServiceDate.getTime(),
                    date -> mCalendarServiceDate.setTime(date)
            );
        }

        /**
         * Reads fixed positions from the details array, so it needs at least 51 entries. It also
         * needs onResume to have run, because it uses the spinner helpers and the date view
         * created there. Case and item go in as stored items, while the status name and UUID are
         * set directly so the case listener can reload the status list around them.
         */
        public void populateValues(String[] lValues) {
            mCustomerUUID = lValues[2];
            mFormCustomer.setValue(lValues[36]);
            mFormSpinnerCase.setStoredItem(lValues[43], lValues[47]);
            mFormSpinnerServiceStatus.setName(lValues[37]);
            mFormSpinnerServiceStatus.setUUID(lValues[32]);
            mFormSpinnerItem.setStoredItem(lValues[46], lValues[4]);
            mFormDescription.setValue(lValues[5]);
            mFormProblemDescription.setValue(lValues[48]);
            mFormSolution.setValue(lValues[49]);
            // Parsed with the same SERVER_DATE_FORMAT that submit uses to format the date.
            setFragmentDate(convertStringToDate(lValues[24], SERVER_DATE_FORMAT), mFragmentServiceDate, mCalendarServiceDate);
            mQuotationUUID = lValues[50];
            mFormQuotation.setValue(lValues[41]);
            mFormServicedByMore.setValue(lValues[45]);
            // The stored names are ticked also when the employees arrived before the details.
            tickServicedByMore();
            mFormLocation.setValue(lValues[16]);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Reads the form views and spinner helpers, so it depends on onCreateView and onResume
            // having run. isExpanded is boxed into the Boolean the parcelable stores.
            outState.putParcelable(ARG_DATA, new GeneralParcelable(isExpanded,
                    mCustomerUUID,
                    mFormCustomer.getValue().toString(),
                    mFormSpinnerCase.getData(),
                    mFormSpinnerServiceStatus.getData(),
                    mFormSpinnerItem.getData(),
                    mFormDescription.getValue().toString(),
                    mFormProblemDescription.getValue().toString(),
                    mFormSolution.getValue().toString(),
                    mCalendarServiceDate.getTime(),
                    mQuotationUUID,
                    mFormQuotation.getValue().toString(),
                    mServicedByMoreChecked,
                    mServicedByMoreList,
                    mFormServicedByMore.getValue().toString(),
                    mEmployeeToIdMap,
                    mFormLocation.getValue().toString()
            ));
        }

        @Override
        public void onActionComplete(ServerActionHelper.ServerAction serverAction, String result, boolean isSuccess) {
            // Only PICK_EMPLOYEE is handled here; other actions go straight to the base handler.
            switch (serverAction) {
                case PICK_EMPLOYEE:
                    // Each record is split on its own. Position 1 becomes the shown name and
                    // position 9 the id sent in serviced-by rows. A new list and map replace the
                    // old ones rather than being appended to.
                    String[] employees = splitLevel2InputString(result);
                    mServicedByMoreList = new ArrayList<>();
                    mEmployeeToIdMap = new HashMap<>();
                    for (String employeeRawValue : employees) {
                        String[] values = splitInputString(employeeRawValue);
                        mServicedByMoreList.add(values[1]);
                        mEmployeeToIdMap.put(values[1], values[9]);
                    }
                    // Ticks must be rebuilt because the list has just changed length. The text set
                    // earlier by onCreateView or populateValues decides which names start ticked.
                    tickServicedByMore();
                    break;
            }
            // The base handler runs after the list has been rebuilt.
            super.onActionComplete(serverAction, result, isSuccess);
        }

        /**
         * Keeps mServicedByMoreChecked the same length as mServicedByMoreList, which both the
         * dialog and addServiceRecordServiceBy rely on.
         */
        private void tickServicedByMore() {
            // Ticks are rebuilt to the list size and set from the current text by
            // case-insensitive name match. For the text "x, Y", the entries named "X" and
            // "y" start ticked. Any ticks made before are replaced.
            mServicedByMoreChecked = new boolean[mServicedByMoreList.size()];
            String[] checkedStrings = splitCommaString(mFormServicedByMore.getValue().toString().trim());
            if (checkedStrings.length > 0) {
                for (int i = 0; i < mServicedByMoreList.size(); i++) {
                    for (String checkedString : checkedStrings) {
                        // Only the text side is trimmed. A list name with surrounding spaces does
                        // not match its trimmed form in the text.
                        if (checkedString.trim().toLowerCase().contentEquals(mServicedByMoreList.get(i).toLowerCase())) {
                            mServicedByMoreChecked[i] = true;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds the reminder section: five notification switches, a message, and a reminder date kept
     * in mCalendarReminderDate. It starts collapsed, saves its state into ReminderParcelable, and
     * the activity reads its fields directly at submit.
     */
    public static class ReminderFragment extends SectionFragment {

        public static final String TAG = "com.privirex.bizcloud.activity.ServiceRecordNewActivity.ReminderFragment.TAG";
        public static final String ARG_DATA = "com.privirex.bizcloud.activity.ServiceRecordNewActivity.ReminderFragment.ARG_DATA";

        /**
         * Open state of the section. It starts collapsed on first creation.
         */
        private boolean isExpanded;

        private View mViewReminder;
        private ImageButton mButtonExpand;
        private FormSwitchView mFormAdminEmail, mFormAdminSms, mFormCustomerEmail, mFormCustomerSms, mFormCalendar;
        private FormEditView mFormMessage;

        /**
         * Updated by the date view's callback. At submit it is formatted only when the date view
         * shows a day.
         */
        private Calendar mCalendarReminderDate;

        /**
         * Non-null only between a restoring onCreate and the next onResume. It holds the switch
         * and message values until the views exist.
         */
        private ReminderParcelable reminderParcelable;

        private DayTimeFragment mFragmentReminderDate;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mCalendarReminderDate = Calendar.getInstance();
            if (savedInstanceState == null) {
                isExpanded = false;
                // -1 marks an unset reminder, shown empty and sent as "".
                mCalendarReminderDate.setTimeInMillis(-1);
            } else {
                // Only the date and the open state are restored here. The switches and message
                // wait in reminderParcelable until onResume, when their views exist.
                reminderParcelable = savedInstanceState.getParcelable(ARG_DATA);
                if (reminderParcelable != null) {
                    isExpanded = reminderParcelable.isExpanded();
                    mCalendarReminderDate.setTime(reminderParcelable.getReminderDate());
                }
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View layout = inflater.inflate(R.layout.fragment_add_service_record_reminder, container, false);

            mButtonExpand = layout.findViewById(R.id.service_record_reminder_expand);
            mButtonExpand.setOnClickListener(v -> toggleSectionDisplay(mButtonExpand, mViewReminder));
            // The arrow rotation and the section visibility both come from isExpanded, so they
            // agree after recreation.
            mButtonExpand.setRotation(isExpanded ? 180 : 0);
            mViewReminder = layout.findViewById(R.id.service_record_reminder);
            mViewReminder.setVisibility(isExpanded ? View.VISIBLE : View.GONE);

            mFormAdminEmail = layout.findViewById(R.id.service_record_reminder_admin_email);
            mFormAdminSms = layout.findViewById(R.id.service_record_reminder_admin_sms);
            mFormCustomerEmail = layout.findViewById(R.id.service_record_reminder_customer_email);
            mFormCustomerSms = layout.findViewById(R.id.service_record_reminder_customer_sms);
            mFormCalendar = layout.findViewById(R.id.service_record_reminder_calendar);

            mFormMessage = layout.findViewById(R.id.service_record_reminder_message);
            return layout;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Saved values are applied once and then cleared, so later resumes keep the user's
            // changes.
            if (reminderParcelable != null) {
                mFormAdminEmail.setChecked(reminderParcelable.getAdminEmail());
                mFormAdminSms.setChecked(reminderParcelable.getAdminSms());
                mFormCustomerEmail.setChecked(reminderParcelable.getCustomerEmail());
                mFormCustomerSms.setChecked(reminderParcelable.getCustomerSms());
                mFormCalendar.setChecked(reminderParcelable.getCalendar());
                mFormMessage.setValue(reminderParcelable.getMessage());
                reminderParcelable = null;
            }

            // Recreated on each resume from the current calendar, so a date picked before a pause
            // is shown again.
            mFragmentReminderDate = createDayTimeView(
                    R.id.service_record_reminder_date,
                    R.string.reminder_date,
                    mCalendarReminderDate.getTimeInMillis() == -1 ? null : mCalendarReminderDate.getTime(),
                    date -> mCalendarReminderDate.setTime(date)
            );
        }

        /**
         * Needs at least 53 entries and the date view created in onResume. Switch values go
         * through convertStringToBoolean, and the date is parsed with SERVER_DATE_FORMAT.
         */
        public void populateValues(String[] lValues) {
            mFormAdminEmail.setChecked(convertStringToBoolean(lValues[8]));
            mFormAdminSms.setChecked(convertStringToBoolean(lValues[9]));
            mFormCustomerEmail.setChecked(convertStringToBoolean(lValues[10]));
            mFormCustomerSms.setChecked(convertStringToBoolean(lValues[52]));
            mFormCalendar.setChecked(convertStringToBoolean(lValues[12]));
            mFormMessage.setValue(lValues[51]);
            setFragmentDate(convertStringToDate(lValues[7], SERVER_DATE_FORMAT), mFragmentReminderDate, mCalendarReminderDate);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // Reads the switch and message views, so it depends on onCreateView having run. The
            // calendar's time is saved as it stands.
            super.onSaveInstanceState(outState);
            outState.putParcelable(ARG_DATA, new ReminderParcelable(
                    isExpanded,
                    mFormAdminEmail.isChecked(),
                    mFormAdminSms.isChecked(),
                    mFormCustomerEmail.isChecked(),
                    mFormCustomerSms.isChecked(),
                    mFormCalendar.isChecked(),
                    mFormMessage.getValue().toString(),
                    mCalendarReminderDate.getTime()
                    )
            );
        }
    }

    /**
     * Snapshot of GeneralFragment's state for the saved-instance bundle. writeToParcel and the
     * Parcel constructor must keep exactly the same field order and types, or every later field is
     * read from the wrong place.
     */
    public static class GeneralParcelable extends BaseParcelable {

        private final Boolean expanded;
        private final String customerUUID;
        private final String customerName;
        private final FormSpinnerParcelable caseData;
        private final FormSpinnerParcelable serviceStatusData;
        private final FormSpinnerParcelable itemData;
        private final String description;
        private final String problemDescription;
        private final String solution;
        private final Date serviceDate;
        private final String quotationUUID;
        private final String quotationName;
        private final boolean[] servicedByMoreChecked;
        private final List<String> servicedByMoreList;
        private final String servicedByMoreText;
        private final Map<String, String> employeeToIdMap;
        private final String location;

        /**
         * A static CREATOR is required by Parcelable so getParcelable can rebuild the object from
         * the bundle.
         */
        @SuppressWarnings("unused")
        public static final Parcelable.Creator<GeneralParcelable> CREATOR = new Creator<GeneralParcelable>() {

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
         * Stores the references it is given. The fragment passes its live tick array, name list
         * and map.
         */
        public GeneralParcelable(Boolean expanded,
                                 String customerUUID,
                                 String customerName,
                                 FormSpinnerParcelable caseData,
                                 FormSpinnerParcelable serviceStatusData,
                                 FormSpinnerParcelable itemData,
                                 String description,
                                 String problemDescription,
                                 String solution,
                                 Date serviceDate,
                                 String quotationUUID,
                                 String quotationName,
                                 boolean[] servicedByMoreChecked,
                                 List<String> servicedByMoreList,
                                 String servicedByMoreText,
                                 Map<String, String> employeeToIdMap,
                                 String location
        ) {
            this.expanded = expanded;
            this.customerUUID = customerUUID;
            this.customerName = customerName;
            this.caseData = caseData;
            this.serviceStatusData = serviceStatusData;
            this.itemData = itemData;
            this.description = description;
            this.problemDescription = problemDescription;
            this.solution = solution;
            this.serviceDate = serviceDate;
            this.quotationUUID = quotationUUID;
            this.quotationName = quotationName;
            this.servicedByMoreChecked = servicedByMoreChecked;
            this.servicedByMoreList = servicedByMoreList;
            this.servicedByMoreText = servicedByMoreText;
            this.employeeToIdMap = employeeToIdMap;
            this.location = location;
        }

        /**
         * Reads fields in the same order writeToParcel writes them. The spinner data needs
         * FormSpinnerParcelable's class loader to be unmarshalled.
         */
        public GeneralParcelable(Parcel parcel) {
            ClassLoader formSpinnerParcelableClassLoader = FormSpinnerParcelable.class.getClassLoader();
            // The Boolean travels as an int, with 1 for true.
            this.expanded = parcel.readInt() == 1;
            this.customerUUID = parcel.readString();
            this.customerName = parcel.readString();
            this.caseData = parcel.readParcelable(formSpinnerParcelableClassLoader);
            this.serviceStatusData = parcel.readParcelable(formSpinnerParcelableClassLoader);
            this.itemData = parcel.readParcelable(formSpinnerParcelableClassLoader);
            this.description = parcel.readString();
            this.problemDescription = parcel.readString();
            this.solution = parcel.readString();
            // Dates travel as longs through BaseParcelable's convertFromDate and convertToDate.
            this.serviceDate = convertToDate(parcel.readLong());
            this.quotationUUID = parcel.readString();
            this.quotationName = parcel.readString();
            // Sized from the parcel, so a non-empty saved array can be read back
            this.servicedByMoreChecked = parcel.createBooleanArray();
            this.servicedByMoreList = new ArrayList<>();
            // readStringList fills the list it is given, so an empty list is created first. The
            // map is filled the same way on the next lines.
            parcel.readStringList(servicedByMoreList);
            this.servicedByMoreText = parcel.readString();
            this.employeeToIdMap = new HashMap<>();
            parcel.readMap(employeeToIdMap, HashMap.class.getClassLoader());
            this.location = parcel.readString();
        }

        public Boolean isExpanded() {
            return expanded;
        }

        public String getCustomerUUID() {
            return customerUUID;
        }

        public String getCustomerName() {
            return customerName;
        }

        public FormSpinnerParcelable getCaseData() {
            return caseData;
        }

        public FormSpinnerParcelable getServiceStatusData() {
            return serviceStatusData;
        }

        public FormSpinnerParcelable getItemData() {
            return itemData;
        }

        public String getDescription() {
            return description;
        }

        public String getProblemDescription() {
            return problemDescription;
        }

        public String getSolution() {
            return solution;
        }

        public Date getServiceDate() {
            return serviceDate;
        }

        public String getQuotationUUID() {
            return quotationUUID;
        }

        public String getQuotationName() {
            return quotationName;
        }

        public boolean[] getServicedByMoreChecked() {
            return servicedByMoreChecked;
        }

        public List<String> getServicedByMoreList() {
            return servicedByMoreList;
        }

        public String getServicedByMoreText() {
            return servicedByMoreText;
        }

        public Map<String, String> getEmployeeToIdMap() {
            return employeeToIdMap;
        }

        public String getLocation() {
            return location;
        }

        /**
         * Nothing here writes file descriptors, so the flags are 0.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The order here defines the parcel layout that the Parcel constructor reads back.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(expanded ? 1 : 0);
            dest.writeString(customerUUID);
            dest.writeString(customerName);
            dest.writeParcelable(caseData, 0);
            dest.writeParcelable(serviceStatusData, 0);
            dest.writeParcelable(itemData, 0);
            dest.writeString(description);
            dest.writeString(problemDescription);
            dest.writeString(solution);
            dest.writeLong(convertFromDate(serviceDate));
            dest.writeString(quotationUUID);
            dest.writeString(quotationName);
            dest.writeBooleanArray(servicedByMoreChecked);
            dest.writeStringList(servicedByMoreList);
            dest.writeString(servicedByMoreText);
            dest.writeMap(employeeToIdMap);
            dest.writeString(location);
        }

    }

    /**
     * Snapshot of ReminderFragment's state. The Parcel constructor reads the six flags, the
     * message and the date in the same order writeToParcel writes them.
     */
    public static class ReminderParcelable extends BaseParcelable {

        private final Boolean expanded;
        private final Boolean adminEmail;
        private final Boolean adminSms;
        private final Boolean customerEmail;
        private final Boolean customerSms;
        private final Boolean calendar;
        private final String message;
        private final Date reminderDate;

        /**
         * A static CREATOR is required by Parcelable so getParcelable can rebuild the object from
         * the bundle.
         */
        @SuppressWarnings("unused")
        public static final Parcelable.Creator<ReminderParcelable> CREATOR = new Creator<ReminderParcelable>() {

            @Override
            public ReminderParcelable createFromParcel(Parcel source) {
                return new ReminderParcelable(source);
            }

            @Override
            public ReminderParcelable[] newArray(int size) {
                return new ReminderParcelable[size];
            }
        };

        public ReminderParcelable(Boolean expanded,
                                  Boolean adminEmail,
                                  Boolean adminSms,
                                  Boolean customerEmail,
                                  Boolean customerSms,
                                  Boolean calendar,
                                  String message,
                                  Date reminderDate
        ) {
            this.expanded = expanded;
            this.adminEmail = adminEmail;
            this.adminSms = adminSms;
            this.customerEmail = customerEmail;
            this.customerSms = customerSms;
            this.calendar = calendar;
            this.message = message;
            this.reminderDate = reminderDate;
        }

        /**
         * Each flag was written as an int, with 1 for true, so any other value reads back as
         * false.
         */
        public ReminderParcelable(Parcel parcel) {
            this.expanded = parcel.readInt() == 1;
            this.adminEmail = parcel.readInt() == 1;
            this.adminSms = parcel.readInt() == 1;
            this.customerEmail = parcel.readInt() == 1;
            this.customerSms = parcel.readInt() == 1;
            this.calendar = parcel.readInt() == 1;
            this.message = parcel.readString();
            this.reminderDate = convertToDate(parcel.readLong());
        }

        public Boolean isExpanded() {
            return expanded;
        }

        public Boolean getAdminEmail() {
            return adminEmail;
        }

        public Boolean getAdminSms() {
            return adminSms;
        }

        public Boolean getCustomerEmail() {
            return customerEmail;
        }

        public Boolean getCustomerSms() {
            return customerSms;
        }

        public Boolean getCalendar() {
            return calendar;
        }

        public String getMessage() {
            return message;
        }

        public Date getReminderDate() {
            return reminderDate;
        }

        @Override
        public int describeContents() {
            // Nothing here writes file descriptors, so the flags are 0.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Unboxes each Boolean. ReminderFragment fills them all from primitive booleans, so
            // none is null when saved from there.
            dest.writeInt(expanded ? 1 : 0);
            dest.writeInt(adminEmail ? 1 : 0);
            dest.writeInt(adminSms ? 1 : 0);
            dest.writeInt(customerEmail ? 1 : 0);
            dest.writeInt(customerSms ? 1 : 0);
            dest.writeInt(calendar ? 1 : 0);
            dest.writeString(message);
            dest.writeLong(convertFromDate(reminderDate));
        }

    }

}
