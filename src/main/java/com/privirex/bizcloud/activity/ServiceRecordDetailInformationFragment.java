/*
 * Turns one service record response into labelled detail entries for an information tab. The
 * response is split into trimmed fields, each label from a string array is paired with the field
 * at the matching enum constant's position, and generateEntry builds the entry using that
 * constant's type. It also stores field 2 in the default shared preferences as the record's
 * customer UUID.
 */
package com.privirex.bizcloud.activity;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.RecyclerListDetailFragment;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.ArrayList;
import java.util.List;

public class ServiceRecordDetailInformationFragment extends RecyclerListDetailFragment {
    private static final String TITLE = "Service Record Information";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTableServerAction = ServerActionHelper.ServerAction.ACTIVITY_SERVICE_RECORD_DETAILS;
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    protected List<Entry> generateList(String data) {
        final String[] valueArray = FormatHelper.splitTrimInputString(data);
        final List<Entry> entryList = new ArrayList<>();
        // Labels come from resources, and the loop runs over their count, so label i pairs with
        // enum constant i. The array must therefore have no more entries than the enum's 17
        // constants, in the same order.
        final String[] parameterArray = getResources().getStringArray(R.array.service_record_detail_information_values);

        final ServiceRecordDetailInformationColumn[] valueColumnArray = ServiceRecordDetailInformationColumn.values();
        for (int i = 0; i < parameterArray.length; i++) {
            // Stores valueArray[2] under service_record_customer_uuid. The same value is written
            // on every pass, so the result equals a single write, and apply saves it
            // asynchronously.
            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
            final SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("service_record_customer_uuid", valueArray[2]);
            editor.apply();
            entryList.add(generateEntry(parameterArray[i], valueArray[valueColumnArray[i].column], valueColumnArray[i].type));
        }
        return entryList;
    }

    /**
     * Declaration order is significant, because generateList pairs constants with labels by
     * position. column is the field index in the split record, up to 46, so each record needs at
     * least 47 fields, and type is passed on to generateEntry.
     */
    private enum ServiceRecordDetailInformationColumn {
        CUSTOMER(36, Type.STRING),
        SERVICE_CASE(43, Type.STRING),
        ITEM(46, Type.STRING),
        DESCRIPTION(5, Type.STRING),
        LOCATION(16, Type.STRING),
        SERVICE_DATE(23, Type.STRING),
        REMINDER_DATE(7, Type.STRING),
        STATUS(42, Type.STRING),
        SERVICE_BY(45, Type.STRING),
        CURRENCY(44, Type.STRING),
        AMOUNT(20, Type.STRING),
        DETAIL(21, Type.STRING),
        REMARK(22, Type.STRING),
        ENTRY_BY(40, Type.STRING),
        CALENDAR_DISPLAY(12, Type.BOOLEAN),
        REMINDER_EMAIL(8, Type.BOOLEAN),
        REMIND_CUSTOMER(10, Type.BOOLEAN);

        final int column;
        final Type type;

        ServiceRecordDetailInformationColumn(int column, Type type) {
            this.column = column;
            this.type = type;
        }
    }
}
