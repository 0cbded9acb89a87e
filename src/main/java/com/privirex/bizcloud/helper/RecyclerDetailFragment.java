/*
 * Detail fragment that loads one server action into a RecyclerView. On resume it replays the
 * stored result, or else fetches with input from the activity's intent or inputValue. Replies for
 * its action are stored. Empty replies hide the list, and others go to the subclass's executeTask.
 */
package com.privirex.bizcloud.helper;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.RecyclerView;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.ServerActionHelper.ServerAction;

import java.util.Arrays;

@SuppressWarnings("squid:S00107")
public abstract class RecyclerDetailFragment extends DetailFragment {

    protected RecyclerView mRecyclerView;
    protected ProgressBar mProgressBar;
    protected String inputValue;
    /**
     * Static, so it is shared by every instance, and each new instance resets it to locked.
     */
    protected static boolean isLocked;

    public RecyclerDetailFragment() {
        super();

        isLocked = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The subclass's layout is expected to contain the progress_bar and android list ids that
        // the fields below are read from.
        View rootView = inflater.inflate(getLayout(), container, false);

        mProgressBar = rootView.findViewById(R.id.progress_bar);

        mRecyclerView = rootView.findViewById(android.R.id.list);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A stored non-empty result is replayed without a new request; only an empty one triggers
        // a fetch.
        if (TextUtils.isEmpty(mSaveData)) {
            // The same extra key is read first as a string array, then as a single string, so
            // callers may send either form.
            String[] inputArray = requireActivity().getIntent().getStringArrayExtra("com.privirex.bizcloud.DetailFragment.INPUT_KEY");
            if (inputArray != null) {
                System.out.println(Arrays.toString(inputArray));
                mServerActionHelper.getAction(mTableServerAction, inputArray);
            } else {
                String intentValue = requireActivity().getIntent().getStringExtra("com.privirex.bizcloud.DetailFragment.INPUT_KEY");

                // Keep any previously set input value when the intent carries none
                if (!TextUtils.isEmpty(intentValue)) {
                    this.inputValue = intentValue;
                }

                // The request carries one argument when an input value is known, and none
                // otherwise.
                if (!TextUtils.isEmpty(inputValue)) {
                    mServerActionHelper.getAction(mTableServerAction, inputValue);
                } else {
                    mServerActionHelper.getAction(mTableServerAction);
                }
            }
        } else {
            executeTask(mSaveData);
        }
    }

    protected abstract void executeTask(final String data);

    @Override
    public void onActionComplete(final ServerAction serverAction, final String results, final boolean success) {
        if (serverAction == mTableServerAction) {
            // Empty replies are stored too, so the next resume requests the data again.
            mSaveData = results;

            if (TextUtils.isEmpty(results)) {
                // An empty result detaches the adapter and hides the list, and executeTask is not
                // called for it.
                mRecyclerView.setAdapter(null);
                mRecyclerView.setVisibility(View.GONE);
                return;
            } else {
                mRecyclerView.setVisibility(View.VISIBLE);
            }

            executeTask(results);
        }
    }

    @LayoutRes
    protected abstract int getLayout();
}
