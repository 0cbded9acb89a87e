/*
 * Shows a paged list of affiliate models fetched with the MEMBERSHIP_AFFILIATE_MODEL_LIST server
 * action, with the same flow as the affiliate item list. The activity hosts one
 * AffiliateModelFragment under a fixed tag and passes it the action. The fragment parses each
 * reply page on a daemon worker thread into AffiliateModel rows with a running index and hands
 * them to a SortedList-backed adapter on the UI thread. Each row shows model, calculation and
 * description, and the description view is hidden when that text is empty.
 */
package com.privirex.bizcloud.membership;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ListActivity;
import com.privirex.bizcloud.helper.RecyclerFragment;
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.privirex.bizcloud.helper.SortedListAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java9.util.Comparators;

public class AffiliateModelActivity extends ListActivity {

    // ListActivity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already set if the base onCreate reads
        // it, and it is also copied into the fragment arguments below.
        mTableServerAction = ServerActionHelper.ServerAction.MEMBERSHIP_AFFILIATE_MODEL_LIST;
        super.onCreate(savedInstanceState);

        // Create RecyclerFragment.
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A fragment restored under this tag after recreation is reused, so only a first start
        // builds a new AffiliateModelFragment.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new AffiliateModelFragment();
        }
        // Arguments are set again on each onCreate, so a restored fragment gets the same table
        // action as a new one.
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(bundle);

        // Show RecyclerFragment.
        if (savedInstanceState == null) {
            // Skipped on restore, where the fragment manager already re-attaches the tagged
            // fragment; adding it again would place a second copy in the container.
            fragmentManager.beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                    .commit();
        }
    }

    /**
     * Loads pages of affiliate models into a RecyclerView, using the inherited mRecyclerView,
     * mProgressBar and pageCount.
     */
    public static class AffiliateModelFragment extends RecyclerFragment {
        /**
         * Sorts rows by parse index, so rows keep the order in which they were read, across pages
         * too.
         */
        private static final Comparator<AffiliateModel> INDEX_COMPARATOR = Comparators.comparing(AffiliateModel::getIndex);

        /**
         * Column values are positions in a split row and do not follow declaration order: MODEL
         * reads position 2, DESCRIPTION 3 and CALC 4, so a row needs at least five values.
         */
        private enum AffiliateModelColumn {
            MODEL(2),
            CALC(4),
            DESCRIPTION(3),
            LEVELS(16);

            final int column;

            AffiliateModelColumn(int column) {
                this.column = column;
            }
        }

        /**
         * Built once in onCreate, so its rows outlive a recreated view and are reattached in
         * onResume.
         */
        private AffiliateModelAdapter mAdapter;

        // RecyclerFragment
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mAdapter = new AffiliateModelAdapter(INDEX_COMPARATOR);
        }

        // RecyclerFragment
        @Override
        public void onResume() {
            super.onResume();
            // The adapter and layout manager are set only when the current RecyclerView lacks
            // them, which covers a freshly created view without replacing existing ones.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        // RecyclerFragment
        @Override
        protected void executeTask(String input) {
            // A new single daemon thread per call; it does not hold the process open while a page
            // is parsed.
            ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                return thread;
            });

            executor.execute(() -> {
                FragmentActivity activity = getActivity();
                // A detached fragment has no activity for runOnUiThread, so the task stops before
                // parsing.
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

                List<AffiliateModel> affiliateModelList = new ArrayList<>();
                String[] affiliateModelArray = FormatHelper.splitLevel2InputString(input);
                // Starts at 0 on the first page and after the shown rows on later pages, so added
                // rows follow the earlier ones.
                int index = pageCount == 0 ? 0 : mAdapter.getItemCount();

                AffiliateModel affiliateModel;
                // Example: with pageCount 0 and 4 rows, indexes run 0 to 3; on a later page with
                // 10 rows shown, 4 new rows get 10 to 13.
                for (String item : affiliateModelArray) {
                    String[] valueArray = FormatHelper.splitInputString(item);

                    // Only the model, calculation and description fields are read from each row.
                    affiliateModel = new AffiliateModel(
                            index,
                            valueArray[AffiliateModelColumn.MODEL.column],
                            valueArray[AffiliateModelColumn.CALC.column],
                            valueArray[AffiliateModelColumn.DESCRIPTION.column]);
                    affiliateModelList.add(affiliateModel);
                    index++;
                }

                // Adapter changes happen only on the UI thread; page 0 replaces the whole list,
                // and any later page adds its rows.
                activity.runOnUiThread(() -> {
                    if (pageCount == 0) {
                        mAdapter.replaceAll(affiliateModelList);
                    } else {
                        mAdapter.addAll(affiliateModelList);
                    }
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // The submitted task still runs to completion after shutdown, and then the thread can
            // end.
            executor.shutdown();
        }

        /**
         * Adapts AffiliateModel rows in mSortedList to inflated entry views.
         */
        private static class AffiliateModelAdapter extends SortedListAdapter<AffiliateModelAdapter.AffiliateModelViewHolder, AffiliateModel> {

            static class AffiliateModelViewHolder extends RecyclerView.ViewHolder {
                private final TextView textModel;

                private final TextView textCalc;

                private final TextView textDescription;

                AffiliateModelViewHolder(View itemView) {
                    super(itemView);
                    textModel = itemView.findViewById(R.id.affiliate_model_model);
                    textCalc = itemView.findViewById(R.id.affiliate_model_calculation);
                    textDescription = itemView.findViewById(R.id.affiliate_model_description);
                }

                /**
                 * Description text is hidden when missing, so rows without one take no space.
                 */
                private void bindData(final AffiliateModel affiliateModel) {
                    textModel.setText(affiliateModel.getModel());
                    textCalc.setText(affiliateModel.getCalc());
                    textDescription.setText(affiliateModel.getDescription());
                    // TextUtils.isEmpty is true for null and for an empty string, and GONE, unlike
                    // INVISIBLE, removes the view from layout.
                    textDescription.setVisibility((TextUtils.isEmpty(affiliateModel.getDescription())) ? View.GONE : View.VISIBLE);
                }
            }

            public AffiliateModelAdapter(Comparator<AffiliateModel> comparator) {
                super();
                // Every SortedList change is forwarded as a RecyclerView notification, and compare
                // uses the given index comparator.
                mSortedList = new SortedList<>(AffiliateModel.class, new SortedList.Callback<AffiliateModel>() {
                    @Override
                    public int compare(AffiliateModel o1, AffiliateModel o2) {
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(AffiliateModel oldItem, AffiliateModel newItem) {
                        // AffiliateModel does not override equals, so this is an identity test,
                        // matching areItemsTheSame.
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(AffiliateModel item1, AffiliateModel item2) {
                        return item1 == item2;
                    }

                    @Override
                    public void onInserted(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public void onRemoved(int position, int count) {
                        notifyItemRangeRemoved(position, count);
                    }

                    @Override
                    public void onMoved(int fromPosition, int toPosition) {
                        notifyItemMoved(fromPosition, toPosition);
                    }
                });
            }

            // SortedListAdapter<AffiliateModelAdapter.AffiliateModelViewHolder, AffiliateModel>
            @Override
            public AffiliateModelViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                // Inflated with the parent's layout parameters but not attached, since
                // RecyclerView attaches row views.
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_membership_affiliate_model_entry, viewGroup, false);
                return new AffiliateModelViewHolder(view);
            }

            // SortedListAdapter<AffiliateModelAdapter.AffiliateModelViewHolder, AffiliateModel>
            @Override
            public void onBindViewHolder(AffiliateModelViewHolder affiliateModelViewHolder, int i) {
                // i is a position in index order, so rows appear in parse order.
                final AffiliateModel data = mSortedList.get(i);
                affiliateModelViewHolder.bindData(data);
            }
        }

        /**
         * Immutable parsed row; index drives the sort order, and the three strings are only
         * displayed.
         */
        private static class AffiliateModel {
            private final int index;
            private final String model;
            private final String calc;
            private final String description;

            AffiliateModel(
                    int index,
                    String model,
                    String calc,
                    String description) {
                this.index = index;
                this.model = model;
                this.calc = calc;
                this.description = description;
            }

            public int getIndex() {
                return index;
            }

            String getModel() {
                return model;
            }

            String getCalc() {
                return calc;
            }

            String getDescription() {
                return description;
            }
        }
    }
}
