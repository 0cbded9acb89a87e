/*
 * Detail screen for one service case, with a single information tab. Its options menu adds a lock
 * toggle, which flips isLocked and swaps the item's title and icon, and an edit action that opens
 * ServiceCaseNewActivity for the same case.
 */
package com.privirex.bizcloud.activity;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.DetailPagerActivity2;
import com.privirex.bizcloud.helper.PagerFragment;

import java.util.Collections;
import java.util.List;

public class ServiceCaseDetailActivity extends DetailPagerActivity2 {

    /**
     * Starts locked; each tap on the lock item flips it.
     */
    private boolean isLocked = true;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.lock, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_lock) {
            if (isLocked) {
                isLocked = false;
                // The title names what the next tap does, so an unlocked case shows Lock.
                item.setTitle("Lock");
                item.setIcon(R.drawable.ic_action_unlock);
            } else {
                isLocked = true;
                item.setTitle("Unlock");
                item.setIcon(R.drawable.ic_action_lock);
            }
        } else if (id == R.id.action_edit) {
            Intent intent = new Intent(ServiceCaseDetailActivity.this, ServiceCaseNewActivity.class);
            // Passes on the case uuid this activity received under its input key, so the editor
            // opens the same case.
            intent.putExtra(
                    "com.privirex.bizcloud.activity.ServiceCaseNewActivity.INTENT_SERVICE_CASE_UUID",
                    getIntent().getStringExtra("com.privirex.bizcloud.BaseActivity.INPUT_KEY"));
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
        }

        // Every item, lock and edit included, still reaches the base class handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected List<PagerFragment> getTabFragments() {
        return Collections.singletonList(new ServiceCaseDetailInformationFragment());
    }
}
