/*
 * Base screen that loads one server result for a table action using the current filter values,
 * with no paging. onResume sends the request when refreshList is set, and each reply for that
 * action goes to the subclass's executeTask. The filters and their labels are saved with the
 * instance state. When search is chosen, the host activity receives both lists and can set new
 * ones; they are sent at the next setFilterValues() call.
 */
package com.privirex.bizcloud.helper;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;

import com.privirex.bizcloud.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract Fragment for generating displaying list data
 */
public abstract class ServerActionFragment extends BaseFragment {
    public static final String TAG = "com.privirex.bizcloud.helper.ServerActionFragment.TAG";
    public static final String ARG_TABLE_SERVER_ACTION = "com.privirex.bizcloud.helper.ServerActionFragment.ARG_TABLE_SERVER_ACTION";
    private static final String SAVED_FILTERS = "com.privirex.bizcloud.helper.ServerActionFragment.SAVED_FILTERS";
    private static final String SAVED_DISPLAY = "com.privirex.bizcloud.helper.ServerActionFragment.SAVED_DISPLAY";

    // Variable to store server's action
    protected ServerActionHelper.ServerAction mTableServerAction;
    // Refresh flag
    public boolean refreshList;
    /**
     * Sent to the server as the whole parameter list, in order.
     */
    protected ArrayList<String> filterValues;
    protected ArrayList<String> filterDisplay;
    protected OnOptionClickListener mListener;
    private String mData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new instance starts with empty filters and no data; a recreated one restores the
        // filters and labels. The response is not saved, as the data is requested again.
        if (savedInstanceState == null) {
            filterValues = new ArrayList<>();
            filterDisplay = new ArrayList<>();
            mData = "";
        } else {
            // Restores the lists written in onSaveInstanceState, so the request is repeated with
            // the same filters.
            filterValues = savedInstanceState.getStringArrayList(SAVED_FILTERS);
            filterDisplay = savedInstanceState.getStringArrayList(SAVED_DISPLAY);
        }
        // True on every creation, so the first resume always requests data; public so other code
        // can force a reload on a later resume.
        refreshList = true;
        if (getArguments() != null) {
            mTableServerAction = (ServerActionHelper.ServerAction) getArguments().getSerializable(ARG_TABLE_SERVER_ACTION);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement OnOptionClickListener, or attaching fails with a
            // message naming both.
            mListener = (OnOptionClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(String.format("%s must implement %s", context, OnOptionClickListener.class.getName()));
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Check if can search
        if (mTableServerAction != null && mTableServerAction.canSearch()) {
            // Add listener
            requireActivity().addMenuProvider(new MenuProvider() {
                @Override
                public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                    // Added only when the action supports search, and shown only while the view is
                    // resumed.
                    menuInflater.inflate(R.menu.fragment_list, menu);
                }

                @Override
                public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                    // Trigger search
                    if (menuItem.getItemId() == R.id.action_search) {
                        mListener.onSearchClick(filterValues, filterDisplay);
                    }
                    // Returns false even for search, so the item is not reported as consumed.
                    return false;
                }
            }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Update list if required
        if (refreshList) {
            setFilterValues();
            refreshList = false;
        }
    }

    public void setFilterValues() {
        // With no paging there is nothing to reset, so this just sends the current filters.
        updateFilter();
    }

    public void setFilterValues(ArrayList<String> values) {
        // Only stores the list; call setFilterValues() to send it.
        filterValues = values;
    }

    public void setFilterDisplay(ArrayList<String> values) {
        filterDisplay = values;
    }

    protected void updateFilter() {

        // Copies the filters into a new list, then passes them as a String array.
        List<String> paramList = new ArrayList<>(filterValues);
        // Call server
        mServerActionHelper.getAction(mTableServerAction, paramList.toArray(new String[0]));

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(SAVED_FILTERS, filterValues);
        outState.putStringArrayList(SAVED_DISPLAY, filterDisplay);
    }

    @Override
    public void onActionComplete(ServerActionHelper.ServerAction serverAction, String data, boolean success) {
        super.onActionComplete(serverAction, data, success);
        if (serverAction == mTableServerAction) {
            // Update saved data
            mData = data;
            // Every reply for the table action is passed on, including an empty one, and the
            // success flag is not checked here.
            executeTask(data);
        }
    }

    protected abstract void executeTask(String data);

    /**
     * On Option Click Listener
     */
    public interface OnOptionClickListener {
        void onSearchClick(ArrayList<String> filterValues, ArrayList<String> filterDisplay);
    }
}
