/*
 * Builds the "Affiliate Model" tab of the item detail screen from an ITEM_DETAILS response.
 * generateList splits the response into trimmed values and pairs each label from
 * R.array.item_detail_affiliate_setting_values with the enum constant at the same position. That
 * constant gives the value's position and its display type for generateEntry.
 */
package com.privirex.bizcloud.item;

import android.os.Bundle;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.RecyclerListDetailFragment;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.ArrayList;
import java.util.List;

public class ItemDetailAffiliateSettingFragment extends RecyclerListDetailFragment {
    // constants
    private static final String TITLE = "Affiliate Model";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate, so this fragment asks for ITEM_DETAILS data.
        mTableServerAction = ServerActionHelper.ServerAction.ITEM_DETAILS;
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    protected List<Entry> generateList(String data) {
        String[] valueArray = FormatHelper.splitTrimInputString(data);

        List<Entry> entryList = new ArrayList<>();
        String[] parameterArray = getResources().getStringArray(R.array.item_detail_affiliate_setting_values);
        ItemDetailAffiliateSettingColumn[] valueColumnArray = ItemDetailAffiliateSettingColumn.values();
        // Labels and constants pair by position: label 0 reads valueArray[74] as STRING, and label
        // 1 reads valueArray[0] as BOOLEAN. The resource array must list labels in the enum's
        // declaration order and have at most four entries, or values() runs out of constants.
        for (int i = 0; i < parameterArray.length; ++i) {
            entryList.add(generateEntry(
                    parameterArray[i],
                    valueArray[valueColumnArray[i].column],
                    valueColumnArray[i].type)
            );
        }

        return entryList;
    }

    /**
     * Each constant gives a position in the split response and how generateEntry shows the value.
     */
    private enum ItemDetailAffiliateSettingColumn {
        COMMON_AFFILIATE_MODEL(74, RecyclerListDetailFragment.Type.STRING), LEVEL_1_ONLY(0, RecyclerListDetailFragment.Type.BOOLEAN),
        PAY_UP_TO_LEVEL(1, RecyclerListDetailFragment.Type.STRING), PAYMENT_TYPE(2, RecyclerListDetailFragment.Type.STRING);

        final int column;
        final RecyclerListDetailFragment.Type type;

        ItemDetailAffiliateSettingColumn(int column, Type type) {
            this.column = column;
            this.type = type;
        }
    }
}
