/*
 * Supplies the item detail screen's tab pages to DetailPagerActivity2: getTabFragments builds six
 * new PagerFragment instances, in this list order, on every call.
 */
package com.privirex.bizcloud.item;

import com.privirex.bizcloud.helper.DetailPagerActivity2;
import com.privirex.bizcloud.helper.PagerFragment;

import java.util.Arrays;
import java.util.List;

public class ItemDetailActivity extends DetailPagerActivity2 {

    @Override
    protected List<PagerFragment> getTabFragments() {
        // Arrays.asList returns a fixed-size list, so callers cannot add or remove tabs from it.
        return Arrays.asList(
                new ItemDetailInformationFragment(),
                new ItemDetailGLAccountFragment(),
                new ItemDetailCompositeItemFragment(),
                new ItemDetailAffiliateSettingFragment(),
                new ItemDetailPriceFragment(),
                new ItemDetailFileFragment()
        );
    }
}
