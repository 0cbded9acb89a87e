/*
 * Fragment base that hosts a ViewPager2 and TabLayout whose pages are supplied by the subclass.
 * The adapter is created in onCreate, the views are found in onCreateView, and they are connected
 * in onViewCreated once both exist. Page count, fragments and tab titles all come from the three
 * abstract methods.
 */
package com.privirex.bizcloud.helper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.privirex.bizcloud.R;

public abstract class DetailPagerFragment extends BaseFragment {

    private TabLayout mTabLayout;
    private ViewPager2 mViewPager;

    private TabsPagerAdapter mAdapter;

    protected abstract int getPageCount();

    protected abstract String getFragmentTitle(int position);

    protected abstract PagerFragment getFragment(int position);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mAdapter == null) {
            // The adapter is tied to this fragment, so page fragments are children of it rather
            // than of the activity.
            mAdapter = new TabsPagerAdapter(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_detail_pager, container, false);
        mViewPager = rootView.findViewById(R.id.pager);
        mTabLayout = rootView.findViewById(R.id.tabs);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is attached here, after onCreateView has set mViewPager. Attaching earlier
        // would hit a null pager.
        mViewPager.setAdapter(mAdapter);

        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(mTabLayout, mViewPager,
            (tab, position) -> tab.setText(getFragmentTitle(position)));
        tabLayoutMediator.attach();
    }

    protected class TabsPagerAdapter extends FragmentStateAdapter {

        TabsPagerAdapter(Fragment fa) {
            super(fa);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Whatever getFragment returns is used directly. Returning a stored instance instead
            // of a new one gives the same object for that position again.
            return getFragment(position);
        }

        @Override
        public int getItemCount() {
            // Read each time the pager asks for its count, so changes are shown only after the
            // adapter is notified.
            return getPageCount();
        }
    }
}
