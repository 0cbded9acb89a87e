/*
 * Base fragment for a pager page that reports its own tab title.
 */
package com.privirex.bizcloud.helper;

public abstract class PagerFragment extends BaseFragment {

    public abstract String getTitle();
}
