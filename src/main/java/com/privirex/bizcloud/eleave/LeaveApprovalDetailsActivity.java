package com.privirex.bizcloud.eleave;

import android.app.AlertDialog;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.DetailPagerActivity2;
import com.privirex.bizcloud.helper.PagerFragment;

import java.util.Collections;
import java.util.List;

public class LeaveApprovalDetailsActivity extends DetailPagerActivity2 implements LeaveApprovalDetailsDecisionFragment.OnButtonSelectedListener {
    @Override
    protected List<PagerFragment> getTabFragments() {
        // The details screen has a single tab, the decision page.
        return Collections.singletonList(new LeaveApprovalDetailsDecisionFragment());
    }

    @Override
    public void onResponseReceived(String response) {
        // Because the data in the list view is out of sync with what the server has,
        // update all data from server when closing this activity
        new AlertDialog.Builder(this)
                .setMessage(response)
                .setPositiveButton(getString(android.R.string.ok), (dialog, which) -> {
                    // Pressing OK and dismissing the dialog both lead to the same exit, so the
                    // list reloads either way.
                    finishActivity();
                })
                .setOnDismissListener(dialog -> {
                    finishActivity();
                })
                .show();
    }

    private void finishActivity() {
        // RESULT_OK is what makes LeaveApprovalFragment reload its list.
        setResult(RESULT_OK);
        // Reverses the slide used when the list opened this screen.
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
        finish();
    }
}
