/*
 * Builds the labelled rows of the case information tab from one server record. generateList splits
 * the record into trimmed fields. It pairs each label in the case_detail_information_values
 * resource array with the field at the column its enum constant names, in declaration order, and
 * passes that constant's type on to generateEntry.
 */
package com.privirex.bizcloud.activity;

import android.os.Bundle;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.RecyclerListDetailFragment;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.ArrayList;
import java.util.List;

public class CaseDetailInformationFragment extends RecyclerListDetailFragment {

    private static final String TITLE = "Case Information";

    /**
     * Each constant gives a zero-based field position in the split record and how its value is
     * rendered. Constants are matched to labels by declaration order, so reordering them relabels
     * the rows. Column 63 serves three constants, and 73 and 74 are read both as strings and as
     * booleans.
     */
    private enum CaseDetailInformationColumn {
        CASE_NUMBER(26, Type.STRING),
        SUBJECT(38, Type.STRING),
        CUSTOMER(18, Type.STRING),
        CLIENT_REFERENCE(73, Type.STRING),
        AGENT_REFERENCE(74, Type.STRING),
        SUB_AGENT_REFERENCE(75, Type.STRING),
        PRIORITY(30, Type.STRING),
        STATUS(58, Type.STRING),
        PROPERTIES(63, Type.STRING),
        DATE(40, Type.STRING),
        START_DATE(44, Type.STRING),
        END_DATE(43, Type.STRING),
        CALENDAR_DISPLAY(76, Type.BOOLEAN),
        CASE_TYPE(31, Type.STRING),
        ITEM(63, Type.STRING),
        DESCRIPTION(39, Type.STRING),
        RESOLUTION(45, Type.STRING),
        LOCATION(63, Type.STRING),
        REMINDER_DATE_1(13, Type.STRING),
        REMINDER_DATE_2(14, Type.STRING),
        REMINDER_DATE_3(15, Type.STRING),
        REMINDER_SMS(72, Type.BOOLEAN),
        REMINDER_EMAIL(73, Type.BOOLEAN),
        REMIND_CUSTOMER(74, Type.BOOLEAN);

        final int column;
        final Type type;

        CaseDetailInformationColumn(int column, Type type) {
            this.column = column;
            this.type = type;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate, unlike the list activity, which sets its action before the
        // superclass setup.
        mTableServerAction = ServerActionHelper.ServerAction.ACTIVITY_CASE_DETAILS;
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    protected List<Entry> generateList(String inputString) {
        String[] inputStringArray = FormatHelper.splitTrimInputString(inputString);
        List<Entry> entryList = new ArrayList<>();
        String[] valuesArray = getResources().getStringArray(R.array.case_detail_information_values);
        CaseDetailInformationColumn[] caseDetailInformationColumns = CaseDetailInformationColumn.values();
        // The loop is bounded by the label array. That array must not be longer than the 24
        // constants, and the record needs at least 77 fields, because the highest column is 76;
        // otherwise an ArrayIndexOutOfBoundsException is thrown. For example, label 2 is paired
        // with CUSTOMER and so reads field 18.
        for (int i = 0; i < valuesArray.length; i++) {
            entryList.add(generateEntry(valuesArray[i], inputStringArray[caseDetailInformationColumns[i].column], caseDetailInformationColumns[i].type));
        }
        return entryList;
    }
}
