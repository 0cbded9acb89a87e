/*
 * Collects a leave claim (leave type, full or half day, claim date, reason and one image
 * attachment) and sends it to the server from the options menu. onCreate wires the views, the date
 * fragment and the two image launchers, then asks the server for leave types. Both that reply and
 * the claim result arrive through onActionComplete. Form state, including the attachment's URI, is
 * written to a SavedData in onSaveInstanceState and read back in onRestoreInstanceState, which
 * also reloads the image from that URI. The saved leave-type position is held in a field until the
 * leave-type list has loaded, because the spinner has no items before then.
 */
package com.privirex.bizcloud.eleave;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.privirex.bizcloud.MainActivity;
import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.BaseActivity;
import com.privirex.bizcloud.helper.DateBaseFragment;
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

public class ClaimLeaveActivity extends BaseActivity {

    /**
     * Request code passed to PermissionHelper and matched in onRequestPermissionsResult, which
     * calls showCamera again once access is granted.
     */
    private static final int REQUEST_PERMISSION_CAMERA = 101;

    /**
     * Claim date kept for saved state; it starts as today and is updated by the date picker's
     * listener and by restored state.
     */
    private Calendar mCalendarClaimDate;

    private FormSpinnerView mSpinnerLeaveType;
    private FormSpinnerView mSpinnerDay;
    private DayFragment mFragmentClaimDate;
    private FormEditView mEditReason;

    /**
     * Thumbnail button for the single attachment; tapping it opens the camera or gallery choice.
     */
    private FormImageView mButtonAttachment1;

    /**
     * Full-size bitmap sent with the claim; the button only shows a 100x100 copy of it.
     */
    private Bitmap mAttachment1;

    private MaterialProgressBar mProgressBar;

    /**
     * Bundle key under which the whole form is stored as one SavedData object.
     */
    private static final String SAVED_DATA = "com.privirex.bizcloud.eleave.ClaimLeaveActivity.SAVED_DATA";
    /**
     * URI string of the current attachment. For the camera it is set before launching, so the
     * result callback knows where the photo was written. For the gallery it is set when an image
     * is picked. It is saved so the image can be reloaded after recreation.
     */
    private String mCurrentImageUri;
    /**
     * Restored leave-type position. The spinner is empty until the leave types arrive, so the
     * position is applied in onActionComplete; the default 0 selects the placeholder entry.
     */
    private int mSpinnerLeaveTypePosition;
    private int mSpinnerDayPosition;
    private ActivityResultLauncher<Intent> imageCaptureLauncher;
    private ActivityResultLauncher<Intent> imageSelectLauncher;
    private ActivityResultLauncher<PickVisualMediaRequest> pickMedia;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_eleave_claim_leave);

        // The launchers are registered here because the Activity Result API requires registration
        // before the activity is started. A camera result other than RESULT_OK, such as the user
        // backing out, leaves any earlier attachment in place.
        imageCaptureLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() != Activity.RESULT_OK) {
                return;
            }
            setAttachment(ImageHelper.getBitmapFromUri(getContentResolver(), Uri.parse(mCurrentImageUri)));
        });
        pickMedia = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
            // Callback is invoked after the user selects a media item or closes the
            // photo picker.
            if (uri != null) {
                // The picked URI replaces any earlier camera URI, so saved state refers to the
                // image that is shown now.
                mCurrentImageUri = uri.toString();
                setAttachment(ImageHelper.getBitmapFromUri(getContentResolver(), uri));
            }
        });

        mCalendarClaimDate = Calendar.getInstance();

        mProgressBar = findViewById(R.id.progress_bar);

        mSpinnerLeaveType = findViewById(R.id.claim_leave_type);
        mSpinnerDay = findViewById(R.id.claim_leave_day);

        // The day spinner's entries come from a resource array, but only the selected position is
        // used later: position 0 is sent as a full day and any other position as half a day.
        ArrayAdapter<CharSequence> dayAdapter = ArrayAdapter.createFromResource(this,
                R.array.spinner_leave_day_type, R.layout.spinner_item_new);
        dayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        mSpinnerDay.setAdapter(dayAdapter);

        // The apply date shows today's date at creation only; it is not saved, restored or sent
        // with the claim.
        EntryFieldView mEntryDateApply = findViewById(R.id.claim_leave_date_apply);
        mEntryDateApply.setValue(FormatHelper.formatInputDate(mCalendarClaimDate));

        // The listener keeps mCalendarClaimDate in step with the picker so onSaveInstanceState
        // stores the chosen date.
        mFragmentClaimDate = createDateView(R.id.claim_leave_claim_date,
                "Claim Date", mCalendarClaimDate.getTime(),
                date -> mCalendarClaimDate.setTime(date));

        mEditReason = findViewById(R.id.claim_leave_reason);

        mButtonAttachment1 = findViewById(R.id.claim_leave_attachment_1);
        mButtonAttachment1.setListener(v -> showAttachmentDialog());

        // Requests the leave types; the spinner is filled when the reply reaches onActionComplete
        // under this same action.
        mServerActionHelper.getAction(ServerActionHelper.ServerAction.ELEAVE_CLAIM_LEAVE_LEAVE_TYPE);
    }

    /**
     * Creates a DayFragment with the given label, optional initial date and listener, and puts it
     * in the container with the given id. The fragment is returned so the claim date can be read
     * from it when the claim is submitted. commit() schedules the transaction rather than running
     * it at once.
     */
    private DayFragment createDateView(int id, String parameter, Date date, DateBaseFragment.OnTimeChangeListener onTimeChangeListener) {
        DayFragment fragment = DayFragment.newInstance(parameter);
        if (date != null) {
            fragment.setCalendarDate(date);
        }
        fragment.setOnTimeChangeListener(onTimeChangeListener);
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(id, fragment).commit();
        return fragment;
    }

    /**
     * The order of the dialog items decides the action: index 0 opens the camera and index 1 opens
     * the gallery. Cancel does nothing.
     */
    private void showAttachmentDialog() {
        final CharSequence[] imageSources = {
                "Open Camera", "Open gallery"
        };
        DialogInterface.OnClickListener clickListener = (dialog1, which) -> {
            switch (which) {
                case 0:
                    showCamera();
                    break;
                case 1:
                    showGallery();
                    break;
            }
        };
        new AlertDialog.Builder(this)
                .setItems(imageSources, clickListener)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * When PermissionHelper reports that the camera can't be used yet, this method stops. The
     * REQUEST_PERMISSION_CAMERA result later calls it again if access is granted.
     */
    private void showCamera() {
        if (!PermissionHelper.validatePermission(this, Manifest.permission.CAMERA,
                getString(R.string.permission_rationale_camera_attachment), REQUEST_PERMISSION_CAMERA)) {
            return;
        }

        // A null pair means no camera intent could be built, so nothing is launched. The URI is
        // stored before the launch because the result callback only gets a result code.
        Pair<Intent, String> intentPair = ImageHelper.getCameraIntent(this);
        if (intentPair == null) {
            return;
        }
        mCurrentImageUri = intentPair.second;
        // Lets the receiving camera app read the URI it was given.
        intentPair.first.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        imageCaptureLauncher.launch(intentPair.first);
    }

    /**
     * The photo picker is limited to images; the chosen URI comes back in the pickMedia callback.
     */
    private void showGallery() {
            pickMedia.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                    .build());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // This runs after onCreate, so the views and the date fragment already exist. The date
        // goes to both the calendar and the fragment, because saving reads the calendar and
        // submitting reads the fragment.
        SavedData savedData = (SavedData) savedInstanceState.getSerializable(SAVED_DATA);
        if (savedData != null) {
            mSpinnerLeaveTypePosition = savedData.getPositionLeaveType();
            // The day spinner can be set at once because its adapter was filled in onCreate,
            // unlike the leave-type spinner.
            mSpinnerDay.setSelectedItemPosition(savedData.getPositionDayType());
            mCalendarClaimDate.setTime(savedData.getDateClaim());
            mFragmentClaimDate.setCalendarDate(savedData.getDateClaim());
            mEditReason.setValue(savedData.getReason());
            mCurrentImageUri = savedData.getAttachment1Uri();
            // The latest camera capture or gallery pick is reloaded here from mCurrentImageUri.
            if (mCurrentImageUri != null) {
                // A picked image whose read grant ended with the process can't be read again.
                Bitmap restored = ImageHelper.getBitmapFromUri(getContentResolver(), Uri.parse(mCurrentImageUri));
                if (restored != null) setAttachment(restored); else mCurrentImageUri = null;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.apply_leave, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Invalid input only shows a toast and sends nothing. After a send, the progress bar stays
        // visible until the ELEAVE_CLAIM_LEAVE reply hides it.
        if (item.getItemId() == R.id.action_apply_leave) {
            if (!validateClaimLeave()) {
                return super.onOptionsItemSelected(item);
            }
            // The day value is derived from the spinner position: position 0 sends "1" and any
            // other position sends "0.5". The date comes from the fragment's calendar, not
            // mCalendarClaimDate.
            mServerActionHelper.uploadClaimLeave(
                    mSpinnerLeaveType.getSelectedValue(),
                    mSpinnerDay.getSelectedItemPosition() == 0 ? "1" : "0.5",
                    FormatHelper.DATE_SERVER_DATE.format(mFragmentClaimDate.getCalendar().getTime()),
                    mEditReason.getValue().toString(),
                    mAttachment1);
            mProgressBar.setVisibility(View.VISIBLE);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks run in order and stop at the first failure with a toast: the leave type must not be
     * the placeholder, then the reason must not be empty. For example, the placeholder together
     * with an empty reason shows only the leave-type message.
     */
    private boolean validateClaimLeave() {
        boolean result;

        result = !mSpinnerLeaveType.getSelectedValue().contentEquals("--SELECT TYPE--");
        if (!result) {
            Toast.makeText(this, "Please select a leave type.", Toast.LENGTH_LONG).show();
            return false;
        }

        result = !TextUtils.isEmpty(mEditReason.getValue().toString());
        if (!result) {
            Toast.makeText(this, "Reason field is empty", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sets the thumbnail again from the kept bitmap each time the activity returns to the
        // foreground.
        if (mAttachment1 != null) {
            mButtonAttachment1.setImageBitmap(getBitmapDisplay(mAttachment1));
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the attachment URI is saved, not the bitmap; onRestoreInstanceState decodes the
        // image again from that URI.
        outState.putSerializable(SAVED_DATA, new SavedData(
                mSpinnerLeaveType.getSelectedItemPosition(), mSpinnerDay.getSelectedItemPosition(),
                mCalendarClaimDate.getTime(), mEditReason.getValue().toString(),
                mCurrentImageUri)
        );
    }

    /**
     * Replaces the attachment that will be uploaded and shows its thumbnail.
     */
    private void setAttachment(Bitmap bitmap) {
        mAttachment1 = bitmap;
        mButtonAttachment1.setImageBitmap(getBitmapDisplay(bitmap));
    }

    /**
     * Scales to a fixed 100x100 without filtering, so images that are not square are stretched.
     * The original bitmap is kept for the upload.
     */
    private Bitmap getBitmapDisplay(Bitmap bitmap) {
        return Bitmap.createScaledBitmap(bitmap, 100, 100, false);
    }

    @Override
    public void onActionComplete(ServerActionHelper.ServerAction serverAction, String result, boolean success) {
        switch(serverAction) {
            case ELEAVE_CLAIM_LEAVE_LEAVE_TYPE:

                // The placeholder sits at position 0, so n leave types from the server give n+1
                // entries and a restored position means the same entry when the list is unchanged.
                // Each entry must have at least two fields; only the second one is shown.
                List<CharSequence> leaveTypeList = new ArrayList<>();
                leaveTypeList.add("--SELECT TYPE--");

                String[] leaveTypes = FormatHelper.splitLevel2InputString(result);
                for(String leaveType : leaveTypes) {
                    String[] values = FormatHelper.splitInputString(leaveType);
                    leaveTypeList.add(values[1]);
                }

                ArrayAdapter<CharSequence> leaveTypeAdapter = new ArrayAdapter<>(this,
                        R.layout.spinner_item_new, leaveTypeList);
                leaveTypeAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                mSpinnerLeaveType.setAdapter(leaveTypeAdapter);
                mSpinnerLeaveType.setSelectedItemPosition(mSpinnerLeaveTypePosition);

                break;

            case ELEAVE_CLAIM_LEAVE:
                // Success is detected only by the word "successfully" in the reply text, and the
                // reply is shown as the message in both cases.
                mProgressBar.setVisibility(View.GONE);

                if (result.contains("successfully")) {
                    // OK dismisses the dialog too, so the dismiss listener alone opens MainActivity.
                    new AlertDialog.Builder(this)
                            .setMessage(result)
                            .setPositiveButton(android.R.string.ok, null)
                            .setOnDismissListener(dialogInterface -> finishActivity())
                            .show();
                } else {
                    new AlertDialog.Builder(this)
                            .setMessage(result)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
                break;
        }

        // The base class also receives every action, including the ones handled above.
        super.onActionComplete(serverAction, result, success);
    }

    /**
     * Opens MainActivity and removes this form from the back stack.
     */
    private void finishActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_CAMERA:
                // An empty grantResults array, as when the request is interrupted, is treated like
                // a denial; a denial shows the rationale as a dialog title.
                if (grantResults.length != 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showCamera();
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.permission_rationale_camera_attachment))
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Serializable snapshot of the form stored in the instance-state Bundle. The attachment is
     * kept only as a URI string.
     */
    private static class SavedData implements Serializable {
        private int positionLeaveType;
        private int positionDayType;
        private Date dateClaim;
        private String reason;
        private String attachment1Uri;

        public SavedData(int positionLeaveType, int positionDayType, Date dateClaim, String reason, String attachment1Uri) {
            this.positionLeaveType = positionLeaveType;
            this.positionDayType = positionDayType;
            this.dateClaim = dateClaim;
            this.reason = reason;
            this.attachment1Uri = attachment1Uri;
        }

        public int getPositionLeaveType() {
            return positionLeaveType;
        }

        public int getPositionDayType() {
            return positionDayType;
        }

        public Date getDateClaim() {
            return dateClaim;
        }

        public String getReason() {
            return reason;
        }

        public String getAttachment1Uri() {
            return attachment1Uri;
        }
    }
}
