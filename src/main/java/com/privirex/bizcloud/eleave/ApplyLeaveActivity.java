/*
 * A leave-application form that loads leave types and day types from the server into spinners and
 * keeps a From/To date pair in two Calendars, which the date fragments and a date picker edit.
 * Whenever the dates or day type change, it asks the server for a resume-work date. Every server
 * call goes through the inherited mServerActionHelper, and replies come back through
 * onActionComplete. That method fills the spinners, shows the resume date, hides the progress bar,
 * and after a submit either opens the leave history or shows the server's message. An optional
 * image from the camera or gallery is kept as a full bitmap for upload and shown scaled. Form
 * state, including the image URI but not the bitmap, is saved as a SavedData and reapplied in
 * onRestoreInstanceState, after onCreate has rebuilt the views.
 */
package com.privirex.bizcloud.eleave;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.BaseActivity;
import com.privirex.bizcloud.helper.DateBaseFragment;
import com.privirex.bizcloud.helper.DatePickerFragment;
import com.privirex.bizcloud.helper.DayFragment;
import com.privirex.bizcloud.helper.EntryFieldView;
import com.privirex.bizcloud.helper.FormEditView;
import com.privirex.bizcloud.helper.FormImageView;
import com.privirex.bizcloud.helper.FormSpinnerView;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ImageHelper;
import com.privirex.bizcloud.helper.PermissionHelper;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class ApplyLeaveActivity extends BaseActivity {

    /**
     * Extra set to true on the LeaveHistoryActivity intent, and only after a submit reply
     * containing "SUCCESS".
     */
    public static final String INTENT_LEAVE_SUCCESS = "com.privirex.bizcloud.eleave.ApplyLeaveActivity.INTENT_LEAVE_SUCCESS";
    /**
     * Bundle key under which onSaveInstanceState stores the single SavedData snapshot.
     */
    private static final String SAVED_DATA = "com.privirex.bizcloud.eleave.ApplyLeaveActivity.SAVED_DATA";

    /**
     * Request code passed to PermissionHelper and matched again in onRequestPermissionsResult to
     * resume the camera flow.
     */
    private static final int REQUEST_PERMISSION_CAMERA = 101;

    /**
     * The camera result carries no image here; the bitmap is read from mCurrentImageUri, which
     * showCamera records before launching.
     */
    private ActivityResultLauncher<Intent> imageCaptureLauncher;
    private ActivityResultLauncher<PickVisualMediaRequest> pickMedia;

    private MaterialProgressBar mProgressBar;
    private FormSpinnerView mSpinnerLeaveType;
    private FormSpinnerView mSpinnerDay;
    private FormSpinnerView mSpinnerDayPeriod;
    private DayFragment mFragmentFromDate;
    private DayFragment mFragmentToDate;
    private EntryFieldView mEntryDateResume;
    private FormEditView mEditReason;
    private FormImageView mButtonAttachment1;
    private FormEditView mEditReliefPersonnel;
    private FormEditView mEditEmergencyContact;

    private Button mButtonSubmit;

    /**
     * Full-size bitmap sent with the submit; it stays null when nothing is attached, and the form
     * only shows a 100x100 copy.
     */
    private Bitmap mAttachment1;
    /**
     * String form of the attachment URI, set before a camera launch or on a gallery pick, and
     * saved across recreation so the bitmap can be read again.
     */
    private String mCurrentImageUri;
    private Calendar mCalendarFromDate;
    private Calendar mCalendarToDate;
    /**
     * Wanted spinner positions, kept apart from the spinners because the server replies replace
     * the adapters later; onActionComplete applies the leave-type and day positions once their
     * lists arrive.
     */
    private int mSpinnerLeaveTypePosition;
    private int mSpinnerDayPeriodPosition;
    private int mSpinnerDayPosition;

    @Override
    protected  void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eleave_apply_leave);
        imageCaptureLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled capture, or a missing URI, leaves the current attachment
                    // unchanged.
                    if (result.getResultCode() == Activity.RESULT_OK && !TextUtils.isEmpty(mCurrentImageUri)) {
                        setAttachment(ImageHelper.getBitmapFromUri(getContentResolver(), Uri.parse(mCurrentImageUri)));
                    }
                });

        // The picker returns null when the user backs out, which also leaves the attachment as it
        // was.
        pickMedia = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
            if (uri != null) {
                mCurrentImageUri = uri.toString();
                setAttachment(ImageHelper.getBitmapFromUri(getContentResolver(), uri));
            }
        });

        // Both calendars start at the current moment, so From and To begin on the same day.
        mCalendarFromDate = Calendar.getInstance();
        mCalendarToDate = Calendar.getInstance();


        mProgressBar = findViewById(R.id.progress_bar);
        mSpinnerLeaveType = findViewById(R.id.apply_leave_type);

        // This local list only fills the spinner until the ELEAVE_APPLY_LEAVE_DAYTYPE reply
        // replaces its adapter with the server's labels.
        mSpinnerDay = findViewById(R.id.apply_leave_day);
        // Create an ArrayAdapter using the string array and a default spinner layout
        @SuppressLint("ResourceType")
        ArrayAdapter adapterLeaveDay = ArrayAdapter.createFromResource(getBaseContext(),
                R.array.spinner_leave_day_type, R.layout.spinner_item_new);
        // Apply the adapter to the spinner
        mSpinnerDay.setAdapter(adapterLeaveDay);
        mSpinnerDay.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent,
                                               View itemSelected, int selectedItemPosition, long selectedId) {
                        // Matching is by exact label text, so any label other than "Full Day"
                        // takes the half-day branch, while the rest of the class checks for "Half
                        // Day".
                        if(((String)mSpinnerDay.getItemAtPosition(selectedItemPosition)).contentEquals("Full Day")) {
                            mSpinnerDayPeriod.setVisibility(View.GONE);
                        }
                        else {
                            mSpinnerDayPeriod.setVisibility(View.VISIBLE);
                            // A non-full day covers one date, so To is pulled onto From and its
                            // fragment is updated before the resume date is requested.
                            mCalendarToDate.setTime(mCalendarFromDate.getTime());
                            mFragmentToDate.setCalendarDate(mCalendarFromDate.getTime());
                            String dateTo = FormatHelper.formatInputDate(mCalendarFromDate);
                            requestResumeDate(dateTo);
                        }
                        // For Full Day this is the only request; in the other branch it follows
                        // the one made above with the same date.
                        String dateTo = FormatHelper.formatInputDate(mCalendarToDate);
                        requestResumeDate(dateTo);

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // Do nothing.
                    }
                }
        );

        mSpinnerDayPeriod = findViewById(R.id.apply_leave_day_period);
        // Create an ArrayAdapter using the string array and a default spinner layout
        @SuppressLint("ResourceType") ArrayAdapter<CharSequence> adapterLeaveDayPeriod = ArrayAdapter.createFromResource(this,
                R.array.spinner_leave_day_period, R.layout.spinner_item_new);
        // Specify the layout to use when the list of choices appears
        adapterLeaveDayPeriod.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        // Apply the adapter to the spinner
        mSpinnerDayPeriod.setAdapter(adapterLeaveDayPeriod);
        mSpinnerDayPeriod.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View itemSelected, int selectedItemPosition, long selectedId) {
                        // A new period changes only the half-day value that requestResumeDate
                        // sends, so the resume date is re-requested for the unchanged To date.
                        String dateTo = FormatHelper.formatInputDate(mCalendarToDate);
                        requestResumeDate(dateTo);

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // Do nothing.
                    }
                }
        );

        // The resume date depends on To, so a request is made only when To has to move. Example:
        // setting From to the 10th while To is the 8th moves To to the 10th and re-requests;
        // setting From to the 5th with To on the 8th requests nothing.
        mFragmentFromDate = createDateView(R.id.apply_leave_from_date, "From Date", mCalendarFromDate.getTime(), date -> {

            mCalendarFromDate.setTime(date);
            if(mCalendarToDate.before(mCalendarFromDate) || mSpinnerDay.getSelectedValue().contentEquals("Half Day")) {
                mCalendarToDate.setTime(date);
                mFragmentToDate.setCalendarDate(date);
                requestResumeDate(date);
                // The visible progress bar doubles as a "resume date pending" flag, which
                // validateApplyLeave checks and the RESUME_DATE reply clears.
                mProgressBar.setVisibility(View.VISIBLE);
            }
        });

        // A new To date always re-requests the resume date. From is pulled back onto To when From
        // would come after it, or in half-day mode, where both dates must match.
        mFragmentToDate = createDateView(R.id.apply_leave_to_date, "To Date", mCalendarToDate.getTime(), date -> {

            mCalendarToDate.setTime(date);
            if(mCalendarToDate.before(mCalendarFromDate) || mSpinnerDay.getSelectedValue().contentEquals("Half Day")) {
                mCalendarFromDate.setTime(date);
                mFragmentFromDate.setCalendarDate(date);
            }
            requestResumeDate(date);
            mProgressBar.setVisibility(View.VISIBLE);
        });
        mEntryDateResume = findViewById(R.id.apply_leave_resume_date);
        mEditReason = findViewById(R.id.apply_leave_reason);
        mButtonAttachment1 = findViewById(R.id.apply_leave_attachment_1);
        mButtonAttachment1.setListener(v -> showAttachmentDialog());
        mEditReliefPersonnel = findViewById(R.id.apply_leave_relief_personnel);
        mEditEmergencyContact = findViewById(R.id.apply_leave_emergency_contact);
        mButtonSubmit = findViewById(R.id.apply_leave_submit);
        mButtonSubmit.setOnClickListener(v -> submitLeave());

        // Index 0 is the "--SELECT TYPE--" placeholder; onRestoreInstanceState may overwrite this
        // before the leave-type reply applies it.
        mSpinnerLeaveTypePosition = 0;

        // Both lists are requested together, and each reply is handled on its own in
        // onActionComplete, so either may arrive first.
        mServerActionHelper.getAction(ServerActionHelper.ServerAction.ELEAVE_APPLY_LEAVE_LEAVE_TYPE);
        mServerActionHelper.getAction(ServerActionHelper.ServerAction.ELEAVE_APPLY_LEAVE_DAYTYPE);
    }

    /**
     * The date is pushed into the fragment before it is attached. The fragment is returned so that
     * listeners can set its date later; the transaction is committed asynchronously.
     */
    private DayFragment createDateView(int id, String label, Date date, DateBaseFragment.OnTimeChangeListener listener) {
        DayFragment fragment = DayFragment.newInstance(label);
        if (date != null) {
            fragment.setCalendarDate(date);
        }
        fragment.setOnTimeChangeListener(listener);
        getSupportFragmentManager().beginTransaction().replace(id, fragment).commit();
        return fragment;
    }

    private void showAttachmentDialog() {
        final CharSequence[] imageSources = {"Open Camera", "Open gallery"};

        // Item index 0 opens the camera and 1 the gallery; cancel dismisses without changing the
        // attachment.
        new AlertDialog.Builder(this).setItems(imageSources, (dialog, which) -> {
            switch (which) {
                case 0:
                    showCamera();
                    break;
                case 1:
                    showGallery();
                    break;
            }
        }).setNegativeButton(android.R.string.cancel, null).show();
    }

    private void showCamera() {
        // When validatePermission returns false, nothing launches here; the grant result arrives
        // in onRequestPermissionsResult, which calls this method again once the permission is
        // granted.
        if (!PermissionHelper.validatePermission(this, Manifest.permission.CAMERA,
                getString(R.string.permission_rationale_camera_attachment), REQUEST_PERMISSION_CAMERA)) {
            return;
        }
        Pair<Intent, String> intentPair = ImageHelper.getCameraIntent(this);

        // A null pair means ImageHelper produced no camera intent, and the dialog closes silently.
        if (intentPair == null) {
            return;
        }
        // Recorded before launch because the launcher callback only receives a result code.
        mCurrentImageUri = intentPair.second;
        intentPair.first.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        imageCaptureLauncher.launch(intentPair.first);
    }

    private void showGallery() {
        // The picker is limited to images, since the attachment is always decoded as a bitmap.
        pickMedia.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build());
    }

    /**
     * Runs after onCreate, so every view and fragment already exists. The leave-type and day
     * positions are only stored, because those spinners are refilled when the server lists arrive.
     * The day period uses a fixed local list and is selected directly.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        SavedData savedData = (SavedData) savedInstanceState.getSerializable(SAVED_DATA);
        if (savedData != null) {
            mSpinnerLeaveTypePosition = savedData.getPositionLeaveType();
            mSpinnerDayPosition = savedData.getPositionDay();
            mSpinnerDayPeriodPosition = savedData.getPositionDayPeriod();
            mSpinnerDayPeriod.setSelectedItemPosition(mSpinnerDayPeriodPosition);
            mFragmentFromDate.setCalendarDate(savedData.getDateFrom());
            mCalendarFromDate.setTime(savedData.getDateFrom());
            mFragmentToDate.setCalendarDate(savedData.getDateTo());
            mCalendarToDate.setTime(savedData.getDateTo());
            mEditReason.setValue(savedData.getReason());
            mCurrentImageUri = savedData.getAttachment1Uri();
            if (!TextUtils.isEmpty(mCurrentImageUri)) {
                // A picked image whose read grant ended with the process can't be read again.
                Bitmap restored = ImageHelper.getBitmapFromUri(getContentResolver(), Uri.parse(mCurrentImageUri));
                // When the URI can no longer be read, it is dropped so that a later save does not
                // carry it forward again.
                if (restored != null) setAttachment(restored); else mCurrentImageUri = null;
            }
            mEditReliefPersonnel.setValue(savedData.getReliefPersonnel());
            mEditEmergencyContact.setValue(savedData.getEmergencyContactNumber());

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.apply_leave, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        if (item.getItemId() ==  R.id.action_apply_leave) {
            // The menu item runs the same validated submit path as the submit button.
            submitLeave();
        }
        return super.onOptionsItemSelected(item);
    }

    private void submitLeave() {
        if (!validateApplyLeave()) {
            return;
        }

        // For a full day the period is sent empty, whereas requestResumeDate sends "FULLDAY" in
        // the same case.
        String halfdayPeriod = "";
        if (mSpinnerDay.getSelectedValue().contentEquals("Half Day")) {
            halfdayPeriod = mSpinnerDayPeriod.getSelectedValue();
        }

        // Dates go out in DATE_SERVER_DATE format, and the resume date is sent as the text shown
        // in its entry field.
        mServerActionHelper.uploadLeave(mSpinnerLeaveType.getSelectedValue(), mSpinnerDay.getSelectedValue(), halfdayPeriod,
                FormatHelper.DATE_SERVER_DATE.format(mCalendarFromDate.getTime()), FormatHelper.DATE_SERVER_DATE.format(mCalendarToDate.getTime()),
                mEditReason.getValue().toString(), mEditReliefPersonnel.getValue().toString(),
                mEditEmergencyContact.getValue().toString(),
                mEntryDateResume.getValue().toString(), mAttachment1);

        // While this bar is showing, validateApplyLeave rejects another submit until the
        // ELEAVE_APPLY_LEAVE reply hides it.
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private boolean validateApplyLeave() {
        // Checks run in a fixed order and only the first failure is shown. The placeholder text
        // must match the first item added in onActionComplete.
        if (mSpinnerLeaveType.getSelectedValue().contentEquals("--SELECT TYPE--")) {
            Toast.makeText(this, "Please select a leave type.", Toast.LENGTH_LONG).show();
            return false;
        } else if (TextUtils.isEmpty(mEditReason.getValue().toString())) {
            Toast.makeText(this, "Reason field is empty", Toast.LENGTH_LONG).show();
            return false;
        }
        else if (TextUtils.isEmpty(mEntryDateResume.getValue().toString())) {
            Toast.makeText(this, "Date to Resume Work field is empty", Toast.LENGTH_LONG).show();
            return false;
        }
        else if (mProgressBar.getVisibility() == View.VISIBLE) {
            Toast.makeText(this, "Date to Resume Work is updating", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Clearing removes what the superclass just stored, including fragment state, so the date
        // fragments are rebuilt by onCreate and get their dates back from SavedData.
        outState.clear();
        // The bitmap itself is not saved; only its URI is, and onRestoreInstanceState decodes it
        // again.
        outState.putSerializable(SAVED_DATA, new SavedData(
                mSpinnerLeaveType.getSelectedItemPosition(),
                mSpinnerDay.getSelectedItemPosition(), mSpinnerDayPeriod.getSelectedItemPosition(),
                mCalendarFromDate.getTime(), mCalendarToDate.getTime(),
                mEditReason.getValue().toString(), mCurrentImageUri,
                mEditReliefPersonnel.getValue().toString(),
                mEditEmergencyContact.getValue().toString()));
    }

    private void setAttachment(Bitmap bitmap) {
        mAttachment1 = bitmap;
        // Only the thumbnail is displayed, while the full bitmap is kept for upload.
        mButtonAttachment1.setImageBitmap(getBitmapDisplay(bitmap));
    }

    private Bitmap getBitmapDisplay(Bitmap bitmap) {
        final int DISPLAY_RESOLUTION = 100;
        // The scale is always 100x100 without filtering, so non-square images are stretched in the
        // preview.
        return Bitmap.createScaledBitmap(bitmap, DISPLAY_RESOLUTION, DISPLAY_RESOLUTION, false);
    }

    private void requestResumeDate(String dateTo) {
        // "FULLDAY" is sent unless "Half Day" is selected, in which case the selected period label
        // is sent.
        String     halfdayPeriod = "FULLDAY";

        if (mSpinnerDay.getSelectedValue().contentEquals("Half Day")) {
            halfdayPeriod = mSpinnerDayPeriod.getSelectedValue();
        }
        mServerActionHelper.getAction(ServerActionHelper.ServerAction.ELEAVE_APPLY_LEAVE_RESUME_DATE, dateTo, halfdayPeriod);
    }

    private void requestResumeDate(Date date) {
        // Date-based callers are formatted with DATE_SERVER_DATE before the shared request.
        requestResumeDate(FormatHelper.DATE_SERVER_DATE.format(date));
    }

    /**
     * Public with a View parameter, so it can serve as a click handler. The bundle keys are the
     * ones DatePickerFragment reads for its initial date.
     */
    public void setToDate(View view) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.privirex.bizcloud.helper.DatePickerFragment.YEAR", mCalendarToDate.get(Calendar.YEAR));
        bundle.putInt("com.privirex.bizcloud.helper.DatePickerFragment.MONTH", mCalendarToDate.get(Calendar.MONTH));
        bundle.putInt("com.privirex.bizcloud.helper.DatePickerFragment.DAY", mCalendarToDate.get(Calendar.DAY_OF_MONTH));
        DatePickerFragment dialog = new DatePickerFragment();
        dialog.setArguments(bundle);
        dialog.setOnDateSetListener((v1, year, month, day) -> {

            // The month comes from the picker unchanged, matching Calendar's zero-based MONTH
            // field.
            mCalendarToDate.set(Calendar.YEAR, year);
            mCalendarToDate.set(Calendar.MONTH, month);
            mCalendarToDate.set(Calendar.DAY_OF_MONTH, day);
            String dateTo = FormatHelper.formatInputDate(mCalendarToDate);
            // Only the calendars change here; the DayFragment views are not updated.
            if(mCalendarToDate.before(mCalendarFromDate) || mSpinnerDay.getSelectedValue().contentEquals("Half Day")) {
                mCalendarFromDate.setTime(mCalendarToDate.getTime());
            }
            requestResumeDate(dateTo);
            mProgressBar.setVisibility(View.VISIBLE);
        });
        dialog.show(getSupportFragmentManager(), null);
    }

    @Override
    public void onActionComplete(ServerActionHelper.ServerAction action, String result, boolean isSuccess) {
        // Every action falls through to the superclass call after the switch, whether or not a
        // case matched.
        switch (action) {
            case ELEAVE_APPLY_LEAVE_LEAVE_TYPE:
                // Convert arrayList to spinner adapter
                List<CharSequence> leaveTypeList = new ArrayList<>();
                // The placeholder sits at index 0, which validateApplyLeave treats as "no type
                // chosen".
                leaveTypeList.add("--SELECT TYPE--");

                String[] leaveTypeRecords = FormatHelper.splitLevel2InputString(result);
                for (final String leaveTypeRecord : leaveTypeRecords) {
                    String[] leaveTypeValues = FormatHelper.splitInputString(leaveTypeRecord);
                    // Each record is split into fields, and the label at index 1 is shown; a
                    // record with fewer than two fields throws here.
                    leaveTypeList.add(leaveTypeValues[1]);
                }
                @SuppressLint("ResourceType") ArrayAdapter<CharSequence> adapterLeaveType = new ArrayAdapter<>(this,
                        R.layout.spinner_item_new, leaveTypeList);
                adapterLeaveType.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                mSpinnerLeaveType.setAdapter(adapterLeaveType);
                // Applies the position restored from SavedData, or 0 on a fresh start.
                mSpinnerLeaveType.setSelectedItemPosition(mSpinnerLeaveTypePosition);
                break;
            case ELEAVE_APPLY_LEAVE_RESUME_DATE:
                    // Clears the pending flag that date changes set, so submission can go ahead.
                    mProgressBar.setVisibility(View.GONE);
                // Shows the reply text as it is, with no check of isSuccess.
                mEntryDateResume.setValue(result);


                break;
            case ELEAVE_APPLY_LEAVE_DAYTYPE:
                // Convert arrayList to spinner adapter
                List<CharSequence> daytypeList = new ArrayList<>();

                // No placeholder is added here, so the day spinner's indexes line up with the
                // server records.
                String[] dayTypeRecords = FormatHelper.splitLevel2InputString(result);
                for (final String dayTypeRecord : dayTypeRecords) {
                    String[] dayTypeValues = FormatHelper.splitInputString(dayTypeRecord);
                    daytypeList.add(dayTypeValues[1]);
                }
                @SuppressLint("ResourceType") ArrayAdapter<CharSequence> adapterLeaveDayType = new ArrayAdapter<>(this,
                        R.layout.spinner_item_new, daytypeList);
                adapterLeaveDayType.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                mSpinnerDay.setAdapter(adapterLeaveDayType);
                // Replacing the adapter and selecting the restored position lets the day listener
                // re-run its Full Day / half-day logic.
                mSpinnerDay.setSelectedItemPosition(mSpinnerDayPosition);
                break;
            case ELEAVE_APPLY_LEAVE:
                mProgressBar.setVisibility(View.GONE);
                // Success is detected as a substring of the reply; any other reply is shown to the
                // user as a message.
                if (result.contains("SUCCESS")) {
                    Intent intent = new Intent(this, LeaveHistoryActivity.class);
                    intent.putExtra(INTENT_LEAVE_SUCCESS, true);
                    startActivity(intent);
                    // Finishing removes this form from the back stack, so returning from the
                    // history screen does not show the submitted form.
                    finish();
                } else {
                new AlertDialog.Builder(this)
                        .setMessage(result)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
               }
                break;
        }
        super.onActionComplete(action, result, isSuccess);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Check for permissions
        if (requestCode == REQUEST_PERMISSION_CAMERA) {
            // permission has been granted, continue attaching
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showCamera();
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.permission_rationale_camera_attachment))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        }
    }

    /**
     * Serializable snapshot of the form written in onSaveInstanceState. The attachment URI may be
     * null, and the positions are spinner indexes valid only for the same lists.
     */
    private static class SavedData implements Serializable {

        private final int positionLeaveType;
        private final int positionDay;
        private final int positionDayPeriod;
        private final Date dateFrom;
        private final Date dateTo;
        private final String reason;
        private final String attachment1Uri;
        private final String reliefPersonnel;
        private final String emergencyContactNumber;

        public SavedData(int positionLeaveType, int positionDay, int positionDayPeriod, Date dateFrom, Date dateTo,
                         String reason, String attachment1Uri, String reliefPersonnel, String emergencyContactNumber) {
            this.positionLeaveType = positionLeaveType;
            this.positionDay = positionDay;
            this.positionDayPeriod = positionDayPeriod;
            this.dateFrom = dateFrom;
            this.dateTo = dateTo;
            this.reason = reason;
            this.attachment1Uri = attachment1Uri;
            this.reliefPersonnel = reliefPersonnel;
            this.emergencyContactNumber = emergencyContactNumber;
        }

        public int getPositionLeaveType() {
            return positionLeaveType;
        }

        public int getPositionDay() {
            return positionDay;
        }

        public int getPositionDayPeriod() {
            return positionDayPeriod;
        }

        public Date getDateFrom() {
            return dateFrom;
        }

        public Date getDateTo() {
            return dateTo;
        }

        public String getReason() {
            return reason;
        }

        public String getAttachment1Uri() {
            return attachment1Uri;
        }
        public String getReliefPersonnel() {
            return reliefPersonnel;
        }
        public String getEmergencyContactNumber() {
            return emergencyContactNumber;
        }

    }
}
