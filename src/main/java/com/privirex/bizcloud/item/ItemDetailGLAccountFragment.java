/*
 * Shows an item's sales, inventory and cost-of-goods GL account codes as text rows. `onCreate`
 * selects the item-details server action. `generateList` splits the returned record and pairs each
 * label from `item_detail_gl_account_values` with the field at the matching enum constant's
 * column.
 */
package com.privirex.bizcloud.item;

import android.os.Bundle;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.RecyclerListDetailFragment;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.ArrayList;
import java.util.List;

public class ItemDetailGLAccountFragment extends RecyclerListDetailFragment {

	private static final String TITLE = "GL Account";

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
	 * Row order, by ordinal, must line up with the resource labels. The columns need not be
	 * contiguous: 16, 17 and then 20.
	 */
	private enum ItemDetailGLAccountColumn {
		SALES_GL (16, Type.STRING),
		INVENTORY_GL (17, Type.STRING),
		COGS_GL (20, Type.STRING);

		final int column;
		final Type type;

		ItemDetailGLAccountColumn(int column, Type type) {
			this.column = column;
			this.type = type;
		}
	}
	
	@Override
	protected  List<Entry> generateList (String data) {
		String[] valueArray = FormatHelper.splitTrimInputString(data);
		List<Entry> entryList = new ArrayList<>();
		String[] parameterArray = getResources().getStringArray(R.array.item_detail_gl_account_values);
		ItemDetailGLAccountColumn[] valueColumnArray = ItemDetailGLAccountColumn.values();
		// Bounded by the label count, so the enum must have at least as many constants. The record
		// needs more than 20 fields, or the indexing throws.
		for (int i = 0; i < parameterArray.length; i++) {
			entryList.add(generateEntry(parameterArray[i], valueArray[valueColumnArray[i].column], valueColumnArray[i].type));
		}
		return entryList;
	}

}
