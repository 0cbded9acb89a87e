/*
 * Builds a form for creating a new service record, fills its employee lists and case spinner from
 * server replies, and submits the record plus one service-by request per chosen employee. Form
 * values, selection callbacks and the two picker listeners all write into fields on this activity,
 * and addNewServiceRecord reads them back at submit time. mButtonName tells the shared date and
 * time callbacks which calendar and button to update. count tracks how many service-by replies are
 * still pending, and onActionComplete uses it to decide when to close this screen and open
 * ServiceRecordListActivity. The employee maps and list only hold data once the PICK_EMPLOYEE and
 * PICK_EMPLOYEE_SPINNER replies from onCreate have been handled.
 */
package com.privirex.bizcloud.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.BaseActivity;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ServerActionHelper.ServerAction;
import com.privirex.bizcloud.helper.SpinnerHelper;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Acts as the listener for every date and time dialog it opens, so a single onDateSet and a single
 * onTimeSet serve both the service and the reminder pickers.
 */
public class NewServiceRecordActivity extends BaseActivity
        implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener{

    private FloatingActionButton mButtonAdd;
    // which picker the date/time callbacks belong to
    private String mButtonName;

    // Service Record
    private Spinner mSpinnerCustomer;
    /**
     * Customer id taken from contactList by the selected spinner position; stays null until a
     * selection callback runs, and validateField rejects null or empty.
     */
    private String customer_UUID;
    //  Case
    private Spinner mSpinnerServiceCase;
    private String[] namesServiceCase;
    /**
     * Empty means no case chosen; the " -- Case -- " placeholder also maps to "", so picking it
     * clears any earlier choice.
     */
    private String service_case_UUID = "";
    /**
     * Case display name to case id, filled from the PICK_SERVICE_CASE_2 reply; cases sharing a
     * name keep only the last id.
     */
    private final Map<String, String> nameServiceCaseToIdMap = new HashMap<>();
    /**
     * Filled from the PICK_EMPLOYEE reply with two entries per employee: the name maps to one id,
     * and the name plus the suffix "UUID" maps to a second value.
     */
    private final Map<String, String> nameServiceByToIdMap = new HashMap<>();
    private EditText mEditServiceRecordNumber;
    private SpinnerHelper mSpinnerItem;
    private EditText mEditDescription;
    private EditText mEditLocation;
    private EditText mEditProblem;
    private SpinnerHelper mSpinnerStatus;
    private Button mButtonServiceDate;
    private Button mButtonServiceTime;
    private CheckBox mCheckBoxReminderEmail;
    private CheckBox mCheckBoxReminderSMS;
    private Button mButtonReminderDate;
    private Button mButtonReminderTime;
    private Spinner mSpinnerProblemType;
    private EditText mEditSolution;
    private EditText mEditAddress;
    private SpinnerHelper mSpinnerCurrency;
    private EditText mEditAmount;
    private SpinnerHelper mSpinnerServiceBy;
    /**
     * Overwritten before each service-by request, so after submit it holds only the last
     * employee's value.
     */
    private String service_by_ID;
    private EditText mEditDetail;
    private EditText mEditRemark;
    private String service_by_UUID;
    /**
     * Holds one horizontal row per "Add More" click; addNewServiceRecord walks these rows at
     * submit time.
     */
    private LinearLayout checkBocContainer;
    /**
     * Service-by requests still awaiting a reply, or -1 when none was sent.
     */
    private int count = 0;
    private TextView mTextViewAddMore;

    // data
    private Calendar mCalendarServiceDate;
    /**
     * Reset to the current time each time the reminder date button is clicked, so an earlier
     * reminder choice is dropped.
     */
    private Calendar mCalendarReminderDate;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_service_record);

        // init data
        mCalendarServiceDate = Calendar.getInstance();
        mCalendarReminderDate = Calendar.getInstance();

        // Service Record
        // init Customer Spinner
        mSpinnerCustomer = (Spinner) findViewById(R.id.service_record_customer);
        // Items are added in contactList order, so a spinner position is also the matching
        // contactList index.
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                android.R.id.text1);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerCustomer.setAdapter(spinnerAdapter);
        for (int i = 0; i < contactList.size(); i++) {
            spinnerAdapter.add(contactList.get(i).getCustomer());
        }
        mSpinnerCustomer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Relies on the adapter and contactList sharing order; changing either list's
                // order alone would send the wrong customer.
                customer_UUID = contactList.get(i).getCustomer_uuid();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Case
        mSpinnerServiceCase = (Spinner) findViewById(R.id.service_record_case);
        // item
        mSpinnerItem = new SpinnerHelper(this,
                (Spinner) findViewById(R.id.service_record_item),
                ServerAction.PICK_ITEM);
        // description
        mEditDescription = (EditText) findViewById(R.id.service_record_description);
        // location
        mEditLocation = (EditText) findViewById(R.id.service_record_location);

        // Service Date
        mButtonServiceDate = (Button) findViewById(R.id.service_record_service_date);
        // Starts the dialog on the stored service date; a chosen date then chains straight into
        // the service time dialog in onDateSet.
        mButtonServiceDate.setOnClickListener(view -> {
            mButtonName = "Service Date";
            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(NewServiceRecordActivity.this,
                    mCalendarServiceDate.get(Calendar.YEAR), mCalendarServiceDate.get(Calendar.MONTH),
                    mCalendarServiceDate.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });
        // Shows the current date on the button before the user picks one, because
        // mCalendarServiceDate starts as Calendar.getInstance().
        updateDate(mButtonServiceDate, mCalendarServiceDate);
        // Service Time
        mButtonServiceTime = (Button) findViewById(R.id.service_record_service_time);
        // Opens at the stored hour and minute in 24-hour mode, and sets only the time part of the
        // service calendar.
        mButtonServiceTime.setOnClickListener(view -> {
            mButtonName = "Service Time";
            TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(NewServiceRecordActivity.this,
                    mCalendarServiceDate.get(Calendar.HOUR_OF_DAY), mCalendarServiceDate.get(Calendar.MINUTE),
                    true);
            timePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });

        // Reminder Date
        mButtonReminderDate = (Button) findViewById(R.id.service_record_reminder_date);
        mButtonReminderTime = (Button) findViewById(R.id.service_record_reminder_time);
        mButtonReminderDate.setOnClickListener(view -> {
            mCalendarReminderDate = Calendar.getInstance();
            mButtonName = "Reminder Date";
            DatePickerDialog  datePickerDialog = DatePickerDialog.newInstance(NewServiceRecordActivity.this,
                    mCalendarReminderDate.get(Calendar.YEAR), mCalendarReminderDate.get(Calendar.MONTH),
                    mCalendarReminderDate.get(Calendar.DAY_OF_MONTH));
            // Stops past days from being picked as a reminder date.
            datePickerDialog.setMinDate(Calendar.getInstance());
            datePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });
        // Reminder Time
        mButtonReminderTime.setOnClickListener(view -> {

            // Does nothing while the reminder date button has no text; updateDate fills that text
            // once a reminder date is set.
            if (mButtonReminderDate.getText().toString().isEmpty())
                return;

            mButtonName = "Reminder Time";
            TimePickerDialog timePickerDialog =  TimePickerDialog.newInstance(NewServiceRecordActivity.this,
                    mCalendarReminderDate.get(Calendar.HOUR_OF_DAY), mCalendarReminderDate.get(Calendar.MINUTE),
                    true);
            timePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });

        // status
        mSpinnerStatus = new SpinnerHelper(this,
                (Spinner) findViewById(R.id.service_record_status),
                ServerAction.PICK_SERVICE_RECORD_STATUS);
        // service by
        mSpinnerServiceBy = new SpinnerHelper(this,
                (Spinner) findViewById(R.id.service_record_service_by)
                , ServerAction.PICK_EMPLOYEE_SPINNER);

        // add more
        mTextViewAddMore =  (TextView) findViewById(R.id.service_record_add_more);
        // Underlines from index 2 to skip the two leading spaces, while bold covers the whole
        // string.
        SpannableString content = new SpannableString("  Add More");
        content.setSpan(new UnderlineSpan(), 2, "  Add More".length(), 0);
        content.setSpan(new StyleSpan(Typeface.BOLD), 0, "  Add More".length(), 0);
        mTextViewAddMore.setText(content);
        checkBocContainer = (LinearLayout) findViewById(R.id.checkbox_container);
        mTextViewAddMore.setOnClickListener(view -> {
            // serviceRecordEmployeeList is null until the PICK_EMPLOYEE_SPINNER reply arrives, so
            // clicks before then add nothing.
            if (serviceRecordEmployeeList == null)
                return;
            // extra employee spinner
            ArrayAdapter<String> spinnerAdapter1 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                    android.R.id.text1);
            spinnerAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // Its first entry is " -- Select -- ", so a new row starts on the placeholder, which
            // addNewServiceRecord skips.
            Spinner mSpinner = new Spinner(NewServiceRecordActivity.this);
            mSpinner.setAdapter(spinnerAdapter1);
            for (int i = 0; i < serviceRecordEmployeeList.size(); i++) {
                spinnerAdapter1.add(serviceRecordEmployeeList.get(i).getEmployee());
            }

            // row holding the spinner and its "Del" link
            LinearLayout ll = new LinearLayout(NewServiceRecordActivity.this);
            // Each row is added to the container.
            checkBocContainer.addView(ll);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            TextView mTextView = new TextView(NewServiceRecordActivity.this);
            SpannableString content1 = new SpannableString("Del");
            content1.setSpan(new UnderlineSpan(), 0, "Del".length(), 0);
            mTextView.setText(content1);
            ll.addView(mSpinner);
            ll.addView(mTextView);
            // Removes the spinner and link but leaves the empty row in the container; at submit,
            // getChildAt(0) then returns null and the row is skipped.
            mTextView.setOnClickListener(view1 -> {

                ll.removeView(mSpinner);
                ll.removeView(mTextView);
            });

        });

        // currency
        mSpinnerCurrency = new SpinnerHelper(this,
                (Spinner) findViewById(R.id.service_record_currency),
                ServerAction.PICK_CURRENCY);
        // amount
        mEditAmount = (EditText) findViewById(R.id.service_record_amount);

        // detail
        mEditDetail = (EditText) findViewById(R.id.service_record_detail);

        // remark
        mEditRemark = (EditText) findViewById(R.id.service_record_remark);

        // Add button
        mButtonAdd = (FloatingActionButton) findViewById(R.id.service_record_add);
        // Checks connectivity first, then validates, and sends requests only when both pass.
        mButtonAdd.setOnClickListener(view -> {
            if (!isConnected()) {
                Snackbar.make(view, "Please connect to the internet to proceed.", Snackbar.LENGTH_LONG).show();
                return;
            }

            // validate input field
            if (validateField())
                addNewServiceRecord();
        });

        // start action
        mServerActionHelper.getAction(ServerAction.PICK_EMPLOYEE);
        // Both requests run on load; their replies fill nameServiceByToIdMap and
        // serviceRecordEmployeeList in onActionComplete.
        mServerActionHelper.getAction(ServerAction.PICK_EMPLOYEE_SPINNER);
    }


    /**
     * Uses FormatHelper.DATE_DISPLAY for button text; the server gets SERVER_DATE_FORMAT instead.
     */
    private void updateDate(Button button, Calendar calendar) {
        button.setText(FormatHelper.DATE_DISPLAY.format(calendar.getTime()));
    }

    /**
     * Writes only the time part of the calendar to the button, for example 14:30 after a 14:30
     * pick, depending on TIME_DISPLAY.
     */
    private void updateTime(Button button, Calendar calendar) {
        button.setText(FormatHelper.TIME_DISPLAY.format(calendar.getTime()));
    }

    /**
     * Returns false and shows an alert for the first missing required field: description is
     * checked before customer, so only one alert shows at a time.
     */
    private boolean validateField() {
        // description
        if (TextUtils.isEmpty(mEditDescription.getText())) {
            new AlertDialog.Builder(this)
                    .setTitle("Description field is empty.")
                    .setPositiveButton(android.R.string.ok, null).show();
            return false;
        }

        // customer
        if (TextUtils.isEmpty(customer_UUID)){
            // TextUtils.isEmpty covers both null, when no customer selection ever fired, and an
            // empty uuid from contactList.
            new AlertDialog.Builder(this)
                    .setTitle("Customer field is empty.")
                    .setPositiveButton(android.R.string.ok, null).show();
            return false;
        }

        return true;
    }

    /**
     * Counts the device as connected whenever some active network exists, without checking that it
     * actually reaches the server.
     */
    private boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return (connectivityManager.getActiveNetworkInfo() != null);
    }

    /**
     * Sends the record, then the service-by requests for the main spinner and each extra row,
     * setting count so onActionComplete knows when every reply has arrived.
     */
    private void addNewServiceRecord() {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The record id is made here and passed to every service-by request below, so those links
        // point to this record before the server answers.
        String service_record_uuid =  UUID.randomUUID().toString();
        // Reminder date is sent as "" when its button has no text, otherwise in server format;
        // created date is now; admin id falls back to ""; a status name containing "Select" is
        // sent as "".
        mServerActionHelper.getAction(ServerAction.ADD_SERVICE_RECORD, service_record_uuid, customer_UUID,
                mSpinnerItem.getId(), mEditDescription.getText().toString(),
                mButtonReminderDate.getText().toString().isEmpty()?"":
                        FormatHelper.SERVER_DATE_FORMAT.format(mCalendarReminderDate.getTime()),
                "No", "No", "No", "No",
                "No", "No", "No", "No",
                mEditLocation.getText().toString(), mSpinnerStatus.getId(),
                mSpinnerCurrency.getId(), mEditAmount.getText().toString(),
                mEditDetail.getText().toString(), mEditRemark.getText().toString(),
                FormatHelper.SERVER_DATE_FORMAT.format(Calendar.getInstance().getTime()),
                FormatHelper.SERVER_DATE_FORMAT.format(mCalendarServiceDate.getTime()),
                sharedPref.getString(getString(R.string.saved_current_admin_id), ""),
                service_case_UUID, mSpinnerStatus.getName().contains("Select")?"":mSpinnerStatus.getName()
                    , "");

        //service by
        count = 0;
        // An empty id from the main service-by spinner means no employee was chosen there, which
        // sets count to -1.
        String service_record_service_by_uuid = mSpinnerServiceBy.getId();
        // Looks up by the displayed name, so two employees with the same name resolve to the same
        // map entry.
        service_by_ID = nameServiceByToIdMap.get(mSpinnerServiceBy.getName());
        service_by_UUID = nameServiceByToIdMap.get(mSpinnerServiceBy.getName() + "UUID");
        if (!service_record_service_by_uuid.isEmpty()) {
            // count counts service-by requests sent for this record; each reply counts it down.
            count++;
            mServerActionHelper.getAction(ServerAction.ADD_SERVICE_RECORD_SERVICE_BY,
                    service_record_service_by_uuid, service_record_uuid, service_by_ID,
                    service_by_UUID, sharedPref.getString(getString(R.string.saved_current_admin_id),
                            ""),
                    FormatHelper.SERVER_DATE_FORMAT.format(Calendar.getInstance().getTime()));

        } else
            count = -1;

        // "add more" service_record_service_by
        for (int i = 0; i < checkBocContainer.getChildCount(); i++) {
            // Every child is a row LinearLayout made by the Add More handler, so this cast holds.
            LinearLayout linearLayout=  (LinearLayout) checkBocContainer.getChildAt(i);

            Spinner spinner = (Spinner) linearLayout.getChildAt(0);
            // Skips rows emptied by "Del" (null spinner) and rows still on the " -- Select -- "
            // placeholder.
            if (null==spinner || spinner.getSelectedItem().toString().contains("Select"))
                continue;

            // Finds the list entry whose display name equals the selected text to get its
            // employee_uuid for the request.
            for (int j = 0;j< serviceRecordEmployeeList.size();j++) {
                if (serviceRecordEmployeeList.get(j).getEmployee().equals(spinner.getSelectedItem().toString())) {
                    // Lifts -1 to 0 before adding, so a first extra row after no main selection
                    // gives count 1, not 0; with one main request already sent, the first row
                    // makes it 2.
                    count = Math.max(count, 0) + 1;
                    service_by_ID = nameServiceByToIdMap.get(spinner.getSelectedItem().toString());
                    service_by_UUID = nameServiceByToIdMap.get(spinner.getSelectedItem().toString() + "UUID");

                    String employee_uuid= serviceRecordEmployeeList.get(j).getEmployee_uuid();

                    mServerActionHelper.getAction(ServerAction.ADD_SERVICE_RECORD_SERVICE_BY,
                            employee_uuid, service_record_uuid, service_by_ID,
                            service_by_UUID, sharedPref.getString(getString(R.string.saved_current_admin_id),
                                    ""),
                            FormatHelper.SERVER_DATE_FORMAT.format(Calendar.getInstance().getTime()));
                    // Stops at the first name match, so for duplicate names only the first entry's
                    // uuid is sent.
                    break;


                }
            }
        }

    }


    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // mButtonName is set by whichever button opened the dialog, which picks the calendar and
        // button to update.
        switch (mButtonName) {
            case "Service Date":
                mCalendarServiceDate.set(year, monthOfYear, dayOfMonth);
                updateDate(mButtonServiceDate, mCalendarServiceDate);

                // Switches the tag before chaining, so the next onTimeSet updates the service time
                // instead of re-handling a date.
                mButtonName = "Service Time";
                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(NewServiceRecordActivity.this,
                        mCalendarServiceDate.get(Calendar.HOUR_OF_DAY), mCalendarServiceDate.get(Calendar.MINUTE),
                        true);
                timePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
                break;
            case "Reminder Date":
                // Sets only year, month and day, so the hour and minute already in the calendar
                // are kept for the chained time dialog.
                mCalendarReminderDate.set(year, monthOfYear, dayOfMonth);
                updateDate(mButtonReminderDate, mCalendarReminderDate);

                // Same chaining as for service date: a chosen reminder date opens the reminder
                // time dialog right away.
                mButtonName = "Reminder Time";
                TimePickerDialog timePickerDialog1 = TimePickerDialog.newInstance(NewServiceRecordActivity.this,
                        mCalendarReminderDate.get(Calendar.HOUR_OF_DAY), mCalendarReminderDate.get(Calendar.MINUTE),
                        true);
                timePickerDialog1.show(getSupportFragmentManager(), "SessionDetailDatePicker");
                break;
        }
    }

    @Override
    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
        switch (mButtonName) {
            case "Service Time":
                // Keeps the date part and replaces hour and minute; the seconds argument is
                // ignored.
                mCalendarServiceDate.set(mCalendarServiceDate.get(Calendar.YEAR), mCalendarServiceDate.get(Calendar.MONTH),
                        mCalendarServiceDate.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
                updateTime(mButtonServiceTime, mCalendarServiceDate);
                break;
            case "Reminder Time":
                mCalendarReminderDate.set(mCalendarReminderDate.get(Calendar.YEAR), mCalendarReminderDate.get(Calendar.MONTH),
                        mCalendarReminderDate.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
                updateTime(mButtonReminderTime, mCalendarReminderDate);
                break;
        }
    }

    /**
     * Stays null until the PICK_EMPLOYEE_SPINNER reply; index 0 is always the " -- Select -- "
     * placeholder once filled.
     */
    private List<ServiceRecordEmployee> serviceRecordEmployeeList;
    /**
     * Pairs an employee's uuid with its display name for the extra "Add More" spinners.
     */
    private static class ServiceRecordEmployee {
        private final String employee_uuid;
        private final String employee;

        ServiceRecordEmployee(String employee_uuid, String employee) {
            this.employee_uuid = employee_uuid;
            this.employee = employee;
        }

        String getEmployee_uuid() {
            return employee_uuid;
        }

        String getEmployee() {
            return employee;
        }
    }

    @Override
    public void onActionComplete(ServerAction serverAction, String result, boolean isSuccess) {
        // Lets BaseActivity handle the reply first, then acts here on each action type.
        super.onActionComplete(serverAction, result, isSuccess);
        System.out.println("New Service Record Activity " + serverAction.name() + " Result: " + result);

        switch (serverAction) {
            case ADD_SERVICE_RECORD:
                // Success is judged only by the reply text containing "testSelect"; any other
                // reply is shown to the user as an error.
                if (result.contains("testSelect")) {
                    Toast.makeText(this, "New service record added", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Error: " + result, Toast.LENGTH_LONG).show();
                }

                // count is -1 only when no service-by request was sent, so no service-by
                // replies come. In that case a successful record reply alone closes the screen
                // and opens the list.
                if (count==-1 && result.contains("testSelect")) {
                    finish();
                    Intent intent = new Intent(this, ServiceRecordListActivity.class);
                    startActivity(intent);
                }
                break;
            case PICK_EMPLOYEE:
                // Each level-2 part is one employee; splitInputString then gives its fields, with
                // the name at index 1.
                String[] employees = FormatHelper.splitLevel2InputString(result);
                for (String employeeString : employees) {
                    String[] employeeData = FormatHelper.splitInputString(employeeString);
                    // Index 9 is stored under the plain name and index 2 under name plus "UUID",
                    // matching the two lookups in addNewServiceRecord.
                    nameServiceByToIdMap.put(employeeData[1], employeeData[9]);
                    nameServiceByToIdMap.put(employeeData[1] + "UUID", employeeData[2]);
                }
                break;
            case PICK_EMPLOYEE_SPINNER:
                // Replaced on each reply, so a repeated reply does not duplicate entries.
                serviceRecordEmployeeList = new ArrayList<>();
                String[] employeesSpinner = FormatHelper.splitLevel2InputString(result);
                // The placeholder has an empty uuid and a name containing "Select", which
                // addNewServiceRecord uses to skip unchosen rows.
                ServiceRecordEmployee serviceRecordEmployee = new ServiceRecordEmployee("", " -- Select -- ");
                serviceRecordEmployeeList.add(serviceRecordEmployee);
                for (String employeeString : employeesSpinner) {
                    String[] employeeData = FormatHelper.splitInputString(employeeString);
                    // Here index 9 becomes the employee uuid and index 1 the name, unlike the
                    // index 2 value stored by PICK_EMPLOYEE.
                    serviceRecordEmployee = new ServiceRecordEmployee(employeeData[9], employeeData[1]);
                    serviceRecordEmployeeList.add(serviceRecordEmployee);
                }
                break;
            // Builds the case list with the placeholder first, then one entry per case in reply
            // order; field 1 is the name and field 0 the id.
            case PICK_SERVICE_CASE_2:
                // Split service case to get id and name field
                namesServiceCase = new String[1];
                namesServiceCase[0]= " -- Case -- ";
                nameServiceCaseToIdMap.put(" -- Case -- ", "");

                // With an empty reply the spinner holds only the placeholder, so service_case_UUID
                // stays "".
                if (!TextUtils.isEmpty(result)) {
                    String[] servicecases = FormatHelper.splitLevel2InputString(result);
                    // One slot more than the case count to keep the placeholder at index 0; two
                    // cases give an array of 3.
                    namesServiceCase = new String[servicecases.length + 1];
                    namesServiceCase[0] = " -- Case -- ";
                    nameServiceCaseToIdMap.put(" -- Case -- ", "");

                    for (int i = 0; i < servicecases.length; i++) {
                        String caseString = servicecases[i];
                        String[] caseData = FormatHelper.splitInputString(caseString);
                        nameServiceCaseToIdMap.put(caseData[1], caseData[0]);


                        namesServiceCase[i + 1] = caseData[1];
                    }
                }
                // init spinner and put data in
                ArrayAdapter<String> spinnerAdapter1 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                        android.R.id.text1);
                spinnerAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mSpinnerServiceCase.setAdapter(spinnerAdapter1);
                for (String name : namesServiceCase)
                    spinnerAdapter1.add(name);

                mSpinnerServiceCase.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // The containsKey check means any name missing from the map leaves the
                        // previous case id in place.
                        if (nameServiceCaseToIdMap.containsKey(mSpinnerServiceCase.getSelectedItem().toString())) {
                            service_case_UUID = nameServiceCaseToIdMap.get(mSpinnerServiceCase.getSelectedItem().toString());
                            System.out.println("service case = " + service_case_UUID);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
                break;
            // Each reply counts down by one whether it succeeded or not; a chained decrement
            // reaching 0 closes the screen.
            case ADD_SERVICE_RECORD_SERVICE_BY:
                System.out.println("New Service Record Activity serviceBy " + serverAction.name() + " Result: " + result);

                // Closes the screen when the reply to the last outstanding service-by request
                // arrives.
                if (--count == 0) {
                    // Closes this activity before opening the list, so going back from the list
                    // does not return to this form.
                    finish();
                    Intent intent = new Intent(this, ServiceRecordListActivity.class);
                    startActivity(intent);
                }
                break;
        }
    }
}
