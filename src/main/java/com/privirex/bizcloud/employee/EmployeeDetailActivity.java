/*
 * Supplies the employee detail pager with five tab fragments, in this order: personal, system
 * account, family, medical and education.
 */
package com.privirex.bizcloud.employee;

import com.privirex.bizcloud.helper.DetailPagerActivity2;
import com.privirex.bizcloud.helper.PagerFragment;

import java.util.Arrays;
import java.util.List;

public class EmployeeDetailActivity extends DetailPagerActivity2 {

    @Override
    protected List<PagerFragment> getTabFragments() {
        // A fresh set of fragment instances is built on every call.
        return Arrays.asList(new PagerFragment[]{
                new EmployeeDetailPersonalFragment(),
                new EmployeeDetailSystemAccountFragment(),
                new EmployeeDetailFamilyFragment(),
                new EmployeeDetailMedicalFragment(),
                new EmployeeDetailEducationFragment()
        });
    }
}
