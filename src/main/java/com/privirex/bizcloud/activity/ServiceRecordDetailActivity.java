/*
 * Shows one service record in a pager with a single information tab, and adds two menu actions.
 * Lock flips a flag and swaps the menu item's title and icon. Edit opens ServiceRecordNewActivity
 * for the same record, identified by the UUID this activity was started with.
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

public class ServiceRecordDetailActivity extends DetailPagerActivity2 {

    /**
     * Starts locked. Within this class it only decides which title and icon the lock item switches
     * to, and the title names the action the next tap performs.
     */
    private boolean isLocked = true;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.lock, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == R.id.action_lock) {
            if (isLocked) {
                isLocked = false;
                item.setTitle("Lock");
                item.setIcon(R.drawable.ic_action_unlock);
            } else {
                isLocked = true;
                item.setTitle("Unlock");
                item.setIcon(R.drawable.ic_action_lock);
            }
        } else if (itemId == R.id.action_edit) {
            // Forwards the record UUID from this activity's own input extra, under the key the
            // edit screen is given.
            Intent intent = new Intent(this, ServiceRecordNewActivity.class);
            intent.putExtra("com.privirex.bizcloud.activity.ServiceRecordNewActivity.INTENT_SERVICE_RECORD_UUID",
                    getIntent().getStringExtra("com.privirex.bizcloud.BaseActivity.INPUT_KEY"));
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
        }

        // Every selection, handled or not, falls through to the superclass, which supplies the
        // return value.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected List<PagerFragment> getTabFragments() {
        return Collections.singletonList(new ServiceRecordDetailInformationFragment());
    }
}
