/*
 * Contact detail screen with four tabs and an options menu holding a lock toggle and an edit
 * action that opens the contact in NewContactActivity.
 */
package com.privirex.bizcloud.contacts;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.DetailPagerActivity2;
import com.privirex.bizcloud.helper.PagerFragment;

import java.util.Arrays;
import java.util.List;

public class ContactDetailActivity extends DetailPagerActivity2 {
	private boolean isLocked = true;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.lock, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The toggle flips isLocked and shows the action the next tap performs: while unlocked the
		// item reads "Lock", while locked it reads "Unlock".
		if (id == R.id.action_lock) {
			if (isLocked) {
				isLocked = false;
				item.setTitle("Lock");
				item.setIcon(R.drawable.ic_action_unlock);
			} else {
				isLocked = true;
				item.setTitle("Unlock");
				item.setIcon(R.drawable.ic_action_lock);
			}
		} else if (id == R.id.action_edit) {
			Intent intent = new Intent(this, NewContactActivity.class);
			// The contact uuid is forwarded from this activity's own launch intent under the
			// editor's key.
			intent.putExtra("com.privirex.bizcloud.contacts.NewContactActivity.INTENT_CONTACT_UUID",
					getIntent().getStringExtra("com.privirex.bizcloud.BaseActivity.INPUT_KEY"));
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
		}

		// Both handled items still fall through to the superclass, whose result is returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected List<PagerFragment> getTabFragments() {
		return Arrays.asList(new PagerFragment[]{
				new ContactDetailGeneralFragment(),
				new ContactDetailBillingFragment(),
				new ContactDetailPersonalFragment(),
				new ContactDetailServiceFragment()
		});
	}
}
