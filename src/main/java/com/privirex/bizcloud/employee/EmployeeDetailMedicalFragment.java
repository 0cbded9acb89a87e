/*
 * Builds the medical tab from the shared EMPLOYEE_DETAILS response. Each label in
 * employee_detail_medical_values is matched by position to an enum constant, which supplies the
 * response column and the row kind. Measurements and remarks are plain text rows. The illness
 * questions are BOOLEAN rows grouped under two TITLE headings, one for the candidate and one for
 * the family.
 */
package com.privirex.bizcloud.employee;

import android.os.Bundle;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.RecyclerListDetailFragment;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.ArrayList;
import java.util.List;

public class EmployeeDetailMedicalFragment extends RecyclerListDetailFragment {
    private static final String TITLE = "Medical";

    /**
     * The order of the constants is the order of the rows and must match the resource labels; the
     * columns themselves are not in ascending order. Candidate illness flags read the even columns
     * from 256 to 268, and family flags read the odd columns from 257 to 267, plus 271 for
     * FAMILY_OTHER.
     */
    private enum EmployeeDetailMedicalColumn {
        HEIGHT(249, Type.STRING),
        WEIGHT(237, Type.STRING),
        VISION_L(246, Type.STRING),
        AIDED_L(243, Type.STRING),
        VISION_R(245, Type.STRING),
        AIDED_R(244, Type.STRING),
        COLOR_VISION(236, Type.STRING),
        HEARING(242, Type.STRING),
        SKIN(235, Type.STRING),
        NASAL_PHARYNX(241, Type.STRING),
        THYROID(234, Type.STRING),
        CERVICAL_GLANDS(240, Type.STRING),
        LIVER(233, Type.STRING),
        BLOOD_PRESSURE(232, Type.STRING),
        DIGESTIVE_SYSTEM(229, Type.STRING),
        CENTRAL_NERVOUS_SYSTEM(231, Type.STRING),
        CARDIOVASCULAR_SYSTEM_B_P(239, Type.STRING),
        CARDIOVASCULAR_SYSTEM_p_R(238, Type.STRING),
        RESPIRATORY_SYSTEM(230, Type.STRING),
        ALLERGIES(222, Type.STRING),
        RELEVANT_MEDICAL_HISTORY(228, Type.STRING),
        SURGICAL_HISTORY(227, Type.STRING),
        RELEVANT_FAMILY_MEDICAL_HISTORY(226, Type.STRING),
        TITLE_CANDIDATE_ILLNESS(0, Type.TITLE),
        CANDIDATE_ASTHMA(256, Type.BOOLEAN),
        CANDIDATE_DIABETIC(258, Type.BOOLEAN),
        CANDIDATE_HIGH_BLOOD_PRESSURE(260, Type.BOOLEAN),
        CANDIDATE_TUBERCULOSIS(262, Type.BOOLEAN),
        CANDIDATE_CONVULSION(264, Type.BOOLEAN),
        CANDIDATE_HIV_AIDS(266, Type.BOOLEAN),
        CANDIDATE_OTHER(268, Type.BOOLEAN),
        TITLE_FAMILY_ILLNESS(0, Type.TITLE),
        FAMILY_ASTHMA(257, Type.BOOLEAN),
        FAMILY_DIABETIC(259, Type.BOOLEAN),
        FAMILY_HIGH_BLOOD_PRESSURE(261, Type.BOOLEAN),
        FAMILY_TUBERCULOSIS(263, Type.BOOLEAN),
        FAMILY_CONVULSION(265, Type.BOOLEAN),
        FAMILY_HIV_AIDS(267, Type.BOOLEAN),
        FAMILY_OTHER(271, Type.BOOLEAN),
        DOCTOR_REMARK(255, Type.STRING);

        final int column;
        final Type type;

        EmployeeDetailMedicalColumn(int column, Type type) {
            this.column = column;
            this.type = type;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This tab reads the same EMPLOYEE_DETAILS response as its sibling tabs, only at different
        // column positions.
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

        String[] parameterArray = getResources().getStringArray(R.array.employee_detail_medical_values);
        EmployeeDetailMedicalColumn[] valueColumnArray = EmployeeDetailMedicalColumn.values();

        // Each row index picks a constant by position. For example, i=0 is HEIGHT and shows
        // valueArray[249], while i=23 is the candidate heading, which passes valueArray[0] with
        // the TITLE type. A column past the end of the split response throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < parameterArray.length; i++) {
            entryList.add(generateEntry(
                    parameterArray[i],
                    valueArray[valueColumnArray[i].column],
                    valueColumnArray[i].type));
        }

        return entryList;
    }
}
