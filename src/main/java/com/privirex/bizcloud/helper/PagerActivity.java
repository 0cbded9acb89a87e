/*
 * Base screen that shows tabbed pages. onCreate inflates the pager layout, puts a
 * FragmentStateAdapter into a ViewPager2 and links a TabLayout to it. Subclasses supply the page
 * count, the page fragments and the tab titles through the three abstract methods. The adapter and
 * the tab mediator call these methods by position.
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

@SuppressWarnings("squid:S00107")
public abstract class PagerActivity extends BaseActivity {

    protected TabsPagerAdapter mAdapter;

    /**
     * Builds each page by calling getFragment with its position, and sizes the pager with
     * getPageCount.
     */
    protected class TabsPagerAdapter extends FragmentStateAdapter {

        public TabsPagerAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return getFragment(position);
        }

        @Override
        public int getItemCount() {
            return getPageCount();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pager);

        // The progress bar is taken from this pager layout and assigned to the inherited field.
        mProgressBar = findViewById(R.id.pager_progress);

        ViewPager2 viewPager = findViewById(R.id.pager);
        mAdapter = new TabsPagerAdapter(this);
        viewPager.setAdapter(mAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs);
        // attach() needs the adapter already set on the pager, so it runs after setAdapter. The
        // mediator then makes one tab per page and labels it through getFragmentTitle.
        new TabLayoutMediator(tabLayout, viewPager,
                (tab, position) -> tab.setText(getFragmentTitle(position))
        ).attach();
    }

    protected abstract String getFragmentTitle(int position);

    protected abstract PagerFragment getFragment(int position);

    protected abstract int getPageCount();
}
