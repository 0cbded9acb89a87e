/*
 * Shows a per-claim-type report fetched through the ECLAIM_REPORT_CLAIM_TYPE server action, with
 * summary count and amount fields above the list. The activity finds or creates the fragment and
 * passes the action as an argument. The fragment's executeTask parses the response on a daemon
 * worker thread. Rows whose type contains "TOTAL" are written straight into the summary fields,
 * and every other row becomes an indexed entry. The entries go to a SortedList-backed adapter on
 * the UI thread, replacing the list for page 0 and appending for later pages. The volatile
 * mNextIndex carries the next index from one page to the next.
 */
package com.privirex.bizcloud.eclaim;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.EntryFieldView;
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

public class EclaimReportClaimTypeActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the base class's onCreate already sees this report's
        // action.
        mTableServerAction = ServerActionHelper.ServerAction.ECLAIM_REPORT_CLAIM_TYPE;
        super.onCreate(savedInstanceState);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        // Reuses the fragment the FragmentManager restored under this tag, and creates a new one
        // only when none exists.
        mRecyclerFragment = (RecyclerFragment)fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new EclaimReportClaimTypeFragment();
        }

        final Bundle args = new Bundle();
        args.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(args);

        // Added only on first creation, because after recreation the FragmentManager restores the
        // fragment itself.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG").commit();
        }
    }

    public static class EclaimReportClaimTypeFragment extends RecyclerFragment {

        /**
         * The order matches the value order in each row, because ordinal() is the array index. For
         * example, AMOUNT reads claimTypeValues[2].
         */
        private enum ClaimTypeColumn {
            CLAIM_TYPE,
            COUNT,
            AMOUNT,
            STATUS
        }

        private ClaimTypeAdapter mAdapter;
        /**
         * Summary fields that are filled only from a "TOTAL" row, never from list entries.
         */
        private EntryFieldView mEntryCountTotal;
        private EntryFieldView mEntryAmountTotal;
        /**
         * Next index for the first entry of a later page. It is written on one worker thread and
         * read by the next call's worker thread, and volatile makes that write visible across the
         * threads.
         */
        private volatile int mNextIndex;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mAdapter = new ClaimTypeAdapter(INDEX_COMPARATOR);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View fragmentView =
                    inflater.inflate(R.layout.activity_eclaim_report_claim_type, container, false);

            mProgressBar = fragmentView.findViewById(R.id.progress_bar);

            mEntryCountTotal = fragmentView.findViewById(R.id.eclaim_report_claim_type_count_total);
            mEntryAmountTotal = fragmentView.findViewById(R.id.eclaim_report_claim_type_amount_total);

            mRecyclerView = fragmentView.findViewById(android.R.id.list);

            return fragmentView;
        }

        @Override
        public void onResume() {
            super.onResume();

            // Reattached only when missing. The adapter from onCreate keeps its items across view
            // recreation.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            // A layout manager is created only when none is set, so an existing one keeps its
            // state.
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(String inputString) {
            // Read once, before the worker starts. If the fragment is already detached, nothing is
            // parsed. Otherwise every UI post goes to this captured Activity.
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            // A fresh daemon single-thread executor is made on each call, so the thread does not
            // keep the process alive.
            final ExecutorService executorService = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                return thread;
            });

            executorService.execute(() -> {
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

                final String[] claimTypeStrings = FormatHelper.splitLevel2InputString(inputString);
                List<ClaimTypeEntry> claimTypeEntries = new ArrayList<>();
                // Page 0 restarts at 0. Later pages continue from mNextIndex, which counts only
                // non-TOTAL rows. That is why it is used instead of the adapter's item count,
                // which may not have been updated yet by the posted addAll.
                int i = pageCount == 0 ? 0 : mNextIndex;
                for (final String claimTypeString : claimTypeStrings) {
                    final String[] claimTypeValues = FormatHelper.splitInputString(claimTypeString);

                    // This is a substring test, so any claim type that contains "TOTAL" anywhere,
                    // such as "GRAND TOTAL", goes to the summary fields. A row needs at least 3
                    // values here and 4 in the else branch.
                    if (claimTypeValues[ClaimTypeColumn.CLAIM_TYPE.ordinal()].contains("TOTAL")) {
                        // A "TOTAL" row fills the summary fields instead of becoming a list entry
                        final String countTotal = claimTypeValues[ClaimTypeColumn.COUNT.ordinal()];
                        final String amountTotal = claimTypeValues[ClaimTypeColumn.AMOUNT.ordinal()];
                        // The totals are posted as soon as their row is reached, so they can
                        // appear before the list rows of the same page.
                        activity.runOnUiThread(() -> {
                            mEntryCountTotal.setValue(countTotal);
                            mEntryAmountTotal.setValue(amountTotal);
                        });
                    }
                    else {
                        final ClaimTypeEntry claimTypeEntry = new ClaimTypeEntry(
                                i,
                                claimTypeValues[ClaimTypeColumn.CLAIM_TYPE.ordinal()],
                                claimTypeValues[ClaimTypeColumn.COUNT.ordinal()],
                                claimTypeValues[ClaimTypeColumn.AMOUNT.ordinal()],
                                claimTypeValues[ClaimTypeColumn.STATUS.ordinal()]
                        );
                        claimTypeEntries.add(claimTypeEntry);

                        i++;
                        // Updated after every entry, so once the loop ends it holds one past the
                        // last index used. Example: 5 type rows plus a TOTAL row on page 0 give
                        // indexes 0 to 4 and leave mNextIndex at 5. A page with only TOTAL rows
                        // leaves it unchanged.
                        mNextIndex = i;
                    }
                }

                // Page 0 replaces all entries and later pages append. The progress bar is hidden
                // in the same UI-thread post.
                activity.runOnUiThread(() -> {
                    if (pageCount == 0) {
                        mAdapter.replaceAll(claimTypeEntries);
                    }
                    else {
                        mAdapter.addAll(claimTypeEntries);
                    }
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // shutdown lets the submitted task run to the end, after which the worker thread
            // exits.
            executorService.shutdown();

        }

        /**
         * Ascending index keeps the rows in the order in which they arrived across pages.
         */
        private static final Comparator<ClaimTypeEntry> INDEX_COMPARATOR =
                Comparators.comparing(ClaimTypeEntry::getIndex);

        /**
         * Immutable report row with the raw column strings. It does not override equals, so an
         * entry equals only itself.
         */
        static class ClaimTypeEntry {

            private final int index;
            private final String claimType;
            private final String count;
            private final String amount;
            private final String status;

            public ClaimTypeEntry(int index, String claimType, String count, String amount, String status) {
                this.index = index;
                this.claimType = claimType;
                this.count = count;
                this.amount = amount;
                this.status = status;
            }

            public int getIndex() {
                return index;
            }

            public String getClaimType() {
                return claimType;
            }

            public String getCount() {
                return count;
            }

            public String getAmount() {
                return amount;
            }

            public String getStatus() {
                return status;
            }
        }

        static class ClaimTypeAdapter
                extends SortedListAdapter<ClaimTypeAdapter.ClaimTypeViewHolder, ClaimTypeEntry> {

            public ClaimTypeAdapter(Comparator<ClaimTypeEntry> comparator) {
                super();
                // Assigns the base class's mSortedList. Each SortedList change is forwarded to the
                // RecyclerView as the matching range notification.
                mSortedList = new SortedList<>(ClaimTypeEntry.class, new SortedList.Callback<ClaimTypeEntry>() {

                    @Override
                    public int compare(ClaimTypeEntry o1, ClaimTypeEntry o2) {
                        return comparator.compare(o1, o2);
                    }

                    // Override onChanged() to respond to list updates.
                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(ClaimTypeEntry oldItem, ClaimTypeEntry newItem) {
                        // This is a reference comparison, because ClaimTypeEntry keeps Object's
                        // equals.
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(ClaimTypeEntry item1, ClaimTypeEntry item2) {
                        return item1 == item2;
                    }

                    // Required methods.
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

            @Override
            public ClaimTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                final Context context = parent.getContext();
                final LayoutInflater inflater = LayoutInflater.from(context);

                // attachToRoot is false because the RecyclerView attaches the row. Passing the
                // parent lets the row's layout parameters take effect.
                final View view = inflater.inflate(R.layout.activity_eclaim_report_claim_type_entry, parent, false);
                return new ClaimTypeViewHolder(view);
            }

            @Override
            public void onBindViewHolder(ClaimTypeViewHolder holder, int position) {
                // Positions follow SortedList order, so position 0 is the entry with the lowest
                // index.
                holder.bindData(mSortedList.get(position));
            }

            static class ClaimTypeViewHolder extends RecyclerView.ViewHolder {

                private final TextView textClaimType;
                private final TextView textStatus;
                private final EntryFieldView entryCount;
                private final EntryFieldView entryAmount;

                public ClaimTypeViewHolder(View itemView) {
                    super(itemView);

                    textClaimType = itemView.findViewById(R.id.eclaim_report_claim_type_claim_type);
                    textStatus = itemView.findViewById(R.id.eclaim_report_claim_type_status);

                    entryCount = itemView.findViewById(R.id.eclaim_report_claim_type_count);
                    entryAmount = itemView.findViewById(R.id.eclaim_report_claim_type_amount);
                }

                /**
                 * The status is shown as plain text. Count and amount are passed through unchanged
                 * as the strings received.
                 */
                private void bindData(final ClaimTypeEntry claimTypeEntry) {
                    textClaimType.setText(claimTypeEntry.getClaimType());
                    textStatus.setText(claimTypeEntry.getStatus());

                    entryCount.setValue(claimTypeEntry.getCount());
                    entryAmount.setValue(claimTypeEntry.getAmount());
                }
            }
        }
    }
}
