/*
 * Edits one service history record of a contact. The record arrives as a single delimited string
 * under INPUT_KEY and is split into columns, and populateForm copies those columns into text
 * fields, check boxes and two date buttons. The currency and status spinners fill from server
 * lists. Each spinner selects its record value only after its list has loaded, through
 * SelectOnLoad reading the same string again. The save menu item checks the description and then
 * sends every field to the server in a fixed order. onActionComplete reports the reply in a dialog
 * whose OK closes the screen only on success.
 */
package com.privirex.bizcloud.contacts;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.BaseActivity;
import com.privirex.bizcloud.helper.DatePickerFragment;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.privirex.bizcloud.helper.SpinnerHelper;

import java.util.Calendar;
import java.util.Date;

public class ServiceHistoryActivity extends BaseActivity implements DialogInterface.OnClickListener, DatePickerDialog.OnDateSetListener {
	/**
	 * Intent extra and saved-state key for the delimited record string; onCreate reads it from the
	 * launching intent on first creation.
	 */
	public static final String INPUT_KEY = "com.privirex.bizcloud.ServiceHistoryActivity.INPUT_KEY";

	private EditText mEditDescription;
	private CheckBox mCheckDateAppointment;
	private CheckBox mCheckDateTransit;
	private CheckBox mCheckDateCalendarDisplay;
	private EditText mEditDateLocation;
	private Button mButtonDateDate;
	private CheckBox mCheckReminderEmail;
	private CheckBox mCheckReminderSMS;
	private CheckBox mCheckReminderRemindCustomer;
	private CheckBox mCheckReminderRemindAdmin;
	private CheckBox mCheckReminderCalendarDisplay;
	private Button mButtonReminderDate;
	private SpinnerHelper mSpinnerCollectionCode;
	private EditText mEditCollectionAmount;
	private EditText mEditCollectionDetail;
	private EditText mEditCollectionRemark;
	private SpinnerHelper mSpinnerStatus;
	private Calendar mCalendarDateDate;
	private Calendar mCalendarReminderDate;

	/**
	 * The record string as received. Only onCreate assigns it, so edits never change it, and saved
	 * state and the spinner selections always work from the original values.
	 */
	private String mSaveData = "";
	/**
	 * Record identifier taken from column 0 and sent back unchanged as the first save argument.
	 */
	private String uuid= "";

	// Positions of the fields within the service history input string
	private enum ServiceHistoryColumn {
		/**
		 * Columns 1 and 16 are never read here. A record string that splits into fewer than 20
		 * parts throws ArrayIndexOutOfBoundsException in populateForm.
		 */
		UUID(0),
		DESCRIPTION(2),
		DATE_APPOINTMENT(3),
		DATE_TRANSIT(4),
		DATE_CALENDAR_DISPLAY(5),
		DATE_LOCATION(6),
		DATE_DATE(7),
		REMINDER_EMAIL(9),
		REMINDER_SMS(8),
		REMINDER_REMIND_CUSTOMER(10),
		REMINDER_REMIND_ADMIN(11),
		REMINDER_CALENDAR_DISPLAY(12),
		REMINDER_DATE(13),
		COLLECTION_CODE(14),
		COLLECTION_AMOUNT(15),
		COLLECTION_DETAIL(17),
		COLLECTION_REMARK(18),
		STATUS(19);

		final int column;

		ServiceHistoryColumn(int column) {
			this.column = column;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_service_history);

		// Both calendars start at the current moment, so a date column that does not parse leaves
		// today's date on its button.
		mCalendarDateDate = Calendar.getInstance();
		mCalendarReminderDate = Calendar.getInstance();

		mEditDescription = findViewById(R.id.service_history_description);

		mCheckDateAppointment = findViewById(R.id.service_history_date_appointment);
		mCheckDateTransit = findViewById(R.id.service_history_date_transit);
		mCheckDateCalendarDisplay = findViewById(R.id.service_history_date_calendar_display);
		mEditDateLocation = findViewById(R.id.service_history_date_location);
		mButtonDateDate = findViewById(R.id.service_history_date_date);

		mCheckReminderEmail = findViewById(R.id.service_history_reminder_email);
		mCheckReminderSMS = findViewById(R.id.service_history_reminder_sms);
		mCheckReminderRemindCustomer = findViewById(R.id.service_history_reminder_remind_customer);
		mCheckReminderRemindAdmin = findViewById(R.id.service_history_reminder_remind_admin);
		mCheckReminderCalendarDisplay = findViewById(R.id.service_history_reminder_calendar_display);
		mButtonReminderDate = findViewById(R.id.service_history_reminder_date);

		// Each spinner loads its list from the server, and its listener receives the column whose
		// value it must select once loading ends.
		mSpinnerCollectionCode = new SpinnerHelper(this, (com.privirex.bizcloud.helper.FormSpinnerView) findViewById(R.id.service_history_collection_currency_code), ServerActionHelper.ServerAction.PICK_CURRENCY, new SelectOnLoad(ServiceHistoryColumn.COLLECTION_CODE));
		mEditCollectionAmount = findViewById(R.id.service_history_collection_amount);
		mEditCollectionDetail = findViewById(R.id.service_history_collection_detail);
		mEditCollectionRemark = findViewById(R.id.service_history_collection_remark);
		mSpinnerStatus = new SpinnerHelper(this, (com.privirex.bizcloud.helper.FormSpinnerView) findViewById(R.id.service_history_status), ServerActionHelper.ServerAction.PICK_SERVICE_RECORD_STATUS, new SelectOnLoad(ServiceHistoryColumn.STATUS));

		// On first creation the string comes from the launching intent; after re-creation it comes
		// from the bundle written in onSaveInstanceState.
		if (savedInstanceState == null) {
			mSaveData = getIntent().getStringExtra(INPUT_KEY);
		} else {
			mSaveData = savedInstanceState.getString(INPUT_KEY);
		}
		// Runs only after every view is bound, since it writes into all of them.
		populateForm(mSaveData);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.service_history, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_save_changes) {
			// An empty description shows a toast and sends nothing, and the form stays open.
			if (TextUtils.isEmpty(mEditDescription.getText().toString())) {
				Toast.makeText(this, "Description field is empty", Toast.LENGTH_LONG).show();
				return super.onOptionsItemSelected(item);
			}
			// Dates are sent as the button captions, so the text produced by
			// FormatHelper.formatInputDate is what the server receives. Spinners contribute their
			// getId() values, while SelectOnLoad selects them by display name.
			mServerActionHelper.getAction(ServerActionHelper.ServerAction.CONTACT_SET_SERVICE_HISTORY,
					uuid,
					mEditDescription.getText().toString(),
					toYesNo(mCheckDateAppointment.isChecked()),
					toYesNo(mCheckDateTransit.isChecked()),
					toYesNo(mCheckDateCalendarDisplay.isChecked()),
					mEditDateLocation.getText().toString(),
					mButtonDateDate.getText().toString(),
					toYesNo(mCheckReminderEmail.isChecked()),
					toYesNo(mCheckReminderSMS.isChecked()),
					toYesNo(mCheckReminderRemindCustomer.isChecked()),
					toYesNo(mCheckReminderRemindAdmin.isChecked()),
					toYesNo(mCheckReminderCalendarDisplay.isChecked()),
					mButtonReminderDate.getText().toString(),
					mSpinnerCollectionCode.getId(),
					mEditCollectionAmount.getText().toString(),
					mEditCollectionDetail.getText().toString(),
					mEditCollectionRemark.getText().toString(),
					mSpinnerStatus.getId());
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Applies the same slide animation that onClick uses when the screen closes.
		overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the original input string is stored; on re-creation populateForm rebuilds the form
		// from it.
		outState.putString(INPUT_KEY, mSaveData);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Both date handlers share setDate and differ only in which calendar and button they update.
	 */
	public void setDateDate(View v) {
		setDate(mCalendarDateDate, mButtonDateDate);
	}

	public void setReminderDate(View v) {
		setDate(mCalendarReminderDate, mButtonReminderDate);
	}

	/**
	 * Opens a picker preset to the calendar's year, zero-based month and day. The listener writes
	 * the choice back into that same Calendar and updates the button caption, so reopening starts
	 * from the last pick; for example, choosing 5 March stores month 2 and shows the date through
	 * formatInputDate.
	 */
	private void setDate(final Calendar calendar, final Button button) {
		Bundle args = new Bundle();
		args.putInt("com.privirex.bizcloud.helper.DatePickerFragment.YEAR", calendar.get(Calendar.YEAR));
		args.putInt("com.privirex.bizcloud.helper.DatePickerFragment.MONTH", calendar.get(Calendar.MONTH));
		args.putInt("com.privirex.bizcloud.helper.DatePickerFragment.DAY", calendar.get(Calendar.DAY_OF_MONTH));

		DatePickerFragment datePickerFragment = new DatePickerFragment();
		datePickerFragment.setArguments(args);
		datePickerFragment.setOnDateSetListener((view1, year, month, day) -> {
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, month);
			calendar.set(Calendar.DAY_OF_MONTH, day);
			button.setText(FormatHelper.formatInputDate(calendar));
		});

		datePickerFragment.show(getSupportFragmentManager(), null);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

	}

	/**
	 * Fills every field except the two spinners, which SelectOnLoad sets later.
	 */
	private void populateForm(String data) {
		String[] results = FormatHelper.splitInputString(data);

		uuid = results[ServiceHistoryColumn.UUID.column];

		mEditDescription.setText(results[ServiceHistoryColumn.DESCRIPTION.column]);

		mCheckDateAppointment.setChecked(FormatHelper.convertStringToBoolean(results[ServiceHistoryColumn.DATE_APPOINTMENT.column]));
		mCheckDateTransit.setChecked(FormatHelper.convertStringToBoolean(results[ServiceHistoryColumn.DATE_TRANSIT.column]));
		mCheckDateCalendarDisplay.setChecked(FormatHelper.convertStringToBoolean(results[ServiceHistoryColumn.DATE_CALENDAR_DISPLAY.column]));
		mEditDateLocation.setText(results[ServiceHistoryColumn.DATE_LOCATION.column]);
		// A null date leaves the calendar at its current value. The button caption is set either
		// way, so it always shows a date.
		Date calendarDate = FormatHelper.convertStringToDate(results[ServiceHistoryColumn.DATE_DATE.column]);
		if (calendarDate != null) {
			mCalendarDateDate.setTime(calendarDate);
		}
		mButtonDateDate.setText(FormatHelper.formatInputDate(mCalendarDateDate));

		mCheckReminderEmail.setChecked(FormatHelper.convertStringToBoolean(results[ServiceHistoryColumn.REMINDER_EMAIL.column]));
		mCheckReminderSMS.setChecked(FormatHelper.convertStringToBoolean(results[ServiceHistoryColumn.REMINDER_SMS.column]));
		mCheckReminderRemindCustomer.setChecked(FormatHelper.convertStringToBoolean(results[ServiceHistoryColumn.REMINDER_REMIND_CUSTOMER.column]));
		mCheckReminderRemindAdmin.setChecked(FormatHelper.convertStringToBoolean(results[ServiceHistoryColumn.REMINDER_REMIND_ADMIN.column]));
		mCheckReminderCalendarDisplay.setChecked(FormatHelper.convertStringToBoolean(results[ServiceHistoryColumn.REMINDER_CALENDAR_DISPLAY.column]));
		Date reminderDate = FormatHelper.convertStringToDate(results[ServiceHistoryColumn.REMINDER_DATE.column]);
		if (reminderDate != null) {
			mCalendarReminderDate.setTime(reminderDate);
		}
		mButtonReminderDate.setText(FormatHelper.formatInputDate(mCalendarReminderDate));

		mEditCollectionAmount.setText(results[ServiceHistoryColumn.COLLECTION_AMOUNT.column]);
		mEditCollectionDetail.setText(results[ServiceHistoryColumn.COLLECTION_DETAIL.column]);
		mEditCollectionRemark.setText(results[ServiceHistoryColumn.COLLECTION_REMARK.column]);
	}

	/**
	 * Selects the record's currency or status (a display name) once the spinner's list has arrived.
	 */
	private class SelectOnLoad implements SpinnerHelper.OnSpinnerLoadedListener {
		private final ServiceHistoryColumn mColumn;

		SelectOnLoad(ServiceHistoryColumn column) {
			mColumn = column;
		}

		@Override
		public void onSpinnerLoaded() {
			// STATUS picks the status spinner; any other column, which here is only
			// COLLECTION_CODE, picks the currency spinner.
			SpinnerHelper spinner = mColumn == ServiceHistoryColumn.STATUS ? mSpinnerStatus : mSpinnerCollectionCode;
			// Splits mSaveData again rather than keeping populateForm's array, and selects the
			// entry matching the stored text.
			spinner.setSelection(FormatHelper.splitInputString(mSaveData)[mColumn.column]);
		}

		@Override
		public void onSpinnerChanged() {
		}
	}

	// The server expects "Yes"/"No" for flags
	private String toYesNo(boolean checked){
		if(checked){
			return "Yes";
		}
		return "No";
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// In this code only the success dialog's OK button is given this listener, so this
		// finishes the screen after a save succeeds.
		finish();
		overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
	}

	@Override
	public void onActionComplete(ServerActionHelper.ServerAction serverAction, String result, boolean isSuccess) {
		if(serverAction == ServerActionHelper.ServerAction.CONTACT_SET_SERVICE_HISTORY) {
			// Failure is a failed request or an exact text match on the result. With a null
			// listener, OK only dismisses the dialog, leaving the form open to retry. Any other
			// text closes the form on OK.
			if(!isSuccess || result.contentEquals("Service history failed to update")){
				new AlertDialog.Builder(this)
						.setMessage(result)
						.setPositiveButton(android.R.string.ok, null)
						.show();
			} else {
				new AlertDialog.Builder(this)
						.setMessage(result)
						.setPositiveButton(android.R.string.ok, this)
						.show();
			}
		}
		// The base class still receives every action result, including results this screen
		// ignores.
		super.onActionComplete(serverAction, result, isSuccess);
	}

}
