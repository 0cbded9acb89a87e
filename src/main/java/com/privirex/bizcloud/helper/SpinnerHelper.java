/*
 * Fills an Android Spinner with name/id pairs fetched from the server for one ServerAction. The
 * constructor requests the action at once, and the reply comes back through onActionComplete into
 * setData. setData splits the reply into rows, picks the label and id columns for that action,
 * rebuilds the adapter and notifies the optional listener. Callers then read the chosen row with
 * getId or getName, or preselect one with setSelection. The label list and the label-to-id map are
 * rebuilt together on each reply, so spinner positions match positions in names.
 */
package com.privirex.bizcloud.helper;

import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import com.privirex.bizcloud.helper.ServerActionHelper.OnActionCompleteListener;
import com.privirex.bizcloud.helper.ServerActionHelper.ServerAction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpinnerHelper implements OnActionCompleteListener
{

	/**
	 * Callback pair: onSpinnerLoaded runs after each new adapter is set, and onSpinnerChanged runs
	 * on every item selection, but only when the four-argument constructor is used.
	 */
	public interface OnSpinnerLoadedListener
	{
		public void onSpinnerLoaded();
		public void onSpinnerChanged();
	}

	private final ServerAction mServerAction;
	private final FragmentActivity mFragmentActivity;
	private final Spinner mSpinner;
	// Actions whose spinner has no " -- Select -- " entry
	public static ServerAction[] NO_SELECT = {ServerAction.EMPLOYEE_YEARS_OF_SERVICES_SELECTION_YEARS_OF_SERVICES,
		ServerAction.EMPLOYEE_YEARS_OF_SERVICES_SELECTION_TYPE,
		ServerAction.EMPLOYEE_YEARS_OF_SERVICES_SELECTION_DIVISION,
		ServerAction.EMPLOYEE_YEARS_OF_SERVICES_SELECTION_GENDER,
		ServerAction.EMPLOYEE_YEARS_OF_SERVICES_SELECTION_DEPARTMENT};
	/**
	 * Labels in spinner order; null until the first reply arrives, which is why getName checks for
	 * null.
	 */
	private List<String> names;
	/**
	 * Maps a label to its id. If two rows share a label, the later row's id overwrites the earlier
	 * one, so both positions return the same id.
	 */
	private final Map<String, String> nameToIdMap = new HashMap<>();
	private OnSpinnerLoadedListener listener;
	
	/**
	 * Sends the request straight away, so the spinner stays empty until onActionComplete delivers
	 * data for this same action.
	 */
	public SpinnerHelper(FragmentActivity fragmentActivity, Spinner spinner, ServerAction serverAction)
	{
		mFragmentActivity = fragmentActivity;
		mSpinner = spinner;
		ServerActionHelper mServerActionHelper = new ServerActionHelper(fragmentActivity, this);
		mServerAction = serverAction;
		mServerActionHelper.getAction(mServerAction);
	}
	
	public SpinnerHelper(FragmentActivity fragmentActivity, FormSpinnerView formSpinnerView, ServerAction serverAction)
	{
		this(fragmentActivity, formSpinnerView.getSpinner(), serverAction);
	}

	/**
	 * Wires selection changes to the listener as well as storing it for load notifications.
	 */
	public SpinnerHelper(FragmentActivity fragmentActivity, FormSpinnerView formSpinnerView, ServerAction serverAction, final OnSpinnerLoadedListener listener)
	{
		this(fragmentActivity, formSpinnerView, serverAction);
		mSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				listener.onSpinnerChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				
			}
		});
		this.listener = listener;
	}

	public void setListener(OnSpinnerLoadedListener listener) {
		this.listener = listener;
	}

	private void setData(String data)
	{
		nameToIdMap.clear();
		names = new ArrayList<>();
		// Actions in NO_SELECT get no placeholder, so their first real row is index 0. All other
		// actions get the placeholder at index 0, mapped to an empty id.
		if(  !Arrays.asList(NO_SELECT).contains(mServerAction) )
		{
			names.add(" -- Select -- ");
			nameToIdMap.put(names.get(0), "");
		}
		// Starts empty so that on missing, empty or undecodable attendance data the loops below
		// add nothing and only the placeholder remains.
		String dataPairs[] = {};

		// Attendance types arrive Base64-encoded and compressed
		if(mServerAction == ServerAction.ATTENDANCE_TYPE_SPINNER)
		{
			if(!TextUtils.isEmpty(data))
			{
				// Attendance data is Base64 text that is first decoded to bytes and then
				// decompressed before it is split into rows.
				byte[] s = Base64.decode(data, Base64.DEFAULT);
				try {
					data = ServerActionHelper.decompress(s);
					if(!TextUtils.isEmpty(data))
					{
						dataPairs = FormatHelper.splitLevel2InputString(data);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		else
		{
			dataPairs = FormatHelper.splitLevel2InputString(data);
		}

		// Each case chooses which split column is the label and which is the id. An action with no
		// case here leaves only the placeholder, if it has one.
		switch (mServerAction)
		{

			case ACTIVITY_QUOTATION_LIST_SPINNER:
				for (String pair : dataPairs)
				{
					String[] values = FormatHelper.splitInputString(pair);
					// The label comes from column 0 and the id from column 14, so every row needs
					// at least 15 fields.
					nameToIdMap.put(values[0], values[14]);
					names.add(values[0]);
				}

				break;
			case ACTIVITY_EVENT_CATEGORY:
				for(String pair : dataPairs)
				{
					String[] values = FormatHelper.splitInputString(pair);
					nameToIdMap.put(values[3], values[0]);
					names.add(values[3]);
				}
				break;

			case PICK_BRANCH_SPINNER:
				for (String pair : dataPairs)
				{
					String[] values = FormatHelper.splitInputString(pair);
					nameToIdMap.put(values[4], values[2]);
					names.add(values[4]);
				}
				break;
			case PICK_EMPLOYEE_SPINNER:
				for (String pair : dataPairs)
				{
					String[] values = FormatHelper.splitInputString(pair);
					nameToIdMap.put(values[1], values[9]);
					names.add(values[1]);
				}
				break;
			case LOCATION:
				for (String pair : dataPairs)
				{
					String[] values = FormatHelper.splitInputString(pair);
					// The column positions come from the LocationResult indexes rather than fixed
					// numbers.
					nameToIdMap.put(values[ServerActionHelper.LocationResult.LOCNAME.getIndex()], values[ServerActionHelper.LocationResult.LOCUUID.getIndex()]);
					names.add(values[ServerActionHelper.LocationResult.LOCNAME.getIndex()]);
				}
				break;
			case PICK_SERVICE_CASE:
				for(String pair : dataPairs)
				{
					String [] values = FormatHelper.splitInputString(pair);
					// Rows with an empty label in column 2 are skipped entirely, so they never
					// appear in the spinner or the map.
					if(!values[2].isEmpty())
					{
						nameToIdMap.put(values[2],values[1]);
						names.add(values[2]);
					}
				}
				break;
			case ATTENDANCE_TYPE_SPINNER:
				for (String pair : dataPairs)
				{
					String[] values = FormatHelper.splitInputString(pair);
					nameToIdMap.put(values[1], values[2]);
					names.add(values[1]);
					System.out.println(" attendance type name  :: "+values[1]+"  +  id:: "+values[2]);
					System.out.println(" attendance type group "+values[5]);
				}
				break;

			case PICK_CURRENCY:
			case PICK_SERVICE_RECORD_STATUS:
			case PICK_QUOTATION_STATUS:
			case PICK_QUOTATION_HEADER:
			case PICK_QUOTATION_RELATED_INVOICE:
			case EMPLOYEE_YEARS_OF_SERVICES_SELECTION_YEARS_OF_SERVICES:
			case EMPLOYEE_YEARS_OF_SERVICES_SELECTION_TYPE:
			case EMPLOYEE_YEARS_OF_SERVICES_SELECTION_DIVISION:
			case EMPLOYEE_YEARS_OF_SERVICES_SELECTION_GENDER:
			case EMPLOYEE_YEARS_OF_SERVICES_SELECTION_DEPARTMENT:
				for (String pair : dataPairs)
				{
					String[] values = FormatHelper.splitInputString(pair);
					// Shared layout with the id in column 0 and the label in column 1: a row split
					// into [7, Alpha] shows Alpha, and getId returns 7 when Alpha is chosen.
					nameToIdMap.put(values[1], values[0]);
					names.add(values[1]);
				}
				break;
			case PICK_ITEM:
				for(String pair : dataPairs) {
					String[] values = FormatHelper.splitInputString(pair);
					nameToIdMap.put(values[0], values[2]);
					names.add(values[0]);
				}
				break;
		}
		// Setting a new adapter replaces whatever a previous reply had loaded.
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(mFragmentActivity, android.R.layout.simple_spinner_item, names);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(spinnerAdapter);
		if(listener != null)
		{
			listener.onSpinnerLoaded();
		}
	}

	/**
	 * Selects the first position whose label equals name.
	 */
	public void setSelection(String name)
	{
		mSpinner.setSelection(names.indexOf(name));
	}
	
	/**
	 * Looks up the id by the selected label, so choosing the placeholder returns an empty string.
	 */
	public String getId()
	{
		String name = (String) mSpinner.getSelectedItem();
		return nameToIdMap.get(name);
	}
	
	/**
	 * Returns null before any data has loaded or when nothing is selected.
	 */
	public String getName()
	{
		int position = mSpinner.getSelectedItemPosition();
		if(names == null || position < 0)
		{
			return null;
		}
		return names.get(position);
	}

	public Spinner getSpinner() {
		return mSpinner;
	}

	/**
	 * Replies for other actions are ignored. Data is passed on whatever the success flag says.
	 */
	@Override
	public void onActionComplete(ServerAction mServerAction, String data, boolean isSucessfull) {
		if(mServerAction == this.mServerAction)
		{
			setData(data);
		}
	}
	
}
