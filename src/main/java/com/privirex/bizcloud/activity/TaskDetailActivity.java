package com.privirex.bizcloud.activity;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.TaskEditActivity;
import com.privirex.bizcloud.helper.DetailPagerActivity2;
import com.privirex.bizcloud.helper.PagerFragment;

import java.util.Collections;
import java.util.List;

public class TaskDetailActivity extends DetailPagerActivity2 {

    /**
     * The screen starts locked, and each tap on the lock action flips this flag.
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
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.action_lock) {
            if (isLocked) {
                isLocked = false;
                // The title names the action the next tap will take, so an unlocked screen shows
                // "Lock".
                item.setTitle("Lock");
                item.setIcon(R.drawable.ic_action_unlock);
            } else {
                isLocked = true;
                item.setTitle("Unlock");
                item.setIcon(R.drawable.ic_action_lock);
            }
        } else if (id == R.id.action_edit) {
            Intent intent_task = new Intent(this, TaskEditActivity.class);
            System.out.println("Key Passing EditActivity:::: " + getIntent().getStringExtra("com.privirex.bizcloud.BaseActivity.INPUT_KEY"));

            // The edit screen receives the same key this screen was opened with.
            intent_task.putExtra("com.privirex.bizcloud.BaseActivity.INPUT_KEY", getIntent().getStringExtra("com.privirex.bizcloud.BaseActivity.INPUT_KEY"));
            startActivity(intent_task);
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
        }

        // The superclass is called for every item, including the two handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected List<PagerFragment> getTabFragments() {
        return Collections.singletonList(new TaskDetailTaskFragment());
    }
}
