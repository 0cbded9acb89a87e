/*
 * Turns one contact's detail record into labelled entries about schooling and study plans.
 * generateList splits the record into trimmed fields and walks the labels in the
 * contact_detail_personal_values array resource. It pairs each label with the field chosen by the
 * enum constant at the same position and builds each row with generateEntry.
 */
package com.privirex.bizcloud.contacts;

import android.os.Bundle;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.RecyclerListDetailFragment;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.ArrayList;
import java.util.List;

public class ContactDetailPersonalFragment extends RecyclerListDetailFragment {

    private static final String TITLE = "Personal Info";

    /**
     * Declaration order is display order and must match the label resource's order, while column
     * is the field's index in the split record; the two differ, as DATE_LEFT reads field 178 yet
     * is listed before MAJOR at 175.
     */
    private enum ContactDetailPersonalColumn {
        SECONDARY_SCHOOL_GRADUATE(171, Type.STRING),
        GRADUATION_DATE(172, Type.STRING),

        SCHOOL_NAME(173, Type.STRING),
        DATE_ATTENDED(174, Type.STRING),
        DATE_LEFT(178, Type.STRING),

        MAJOR(175, Type.STRING),
        SPM_STPM_O_LEVEL_A_LEVEL_RESULT(176, Type.STRING),

        INTENDED_FIELD_OF_STUDY(179, Type.STRING),
        EDUCATIONAL_PLANS(181, Type.STRING),

        PLAN_TO_COMPLETE_DEGREE(182, Type.STRING),
        INTENDED_MAJOR(180, Type.STRING),

        REQUIRE_ENGLISH_CLASS(183, Type.STRING),
        ENGLISH_EXPERIENCE(184, Type.STRING);

        final int column;
        final Type type;

        ContactDetailPersonalColumn(int column, Type type) {
            this.column = column;
            this.type = type;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTableServerAction = ServerActionHelper.ServerAction.CONTACT_DETAILS;
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    protected List<Entry> generateList(String data) {
        String[] valueArray = FormatHelper.splitTrimInputString(data);

        List<Entry> entryList = new ArrayList<>();
        String[] parameterArray = getResources().getStringArray(R.array.contact_detail_personal_values);
        ContactDetailPersonalColumn[] valueColumnArray = ContactDetailPersonalColumn.values();
        // The label count bounds the loop, so labels must not outnumber enum constants, and the
        // record must split into more than 184 fields or an ArrayIndexOutOfBoundsException
        // follows; for i = 4 the label pairs with DATE_LEFT and valueArray[178].
        for (int i = 0; i < parameterArray.length; i++) {
            entryList.add(generateEntry(parameterArray[i], valueArray[valueColumnArray[i].column],
                    valueColumnArray[i].type));
        }
        return entryList;
    }
}
