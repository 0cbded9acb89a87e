/*
 * Address tab of the vendor detail pager, turning one vendor details record into label and value
 * rows. Each label from the vendor_detail_address_values resource is paired by position with the
 * enum constant at the same position, whose column picks the field from the trimmed, split record.
 */
package com.privirex.bizcloud.vendor;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.RecyclerListDetailFragment;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.ArrayList;
import java.util.List;

public class VendorDetailAddressFragment extends RecyclerListDetailFragment {
    private static final String TITLE = "Address";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Same server action as the information tab; both read their fields from one vendor
        // details record.
        mTableServerAction = ServerActionHelper.ServerAction.VENDOR_DETAILS;
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    protected List<Entry> generateList(final String data) {
        String[] vendorArray = FormatHelper.splitTrimInputString(data);
        List<Entry> entryList = new ArrayList<>();
        String[] addressArray = getResources().getStringArray(R.array.vendor_detail_address_values);
        VendorDetailAddressColumn[] vendorDetailAddressColumnArray = VendorDetailAddressColumn.values();
        // Loops over the labels, so the label array must list entries in enum declaration order
        // and have no more entries than the enum; for i = 0 the first label is paired with
        // ADDRESS_1 and field 79.
        for (int i = 0; i < addressArray.length; ++i) {
            String value = vendorArray[vendorDetailAddressColumnArray[i].column];
            entryList.add(new Entry(addressArray[i], value, false));
        }
        return entryList;
    }

    /**
     * Record position for each address row; the highest, 85, means the split record needs at least
     * 86 fields.
     */
    private enum VendorDetailAddressColumn {
        ADDRESS_1(79),
        ADDRESS_2(80),
        ADDRESS_3(81),
        CITY(82),
        STATE(83),
        POSTAL_CODE(84),
        COUNTRY(85),
        COMPANY_NAME(1),
        NAME(0),
        COMPANY_ADDRESS_1(9),
        COMPANY_ADDRESS_2(7),
        COMPANY_ADDRESS_3(8),
        COMPANY_CITY(6),
        COMPANY_STATE(5),
        COMPANY_POSTAL_CODE(4),
        COMPANY_COUNTRY(3),
        COMPANY_PHONE(13),
        COMPANY_MOBILE_PHONE(11),
        COMPANY_FAX(12),
        COMPANY_EMAIL(10),
        COMPANY_WEB_ADDRESS(2);

        final int column;

        VendorDetailAddressColumn(int column) {
            this.column = column;
        }
    }

}
