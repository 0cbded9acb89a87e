package com.privirex.bizcloud.hr;

import android.os.Bundle;

import com.privirex.bizcloud.helper.DetailFragment;
import com.privirex.bizcloud.helper.PagerActivity;
import com.privirex.bizcloud.helper.PagerFragment;

public class WorkPatternDetailActivity extends PagerActivity {

    /**
     * Empty until onCreate, so the page count is 0 before then.
     */
    private DetailFragment[] mTabs = {};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A single tab, titled with the pattern name the list put in the intent. Built before
        // PagerActivity.onCreate attaches the tabs, which read the page count and titles then.
        mTabs = new DetailFragment[] {
                WorkPatternDetailFragment.newInstance(getIntent().getStringExtra("com.privirex.bizcloud.TableDetailFragment.TITLE_KEY"))
        };
        super.onCreate(savedInstanceState);
    }

    @Override
    public int getPageCount() {
        return mTabs.length;
    }

    @Override
    public PagerFragment getFragment(int position) {
        return mTabs[position];
    }

    @Override
    public String getFragmentTitle(int position) {
        return mTabs[position].getTitle();
    }
}
