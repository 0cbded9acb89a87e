/*
 * Builds one detail page for each employee type. onCreate requests EMPLOYEE_TYPE. onActionComplete
 * splits the reply into rows, makes an EmployeeTypeFragment titled with each row's type name and
 * adds it to the pager adapter. Each page later finds its own row again by that title.
 */
package com.privirex.bizcloud.employee;

import android.os.Bundle;

import com.privirex.bizcloud.helper.DetailFragment;
import com.privirex.bizcloud.helper.DetailPagerActivity2;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.ArrayList;
import java.util.List;

public class EmployeeTypeActivity extends DetailPagerActivity2 {
    /**
     * Starts as an empty array so it is never null before the reply arrives. Each successful reply
     * replaces it with the new pages.
     */
    private DetailFragment[] employeeTypeFragments = new DetailFragment[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mServerActionHelper.getAction(ServerActionHelper.ServerAction.EMPLOYEE_TYPE);
    }

    @Override
    public void onActionComplete(ServerActionHelper.ServerAction serverAction, String result, boolean isSuccess) {
        // A failed or null reply adds no pages, but it still goes to super below.
        if (serverAction == ServerActionHelper.ServerAction.EMPLOYEE_TYPE && isSuccess && result != null) {
            List<DetailFragment> listDetailFragments = new ArrayList<>();

            String[] employeeTypes = FormatHelper.splitLevel2InputString(result);
            for (String employeeType : employeeTypes) {
                String[] employeeTypeValues = FormatHelper.splitInputString(employeeType);
                // Error text ("Authentication failed") is not a type row: no page for it.
                if (employeeTypeValues.length <= EmployeeTypeFragment.EmployeeTypeColumn.CONTRACT.column) continue;
                // Two rows with the same type name give two pages, and both show the first
                // matching row.
                String title = employeeTypeValues[EmployeeTypeFragment.EmployeeTypeColumn.EMPLOYEE_TYPE.column];
                EmployeeTypeFragment employeeTypeFragment = EmployeeTypeFragment.newInstance(title);
                listDetailFragments.add(employeeTypeFragment);
            }

            employeeTypeFragments = listDetailFragments.toArray(new DetailFragment[0]);
            // The adapter was built empty in onCreate, so the pages are handed to it here.
            for (DetailFragment fragment : employeeTypeFragments) mAdapter.addFragment(fragment, fragment.getTitle());
            mAdapter.notifyDataSetChanged();
        }

        // Every action and result reaches super, and it runs after any pages have been added.
        super.onActionComplete(serverAction, result, isSuccess);
    }
}
