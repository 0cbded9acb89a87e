/*
 * Shows a two-section form for creating a new case or editing an existing one and sends it to the
 * server. The activity chooses NEW or EDIT from the intent's case UUID and hosts a GeneralFragment
 * and a ReminderFragment. On submit it reads their fields directly to build an ADD_CASE or
 * UPDATE_CASE request. Server replies arrive through onActionComplete. In edit mode the case
 * details string is split and handed to each fragment's populateValues, which read fixed
 * positions. Each fragment keeps its dates in Calendar fields where -1 milliseconds marks an unset
 * date, and saves and restores its state across recreation; GeneralFragment does this through
 * GeneralParcelable.
 */
package com.privirex.bizcloud.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.privirex.bizcloud.R;
import com.privirex.bizcloud.filter.PickContactActivity;
import com.privirex.bizcloud.helper.BaseActivity;
import com.privirex.bizcloud.helper.DateBaseFragment;
import com.privirex.bizcloud.helper.DayFragment;
import com.privirex.bizcloud.helper.DayTimeFragment;
import com.privirex.bizcloud.helper.FormButtonView;
import com.privirex.bizcloud.helper.FormEditView;
import com.privirex.bizcloud.helper.FormSpinnerHelper;
import com.privirex.bizcloud.helper.FormSpinnerView;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.SectionFragment;
import com.privirex.bizcloud.helper.ServerActionHelper.ServerAction;
import com.privirex.bizcloud.parcelable.BaseParcelable;
import com.privirex.bizcloud.parcelable.FormSpinnerParcelable;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Both fragments must already exist before the submit button or a server reply touches them,
 * because validation, request building and population all read their private fields.
 */
public class CaseNewActivity extends BaseActivity {

    /**
     * Intent extra holding the UUID of the case to edit. If it is missing or empty, the screen
     * opens in NEW mode.
     */
    public static final String INTENT_CASE_UUID = "com.privirex.bizcloud.activity.CaseNewActivity.INTENT_CASE_UUID";

    // ------------------------------------------------------------------------------------
    // fragments
    private GeneralFragment mFragmentGeneral;
    /**
     * Both fragment references are reassigned in each onCreate, either to the instance the
     * FragmentManager restored by tag or to a new one, so they never point at a fragment from a
     * destroyed activity.
     */
    private ReminderFragment mFragmentReminder;

    // ------------------------------------------------------------------------------------

    public enum Action {
        /**
         * GeneralFragment receives this constant as its ordinal in a Bundle int, with NEW as 0 and
         * EDIT as 1. Reordering the constants changes what a stored value means.
         */
        NEW,
        EDIT
    }

    /**
     * Fixed once in onCreate from mCaseUUID and never changed later, so it decides the title, the
     * request sent on submit and whether details are fetched.
     */
    private Action mAction;
    /**
     * Empty in NEW mode. In EDIT mode it is the case sent with UPDATE_CASE and used to request the
     * details.
     */
    private String mCaseUUID;


    // ------------------------------------------------------------------------------------
    // main

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The UUID read here drives everything after it. An extra that is present but empty still
        // gives NEW, because mode is chosen by emptiness and not by whether the extra exists.
        super.onCreate(savedInstanceState);

        // ------------------------------------------------------------------------------------
        // get parameters

        mCaseUUID = "";
        // getStringExtra can still return null when the key holds a non-string value, and
        // TextUtils.isEmpty below treats that null as empty, so the result is NEW.
        if (getIntent().hasExtra(INTENT_CASE_UUID))
            mCaseUUID = getIntent().getStringExtra(INTENT_CASE_UUID);

        mAction = Action.NEW;
        if(!TextUtils.isEmpty(mCaseUUID))
            mAction = Action.EDIT;

        // setTitle comes before setContentView, so the label is in place however the base activity
        // builds its bar.
        setTitle(mAction == Action.NEW ? "New Case" : "Edit Case");

        // ------------------------------------------------------------------------------------
        // init layout

        setContentView(R.layout.activity_add_case);


        // ------------------------------------------------------------------------------------
        // initialise fragments

        // restore if available
        FragmentManager fm = getSupportFragmentManager();
        // After a configuration change the FragmentManager has already recreated and re-added the
        // fragments, so they are found by tag here rather than created again.
        mFragmentGeneral = (GeneralFragment) fm.findFragmentByTag(GeneralFragment.TAG);

        // create if not available
        if (mFragmentGeneral == null)
            mFragmentGeneral = GeneralFragment.newInstance(mAction);

        // add to activity
        if (savedInstanceState == null)
            fm.beginTransaction().add(R.id.case_general_fragment, mFragmentGeneral, GeneralFragment.TAG).commit();


        // restore if available
        mFragmentReminder = (ReminderFragment) fm.findFragmentByTag(ReminderFragment.TAG);

        // create if not available
        if (mFragmentReminder == null)
            mFragmentReminder = new ReminderFragment();

        // add to activity
        if (savedInstanceState == null)
            fm.beginTransaction().add(R.id.case_reminder_fragment, mFragmentReminder, ReminderFragment.TAG).commit();

        // ------------------------------------------------------------------------------------
        // submit button

        FloatingActionButton buttonAdd = findViewById(R.id.case_add);
        // Submission runs in a fixed order: connectivity check, then field validation, then the
        // add or edit request. A failure at any step stops the chain without sending anything.
        buttonAdd.setOnClickListener(view ->
        {
            // check internet connected
            if (!isConnected()) {
                // The Snackbar is anchored to the clicked button's view, so it shows within the
                // current layout.
                Snackbar.make(view, "Please connect to the internet to proceed.", Snackbar.LENGTH_LONG)
                        .show();
                return;
            }

            // validateField shows its own dialog for the first problem it finds, so this branch
            // needs no message of its own.
            if (validateField()) {
                // In EDIT mode the UUID is checked again before editCase, so an UPDATE_CASE
                // request is never sent without a case to update.
                if (mAction == Action.NEW)
                    addCase();
                else if (!TextUtils.isEmpty(mCaseUUID))
                    editCase();
            }

        });


        // ------------------------------------------------------------------------------------
        // data

        // start loading from server
        if (mAction == Action.EDIT && savedInstanceState == null)
            mServerActionHelper.getAction(ServerAction.ACTIVITY_CASE_DETAILS, mCaseUUID);
    }

    //-------------------------------------------------------------------------------------------------------------------------
    private boolean validateField() {
        // The completion date is optional. Its day text is empty while no date is picked, and only
        // then is the start-versus-completion check skipped.
        if (!mFragmentGeneral.mFragmentCompletionDate.getDayString().toString().isEmpty()) {
            // The comparison includes the time of day. For example, a start at 14:00 and a
            // completion at 13:00 on the same day makes after() true and blocks submission.
            if (mFragmentGeneral.mCalendarStartDate.getTime().after(mFragmentGeneral.mCalendarCompletionDate.getTime())) {
                new AlertDialog.Builder(this)
                        .setTitle("Start Date should be before Completion Date.")
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return false;
            }
        }
        // The helper's UUID is what addCase and editCase send; it is empty while "-- Select --" is
        // picked.
        if (TextUtils.isEmpty(mFragmentGeneral.mFormSpinnerCaseType.getUUID())) {
            // Checks run in order and stop at the first failure, so the user sees one dialog at a
            // time: dates first, then case type, case number and subject.
            new AlertDialog.Builder(this)
                    .setTitle("Case Type is empty.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return false;
        }
        // Case number and subject are the only text fields required here. Description and
        // resolution may be sent empty.
        if (TextUtils.isEmpty(mFragmentGeneral.mFormCaseNumber.getValue())) {
            new AlertDialog.Builder(this)
                    .setTitle("Case Number field is empty.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return false;
        }
        if (TextUtils.isEmpty(mFragmentGeneral.mFormSubject.getValue())) {
            new AlertDialog.Builder(this)
                    .setTitle("Subject field is empty.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return false;
        }
        return true;

    }

    /**
     * Only checks that the system reports an active network. It does not test whether the server
     * can be reached.
     */
    private  boolean isConnected()
    {
        //check internet availability
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and that is the only case
        // treated as offline.
        return connectivityManager.getActiveNetworkInfo() != null;
    }
    // ------------------------------------------------------------------------------------
    //add case
    private void addCase() {
        // get extra details
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // A new case gets a fresh random UUID generated on the device and sent to the server as
        // its identifier. A second tap of the button would generate a different one.
        String crm_uuid = UUID.randomUUID().toString();

        // add case
        mServerActionHelper.getAction(ServerAction.ADD_CASE,
                mFragmentGeneral.mCustomerUUID,
                crm_uuid,
                mFragmentGeneral.mFormCaseNumber.getValue().toString(),
                mFragmentGeneral.mFormPriority.getSelectedValue(),
                mFragmentGeneral.mFormSpinnerCaseType.getName(),
                mFragmentGeneral.mFormSpinnerCaseType.getUUID(),
                mFragmentGeneral.mFormSubject.getValue().toString(),
                mFragmentGeneral.mFormDescription.getValue().toString(),
                FormatHelper.INPUT_DATE_FORMAT.format(mFragmentGeneral.mCalendarCaseDate.getTime()),
                mFragmentGeneral.mFragmentCompletionDate.getDayString().toString().isEmpty() ? "" : FormatHelper.SERVER_DATE_FORMAT.format(mFragmentGeneral.mCalendarCompletionDate.getTime()),
                FormatHelper.SERVER_DATE_FORMAT.format(mFragmentGeneral.mCalendarStartDate.getTime()),
                mFragmentGeneral.mFormResolution.getValue().toString(),
                mFragmentGeneral.mFormSpinnerPointStatus.getUUID(),
                sharedPref.getString(getString(R.string.saved_current_admin_id), ""),
                FormatHelper.SERVER_DATE_FORMAT.format(Calendar.getInstance().getTime()),
                "",
                "",
                mFragmentGeneral.mFormStatus.getSelectedValue(),
                mFragmentReminder.mFragmentReminderDate1.getDayString().toString().isEmpty() ? "0" : "1",
                mFragmentReminder.mFragmentReminderDate1.getDayString().toString().isEmpty() ? "" : FormatHelper.SERVER_DATE_FORMAT.format(mFragmentReminder.mCalendarReminderDate1.getTime()),
                mFragmentReminder.mFragmentReminderDate2.getDayString().toString().isEmpty() ? "0" : "1",
                mFragmentReminder.mFragmentReminderDate2.getDayString().toString().isEmpty() ? "" : FormatHelper.SERVER_DATE_FORMAT.format(mFragmentReminder.mCalendarReminderDate2.getTime()),
                mFragmentReminder.mFragmentReminderDate3.getDayString().toString().isEmpty() ? "0" : "1",
                mFragmentReminder.mFragmentReminderDate3.getDayString().toString().isEmpty() ? "" : FormatHelper.SERVER_DATE_FORMAT.format(mFragmentReminder.mCalendarReminderDate3.getTime())
        );
    }
    //-------------------------------------------------------------------------------------------------------------------------
    // edit case
    private void editCase() {
        // get extra details
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The argument list is positional and must match what UPDATE_CASE expects. Unlike
        // ADD_CASE, it sends the existing mCaseUUID and omits the two empty strings after the
        // current time, so the two lists are not interchangeable. Each reminder is sent as a flag
        // and a date: an unpicked reminder gives "0" and "", while a picked one gives "1" and its
        // SERVER_DATE_FORMAT text. The case date uses INPUT_DATE_FORMAT, and start, completion and
        // the current time use SERVER_DATE_FORMAT.
        mServerActionHelper.getAction(ServerAction.UPDATE_CASE,
                mFragmentGeneral.mCustomerUUID,
                mCaseUUID,
                mFragmentGeneral.mFormCaseNumber.getValue().toString(),
                mFragmentGeneral.mFormPriority.getSelectedValue(),
                mFragmentGeneral.mFormSpinnerCaseType.getName(),
                mFragmentGeneral.mFormSpinnerCaseType.getUUID(),
                mFragmentGeneral.mFormSubject.getValue().toString(),
                mFragmentGeneral.mFormDescription.getValue().toString(),
                FormatHelper.INPUT_DATE_FORMAT.format(mFragmentGeneral.mCalendarCaseDate.getTime()),
                mFragmentGeneral.mFragmentCompletionDate.getDayString().toString().isEmpty() ? "" : FormatHelper.SERVER_DATE_FORMAT.format(mFragmentGeneral.mCalendarCompletionDate.getTime()),
                FormatHelper.SERVER_DATE_FORMAT.format(mFragmentGeneral.mCalendarStartDate.getTime()),
                mFragmentGeneral.mFormResolution.getValue().toString(),
                mFragmentGeneral.mFormSpinnerPointStatus.getUUID(),
                sharedPref.getString(getString(R.string.saved_current_admin_id), ""),
                FormatHelper.SERVER_DATE_FORMAT.format(Calendar.getInstance().getTime()),
                mFragmentGeneral.mFormStatus.getSelectedValue(),
                mFragmentReminder.mFragmentReminderDate1.getDayString().toString().isEmpty() ? "0" : "1",
                mFragmentReminder.mFragmentReminderDate1.getDayString().toString().isEmpty() ? "" : FormatHelper.SERVER_DATE_FORMAT.format(mFragmentReminder.mCalendarReminderDate1.getTime()),
                mFragmentReminder.mFragmentReminderDate2.getDayString().toString().isEmpty() ? "0" : "1",
                mFragmentReminder.mFragmentReminderDate2.getDayString().toString().isEmpty() ? "" : FormatHelper.SERVER_DATE_FORMAT.format(mFragmentReminder.mCalendarReminderDate2.getTime()),
                mFragmentReminder.mFragmentReminderDate3.getDayString().toString().isEmpty() ? "0" : "1",
                mFragmentReminder.mFragmentReminderDate3.getDayString().toString().isEmpty() ? "" : FormatHelper.SERVER_DATE_FORMAT.format(mFragmentReminder.mCalendarReminderDate3.getTime())

        );
    }
    //-------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onActionComplete(ServerAction serverAction, String result, boolean isSuccess) {

        // Each branch reacts to one request this activity sent. The base class's onActionComplete
        // is then called for every action that reaches the end of the switch.
        switch (serverAction) {
            // Populating assumes onResume has already run in both fragments, because
            // populateValues uses the spinner helpers and date views created there.
            case ACTIVITY_CASE_DETAILS:
                // error at server
                if (TextUtils.isEmpty(result))
                    return;

                // populate value
                populateValues(result);
                break;

            // An empty result from a completed request means success; any text is shown as the
            // error and the form stays open with its data.
            case ADD_CASE:
                // Both conditions must hold for success: the request completed and the server
                // returned no text.
                if (!isSuccess || !TextUtils.isEmpty(result)) {
                    Toast.makeText(CaseNewActivity.this, "Error: " + result, Toast.LENGTH_SHORT).show();
                    break;
                }
                Toast.makeText(CaseNewActivity.this, "New case added", Toast.LENGTH_SHORT).show();
                // After a successful save the form closes and a fresh CaseListActivity is started
                // to show the list.
                finish();
                Intent intent = new Intent(CaseNewActivity.this, CaseListActivity.class);
                startActivity(intent);
                break;

            case UPDATE_CASE:
                // An empty result from a completed request means success and opens the list; any
                // text is shown as the error and the form stays open.
                if (isSuccess && TextUtils.isEmpty(result)) {
                    Toast.makeText(CaseNewActivity.this, "Case is updated", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(CaseNewActivity.this, "Error: " + result, Toast.LENGTH_SHORT).show();
                    break;
                }
                finish();
                Intent intent1 = new Intent(CaseNewActivity.this, CaseListActivity.class);
                startActivity(intent1);
                break;
        }

        // An empty details result returns early above and never reaches this call. Every other
        // path, including add and update errors, does reach it.
        super.onActionComplete(serverAction, result, isSuccess);
    }

    //-------------------------------------------------------------------------------------------------------------------------
    private void populateValues(String valueString) {
        // split string
        final String[] values = FormatHelper.splitTrimInputString(valueString);

        // Both fragments read the same split array by index, so the general and reminder fields
        // must come from one consistent details string.
        mFragmentGeneral.populateValues(values);
        mFragmentReminder.populateValues(values);
    }

    //-------------------------------------------------------------------------------------------------------------------------
    //-------------------------------------------------------------------------------------------------------------------------
    // GENERAL SECTION
    //-------------------------------------------------------------------------------------------------------------------------
    public static class GeneralFragment extends SectionFragment {

        /**
         * Bundle key for the GeneralParcelable written in onSaveInstanceState and read back in
         * onCreate.
         */
        public static final String ARG_DATA = "com.privirex.bizcloud.activity.CaseNewActivity.GeneralFragment.ARG_DATA";
        public static final String ARG_ACTION = "com.privirex.bizcloud.activity.CaseNewActivity.GeneralFragment.ARG_ACTION";
        public static final String TAG = "com.privirex.bizcloud.activity.CaseNewActivity.GeneralFragment.TAG";

        // ------------------------------------------------------------------------------------

        private boolean isExpanded;
        /**
         * Each date Calendar starts at the current time. Date pickers write back into these
         * through their callbacks, and submission reads them.
         */
        private Calendar mCalendarCaseDate;
        private Calendar mCalendarStartDate;
        /**
         * Holds -1 milliseconds while no completion date is set. onResume turns that into a null
         * initial date for the picker.
         */
        private Calendar mCalendarCompletionDate;
        /**
         * Set only by the contact picker result, by restored state or by populateValues. It stays
         * empty until one of these runs.
         */
        private String mCustomerUUID;
        private List<Pair<String, String>> pointStatusList;
        private List<CaseType> caseTypeList;

        // ------------------------------------------------------------------------------------
        // layout

        private ImageButton mButtonExpand;
        private View mViewGeneral;
        private FormEditView mFormCaseNumber;
        private FormSpinnerView mFormCaseType;
        private FormEditView mFormSubject;
        private FormEditView mFormDescription;
        private FormEditView mFormResolution;
        private FormSpinnerView mFormStatus;
        private FormSpinnerView mFormPointStatus;
        private FormButtonView mFormCustomer;
        private FormSpinnerView mFormPriority;
        private DayFragment mFragmentCaseDate;
        private DayTimeFragment mFragmentStartDate;
        private DayTimeFragment mFragmentCompletionDate;
        private FormSpinnerHelper mFormSpinnerPointStatus;
        private FormSpinnerHelper mFormSpinnerCaseType;

        /**
         * The launcher has to be registered in onCreate, before the fragment starts, because
         * AndroidX does not allow registering a result callback after that point.
         */
        private ActivityResultLauncher<Intent> pickCustomerLauncher;

        // ------------------------------------------------------------------------------------

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The picker result updates the displayed customer name and mCustomerUUID together, so
            // the form label and the UUID sent to the server stay consistent.
            pickCustomerLauncher =  registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // Any code but RESULT_CANCELED that carries data is accepted.
                        if(result.getResultCode() != Activity.RESULT_CANCELED && result.getData() != null) {
                            // Both the name and the UUID extras must be present. A result with
                            // only one of them is ignored and leaves the current customer
                            // unchanged.
                            if (result.getData()
                                    .hasExtra("com.privirex.bizcloud.filter.PickContactActivity.CONTACT_NAME") && result.getData()
                                    .hasExtra("com.privirex.bizcloud.filter.PickContactActivity.CONTACT_UUID")) {
                                mFormCustomer.setValue(result.getData()
                                        .getStringExtra("com.privirex.bizcloud.filter.PickContactActivity.CONTACT_NAME"));
                                mCustomerUUID = result.getData()
                                        .getStringExtra("com.privirex.bizcloud.filter.PickContactActivity.CONTACT_UUID");
                            }
                        }
                    });
            // These defaults are replaced below by restored values when saved state exists.
            mCalendarCaseDate = Calendar.getInstance();
            mCalendarStartDate = Calendar.getInstance();
            mCalendarCompletionDate = Calendar.getInstance();
            mCustomerUUID = "";

            // Requests go out only on a fresh creation. After recreation the case number and
            // spinner data come from saved state instead.
            if (savedInstanceState == null) {
                isExpanded = true;
                // -1 marks the completion date as unset on a fresh form, so the picker starts
                // empty and submission sends "" for it.
                GeneralFragment.this.mCalendarCompletionDate.setTimeInMillis(-1);

                // Only new cases ask the server for a case number, and the reply fills mCaseNumber
                // in onActionComplete. In edit mode the number comes from the case details
                // instead.
                if(getArguments() != null && getArguments().getInt(ARG_ACTION) == Action.NEW.ordinal())
                    mServerActionHelper.getAction(ServerAction.GET_CASE_NO);

                mServerActionHelper.getAction(ServerAction.ACTIVITY_CASE_TYPE);
            }

            else {
                // The form values in the parcelable are applied later in onResume, once the views
                // exist. Only the expansion flag, dates and customer UUID are restored here.
                generalParcelable = savedInstanceState.getParcelable(ARG_DATA);

                if (generalParcelable != null) {
                    isExpanded = generalParcelable.isExpanded();
                    mCalendarCaseDate.setTime(generalParcelable.getCaseDate());
                    mCalendarStartDate.setTime(generalParcelable.getStartDate());

                    if (generalParcelable.getCompletionDate() != null)
                        mCalendarCompletionDate.setTime(generalParcelable.getCompletionDate());

                    mCustomerUUID = generalParcelable.getCustomerUUID();
                }
            }
        }

        // ------------------------------------------------------------------------------------

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // Views are inflated here, but their values are filled in onResume, after the spinner
            // data and restored state are ready.
            View layout = inflater.inflate(R.layout.fragment_add_case_general, container, false);

            // ------------------------------------------------------------------------------------
            // expandable header

            mButtonExpand = layout.findViewById(R.id.case_general_expand);
            // The listener reads mViewGeneral when clicked, and by then it has been assigned
            // below.
            mButtonExpand.setOnClickListener(view -> toggleSectionDisplay(mButtonExpand, mViewGeneral));
            mButtonExpand.setRotation(isExpanded ? 180 : 0);

            // ------------------------------------------------------------------------------------
            // section

            mViewGeneral = layout.findViewById(R.id.case_general);
            // The arrow rotation and the section visibility both come from isExpanded, and
            // onSaveInstanceState reads the rotation back: 180 means expanded.
            mViewGeneral.setVisibility(isExpanded ? View.VISIBLE : View.GONE);

            // ------------------------------------------------------------------------------------

            mFormCaseNumber = layout.findViewById(R.id.case_number);
            // Only views are looked up here. The spinner helpers for case type and point status
            // wrap these views later in onResume.
            mFormCaseType = layout.findViewById(R.id.case_case_type);
            mFormSubject = layout.findViewById(R.id.case_subject);
            mFormDescription = layout.findViewById(R.id.case_description);
            mFormResolution = layout.findViewById(R.id.case_resolution);
            mFormStatus = layout.findViewById(R.id.case_status);
            mFormPointStatus = layout.findViewById(R.id.case_point_status);
            mFormCustomer = layout.findViewById(R.id.case_customer);
            // Picking a customer goes through pickCustomerLauncher, whose callback registered in
            // onCreate applies the result.
            mFormCustomer.setListener(v -> {

                // pick Customer
                Intent intent = new Intent(getContext(), PickContactActivity.class);
                // The slide animation is overridden right after launching, so it applies to the
                // transition into the picker.
                pickCustomerLauncher.launch(intent);

                // add page slide up animation
                requireActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            });
            mFormPriority = layout.findViewById(R.id.case_priority);

            return layout;
        }

        // ------------------------------------------------------------------------------------
        private GeneralParcelable generalParcelable;

        /**
         * Runs on every resume. Restored form values are applied once, the spinner helpers are
         * created once, and the date views are rebuilt from the current calendars each time.
         */
        @Override
        public void onResume() {
            super.onResume();

            // ------------------------------------------------------------------------------------
            // form help

            FormSpinnerParcelable caseTypeData = new FormSpinnerParcelable();
            FormSpinnerParcelable pointStatusData = new FormSpinnerParcelable();

            // generalParcelable is non-null only when onCreate restored saved state. The spinner
            // data it carries replaces the empty defaults passed to the helpers below.
            if(generalParcelable != null) // on orientation change
            {
                mFormCaseNumber.setValue(generalParcelable.getCaseNumber());

                caseTypeData = generalParcelable.getCaseTypeData();
                mFormSubject.setValue(generalParcelable.getSubject());
                mFormDescription.setValue(generalParcelable.getDescription());
                mFormResolution.setValue(generalParcelable.getResolution());
                mFormStatus.setSelectedItemPosition(generalParcelable.getStatusIndex());
                pointStatusData = generalParcelable.getPointStatusData();

                mFormCustomer.setValue(generalParcelable.getCustomerName());
                mFormPriority.setSelectedItemPosition(generalParcelable.getPriorityIndex());
                // Clearing the restored state means later resumes, such as returning from the
                // contact picker, do not overwrite what the user has since typed.
                generalParcelable = null;
            }

            // Each helper is created only once per fragment instance, so a later resume keeps the
            // loaded spinner and its selection.
            if (mFormSpinnerCaseType == null) {
                mFormSpinnerCaseType = new FormSpinnerHelper(getContext(), caseTypeData, ServerAction.ACTIVITY_CASE_TYPE, mFormCaseType, new FormSpinnerHelper.FormSpinnerHelperListener() {
                    @Override
                    public void onSpinnerLoaded(String dataString) {
                    }

                    @Override
                    public void onSpinnerItemSelected(boolean isRestoringInstanceState) {
                        // A user's new case type invalidates the previous point status, so it is
                        // cleared. During state restoration the saved point status is kept.
                        if (!isRestoringInstanceState) // clear point status on user selection
                        {
                            mFormSpinnerPointStatus.setName("");
                            mFormSpinnerPointStatus.setUUID("");
                        }

                        // The point status options always reload for the currently selected case
                        // type UUID.
                        mFormSpinnerPointStatus.reloadSpinner(mFormSpinnerCaseType.getUUID());
                    }
                });
            }

            // Its listener shows the point status view again whenever a load returns more than one
            // entry, so switching case types can hide and re-show it.
            if (mFormSpinnerPointStatus == null) {
                mFormSpinnerPointStatus = new FormSpinnerHelper(getContext(), pointStatusData, ServerAction.ACTIVITY_POINT_STATUS, mFormPointStatus, new FormSpinnerHelper.FormSpinnerHelperListener()  {
                    // Visibility is set on every load and not only on the first, because each case
                    // type can come with a different number of point statuses.
                    @Override
                    public void onSpinnerLoaded(String dataString) {
                        // hide layout if there's only 1 record
                        if (mFormSpinnerPointStatus.getAdapter().getCount() == 1)
                            mFormSpinnerPointStatus.getFormSpinnerView().setVisibility(View.GONE);
                        else
                            mFormSpinnerPointStatus.getFormSpinnerView().setVisibility(View.VISIBLE);
                    }

                    // Point status selection needs no follow-up; its name and UUID are read
                    // directly from the helper on submit.
                    @Override
                    public void onSpinnerItemSelected(boolean isRestoringInstanceState) {

                    }
                }, false);
            }

            // ------------------------------------------------------------------------------------

            mFragmentCaseDate = createDayView(R.id.case_date, R.string.case_date, mCalendarCaseDate.getTime(), date -> mCalendarCaseDate.setTime(date));
            // The start date always has a value and defaults to the current time, so validation
            // and submission can format it without a null check.
            mFragmentStartDate = createDayTimeView(R.id.case_start_date, R.string.start_date, mCalendarStartDate.getTime(), date -> mCalendarStartDate.setTime(date));
            // A completion calendar at -1 passes null, leaving the picker empty; otherwise the
            // stored date is shown. A date the user picks replaces the -1 through the callback.
            mFragmentCompletionDate = createDayTimeView(R.id.case_completion_date, R.string.completion_date, mCalendarCompletionDate.getTimeInMillis() != -1 ? mCalendarCompletionDate.getTime() : null, date -> mCalendarCompletionDate.setTime(date));
        }

        // ------------------------------------------------------------------------------------

        public void populateValues(String[] values) {
            // add values to field
            mFormCaseNumber.setValue(values[26]);

            // case type
            // These reads use fixed positions in the split detail string, and an index past its
            // end throws. The case type name comes from 31 and its UUID from 32.
            mFormSpinnerCaseType.setStoredItem(values[31], values[32]);

            // The indices follow the server's detail layout. The case date at 40 is parsed with
            // the default format, while start at 44 and completion at 43 use SERVER_DATE_FORMAT_2.
            mFormSubject.setValue(values[38]);
            mFormDescription.setValue(values[39]);

            // case date
            setFragmentDate(FormatHelper.convertStringToDate(values[40]), mFragmentCaseDate, mCalendarCaseDate);

            // start date
            setFragmentDate(FormatHelper.convertStringToDate(values[44], FormatHelper.SERVER_DATE_FORMAT_2), mFragmentStartDate, mCalendarStartDate);

            // completion date
            if (!values[43].contentEquals("0000-00-00 00:00"))
                setFragmentDate(FormatHelper.convertStringToDate(values[43], FormatHelper.SERVER_DATE_FORMAT_2), mFragmentCompletionDate, mCalendarCompletionDate);

            // When the completion value is the all-zero marker it is skipped, so
            // mCalendarCompletionDate stays at -1 and the field stays empty.
            mFormResolution.setValue(values[45]);
            // Status and priority are chosen by their stored text, whereas the spinner helpers get
            // a name and UUID pair.
            mFormStatus.setSelectedItem(values[58]);

            // status
            mFormSpinnerPointStatus.setName(values[78]);
            // For point status the UUID comes from 77 and the name from 78, the reverse of the
            // case type's name-then-UUID order at 31 and 32.
            mFormSpinnerPointStatus.setUUID(values[77]);

            // Name and UUID are stored first so they are in place when the reload runs. The reload
            // uses the case type UUID set just above by setStoredItem.
            mFormSpinnerPointStatus.reloadSpinner(mFormSpinnerCaseType.getUUID());

            // contact
            mCustomerUUID = values[35];
            // The customer name sits at 18 and its UUID at 35, so both must be read from the same
            // details string to stay matched.
            mFormCustomer.setValue(values[18]);

            // priority

            mFormPriority.setSelectedItem(values[30]);
        }

        // ------------------------------------------------------------------------------------

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            super.onSaveInstanceState(outState);

            // The argument order must match GeneralParcelable's constructor. An unset completion
            // calendar is saved as a Date of -1 ms, which setTime in onCreate turns back into -1
            // if that Date is restored unchanged.
            outState.putParcelable(ARG_DATA, new GeneralParcelable(mButtonExpand.getRotation() == 180,
                    mFormCaseNumber.getValue().toString(),
                    mFormSpinnerCaseType.getData(),
                    mFormSubject.getValue().toString(),
                    mFormDescription.getValue().toString(),
                    mCalendarCaseDate.getTime(),
                    mCalendarStartDate.getTime(),
                    mCalendarCompletionDate.getTime(),
                    mFormResolution.getValue().toString(),
                    mFormStatus.getSelectedItemPosition(),
                    mFormSpinnerPointStatus.getData(),
                    mCustomerUUID,
                    mFormCustomer.getValue().toString(),
                    mFormPriority.getSelectedItemPosition()
            ));
        }

        // ------------------------------------------------------------------------------------
        @Override
        public void onActionComplete(ServerAction serverAction, String result, boolean isSuccess) {

            // Only the case number reply is handled here. Other replies for this fragment go to
            // the base class below.
            switch (serverAction) {
                case GET_CASE_NO:
                    // The server's reply text goes into the case number field as it is. The user
                    // can still edit it before submitting.
                    mFormCaseNumber.setValue(result);
                    break;
            }

            super.onActionComplete(serverAction, result, isSuccess);
        }

        // ------------------------------------------------------------------------------------

        public static GeneralFragment newInstance(Action action)
        {
            // Only the action is passed, by ordinal. onCreate compares it with
            // Action.NEW.ordinal() to decide whether to request a case number.
            Bundle args = new Bundle();
            // An absent ARG_ACTION reads back as 0, which equals NEW's ordinal.
            args.putInt(ARG_ACTION, action.ordinal());

            GeneralFragment fragment = new GeneralFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }

    //-------------------------------------------------------------------------------------------------------------------------
    // REMINDER SECTION
    //-------------------------------------------------------------------------------------------------------------------------
    public static class ReminderFragment extends SectionFragment {

        /**
         * ARG_DATA holds the three reminder times as a long array, in the order reminder 1, 2, 3.
         */
        public static final String ARG_DATA = "com.privirex.bizcloud.activity.CaseNewActivity.ReminderFragment.ARG_DATA";
        public static final String ARG_EXPAND = "com.privirex.bizcloud.activity.CaseNewActivity.ReminderFragment.ARG_EXPAND";
        public static final String TAG = "com.privirex.bizcloud.activity.CaseNewActivity.ReminderFragment.TAG";

        // ------------------------------------------------------------------------------------

        private boolean isExpanded;
        /**
         * Each reminder Calendar holds -1 milliseconds while unset. Submission decides set or
         * unset from the picker's day text, not from these values.
         */
        private Calendar mCalendarReminderDate1;
        private Calendar mCalendarReminderDate2;
        private Calendar mCalendarReminderDate3;

        // ------------------------------------------------------------------------------------
        // layout

        private ImageButton mButtonExpand;
        /**
         * The reminder section starts collapsed on a fresh form because isExpanded keeps its
         * default false, while the general section starts expanded.
         */
        private View mViewReminder;
        private DayTimeFragment mFragmentReminderDate1;
        private DayTimeFragment mFragmentReminderDate2;
        private DayTimeFragment mFragmentReminderDate3;

        // ------------------------------------------------------------------------------------

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            // Unlike GeneralFragment, this fragment sends no server requests. Its state is just
            // the expansion flag and three timestamps.
            super.onCreate(savedInstanceState);

            // Calendars are created before either branch, so the restored values below overwrite
            // instances that already exist.
            mCalendarReminderDate1 = Calendar.getInstance();
            mCalendarReminderDate2 = Calendar.getInstance();
            mCalendarReminderDate3 = Calendar.getInstance();

            // On a fresh form all three reminders start unset at -1.
            if (savedInstanceState == null) {
                mCalendarReminderDate1.setTimeInMillis(-1);
                mCalendarReminderDate2.setTimeInMillis(-1);
                mCalendarReminderDate3.setTimeInMillis(-1);
            }

            else {
                // A missing key reads as false, so the section then shows collapsed.
                isExpanded = savedInstanceState.getBoolean(ARG_EXPAND);
                // The indices 0 to 2 match the array written in onSaveInstanceState. Changing
                // either side alone would mix up the reminders.
                long[] data = savedInstanceState.getLongArray(ARG_DATA);

                if (data != null) {
                    mCalendarReminderDate1.setTimeInMillis(data[0]);
                    mCalendarReminderDate2.setTimeInMillis(data[1]);
                    mCalendarReminderDate3.setTimeInMillis(data[2]);
                }
            }
        }

        // ------------------------------------------------------------------------------------

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // Reminder values are not set here. onResume builds the three date views after the
            // layout exists.
            View layout = inflater.inflate(R.layout.fragment_add_case_reminder, container, false);

            // ------------------------------------------------------------------------------------
            // expandable header

            mButtonExpand = layout.findViewById(R.id.case_reminder_expand);
            mButtonExpand.setOnClickListener(view -> toggleSectionDisplay(mButtonExpand, mViewReminder));
            mButtonExpand.setRotation(isExpanded ? 180 : 0);

            // ------------------------------------------------------------------------------------
            // section

            mViewReminder = layout.findViewById(R.id.case_reminder);
            mViewReminder.setVisibility(isExpanded ? View.VISIBLE : View.GONE);

            // ------------------------------------------------------------------------------------

            return layout;
        }

        // ------------------------------------------------------------------------------------

        @Override
        public void onResume() {
            // The three views are rebuilt from the calendars on every resume, so dates picked
            // before a pause are shown again.
            super.onResume();

            // ------------------------------------------------------------------------------------
            // data

            long date1 = mCalendarReminderDate1.getTimeInMillis();
            // Each reminder at -1 gets a null initial date and an empty picker; otherwise its
            // stored time is shown. The callback writes a picked date back into the matching
            // calendar.
            mFragmentReminderDate1 = createDayTimeView(R.id.case_reminder_date_1, R.string.reminder_date_1, date1 != -1 ? mCalendarReminderDate1.getTime() : null, date -> mCalendarReminderDate1.setTime(date));

            long date2 = mCalendarReminderDate2.getTimeInMillis();
            mFragmentReminderDate2 = createDayTimeView(R.id.case_reminder_date_2, R.string.reminder_date_2, date2 != -1 ? mCalendarReminderDate2.getTime() : null, date -> mCalendarReminderDate2.setTime(date));

            long date3 = mCalendarReminderDate3.getTimeInMillis();
            mFragmentReminderDate3 = createDayTimeView(R.id.case_reminder_date_3, R.string.reminder_date_3, date3 != -1 ? mCalendarReminderDate3.getTime() : null, date -> mCalendarReminderDate3.setTime(date));
        }

        // ------------------------------------------------------------------------------------

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            super.onSaveInstanceState(outState);
            // Rotation 180 is read as expanded, mirroring how onCreateView sets the arrow from
            // isExpanded.
            outState.putBoolean(ARG_EXPAND, mButtonExpand.getRotation() == 180);

            // An unset reminder is saved as -1, so it stays unset after restoration.
            long[] data = {
                    mCalendarReminderDate1.getTimeInMillis(),
                    mCalendarReminderDate2.getTimeInMillis(),
                    mCalendarReminderDate3.getTimeInMillis()
            };
            outState.putLongArray(ARG_DATA, data);
        }

        // ------------------------------------------------------------------------------------

        public void populateValues(String[] values) {
            // reminder 1
            setFragmentDate(values[13], mFragmentReminderDate1, mCalendarReminderDate1);

            // reminder 2
            setFragmentDate(values[14], mFragmentReminderDate2, mCalendarReminderDate2);

            // reminder 3
            setFragmentDate(values[15], mFragmentReminderDate3, mCalendarReminderDate3);
        }

        // ------------------------------------------------------------------------------------
        // util

        private void setFragmentDate(String dateString, DateBaseFragment fragment, Calendar calendar) {
            // do not show value
            if (dateString.contentEquals("0000-00-00 00:00"))
                return;

            // show date
            Date date = FormatHelper.convertStringToDate(dateString, FormatHelper.SERVER_DATE_FORMAT_2);
            // Both the all-zero marker and an unparseable string leave the picker and the calendar
            // untouched, so the reminder stays unset. populateValues reads the three reminders
            // from positions 13, 14 and 15.
            if (date == null)
                return;

            // The picker and the calendar are updated together, keeping what is shown consistent
            // with what addCase and editCase send.
            fragment.setCalendarDate(date);
            calendar.setTime(date);
        }
    }
    //-------------------------------------------------------------------------------------------------------------------------
    // MISC
    //-------------------------------------------------------------------------------------------------------------------------

    public static class GeneralParcelable extends BaseParcelable {
        /**
         * Creator used by Parcel to rebuild the saved form state of GeneralFragment from the
         * Bundle.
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
         * A snapshot of the general section for state saving. All fields are final and set once,
         * either from the form or from a parcel.
         */
        private final Boolean expanded;
        private final String caseNumber;
        private final FormSpinnerParcelable caseTypeData;
        private final String subject;
        private final String description;
        private final Date caseDate;
        private final Date startDate;
        private final Date completionDate;
        private final String resolution;
        private final int statusIndex;
        private final FormSpinnerParcelable pointStatusData;
        private final String customerUUID;
        private final String customerName;
        private final int priorityIndex;

        /**
         * Parameter order follows the call in GeneralFragment.onSaveInstanceState and must be kept
         * in step with it.
         */
        public GeneralParcelable(boolean isExpanded, String caseNumber, FormSpinnerParcelable caseTypeData, String subject, String description, Date caseDate, Date startDate, Date completionDate, String resolution, int statusIndex, FormSpinnerParcelable pointStatusData, String customerUUID, String customerName, int priorityIndex) {
            expanded = isExpanded;
            this.caseNumber = caseNumber;
            this.caseTypeData = caseTypeData;
            this.subject = subject;
            this.description = description;
            this.caseDate = caseDate;
            this.startDate = startDate;
            this.completionDate = completionDate;
            this.resolution = resolution;
            this.statusIndex = statusIndex;
            this.pointStatusData = pointStatusData;

            this.customerUUID = customerUUID;
            this.customerName = customerName;
            this.priorityIndex = priorityIndex;
        }

        /**
         * Fields are read in exactly the order writeToParcel writes them. Adding or moving one
         * field on only one side shifts every value after it.
         */
        public GeneralParcelable(Parcel parcel) {
            // The Boolean is carried as an int, 1 for expanded and 0 otherwise, and any other
            // value reads as false.
            expanded = parcel.readInt() == 1;
            caseNumber = parcel.readString();
            caseTypeData = parcel.readParcelable(FormSpinnerParcelable.class.getClassLoader());
            subject = parcel.readString();
            description = parcel.readString();
            // Dates travel as longs through the BaseParcelable conversion helpers, in the order
            // case, start, completion.
            caseDate = convertToDate(parcel.readLong());
            startDate = convertToDate(parcel.readLong());
            completionDate = convertToDate(parcel.readLong());
            resolution = parcel.readString();
            statusIndex = parcel.readInt();
            pointStatusData = parcel.readParcelable(FormSpinnerParcelable.class.getClassLoader());

            customerUUID = parcel.readString();
            customerName = parcel.readString();
            priorityIndex = parcel.readInt();

        }

        public boolean isExpanded() {
            return expanded;
        }

        public String getCaseNumber() {
            return caseNumber;
        }

        public FormSpinnerParcelable getCaseTypeData() {
            return caseTypeData;
        }

        public String getSubject() {
            return subject;
        }

        public String getDescription() {
            return description;
        }

        public Date getCaseDate() {
            return caseDate;
        }

        public Date getStartDate() {
            return startDate;
        }

        public Date getCompletionDate() {
            return completionDate;
        }

        public String getResolution() {
            return resolution;
        }

        public int getStatusIndex() {
            return statusIndex;
        }

        public FormSpinnerParcelable getPointStatusData() {
            return pointStatusData;
        }

        public String getCustomerUUID() {
            return customerUUID;
        }

        public String getCustomerName() {
            return customerName;
        }

        public int getPriorityIndex() {
            return priorityIndex;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order here is the contract read by the Parcel constructor. Both spinner
            // data objects are nested parcelables written with flags 0.
            dest.writeInt(expanded ? 1 : 0);
            dest.writeString(caseNumber);
            dest.writeParcelable(caseTypeData, 0);
            dest.writeString(subject);
            dest.writeString(description);
            dest.writeLong(convertFromDate(caseDate));
            dest.writeLong(convertFromDate(startDate));
            dest.writeLong(convertFromDate(completionDate));
            dest.writeString(resolution);
            dest.writeInt(statusIndex);
            dest.writeParcelable(pointStatusData, 0);
            dest.writeString(customerUUID);
            dest.writeString(customerName);
            dest.writeInt(priorityIndex);
        }
    }

    // ------------------------------------------------------------------------------------

    private static class CaseType {
        /**
         * Pairs a case type UUID with its display name. Both are fixed at construction.
         */
        private final String caseTypeUUID, caseTypeName;

        /**
         * The constructor takes the UUID first and then the name, which is the reverse of the
         * field declaration order.
         */
        CaseType(String uuid, String caseTypeName) {
            this.caseTypeName = caseTypeName;
            caseTypeUUID = uuid;
        }

        String getCaseTypeUUID() {
            return caseTypeUUID;
        }

        String getCaseTypeName() {
            return caseTypeName;
        }
    }
}
