/*
 * Activity base that lays out a ViewPager2 with a TabLayout and fills them from the fragments
 * returned by getTabFragments. TabsPagerAdapter holds the page fragments and their titles in two
 * parallel lists. TabLayoutMediator labels each tab from the adapter's title list. onCreate only
 * needs getTabFragments; the three abstract per-position methods are declared for subclasses and
 * are not called here.
 */
package com.privirex.bizcloud.helper;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.privirex.bizcloud.R;

import java.util.ArrayList;
import java.util.List;

public abstract class DetailPagerActivity extends BaseActivity {

    private TabLayout mTabLayout;
    private ViewPager2 mViewPager;

    protected TabsPagerAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_pager);

        this.mProgressBar = findViewById(R.id.progress_detail);
        mViewPager = findViewById(R.id.detail_pager);

        // mAdapter is null on first creation unless a subclass sets it before calling
        // super.onCreate, and then that adapter is kept.
        if (mAdapter == null) {
            mAdapter = new TabsPagerAdapter(this, getTabFragments());
        }
        mViewPager.setAdapter(mAdapter);

        mTabLayout = findViewById(R.id.tabs);

        // attach() builds the tabs from the adapter's current item count. Tab text comes from the
        // title list, not from the fragments.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(mTabLayout, mViewPager,
                (tab, position) -> tab.setText(mAdapter.getTitle(position)));
        tabLayoutMediator.attach();
    }

    protected List<PagerFragment> getTabFragments() {
        // The default yields no pages, so the pager and tabs stay empty.
        return new ArrayList<>();
    }

    protected class TabsPagerAdapter extends FragmentStateAdapter {

        private final List<PagerFragment> mFragmentList;
        private final List<String> mFragmentTitleList;

        public TabsPagerAdapter(FragmentActivity fa) {
            super(fa);
            mFragmentList = new ArrayList<>();
            mFragmentTitleList = new ArrayList<>();
        }

        /**
         * Titles are read once, here, from each fragment's getTitle. Later title changes are not
         * reflected in the tabs.
         */
        public TabsPagerAdapter(FragmentActivity fa, List<PagerFragment> pages) {
            super(fa);
            // The caller's list is stored as is, so addFragment also appends to that list.
            mFragmentList = pages;
            List<String> titlePages = new ArrayList<>();
            for (PagerFragment fragment: pages) {
                titlePages.add(fragment.getTitle());
            }
            mFragmentTitleList = titlePages;
        }

        /**
         * Appending to both lists keeps fragment and title indices aligned. The adapter is not
         * notified, so a call after the pager is set up needs a notify call by the caller.
         */
        public void addFragment(PagerFragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        public String getTitle(int position) {
            return mFragmentTitleList.get(position);
        }

        public PagerFragment getFragment(int position) {
            return mFragmentList.get(position);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Returns the stored instance rather than a new one, so each position always maps to
            // the same fragment object.
            return mFragmentList.get(position);
        }

        @Override
        public int getItemCount() {
            return mFragmentList.size();
        }
    }

    protected abstract int getPageCount();

    protected abstract String getFragmentTitle(int position);

    protected abstract PagerFragment getFragment(int position);
}
