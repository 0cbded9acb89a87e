/*
 * Turns one server record for an employee into the labeled rows of the "System Account" detail
 * page. onCreate picks the EMPLOYEE_DETAILS action. generateList pairs each label from the
 * employee_detail_system_account_values string array with the enum constant at the same position,
 * and that constant says which field of the record to show and how to show it. The labels and the
 * enum must therefore stay in the same order.
 */
package com.privirex.bizcloud.employee;

import android.os.Bundle;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.RecyclerListDetailFragment;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.ArrayList;
import java.util.List;

public class EmployeeDetailSystemAccountFragment extends RecyclerListDetailFragment {
    private static final String TITLE = "System Account";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTableServerAction = ServerActionHelper.ServerAction.EMPLOYEE_DETAILS;
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    protected List<Entry> generateList(String data) {
        String[] valueArray = FormatHelper.splitTrimInputString(data);

        List<Entry> entryList = new ArrayList<>();

        String[] parameterArray = getResources().getStringArray(R.array.employee_detail_system_account_values);
        EmployeeDetailSystemAccountColumn[] valueColumnArray = EmployeeDetailSystemAccountColumn.values();
        // Example: label 1 pairs with USER_TYPE, so its row shows field 7 of the trimmed record.
        // The label array must not be longer than the enum. The record needs more than 191 fields,
        // since EMERGENCY_RELATION reads index 191.
        for (int i = 0; i < parameterArray.length; i++) {
            entryList.add(generateEntry(parameterArray[i], valueArray[valueColumnArray[i].column], valueColumnArray[i].type));
        }

        return entryList;
    }

    /**
     * column is an index into the trimmed field array. The TITLE constants are section headings,
     * and they still read field 0. Reordering or inserting a constant shifts the field shown for
     * every label after it.
     */
    private enum EmployeeDetailSystemAccountColumn {
        SYSTEM_ACCOUNT_INFORMATION(0, Type.TITLE),
        USER_TYPE(7, Type.STRING),
        GROUP_PERMISSION(20, Type.STRING),
        USERNAME(10, Type.STRING),
        NOTES(172, Type.STRING),
        EMPLOYMENT(0, Type.TITLE),
        BRANCH(26, Type.STRING),
        EMPLOYEE_TYPE(0, Type.STRING),
        DEPARTMENT(1, Type.STRING),
        SECTION(3, Type.STRING),
        QUALIFICATION(179, Type.STRING),
        JOB_TITLE(97, Type.STRING),
        JOB_DESCRIPTION(98, Type.STRING),
        BADGE_NUMBER(171, Type.STRING),
        EPF_NUMBER(115, Type.STRING),
        SOCSO_NUMBER(116, Type.STRING),
        INCOME_TAX_NUMBER(117, Type.STRING),
        COMPANY_CAR_TYPE(120, Type.STRING),
        COMPANY_CAR_MODEL(121, Type.STRING),
        COMPANY_CAR_YEAR(122, Type.STRING),
        DATE_CAR_PROVIDED(119, Type.STRING),
        DATE_HIRED_JOINED(40, Type.STRING),
        EMPLOYEE_STATUS(39, Type.STRING),
        DATE_RESIGN(41, Type.STRING),
        RESIGN_REASON(42, Type.STRING),
        CONFIRM_DATE(43, Type.STRING),
        INCREMENT_DATE(183, Type.STRING),
        CONTRACT_START_DATE(45, Type.STRING),
        CONTRACT_END_DATE(46, Type.STRING),
        RETIRE_DATE(44, Type.STRING),
        EMERGENCY_CONTACT(0, Type.TITLE),
        EMERGENCY_NAME(76, Type.STRING),
        EMERGENCY_TELEPHONE(78, Type.STRING),
        EMERGENCY_RELATION(191, Type.STRING),
        EMERGENCY_ADDRESS(77, Type.STRING),
        AGENT_COMMISSION(0, Type.TITLE),
        COMMISSION(181, Type.STRING);

        final int column;
        final Type type;

        EmployeeDetailSystemAccountColumn(int column, Type type) {
            this.column = column;
            this.type = type;
        }
    }
}
