/*
 * Base screen for a paged list that is loaded from the server one fixed-size page at a time.
 * onResume sends the first request through setFilterValues and updateFilter, and a scroll listener
 * asks for the next page when the list is idle at its bottom edge. Each request sends the page's
 * row range first, then the current filter values. Replies for the table action come back through
 * onActionComplete and go to the subclass's executeTask. The filter values and their display
 * labels are saved with the instance state, and the host activity receives both lists when search
 * is chosen.
 */
package com.privirex.bizcloud.helper;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.privirex.bizcloud.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract Fragment for generating displaying list data
 */
public abstract class RecyclerFragment extends BaseFragment {

    public static final String TAG = "com.privirex.bizcloud.helper.RecyclerFragment.TAG";
    /**
     * Argument key under which the ServerAction to list is passed; onCreate reads it with
     * getSerializable.
     */
    public static final String ARG_TABLE_SERVER_ACTION = "com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION";
    private static final String SAVED_FILTERS = "com.privirex.bizcloud.helper.RecyclerFragment.SAVED_FILTERS";
    private static final String SAVED_DISPLAY = "com.privirex.bizcloud.helper.RecyclerFragment.SAVED_DISPLAY";
    // Page size
    private static final int PAGE_SIZE = 50;
    /**
     * Page index used by getOffset; updateFilter never changes it, so a page request is built from
     * its current value.
     */
    protected int pageCount;
    /**
     * Counts requests since the last reset; updateFilter adds one after each call, and
     * setFilterValues() sets it back to zero.
     */
    protected int nextPageCount;
    protected ServerActionHelper.ServerAction mTableServerAction;
    // Progress bar
    protected ProgressBar mProgressBar;
    // Recycler layout
    protected RecyclerView mRecyclerView;
    // Refresh flag
    public boolean refreshList;
    /**
     * Sent to the server after any limit parameters, in list order.
     */
    protected ArrayList<String> filterValues;
    /**
     * Labels for the filter values, handed to the host with them when search is chosen.
     */
    protected ArrayList<String> filterDisplay;
    protected OnOptionClickListener mListener;
    private String mData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new instance starts with empty filters and no data; a recreated one gets back the
        // filters and labels it saved. The response is not saved, as the list is fetched again.
        if (savedInstanceState == null) {
            filterValues = new ArrayList<>();
            filterDisplay = new ArrayList<>();
            mData = "";
        } else {
            // Restores the lists written in onSaveInstanceState, so a recreated fragment asks the
            // server with the same filters.
            filterValues = savedInstanceState.getStringArrayList(SAVED_FILTERS);
            filterDisplay = savedInstanceState.getStringArrayList(SAVED_DISPLAY);
        }
        // Set on every creation so the first onResume loads the list from page one; it is public
        // so other code can force a reload on a later resume.
        refreshList = true;
        if (getArguments() != null) {
            mTableServerAction = (ServerActionHelper.ServerAction) getArguments().getSerializable(ARG_TABLE_SERVER_ACTION);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement OnOptionClickListener; any other context fails here
            // with a message naming both the context and the interface.
            mListener = (OnOptionClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(String.format("%s must implement %s", context, OnOptionClickListener.class.getName()));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recycler, container, false);

        mProgressBar = rootView.findViewById(R.id.progress_bar);

        // Recycler layout
        mRecyclerView = rootView.findViewById(android.R.id.list);

        // Paginator for recyclerview
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Loads more only when the list cannot scroll further down, it has stopped moving,
                // and pageCount equals nextPageCount; once a request has raised nextPageCount, the
                // two differ until pageCount is brought level, so repeated idle events do not send
                // the same request again.
                if (!recyclerView.canScrollVertically(1)
                        && newState == RecyclerView.SCROLL_STATE_IDLE &&
                        pageCount == nextPageCount) {
                    updateFilter();
                }
            }
        });
        return rootView;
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
                    // The provider is tied to the view lifecycle and to RESUMED, so the search
                    // item shows only while this fragment is resumed.
                    menuInflater.inflate(R.menu.fragment_list, menu);
                }

                @Override
                public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                    // Trigger search
                    if (menuItem.getItemId() == R.id.action_search) {
                        mListener.onSearchClick(filterValues, filterDisplay);
                    }
                    // Returns false even for the search item, so the item is not reported as
                    // consumed.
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

    /**
     * Starts again from the first page (offset 1) with both counters at zero, then sends the
     * request.
     */
    public void setFilterValues() {
        pageCount = 0;
        nextPageCount = 0;
        updateFilter();
    }

    /**
     * Only stores the list; nothing is sent until setFilterValues() runs, directly or from
     * onResume with refreshList set.
     */
    public void setFilterValues(ArrayList<String> values) {
        filterValues = values;
    }

    public void setFilterDisplay(ArrayList<String> values) {
        filterDisplay = values;
    }

    protected int getOffset() {
        // Gives a 1-based start row: with PAGE_SIZE 50, pageCount 0 gives 1 and pageCount 2 gives
        // 101.
        return (pageCount * PAGE_SIZE) + 1;
    }

    protected void updateFilter() {
        // Check if we should add limit offset
        List<String> paramList = new ArrayList<>();
        // mTableServerAction must be set here, since it is read with no null check; when the
        // action takes limits, the range goes first, e.g. "1" and "50" for page 0, or "101" and
        // "150" for page 2.
        if (mTableServerAction.hasLimits()) {
            paramList.add(String.format("%s", getOffset()));
            paramList.add(String.format("%s", (getOffset() + PAGE_SIZE - 1)));
        }
        // Add the filter values
        paramList.addAll(filterValues);
        // Call server
        mServerActionHelper.getAction(mTableServerAction, paramList.toArray(new String[0]));
        // Counted after the call is made, so nextPageCount moves ahead of pageCount and the scroll
        // listener stops sending requests.
        nextPageCount++;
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
            // Check if need to show progress
            if (data.isEmpty()) {
                // An empty reply after page 1 sets pageCount to -1; nextPageCount only grows from
                // zero in this class, so the scroll check no longer matches and no more pages are
                // requested.
                if (pageCount > 1) {
                    pageCount = -1;
                }
                // Process the data
                else if (pageCount == 0) {
                    // An empty first page is still passed on so the subclass can show an empty
                    // list; an empty reply with pageCount 1 is dropped.
                    executeTask(data);
                }
                // Hide the progress bar
                mProgressBar.setVisibility(View.GONE);
            } else {
                executeTask(data);
            }
            // Hide the progress bar
            mProgressBar.setVisibility(View.GONE);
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
