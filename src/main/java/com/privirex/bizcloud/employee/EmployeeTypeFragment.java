/*
 * Shows one employee type's settings as a list of labeled values. The type name given to
 * newInstance is both the page title and the key generateList uses to find that type's row in the
 * EMPLOYEE_TYPE reply. The name is kept across recreation through the saved state. Each label in
 * the employee_type_values string array pairs with the EmployeeTypeColumn at the same position,
 * and generateEntry formats LIST values itself.
 */
package com.privirex.bizcloud.employee;

import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.RecyclerListDetailFragment;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.ArrayList;
import java.util.List;

public class EmployeeTypeFragment extends RecyclerListDetailFragment {
    private static final String TITLE_KEY = "com.privirex.bizcloud.EmployeeTypeFragment.TITLE_KEY";
    private String mTitle;

    /**
     * The title is stored in the field, not in the arguments. After a recreation, onCreate reads
     * it back from the state saved by onSaveInstanceState.
     */
    public static EmployeeTypeFragment newInstance(String title) {
        EmployeeTypeFragment fragment = new EmployeeTypeFragment();
        fragment.mTitle = title;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) mTitle = savedInstanceState.getString(TITLE_KEY);
        mTableServerAction = ServerActionHelper.ServerAction.EMPLOYEE_TYPE;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(TITLE_KEY, mTitle);
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    protected List<Entry> generateList(String data) {
        String[] employeeTypes = FormatHelper.splitLevel2InputString(data);

        String[] valueArray = null;
        for (String employeeType : employeeTypes) {
            String[] employeeTypeValues = FormatHelper.splitInputString(employeeType);
            // A row too short for the highest column read (error text is one field) is skipped.
            if (employeeTypeValues.length <= EmployeeTypeColumn.CONTRACT.column) {
                continue;
            }
            // The type name must match exactly. The first matching row is used, and later rows are
            // not read.
            if (employeeTypeValues[EmployeeTypeColumn.EMPLOYEE_TYPE.column].contentEquals(mTitle)) {
                valueArray = employeeTypeValues;
                break;
            }
        }

        // When no row matches, a short toast is shown and the page is left empty.
        if (valueArray == null) {
            Toast.makeText(getActivity(), "Error Loading Page", Toast.LENGTH_SHORT).show();
            return new ArrayList<>();
        }

        List<Entry> entryList = new ArrayList<>();

        String[] parameterArray = getResources().getStringArray(R.array.employee_type_values);
        EmployeeTypeColumn[] valueColumnArray = EmployeeTypeColumn.values();
        // Example: label 4 pairs with WORK_DAYS and shows field 5 with type LIST_DAY. The labels
        // must keep the enum's order and must not outnumber its constants.
        for (int i = 0; i < parameterArray.length; i++) {
            entryList.add(generateEntry(parameterArray[i], valueArray[valueColumnArray[i].column], valueColumnArray[i].type));
        }

        return entryList;
    }

    @Override
    protected Entry generateEntry(String parameter, String value, Type type) {
        // LIST values pass through formatDay and then formatList, and the entry is built with
        // false as its last argument. Every other type uses the base class formatting.
        if (type == Type.LIST) {
            return new Entry(parameter, FormatHelper.formatList(FormatHelper.formatDay(value)), false);
        }

        return super.generateEntry(parameter, value, type);
    }

    /**
     * Public so EmployeeTypeActivity can use the same positions. CONTRACT holds the highest
     * column, 10, which is why both files check row length against it.
     */
    public enum EmployeeTypeColumn {
        EMPLOYEE_TYPE(1, Type.STRING),
        PROBATION(4, Type.STRING),
        CONTRACT(10, Type.STRING),
        STATUS(9, Type.STRING),
        WORK_DAYS(5, Type.LIST_DAY);

        public final int column;
        final Type type;

        EmployeeTypeColumn(int column, Type type) {
            this.column = column;
            this.type = type;
        }
    }
}
