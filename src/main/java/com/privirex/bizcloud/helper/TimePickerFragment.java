package com.privirex.bizcloud.helper;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * Shows a 24-hour time picker dialog seeded from the hour and minute arguments, or from the
 * current time when there are no arguments. The chosen time is returned as a fragment result under
 * REQUEST_KEY. onAttach must run before onCreateDialog, since it creates the Calendar the dialog
 * reads.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    public static final String REQUEST_KEY = "com.privirex.bizcloud.helper.TimePickerFragment.REQUEST_KEY";
    public static final String ARGUMENT_HOUR = "com.privirex.bizcloud.helper.TimePickerFragment.ARGUMENT_HOUR";
    public static final String ARGUMENT_MINUTE = "com.privirex.bizcloud.helper.TimePickerFragment.ARGUMENT_MINUTE";
	private Calendar mCalendar;
	
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Bundle bundle = getArguments();
		mCalendar = Calendar.getInstance();
		if(bundle == null)
        	return;
		// If a key is absent, getInt returns 0, so a bundle without the hour key starts the picker
		// at hour 0.
		mCalendar.set(Calendar.HOUR_OF_DAY, bundle.getInt(ARGUMENT_HOUR));
        mCalendar.set(Calendar.MINUTE, bundle.getInt(ARGUMENT_MINUTE));
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
		int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
        int minute = mCalendar.get(Calendar.MINUTE);
        return new TimePickerDialog(getActivity(), this, hour, minute, true);
    }

	@Override
	public void onTimeSet(TimePicker view, int hour, int minute) 
	{
		// Deliver the chosen time to the parent fragment manager
		Bundle result = new Bundle();
		result.putInt(ARGUMENT_HOUR, hour);
		result.putInt(ARGUMENT_MINUTE, minute);
		// Listeners must be registered on the parent fragment manager with REQUEST_KEY to receive
		// the ARGUMENT_HOUR and ARGUMENT_MINUTE values.
		getParentFragmentManager().setFragmentResult(REQUEST_KEY, result);
		dismiss();
	}
    
}
