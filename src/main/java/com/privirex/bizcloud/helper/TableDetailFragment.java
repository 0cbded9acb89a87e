/*
 * Base for detail screens that show server rows in a ListView. Each subclass supplies the layout
 * and executeTask to render a data string. On resume it either re-renders the data it already
 * holds or requests mTableServerAction with input taken from the launching intent.
 * onActionComplete stores the reply, hides the list when the reply is empty and otherwise hands it
 * to executeTask.
 */
package com.privirex.bizcloud.helper;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Arrays;

public abstract class TableDetailFragment extends DetailFragment
{

	public static final String TITLE_KEY = "com.privirex.bizcloud.TableDetailFragment.TITLE_KEY";
	/**
	 * Keeps the last non-empty single-string input, so a later resume with no such extra still
	 * sends the earlier value.
	 */
	private String inputValue;
	private ListView mListView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(getLayout(), container, false);
		// The layout must contain views with the ids android.R.id.list and android.R.id.empty. The
		// empty view is shown by the ListView when it has no items.
		mListView = (ListView) view.findViewById(android.R.id.list);
		mListView.setEmptyView(view.findViewById(android.R.id.empty));
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reuse cached data if present, otherwise request it using the intent's input
		if(TextUtils.isEmpty(mSaveData))
		{
			// A string-array extra under this key takes priority over a single string extra under
			// the same key.
			String[] inputs = requireActivity().getIntent().getStringArrayExtra("com.privirex.bizcloud.DetailFragment.INPUT_KEY");
			if(inputs != null)
			{
				System.out.println(Arrays.toString(inputs));
				mServerActionHelper.getAction(mTableServerAction,inputs);
			}
			else
			{
				String input = requireActivity().getIntent().getStringExtra("com.privirex.bizcloud.DetailFragment.INPUT_KEY");
				if(!TextUtils.isEmpty(input))
				{
					inputValue = input;
				}
				if(!TextUtils.isEmpty(inputValue))
				{
					mServerActionHelper.getAction(mTableServerAction,inputValue);
				}
				else
				{
					mServerActionHelper.getAction(mTableServerAction);
				}
			}
		}
		else
		{
			executeTask(mSaveData);
		}
	}
	
	protected abstract int getLayout();
	
	@Override
	public void onActionComplete(ServerActionHelper.ServerAction serverAction, String data, boolean isSuccessful) 
	{
		 if(serverAction == mTableServerAction)
		 {
			// Empty replies are stored too, so the next resume finds nothing cached and requests
			// the data again.
			mSaveData = data;
			if(TextUtils.isEmpty(data))
			{
				 mListView.setAdapter(null);
				 mListView.setVisibility(View.GONE);
				return;
			}
			mListView.setVisibility(View.VISIBLE);
			executeTask(mSaveData);
		 }
	}
	
	protected abstract void executeTask(String data);
}
