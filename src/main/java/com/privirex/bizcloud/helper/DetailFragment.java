/*
 * Base for detail pages that run server actions. It keeps one string, mSaveData, across
 * instance-state restores and creates a ServerActionHelper whose completion callbacks return to
 * this fragment. Subclasses supply the tab title and fill mSaveData.
 */
package com.privirex.bizcloud.helper;

import android.os.Bundle;

@SuppressWarnings("unused, RedundantSuppression")
public abstract class DetailFragment extends PagerFragment implements
        ServerActionHelper.OnActionCompleteListener{

    public static final String INPUT_KEY =
            "com.privirex.bizcloud.DetailFragment.INPUT_KEY";

    private static final String SAVE_KEY =
            "com.privirex.bizcloud.DetailFragment.SAVED_DATA";

    protected ServerActionHelper mServerActionHelper;

    protected ServerActionHelper.ServerAction mTableServerAction;

    protected String mSaveData = "";

    @Override
    public abstract String getTitle();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            mSaveData = "";
        } else {
            // getString returns null when a restored bundle lacks SAVE_KEY, so mSaveData can be
            // null here.
            mSaveData = savedInstanceState.getString(SAVE_KEY);
        }
        // A new helper is created on every onCreate, bound to the current activity and to this
        // fragment as listener.
        mServerActionHelper = new ServerActionHelper(getActivity(), this);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        bundle.putString(SAVE_KEY, mSaveData);
        super.onSaveInstanceState(bundle);
    }

}
