/*
 * Builds the label-value rows of a task detail screen from one server response. generateList
 * splits the response into trimmed fields and pairs the i-th label of the task_detail_task_values
 * string array with the i-th TaskDetailTaskColumn constant. It reads the field that constant
 * points to and passes the constant's Type to generateEntry.
 */
package com.privirex.bizcloud.activity;

import android.os.Bundle;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.RecyclerListDetailFragment;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.ArrayList;
import java.util.List;

public class TaskDetailTaskFragment extends RecyclerListDetailFragment {

    private static final String TITLE = "Task";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set after super.onCreate; it names the server action for this fragment's data.
        mTableServerAction = ServerActionHelper.ServerAction.ACTIVITY_TASK_DETAILS;
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    protected List<Entry> generateList(String serverString) {

        String[] tmpStringArray = FormatHelper.splitTrimInputString(serverString);

        List<Entry> entryList = new ArrayList<>();

        String[] labelArray = getResources().getStringArray(R.array.task_detail_task_values);

        TaskDetailTaskColumn[] taskDetailTaskColumnArray = TaskDetailTaskColumn.values();

        // The loop runs over the labels, so labels and enum constants must stay in the same order,
        // and the enum needs at least as many constants as there are labels. A longer label array
        // throws ArrayIndexOutOfBoundsException on the enum array, while extra constants are
        // ignored. For example, the third label (i = 2) is paired with TASK_DATE.
        for (int i = 0; i < labelArray.length; i++) {
            String value = tmpStringArray[taskDetailTaskColumnArray[i].column];

            entryList.add(generateEntry(labelArray[i], value, taskDetailTaskColumnArray[i].type));
        }

        return entryList;
    }

    /**
     * Declaration order is the display order. Each constant holds the field index to read and the
     * Type passed to generateEntry; the TITLE constants and TASK_DATE all point at field 0, so
     * their value is whatever field 0 holds.
     */
    private enum TaskDetailTaskColumn {

        TITLE_TASK                  (0, Type.TITLE),
        SUBJECT                     (53, Type.STRING),

        TASK_DATE                   (0, Type.STRING),
        TASK_START_DATE             (1, Type.STRING),
        TASK_END_DATE               (2, Type.STRING),

        CALENDAR_DISPLAY            (54, Type.BOOLEAN),

        DUE_DATE                    (19, Type.STRING),
        RELATED_TO                  (40, Type.STRING),
        CUSTOMER                    (6, Type.STRING),
        TASK_TYPE                   (47, Type.STRING),
        MILEAGE                     (48, Type.STRING),
        DESCRIPTION                 (20, Type.STRING),
        LOCATION                    (55, Type.STRING),
        TRANSPORT                   (56, Type.STRING),
        ITEM_PROPERTIES             (45, Type.STRING),
        STATUS                      (23, Type.STRING),
        PRIORITY                    (24, Type.STRING),

        TITLE_REMINDER              (0, Type.TITLE),
        REMINDER_1                  (3, Type.STRING),
        REMINDER_2                  (4, Type.STRING),
        REMINDER_3                  (5, Type.STRING),
        REMINDER_SMS                (36, Type.BOOLEAN),
        REMINDER_EMAIL              (37, Type.BOOLEAN),
        REMIND_CUSTOMER             (38, Type.BOOLEAN),

        TITLE_CONTACT_SUMMARY       (0, Type.TITLE),
        PERSON_IN_CHARGE            (7, Type.STRING),
        MOBILE_PHONE_NUMBER         (8, Type.STRING),
        PHONE_NUMBER                (9, Type.STRING),
        EMAIL_ADDRESS               (10, Type.STRING);

        final int column;
        final Type type;

        TaskDetailTaskColumn(int column, Type type) {

            this.column = column;
            this.type = type;
        }
    }
}
