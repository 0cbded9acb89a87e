/*
 * Shows an item's three composite-item flags as a list of rows. `onCreate` selects the
 * item-details server action, and `generateList` later turns the returned delimited record into
 * entries. Each entry pairs a label from the `item_detail_composite_item_values` resource with the
 * field at the matching enum constant's column.
 */
package com.privirex.bizcloud.item;

import android.os.Bundle;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.RecyclerListDetailFragment;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.ArrayList;
import java.util.List;

public class ItemDetailCompositeItemFragment extends RecyclerListDetailFragment {

	private static final String TITLE = "Composite Item";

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
	 * Maps each row, by ordinal, to a field index in the split record and a display type. The
	 * constant order must match the label order in the resource array.
	 */
	private enum ItemDetailCompositeItemColumn {
		NOT_ALLOW_PARTIAL_DELIVERY (86, Type.BOOLEAN),
		ALLOW_REAL_TIME_PACKING (89, Type.BOOLEAN),
		UNPACK_ITEMS_WHEN_RELEASED (90, Type.BOOLEAN);

		final int column;
		final Type type;

		ItemDetailCompositeItemColumn(int column, Type type) {
			this.column = column;
			this.type = type;
		}
	}
	
	@Override
	protected  List<Entry> generateList (String data) {
		String[] valueArray = FormatHelper.splitTrimInputString(data);
		List<Entry> entryList = new ArrayList<>();
		String[] parameterArray = getResources().getStringArray(R.array.item_detail_composite_item_values);
		ItemDetailCompositeItemColumn[] valueColumnArray = ItemDetailCompositeItemColumn.values();
		// Loops over the labels, not the enum. A resource longer than the enum, or a record with
		// 90 or fewer fields, makes the indexing throw.
		for (int i = 0; i < parameterArray.length; i++) {
			entryList.add(generateEntry(parameterArray[i], valueArray[valueColumnArray[i].column], valueColumnArray[i].type));
		}
		return entryList;
	}

}
