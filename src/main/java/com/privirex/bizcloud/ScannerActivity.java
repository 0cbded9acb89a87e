/*
 * Reads a scanned QR code, decrypts its Base64 payload, splits it into fields and asks the server
 * to verify the code's date and time before attendance is recorded. The isProcessingQRCode flag
 * gates onBarcodeDetected, so only one code is handled until a dialog or the switch to the type
 * picker clears it. Once VERIFY_DATETIME_QR_ATTENDANCE succeeds, a code marked noworkpattern is
 * submitted at once through setAttendance. Any other code's parsed QRValues go to
 * ScannerAttendanceTypeFragment, which submits the choice and then calls onAttendanceSet to close
 * this screen and open MainActivity.
 */
package com.privirex.bizcloud;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.google.android.gms.vision.barcode.Barcode;
import com.privirex.bizcloud.helper.BarcodeGraphicTracker;
import com.privirex.bizcloud.helper.BaseActivity;
import com.privirex.bizcloud.helper.Encrypter;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

public class ScannerActivity extends BaseActivity implements BarcodeGraphicTracker.BarcodeUpdateListener,
        ScannerFragment.ScannerFragmentListener, ScannerAttendanceTypeFragment.OnAttendanceTypeSelectedListener {

    /**
     * Passed with KEY to the Encrypter built in onCreate; every scanned payload is decrypted with
     * this pair.
     */
    private static final String IV = "YOUR_IV8";
    private static final String KEY = "REPLACE_WITH_3DES_KEY_24";

    private ScannerFragment mScannerFragment;
    private ScannerSettingsFragment mSettingsFragment;
    private ScannerAttendanceTypeFragment mScannerAttendanceTypeFragment;
    private Encrypter encrypter;
    /**
     * Set when a code is detected and cleared by a dialog, by showing the type picker or by a
     * decode error; while it is true, further detections are dropped.
     */
    private boolean isProcessingQRCode;
    /**
     * Holds the last parsed code and is replaced on each scan; setAttendance and the type fragment
     * read it after verification.
     */
    private QRValues qrValues;
    /**
     * Taken from field 9 of the payload in verifyQRCode; decides whether a verified code skips the
     * type picker.
     */
    private boolean noWorkPattern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);

        // Fragments are looked up by tag first, so after recreation the instances restored by the
        // fragment manager are reused instead of duplicated.
        mScannerFragment = (ScannerFragment) getSupportFragmentManager().findFragmentByTag("com.privirex.bizcloud.ScannerFragment.TAG");
        if (mScannerFragment == null) {
            mScannerFragment = new ScannerFragment();
        }

        mScannerAttendanceTypeFragment = (ScannerAttendanceTypeFragment) getSupportFragmentManager().findFragmentByTag(ScannerAttendanceTypeFragment.TAG);
        if (mScannerAttendanceTypeFragment == null) {
            mScannerAttendanceTypeFragment = new ScannerAttendanceTypeFragment();
        }

        mSettingsFragment = (ScannerSettingsFragment) getSupportFragmentManager().findFragmentByTag("com.privirex.bizcloud.ScannerSettingsFragment");
        if (mSettingsFragment == null) {
            mSettingsFragment = new ScannerSettingsFragment();
        }

        // The scanner fragment is only added on first creation; on recreation the fragment manager
        // restores the container itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, mScannerFragment, "com.privirex.bizcloud.ScannerFragment.TAG").commit();
        }

        encrypter = new Encrypter(KEY, IV);
        isProcessingQRCode = false;
    }

    @Override
    public void onActionComplete(ServerActionHelper.ServerAction serverAction, String result, boolean isSuccess) {
        switch (serverAction) {
            case VERIFY_DATETIME_QR_ATTENDANCE:
                // Any reply without "SUCCESS" is shown as the dialog title, and both OK and
                // dismissal clear the flag so scanning resumes.
                if (!result.contains("SUCCESS")) {
                    new AlertDialog.Builder(this)
                            .setTitle(result)
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                isProcessingQRCode = false;
                            })
                            .setOnDismissListener(dialog -> {
                                isProcessingQRCode = false;
                            })
                            .show();
                    // Returning here skips super.onActionComplete for a failed verification.
                    return;
                }
                if (noWorkPattern) {
                    setAttendance();
                } else {
                    // The type fragment must hold qrValues before its own setAttendance runs; the
                    // flag is cleared once the picker is shown.
                    mScannerAttendanceTypeFragment.setQrValues(qrValues);
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.container, mScannerAttendanceTypeFragment, ScannerAttendanceTypeFragment.TAG)
                            .addToBackStack(null)
                            .commit();
                    isProcessingQRCode = false;
                }
                break;
            case SET_QR_ATTENDANCE:
                // On success the message reads "Attendance recorded on <result>", where result is
                // the server's reply text; the dialog cannot be cancelled, so only OK clears the
                // flag.
                new AlertDialog.Builder(this)
                        .setTitle(isSuccess ? "Attendance submitted" : "Attendance not submitted")
                        .setMessage(isSuccess ? String.format("%s on %s", "Attendance recorded", result) : null)
                        .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                            isProcessingQRCode = false;
                        })
                        .setCancelable(false)
                        .show();
                break;
            default:
                break;
        }
        super.onActionComplete(serverAction, result, isSuccess);
    }

    /**
     * Submits attendance with no attendance type and no remark, for codes marked noworkpattern.
     * The admin id and the code's date are each sent twice, and a new random UUID is generated for
     * every submission. Missing preferences are sent as empty strings.
     */
    private void setAttendance() {
        mServerActionHelper.getAction(ServerActionHelper.ServerAction.SET_QR_ATTENDANCE,
                qrValues.getCompanyID(),
                mSharedPreferences.getString(getString(R.string.saved_current_admin_id), ""),
                mSharedPreferences.getString(getString(R.string.saved_admin_uuid), ""),
                "",
                "",
                "Salary",
                "",
                "",
                "0",
                mSharedPreferences.getString(getString(R.string.saved_current_admin_id), ""),
                qrValues.getDateString(),
                qrValues.getDateString(),
                UUID.randomUUID().toString(),
                qrValues.getBranchUUID(),
                "now",
                mSharedPreferences.getString(getString(R.string.saved_location), ""),
                "",
                "",
                "",
                mSharedPreferences.getString(getString(R.string.saved_work_pattern), ""),
                qrValues.getTemperature(),
                qrValues.getTempCloud(),
                qrValues.getQrUUID(),
                qrValues.getTerminalUUID(),
                ServerActionHelper.getDeviceName()
        );
    }

    @Override
    public void onBarcodeDetected(Barcode barcode) {
        if (isProcessingQRCode) {
            return;
        }
        // Set before decoding, so frames arriving while this code is in flight are ignored.
        isProcessingQRCode = true;
        try {
            // A RuntimeException from Base64 decoding, decryption or verifyQRCode (for example a
            // payload with fewer than six fields) clears the flag so a later frame can retry.
            verifyQRCode(encrypter.decryptByte(Base64.decode(barcode.rawValue, Base64.DEFAULT)));
        } catch (RuntimeException e) {
            isProcessingQRCode = false;
        }
    }

    /**
     * Removes the "<EOF>" marker and splits the text into fields: 0 company id, 2 branch UUID, 3
     * terminal UUID, 4 QR UUID, 5 date with commas stripped. Fields 7 (temperature) and 8
     * (skip-time flag) are optional. Fields 9 and 10 are read only together, so a ten-field
     * payload (indices 0–9) keeps noWorkPattern false and tempCloud empty.
     */
    private void verifyQRCode(String qrString) {
        qrString = qrString.replace("<EOF>", "").trim();
        final String[] qrValueStrings = FormatHelper.splitInputString(qrString);
        String temperature = "";
        if (qrValueStrings.length > 7) {
            temperature = qrValueStrings[7];
        }
        String skipTimeCheck = "";
        if (qrValueStrings.length > 8) {
            skipTimeCheck = qrValueStrings[8];
        }
        String tempCloud = "";
        // Reset on every scan so the previous code's setting cannot carry over.
        noWorkPattern = false;
        if (qrValueStrings.length > 10) {
            noWorkPattern = qrValueStrings[9].contentEquals("noworkpattern");
            tempCloud = qrValueStrings[10];
        }
        // The constructor order differs from the payload order: the QR UUID comes from field 4 but
        // is the first argument.
        qrValues = new QRValues(qrValueStrings[4], qrValueStrings[0], qrValueStrings[2], qrValueStrings[5].replace(",", ""), temperature, tempCloud, qrValueStrings[3]);
        try {
            // The date and the skip flag are URL-encoded as UTF-8 before the verify request is
            // sent.
            mServerActionHelper.getAction(ServerActionHelper.ServerAction.VERIFY_DATETIME_QR_ATTENDANCE, URLEncoder.encode(qrValues.dateString, "utf-8"), URLEncoder.encode(skipTimeCheck, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSettingsSelected() {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, mSettingsFragment, "com.privirex.bizcloud.ScannerSettingsFragment")
                .addToBackStack(null)
                .commit();
    }

    /**
     * Called by the type fragment after its result dialog; this screen is finished and
     * MainActivity is started.
     */
    @Override
    public void onAttendanceSet() {
        finish();
        startActivity(new Intent(this, MainActivity.class));
    }

    /**
     * Immutable holder for the fields parsed from one scanned code, shared between this activity
     * and the type fragment.
     */
    public static class QRValues {
        private final String qrUUID;
        private final String companyID;
        private final String branchUUID;
        private final String dateString;
        private final String temperature;
        private final String tempCloud;
        private final String terminalUUID;

        public QRValues(String qrUUID, String companyID, String branchUUID, String dateString, String temperature, String tempCloud, String terminalUUID) {
            this.qrUUID = qrUUID;
            this.companyID = companyID;
            this.branchUUID = branchUUID;
            this.dateString = dateString;
            this.temperature = temperature;
            this.tempCloud = tempCloud;
            this.terminalUUID = terminalUUID;
        }

        public String getQrUUID() {
            return qrUUID;
        }

        public String getCompanyID() {
            return companyID;
        }

        public String getBranchUUID() {
            return branchUUID;
        }

        public String getDateString() {
            return dateString;
        }

        public String getTemperature() {
            return temperature;
        }

        public String getTempCloud() {
            return tempCloud;
        }

        public String getTerminalUUID() {
            return terminalUUID;
        }
    }
}
