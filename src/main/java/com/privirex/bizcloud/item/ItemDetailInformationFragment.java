/*
 * Shows an item's general information as a long list of typed rows built from the item-details
 * record. `onCreate` selects the server action. `generateList` walks the
 * `item_detail_information_values` labels in order, taking each row's field index and type from
 * the enum constant with the same ordinal. Heading rows are interleaved with the data rows.
 */
package com.privirex.bizcloud.item;

import android.os.Bundle;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.RecyclerListDetailFragment;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.ArrayList;
import java.util.List;

public class ItemDetailInformationFragment extends RecyclerListDetailFragment {

	private static final String TITLE = "Item Information";

	@Override
	public void onCreate (Bundle savedInstanceState)  {
		super.onCreate (savedInstanceState);

		mTableServerAction = ServerActionHelper.ServerAction.ITEM_DETAILS;
	}

	@Override
	public String getTitle() {
		return TITLE;
	}

	/**
	 * Constant order is display order and must match the label resource one-to-one. Columns are
	 * not in ascending order; for example, `CATEGORY` reads field 108 right after
	 * `MANUFACTURING_CODE` reads 44. The highest index, 109, means the split record needs at least
	 * 110 fields.
	 */
	private enum ItemDetailInformationColumn {
		ITEM_CODE (11, Type.STRING),
		MANUFACTURING_CODE (44, Type.STRING),
		CATEGORY (108, Type.STRING),
		TYPE (109, Type.STRING),
		COUNTRY (55, Type.STRING),
		MEMBER_ACTIVATION (62, Type.STRING),
		MEMBER_CATEGORY (63, Type.STRING),
		CONSIGNMENT (103, Type.BOOLEAN),
		ASSET (38, Type.BOOLEAN),
		E_COMMERCE (91, Type.BOOLEAN),
		E_COMMERCE_PRICE (93, Type.BOOLEAN),
		REDEEMABLE (94, Type.BOOLEAN),
		POSMARKET (66, Type.BOOLEAN),
		PHYSICAL_CHECK (36, Type.BOOLEAN),
		SERIAL_CONTROL (40, Type.BOOLEAN),
		STATUS (72, Type.STRING),
		DESCRIPTION (12, Type.STRING),
		DESCRIPTION2 (13, Type.STRING),
		REMARK (42, Type.STRING),
		USAGE_UNIT (23, Type.STRING),
		/**
		 * The three TITLE rows use column 0, so field 0 of the record is still read and passed for
		 * them. Only the TITLE type marks them as section headings.
		 */
		TITLE_MEASUREMENT (0, Type.TITLE),
		SHOW_MEASUREMENT (99, Type.BOOLEAN),
		WEIGHT (95, Type.STRING),
		LENGTH (96, Type.STRING),
		HEIGHT (97, Type.STRING),
		WIDTH (98, Type.STRING),
		TITLE_TAX (0, Type.TITLE),
		TAX_ENABLE (101, Type.BOOLEAN),
		TAX_TYPE (100, Type.STRING),
		TAX_AMOUNT (102, Type.STRING),
		TITLE_RELOAD_CREDIT (0, Type.TITLE),
		RELOAD_CREDIT_AMOUNT (15, Type.STRING);

		final int column;
		final Type type;

		ItemDetailInformationColumn(int column, Type type) {
			this.column = column;
			this.type = type;
		}
	}
	
	@Override
	protected  List<Entry> generateList (String data) {
		String[] valueArray = FormatHelper.splitTrimInputString(data);
		List<Entry> entryList = new ArrayList<>();
		String[] parameterArray = getResources().getStringArray(R.array.item_detail_information_values);
		ItemDetailInformationColumn[] valueColumnArray = ItemDetailInformationColumn.values();
		// The i-th label pairs with the i-th constant. Adding a label without a constant, or the
		// reverse, shifts every later row onto the wrong field or overruns the enum.
		for (int i = 0; i < parameterArray.length; i++) {
			entryList.add(generateEntry(parameterArray[i], valueArray[valueColumnArray[i].column], valueColumnArray[i].type));
		}
		return entryList;
	}

}
