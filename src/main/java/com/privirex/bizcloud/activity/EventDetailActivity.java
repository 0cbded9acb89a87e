/*
 * Shows event details in a pager whose only tab is an EventDetailFragment.
 */
package com.privirex.bizcloud.activity;

import com.privirex.bizcloud.helper.DetailPagerActivity2;
import com.privirex.bizcloud.helper.PagerFragment;

import java.util.Collections;
import java.util.List;

public class EventDetailActivity extends DetailPagerActivity2 {

  @Override
  protected List<PagerFragment> getTabFragments() {
    return Collections.singletonList(new EventDetailFragment());
  }
}
