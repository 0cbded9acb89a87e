/*
 * Shows leave transactions as RecyclerView rows. The activity stores its server action, reuses or
 * creates the list fragment and passes it that action in the arguments. When executeTask receives
 * a data string, a worker thread splits it into records and fields and builds one LeaveTransaction
 * per record, numbering them from 0. The batch is then posted to the main thread to replace the
 * rows. A SortedList ordered by that number keeps the rows in parse order, and each row shows
 * three text fields.
 */
package com.privirex.bizcloud.hr;

import android.os.Bundle;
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

public class LeaveTransactionActivity extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so it is already in place while the base class runs, and later
        // copied into the fragment's arguments.
        mTableServerAction = ServerActionHelper.ServerAction.HR_ELEAVE_TRANSACTION;

        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();

        // After recreation the FragmentManager has restored the fragment under this tag; reusing
        // it avoids a second list.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");

        if (mRecyclerFragment == null) {
            mRecyclerFragment = new LeaveTransactionFragment();
        }

        Bundle fragmentBundle = new Bundle();

        // Set on both new and restored fragments, so the fragment always carries this activity's
        // server action.
        fragmentBundle.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(fragmentBundle);

        // A restored fragment is re-attached by the FragmentManager itself, so the add transaction
        // runs only on a first launch.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG").commit();
        }
    }

    public static class LeaveTransactionFragment extends RecyclerFragment {
        private LeaveTransactionAdapter mAdapter;
        /**
         * Sorts by parse index alone; records parsed as 0, 1 and 2 show in that order.
         */
        private static final Comparator<LeaveTransaction> INDEX_COMPARATOR = Comparators.comparing(LeaveTransaction::getIndex);

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // One adapter per fragment instance, so loaded rows outlast onResume and view
            // reattachment.
            mAdapter = new LeaveTransactionAdapter(INDEX_COMPARATOR);

        }

        @Override
        public void onResume() {
            super.onResume();

            // Set only when missing, so the scroll position is kept. Because the adapter is reused,
            // existing rows show without a new parse.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(String data) {
            // Each call gets its own single daemon worker thread, which never keeps the JVM alive
            // on its own.
            ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);

                return t;
            });

            executor.execute(() -> {
                // Views are touched only on the main thread. Nothing is shown if the fragment has
                // been detached.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

                // Numbering always starts at 0 here and pageCount is not consulted, so every call
                // rebuilds the list from the first row.
                int index = 0;
                List<LeaveTransaction> leaveTransactionList = new ArrayList<>();
                // Splits the data into records and then into fields; if there are no records, an
                // empty list is passed to replaceAll.
                String[] leaveTransactionArray = FormatHelper.splitLevel2InputString(data);
                String[] valueArray;

                for (String s : leaveTransactionArray) {
                    valueArray = FormatHelper.splitInputString(s);

                    // Fields are read at positions 1, 2 and 6, so each record needs at least seven
                    // fields. A shorter record throws ArrayIndexOutOfBoundsException on the
                    // worker, and this batch is not posted.
                    LeaveTransaction leaveTransaction = new LeaveTransaction(index,
                                                                             valueArray[LeaveTransactionColumn.LEAVE_TYPE.column],
                                                                             valueArray[LeaveTransactionColumn.TOTAL_DAYS.column],
                                                                             valueArray[LeaveTransactionColumn.YEAR.column]);

                    leaveTransactionList.add(leaveTransaction);
                    // One increment per record gives distinct keys; three records become 0, 1 and
                    // 2.
                    index++;
                }

                activity.runOnUiThread(() -> {
                    // Every batch goes through replaceAll, never addAll, which matches the index
                    // always starting at 0.
                    mAdapter.replaceAll(leaveTransactionList);

                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // Lets the submitted task run to completion, then lets the worker thread end; no new
            // tasks are accepted.
            executor.shutdown();

        }

        /**
         * Field positions within a split record; positions 0, 3, 4 and 5 are never read.
         */
        private enum LeaveTransactionColumn {
            LEAVE_TYPE(1),
            TOTAL_DAYS(2),
            YEAR(6);

            final int column;

            LeaveTransactionColumn(int column) {
                this.column = column;
            }
        }

        /**
         * Keeps rows in a SortedList whose callback turns list changes into RecyclerView
         * notifications.
         */
        private static class LeaveTransactionAdapter
                extends SortedListAdapter<LeaveTransactionAdapter.LeaveTransactionViewHolder, LeaveTransaction> {
            public LeaveTransactionAdapter(Comparator<LeaveTransaction> comparator) {
                super();

                mSortedList = new SortedList<>(LeaveTransaction.class, new SortedList.Callback<LeaveTransaction>() {
                    @Override
                    public int compare(LeaveTransaction o1, LeaveTransaction o2) {
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    // LeaveTransaction does not override equals, so this check and areItemsTheSame
                    // both compare identity, and rows with equal fields from separate parses stay
                    // distinct.
                    @Override
                    public boolean areContentsTheSame(LeaveTransaction oldItem, LeaveTransaction newItem) {
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(LeaveTransaction item1, LeaveTransaction item2) {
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

            @Override
            public LeaveTransactionViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                // attachToRoot is false because the RecyclerView attaches the row view itself.
                View view = LayoutInflater.from(viewGroup.getContext())
                                          .inflate(R.layout.activity_hr_leave_transaction_entry, viewGroup, false);

                return new LeaveTransactionViewHolder(view);
            }

            @Override
            public void onBindViewHolder(LeaveTransactionViewHolder leaveTransactionViewHolder, int i) {
                // Binds the transaction at sorted position i, meaning the one with the i-th
                // smallest index.
                leaveTransactionViewHolder.bindData(mSortedList.get(i));
            }

            /**
             * Looks up the three TextViews once per inflated row, so a recycled row rebinds
             * without searching the view tree.
             */
            static class LeaveTransactionViewHolder extends RecyclerView.ViewHolder {
                private final TextView textLeaveType;
                private final TextView textTotalDays;
                private final TextView textYear;

                LeaveTransactionViewHolder(View itemView) {
                    super(itemView);

                    textLeaveType = itemView.findViewById(R.id.hr_leave_transaction_leave_type);
                    textTotalDays = itemView.findViewById(R.id.hr_leave_transaction_total_days);
                    textYear = itemView.findViewById(R.id.hr_leave_transaction_year);
                }

                /**
                 * All three values are shown as plain text, exactly as they came from the record.
                 */
                private void bindData(LeaveTransaction leaveTransaction) {
                    textLeaveType.setText(leaveTransaction.getLeaveType());
                    textTotalDays.setText(leaveTransaction.getTotalDays());
                    textYear.setText(leaveTransaction.getYear());
                }
            }
        }

        /**
         * Immutable holder for one parsed transaction; index is only the sort key and is never
         * displayed.
         */
        private static class LeaveTransaction {
            private final int index;
            private final String leaveType;
            private final String totalDays;
            private final String year;

            /**
             * Private, so it is built only inside this fragment's parsing code.
             */
            private LeaveTransaction(int index, String leaveType, String totalDays, String year) {
                this.index = index;
                this.leaveType = leaveType;
                this.totalDays = totalDays;
                this.year = year;
            }

            public int getIndex() {
                return index;
            }

            String getLeaveType() {
                return leaveType;
            }

            String getTotalDays() {
                return totalDays;
            }

            String getYear() {
                return year;
            }
        }
    }
}
