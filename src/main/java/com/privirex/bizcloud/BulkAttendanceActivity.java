/*
 * Hosts one BulkAttendanceFragment in R.id.container, reusing the instance the fragment manager
 * restored under its tag and calling replace only on a fresh start, so recreation does not add a
 * second copy.
 */
package com.privirex.bizcloud;

import android.os.Bundle;

import com.privirex.bizcloud.helper.BaseActivity;

@SuppressWarnings("unused")
public class BulkAttendanceActivity extends BaseActivity {

	private BulkAttendanceFragment mBulkAttendanceFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bulk_attendance);
		mBulkAttendanceFragment = (BulkAttendanceFragment) getSupportFragmentManager().findFragmentByTag(BulkAttendanceFragment.TAG);
		if (mBulkAttendanceFragment == null) {
			mBulkAttendanceFragment = new BulkAttendanceFragment();
		}
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.container, mBulkAttendanceFragment, BulkAttendanceFragment.TAG).commit();
		}
	}
}
