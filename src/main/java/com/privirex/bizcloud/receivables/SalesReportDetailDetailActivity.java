/*
 * Hosts a one-page detail pager whose only page is the sales report line-item fragment. Page
 * count, fragment and title all come from the single-entry TAB_LIST array, so the only valid
 * position is 0.
 */
package com.privirex.bizcloud.receivables;

import com.privirex.bizcloud.helper.DetailFragment;
import com.privirex.bizcloud.helper.DetailPagerActivity;
import com.privirex.bizcloud.helper.PagerFragment;

public class SalesReportDetailDetailActivity extends DetailPagerActivity {
	private final DetailFragment[] TAB_LIST = new DetailFragment[] { new SalesReportDetailDetailFragment() };

	@Override
	public int getPageCount() {
		return TAB_LIST.length;
	}

	@Override
	public PagerFragment getFragment(int position) {
		return TAB_LIST[position];
	}

	@Override
	public String getFragmentTitle(int position) {
		return TAB_LIST[position].getTitle();
	}
}
