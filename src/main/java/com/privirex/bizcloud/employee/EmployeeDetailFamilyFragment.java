/*
 * Builds the family tab from the shared EMPLOYEE_DETAILS response. Each label from
 * employee_detail_family_values is paired by position with an enum constant, and that constant
 * gives the response column and the row type passed to generateEntry. Section headings are rows of
 * the TITLE type.
 */
package com.privirex.bizcloud.employee;

import android.os.Bundle;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.RecyclerListDetailFragment;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.ArrayList;
import java.util.List;

public class EmployeeDetailFamilyFragment extends RecyclerListDetailFragment {
    private static final String TITLE = "Family";

    /**
     * The order of the constants must follow the resource labels. SPOUSE and CHILDREN are TITLE
     * headings that point at column 0. Spouse fields run from column 123 to 132, and each child
     * has three consecutive columns: 133 to 135, 136 to 138 and 139 to 141.
     */
    private enum EmployeeDetailFamilyColumn {
        SPOUSE(0, Type.TITLE),
        NAME(123, Type.STRING),
        NRIC(124, Type.STRING),
        INCOME_TAX_NUMBER(125, Type.STRING),
        OCCUPATION(126, Type.STRING),
        EMPLOYEE(127, Type.STRING),
        ADDRESS(128, Type.STRING),
        TOWN_CITY(129, Type.STRING),
        STATE(130, Type.STRING),
        POSTCODE(131, Type.STRING),
        PHONE(132, Type.STRING),
        CHILDREN(0, Type.TITLE),
        CHILD_1_NAME(133, Type.STRING),
        CHILD_1_GENDER(134, Type.STRING),
        CHILD_1_DOB(135, Type.STRING),
        CHILD_2_NAME(136, Type.STRING),
        CHILD_2_GENDER(137, Type.STRING),
        CHILD_2_DOB(138, Type.STRING),
        CHILD_3_NAME(139, Type.STRING),
        CHILD_3_GENDER(140, Type.STRING),
        CHILD_3_DOB(141, Type.STRING);

        final int column;
        final Type type;

        EmployeeDetailFamilyColumn(int column, Type type) {
            this.column = column;
            this.type = type;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same action as the other detail tabs, so all of them read one response string.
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

        String[] parameterArray = getResources().getStringArray(R.array.employee_detail_family_values);
        EmployeeDetailFamilyColumn[] valueColumnArray = EmployeeDetailFamilyColumn.values();

        // Heading rows still read valueArray[0]. For example, i=11 is CHILDREN, which passes
        // valueArray[0] with the TITLE type, and i=12 shows CHILD_1_NAME from column 133.
        for (int i = 0; i < parameterArray.length; i++) {
            entryList.add(generateEntry(
                    parameterArray[i],
                    valueArray[valueColumnArray[i].column],
                    valueColumnArray[i].type));
        }

        return entryList;
    }
}
