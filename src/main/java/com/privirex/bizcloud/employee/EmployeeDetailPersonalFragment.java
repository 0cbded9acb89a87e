/*
 * Builds the personal tab from the EMPLOYEE_DETAILS response by pairing each resource label with
 * an enum constant at the same position, as the other detail tabs do. Unlike them, it keeps its
 * rows in a field so that the click listener can read the values shown. Tapping the email row
 * opens a send chooser, and tapping the hand phone row opens the dialer.
 */
package com.privirex.bizcloud.employee;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.RecyclerListDetailFragment;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.ArrayList;
import java.util.List;

public class EmployeeDetailPersonalFragment extends RecyclerListDetailFragment {
    private static final String TITLE = "Personal";

    /**
     * generateList clears and refills this same list and then returns it. The click listener reads
     * row values from it by adapter position.
     */
    private List<Entry> mEntryList;

    private enum EmployeeDetailPersonalColumn {
        FULL_NAME(10, Type.STRING),
        NICK_NAME(12, Type.STRING),
        IC(37, Type.STRING),
        PASSPORT_NUMBER(114, Type.STRING),
        ADDRESS(32, Type.STRING),
        TOWN_CITY(68, Type.STRING),
        STATE_PROVINCE(69, Type.STRING),
        POSTAL_CODE(70, Type.STRING),
        COUNTRY(71, Type.STRING),
        DATE_OF_BIRTH(61, Type.STRING),
        RACE(112, Type.STRING),
        RELIGION(113, Type.STRING),
        SEX(55, Type.STRING),
        OFFICE_PHONE(35, Type.STRING),
        EMAIL(17, Type.SELECT),
        HAND_PHONE(33, Type.SELECT),
        MARITAL_STATUS(95, Type.STRING);

        final int column;
        final Type type;

        EmployeeDetailPersonalColumn(int column, Type type) {
            this.column = column;
            this.type = type;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTableServerAction = ServerActionHelper.ServerAction.EMPLOYEE_DETAILS;

        // The list must exist before any response arrives, because generateList clears it rather
        // than creating a new one.
        mEntryList = new ArrayList<>();

        mAdapter.setOnEntryClickListener(position -> {
            // Positions are compared with enum ordinals, which holds only while the rows map one
            // to one to the constants in order. EMAIL is row 14 and HAND_PHONE is row 15.
            if (position == EmployeeDetailPersonalColumn.EMAIL.ordinal()) {
                Intent emailIntent = new Intent();

                emailIntent.setAction(Intent.ACTION_SEND);
                // EXTRA_EMAIL expects an array of addresses, so the single shown value is wrapped
                // in one.
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {mEntryList.get(position).getValue()});
                emailIntent.setType("text/plain");

                startActivity(Intent.createChooser(emailIntent, "Send Email"));
            } else if (position == EmployeeDetailPersonalColumn.HAND_PHONE.ordinal()) {
                Intent phoneIntent = new Intent();

                phoneIntent.setAction(Intent.ACTION_DIAL);
                // ACTION_DIAL opens the dialer with the trimmed number filled in and does not
                // place the call itself.
                phoneIntent.setData(Uri.parse("tel:" + mEntryList.get(position).getValue().trim()));

                startActivity(phoneIntent);
            }
        });
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    protected List<Entry> generateList(String data) {
        String[] valueArray = FormatHelper.splitTrimInputString(data);

        // Clearing first stops a repeated response from appending a second copy of every row.
        mEntryList.clear();

        String[] parameterArray = getResources().getStringArray(R.array.employee_detail_personal_values);
        EmployeeDetailPersonalColumn[] valueColumnArray = EmployeeDetailPersonalColumn.values();

        // Rows are added in constant order, which is what makes the ordinal checks in the click
        // listener line up.
        for (int i = 0; i < parameterArray.length; i++) {
            mEntryList.add(generateEntry(
                    parameterArray[i],
                    valueArray[valueColumnArray[i].column],
                    valueColumnArray[i].type));
        }

        // The field itself is returned, so the adapter and the click listener work from the same
        // list object.
        return mEntryList;
    }
}
