package com.privirex.bizcloud;

import com.privirex.bizcloud.helper.DetailPagerActivity2;
import com.privirex.bizcloud.helper.PagerFragment;

import java.util.Arrays;
import java.util.List;

/**
 * One receipt as three tabs: items, payments and the printable receipt. The receipt's posUUID
 * comes in the intent under DetailFragment.INPUT_KEY, where each tab reads it.
 */
public class ReceiptDetailActivity extends DetailPagerActivity2 {

    @Override
    protected List<PagerFragment> getTabFragments() {
        return Arrays.asList(new ReceiptDetailFragment(), new ReceiptDetailPaymentFragment(),
                new ReceiptDetailReportFragment());
    }
}
