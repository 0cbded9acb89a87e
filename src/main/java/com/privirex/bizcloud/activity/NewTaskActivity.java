/*
 * Presents a form for creating a task, collects dates and times through Material date and time
 * picker dialogs, and sends the entered values to the server as an ADD_TASK action. Every picker
 * click handler stores a label in mButtonName before showing its dialog. onDateSet and onTimeSet
 * switch on that label to decide which Calendar and button to update, and date picks for start,
 * end and reminders chain straight into a time picker. On creation the activity also requests the
 * case list; onActionComplete parses the reply into TaskCaseEntry objects for the case spinner,
 * and on a successful add it closes the form and opens the task list. Submission is gated first by
 * a network check and then by validateField.
 */
package com.privirex.bizcloud.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.BaseActivity;
import com.privirex.bizcloud.helper.FormEditView;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Acts as the listener for every date and time picker it opens, so all picker results arrive at
 * the two callbacks below rather than at per-button handlers.
 */
public class NewTaskActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener
{
    /**
     * Customer UUID sent in slot 2. It is empty until the customer spinner reports a selection,
     * and is then replaced with the UUID at the same index in contactList.
     */
    private String customer_UUID = "";
    /**
     * Case UUID sent in slot 23. It is set only by the case spinner listener, so it stays empty
     * when no case has been selected.
     */
    private String task_case_UUID = "";

    private FormEditView mFormSubject;
    /**
     * Task, start, end and due calendars are created at the current instant in onCreate and edited
     * in place by the pickers. Their time-of-day fields hold that instant until a time picker
     * overwrites them.
     */
    private Calendar mCalendarTaskDate;
    private Calendar mCalendarStartDate;
    private Calendar mCalendarEndDate;
    private Calendar mCalendarDueDate;
    /**
     * Reminder calendars stay null until their date button is tapped with its prerequisite met.
     * Each such tap replaces the calendar with a new one at the current instant.
     */
    private Calendar mCalendarReminderDate1;
    private Calendar mCalendarReminderDate2;
    private Calendar mCalendarReminderDate3;
    private Button mButtonTaskDate;
    private Button mButtonStartDate;
    private Button mButtonStartTime;
    private Button mButtonEndDate;
    private Button mButtonEndTime;
    private Button mButtonDueDate;
    private Button mButtonReminderDate1;
    private Button mButtonReminderTime1;
    private Button mButtonReminderDate2;
    private Button mButtonReminderTime2;
    private Button mButtonReminderDate3;
    private Button mButtonReminderTime3;

    private LinearLayout mTaskRelatedToCaseLayout;
    private Spinner mSpinnerRelatedToType;
    private Spinner mSpinnerRelatedToTypeCaseName;
    private Spinner mSpinnerCustomer;
    private Spinner mSpinnerStatus;
    private Spinner mSpinnerPriority;

    private EditText mEditTaskNumber;
    private EditText mEditMileage;
    private EditText mEditDescription;
    private EditText mEditLocation;
    private EditText mEditTransport;
    private EditText mEditFileRemark;

    private FloatingActionButton mButtonAdd;

    /**
     * Routing key shared by all picker callbacks. It must hold one of the exact case labels used
     * in onDateSet and onTimeSet; a label with no matching case makes the callback do nothing.
     */
    private String mButtonName;

    /**
     * Null until the case-list response arrives, then rebuilt from scratch on every such response;
     * case spinner positions index directly into it.
     */
    private List<TaskCaseEntry> taskCaseEntryList;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_task);

        mCalendarTaskDate = Calendar.getInstance();
        mCalendarStartDate = Calendar.getInstance();
        mCalendarEndDate = Calendar.getInstance();
        mCalendarDueDate = Calendar.getInstance();

        mFormSubject = (FormEditView) findViewById(R.id.task_subject);

        mButtonTaskDate = (Button) findViewById(R.id.task_date);
        mButtonTaskDate.setOnClickListener(view ->
        {
            mButtonName = "Task Date";
            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(NewTaskActivity.this, mCalendarTaskDate.get(Calendar.YEAR), mCalendarTaskDate.get(Calendar.MONTH), mCalendarTaskDate.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });

        // Task date shows today's date from the start. Due date gets no text here, which matters
        // because the reminder buttons test that text.
        updateDate(mButtonTaskDate, mCalendarTaskDate);

        mButtonStartDate = (Button) findViewById(R.id.task_start_date);
        mButtonStartTime = (Button) findViewById(R.id.task_start_time);
        mButtonStartDate.setOnClickListener(view ->
        {
            mButtonName = "Start Date";
            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(NewTaskActivity.this, mCalendarStartDate.get(Calendar.YEAR), mCalendarStartDate.get(Calendar.MONTH), mCalendarStartDate.get(Calendar.DAY_OF_MONTH));
            // Start dates before today cannot be picked in the dialog.
            datePickerDialog.setMinDate(Calendar.getInstance());
            datePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });

        // The start date button shows today immediately, like the task date.
        updateStartDate();

        mButtonStartTime = (Button) findViewById(R.id.task_start_time);
        mButtonStartTime.setOnClickListener(view ->
        {
            mButtonName = "Start Time";
            // Opens at the start calendar's current hour and minute in 24-hour mode; the result
            // lands in onTimeSet under "Start Time".
            TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(NewTaskActivity.this, mCalendarStartDate.get(Calendar.HOUR_OF_DAY), mCalendarStartDate.get(Calendar.MINUTE), true);
            timePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });

        mButtonEndDate = (Button) findViewById(R.id.task_end_date);
        mButtonEndTime = (Button) findViewById(R.id.task_end_time);
        mButtonEndDate.setOnClickListener(view ->
        {
            mButtonName = "End Date";
            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(NewTaskActivity.this, mCalendarEndDate.get(Calendar.YEAR), mCalendarEndDate.get(Calendar.MONTH), mCalendarEndDate.get(Calendar.DAY_OF_MONTH));
            // End dates earlier than the start calendar's day are blocked in the dialog;
            // validateField still compares the full date and time on submit.
            datePickerDialog.setMinDate(mCalendarStartDate);
            datePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
            // Forwards to the same onDateSet, so the result is still routed by mButtonName, which
            // holds "End Date" at this point.
            datePickerDialog.setOnDateSetListener((view1, year, monthOfYear, dayOfMonth) ->
            {
                onDateSet(view1, year, monthOfYear, dayOfMonth);
            });
        });

        mButtonEndTime = (Button) findViewById(R.id.task_end_time);
        mButtonEndTime.setOnClickListener(view ->
        {
            // The end time can only be set once the end-date button shows text; otherwise the tap
            // is ignored with no message.
            if (!mButtonEndDate.getText().toString().isEmpty())
            {
                mButtonName = "End Time";
                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(NewTaskActivity.this, mCalendarEndDate.get(Calendar.HOUR_OF_DAY), mCalendarEndDate.get(Calendar.MINUTE), true);
                timePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
            }
        });

        mButtonDueDate = (Button) findViewById(R.id.task_due_date);
        mButtonDueDate.setOnClickListener(view ->
        {
            mButtonName = "Due Date";
            // The due-date dialog has no minimum or maximum, unlike the start, end and reminder
            // dialogs.
            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(NewTaskActivity.this, mCalendarDueDate.get(Calendar.YEAR), mCalendarDueDate.get(Calendar.MONTH), mCalendarDueDate.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });

        mSpinnerRelatedToType = (Spinner) findViewById(R.id.task_related_to);
        mTaskRelatedToCaseLayout = (LinearLayout) findViewById(R.id.task_related_to_case_layout);
        mSpinnerRelatedToTypeCaseName = (Spinner) findViewById(R.id.task_related_to_case);
        // The case picker row is hidden until "Case" is chosen as the related-to type.
        mTaskRelatedToCaseLayout.setVisibility(View.GONE);
        mSpinnerRelatedToType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                // Compares the spinner's display string exactly, so only an entry labelled "Case"
                // shows the case row.
                if (mSpinnerRelatedToType.getSelectedItem().toString().equals("Case"))
                {
                    mTaskRelatedToCaseLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    mTaskRelatedToCaseLayout.setVisibility(View.GONE);
                }
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
                // Do nothing.
            }
        });

        mSpinnerCustomer = (Spinner) findViewById(R.id.task_customer);
        // Customer names are added in contactList order, which keeps spinner position equal to
        // list index for the UUID lookup below.
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(NewTaskActivity.this, android.R.layout.simple_spinner_item, android.R.id.text1);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerCustomer.setAdapter(spinnerAdapter);

        for (int index = 0; index < contactList.size(); index++)
        {
            spinnerAdapter.add(contactList.get(index).getCustomer());
        }

        mSpinnerCustomer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                // Example: choosing the third name (pos 2) stores the customer UUID of
                // contactList.get(2).
                customer_UUID = contactList.get(pos).getCustomer_uuid();
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
                // Do nothing.
            }
        });

        mEditMileage = (EditText) findViewById(R.id.task_mileage);
        mEditDescription = (EditText) findViewById(R.id.task_description);
        mEditLocation = (EditText) findViewById(R.id.task_location);
        mEditTransport = (EditText) findViewById(R.id.task_transport);
        mEditFileRemark = (EditText) findViewById(R.id.task_file_remark);

        mSpinnerStatus = (Spinner) findViewById(R.id.task_status);
        mSpinnerPriority = (Spinner) findViewById(R.id.task_priority);

        mButtonReminderDate1 = (Button) findViewById(R.id.task_reminder_date_1);
        mButtonReminderTime1 = (Button) findViewById(R.id.task_reminder_time_1);
        mButtonReminderDate1.setOnClickListener(view ->
        {
            // Reminder dates are capped by the due date, so they are refused until the due-date
            // button has text.
            if (mButtonDueDate.getText().toString().isEmpty())
            {
                new AlertDialog.Builder(NewTaskActivity.this).setTitle("Please input for Task Due Date first.")
                        .setPositiveButton(android.R.string.ok, null).show();
            }
            else
            {
                // A fresh calendar at the current instant seeds the dialog, discarding any earlier
                // reminder 1 value.
                mCalendarReminderDate1 = Calendar.getInstance();
                mButtonName = "Reminder Date 1";
                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(NewTaskActivity.this, mCalendarReminderDate1.get(Calendar.YEAR), mCalendarReminderDate1.get(Calendar.MONTH), mCalendarReminderDate1.get(Calendar.DAY_OF_MONTH));
                // The selectable range runs from today through the due date.
                datePickerDialog.setMinDate(Calendar.getInstance());
                datePickerDialog.setMaxDate(mCalendarDueDate);
                datePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
            }
        });
        mButtonReminderTime1.setOnClickListener(view ->
        {
            // Ignored until reminder 1's date button shows text, which onDateSet sets right after
            // filling mCalendarReminderDate1.
            if (!mButtonReminderDate1.getText().toString().isEmpty())
            {
                mButtonName = "Reminder Time 1";
                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(NewTaskActivity.this, mCalendarReminderDate1.get(Calendar.HOUR_OF_DAY), mCalendarReminderDate1.get(Calendar.MINUTE), true);
                timePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
            }
        });

        mButtonReminderDate2 = (Button) findViewById(R.id.task_reminder_date_2);
        mButtonReminderDate2.setOnClickListener(view ->
        {
            // Reminders are filled in order, so reminder 2 needs reminder 1's date text. The due
            // date is not checked again here, because reminder 1 could not have been picked
            // without it.
            if (mButtonReminderDate1.getText().toString().isEmpty())
            {
                new AlertDialog.Builder(NewTaskActivity.this).setTitle("Please input for Reminder Date 1 first.")
                        .setPositiveButton(android.R.string.ok, null).show();
            }
            else
            {
                mCalendarReminderDate2 = Calendar.getInstance();
                mButtonName = "Reminder Date 2";
                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(NewTaskActivity.this, mCalendarReminderDate2.get(Calendar.YEAR), mCalendarReminderDate2.get(Calendar.MONTH), mCalendarReminderDate2.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.setMinDate(Calendar.getInstance());
                datePickerDialog.setMaxDate(mCalendarDueDate);
                datePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");

            }
        });
        mButtonReminderTime2 = (Button) findViewById(R.id.task_reminder_time_2);
        mButtonReminderTime2.setOnClickListener(view ->
        {
            if (!mButtonReminderDate2.getText().toString().isEmpty())
            {
                mButtonName = "Reminder Time 2";
                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(NewTaskActivity.this, mCalendarReminderDate2.get(Calendar.HOUR_OF_DAY), mCalendarReminderDate2.get(Calendar.MINUTE), true);
                timePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
            }
        });

        mButtonReminderDate3 = (Button) findViewById(R.id.task_reminder_date_3);
        mButtonReminderDate3.setOnClickListener(view ->
        {
            // Reminder 3 checks reminders 1 and 2 in turn and reports only the first one that is
            // missing.
            if (mButtonReminderDate1.getText().toString().isEmpty())
            {
                new AlertDialog.Builder(NewTaskActivity.this).setTitle("Please input for Reminder Date 1 first.")
                        .setPositiveButton(android.R.string.ok, null).show();
            }
            else if (mButtonReminderDate2.getText().toString().isEmpty())
            {
                new AlertDialog.Builder(NewTaskActivity.this).setTitle("Please input for Reminder Date 2 first.")
                        .setPositiveButton(android.R.string.ok, null).show();
            }
            else
            {
                mCalendarReminderDate3 = Calendar.getInstance();
                mButtonName = "Reminder Date 3";
                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(NewTaskActivity.this, mCalendarReminderDate3.get(Calendar.YEAR), mCalendarReminderDate3.get(Calendar.MONTH), mCalendarReminderDate3.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.setMinDate(Calendar.getInstance());
                datePickerDialog.setMaxDate(mCalendarDueDate);
                datePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
            }
        });
        mButtonReminderTime3 = (Button) findViewById(R.id.task_reminder_time_3);
        mButtonReminderTime3.setOnClickListener(view ->
        {
            if (!mButtonReminderDate3.getText().toString().isEmpty())
            {
                mButtonName = "Reminder Time 3";
                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(NewTaskActivity.this, mCalendarReminderDate3.get(Calendar.HOUR_OF_DAY), mCalendarReminderDate3.get(Calendar.MINUTE), true);
                timePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
            }
        });

        mButtonAdd = (FloatingActionButton) findViewById(R.id.task_add);
        mButtonAdd.setOnClickListener(view ->
        {
            // Connectivity is checked before validation, so an offline user sees the snackbar even
            // when fields are invalid.
            if (!isConnected())
            {
                Snackbar.make(view, "Please connect to the internet to proceed.", Snackbar.LENGTH_LONG).show();
            }
            else
            {
                // validateField shows its own dialog on failure, so nothing more happens here when
                // it returns false.
                if (validateField())
                {
                    addNewTask();
                }
            }
        });

        // Get case number list from server
        mServerActionHelper.getAction(ServerActionHelper.ServerAction.ACTIVITY_CASE_LIST);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Reattaches the case selection listener when the case list is already loaded. While the
        // list is still null, the case-list branch of onActionComplete attaches the same listener
        // instead.
        if (taskCaseEntryList != null)
        {
            mSpinnerRelatedToTypeCaseName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
                {
                    task_case_UUID = taskCaseEntryList.get(pos).getTaskCaseUUID();
                }

                public void onNothingSelected(AdapterView<?> parent)
                {
                    // Do nothing.
                }
            });
        }
    }

    /**
     * Reads every form field, converts the dates with FormatHelper, and hands a 25-slot parameter
     * array in the slot order listed below to mServerActionHelper as ADD_TASK. It relies on
     * validateField having passed and does no checks of its own; the reply arrives later in
     * onActionComplete.
     */
    private void addNewTask()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(NewTaskActivity.this);

        // 0 - ID, 1 - subject, 2 - customer, 3 - description, 4 - status, 5 - priority,
        // 6 - addReminder1, 7 - addReminder1State, 8 - addReminder2, 9 - addReminder2State, 10 - addReminder3, 11 - addReminder3State,
        // 12 - taskDate, 13 - startDate, 14 - endDate, 15 - mileage, 16 - created by, 17 - create datetime,
        // 18 - location, 19 - transport, 20 - due date, 21 - related to type, 22 - related to case name,
        // 23 - related to case UUID, 24 - fileRemark

        String[] strParam = new String[25];

        // A new random UUID is drawn on each call, so every submission carries a distinct task ID.
        String task_uuid = UUID.randomUUID().toString();

        ServerActionHelper.ServerAction act = ServerActionHelper.ServerAction.ADD_TASK;
        String subject = mFormSubject.getValue().toString();
        String desc = mEditDescription.getText().toString();
        String status = mSpinnerStatus.getSelectedItem().toString();
        String priority = mSpinnerPriority.getSelectedItem().toString();

        // Each reminder contributes a date string and a state flag, both decided by whether its
        // date button has text. Example: with only reminder 1 set, slot 6 gets the formatted date,
        // slot 7 "1", slot 8 "" and slot 9 "0".
        String addReminder1 = mButtonReminderDate1.getText().toString().isEmpty() ? "" : FormatHelper.SERVER_DATE_FORMAT.format(mCalendarReminderDate1.getTime());
        String addReminder1State = mButtonReminderDate1.getText().toString().isEmpty() ? "0" : "1";
        String addReminder2 = mButtonReminderDate2.getText().toString().isEmpty() ? "" : FormatHelper.SERVER_DATE_FORMAT.format(mCalendarReminderDate2.getTime());
        String addReminder2State = mButtonReminderDate2.getText().toString().isEmpty() ? "0" : "1";
        String addReminder3 = mButtonReminderDate3.getText().toString().isEmpty() ? "" : FormatHelper.SERVER_DATE_FORMAT.format(mCalendarReminderDate3.getTime());
        String addReminder3State = mButtonReminderDate3.getText().toString().isEmpty() ? "0" : "1";

        // The task date uses INPUT_DATE_FORMAT, while the other dates use SERVER_DATE_FORMAT.
        String taskDate = FormatHelper.INPUT_DATE_FORMAT.format(mCalendarTaskDate.getTime());
        String startDate = FormatHelper.SERVER_DATE_FORMAT.format(mCalendarStartDate.getTime());
        // End and due dates are always sent; if never picked, they carry the instant their
        // calendars were created in onCreate.
        String endDate = FormatHelper.SERVER_DATE_FORMAT.format(mCalendarEndDate.getTime());
        String mileage = mEditMileage.getText().toString();
        // The creator ID comes from default shared preferences; an empty string is sent if none
        // was saved.
        String adminID = sharedPref.getString(getString(R.string.saved_current_admin_id), "");
        String createDateTime = FormatHelper.SERVER_DATE_FORMAT.format(Calendar.getInstance().getTime());

        String location = mEditLocation.getText().toString();
        String transport = mEditTransport.getText().toString();
        String dueDate = FormatHelper.SERVER_DATE_FORMAT.format(mCalendarDueDate.getTime());
        String relatedToType = mSpinnerRelatedToType.getSelectedItem().toString();
        // Guards against an empty case spinner, which has no selected item before the case list
        // loads or when no record was usable.
        String relatedToCaseName = mSpinnerRelatedToTypeCaseName.getSelectedItem() == null ? "" : mSpinnerRelatedToTypeCaseName.getSelectedItem().toString();
        String relatedToCaseUUID = task_case_UUID;
        String fileRemark = mEditFileRemark.getText().toString();

        strParam[0] = task_uuid;
        strParam[1] = subject;
        strParam[2] = customer_UUID;
        strParam[3] = desc;
        strParam[4] = status;
        strParam[5] = priority;
        strParam[6] = addReminder1;
        strParam[7] = addReminder1State;
        strParam[8] = addReminder2;
        strParam[9] = addReminder2State;
        strParam[10] = addReminder3;
        strParam[11] = addReminder3State;
        strParam[12] = taskDate;
        strParam[13] = startDate;
        strParam[14] = endDate;
        strParam[15] = mileage;
        strParam[16] = adminID;
        strParam[17] = createDateTime;
        strParam[18] = location;
        strParam[19] = transport;
        strParam[20] = dueDate;
        strParam[21] = relatedToType;
        strParam[22] = relatedToCaseName;
        strParam[23] = relatedToCaseUUID;
        strParam[24] = fileRemark;

        // The server reply is delivered to onActionComplete under ADD_TASK.
        mServerActionHelper.getAction(act, strParam);
    }

    /**
     * Writes the calendar's date to a button in the display format; the fixed-pair update helpers
     * below do the same for one button and calendar each.
     */
    private void updateDate(Button button, Calendar calendar)
    {
        String dateString = FormatHelper.DATE_DISPLAY.format(calendar.getTime());
        button.setText(dateString);
    }

    /**
     * Writes only the hour and minute, in TIME_DISPLAY form, to the given time button.
     */
    private void updateTime(Button button, Calendar calendar)
    {
        String timeString = FormatHelper.TIME_DISPLAY.format(calendar.getTime());
        button.setText(timeString);
    }

    private void updateStartDate()
    {
        String dateString = FormatHelper.DATE_DISPLAY.format(mCalendarStartDate.getTime());
        mButtonStartDate.setText(dateString);
    }

    private void updateEndDate()
    {
        String dateString = FormatHelper.DATE_DISPLAY.format(mCalendarEndDate.getTime());
        mButtonEndDate.setText(dateString);
    }

    private void updateDueDate()
    {
        String dateString = FormatHelper.DATE_DISPLAY.format(mCalendarDueDate.getTime());
        mButtonDueDate.setText(dateString);
    }

    private void updateReminderDate1()
    {
        String dateString = FormatHelper.DATE_DISPLAY.format(mCalendarReminderDate1.getTime());
        mButtonReminderDate1.setText(dateString);
    }

    private void updateReminderDate2()
    {
        String dateString = FormatHelper.DATE_DISPLAY.format(mCalendarReminderDate2.getTime());
        mButtonReminderDate2.setText(dateString);
    }

    private void updateReminderDate3()
    {
        String dateString = FormatHelper.DATE_DISPLAY.format(mCalendarReminderDate3.getTime());
        mButtonReminderDate3.setText(dateString);
    }

    /**
     * Runs its checks in a fixed order and stops at the first failure, shown in a dialog: start
     * after end, then empty subject, then empty related-to type. Example: start 10:00 and end
     * 09:00 on the same day fails the first check, even though the end-date dialog allowed that
     * day.
     */
    private boolean validateField()
    {
        // Compares full instants, including each picked time, and is skipped while the end-date
        // button has no text.
        if (!mButtonEndDate.getText().toString().isEmpty() && mCalendarStartDate.getTime().after(mCalendarEndDate.getTime()))
        {
            new AlertDialog.Builder(NewTaskActivity.this).setTitle("Start Date should be before End Date.")
                    .setPositiveButton(android.R.string.ok, null).show();
            return false;
        }
        else if (TextUtils.isEmpty(mFormSubject.getValue()))
        {
            new AlertDialog.Builder(NewTaskActivity.this).setTitle("Subject field is empty.")
                    .setPositiveButton(android.R.string.ok, null).show();
            return false;
        }
        else if (TextUtils.isEmpty(mSpinnerRelatedToType.getSelectedItem().toString()))
        {
            new AlertDialog.Builder(NewTaskActivity.this).setTitle("Please input for 'Related To' field.")
                    .setPositiveButton(android.R.string.ok, null).show();
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Returns true when the system reports an active network; a null NetworkInfo means there is no
     * default network.
     */
    private boolean isConnected()
    {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null);
    }

    /**
     * Applies a picked date to the calendar named by mButtonName. Start, end and reminder dates
     * then relabel mButtonName to the matching time label and open a time picker at once, so one
     * date tap collects a date and then a time; task and due dates take only a date. monthOfYear
     * is on the same zero-based scale as Calendar.MONTH, which seeded the dialog.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth)
    {
        switch (mButtonName)
        {
            case "Task Date":
                // set(year, month, day) leaves the hour and minute already in the calendar
                // unchanged.
                mCalendarTaskDate.set(year, monthOfYear, dayOfMonth);
                updateDate(mButtonTaskDate, mCalendarTaskDate);
                break;

            case "Start Date":
                mCalendarStartDate.set(year, monthOfYear, dayOfMonth);
                updateStartDate();
                // The label is changed before the time dialog opens, so that dialog's result
                // routes to the "Start Time" case.
                mButtonName = "Start Time";
                TimePickerDialog timePickerStartDatetime = TimePickerDialog.newInstance(NewTaskActivity.this, mCalendarStartDate.get(Calendar.HOUR_OF_DAY), mCalendarStartDate.get(Calendar.MINUTE), true);
                timePickerStartDatetime.show(getSupportFragmentManager(), "SessionDetailDatePicker");
                break;

            case "End Date":
                mCalendarEndDate.set(year, monthOfYear, dayOfMonth);
                updateEndDate();
                mButtonName = "End Time";
                TimePickerDialog timePickerEndDatetime = TimePickerDialog.newInstance(NewTaskActivity.this, mCalendarEndDate.get(Calendar.HOUR_OF_DAY), mCalendarEndDate.get(Calendar.MINUTE), true);
                timePickerEndDatetime.show(getSupportFragmentManager(), "SessionDetailDatePicker");
                break;

            case "Due Date":
                mCalendarDueDate.set(year, monthOfYear, dayOfMonth);
                updateDueDate();
                break;

            case "Reminder Date 1":
                mCalendarReminderDate1.set(year, monthOfYear, dayOfMonth);
                updateReminderDate1();
                mButtonName = "Reminder Time 1";
                TimePickerDialog timePickerReminderDate1 = TimePickerDialog.newInstance(NewTaskActivity.this, mCalendarReminderDate1.get(Calendar.HOUR_OF_DAY), mCalendarReminderDate1.get(Calendar.MINUTE), true);
                timePickerReminderDate1.show(getSupportFragmentManager(), "SessionDetailDatePicker");
                break;

            case "Reminder Date 2":
                mCalendarReminderDate2.set(year, monthOfYear, dayOfMonth);
                updateReminderDate2();
                mButtonName = "Reminder Time 2";
                TimePickerDialog timePickerReminderDate2 = TimePickerDialog.newInstance(NewTaskActivity.this, mCalendarReminderDate2.get(Calendar.HOUR_OF_DAY), mCalendarReminderDate2.get(Calendar.MINUTE), true);
                timePickerReminderDate2.show(getSupportFragmentManager(), "SessionDetailDatePicker");
                break;

            case "Reminder Date 3":
                mCalendarReminderDate3.set(year, monthOfYear, dayOfMonth);
                updateReminderDate3();
                mButtonName = "Reminder Time 3";
                TimePickerDialog timePickerReminderDate3 = TimePickerDialog.newInstance(NewTaskActivity.this, mCalendarReminderDate3.get(Calendar.HOUR_OF_DAY), mCalendarReminderDate3.get(Calendar.MINUTE), true);
                timePickerReminderDate3.show(getSupportFragmentManager(), "SessionDetailDatePicker");
                break;
        }
    }

    /**
     * Writes the picked hour and minute into the calendar named by mButtonName, keeps its year,
     * month and day, and shows the time on the matching button. The second argument is not used,
     * so seconds keep whatever the calendar held.
     */
    @Override
    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second)
    {
        switch (mButtonName)
        {
            case "Start Time":
                // Example: a start calendar holding some day at 08:13 and a pick of 14:30 gives
                // the same day at 14:30.
                mCalendarStartDate.set(mCalendarStartDate.get(Calendar.YEAR), mCalendarStartDate.get(Calendar.MONTH), mCalendarStartDate.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
                updateTime(mButtonStartTime, mCalendarStartDate);
                break;

            case "End Time":
                mCalendarEndDate.set(mCalendarEndDate.get(Calendar.YEAR), mCalendarEndDate.get(Calendar.MONTH), mCalendarEndDate.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
                updateTime(mButtonEndTime, mCalendarEndDate);
                break;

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
     * Runs after the base class handling for every server reply and acts on two actions. ADD_TASK
     * decides success from the reply text, and ACTIVITY_CASE_LIST fills the case spinner; other
     * actions pass through the switch untouched.
     */
    @Override
    public void onActionComplete(ServerActionHelper.ServerAction serverAction, String inputString, boolean success)
    {
        super.onActionComplete(serverAction, inputString, success);
        // The action name and raw reply are printed to standard output for every reply.
        System.out.println("New Task Activity " + serverAction.name() + " Result: " + inputString);

        switch (serverAction)
        {
            case ADD_TASK:
                // Success is recognised only when the reply text contains "INSERT INTO"; any other
                // reply is shown as an error toast.
                if (inputString.contains("INSERT INTO"))
                {
                    Toast.makeText(this, "New task added", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Toast.makeText(NewTaskActivity.this, "Error: " + inputString, Toast.LENGTH_LONG).show();
                    break;
                }

                // After a successful insert the form closes and the task list opens; after a
                // failure the form stays open with its data.
                finish();
                Intent pageIntent = new Intent(NewTaskActivity.this, TaskListActivity.class);
                startActivity(pageIntent);
                break;

            case ACTIVITY_CASE_LIST:
                // A new list replaces any earlier one, so a repeated response does not duplicate
                // entries.
                taskCaseEntryList = new ArrayList<>();
                // The reply is split into per-case records and each record into fields, using
                // FormatHelper's two split levels.
                String[] caseArray = FormatHelper.splitLevel2InputString(inputString);

                for (String caseInfo: caseArray)
                {
                    String[] valueArray = FormatHelper.splitInputString(caseInfo);
                    // Records with fewer than 34 fields are skipped, since index 33 is read below.
                    if (valueArray.length < 34)
                    {
                        continue;
                    }
                    // Fields 19, 23 and 33 become the case UUID, number and name.
                    TaskCaseEntry taskCaseEntry = new TaskCaseEntry(valueArray[19],valueArray[23], valueArray[33]);

                    taskCaseEntryList.add(taskCaseEntry);
                }

                ArrayAdapter<String> spinnerAdapter2 = new ArrayAdapter<>(NewTaskActivity.this, android.R.layout.simple_spinner_item, android.R.id.text1);
                spinnerAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mSpinnerRelatedToTypeCaseName.setAdapter(spinnerAdapter2);

                for (int index = 0; index < taskCaseEntryList.size(); index++)
                {
                    // Labels read "number - name" and are added in list order, so spinner position
                    // equals list index.
                    spinnerAdapter2.add(String.format("%s - %s", taskCaseEntryList.get(index).getTaskCaseNumber(), taskCaseEntryList.get(index).getTaskCaseName()));
                }

                // Example: picking the second label (pos 1) sets task_case_UUID to the second
                // entry's UUID, which is later sent in slot 23.
                mSpinnerRelatedToTypeCaseName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
                    {
                        task_case_UUID = taskCaseEntryList.get(pos).getTaskCaseUUID();
                    }

                    public void onNothingSelected(AdapterView<?> parent)
                    {
                        // Do nothing.
                    }
                });
                break;
        }
    }

    /**
     * Immutable holder for one case's UUID, number and name, as parsed from the case-list reply.
     */
    private static class TaskCaseEntry
    {

        private final String taskCaseUUID;
        private final String taskCaseNumber;
        private final String taskCaseName;

        TaskCaseEntry(String uuid, String ref, String task_case_name)
        {
            this.taskCaseUUID = uuid;
            this.taskCaseNumber = ref;
            this.taskCaseName = task_case_name;
        }

        String getTaskCaseUUID()
        {
            return taskCaseUUID;
        }

        String getTaskCaseNumber()
        {
            return taskCaseNumber;
        }

        String getTaskCaseName()
        {
            return taskCaseName;
        }
    }
}
