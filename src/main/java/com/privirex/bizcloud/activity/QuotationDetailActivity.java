/*
 * Shows a quotation as three tabs (header, items and download) and adds a lock menu item that
 * toggles a flag and swaps the item's own title and icon.
 */
package com.privirex.bizcloud.activity;

import android.view.Menu;
import android.view.MenuItem;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.DetailPagerActivity2;
import com.privirex.bizcloud.helper.PagerFragment;

import java.util.Arrays;
import java.util.List;

public class QuotationDetailActivity extends DetailPagerActivity2 {
    /**
     * Starts locked and is flipped only by the lock menu item; nothing else in this class reads
     * it.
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
                // The title names what the next tap will do, so once unlocked it offers Lock.
                item.setTitle("Lock");
                item.setIcon(R.drawable.ic_action_unlock);
            } else {
                isLocked = true;
                item.setTitle("Unlock");
                item.setIcon(R.drawable.ic_action_lock);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected List<PagerFragment> getTabFragments() {
        // Tabs appear in list order.
        return Arrays.asList(
                new QuotationDetailHeaderFragment(),
                new QuotationDetailItemFragment(),
                new QuotationDetailDownloadFragment()
        );
    }
}
