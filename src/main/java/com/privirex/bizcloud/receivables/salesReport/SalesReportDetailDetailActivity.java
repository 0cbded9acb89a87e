/*
 * Hosts a detail pager with exactly one page, the SalesReportDetailDetailFragment listing a
 * record's item lines.
 */
package com.privirex.bizcloud.receivables.salesReport;

import com.privirex.bizcloud.helper.DetailPagerActivity2;
import com.privirex.bizcloud.helper.PagerFragment;

import java.util.Collections;
import java.util.List;

public class SalesReportDetailDetailActivity extends DetailPagerActivity2 {

    @Override
    protected List<PagerFragment> getTabFragments() {
        return Collections.singletonList(new SalesReportDetailDetailFragment());
    }
}
