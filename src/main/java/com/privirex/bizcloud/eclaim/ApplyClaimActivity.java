/*
 * Hosts a claim-application screen that swaps a claim fragment and a claim-entry fragment in one
 * container, acting as the go-between for both. The claim fragment's add and edit callbacks load
 * data into the single entry fragment and push it on the back stack. The entry fragment's save and
 * update callbacks hand the entry back to the claim fragment and pop the stack. Opening the camera
 * first goes through a permission check, and the permission result handler opens the camera too
 * once access is granted. Submitting a draft or a claim starts a fresh copy of this activity and
 * finishes the current one.
 */
package com.privirex.bizcloud.eclaim;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Pair;

import com.google.android.material.snackbar.Snackbar;
import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.BaseActivity;
import com.privirex.bizcloud.helper.ImageHelper;
import com.privirex.bizcloud.helper.PermissionHelper;
import com.privirex.bizcloud.parcelable.ClaimEntryDetailParcelable;

public class ApplyClaimActivity extends BaseActivity implements ApplyClaimFragment.OnOptionClickListener, ApplyClaimEntryFragment.OnButtonClickListener {
    /**
     * Key of the optional extra holding the claim UUID; when it is absent, an empty string goes to
     * ApplyClaimFragment.newInstance.
     */
    public static final String INTENT_CLAIM_UUID = "com.privirex.bizcloud.eclaim.ApplyClaimFragment.INTENT_CLAIM_UUID";
    private static final int REQUEST_PERMISSION_EXTERNAL_STORAGE = 100;
    private static final int REQUEST_PERMISSION_CAMERA = 101;

    /**
     * Both fragment fields are reused for the activity's lifetime, so every callback below works
     * on the same two instances.
     */
    private ApplyClaimFragment mApplyClaimFragment;
    private ApplyClaimEntryFragment mApplyClaimEntryFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eclaim_apply_claim);

        String claimUUID = "";
        if (getIntent().hasExtra(INTENT_CLAIM_UUID)) {
            claimUUID = getIntent().getStringExtra(INTENT_CLAIM_UUID);
        }

        // After recreation the fragment manager restores attached fragments, so looking them up by
        // tag keeps these fields pointing at the live instances instead of new, detached ones.
        mApplyClaimFragment = (ApplyClaimFragment) getSupportFragmentManager().findFragmentByTag(ApplyClaimFragment.TAG);
        if (mApplyClaimFragment == null) {
            mApplyClaimFragment = ApplyClaimFragment.newInstance(claimUUID);
        }

        mApplyClaimEntryFragment = (ApplyClaimEntryFragment) getSupportFragmentManager()
                .findFragmentByTag(ApplyClaimEntryFragment.TAG);
        if (mApplyClaimEntryFragment == null) {
            // Created here but only attached when an entry is added or edited.
            mApplyClaimEntryFragment = new ApplyClaimEntryFragment();
        }

        // Only on first creation; on recreation the restored fragment is already in the container,
        // and replacing it would discard its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, mApplyClaimFragment, ApplyClaimFragment.TAG)
                    .commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION_EXTERNAL_STORAGE) {
            // The camera permission is requested with this code in onShowCameraClicked.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // Reached when the request was cancelled (empty results) or denied.
                new AlertDialog.Builder(this)
                        .setTitle("Permission required to add attachment")
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            } else {
                // Granted, so the camera opens the same way onShowCameraClicked does.
                Pair<Intent, String> intentPair = ImageHelper.getCameraIntent(this);
                if (intentPair == null) return;
                mApplyClaimEntryFragment.showCameraFromIntent(intentPair);
            }
        }

        // Passed on so that the base activity and fragments still receive the result.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    public void onAddClaimEntry(String claimTypeString, int index) {
        // A new entry is built with the index from the claim fragment, and position -1 marks it as
        // new, whereas edit passes the entry's list position.
        mApplyClaimEntryFragment.setClaimEntryDetailParcelable(new ClaimEntryDetailParcelable(index));
        mApplyClaimEntryFragment.setClaimTypesString(claimTypeString);
        mApplyClaimEntryFragment.setPosition(-1);
        // The back stack entry lets Back return to the claim fragment, and the popBackStack in
        // onSaveClaim and onUpdateClaim depends on it.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, mApplyClaimEntryFragment, ApplyClaimEntryFragment.TAG)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onEditClaimEntry(ClaimEntryDetailParcelable claimEntryDetailParcelable, String claimTypeString,
                                 int position) {
        mApplyClaimEntryFragment.setClaimEntryDetailParcelable(claimEntryDetailParcelable);
        mApplyClaimEntryFragment.setClaimTypesString(claimTypeString);
        mApplyClaimEntryFragment.setPosition(position);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, mApplyClaimEntryFragment, ApplyClaimEntryFragment.TAG)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onSubmitDraftComplete() {
        // The new instance has no claim UUID extra, so its claim fragment starts with an empty
        // UUID.
        Intent intent = new Intent(this, ApplyClaimActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onSubmitClaim() {
        Intent intent = new Intent(this, ApplyClaimActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onShowCameraClicked() {
        // The request code given here is the one onRequestPermissionsResult checks, so a grant
        // arriving later still opens the camera.
        boolean hasCameraPermission = PermissionHelper.validatePermission(this, Manifest.permission.CAMERA,
                getString(R.string.permission_rationale_camera_attachment), REQUEST_PERMISSION_EXTERNAL_STORAGE);

        if (!hasCameraPermission) {
            Snackbar.make(findViewById(R.id.container), getString(R.string.permission_rationale_camera_attachment),
                    Snackbar.LENGTH_SHORT).show();
            return;
        }

        Pair<Intent, String> intentPair = ImageHelper.getCameraIntent(this);
        // A null pair means there is no camera intent, and nothing happens.
        if (intentPair == null) return;
        mApplyClaimEntryFragment.showCameraFromIntent(intentPair);
    }

    @Override
    public void onSaveClaim(ClaimEntryDetailParcelable claimEntryDetailParcelable) {
        // The entry goes back to the claim fragment before the pop, and the keyboard is hidden
        // because the editor's input may still hold it open.
        mApplyClaimFragment.addClaimEntry(claimEntryDetailParcelable);
        getSupportFragmentManager().popBackStack();
        hideKeyboard();
    }

    @Override
    public void onUpdateClaim(ClaimEntryDetailParcelable claimEntryDetailParcelable, int position) {
        // Position is the one onEditClaimEntry gave the entry fragment.
        mApplyClaimFragment.updateClaimEntry(claimEntryDetailParcelable, position);
        getSupportFragmentManager().popBackStack();
        hideKeyboard();
    }

}
