/*
 * Billing tab of the contact detail screen. It turns one CONTACT_DETAILS record into labelled
 * entries by pairing each label from a string-array resource with the enum constant at the same
 * position, which names the record field to show and how to show it.
 */
package com.privirex.bizcloud.contacts;

import android.os.Bundle;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.RecyclerListDetailFragment;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.ArrayList;
import java.util.List;

public class ContactDetailBillingFragment extends RecyclerListDetailFragment {
	private static final String TITLE = "Billing Info";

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
		// Fields up to index 165 are read, so the split record must have at least 166 fields.
		String[] values = FormatHelper.splitTrimInputString(data);
		List<Entry> entries = new ArrayList<>();

		String[] columns = getResources().getStringArray(R.array.contact_detail_billing_values);
		ContactDetailBillingColumn[] billingColumns = ContactDetailBillingColumn.values();

		// Label i pairs with enum constant i in declaration order, so the resource array and the
		// enum must list rows in the same order, and the array may not be longer than the enum.
		// Example: i = 1 gives label columns[1], value values[164], Type.STRING.
		for (int i = 0; i < columns.length; ++i) {
			entries.add(generateEntry(columns[i], values[billingColumns[i].column], billingColumns[i].type));
		}

		return entries;
	}

	/**
	 * Field numbers are not in ascending order; each TITLE constant starts a section and reads
	 * field 0.
	 */
	private enum ContactDetailBillingColumn {
		TITLE_DEBTOR_ACCOUNT(0, Type.TITLE),
		DEBTOR_CODE(164, Type.STRING),
		PARENT_ACCOUNT_CODE(165, Type.STRING),
		TERMS(162, Type.STRING),
		CUSTOMER_STATUS(51, Type.STRING),
		SALES_AGENT(24, Type.STRING),
		SALES_AGENT_COMMISSION(160, Type.STRING),
		SALES_AGENT_COMMISSION_TYPE(161, Type.STRING),

		TITLE_BILLING_ADDRESS(0, Type.TITLE),
		BILL_ADDRESS(37, Type.LIST),
		BILL_CITY(38, Type.STRING),
		BILL_STATE(39, Type.STRING),
		BILL_POSTAL_CODE(40, Type.STRING),
		BILL_COUNTRY(41, Type.STRING),

		TITLE_CREDIT(0, Type.TITLE),
		CURRENCY(53, Type.STRING),
		PREPAID_CREDIT(163, Type.STRING),
		CREDIT_LIMIT(35, Type.STRING),

		TITLE_BANK_INFO(0, Type.TITLE),
		BANK_NAME_1(95, Type.STRING),
		BANK_BRANCH_1(97, Type.STRING),
		ACCOUNT_HOLDER_NAME_1(94, Type.STRING),
		ACCOUNT_NUMBER_1(96, Type.STRING),
		BANK_NAME_2(100, Type.STRING),
		BANK_BRANCH_2(101, Type.STRING),
		ACCOUNT_HOLDER_NAME_2(98, Type.STRING),
		ACCOUNT_NUMBER_2(99, Type.STRING),
		BANK_NAME_3(104, Type.STRING),
		BANK_BRANCH_3(105, Type.STRING),
		ACCOUNT_HOLDER_NAME_3(102, Type.STRING),
		ACCOUNT_NUMBER_3(103, Type.STRING);

		final int column;
		final Type type;

		ContactDetailBillingColumn(int column, Type type) {
			this.column = column;
			this.type = type;
		}
	}
}
