/*
 * Vendor detail screen whose pager shows three tabs in list order: vendor information, address,
 * then items supplied.
 */
package com.privirex.bizcloud.vendor;

import com.privirex.bizcloud.helper.DetailPagerActivity2;
import com.privirex.bizcloud.helper.PagerFragment;

import java.util.Arrays;
import java.util.List;

public class VendorDetailActivity extends DetailPagerActivity2 {
    @Override
    protected List<PagerFragment> getTabFragments() {
        return Arrays.asList(
                new VendorDetailVendorInformationFragment(),
                new VendorDetailAddressFragment(),
                new VendorDetailItemFragment()
        );
    }
}
