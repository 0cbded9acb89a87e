/*
 * Runs a two-tab pager of memo lists, one for latest memos and one for previous memos. The base
 * pager asks for the page count, the fragment at each position and its title, and all three come
 * from one fragment array.
 */
package com.privirex.bizcloud.employee;

import com.privirex.bizcloud.helper.DetailFragment;
import com.privirex.bizcloud.helper.PagerActivity;
import com.privirex.bizcloud.helper.PagerFragment;

public class MemoListActivity extends PagerActivity {

    /**
     * Both fragments are created when the activity instance is constructed. Position 0 is the
     * latest tab and position 1 the previous tab.
     */
    private final DetailFragment[] TAB_LIST = new DetailFragment[] {
            MemoListFragment.newInstance(MemoListFragment.Type.LATEST),
            MemoListFragment.newInstance(MemoListFragment.Type.PREVIOUS)
    };

    @Override
    protected int getPageCount() {
        return TAB_LIST.length;
    }

    @Override
    protected PagerFragment getFragment(int position) {
        return TAB_LIST[position];
    }

    @Override
    protected String getFragmentTitle(int position) {
        // Each tab title comes from its fragment.
        return TAB_LIST[position].getTitle();
    }
}
