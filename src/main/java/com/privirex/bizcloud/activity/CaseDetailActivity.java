/*
 * Case detail screen that shows a single information tab and adds lock and edit actions to the
 * options menu. The lock action toggles a flag and swaps the item's title and icon. The edit
 * action opens CaseNewActivity for the case this screen was opened with.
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

public class CaseDetailActivity extends DetailPagerActivity2  {

    /**
     * Starts locked. Only the lock action changes it, and in this class it only decides which
     * title and icon the lock item shows.
     */
    private boolean isLocked = true;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.lock, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_lock:
                // The title names the action the next tap will perform, so an unlocked screen
                // offers "Lock" and shows the unlock icon.
                if(isLocked) {
                    isLocked = false;
                    item.setTitle("Lock");
                    item.setIcon(R.drawable.ic_action_unlock);
                }
                else {
                    isLocked = true;
                    item.setTitle("Unlock");
                    item.setIcon(R.drawable.ic_action_lock);
                }

                break;
            case R.id.action_edit:
                Intent editIntent = new Intent(this, CaseNewActivity.class);
                System.out.println("Key Passing EditActivity:::: "+ getIntent().getStringExtra("com.privirex.bizcloud.BaseActivity.INPUT_KEY"));
                // The key this screen got under BaseActivity's INPUT_KEY extra is passed on as the
                // case UUID, so the editor opens the same case.
                editIntent.putExtra("com.privirex.bizcloud.activity.CaseNewActivity.INTENT_CASE_UUID", getIntent().getStringExtra("com.privirex.bizcloud.BaseActivity.INPUT_KEY"));
                startActivity(editIntent);
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                break;
        }
        // Handled items still go on to the superclass, so any handling it has for them also runs.
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected List<PagerFragment> getTabFragments() {
        return Collections.singletonList(new CaseDetailInformationFragment());
    }
}
