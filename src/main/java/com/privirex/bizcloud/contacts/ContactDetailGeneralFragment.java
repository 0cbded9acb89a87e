/*
 * General tab of the contact detail screen. It maps one CONTACT_DETAILS record to labelled
 * entries, pairing each label in a string-array resource with the enum constant at the same index,
 * which supplies the record field and display type.
 */
package com.privirex.bizcloud.contacts;

import android.os.Bundle;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.RecyclerListDetailFragment;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.ArrayList;
import java.util.List;

public class ContactDetailGeneralFragment extends RecyclerListDetailFragment {
	private static final String TITLE = "General Info";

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
		// The highest field read is 159, so the record must split into at least 160 values.
		String[] values = FormatHelper.splitTrimInputString(data);
		List<Entry> entries = new ArrayList<>();

		String[] columns = getResources().getStringArray(R.array.contact_detail_general_values);
		ContactDetailGeneralColumn[] generalColumns = ContactDetailGeneralColumn.values();

		// Labels and constants pair by position, so the resource array must follow the enum's
		// declaration order and be no longer than it. Example: i = 0 gives columns[0] with
		// values[150] as a STRING; i = 13 gives values[153] as a BOOLEAN.
		for (int i = 0; i < columns.length; ++i) {
			entries.add(generateEntry(columns[i], values[generalColumns[i].column], generalColumns[i].type));
		}

		return entries;
	}

	/**
	 * Rows are in display order. CONFIRMED and BOUNCED are the BOOLEAN fields, ADDRESS is the only
	 * LIST, and the three TITLE rows read field 0.
	 */
	private enum ContactDetailGeneralColumn {
		TYPE(150, Type.STRING),
		NAME(9, Type.STRING),
		NRIC_PASSPORT_REGISTRATION_NUMBER(78, Type.STRING),
		CUSTOM_MEMBER_NUMBER(158, Type.STRING),
		DATE_OF_BIRTH(73, Type.STRING),
		RACE(93, Type.STRING),
		GENDER(74, Type.STRING),
		SOURCE(130, Type.STRING),
		MOBILE(30, Type.STRING),
		PHONE_1(47, Type.STRING),
		PHONE_2(46, Type.STRING),
		FAX(59, Type.STRING),
		EMAIL(45, Type.STRING),
		CONFIRMED(153, Type.BOOLEAN),
		BOUNCED(154, Type.BOOLEAN),
		LANGUAGE(159, Type.STRING),
		REMARK(58, Type.STRING),
		CUSTOMER_REMARK(66, Type.STRING),

		TITLE_CORPORATE_INFO(0, Type.TITLE),
		COMPANY(3, Type.STRING),
		BIZ_CATEGORY(11, Type.STRING),
		JOB_POSITION(86, Type.STRING),
		JOB_COMPANY(87, Type.STRING),
		RANKING(151, Type.STRING),
		TURNOVER(152, Type.STRING),
		WEB_ADDRESS(23, Type.STRING),

		TITLE_MEMBERSHIP_INFO(0, Type.TITLE),
		MEMBER_CATEGORY(78, Type.STRING),
		MEMBER_STATUS(51, Type.STRING),
		DATE_JOIN(77, Type.STRING),
		MEMBER_REFERENCE_NUMBER(81, Type.STRING),
		BRANCH(97, Type.STRING),
		REFERRAL(107, Type.STRING),

		TITLE_ADDRESS(0, Type.TITLE),
		COUNTRY(22, Type.STRING),
		STATE(20, Type.STRING),
		AREA(19, Type.STRING),
		POSTAL_CODE(21, Type.STRING),
		ADDRESS(18, Type.LIST);

		final int column;
		final Type type;

		ContactDetailGeneralColumn(int column, Type type) {
			this.column = column;
			this.type = type;
		}
	}
}
