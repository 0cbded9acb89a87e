/*
 * Collects the fields of a new case through a form and submits them to the server as an ADD_CASE
 * action. onCreate binds the widgets, seeds six Calendar fields with the current instant, and
 * requests a case number and the case types. Both replies arrive in onActionComplete, which fills
 * the case number field and the case type spinner. Each date or time button stores a label in
 * mButtonName before opening a picker, and the shared onDateSet and onTimeSet callbacks switch on
 * that label to choose which Calendar and button to update. The add button checks connectivity,
 * then validateField, then calls addNewCase. A success reply closes the form and opens
 * CaseListActivity.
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Acts as the listener for every date and time picker it opens, so every pick lands in onDateSet
 * or onTimeSet, and mButtonName tells the pickers apart.
 */
public class NewCaseActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    private EditText mEditCaseNumber, mEditSubject, mEditDescription, mEditFilePath, mEditFilePath2, mEditFilePath3, mEditFilePath4, mEditFilePath5, mEditResolution;

    private Button mButtonCaseDate, mButtonAppointmentDate, mButtonAppointmentTime,
            mButtonCompletionDate, mButtonCompletionTime, mButtonReminderDate1,
            mButtonReminderTime1, mButtonReminderDate2, mButtonReminderTime2, mButtonReminderDate3, mButtonReminderTime3;

    private Spinner mSpinnerCustomer, mSpinnerCaseType, mSpinnerPriority, mSpinnerStatus;

    private FloatingActionButton mButtonAdd;

    /**
     * Each Calendar holds both the date and the time for one pair of buttons: date picks change
     * only year, month and day, and time picks change only hour and minute. All start at the
     * instant onCreate runs, so an untouched field is sent as that instant.
     */
    private Calendar mCalendarCaseDate, mCalendarAppointmentDate, mCalendarCompletionDate, mCalendarReminderDate1, mCalendarReminderDate2, mCalendarReminderDate3;

    /**
     * Label of the picker opened last. It must equal one of the case strings in onDateSet or
     * onTimeSet exactly, otherwise the switch matches nothing and the pick has no effect.
     */
    private String mButtonName;

    /**
     * Stays null until the ACTIVITY_CASE_TYPE reply arrives. Its indices line up with the case
     * type spinner positions because both are filled from it in the same order.
     */
    private List<CaseType> CaseTypeList;

    /**
     * Empty until a customer spinner item is selected. validateField rejects an empty customer,
     * while an empty case type UUID is sent as it is.
     */
    private String customer_UUID = "";
    private String case_type_UUID = "";

    /**
     * Pairs a case type UUID with its display name. The constructor takes the UUID first, the
     * reverse of the field order.
     */
    private static class CaseType {
        private final String CaseTypeName;
        private final String CaseTypeUUID;

        CaseType(String caseTypeUUID, String caseTypeName) {
            this.CaseTypeName = caseTypeName;
            this.CaseTypeUUID = caseTypeUUID;
        }

        String getCaseTypeUUID() {
            return CaseTypeUUID;
        }

        String getCaseTypeName() {
            return CaseTypeName;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_case);

        // The calendars are created before any listener is bound, since the button handlers and
        // validateField read them.
        mCalendarCaseDate = Calendar.getInstance();
        mCalendarAppointmentDate = Calendar.getInstance();
        mCalendarCompletionDate = Calendar.getInstance();
        mCalendarReminderDate1 = Calendar.getInstance();
        mCalendarReminderDate2 = Calendar.getInstance();
        mCalendarReminderDate3 = Calendar.getInstance();

        mEditCaseNumber = findViewById(R.id.case_number);
        mEditSubject = findViewById(R.id.case_subject);

        mSpinnerCustomer = findViewById(R.id.case_customer);
        // Items are appended in contactList order, so a spinner position is also an index into
        // contactList, which the listener below relies on.
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                android.R.id.text1);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSpinnerCustomer.setAdapter(spinnerAdapter);

        for (int i = 0; i < contactList.size(); i++) {
            spinnerAdapter.add(contactList.get(i).getCustomer());
        }

        mSpinnerCustomer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only an actual selection writes customer_UUID; nothing else in this class sets
                // it.
                customer_UUID = contactList.get(position).getCustomer_uuid();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mButtonCaseDate = findViewById(R.id.case_date);
        mButtonCaseDate.setOnClickListener(view -> {
            // The label is set before the dialog opens because onDateSet reads it when the pick
            // returns.
            mButtonName = "Case Date";
            // The picker is seeded from the calendar's current value, so reopening it shows the
            // last choice.
            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(NewCaseActivity.this,
                    mCalendarCaseDate.get(Calendar.YEAR),
                    mCalendarCaseDate.get(Calendar.MONTH),
                    mCalendarCaseDate.get(Calendar.DATE));
            datePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });
        // Case date and appointment date show their starting date right away; the other date
        // buttons get text only from onDateSet.
        updateDate(mButtonCaseDate, mCalendarCaseDate);

        mButtonAppointmentDate = findViewById(R.id.case_appointment_date);
        mButtonAppointmentDate.setOnClickListener(view -> {
            mButtonName = "Appointment Date";
            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(NewCaseActivity.this,
                    mCalendarAppointmentDate.get(Calendar.YEAR),
                    mCalendarAppointmentDate.get(Calendar.MONTH),
                    mCalendarAppointmentDate.get(Calendar.DATE));
            // Appointment dates before today cannot be picked.
            datePickerDialog.setMinDate(Calendar.getInstance());
            datePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });
        updateDate(mButtonAppointmentDate, mCalendarAppointmentDate);

        mButtonAppointmentTime = findViewById(R.id.case_appointment_time);
        mButtonAppointmentTime.setOnClickListener(view -> {
            mButtonName = "Appointment Time";
            // The appointment time edits the same calendar as the appointment date, so the date
            // and the time combine into one value. The last argument selects 24-hour mode.
            TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(NewCaseActivity.this,
                    mCalendarAppointmentDate.get(Calendar.HOUR_OF_DAY),
                    mCalendarAppointmentDate.get(Calendar.MINUTE),
                    true);
            timePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });

        mButtonCompletionDate = findViewById(R.id.case_completion_date);
        mButtonCompletionDate.setOnClickListener(view -> {
            mButtonName = "Completion Date";
            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(NewCaseActivity.this,
                    mCalendarCompletionDate.get(Calendar.YEAR),
                    mCalendarCompletionDate.get(Calendar.MONTH),
                    mCalendarCompletionDate.get(Calendar.DATE));
            // The lower bound is the appointment calendar as it stands when the button is tapped,
            // so the appointment should be set first. validateField still rechecks the order at
            // submit.
            datePickerDialog.setMinDate(mCalendarAppointmentDate);
            datePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });

        mButtonCompletionTime = findViewById(R.id.case_completion_time);
        mButtonCompletionTime.setOnClickListener(view -> {
            // Ignores the tap unless the completion date button has text, which onDateSet writes
            // once a completion date is picked.
            if (mButtonCompletionDate.getText().toString().isEmpty())
                return;

            mButtonName = "Completion Time";
            TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(NewCaseActivity.this,
                    mCalendarCompletionDate.get(Calendar.HOUR_OF_DAY),
                    mCalendarCompletionDate.get(Calendar.MINUTE),
                    true);
            timePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });

        mSpinnerCaseType = findViewById(R.id.case_type);

        mEditDescription = findViewById(R.id.case_description);
        mEditResolution = findViewById(R.id.case_resolution);
        mSpinnerPriority = findViewById(R.id.case_priority);
        mSpinnerStatus = findViewById(R.id.case_status);

        mButtonReminderDate1 = findViewById(R.id.case_reminder_date_1);
        mButtonReminderDate1.setOnClickListener(view -> {
            mButtonName = "Reminder Date 1";
            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(NewCaseActivity.this,
                    mCalendarReminderDate1.get(Calendar.YEAR),
                    mCalendarReminderDate1.get(Calendar.MONTH),
                    mCalendarReminderDate1.get(Calendar.DATE));
            // Reminder dates, like the appointment, cannot lie before today.
            datePickerDialog.setMinDate(Calendar.getInstance());
            datePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });

        mButtonReminderTime1 = findViewById(R.id.case_reminder_time_1);
        mButtonReminderTime1.setOnClickListener(view -> {
            // Same guard as for completion time, so no reminder time is chosen before its date.
            // After a date pick, onDateSet replaces this listener with one that drops the check.
            if (mButtonReminderDate1.getText().toString().isEmpty())
                return;
            mButtonName = "Reminder Time 1";
            TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(NewCaseActivity.this,
                    mCalendarReminderDate1.get(Calendar.HOUR_OF_DAY),
                    mCalendarReminderDate1.get(Calendar.MINUTE),
                    true);
            timePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });

        mButtonReminderDate2 = findViewById(R.id.case_reminder_date_2);
        mButtonReminderDate2.setOnClickListener(view -> {
            // Reminders are filled in order: the second needs the first, and the third needs both.
            // A missing earlier reminder gets an alert and no picker.
            if (mButtonReminderDate1.getText().toString().isEmpty()) {
                new android.app.AlertDialog.Builder(this)
                        .setTitle("Please input for Reminder Date 1 first.").setPositiveButton(android.R.string.ok, null).show();
                return;
            }
            mButtonName = "Reminder Date 2";
            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(NewCaseActivity.this,
                    mCalendarReminderDate2.get(Calendar.YEAR),
                    mCalendarReminderDate2.get(Calendar.MONTH),
                    mCalendarReminderDate2.get(Calendar.DATE));
            datePickerDialog.setMinDate(Calendar.getInstance());
            datePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });

        mButtonReminderTime2 = findViewById(R.id.case_reminder_time_2);
        mButtonReminderTime2.setOnClickListener(view -> {
            if (mButtonReminderDate2.getText().toString().isEmpty())
                return;
            mButtonName = "Reminder Time 2";
            TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(NewCaseActivity.this,
                    mCalendarReminderDate2.get(Calendar.HOUR_OF_DAY),
                    mCalendarReminderDate2.get(Calendar.MINUTE),
                    true);
            timePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });

        mButtonReminderDate3 = findViewById(R.id.case_reminder_date_3);
        mButtonReminderDate3.setOnClickListener(view -> {
            // The first reminder is checked before the second, so the alert names the earliest one
            // missing.
            if (mButtonReminderDate1.getText().toString().isEmpty()) {
                new android.app.AlertDialog.Builder(this)
                        .setTitle("Please input for Reminder Date 1 first.").setPositiveButton(android.R.string.ok, null).show();
                return;
            }
            if (mButtonReminderDate2.getText().toString().isEmpty()) {
                new android.app.AlertDialog.Builder(this)
                        .setTitle("Please input for Reminder Date 2 first.").setPositiveButton(android.R.string.ok, null).show();
                return;
            }
            mButtonName = "Reminder Date 3";
            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(NewCaseActivity.this,
                    mCalendarReminderDate3.get(Calendar.YEAR),
                    mCalendarReminderDate3.get(Calendar.MONTH),
                    mCalendarReminderDate3.get(Calendar.DATE));
            datePickerDialog.setMinDate(Calendar.getInstance());
            datePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });

        mButtonReminderTime3 = findViewById(R.id.case_reminder_time_3);
        mButtonReminderTime3.setOnClickListener(view -> {
            if (mButtonReminderDate3.getText().toString().isEmpty())
                return;
            mButtonName = "Reminder Time 3";
            TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(NewCaseActivity.this,
                    mCalendarReminderDate3.get(Calendar.HOUR_OF_DAY),
                    mCalendarReminderDate3.get(Calendar.MINUTE),
                    true);
            timePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });

        mButtonAdd = findViewById(R.id.case_add);
        mButtonAdd.setOnClickListener((View view) -> {
            // Connectivity is checked first, so an offline tap shows only the Snackbar and skips
            // validation.
            if (!isConnected())
                Snackbar.make(view, "Please connect to the internet to proceed.", Snackbar.LENGTH_LONG).show();
            else {
                if (validateField())
                    addNewCase();
            }
        });

        // Both requests are sent during creation. Their results come back later through
        // onActionComplete, so the case number and the case type spinner are filled only when
        // those replies arrive.
        mServerActionHelper.getAction(ServerActionHelper.ServerAction.GET_CASE_NO);
        mServerActionHelper.getAction(ServerActionHelper.ServerAction.ACTIVITY_CASE_TYPE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On the first resume the list is still null and nothing happens here. Once the case types
        // have loaded, a later resume binds the same listener that onActionComplete sets.
        if (CaseTypeList != null) {
            mSpinnerCaseType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    case_type_UUID = CaseTypeList.get(position).getCaseTypeUUID();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    private boolean validateField() {
        // Checks run in order and stop at the first failure with a single alert. The dates compare
        // full instants, and equal instants pass. For example, if the appointment is set to
        // tomorrow at 10:00 and the completion is left untouched, completion keeps the creation
        // instant, which is earlier, so the form is rejected until a completion date is chosen.
        if (mCalendarAppointmentDate.getTime().after(mCalendarCompletionDate.getTime())) {
            new android.app.AlertDialog.Builder(this)
                    .setTitle("Appointment Date should be before Completion Date.").setPositiveButton(android.R.string.ok, null).show();
            return false;
        } else if (TextUtils.isEmpty(customer_UUID)) {
            new android.app.AlertDialog.Builder(this)
                    .setTitle("Customer field is empty.").setPositiveButton(android.R.string.ok, null).show();
            return false;
        } else if (TextUtils.isEmpty(mEditCaseNumber.getText())) {
            new android.app.AlertDialog.Builder(this)
                    .setTitle("Case Number field is empty.").setPositiveButton(android.R.string.ok, null).show();
            return false;
        } else if (TextUtils.isEmpty(mEditSubject.getText())) {
            new android.app.AlertDialog.Builder(this)
                    .setTitle("Subject field is empty.").setPositiveButton(android.R.string.ok, null).show();
            return false;
        }
        return true;
    }

    private boolean isConnected() {
        // Counts as connected whenever getActiveNetworkInfo returns an object; its connection
        // state is not read.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null;
    }

    private void addNewCase() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // A fresh random UUID is made on each call, so each submit carries a different id.
        String crm_uuid = UUID.randomUUID().toString();

        // Arguments are positional, so their order must match what ServerActionHelper expects for
        // ADD_CASE. The case date uses INPUT_DATE_FORMAT, while completion, appointment, the
        // current time and the reminders use SERVER_DATE_FORMAT. Each reminder becomes a flag and
        // a value: a blank date button gives "0" and "", and a picked one gives "1" and the
        // formatted calendar. The third reminder tests the negated condition with the branches
        // swapped, which gives the same mapping. The admin id falls back to "" when it is absent
        // from the default preferences.
        mServerActionHelper.getAction(ServerActionHelper.ServerAction.ADD_CASE,
                customer_UUID,
                crm_uuid,
                mEditCaseNumber.getText().toString(),
                mSpinnerPriority.getSelectedItem().toString(),
                mSpinnerCaseType.getSelectedItem().toString(),
                case_type_UUID,
                mEditSubject.getText().toString(),
                mEditDescription.getText().toString(),
                FormatHelper.INPUT_DATE_FORMAT.format(mCalendarCaseDate.getTime()),
                FormatHelper.SERVER_DATE_FORMAT.format(mCalendarCompletionDate.getTime()),
                FormatHelper.SERVER_DATE_FORMAT.format(mCalendarAppointmentDate.getTime()),
                mEditResolution.getText().toString(),
                sharedPref.getString(getString(R.string.saved_current_admin_id), ""),
                FormatHelper.SERVER_DATE_FORMAT.format(Calendar.getInstance().getTime()),
                "",
                "",
                mSpinnerStatus.getSelectedItem().toString(),
                mButtonReminderDate1.getText().toString().isEmpty()?"0":"1",
                mButtonReminderDate1.getText().toString().isEmpty()?"":FormatHelper.SERVER_DATE_FORMAT.format(mCalendarReminderDate1.getTime()),
                mButtonReminderDate2.getText().toString().isEmpty()?"0":"1",
                mButtonReminderDate2.getText().toString().isEmpty()?"":FormatHelper.SERVER_DATE_FORMAT.format(mCalendarReminderDate2.getTime()),
                !mButtonReminderDate3.getText().toString().isEmpty()?"1":"0",
                !mButtonReminderDate3.getText().toString().isEmpty()?FormatHelper.SERVER_DATE_FORMAT.format(mCalendarReminderDate3.getTime()):"");
    }

    @Override
    public void onActionComplete(ServerActionHelper.ServerAction serverAction, String result, boolean isSuccess) {
        // Handles each reply by action, then always passes it on to the base class.
        switch (serverAction) {
            case GET_CASE_NO:
                // The returned text is used as the case number without change, whatever isSuccess
                // reports.
                mEditCaseNumber.setText(result);
                break;
            case ADD_CASE:
                // An empty result from a completed request means success; any text is shown as
                // the error.
                if (!isSuccess || !TextUtils.isEmpty(result)) {
                    Toast.makeText(this, "Error: " + result, Toast.LENGTH_SHORT).show();
                    break;
                }
                Toast.makeText(this, "New case added", Toast.LENGTH_SHORT).show();

                // finish runs before startActivity, but the new activity still starts, and this
                // form does not remain behind it.
                finish();

                Intent intent = new Intent(this, CaseListActivity.class);
                startActivity(intent);
                break;
            case ACTIVITY_CASE_TYPE:
                // A fresh list replaces any earlier one, and the adapter below is rebuilt as well,
                // so a repeated reply does not duplicate entries.
                CaseTypeList = new ArrayList<>();
                // Each item of the reply is split again into fields. Field 2 becomes the UUID and
                // field 3 the name, so an item with fewer than four fields throws
                // ArrayIndexOutOfBoundsException.
                for (String itemLevel2 : FormatHelper.splitLevel2InputString(result)) {
                    String[] splitLevel3 = FormatHelper.splitInputString(itemLevel2);
                    CaseType caseType = new CaseType(splitLevel3[2], splitLevel3[3]);
                    CaseTypeList.add(caseType);
                }
                ArrayAdapter<String> spinnerAdapterCaseType = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                        android.R.id.text1);
                spinnerAdapterCaseType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                // The adapter is attached before items are added. ArrayAdapter.add notifies its
                // observers by default, so the spinner still shows them.
                mSpinnerCaseType.setAdapter(spinnerAdapterCaseType);
                for (int i = 0; i < CaseTypeList.size(); i++) {
                    spinnerAdapterCaseType.add(CaseTypeList.get(i).getCaseTypeName());
                }
                // The listener is bound here because CaseTypeList exists only from this point.
                // onResume binds the same listener on later resumes.
                mSpinnerCaseType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        case_type_UUID = CaseTypeList.get(position).getCaseTypeUUID();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                break;
        }
        super.onActionComplete(serverAction, result, isSuccess);
    }

    /**
     * Writes the calendar's date in DATE_DISPLAY form. This button text is also what the
     * completion and reminder guards test for emptiness.
     */
    private void updateDate(Button button, Calendar calendar) {
        button.setText(FormatHelper.DATE_DISPLAY.format(calendar.getTime()));
    }

    /**
     * Writes the calendar's time in TIME_DISPLAY form; the date button's text is left untouched.
     */
    private void updateTime(Button button, Calendar calendar) {
        button.setText(FormatHelper.TIME_DISPLAY.format(calendar.getTime()));
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // A label that matches no case, such as a time label, has no effect here.
        switch (mButtonName) {
            case "Case Date":
                // Calendar.set with three fields changes only the date and keeps the earlier hour
                // and minute. Months are zero-based, so picking day 5 of the third month arrives
                // as monthOfYear 2.
                mCalendarCaseDate.set(year, monthOfYear, dayOfMonth);
                updateDate(mButtonCaseDate, mCalendarCaseDate);
                break;
            case "Appointment Date":
                mCalendarAppointmentDate.set(year, monthOfYear, dayOfMonth);
                updateDate(mButtonAppointmentDate, mCalendarAppointmentDate);
                break;
            case "Completion Date":
                mCalendarCompletionDate.set(year, monthOfYear, dayOfMonth);
                updateDate(mButtonCompletionDate, mCalendarCompletionDate);
                // Relabels and opens the time picker straight away, so choosing a completion date
                // leads into choosing its time, and onTimeSet then handles the reply as
                // "Completion Time".
                mButtonName = "Completion Time";
                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(NewCaseActivity.this,
                        mCalendarCompletionDate.get(Calendar.HOUR_OF_DAY),
                        mCalendarCompletionDate.get(Calendar.MINUTE),
                        true);
                timePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
                break;
            case "Reminder Date 1":
                mCalendarReminderDate1.set(year, monthOfYear, dayOfMonth);
                updateDate(mButtonReminderDate1, mCalendarReminderDate1);
                // Replaces the listener set in onCreate. Now that the date is set, the new
                // listener skips the empty check and opens the time picker for this reminder.
                mButtonReminderTime1.setOnClickListener(v -> {
                    mButtonName = "Reminder Time 1";
                    TimePickerDialog timePickerDialogReminderTime1 = TimePickerDialog.newInstance(NewCaseActivity.this,
                            mCalendarReminderDate1.get(Calendar.HOUR_OF_DAY),
                            mCalendarReminderDate1.get(Calendar.MINUTE),
                            true);
                    timePickerDialogReminderTime1.show(getSupportFragmentManager(), "SessionDetailDatePicker");
                });
                break;
            case "Reminder Date 2":
                mCalendarReminderDate2.set(year, monthOfYear, dayOfMonth);
                updateDate(mButtonReminderDate2, mCalendarReminderDate2);
                // Same replacement for the second reminder time, seeded from its own calendar.
                mButtonReminderTime2.setOnClickListener(v -> {
                    mButtonName = "Reminder Time 2";
                    TimePickerDialog timePickerDialogReminderTime2 = TimePickerDialog.newInstance(NewCaseActivity.this,
                            mCalendarReminderDate2.get(Calendar.HOUR_OF_DAY),
                            mCalendarReminderDate2.get(Calendar.MINUTE),
                            true);
                    timePickerDialogReminderTime2.show(getSupportFragmentManager(), "SessionDetailDatePicker");
                });
                break;
            case "Reminder Date 3":
                mCalendarReminderDate3.set(year, monthOfYear, dayOfMonth);
                updateDate(mButtonReminderDate3, mCalendarReminderDate3);
                // Same replacement for the third reminder time, seeded from its own calendar.
                mButtonReminderTime3.setOnClickListener(v -> {
                    mButtonName = "Reminder Time 3";
                    TimePickerDialog timePickerDialogReminderTime3 = TimePickerDialog.newInstance(NewCaseActivity.this,
                            mCalendarReminderDate3.get(Calendar.HOUR_OF_DAY),
                            mCalendarReminderDate3.get(Calendar.MINUTE),
                            true);
                    timePickerDialogReminderTime3.show(getSupportFragmentManager(), "SessionDetailDatePicker");
                });
                break;
        }
    }

    /**
     * The seconds argument is not used. Seconds and milliseconds keep the values they had when the
     * calendar was created in onCreate.
     */
    @Override
    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
        switch (mButtonName) {
            case "Appointment Time":
                // Rebuilds the value from the calendar's own date fields plus the new hour and
                // minute, so a time pick never moves the date. For example, a calendar on the
                // picked day at 09:15 that is given 14:30 keeps the day and reads 14:30.
                mCalendarAppointmentDate.set(mCalendarAppointmentDate.get(Calendar.YEAR),
                        mCalendarAppointmentDate.get(Calendar.MONTH),
                        mCalendarAppointmentDate.get(Calendar.DATE),
                        hourOfDay,
                        minute);
                updateTime(mButtonAppointmentTime, mCalendarAppointmentDate);
                break;
            case "Completion Time":
                // Completion time is reached either from its own button or right after a
                // completion date pick in onDateSet.
                mCalendarCompletionDate.set(mCalendarCompletionDate.get(Calendar.YEAR),
                        mCalendarCompletionDate.get(Calendar.MONTH),
                        mCalendarCompletionDate.get(Calendar.DATE),
                        hourOfDay,
                        minute);
                updateTime(mButtonCompletionTime, mCalendarCompletionDate);
                break;
            case "Reminder Time 1":
                // Each reminder time writes only into the calendar of its own reminder, so the
                // three reminders stay independent.
                mCalendarReminderDate1.set(mCalendarReminderDate1.get(Calendar.YEAR),
                        mCalendarReminderDate1.get(Calendar.MONTH),
                        mCalendarReminderDate1.get(Calendar.DATE),
                        hourOfDay,
                        minute);
                updateTime(mButtonReminderTime1, mCalendarReminderDate1);
                break;
            case "Reminder Time 2":
                mCalendarReminderDate2.set(mCalendarReminderDate2.get(Calendar.YEAR),
                        mCalendarReminderDate2.get(Calendar.MONTH),
                        mCalendarReminderDate2.get(Calendar.DATE),
                        hourOfDay,
                        minute);
                updateTime(mButtonReminderTime2, mCalendarReminderDate2);
                break;
            case "Reminder Time 3":
                mCalendarReminderDate3.set(mCalendarReminderDate3.get(Calendar.YEAR),
                        mCalendarReminderDate3.get(Calendar.MONTH),
                        mCalendarReminderDate3.get(Calendar.DATE),
                        hourOfDay,
                        minute);
                updateTime(mButtonReminderTime3, mCalendarReminderDate3);
                break;
        }
    }

}
