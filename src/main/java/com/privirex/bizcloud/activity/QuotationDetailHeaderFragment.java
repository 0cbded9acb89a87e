/*
 * Builds the label/value list for a quotation's header tab. In onCreate it picks the server action
 * that the inherited detail fragment uses, and generateList later turns the returned data row into
 * entries. It does this by pairing each label in R.array.quotation_detail_header_values with the
 * enum constant at the same position. That constant's column picks the field from the split row,
 * and its type decides how the entry is built.
 */
package com.privirex.bizcloud.activity;

import android.os.Bundle;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.RecyclerListDetailFragment;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.ArrayList;
import java.util.List;

public class QuotationDetailHeaderFragment extends RecyclerListDetailFragment {
    private static final String TITLE = "Header";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set after super.onCreate into the inherited field, so the base fragment requests header
        // details rather than another table.
        mTableServerAction = ServerActionHelper.ServerAction.ACTIVITY_QUOTATION_HEADER_DETAILS;
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    protected List<Entry> generateList(String data) {
        // The row must hold more fields than the highest column used (20, for DISCOUNT_TYPE), or
        // the lookup below throws ArrayIndexOutOfBoundsException.
        String[] quotationArray = FormatHelper.splitTrimInputString(data);
        List<Entry> entryList = new ArrayList<>();
        String[] labelArray = getResources().getStringArray(R.array.quotation_detail_header_values);
        QuotationDetailHeaderColumn[] quotationDetailHeaderColumnArray = QuotationDetailHeaderColumn.values();
        // The label count drives the loop, so the enum needs at least as many constants as there
        // are labels. For example, the third label pairs with CUSTOMER and reads field 1.
        for (int i = 0; i < labelArray.length; i++) {
            String value = quotationArray[quotationDetailHeaderColumnArray[i].column];
            entryList.add(generateEntry(labelArray[i], value, quotationDetailHeaderColumnArray[i].type));
        }
        return entryList;
    }

    // Declaration order matches the labels in R.array.quotation_detail_header_values
    private enum QuotationDetailHeaderColumn {
        /**
         * The column is the zero-based field position in the split row and does not follow
         * declaration order: TITLE is second here but reads field 6. Only SHIP_TO is built as
         * Type.LIST.
         */
        QUOTATION_NUMBER(0, Type.STRING),
        TITLE(6, Type.STRING),
        CUSTOMER(1, Type.STRING),
        ATTENTION(3, Type.STRING),
        PARENT_QUOTATION(4, Type.STRING),
        QUOTATION_DATE(5, Type.STRING),
        CURRENCY(7, Type.STRING),
        SALES_PERSON(8, Type.STRING),
        STATUS(9, Type.STRING),
        IS_TEMPLATE(10, Type.STRING),
        DISCOUNT_TYPE(20, Type.STRING),
        RELATED_TO(11, Type.STRING),
        NOTE(14, Type.STRING),
        HIDDEN_NOTE(15, Type.STRING),
        SHIP_TO(17, Type.LIST);

        final int column;
        final Type type;

        QuotationDetailHeaderColumn(int column, Type type) {
            this.column = column;
            this.type = type;
        }

    }
}
