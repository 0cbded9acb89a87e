/*
 * Shows a balance: onCreate requests ALIENVOIP_BALANCE from the server, and when that action
 * completes its result text is put into the balance view as received, before the base class
 * handles the completion.
 */
package com.privirex.bizcloud;

import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.privirex.bizcloud.helper.BaseActivity;
import com.privirex.bizcloud.helper.ServerActionHelper;

public class AlienvoipMainActivity extends BaseActivity {

	private TextView mTextBalance;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alienvoip_main);
		mTextBalance = findViewById(R.id.alienvoip_main_balance);
		mServerActionHelper.getAction(ServerActionHelper.ServerAction.ALIENVOIP_BALANCE);
	}

	@Override
	public void onActionComplete(ServerActionHelper.ServerAction serverAction, String result, boolean isSuccess) {
		if (serverAction == ServerActionHelper.ServerAction.ALIENVOIP_BALANCE) {
			mTextBalance.setText(result);
		}
		super.onActionComplete(serverAction, result, isSuccess);
	}
}
