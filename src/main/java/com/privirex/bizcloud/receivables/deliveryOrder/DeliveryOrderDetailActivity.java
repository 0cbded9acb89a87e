/*
 * A detail screen for one delivery order, whose tab list holds exactly one page: a new
 * DeliveryOrderDetailFragment created on each call.
 */
package com.privirex.bizcloud.receivables.deliveryOrder;

import com.privirex.bizcloud.helper.DetailPagerActivity2;
import com.privirex.bizcloud.helper.PagerFragment;

import java.util.Collections;
import java.util.List;

public class DeliveryOrderDetailActivity extends DetailPagerActivity2 {

    @Override
    protected List<PagerFragment> getTabFragments() {
        return Collections.singletonList(
                new DeliveryOrderDetailFragment()
        );
    }
}
