/*
 * Collects the fields of a new event (customer, category, event, start and end dates and times,
 * title, location, venue, cost, two capacity spinners and up to three reminders) and, after a
 * connection check and validation, calls addNewEvent. Every date and time button opens a picker
 * dialog, and all results arrive in the shared callbacks onDateSet and onTimeSet. The string field
 * mButtonName is set just before each dialog is shown and tells those callbacks which calendar and
 * button to update. Picking a start, end or reminder date through onDateSet stores it and then
 * opens the matching time picker. Server replies arrive in onActionComplete, which reports the
 * ADD_EVENT outcome, closes this screen and opens the event list.
 */
package com.privirex.bizcloud.activity;

import android.app.AlertDialog;
import android.content.Context;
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
import android.widget.Spinner;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.BaseActivity;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.privirex.bizcloud.helper.SpinnerHelper;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class NewEventActivity extends BaseActivity
        implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener {

    /**
     * Each calendar holds one picked moment: date pickers overwrite year, month and day, and time
     * pickers overwrite hour and minute, leaving seconds untouched. The event, start, end and due
     * calendars start at the current time in onCreate, while the three reminder calendars stay
     * null until their date button is clicked.
     */
    private Calendar mCalendarEventDate;
    private Calendar mCalendarStartDate;
    private Calendar mCalendarEndDate;
    private Calendar mCalendarDueDate;
    private Calendar mCalendarReminderDate1;
    private Calendar mCalendarReminderDate2;
    private Calendar mCalendarReminderDate3;

    private EditText mEditTitle;
    private EditText mEditLocation;
    private EditText mEditVenue;
    private EditText mEditVenueRemark;
    private EditText mEditCost;
    private EditText mEditDescription;

    private Button mButtonEventDate;
    private Button mButtonStartDate;
    private Button mButtonStartTime;
    private Button mButtonEndDate;
    private Button mButtonEndTime;
    private Button mButtonReminderDate1;
    private Button mButtonReminderTime1;
    private Button mButtonReminderDate2;
    private Button mButtonReminderTime2;
    private Button mButtonReminderDate3;
    private Button mButtonReminderTime3;

    private FloatingActionButton mButtonAdd;

    /**
     * Routing key read by onDateSet and onTimeSet. Each handler that shows a picker sets it first,
     * and a date case that chains into a time picker switches it to the matching time key. A value
     * that matches no case makes the callback do nothing.
     */
    private String mButtonName;

    private Spinner mSpinnerCustomer;
    private SpinnerHelper mSpinnerCategory;
    private Spinner mSpinnerMaxAttender;
    private Spinner mSpinnerMaxOwner;

    /**
     * Backing list for both capacity spinners, filled with 1 to 500 in onCreate; spinner position
     * p shows the value p + 1.
     */
    private final List<Integer> list = new ArrayList<Integer>();

    /**
     * UUID of the chosen customer; it stays empty if no item is ever selected, for example when
     * contactList is empty.
     */
    private String customer_UUID = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_event);

        mCalendarEventDate = Calendar.getInstance();
        mCalendarStartDate = Calendar.getInstance();
        mCalendarEndDate = Calendar.getInstance();
        mCalendarDueDate = Calendar.getInstance();

        mSpinnerCategory = new SpinnerHelper(this, (Spinner) findViewById(R.id.event_category), ServerActionHelper.ServerAction.ACTIVITY_EVENT_CATEGORY);

        /////////////////////////
        // CUSTOMER
        /////////////////////////
        mSpinnerCustomer = (Spinner) findViewById(R.id.event_customer);
        // Names are added in contactList order, so a spinner position is also an index into
        // contactList, which is what lets onItemSelected read the UUID by position.
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, android.R.id.text1);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerCustomer.setAdapter(spinnerAdapter);
        for (int i = 0; i < contactList.size(); i++) {
            spinnerAdapter.add(contactList.get(i).getCustomer());
        }
        mSpinnerCustomer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Relies on the adapter and contactList sharing the same order; sorting or
                // filtering only the adapter would return the wrong customer's UUID.
                customer_UUID = contactList.get(position).getCustomer_uuid();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        /////////////////////////
        // EVENT DATE
        /////////////////////////
        mButtonEventDate = (Button) findViewById(R.id.event_date);
        mButtonEventDate.setOnClickListener(v -> {
            mButtonName = "Event Date";
            // Pickers are seeded from the calendar's fields. Calendar months are zero-based, so
            // March is passed as 2 and onDateSet receives the same zero-based month back.
            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(NewEventActivity.this, mCalendarEventDate.get(Calendar.YEAR), mCalendarEventDate.get(Calendar.MONTH), mCalendarEventDate.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });
        // Shows today's date on the button before any pick.
        updateDate(mButtonEventDate, mCalendarEventDate);

        /////////////////////////
        // START DATE
        /////////////////////////
        mButtonStartDate = (Button) findViewById(R.id.event_start_date);
        mButtonStartTime = (Button) findViewById(R.id.event_start_time);
        mButtonStartDate.setOnClickListener(v -> {
            mButtonName = "Start Date";
            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(NewEventActivity.this, mCalendarStartDate.get(Calendar.YEAR), mCalendarStartDate.get(Calendar.MONTH), mCalendarStartDate.get(Calendar.DAY_OF_MONTH));
            // Start dates before today cannot be chosen.
            datePickerDialog.setMinDate(Calendar.getInstance());
            datePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });
        updateStartDate();


        /////////////////////////
        // START TIME
        /////////////////////////
        mButtonStartTime = (Button) findViewById(R.id.event_start_time);
        // Opens the time picker alone, editing only hour and minute of the start calendar; the
        // date stays as last picked, or today. The final true selects 24-hour mode.
        mButtonStartTime.setOnClickListener(v -> {
            mButtonName = "Start Time";

            TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
                    NewEventActivity.this,
                    mCalendarStartDate.get(Calendar.HOUR_OF_DAY),
                    mCalendarStartDate.get(Calendar.MINUTE), true);
            timePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });

        /////////////////////////
        // END DATE
        /////////////////////////
        mButtonEndDate = (Button) findViewById(R.id.event_end_date);
        mButtonEndTime = (Button) findViewById(R.id.event_end_time);
        mButtonEndDate.setOnClickListener(v -> {
            mButtonName = "End Date";

            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(NewEventActivity.this, mCalendarEndDate.get(Calendar.YEAR), mCalendarEndDate.get(Calendar.MONTH), mCalendarEndDate.get(Calendar.DAY_OF_MONTH));
            // End dates before the start calendar's day are blocked; a later time on the same day
            // is checked only in validateField.
            datePickerDialog.setMinDate(mCalendarStartDate);
            datePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
            // This listener replaces the activity as the dialog's callback, so an end date picked
            // here is stored and shown without opening the time picker that the End Date case of
            // onDateSet would chain to.
            datePickerDialog.setOnDateSetListener((view, year, monthOfYear, dayOfMonth) -> {
                mCalendarEndDate.set(year, monthOfYear, dayOfMonth);
                updateDate(mButtonEndDate, mCalendarEndDate);
            });
        });

        /////////////////////////
        // END TIME
        /////////////////////////
        mButtonEndTime = (Button) findViewById(R.id.event_end_time);
        mButtonEndTime.setOnClickListener(v -> {
            // Nothing opens while the end date button shows no text.
            if (mButtonEndDate.getText().toString().isEmpty()) {
                return;
            }
            mButtonName = "End Time";

            TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
                    NewEventActivity.this,
                    mCalendarEndDate.get(Calendar.HOUR_OF_DAY),
                    mCalendarEndDate.get(Calendar.MINUTE), true);
            timePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });

        /////////////////////////
        // OTHER INPUT FIELDS
        /////////////////////////
        mEditTitle = (EditText) findViewById(R.id.event_title);
        mEditLocation = (EditText) findViewById(R.id.event_location);
        mEditVenue = (EditText) findViewById(R.id.event_venue);
        mEditVenueRemark = (EditText) findViewById(R.id.event_venue_remark);
        mEditDescription = (EditText) findViewById(R.id.event_description);
        mEditCost = (EditText) findViewById(R.id.event_cost);

        /////////////////////////
        // MAX ATTENDER
        /////////////////////////
        mSpinnerMaxAttender = (Spinner) findViewById(R.id.event_max_attender);
        mSpinnerMaxOwner = (Spinner) findViewById(R.id.event_max_owner);

        // Position 0 holds 1, so both spinners start at a capacity of 1.
        for (int i = 1; i <= 500; i++) {
            list.add(i);
        }
        ArrayAdapter<Integer> dataAdapter = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSpinnerMaxAttender.setAdapter(dataAdapter);
        // Both spinners share one adapter and list but keep separate selections.
        mSpinnerMaxOwner.setAdapter(dataAdapter);

        mButtonReminderDate1 = (Button) findViewById(R.id.event_reminder_date_1);
        mButtonReminderTime1 = (Button) findViewById(R.id.event_reminder_time_1);
        mButtonReminderDate1.setOnClickListener(v -> {
            // Each click resets the calendar to now, so a new pick starts from the current time
            // and drops any earlier reminder-1 time of day.
            mCalendarReminderDate1 = Calendar.getInstance();
            mButtonName = "Reminder Date 1";
            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(NewEventActivity.this, mCalendarReminderDate1.get(Calendar.YEAR), mCalendarReminderDate1.get(Calendar.MONTH), mCalendarReminderDate1.get(Calendar.DAY_OF_MONTH));
            // The allowed range runs from today up to mCalendarDueDate, which onCreate sets to the
            // current time and nothing in this class changes.
            datePickerDialog.setMinDate(Calendar.getInstance());
            datePickerDialog.setMaxDate(mCalendarDueDate);
            datePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });
        mButtonReminderTime1.setOnClickListener(v -> {
            // mCalendarReminderDate1 is created only by the date button's handler, so this text
            // check stays ahead of the calendar reads below.
            if (mButtonReminderDate1.getText().toString().isEmpty()) {
                return;
            }
            mButtonName = "Reminder Time 1";
            TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
                    NewEventActivity.this,
                    mCalendarReminderDate1.get(Calendar.HOUR_OF_DAY),
                    mCalendarReminderDate1.get(Calendar.MINUTE), true);
            timePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });

        mButtonReminderDate2 = (Button) findViewById(R.id.event_reminder_date_2);
        mButtonReminderDate2.setOnClickListener(v -> {
            // Reminders are filled in order: reminder 2 needs a date on reminder 1 first.
            if (mButtonReminderDate1.getText().toString().isEmpty()) {
                new AlertDialog.Builder(NewEventActivity.this)
                        .setTitle("Please input for Reminder Date 1 first.")
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return;
            }
            mCalendarReminderDate2 = Calendar.getInstance();
            mButtonName = "Reminder Date 2";
            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(NewEventActivity.this, mCalendarReminderDate2.get(Calendar.YEAR), mCalendarReminderDate2.get(Calendar.MONTH), mCalendarReminderDate2.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.setMinDate(Calendar.getInstance());
            datePickerDialog.setMaxDate(mCalendarDueDate);
            datePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });
        mButtonReminderTime2 = (Button) findViewById(R.id.event_reminder_time_2);
        mButtonReminderTime2.setOnClickListener(v -> {
            if (mButtonReminderDate2.getText().toString().isEmpty()) {
                return;
            }
            mButtonName = "Reminder Time 2";
            TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
                    NewEventActivity.this,
                    mCalendarReminderDate2.get(Calendar.HOUR_OF_DAY),
                    mCalendarReminderDate2.get(Calendar.MINUTE), true);
            timePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });

        mButtonReminderDate3 = (Button) findViewById(R.id.event_reminder_date_3);
        mButtonReminderDate3.setOnClickListener(v -> {
            // Both earlier reminders are checked in order, so the message names the first missing
            // one.
            if (mButtonReminderDate1.getText().toString().isEmpty()) {
                new AlertDialog.Builder(NewEventActivity.this)
                        .setTitle("Please input for Reminder Date 1 first.")
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return;
            }
            if (mButtonReminderDate2.getText().toString().isEmpty()) {
                new AlertDialog.Builder(NewEventActivity.this)
                        .setTitle("Please input for Reminder Date 2 first.")
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return;
            }

            mCalendarReminderDate3 = Calendar.getInstance();
            mButtonName = "Reminder Date 3";
            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(NewEventActivity.this, mCalendarReminderDate3.get(Calendar.YEAR), mCalendarReminderDate3.get(Calendar.MONTH), mCalendarReminderDate3.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.setMinDate(Calendar.getInstance());
            datePickerDialog.setMaxDate(mCalendarDueDate);
            datePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });
        mButtonReminderTime3 = (Button) findViewById(R.id.event_reminder_time_3);
        mButtonReminderTime3.setOnClickListener(v -> {
            if (mButtonReminderDate3.getText().toString().isEmpty()) {
                return;
            }
            mButtonName = "Reminder Time 3";
            TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
                    NewEventActivity.this,
                    mCalendarReminderDate3.get(Calendar.HOUR_OF_DAY),
                    mCalendarReminderDate3.get(Calendar.MINUTE), true);
            timePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });

        mButtonAdd = (FloatingActionButton) findViewById(R.id.event_add);
        mButtonAdd.setOnClickListener(view -> {
            // Connectivity is checked before validation, so an offline user sees the snackbar even
            // when fields are invalid.
            if (!isConnected()) {
                Snackbar.make(view, "Please connect to the internet to proceed.", Snackbar.LENGTH_LONG).show();
                return;
            }

            if (!validateField()) {
                return;
            }
            addNewEvent();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void addNewEvent() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String uuid = UUID.randomUUID().toString();
    }

    /**
     * Writes the calendar's date, formatted by FormatHelper.DATE_DISPLAY, onto the given button;
     * the updateStartDate, updateEndDate and reminder variants do the same for a fixed button and
     * calendar.
     */
    private void updateDate(Button button, Calendar calendar) {
        button.setText(FormatHelper.DATE_DISPLAY.format(calendar.getTime()));
    }

    /**
     * Writes only the formatted time; onTimeSet calls it after writing hour and minute.
     */
    private void updateTime(Button button, Calendar calendar) {
        button.setText(FormatHelper.TIME_DISPLAY.format(calendar.getTime()));
    }

    private void updateStartDate() {
        mButtonStartDate.setText(FormatHelper.DATE_DISPLAY.format(mCalendarStartDate.getTime()));
    }

    private void updateEndDate() {
        mButtonEndDate.setText(FormatHelper.DATE_DISPLAY.format(mCalendarEndDate.getTime()));
    }

    /**
     * Reads mCalendarReminderDate1, so it runs only after the reminder-1 click handler has created
     * it; onDateSet is its sole caller.
     */
    private void updateReminderDate1() {
        mButtonReminderDate1.setText(FormatHelper.DATE_DISPLAY.format(mCalendarReminderDate1.getTime()));
    }

    private void updateReminderDate2() {
        mButtonReminderDate2.setText(FormatHelper.DATE_DISPLAY.format(mCalendarReminderDate2.getTime()));
    }

    private void updateReminderDate3() {
        mButtonReminderDate3.setText(FormatHelper.DATE_DISPLAY.format(mCalendarReminderDate3.getTime()));
    }

    /**
     * Shows a dialog for the first failing rule and returns false, checking start/end order before
     * the title. Example: start 10:00 and end 09:30 on the same day makes after() true, so the
     * title is not checked at all.
     */
    private boolean validateField() {
        // Compares full date and time. An end equal to the start passes, because after() is
        // strict.
        // An end date that was never picked is not compared.
        if (!mButtonEndDate.getText().toString().isEmpty() && mCalendarStartDate.getTime().after(mCalendarEndDate.getTime())) {
            new AlertDialog.Builder(NewEventActivity.this)
                    .setTitle("Start Date should be before End Date.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return false;
        }
        // TextUtils.isEmpty tests only for null or zero length, so a title made of spaces passes.
        if (TextUtils.isEmpty(mEditTitle.getText())) {
            new AlertDialog.Builder(NewEventActivity.this)
                    .setTitle("Title field is empty.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return false;
        }
        return true;
    }

    private boolean isConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Any non-null active network counts as connected; its connection state is not inspected.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) { // connected to the internet
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onDateSet(
            DatePickerDialog view,
            int year, int monthOfYear, int dayOfMonth) {
        // A switch on a String throws NullPointerException when mButtonName is null; every handler
        // that shows a picker sets it first.
        switch (mButtonName) {
            case "Event Date":
                mCalendarEventDate.set(year, monthOfYear, dayOfMonth);
                updateDate(mButtonEventDate, mCalendarEventDate);
                break;
            case "Start Date":
                // Calendar.set(y, m, d) keeps hour and minute. Example: with a start of today
                // 14:30, picking 5 March gives 5 March 14:30, and the chained time picker opens at
                // 14:30.
                mCalendarStartDate.set(year, monthOfYear, dayOfMonth);
                updateStartDate();
                // Switching the key before showing the picker routes its result to the Start Time
                // case of onTimeSet.
                mButtonName = "Start Time";
                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
                        NewEventActivity.this,
                        mCalendarStartDate.get(Calendar.HOUR_OF_DAY),
                        mCalendarStartDate.get(Calendar.MINUTE), true);
                timePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
                break;
            case "End Date":
                mCalendarEndDate.set(year, monthOfYear, dayOfMonth);
                updateEndDate();
                mButtonName = "End Time";
                timePickerDialog = TimePickerDialog.newInstance(
                        NewEventActivity.this,
                        mCalendarEndDate.get(Calendar.HOUR_OF_DAY),
                        mCalendarEndDate.get(Calendar.MINUTE), true);
                timePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
                break;
            case "Reminder Date 1":
                // Only reachable after the reminder-1 click handler created this calendar, because
                // that handler is what sets this key.
                mCalendarReminderDate1.set(year, monthOfYear, dayOfMonth);
                updateReminderDate1();
                mButtonName = "Reminder Time 1";
                timePickerDialog = TimePickerDialog.newInstance(
                        NewEventActivity.this,
                        mCalendarReminderDate1.get(Calendar.HOUR_OF_DAY),
                        mCalendarReminderDate1.get(Calendar.MINUTE), true);
                timePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
                break;
            case "Reminder Date 2":
                mCalendarReminderDate2.set(year, monthOfYear, dayOfMonth);
                updateReminderDate2();
                mButtonName = "Reminder Time 2";
                timePickerDialog = TimePickerDialog.newInstance(
                        NewEventActivity.this,
                        mCalendarReminderDate2.get(Calendar.HOUR_OF_DAY),
                        mCalendarReminderDate2.get(Calendar.MINUTE), true);
                timePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
                break;
            case "Reminder Date 3":
                mCalendarReminderDate3.set(year, monthOfYear, dayOfMonth);
                updateReminderDate3();
                mButtonName = "Reminder Time 3";
                timePickerDialog = TimePickerDialog.newInstance(
                        NewEventActivity.this,
                        mCalendarReminderDate3.get(Calendar.HOUR_OF_DAY),
                        mCalendarReminderDate3.get(Calendar.MINUTE), true);
                timePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
                break;
        }
    }

    @Override
    public void onTimeSet(
            final TimePickerDialog view,
            int hourOfDay, int minute, int second) {
        // The seconds argument is ignored, and set(y, m, d, h, min) leaves the existing seconds in
        // place, so they still count in validateField. Example: a start of 10:00:45 and an end of
        // 10:00:10 both show 10:00 but are rejected.
        switch (mButtonName) {
            case "Start Time":
                // Writes the date back with its own values so that only hour and minute change.
                mCalendarStartDate.set(
                        mCalendarStartDate.get(Calendar.YEAR),
                        mCalendarStartDate.get(Calendar.MONTH),
                        mCalendarStartDate.get(Calendar.DAY_OF_MONTH),
                        hourOfDay,
                        minute
                );
                updateTime(mButtonStartTime, mCalendarStartDate);
                break;
            case "End Time":
                mCalendarEndDate.set(
                        mCalendarEndDate.get(Calendar.YEAR),
                        mCalendarEndDate.get(Calendar.MONTH),
                        mCalendarEndDate.get(Calendar.DAY_OF_MONTH),
                        hourOfDay,
                        minute
                );
                updateTime(mButtonEndTime, mCalendarEndDate);
                break;
            case "Reminder Time 1":
                mCalendarReminderDate1.set(
                        mCalendarReminderDate1.get(Calendar.YEAR),
                        mCalendarReminderDate1.get(Calendar.MONTH),
                        mCalendarReminderDate1.get(Calendar.DAY_OF_MONTH),
                        hourOfDay,
                        minute
                );
                updateTime(mButtonReminderTime1, mCalendarReminderDate1);
                break;
            case "Reminder Time 2":
                mCalendarReminderDate2.set(
                        mCalendarReminderDate2.get(Calendar.YEAR),
                        mCalendarReminderDate2.get(Calendar.MONTH),
                        mCalendarReminderDate2.get(Calendar.DAY_OF_MONTH),
                        hourOfDay,
                        minute
                );
                updateTime(mButtonReminderTime2, mCalendarReminderDate2);
                break;
            case "Reminder Time 3":
                mCalendarReminderDate3.set(
                        mCalendarReminderDate3.get(Calendar.YEAR),
                        mCalendarReminderDate3.get(Calendar.MONTH),
                        mCalendarReminderDate3.get(Calendar.DAY_OF_MONTH),
                        hourOfDay,
                        minute
                );
                updateTime(mButtonReminderTime3, mCalendarReminderDate3);
                break;
        }
    }

    @Override
    public void onActionComplete(ServerActionHelper.ServerAction serverAction, String result, boolean isSuccess) {
        // The base class handles the result first.
        super.onActionComplete(serverAction, result, isSuccess);
        System.out.println("New Event Activity " + serverAction.name() + " Result: " + result);
        if (serverAction == ServerActionHelper.ServerAction.ADD_EVENT) {
            // Success is judged by the reply text containing INSERT INTO, not by isSuccess; any
            // other reply is shown as an error.
            if (result.contains("INSERT INTO")) {
                Toast.makeText(this, "New event added", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Error: " + result, Toast.LENGTH_LONG).show();
            }
            // The screen closes and the event list opens in both cases.
            finish();

            Intent intentEvent = new Intent(this, EventListActivity.class);
            startActivity(intentEvent);
        }

    }
}
