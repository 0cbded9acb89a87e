/*
 * Information tab of the service case detail screen, turning one server record into label and
 * value entries. Labels come from a string array resource and values from fixed positions of the
 * trimmed, split response, paired by position through ServiceCaseDetailInformationColumn, which
 * also gives each value's display type.
 */
package com.privirex.bizcloud.activity;

import android.os.Bundle;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.RecyclerListDetailFragment;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.ArrayList;
import java.util.List;

public class ServiceCaseDetailInformationFragment extends RecyclerListDetailFragment {
    private static final String TITLE = "Service Case Information";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Selects the server action that fetches this tab's case details.
        mTableServerAction = ServerActionHelper.ServerAction.ACTIVITY_SERVICE_CASE_DETAILS;
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    protected List<Entry> generateList(String output) {
        String[] valueArray = FormatHelper.splitTrimInputString(output);

        List<Entry> entryList = new ArrayList<>();
        String[] parameterArray = getResources().getStringArray(R.array.service_case_detail_information_values);
        ServiceCaseDetailInformationColumn[] valueColumnArray = ServiceCaseDetailInformationColumn.values();
        // Label i is paired with enum constant i, so the label array and the enum must list the
        // same items in the same order; a label array longer than the enum throws, and the record
        // needs at least 57 fields since the highest column read is 56.
        for (int i = 0; i < parameterArray.length; i++) {
            // For example, at i = 4 the label is paired with CALENDAR_DISPLAY, so field 38 becomes
            // a BOOLEAN entry.
            entryList.add(generateEntry(parameterArray[i], valueArray[valueColumnArray[i].column], valueColumnArray[i].type));
        }
        return entryList;
    }

    // Server response column and display type for each label, in label order
    private enum ServiceCaseDetailInformationColumn {
        /**
         * Constants are in display order, not column order: the due date (35) comes after the
         * calendar flag (38).
         */
        SUBJECT(2, Type.STRING),
        SERVICE_CASE_DATE(32, Type.STRING),
        SERVICE_CASE_START_DATE(33, Type.STRING),
        SERVICE_CASE_END_DATE(34, Type.STRING),
        CALENDAR_DISPLAY(38, Type.BOOLEAN),
        SERVICE_CASE_DUE_DATE(35, Type.STRING),
        CUSTOMER(49, Type.STRING),
        SERVICE_CASE_TYPE(36, Type.STRING),
        MILEAGE(37, Type.STRING),
        DESCRIPTION(8, Type.STRING),
        LOCATION(39, Type.STRING),
        TRANSPORT(40, Type.STRING),
        STATUS(9, Type.STRING),
        OTHER_STATUS(56, Type.STRING),
        PRIORITY(10, Type.STRING),
        REMINDER_DATE_1(19, Type.STRING),
        REMINDER_DATE_2(21, Type.STRING),
        REMINDER_DATE_3(23, Type.STRING),
        REMINDER_SMS(25, Type.BOOLEAN),
        REMINDER_EMAIL(26, Type.BOOLEAN),
        REMIND_CUSTOMER(27, Type.BOOLEAN);

        final int column;
        final Type type;

        ServiceCaseDetailInformationColumn(int column, Type type) {
            this.column = column;
            this.type = type;
        }
    }
}
