/*
 * Shows an e-claim approval's details as two pager tabs, a decision tab and an individual-claims
 * tab, and closes itself after showing the response that the decision fragment reports through its
 * listener callback.
 */
package com.privirex.bizcloud.eclaim;

import android.app.AlertDialog;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.DetailPagerActivity2;
import com.privirex.bizcloud.helper.PagerFragment;

import java.util.Arrays;
import java.util.List;

public class EclaimApprovalDetailsActivity extends DetailPagerActivity2
        implements EclaimApprovalDetailsDecisionFragment.OnButtonSelectedListener {
    @Override
    protected List<PagerFragment> getTabFragments() {
        return Arrays.asList(
                new EclaimApprovalDetailsDecisionFragment(),
                new EclaimApprovalDetailsIndividualClaimsFragment());
    }

    /**
     * Both pressing OK and dismissing the dialog lead to finishActivity, so either way of closing
     * ends the screen with the slide animation.
     */
    @Override
    public void onResponseReceived(String response) {
        new AlertDialog.Builder(this)
                .setMessage(response)
                .setPositiveButton(getString(android.R.string.ok), (dialog, which) -> finishActivity())
                .setOnDismissListener(dialog -> finishActivity())
                .show();
    }

    private void finishActivity() {
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
        finish();
    }
}
