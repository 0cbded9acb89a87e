/*
 * Base list screen that swaps a SearchFragment in over the list and feeds the chosen filters back
 * to the RecyclerFragment. onSearchClick pushes the search fragment onto the back stack with the
 * current filters. onCancel and onSearch pop it again, and only onSearch passes the new filters
 * on.
 */
package com.privirex.bizcloud.helper;

import android.os.Bundle;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.SearchFragment;

import java.util.ArrayList;

public class ListActivity extends BaseActivity implements
        RecyclerFragment.OnOptionClickListener,
        SearchFragment.OnSearchListener {

    private SearchFragment mSearchFragment;
    /**
     * Not assigned in this class; it must be set before onCancel or onSearch run, since both
     * dereference it.
     */
    protected RecyclerFragment mRecyclerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        // Reuses a fragment already registered under the tag, so a recreated activity does not
        // create a second one.
        mSearchFragment = (SearchFragment) getSupportFragmentManager()
                .findFragmentByTag("com.privirex.bizcloud.SearchFragment.TAG");
        if (mSearchFragment == null) {
            mSearchFragment = new SearchFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.privirex.bizcloud.SearchFragment.ARG_ACTION_SEARCH", mTableServerAction);
        mSearchFragment.setArguments(bundle);

    }

    @Override
    public void onSearchClick(ArrayList<String> filterValues, ArrayList<String> filterDisplay) {

        mSearchFragment.setFilterValues(filterValues);
        mSearchFragment.setFilterDisplay(filterDisplay);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, mSearchFragment, "com.privirex.bizcloud.SearchFragment.TAG")
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onCancel() {
        hideKeyboard();
        getSupportFragmentManager().popBackStack();
        mRecyclerFragment.refreshList = false;
    }

    @Override
    public void onSearch(ArrayList<String> filterValues, ArrayList<String> filterDisplay) {
        hideKeyboard();
        getSupportFragmentManager().popBackStack();

        mRecyclerFragment.setFilterValues(filterValues);
        mRecyclerFragment.setFilterDisplay(filterDisplay);
        // Runs after both lists are stored, so it sees the new values.
        mRecyclerFragment.setFilterValues();
    }
}
