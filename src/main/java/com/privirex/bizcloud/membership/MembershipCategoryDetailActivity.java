/*
 * Detail screen for one membership category, built by the pager base class from a single tab
 * holding a new MembershipCategoryDetailFragment.
 */
package com.privirex.bizcloud.membership;

import com.privirex.bizcloud.helper.DetailPagerActivity2;
import com.privirex.bizcloud.helper.PagerFragment;

import java.util.Collections;
import java.util.List;

public class MembershipCategoryDetailActivity extends DetailPagerActivity2 {
    @Override
    protected List<PagerFragment> getTabFragments() {
        return Collections.singletonList(new MembershipCategoryDetailFragment());
    }
}
