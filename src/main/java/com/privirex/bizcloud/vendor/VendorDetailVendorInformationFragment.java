/*
 * Vendor Information tab of the vendor detail pager, pairing each label from the
 * vendor_detail_information_values resource with the enum constant at the same position. That
 * constant's column picks a field from the trimmed, split vendor details record, and its type
 * decides the formatting: boolean fields go through formatBoolean, list fields through formatList
 * and the rest are shown unchanged.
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

public class VendorDetailVendorInformationFragment extends RecyclerListDetailFragment {
    private static final String TITLE = "Vendor Information";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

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
        String[] vendorInformationArray = new String[0];
        // getResources() needs an attached fragment; when detached the label array stays empty,
        // the loop does nothing and an empty list is returned.
        if (isAdded()) {
            vendorInformationArray = getResources().getStringArray(R.array.vendor_detail_information_values);
        }
        VendorDetailVendorInformationColumn[] vendorDetailVendorInformationColumnArray = VendorDetailVendorInformationColumn.values();
        // Labels must follow enum declaration order and number no more than the enum's 23
        // constants; the record needs at least 93 fields, since VENDOR_CODE reads position 92. For
        // i = 11 the row uses NO_RETURN_ACCEPTED, field 59, formatted by formatBoolean.
        for (int i = 0; i < vendorInformationArray.length; ++i) {
            String value = vendorArray[vendorDetailVendorInformationColumnArray[i].column];
            switch (vendorDetailVendorInformationColumnArray[i].type) {
                case BOOLEAN:
                    value = FormatHelper.formatBoolean(value);
                    break;
                case LIST:
                    value = FormatHelper.formatList(value);
                    break;
                case STRING:
                default:
                    break;
            }
            entryList.add(new Entry(vendorInformationArray[i], value, false));
        }
        return entryList;
    }

    /**
     * Each constant gives a record position and the type that selects how its value is formatted.
     */
    private enum VendorDetailVendorInformationColumn {
        COMPANY_NAME(17, Type.STRING),
        NAME(20, Type.STRING),
        SALUTATION(19, Type.STRING),
        PHONE(75, Type.STRING),
        MOBILE_PHONE(78, Type.STRING),
        FAX(76, Type.STRING),
        EMAIL(77, Type.STRING),
        WEB_ADDRESS(87, Type.STRING),
        TAX_ID(67, Type.STRING),
        ENTRY_BY(48, Type.STRING),
        VENDOR_TERMS(16, Type.STRING),
        NO_RETURN_ACCEPTED(59, Type.BOOLEAN),
        LEAD_TIME(60, Type.STRING),
        VENDOR_CODE(92, Type.STRING),
        PARENT_ACC_CODE(91, Type.LIST),
        INSERT_DATE(52, Type.STRING),
        APPROVED(46, Type.BOOLEAN),
        APPROVED_DATE(53, Type.STRING),
        APPROVED_REASON(63, Type.STRING),
        TERMINATE_BY(57, Type.STRING),
        TERMINATE_DATE(54, Type.STRING),
        TERMINATED_REASON(55, Type.STRING),
        DESCRIPTION(65, Type.STRING);

        final int column;
        final Type type;

        VendorDetailVendorInformationColumn(int column, Type type) {
            this.column = column;
            this.type = type;
        }
    }
}
