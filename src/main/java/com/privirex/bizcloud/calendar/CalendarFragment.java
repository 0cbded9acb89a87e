/*
 * A Caldroid fragment whose month grids are drawn by CalendarAdapter, which receives this
 * fragment's extraData and Caldroid data for each month.
 */
package com.privirex.bizcloud.calendar;

import android.app.Activity;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

public class CalendarFragment extends CaldroidFragment {
    @Override
    public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
        Activity activity = this.getActivity();
        return new CalendarAdapter(activity, month, year,
                getCaldroidData(), extraData);
    }
}
