/*
 * Shows a two-section form for creating a new service case or editing an existing one, and sends
 * it to the server. The activity picks NEW or EDIT from whether a case UUID came in the launching
 * intent. In EDIT it asks the server for the case details, splits the reply into positional fields
 * and hands them to the general and reminder fragments. The fragments own the inputs and the
 * Calendar behind each date picker, with -1 milliseconds marking an unset date, and the activity
 * reads their fields directly when it builds the add or update request. Server replies arrive in
 * onActionComplete, which fills the form or, on a recognized success, closes the screen and opens
 * the service case list.
 */
package com.privirex.bizcloud.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.BaseActivity;
import com.privirex.bizcloud.helper.DayFragment;
import com.privirex.bizcloud.helper.DayTimeFragment;
import com.privirex.bizcloud.helper.FormEditView;
import com.privirex.bizcloud.helper.FormSpinnerHelper;
import com.privirex.bizcloud.helper.FormSpinnerView;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.SectionFragment;
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.privirex.bizcloud.parcelable.BaseParcelable;
import com.privirex.bizcloud.parcelable.FormSpinnerParcelable;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * Holds the state shared by the click handler and the server callbacks: the chosen mode, the case
 * UUID and task number used for updates, and the two section fragments whose fields are read when
 * a request is built.
 */
public class ServiceCaseNewActivity extends BaseActivity {

    /**
     * NEW when the launching intent carries no case UUID or an empty one, EDIT otherwise; the mode
     * picks the title, the request sent on save, and whether details are fetched.
     */
    public enum Action
    { NEW, EDIT }

    /**
     * Intent extra key for the UUID of the case to edit; leaving it out opens the form in NEW
     * mode.
     */
    public static final String INTENT_SERVICE_CASE_UUID = "com.privirex.bizcloud.activity.ServiceCaseNewActivity.INTENT_SERVICE_CASE_UUID";
    /**
     * Bundle key under which the task number survives recreation, because the details reply that
     * supplied it is not fetched again.
     */
    private static final String ARG_TASK_NUMBER = "com.privirex.bizcloud.activity.ServiceCaseNewActivity.ARG_TASK_NUMBER";

    private Action mAction;
    private String mServiceCaseUuid;
    /**
     * Task number of the case being edited, taken from field 47 of the details reply or from the
     * saved bundle, and sent back unchanged by updateServiceCase.
     */
    private String mTaskNumber;
    private GeneralFragment mFragmentGeneral;
    private ReminderFragment mFragmentReminder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_service_case);

        // Starts empty so a missing extra yields NEW; an extra that is present but holds null also
        // counts as empty under TextUtils.isEmpty.
        mServiceCaseUuid = "";
        if (getIntent().hasExtra(INTENT_SERVICE_CASE_UUID))
            mServiceCaseUuid = getIntent().getStringExtra(INTENT_SERVICE_CASE_UUID);
        mAction = TextUtils.isEmpty(mServiceCaseUuid) ? Action.NEW : Action.EDIT;

        setTitle(mAction == Action.NEW ? "New Service Case" : "Edit Service Case");

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the fragment manager has already restored the tagged
        // fragments, so they are looked up first and reused rather than replaced by fresh copies
        // with empty fields.
        mFragmentGeneral = (GeneralFragment) fragmentManager
                .findFragmentByTag(GeneralFragment.TAG);
        if (mFragmentGeneral == null)
            mFragmentGeneral = new GeneralFragment();
        // The add transaction runs only on first creation; on recreation the restored fragment is
        // already attached to its container, and adding it again would place a second copy there.
        if (savedInstanceState == null) {
            fragmentManager
                    .beginTransaction()
                    .add(R.id.service_case_general_fragment, mFragmentGeneral, GeneralFragment.TAG)
                    .commit();
        }

        mFragmentReminder = (ReminderFragment) fragmentManager
                .findFragmentByTag(ReminderFragment.TAG);
        if (mFragmentReminder == null)
            mFragmentReminder = new ReminderFragment();
        if (savedInstanceState == null) {
            fragmentManager
                    .beginTransaction()
                    .add(R.id.service_case_reminder_fragment, mFragmentReminder, ReminderFragment.TAG)
                    .commit();
        }

        FloatingActionButton buttonAdd = findViewById(R.id.service_case_add);
        // Checks run in order: connectivity, then field validation, then the request chosen by
        // mode. Each failed check shows a message and leaves the form as it is.
        buttonAdd.setOnClickListener(view -> {
            if(!isConnected()) {
                Snackbar.make(view, "Please connect to the internet to proceed.", Snackbar.LENGTH_SHORT)
                        .show();
            } else {
                if(validateField()){
                    if(mAction == Action.NEW) {
                        addNewServiceCase();
                    }
                    else {
                        updateServiceCase();
                    }
                }
            }
        });

        // In EDIT mode the details are requested only on first creation. On recreation the
        // fragments restore their own fields and only the task number comes back from the bundle,
        // so no second reply overwrites the user's edits.
        if (mAction == Action.EDIT) {
            if (savedInstanceState == null)
                mServerActionHelper.getAction(ServerActionHelper.ServerAction.ACTIVITY_SERVICE_CASE_DETAILS,
                        mServiceCaseUuid);
            else
                mTaskNumber = savedInstanceState.getString(ARG_TASK_NUMBER, "");
        }
    }

    /**
     * Returns false after showing a dialog for the first rule that fails, with the date order
     * checked before the subject. Example: start 5 March and end 3 March gives the date dialog
     * even if the subject is also empty; the subject is reported only once the dates are in order.
     */
    private boolean validateField(){
        // An unset end date (-1) skips the order test. An unset start date is also -1 ms, which is
        // earlier than any set end date, so it never trips the test.
        if (mFragmentGeneral.mCalendarEndDate.getTimeInMillis() != -1
                && mFragmentGeneral.mCalendarStartDate.getTime().after(mFragmentGeneral.mCalendarEndDate.getTime())){
                new AlertDialog.Builder(this)
                        .setTitle("Start Date should be before End Date.")
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return false;
        }else if (TextUtils.isEmpty(mFragmentGeneral.mFormSubject.getValue())){
                new AlertDialog.Builder(this)
                        .setTitle("Subject field is empty.")
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            return false;
        }

        return true;
    }

    /**
     * Counts the device as online whenever the system reports any active network, without asking
     * whether that network is connected.
     */
    private boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * Gathers every form value from both fragments and sends an add request with a freshly
     * generated random UUID as the new case id; the reply comes back later in onActionComplete
     * under ADD_SERVICE_CASE.
     */
    private void addNewServiceCase() {
        Log.e("REMINDER DATE", FormatHelper.SERVER_DATE_FORMAT.format(mFragmentReminder.mCalendarReminderDate1.getTime()));

        // The assignee is the admin id stored in the default preferences, or an empty string if
        // none was saved.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        String uid = UUID.randomUUID().toString();
        ServerActionHelper.ServerAction key = ServerActionHelper.ServerAction.ADD_SERVICE_CASE;
        String customerUUID = mFragmentGeneral.mFormSpinnerCustomer.getUUID();
        String subject = mFragmentGeneral.mFormSubject.getValue().toString();
        String description = mFragmentGeneral.mFormDescription.getValue().toString();
        String mileage = mFragmentGeneral.mFormMileage.getValue().toString();
        String caseDate = FormatHelper.INPUT_DATE_FORMAT.format(mFragmentGeneral.mCalendarCaseDate.getTime());
        // An optional date is sent as an empty string when its picker shows no day text, otherwise
        // as its Calendar value in the server format. The case date always has a value and uses
        // the input format instead.
        String startDate = (mFragmentGeneral.mFragmentStartDate.getDayString().toString().isEmpty()? "":FormatHelper.SERVER_DATE_FORMAT.format(mFragmentGeneral.mCalendarStartDate.getTime()));
        String endDate = (mFragmentGeneral.mFragmentEndDate.getDayString().toString().isEmpty()? "":FormatHelper.SERVER_DATE_FORMAT.format(mFragmentGeneral.mCalendarEndDate.getTime()));
        String dueDate = (mFragmentGeneral.mFragmentDueDate.getDayString().toString().isEmpty()? "":FormatHelper.SERVER_DATE_FORMAT.format(mFragmentGeneral.mCalendarDueDate.getTime()));
        String assignedTo = sharedPref.getString(getString(R.string.saved_current_admin_id),"");
        String dateCreated = FormatHelper.SERVER_DATE_FORMAT.format(Calendar.getInstance().getTime());
        String priority = mFragmentGeneral.mFormPriority.getSelectedValue();
        String status = mFragmentGeneral.mFormStatus.getSelectedValue();
        String reminderDate1 = (mFragmentReminder.mFragmentReminderDate1.getDayString().toString().isEmpty()? "":FormatHelper.SERVER_DATE_FORMAT.format(mFragmentReminder.mCalendarReminderDate1.getTime()));
        // Each reminder flag is "1" exactly when its reminder date is filled in and "0" otherwise,
        // so every date and flag pair agrees.
        String reminderChecked1 = (mFragmentReminder.mFragmentReminderDate1.getDayString().toString().isEmpty() ?"0":"1");
        String reminderDate2 = (mFragmentReminder.mFragmentReminderDate2.getDayString().toString().isEmpty()? "":FormatHelper.SERVER_DATE_FORMAT.format(mFragmentReminder.mCalendarReminderDate2.getTime()));
        String reminderChecked2 = (mFragmentReminder.mFragmentReminderDate2.getDayString().toString().isEmpty() ?"0":"1");
        String reminderDate3 = (mFragmentReminder.mFragmentReminderDate3.getDayString().toString().isEmpty()? "":FormatHelper.SERVER_DATE_FORMAT.format(mFragmentReminder.mCalendarReminderDate3.getTime()));
        String reminderChecked3 = (mFragmentReminder.mFragmentReminderDate3.getDayString().toString().isEmpty() ?"0":"1");
        String location = mFragmentGeneral.mFormLocation.getValue().toString();
        String transport = mFragmentGeneral.mFormTransport.getValue().toString();



        // The arguments are positional, so their order must match what ServerActionHelper expects
        // for this action; the update call uses the same order with the existing UUID and task
        // number.
        mServerActionHelper.getAction(key, customerUUID, uid, "TASK-000002", subject, description,
                mileage, caseDate, startDate, endDate, dueDate, assignedTo, dateCreated, priority,
                status, reminderDate1, reminderChecked1, reminderDate2, reminderChecked2, reminderDate3,
                reminderChecked3, location, transport
        );
    }

    /**
     * Builds the same field set as addNewServiceCase but keeps the existing case UUID and task
     * number and sends an update; dateCreated is filled with the current time here as well.
     */
    private void updateServiceCase() {
        ServerActionHelper.ServerAction key = ServerActionHelper.ServerAction.UPDATE_SERVICE_CASE;
        String customerUUID = mFragmentGeneral.mFormSpinnerCustomer.getUUID();
        String serviceCaseUUID = mServiceCaseUuid;
        String taskNumber = mTaskNumber;
        String subject = mFragmentGeneral.mFormSubject.getValue().toString();
        String description = mFragmentGeneral.mFormDescription.getValue().toString();
        String mileage = mFragmentGeneral.mFormMileage.getValue().toString();
        String caseDate = FormatHelper.INPUT_DATE_FORMAT.format(mFragmentGeneral.mCalendarCaseDate.getTime());
        String startDate = (mFragmentGeneral.mFragmentStartDate.getDayString().toString().isEmpty()? "":FormatHelper.SERVER_DATE_FORMAT.format(mFragmentGeneral.mCalendarStartDate.getTime()));
        String endDate = (mFragmentGeneral.mFragmentEndDate.getDayString().toString().isEmpty()? "":FormatHelper.SERVER_DATE_FORMAT.format(mFragmentGeneral.mCalendarEndDate.getTime()));
        String dueDate = (mFragmentGeneral.mFragmentDueDate.getDayString().toString().isEmpty()? "":FormatHelper.SERVER_DATE_FORMAT.format(mFragmentGeneral.mCalendarDueDate.getTime()));
        // Same assignee lookup as the add path, read through the inherited mSharedPreferences
        // field.
        String assignedTo = mSharedPreferences.getString(getString(R.string.saved_current_admin_id),"");
        String dateCreated = FormatHelper.SERVER_DATE_FORMAT.format(new Date());
        String priority = mFragmentGeneral.mFormPriority.getSelectedValue();
        String status = mFragmentGeneral.mFormStatus.getSelectedValue();
        String reminderDate1 = (mFragmentReminder.mFragmentReminderDate1.getDayString().toString().isEmpty() ? "":FormatHelper.SERVER_DATE_FORMAT.format(mFragmentReminder.mCalendarReminderDate1.getTime()));
        String reminderChecked1 = (mFragmentReminder.mFragmentReminderDate1.getDayString().toString().isEmpty()?"0":"1");
        String reminderDate2 = (mFragmentReminder.mFragmentReminderDate2.getDayString().toString().isEmpty()? "":FormatHelper.SERVER_DATE_FORMAT.format(mFragmentReminder.mCalendarReminderDate2.getTime()));
        String reminderChecked2 = (mFragmentReminder.mFragmentReminderDate2.getDayString().toString().isEmpty()?"0":"1");
        String reminderDate3 = (mFragmentReminder.mFragmentReminderDate3.getDayString().toString().isEmpty()? "":FormatHelper.SERVER_DATE_FORMAT.format(mFragmentReminder.mCalendarReminderDate3.getTime()));
        String reminderChecked3 = (mFragmentReminder.mFragmentReminderDate3.getDayString().toString().isEmpty()?"0":"1");
        String location = mFragmentGeneral.mFormLocation.getValue().toString();
        String transport = mFragmentGeneral.mFormTransport.getValue().toString();

        mServerActionHelper.getAction(key, customerUUID, serviceCaseUUID, taskNumber, subject, description,
                mileage, caseDate, startDate, endDate, dueDate, assignedTo, dateCreated, priority,
                status, reminderDate1, reminderChecked1, reminderDate2, reminderChecked2, reminderDate3,
                reminderChecked3, location, transport);
    }

    /**
     * Receives the server replies for this screen. The base class handles each reply first, then
     * it is routed by action key, and keys not listed here are ignored.
     */
    @Override
    public void onActionComplete(ServerActionHelper.ServerAction key, String result, boolean success) {
        super.onActionComplete(key, result, success);

        switch(key) {
            case ACTIVITY_SERVICE_CASE_DETAILS:
                // An empty details reply leaves the form with the defaults set at creation.
                if (TextUtils.isEmpty(result))
                    return;
                populateValues(result);
                break;

            case ADD_SERVICE_CASE:
                Log.e("ADD SERVICE CASE", result);
                // Success is judged only by the substring "INSERT INTO" in the server reply. Any
                // other reply is shown as an error and the form stays open; on success the screen
                // closes and a fresh list is opened.
                if (result.contains("INSERT INTO")) {
                    Toast.makeText(this, "New service case added", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Error: " + result, Toast.LENGTH_LONG).show();
                    break;
                }
                finish();
                Intent i = new Intent(this, ServiceCaseListActivity.class);
                startActivity(i);
                break;

            case UPDATE_SERVICE_CASE:
                System.out.println("ServerAction Return Update Service Case Result:: "+result);
                // Success is judged only by the substring "UPDATE" in the reply. A failure is shown
                // and the form stays open.
                if (result.contains("UPDATE")) {
                    Toast.makeText(this, "Service Case is updated", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Error: " + result, Toast.LENGTH_SHORT).show();
                    break;
                }
                finish();
                Intent j = new Intent(this, ServiceCaseListActivity.class);
                startActivity(j);

                break;
        }
    }

    /**
     * Splits the details reply into positional fields and hands the whole array to both fragments,
     * each reading its own fixed indices. The array must hold at least 53 entries, because the
     * general section reads index 52.
     */
    private void populateValues(String result) {
        String[] values = FormatHelper.splitTrimInputString(result);
        // Field 47 is kept only for the update request; no form field shows it.
        mTaskNumber = values[47];
        mFragmentGeneral.populateValues(values);
        mFragmentReminder.populateValues(values);
    }

    /**
     * Only the task number is stored here; each fragment writes its own fields to its own bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_TASK_NUMBER, mTaskNumber);
    }

    /**
     * Collapsible section with three optional reminder dates, each kept in a Calendar that holds
     * -1 ms while unset. The Calendars outlive the picker views, which are rebuilt from them on
     * every resume.
     */
    public static class ReminderFragment extends SectionFragment {

        public static final String TAG = "com.privirex.bizcloud.activity.ServiceCaseNewActivity.ReminderFragment.TAG";
        public static final String ARG_EXPAND = "com.privirex.bizcloud.activity.ServiceCaseNewActivity.ReminderFragment.ARG_EXPAND";
        public static final String ARG_DATA = "com.privirex.bizcloud.activity.ServiceCaseNewActivity.ReminderFragment.ARG_DATA";

        /**
         * Defaults to false on first creation, so the reminder section starts collapsed, unlike
         * the general section.
         */
        private boolean isExpanded;
        private ImageButton mButtonExpand;
        private View mViewReminder;
        private DayTimeFragment mFragmentReminderDate1, mFragmentReminderDate2, mFragmentReminderDate3;
        private Calendar mCalendarReminderDate1, mCalendarReminderDate2, mCalendarReminderDate3;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            mCalendarReminderDate1 = Calendar.getInstance();
            mCalendarReminderDate2 = Calendar.getInstance();
            mCalendarReminderDate3 = Calendar.getInstance();

            if (savedInstanceState == null) {
                // -1 marks a reminder date that has not been set
                mCalendarReminderDate1.setTimeInMillis(-1);
                mCalendarReminderDate2.setTimeInMillis(-1);
                mCalendarReminderDate3.setTimeInMillis(-1);
            }
            else {
                // Restores the expanded state and the three reminder times in the order
                // onSaveInstanceState wrote them: reminder 1, 2, 3.
                isExpanded = savedInstanceState.getBoolean(ARG_EXPAND);
                long[] data = savedInstanceState.getLongArray(ARG_DATA);
                if (data != null) {
                    mCalendarReminderDate1.setTimeInMillis(data[0]);
                    mCalendarReminderDate2.setTimeInMillis(data[1]);
                    mCalendarReminderDate3.setTimeInMillis(data[2]);
                }
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View layout = inflater.inflate(R.layout.fragment_add_service_case_reminder,
                    container, false);

            mButtonExpand = (ImageButton) layout.findViewById(R.id.service_case_reminder_expand);
            // The lambda reads mViewReminder only when clicked, so assigning that field on a later
            // line still works.
            mButtonExpand.setOnClickListener(view ->
                    toggleSectionDisplay(mButtonExpand, mViewReminder));
            // The button's rotation carries the expanded state: 180 degrees means open and 0 means
            // closed, and onSaveInstanceState reads the rotation back.
            mButtonExpand.setRotation(isExpanded ? 180 : 0);
            mViewReminder = layout.findViewById(R.id.service_case_reminder);
            mViewReminder.setVisibility(isExpanded ? View.VISIBLE : View.GONE);

            return layout;
        }

        @Override
        public void onResume() {
            super.onResume();

            // The pickers are rebuilt on each resume from the current Calendar values, and a -1
            // value is passed as null so the picker starts empty. Each callback writes the chosen
            // date into its Calendar, which is where validation, saving and the requests read it.
            long time = mCalendarReminderDate1.getTimeInMillis();
            mFragmentReminderDate1 = createDayTimeView(R.id.service_case_reminder_date_1,
                    R.string.reminder_date_1,
                    time == -1 ? null : mCalendarReminderDate1.getTime(),
                    date -> mCalendarReminderDate1.setTime(date));
            mFragmentReminderDate2 = createDayTimeView(R.id.service_case_reminder_date_2,
                    R.string.reminder_date_2,
                    mCalendarReminderDate2.getTimeInMillis() == -1 ? null :
                            mCalendarReminderDate2.getTime(),
                    date -> mCalendarReminderDate2.setTime(date));
            mFragmentReminderDate3 = createDayTimeView(R.id.service_case_reminder_date_3,
                    R.string.reminder_date_3,
                    mCalendarReminderDate3.getTimeInMillis() == -1 ? null :
                            mCalendarReminderDate3.getTime(),
                    date -> mCalendarReminderDate3.setTime(date));
        }

        /**
         * Reminder dates sit at indices 19, 21 and 23 of the details reply and are parsed with
         * SERVER_DATE_FORMAT_2; the picker fragments used here are the ones set in onResume.
         */
        public void populateValues(String[] values) {
            Date date;

            date = FormatHelper.convertStringToDate(values[19], FormatHelper.SERVER_DATE_FORMAT_2);
            setFragmentDate(date, mFragmentReminderDate1, mCalendarReminderDate1);

            date = FormatHelper.convertStringToDate(values[21], FormatHelper.SERVER_DATE_FORMAT_2);
            setFragmentDate(date, mFragmentReminderDate2, mCalendarReminderDate2);

            date = FormatHelper.convertStringToDate(values[23], FormatHelper.SERVER_DATE_FORMAT_2);
            setFragmentDate(date, mFragmentReminderDate3, mCalendarReminderDate3);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            // The expanded state is taken from the button's rotation and not from isExpanded,
            // which this class writes only in onCreate.
            outState.putBoolean(ARG_EXPAND, mButtonExpand.getRotation() == 180);
            // The array order must match the indices 0, 1 and 2 read back in onCreate.
            long data[] = new long[] {mCalendarReminderDate1.getTimeInMillis(),
                    mCalendarReminderDate2.getTimeInMillis(),
                    mCalendarReminderDate3.getTimeInMillis()};
            outState.putLongArray(ARG_DATA, data);
        }
    }

    /**
     * Collapsible section with the main case fields: subject, customer, description, mileage,
     * location, transport, status, priority and four dates. On recreation its state comes back
     * through a GeneralParcelable that is held until onResume has views to fill.
     */
    public static class GeneralFragment extends SectionFragment {

        public static final String TAG = "com.privirex.bizcloud.activity.ServiceCaseNewActivity.GeneralFragment.TAG";
        private static final String ARG_DATA = "com.privirex.bizcloud.activity.GeneralFragment.ARG_DATA";

        private boolean isExpanded;
        private View mViewGeneral;
        private FormEditView mFormSubject;
        private FormEditView mFormMileage;
        /**
         * Created once in onResume and kept across later resumes; it supplies the selected
         * customer's UUID for requests and its data for saved state.
         */
        private FormSpinnerHelper mFormSpinnerCustomer;
        private FormEditView mFormDescription;
        private ImageButton mButtonExpand;
        private FormSpinnerView mFormCustomer;
        private FormSpinnerView mFormStatus;
        private FormSpinnerView mFormPriority;
        private FormEditView mFormLocation;
        private FormEditView mFormTransport;
        private DayFragment mFragmentCaseDate, mFragmentDueDate;
        private DayTimeFragment mFragmentStartDate, mFragmentEndDate;
        private Calendar mCalendarStartDate, mCalendarEndDate, mCalendarDueDate, mCalendarCaseDate;
        /**
         * Restored state waiting for onResume; cleared after use so later resumes do not overwrite
         * edits with old values.
         */
        private GeneralParcelable mGeneralParcelable;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The case date starts at the current time and has no unset marker, so it always has a
            // value; start, end and due use -1 as unset.
            mCalendarCaseDate = Calendar.getInstance();
            mCalendarStartDate = Calendar.getInstance();
            mCalendarEndDate = Calendar.getInstance();
            mCalendarDueDate = Calendar.getInstance();

            if (savedInstanceState == null) {
                // The general section starts expanded on first creation.
                isExpanded = true;
                // -1 marks a date that has not been set
                mCalendarStartDate.setTimeInMillis(-1);
                mCalendarEndDate.setTimeInMillis(-1);
                mCalendarDueDate.setTimeInMillis(-1);
            } else {
                // If the bundle holds no parcelable, all four Calendars keep the current time and
                // isExpanded stays false.
                mGeneralParcelable = savedInstanceState.getParcelable(ARG_DATA);
                if (mGeneralParcelable != null) {
                    isExpanded = mGeneralParcelable.isExpanded();
                    mCalendarCaseDate.setTime(mGeneralParcelable.getCaseDate());
                    mCalendarStartDate.setTime(mGeneralParcelable.getStartDate());
                    mCalendarEndDate.setTime(mGeneralParcelable.getEndDate());
                    mCalendarDueDate.setTime(mGeneralParcelable.getDueDate());
                }
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View layout = inflater.inflate(R.layout.fragment_add_service_case_general,
                    container, false);

            // Same rotation convention as the reminder section: 180 degrees means expanded.
            mButtonExpand = (ImageButton) layout.findViewById(R.id.service_case_general_expand);
            mButtonExpand.setOnClickListener(view ->
                    toggleSectionDisplay(mButtonExpand, mViewGeneral));
            mButtonExpand.setRotation(isExpanded ? 180 : 0);
            mViewGeneral = layout.findViewById(R.id.service_case_general);
            mViewGeneral.setVisibility(isExpanded ? View.VISIBLE : View.GONE);

            mFormSubject = (FormEditView) layout.findViewById(R.id.service_case_subject);

            mFormCustomer = (FormSpinnerView) layout.findViewById(R.id.service_case_customer);

            mFormMileage = (FormEditView) layout.findViewById(R.id.service_case_mileage);
            mFormDescription = layout.findViewById(R.id.service_case_description);

            mFormLocation = layout.findViewById(R.id.service_case_location);
            mFormTransport = layout.findViewById(R.id.service_case_transport);

            mFormStatus = (FormSpinnerView) layout.findViewById(R.id.service_case_status);

            mFormPriority = (FormSpinnerView) layout.findViewById(R.id.service_case_priority);


            return layout;
        }

        @Override
        public void onResume() {
            super.onResume();

            // An empty customer data object is the default when there is no restored state, as on
            // first creation.
            FormSpinnerParcelable customerData = new FormSpinnerParcelable();
            // Restored texts and spinner positions are applied here, where the views exist, and
            // the parcelable is then dropped.
            if (mGeneralParcelable != null) {
                mFormSubject.setValue(mGeneralParcelable.getSubject());
                customerData = mGeneralParcelable.getCustomerData();
                mFormMileage.setValue(mGeneralParcelable.getMileage());
                mFormDescription.setValue(mGeneralParcelable.getDescription());
                mFormLocation.setValue(mGeneralParcelable.getLocation());
                mFormTransport.setValue(mGeneralParcelable.getTransport());
                mFormStatus.setSelectedItemPosition(mGeneralParcelable.getStatusIndex());
                mFormPriority.setSelectedItemPosition(mGeneralParcelable.getPriorityIndex());
                mGeneralParcelable = null;
            }
            // The null check keeps the same helper across resumes, so its items and selection are
            // not rebuilt each time.
            if (mFormSpinnerCustomer == null)
                mFormSpinnerCustomer = new FormSpinnerHelper(getContext(), customerData,
                        ServerActionHelper.ServerAction.CONTACT_LIST, mFormCustomer);
            // Case and due dates use day pickers while start and end use day-and-time pickers;
            // every callback writes into its Calendar field so validation and requests see the
            // chosen value.
            mFragmentCaseDate = createDayView(
                    R.id.service_case_date,
                    R.string.case_date,
                    mCalendarCaseDate.getTime(),
                    date -> mCalendarCaseDate.setTime(date)
            );
            mFragmentStartDate = createDayTimeView(
                    R.id.service_case_start_date,
                    R.string.start_date,
                    mCalendarStartDate.getTimeInMillis() == -1 ? null :
                            mCalendarStartDate.getTime(),
                    date -> mCalendarStartDate.setTime(date)
            );
            mFragmentEndDate = createDayTimeView(
                    R.id.service_case_end_date,
                    R.string.end_date,
                    mCalendarEndDate.getTimeInMillis() == -1 ? null :
                            mCalendarEndDate.getTime(),
                    date -> mCalendarEndDate.setTime(date)
            );
            mFragmentDueDate =createDayView(
                    R.id.service_case_due_date,
                    R.string.due_date,
                    mCalendarDueDate.getTimeInMillis() == -1 ? null :
                            mCalendarDueDate.getTime(),
                    date -> mCalendarDueDate.setTime(date)
            );
        }

        /**
         * Fills the section from the split details reply by fixed index: subject 2, description 8,
         * status 9, priority 10, dates 32 to 35, mileage 37, location 39, transport 40, and
         * customer 49 and 52. Case and due dates use the default parse format, start and end use
         * SERVER_DATE_FORMAT_2.
         */
        public void populateValues(String[] values) {
            mFormSubject.setValue(values[2]);
            Date date;

            date = FormatHelper.convertStringToDate(values[32]);
            setFragmentDate(date, mFragmentCaseDate, mCalendarCaseDate);

            date = FormatHelper.convertStringToDate(values[33], FormatHelper.SERVER_DATE_FORMAT_2);
            setFragmentDate(date, mFragmentStartDate, mCalendarStartDate);

            date = FormatHelper.convertStringToDate(values[34], FormatHelper.SERVER_DATE_FORMAT_2);
            setFragmentDate(date, mFragmentEndDate, mCalendarEndDate);

            date = FormatHelper.convertStringToDate(values[35]);
            setFragmentDate(date, mFragmentDueDate, mCalendarDueDate);

            mFormSpinnerCustomer.setStoredItem(values[49], values[52]);

            mFormMileage.setValue(values[37]);
            mFormDescription.setValue(values[8]);
            mFormLocation.setValue(values[39]);
            mFormTransport.setValue(values[40]);
            // Status and priority are chosen by value here, while saved state restores them by
            // position.
            mFormStatus.setSelectedItem(values[9]);
            mFormPriority.setSelectedItem(values[10]);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            // The constructor takes caseDate before startDate, unlike the field order in
            // GeneralParcelable, so arguments must follow its parameter list.
            outState.putParcelable(ARG_DATA, new GeneralParcelable(
                    mButtonExpand.getRotation() == 180,
                    mFormSubject.getValue().toString(),
                    mCalendarCaseDate.getTime(),
                    mCalendarStartDate.getTime(),
                    mCalendarEndDate.getTime(),
                    mCalendarDueDate.getTime(),
                    mFormSpinnerCustomer.getData(),
                    mFormMileage.getValue().toString(),
                    mFormDescription.getValue().toString(),
                    mFormLocation.getValue().toString(),
                    mFormTransport.getValue().toString(),
                    mFormStatus.getSelectedItemPosition(),
                    mFormPriority.getSelectedItemPosition()
            ));
        }

    }

    /**
     * Immutable snapshot of the general section used across recreation. writeToParcel and the
     * Parcel constructor must handle the same fields in the same order, or values land in the
     * wrong fields.
     */
    public static class GeneralParcelable extends BaseParcelable {

        private final Boolean expanded;
        private final String subject;
        private final Date startDate;
        private final Date endDate;
        private final Date caseDate;
        private final Date dueDate;
        private final String description;
        private final String mileage;
        private final String location;
        private final String transport;
        private final int statusIndex;
        private final int priorityIndex;
        private final FormSpinnerParcelable customerData;

        /**
         * status and priority are spinner positions, not the selected values.
         */
        public GeneralParcelable(Boolean isExpanded, String subject, Date caseDate, Date startDate,
                              Date endDate, Date dueDate, FormSpinnerParcelable customerData,
                              String mileage, String description, String location, String transport,
                              int status, int priority) {
            this.expanded = isExpanded;
            this.subject = subject;
            this.caseDate = caseDate;
            this.startDate = startDate;
            this.endDate = endDate;
            this.dueDate = dueDate;
            this.customerData = customerData;
            this.mileage = mileage;
            this.description = description;
            this.location = location;
            this.transport = transport;
            this.statusIndex = status;
            this.priorityIndex = priority;
        }

        public GeneralParcelable(Parcel parcel) {
            // The expanded flag travels as an int: 1 reads back as true and any other value as
            // false.
            expanded = parcel.readInt() == 1;
            subject = parcel.readString();
            // Dates travel as longs through BaseParcelable's convertFromDate and convertToDate, in
            // the order case, start, end, due.
            caseDate = convertToDate(parcel.readLong());
            startDate = convertToDate(parcel.readLong());
            endDate = convertToDate(parcel.readLong());
            dueDate = convertToDate(parcel.readLong());
            // customerData is read with FormSpinnerParcelable's class loader so that its class can
            // be found when the parcel is rebuilt.
            customerData = parcel.readParcelable(FormSpinnerParcelable.class.getClassLoader());
            mileage = parcel.readString();
            description = parcel.readString();
            location = parcel.readString();
            transport = parcel.readString();
            statusIndex = parcel.readInt();
            priorityIndex = parcel.readInt();
        }

        public Boolean isExpanded() { return expanded; }
        public String getSubject() { return subject; }
        public Date getStartDate() { return startDate; }
        public Date getEndDate() { return endDate; }
        public Date getCaseDate() { return caseDate; }
        public Date getDueDate() { return dueDate; }
        public FormSpinnerParcelable getCustomerData() { return customerData; }
        public String getMileage() { return mileage; }
        public String getDescription() { return description;}
        public String getLocation() { return location; }
        public String getTransport() { return transport; }
        public int getStatusIndex() { return statusIndex; }
        public int getPriorityIndex() { return priorityIndex; }

        @Override
        public int describeContents() {return 0;}

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // This sequence defines the parcel layout: flag, subject, four dates, customer data,
            // four strings, then the two positions.
            dest.writeInt(expanded ? 1 : 0);
            dest.writeString(subject);
            dest.writeLong(convertFromDate(caseDate));
            dest.writeLong(convertFromDate(startDate));
            dest.writeLong(convertFromDate(endDate));
            dest.writeLong(convertFromDate(dueDate));
            dest.writeParcelable(customerData, 0);
            dest.writeString(mileage);
            dest.writeString(description);
            dest.writeString(location);
            dest.writeString(transport);
            dest.writeInt(statusIndex);
            dest.writeInt(priorityIndex);
        }

        /**
         * Android uses this CREATOR to rebuild the object from a Parcel when the fragment's saved
         * state is restored.
         */
        public static final Parcelable.Creator<GeneralParcelable> CREATOR = new Parcelable.Creator<GeneralParcelable>() {
            @Override
            public GeneralParcelable createFromParcel(Parcel source) {return new GeneralParcelable(source);}

            @Override
            public GeneralParcelable[] newArray(int size) { return new GeneralParcelable[size];}
        };
    }
}
