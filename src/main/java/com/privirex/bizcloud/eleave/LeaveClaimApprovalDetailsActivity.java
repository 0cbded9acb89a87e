/*
 * Shows a leave claim's decision screen as a single tab; when the decision fragment reports the
 * server's response, that text appears in a dialog whose OK button or dismissal closes the screen.
 */
package com.privirex.bizcloud.eleave;

import android.app.AlertDialog;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.DetailPagerActivity2;
import com.privirex.bizcloud.helper.PagerFragment;

import java.util.Collections;
import java.util.List;

public class LeaveClaimApprovalDetailsActivity extends DetailPagerActivity2 implements LeaveClaimApprovalDetailsDecisionFragment.OnButtonSelectedListener
{
    @Override
    protected List<PagerFragment> getTabFragments()
    {
        return Collections.singletonList(new LeaveClaimApprovalDetailsDecisionFragment());
    }

    @Override
    public void onResponseReceived(String response)
    {
        new AlertDialog.Builder(this)
                .setMessage(response)
                .setPositiveButton(getString(android.R.string.ok), (dialog, which) -> finishActivity())
                .setOnDismissListener(dialog -> finishActivity())
                .show();
    }

    private void finishActivity()
    {
        // Slides out the opposite way from the slide_in_bottom/slide_out_top pair used to open
        // this screen from the list.
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
        finish();
    }
}
