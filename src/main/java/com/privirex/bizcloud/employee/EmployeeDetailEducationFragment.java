/*
 * Turns the EMPLOYEE_DETAILS response into labelled education rows. The response is split into a
 * value array, and each label from the employee_detail_education_values resource is paired with
 * the enum constant at the same position. That constant's column picks which value is shown, and
 * its type goes to generateEntry.
 */
package com.privirex.bizcloud.employee;

import android.os.Bundle;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.RecyclerListDetailFragment;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.ArrayList;
import java.util.List;

public class EmployeeDetailEducationFragment extends RecyclerListDetailFragment {
    private static final String TITLE = "Education";

    /**
     * Declaration order must match the label order in the resource, because pairing is by
     * position. The column numbers need not be ascending: INTENDED_MAJOR reads 206 after 208, and
     * the last row reads 202.
     */
    private enum EmployeeDetailEducationColumn {
        SECONDARY_SCHOOL_GRADUATE(197, Type.STRING),
        GRADUATION_DATE(198, Type.STRING),
        SCHOOL_NAME(199, Type.STRING),
        DATE_ATTENDED(200, Type.STRING),
        DATE_LEFT(201, Type.STRING),
        MAJOR(203, Type.STRING),
        INTENDED_FIELD_OF_STUDY_MAJOR(205, Type.STRING),
        EDUCATIONAL_PLANS(207, Type.STRING),
        PLAN_TO_COMPLETE_DEGREE(208, Type.STRING),
        INTENDED_MAJOR(206, Type.STRING),
        REQUIRE_ENGLISH_CLASS(209, Type.STRING),
        ENGLISH_EXPERIENCE(210, Type.STRING),
        SPM_STPM_O_LEVEL_A_LEVEL_RESULT(202, Type.STRING);

        final int column;
        final Type type;

        EmployeeDetailEducationColumn(int column, Type type) {
            this.column = column;
            this.type = type;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every detail tab uses the same EMPLOYEE_DETAILS action and differs only in which columns
        // it reads.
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

        String[] parameterArray = getResources().getStringArray(R.array.employee_detail_education_values);
        EmployeeDetailEducationColumn[] valueColumnArray = EmployeeDetailEducationColumn.values();

        // The loop runs once per resource label. For example, i=5 pairs the sixth label with MAJOR
        // and shows valueArray[203]. Having more labels than constants, or a column past the end
        // of the value array, throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < parameterArray.length; i++) {
            entryList.add(generateEntry(
                    parameterArray[i],
                    valueArray[valueColumnArray[i].column],
                    valueColumnArray[i].type));
        }

        return entryList;
    }
}
