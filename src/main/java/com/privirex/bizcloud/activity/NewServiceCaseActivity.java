/*
 * Collects the fields of a new service case on one screen and sends them to the server as a single
 * ADD_SERVICE_CASE request. Each date or time button opens a date or time picker whose result
 * comes back to this activity's onDateSet or onTimeSet. The mButtonName string, set just before a
 * picker opens, decides which calendar and label that result updates. Picking a start date or a
 * reminder date leads straight into the matching time picker. The add button checks connectivity,
 * then validateField, then builds the request in addNewServiceCase, and onActionComplete closes
 * the screen once the server reports a successful insert.
 */
package com.privirex.bizcloud.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.BaseActivity;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * Acting as both picker listeners lets every dialog report to the same two callbacks, which is why
 * mButtonName has to be set before each dialog is shown.
 */
public class NewServiceCaseActivity extends BaseActivity
        implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    //UI Components
    private EditText mEditSubject;
    private Button mButtonServiceCaseDate;
    private Button mButtonStartDate;
    private Button mButtonStartTime;
    private Button mButtonEndDate;
    private Button mButtonEndTime;
    private Button mButtonDueDate;
    private Spinner mSpinnerCustomer;
    private EditText mEditMileage;
    private EditText mEditDescription;
    private EditText mEditLocation;
    private EditText mEditTransport;
    private Spinner mSpinnerStatus;
    private Spinner mSpinnerPriority;
    private Button mButtonReminderDate1;
    private Button mButtonReminderTime1;
    private Button mButtonReminderDate2;
    private Button mButtonReminderTime2;
    private Button mButtonReminderDate3;
    private Button mButtonReminderTime3;
    private CheckBox mCheckBoxReminderEmail;
    private CheckBox mCheckBoxReminderSMS;
    private FloatingActionButton mButtonAdd;

    //Data
    private Calendar mCalendarServiceCaseDate;
    /**
     * Start and end each keep date and time in one calendar: the date picker sets year, month and
     * day, and the time picker later sets hour and minute on the same object.
     */
    private Calendar mCalendarStartDate;
    private Calendar mCalendarEndDate;
    private Calendar mCalendarDueDate;

    /**
     * Reminder calendars stay null until their date button is first opened, so a reminder's
     * calendar exists only after that button has run once; onDateSet and onTimeSet depend on it
     * being there.
     */
    private Calendar mCalendarReminderDate1;
    private Calendar mCalendarReminderDate2;
    private Calendar mCalendarReminderDate3;

    /**
     * Filled from the customer spinner's selection; an empty string is sent if no selection event
     * ever arrives.
     */
    private String customer_UUID = "";

    // Tells the shared picker callbacks which field is being edited
    private String mButtonName;

    /**
     * Calendars are created before any view wiring because the click handlers and the first
     * updateDate calls read them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_service_case);

        // Each calendar starts at the current moment, so service case date, start, end and due
        // carry the screen's creation time until the user picks something else.
        mCalendarServiceCaseDate = Calendar.getInstance();
        mCalendarStartDate = Calendar.getInstance();
        mCalendarEndDate = Calendar.getInstance();
        mCalendarDueDate = Calendar.getInstance();

        mEditSubject = findViewById(R.id.service_case_subject);
        mButtonServiceCaseDate = findViewById(R.id.service_case_date);
        // The picker opens on the calendar's current day and has no minimum or maximum, so past
        // days can be chosen here, unlike the start date.
        mButtonServiceCaseDate.setOnClickListener(v -> {
            mButtonName = "Service Case Date";

            DatePickerDialog dpd = DatePickerDialog.newInstance(
                    NewServiceCaseActivity.this, mCalendarServiceCaseDate.get(Calendar.YEAR), mCalendarServiceCaseDate.get(Calendar.MONTH), mCalendarServiceCaseDate.get(Calendar.DAY_OF_MONTH));
            dpd.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });
        // Only the service case date and start date labels are filled at creation. End, due and
        // reminder labels stay empty, and other handlers test that empty text to tell whether a
        // value was picked.
        updateDate(mButtonServiceCaseDate, mCalendarServiceCaseDate);

        mButtonStartDate = findViewById(R.id.service_case_start_date);
        mButtonStartTime = findViewById(R.id.service_case_start_time);
        // Choosing a start date goes on to the start time picker through onDateSet.
        mButtonStartDate.setOnClickListener(v -> {
            mButtonName = "Start Date";

            DatePickerDialog dpd = DatePickerDialog.newInstance(
                    NewServiceCaseActivity.this, mCalendarStartDate.get(Calendar.YEAR), mCalendarStartDate.get(Calendar.MONTH), mCalendarStartDate.get(Calendar.DAY_OF_MONTH));
            // A fresh calendar as the minimum keeps the start date from being earlier than today.
            dpd.setMinDate(Calendar.getInstance());
            dpd.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });
        updateDate(mButtonStartDate, mCalendarStartDate);

        mButtonStartTime = findViewById(R.id.service_case_start_time);
        // Lets the start time be changed on its own, without picking the date again.
        mButtonStartTime.setOnClickListener(v -> {
            mButtonName = "Start Time";

            TimePickerDialog tpd = TimePickerDialog.newInstance(
                    NewServiceCaseActivity.this, mCalendarStartDate.get(Calendar.HOUR_OF_DAY), mCalendarStartDate.get(Calendar.MINUTE), true);
            tpd.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });

        mButtonEndDate = findViewById(R.id.service_case_end_date);
        mButtonEndTime = findViewById(R.id.service_case_end_time);
        mButtonEndDate.setOnClickListener(v -> {
            mButtonName = "End Date";

            DatePickerDialog dpd = DatePickerDialog.newInstance(
                    NewServiceCaseActivity.this, mCalendarEndDate.get(Calendar.YEAR), mCalendarEndDate.get(Calendar.MONTH), mCalendarEndDate.get(Calendar.DAY_OF_MONTH));
            // The end date cannot fall on a day before the start date. The order of the hours
            // within a day is checked later by validateField.
            dpd.setMinDate(mCalendarStartDate);
            dpd.show(getSupportFragmentManager(), "SessionDetailDatePicker");

            // Setting this listener replaces the activity as the dialog's date callback, so the
            // chosen end date is written here and no end-time picker follows; the end time is set
            // through its own button.
            dpd.setOnDateSetListener((view, year, monthOfYear, dayOfMonth) -> {
                mCalendarEndDate.set(year, monthOfYear, dayOfMonth);
                updateDate(mButtonEndDate, mCalendarEndDate);
            });
        });
        mButtonEndTime = findViewById(R.id.service_case_end_time);
        mButtonEndTime.setOnClickListener(v -> {
            // An empty end-date label means no end date was chosen yet, so the tap does nothing
            // and no time picker is offered.
            if (mButtonEndDate.getText().toString().isEmpty()) {
                return;
            }
            mButtonName = "End Time";

            TimePickerDialog tpd = TimePickerDialog.newInstance(
                    NewServiceCaseActivity.this, mCalendarEndDate.get(Calendar.HOUR_OF_DAY), mCalendarEndDate.get(Calendar.MINUTE), true);
            tpd.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });

        mButtonDueDate = findViewById(R.id.service_case_due_date);
        // The due date has no minimum, and its calendar becomes the upper bound for all three
        // reminder date pickers.
        mButtonDueDate.setOnClickListener(v -> {
            mButtonName = "Due Date";

            DatePickerDialog dpd = DatePickerDialog.newInstance(
                    NewServiceCaseActivity.this, mCalendarDueDate.get(Calendar.YEAR), mCalendarDueDate.get(Calendar.MONTH), mCalendarDueDate.get(Calendar.DAY_OF_MONTH));
            dpd.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });

        // Customer spinner
        mSpinnerCustomer = findViewById(R.id.service_case_customer);
        // Items are added in contactList order, so a spinner position is also an index into
        // contactList, which the selection listener relies on.
        ArrayAdapter<String> customerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, android.R.id.text1);
        customerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerCustomer.setAdapter(customerAdapter);
        for (int i = 0; i < contactList.size(); i++) {
            customerAdapter.add(contactList.get(i).getCustomer());
        }
        mSpinnerCustomer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight back to contactList; changing the order of the
                // adapter's items without changing the list would attach the wrong customer.
                customer_UUID = contactList.get(position).getCustomer_uuid();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mEditMileage = findViewById(R.id.service_case_mileage);
        mEditDescription = findViewById(R.id.service_case_description);
        mEditLocation = findViewById(R.id.service_case_location);
        mEditTransport = findViewById(R.id.service_case_transport);

        mSpinnerStatus = findViewById(R.id.service_case_status);
        mSpinnerPriority = findViewById(R.id.service_case_priority);
        mButtonReminderDate1 = findViewById(R.id.service_case_reminder_date_1);
        mButtonReminderTime1 = findViewById(R.id.service_case_reminder_time_1);
        mButtonReminderDate1.setOnClickListener(v -> {
            // A reminder must fall on or before the due date, so the due date has to be picked
            // first. Otherwise an alert explains this and the picker is not opened.
            if (mButtonDueDate.getText().toString().isEmpty()) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle("Please input for Due Date first.")
                        .setPositiveButton(android.R.string.ok, null)
                        .show();

                return;
            }

            // A calendar set to now is created only the first time, so reopening the picker
            // starts from the last choice.
            if (mCalendarReminderDate1 == null) mCalendarReminderDate1 = Calendar.getInstance();

            mButtonName = "Reminder Date 1";

            DatePickerDialog dpd = DatePickerDialog.newInstance(
                    NewServiceCaseActivity.this, mCalendarReminderDate1.get(Calendar.YEAR), mCalendarReminderDate1.get(Calendar.MONTH), mCalendarReminderDate1.get(Calendar.DAY_OF_MONTH));
            // Reminder days range from today up to the due date. For example, with the due date
            // three days ahead, only today and the next three days can be chosen.
            dpd.setMinDate(Calendar.getInstance());
            dpd.setMaxDate(mCalendarDueDate);
            dpd.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });
        mButtonReminderTime1.setOnClickListener(v -> {
            // No time is offered until reminder 1 has a date, which also ensures that its calendar
            // has been created.
            if (mButtonReminderDate1.getText().toString().isEmpty()) {
                return;
            }

            mButtonName = "Reminder Time 1";

            TimePickerDialog tpd = TimePickerDialog.newInstance(
                    NewServiceCaseActivity.this, mCalendarReminderDate1.get(Calendar.HOUR_OF_DAY), mCalendarReminderDate1.get(Calendar.MINUTE), true);
            tpd.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });
        mButtonReminderDate2 = findViewById(R.id.service_case_reminder_date_2);
        mButtonReminderDate2.setOnClickListener(v -> {
            // Reminders are filled in order, so reminder 2 waits until reminder 1 has a date.
            if (mButtonReminderDate1.getText().toString().isEmpty()) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle("Please input for Reminder Date 1 first.")
                        .setPositiveButton(android.R.string.ok, null)
                        .show();

                return;
            }

            // Created only on the first opening, as for reminder 1, so reopening the picker starts
            // from the previous choice.
            if (mCalendarReminderDate2 == null) mCalendarReminderDate2 = Calendar.getInstance();

            mButtonName = "Reminder Date 2";

            DatePickerDialog dpd = DatePickerDialog.newInstance(
                    NewServiceCaseActivity.this, mCalendarReminderDate2.get(Calendar.YEAR), mCalendarReminderDate2.get(Calendar.MONTH), mCalendarReminderDate2.get(Calendar.DAY_OF_MONTH));
            dpd.setMinDate(Calendar.getInstance());
            dpd.setMaxDate(mCalendarDueDate);
            dpd.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });
        mButtonReminderTime2 = findViewById(R.id.service_case_reminder_time_2);
        // Tied to the reminder 2 date label; the tap is ignored while no date is set.
        mButtonReminderTime2.setOnClickListener(v -> {
            if (mButtonReminderDate2.getText().toString().isEmpty()) {
                return;
            }

            mButtonName = "Reminder Time 2";

            TimePickerDialog tpd = TimePickerDialog.newInstance(
                    NewServiceCaseActivity.this, mCalendarReminderDate2.get(Calendar.HOUR_OF_DAY), mCalendarReminderDate2.get(Calendar.MINUTE), true);
            tpd.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });
        mButtonReminderDate3 = findViewById(R.id.service_case_reminder_date_3);
        // Reminder 3 needs both earlier reminders. They are checked in order, so the alert names
        // the first one that is missing.
        mButtonReminderDate3.setOnClickListener(v -> {
            if (mButtonReminderDate1.getText().toString().isEmpty()) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle("Please input for Reminder Date 1 first.")
                        .setPositiveButton(android.R.string.ok, null)
                        .show();

                return;
            }

            if (mButtonReminderDate2.getText().toString().isEmpty()) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle("Please input for Reminder Date 2 first.")
                        .setPositiveButton(android.R.string.ok, null)
                        .show();

                return;
            }

            if (mCalendarReminderDate3 == null) mCalendarReminderDate3 = Calendar.getInstance();

            mButtonName = "Reminder Date 3";

            DatePickerDialog dpd = DatePickerDialog.newInstance(
                    NewServiceCaseActivity.this, mCalendarReminderDate3.get(Calendar.YEAR), mCalendarReminderDate3.get(Calendar.MONTH), mCalendarReminderDate3.get(Calendar.DAY_OF_MONTH));
            dpd.setMinDate(Calendar.getInstance());
            dpd.setMaxDate(mCalendarDueDate);
            dpd.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });
        mButtonReminderTime3 = findViewById(R.id.service_case_reminder_time_3);
        // Ignored until reminder 3 has a date, which also means its calendar exists.
        mButtonReminderTime3.setOnClickListener(v -> {
            if (mButtonReminderDate3.getText().toString().isEmpty()) {
                return;
            }

            mButtonName = "Reminder Time 3";

            TimePickerDialog tpd = TimePickerDialog.newInstance(
                    NewServiceCaseActivity.this, mCalendarReminderDate3.get(Calendar.HOUR_OF_DAY), mCalendarReminderDate3.get(Calendar.MINUTE), true);
            tpd.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });

        mButtonAdd = findViewById(R.id.service_case_add);
        mButtonAdd.setOnClickListener(v -> {
            // The connectivity check runs before validation, so a user without a network sees only
            // the snackbar and no field alerts.
            if (!isConnected()) {
                Snackbar.make(v, "Please connect to the internet to proceed.", Snackbar.LENGTH_LONG).show();
                return;
            }

            // validateField shows an alert dialog for any invalid input
            if (!validateField()) {
                // Nothing is sent when a field fails, and the user stays on the form with the
                // alert shown.
                return;
            }

            // The server's reply to this request is handled later in onActionComplete.
            addNewServiceCase();
        });
    }

    /**
     * Shows only the date part, in the shared display format. The calendar's hour and minute are
     * kept but not shown on this button.
     */
    private void updateDate(Button button, Calendar calendar) {
        button.setText(FormatHelper.DATE_DISPLAY.format(calendar.getTime()));
    }

    /**
     * Time counterpart of updateDate. The date and time buttons of one field read the same
     * calendar, and each shows its own part of it.
     */
    private void updateTime(Button button, Calendar calendar) {
        button.setText(FormatHelper.TIME_DISPLAY.format(calendar.getTime()));
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so at most one alert appears per
     * tap. Returns true only when both checks pass.
     */
    private boolean validateField() {
        // Check that Start is not after End
        Date start = mCalendarStartDate.getTime();
        // Example: start today at 14:30 and end today at 09:00 makes start.after(end) true, so the
        // alert shows and false is returned.
        Date end = mCalendarEndDate.getTime();

        // Full timestamps are compared, time included. Equal start and end pass: for example 10:00
        // to 10:00 on the same day is accepted.
        // An end date that was never picked is not compared.
        if (!mButtonEndDate.getText().toString().isEmpty() && start.after(end)) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Start Date should be before End Date.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();

            return false;
        }

        // Check Subject field is empty
        if (TextUtils.isEmpty(mEditSubject.getText())) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Subject field is empty.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();

            return false;
        }

        // Only the start/end order and the subject are checked; due date, mileage, description and
        // the other fields may be left empty.
        return true;
    }

    /**
     * Counts the device as connected whenever an active network is reported; getActiveNetworkInfo
     * returns null when there is no default network.
     */
    private boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

        return (activeNetInfo != null);
    }

    private void addNewServiceCase() {
        // The default shared preferences supply the current admin id, and an empty string is sent
        // if none was saved.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // A new random UUID identifies the case, so every tap that gets this far creates a
        // separate case on the server.
        String service_case_uuid = UUID.randomUUID().toString();
        // Arguments are positional, so their order carries their meaning. The service case date
        // uses the input date format, while every other timestamp uses the server format. Start,
        // end and due are always sent, and if never picked they carry the moment the screen was
        // created. Each reminder is sent as a timestamp plus a flag: its formatted calendar and
        // "1" when its label has text, or an empty string and "0" when it does not.
        mServerActionHelper.getAction(ServerActionHelper.ServerAction.ADD_SERVICE_CASE,
                customer_UUID /*customer*/, service_case_uuid, "TASK-000002", mEditSubject.getText().toString(), mEditDescription.getText().toString(), mEditMileage.getText().toString(),
                FormatHelper.INPUT_DATE_FORMAT.format(mCalendarServiceCaseDate.getTime()),
                FormatHelper.SERVER_DATE_FORMAT.format(mCalendarStartDate.getTime()),
                FormatHelper.SERVER_DATE_FORMAT.format(mCalendarEndDate.getTime()),
                FormatHelper.SERVER_DATE_FORMAT.format(mCalendarDueDate.getTime()),
                sharedPref.getString(getString(R.string.saved_current_admin_id), ""),
                FormatHelper.SERVER_DATE_FORMAT.format(Calendar.getInstance().getTime()),
                mSpinnerPriority.getSelectedItem().toString(),
                mSpinnerStatus.getSelectedItem().toString(),
                mButtonReminderDate1.getText().toString().isEmpty() ? "" : FormatHelper.SERVER_DATE_FORMAT.format(mCalendarReminderDate1.getTime()),
                mButtonReminderDate1.getText().toString().isEmpty() ? "0" : "1",
                mButtonReminderDate2.getText().toString().isEmpty() ? "" : FormatHelper.SERVER_DATE_FORMAT.format(mCalendarReminderDate2.getTime()),
                mButtonReminderDate2.getText().toString().isEmpty() ? "0" : "1",
                mButtonReminderDate3.getText().toString().isEmpty() ? "" : FormatHelper.SERVER_DATE_FORMAT.format(mCalendarReminderDate3.getTime()),
                mButtonReminderDate3.getText().toString().isEmpty() ? "0" : "1",
                mEditLocation.getText().toString(), mEditTransport.getText().toString());
    }

    /**
     * Sends a picked date, by mButtonName, to the calendar it belongs to. set(year, month, day)
     * leaves the calendar's hour and minute as they were, so a time chosen earlier survives a
     * later change of date.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        switch (mButtonName) {
            case "Service Case Date":
                mCalendarServiceCaseDate.set(year, monthOfYear, dayOfMonth);
                updateDate(mButtonServiceCaseDate, mCalendarServiceCaseDate);
                break;
            case "Start Date":
                mCalendarStartDate.set(year, monthOfYear, dayOfMonth);
                updateDate(mButtonStartDate, mCalendarStartDate);

                // mButtonName is switched before the time picker opens, so that onTimeSet matches
                // the Start Time case and writes the hour and minute to the start calendar.
                mButtonName = "Start Time";
                TimePickerDialog tpd = TimePickerDialog.newInstance(
                        NewServiceCaseActivity.this, mCalendarStartDate.get(Calendar.HOUR_OF_DAY), mCalendarStartDate.get(Calendar.MINUTE), true);
                tpd.show(getSupportFragmentManager(), "SessionDetailDatePicker");
                break;
            case "End Date":
                mCalendarEndDate.set(year, monthOfYear, dayOfMonth);
                updateDate(mButtonEndDate, mCalendarEndDate);

                mButtonName = "End Time";
                TimePickerDialog tpdEnd = TimePickerDialog.newInstance(
                        NewServiceCaseActivity.this, mCalendarEndDate.get(Calendar.HOUR_OF_DAY), mCalendarEndDate.get(Calendar.MINUTE), true);
                tpdEnd.show(getSupportFragmentManager(), "SessionDetailDatePicker");
                break;
            // No time picker follows the due date, so its calendar keeps the hour and minute it
            // had when the screen was created.
            case "Due Date":
                mCalendarDueDate.set(year, monthOfYear, dayOfMonth);
                updateDate(mButtonDueDate, mCalendarDueDate);
                break;
            // This case is reached only after the reminder 1 date button created the calendar, so
            // the calendar is not null here; the same holds for reminders 2 and 3.
            case "Reminder Date 1":
                mCalendarReminderDate1.set(year, monthOfYear, dayOfMonth);
                updateDate(mButtonReminderDate1, mCalendarReminderDate1);

                mButtonName = "Reminder Time 1";
                TimePickerDialog tpdRemind1 = TimePickerDialog.newInstance(
                        NewServiceCaseActivity.this, mCalendarReminderDate1.get(Calendar.HOUR_OF_DAY), mCalendarReminderDate1.get(Calendar.MINUTE), true);
                tpdRemind1.show(getSupportFragmentManager(), "SessionDetailDatePicker");
                break;
            case "Reminder Date 2":
                mCalendarReminderDate2.set(year, monthOfYear, dayOfMonth);
                updateDate(mButtonReminderDate2, mCalendarReminderDate2);

                mButtonName = "Reminder Time 2";
                TimePickerDialog tpdRemind2 = TimePickerDialog.newInstance(
                        NewServiceCaseActivity.this, mCalendarReminderDate2.get(Calendar.HOUR_OF_DAY), mCalendarReminderDate2.get(Calendar.MINUTE), true);
                tpdRemind2.show(getSupportFragmentManager(), "SessionDetailDatePicker");
                break;
            case "Reminder Date 3":
                mCalendarReminderDate3.set(year, monthOfYear, dayOfMonth);
                updateDate(mButtonReminderDate3, mCalendarReminderDate3);

                mButtonName = "Reminder Time 3";
                TimePickerDialog tpdRemind3 = TimePickerDialog.newInstance(
                        NewServiceCaseActivity.this, mCalendarReminderDate3.get(Calendar.HOUR_OF_DAY), mCalendarReminderDate3.get(Calendar.MINUTE), true);
                tpdRemind3.show(getSupportFragmentManager(), "SessionDetailDatePicker");
                break;
        }
    }

    /**
     * Rebuilds the calendar with its own year, month and day plus the picked hour and minute. The
     * seconds argument is ignored, and the calendar's seconds stay as they were. For example, a
     * start calendar at 08:05 with 13:45 picked becomes the same day at 13:45.
     */
    @Override
    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
        switch (mButtonName) {
            case "Start Time":
                mCalendarStartDate.set(mCalendarStartDate.get(Calendar.YEAR), mCalendarStartDate.get(Calendar.MONTH), mCalendarStartDate.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
                updateTime(mButtonStartTime, mCalendarStartDate);
                break;
            case "End Time":
                mCalendarEndDate.set(mCalendarEndDate.get(Calendar.YEAR), mCalendarEndDate.get(Calendar.MONTH), mCalendarEndDate.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
                updateTime(mButtonEndTime, mCalendarEndDate);
                break;
            // Reminder times reach here only after their date label has text, which the time
            // button checks before opening the picker.
            case "Reminder Time 1":
                mCalendarReminderDate1.set(mCalendarReminderDate1.get(Calendar.YEAR), mCalendarReminderDate1.get(Calendar.MONTH), mCalendarReminderDate1.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
                updateTime(mButtonReminderTime1, mCalendarReminderDate1);
                break;
            case "Reminder Time 2":
                mCalendarReminderDate2.set(mCalendarReminderDate2.get(Calendar.YEAR), mCalendarReminderDate2.get(Calendar.MONTH), mCalendarReminderDate2.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
                updateTime(mButtonReminderTime2, mCalendarReminderDate2);
                break;
            case "Reminder Time 3":
                mCalendarReminderDate3.set(mCalendarReminderDate3.get(Calendar.YEAR), mCalendarReminderDate3.get(Calendar.MONTH), mCalendarReminderDate3.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
                updateTime(mButtonReminderTime3, mCalendarReminderDate3);
                break;
        }
    }

    /**
     * Called with the result of a server action. The base class handling runs first, and only
     * ADD_SERVICE_CASE is acted on here.
     */
    @Override
    public void onActionComplete(ServerActionHelper.ServerAction serverAction, String result, boolean success) {
        super.onActionComplete(serverAction, result, success);

        // Logs every result to standard output, whatever the action.
        System.out.println("New Service Case Activity " + serverAction.name() + " Result: " + result);

        switch (serverAction) {
            case ADD_SERVICE_CASE:
                // A reply that contains "INSERT INTO" is taken as success, and any other text is
                // shown to the user as the error.
                if (result.contains("INSERT INTO")) {
                    Toast.makeText(this, "New service case added", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Error: " + result, Toast.LENGTH_LONG).show();
                    // Breaking here skips finish, so after a failure the form and its entries stay
                    // on screen for another try.
                    break;
                }

                // The activity closes and opens the list only after a successful insert.
                finish();
                // The list is started after finish has been called, so going back from the list
                // does not return to this form.
                Intent i = new Intent(this, ServiceCaseListActivity.class);
                startActivity(i);

                break;
        }
    }
}
