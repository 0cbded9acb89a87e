/*
 * Shows sales-target rows, one for each record in a single server reply, each giving employee,
 * currency, target, sales and collection. The activity hosts one SalesTargetFragment under a fixed
 * tag and passes it the SALES_TARGET action as an argument. The fragment parses the reply on a
 * short-lived background thread, picks columns through SalesTargetColumn, and replaces the
 * adapter's contents on the UI thread. Rows stay in reply order through the index each record gets
 * while it is parsed.
 */
package com.privirex.bizcloud.employee;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.EntryFieldView;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ListActivity;
import com.privirex.bizcloud.helper.RecyclerFragment;
import com.privirex.bizcloud.helper.ServerActionHelper.ServerAction;
import com.privirex.bizcloud.helper.SortedListAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java9.util.Comparators;

public class SalesTargetActivity extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the action is already in place while ListActivity's
        // onCreate runs; the same value is handed to the fragment below.
        mTableServerAction = ServerAction.SALES_TARGET;

        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();

        // On restore the fragment manager already holds the fragment under this tag, so it is
        // reused rather than duplicated.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new SalesTargetFragment();
        }

        // Arguments are set on every creation, so the fragment always carries the table action
        // under the RecyclerFragment argument key.
        Bundle argument = new Bundle();
        argument.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(argument);

        // Only a fresh start adds the fragment; a restored one is already in the container.
        if (savedInstanceState == null) {
            fragmentManager
                    .beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                    .commit();
        }
    }

    /**
     * Lists sales-target rows; it has no click handling and no filter of its own.
     */
    public static class SalesTargetFragment extends RecyclerFragment {
        /**
         * Sorting by index keeps rows in the order their records appear in the reply.
         */
        private final static Comparator<SalesTarget> INDEX_COMPARATOR =
                Comparators.comparing(SalesTarget::getIndex);

        private SalesTargetAdapter mAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            mAdapter = new SalesTargetAdapter(INDEX_COMPARATOR);
        }

        @Override
        public void onResume() {
            super.onResume();

            // Runs on every resume, but the adapter and layout manager are attached only when
            // missing, so the scroll position is kept when the fragment returns.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(final String data) {
            // Each call creates its own single-thread daemon executor. The shutdown call below
            // still lets this one queued task run to the end, after which the thread stops.
            final ExecutorService executor = Executors.newSingleThreadExecutor(
                    r -> {
                        final Thread t = new Thread(r);
                        t.setDaemon(true);
                        return t;
                    });
            executor.execute(() -> {
                // The task stops if the fragment is no longer attached when it runs.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

                final List<SalesTarget> list = new ArrayList<>();

                // Splits the reply into records and each record into columns. The third record
                // gets index 2. A record with fewer than seven columns throws on COLLECTION's
                // index and ends the task before any rows are posted.
                String[] salesTarget = FormatHelper.splitLevel2InputString(data);
                final Integer[] index = new Integer[]{0};
                for (String s : salesTarget) {
                    String[] values = FormatHelper.splitInputString(s);

                    // The target is kept as the raw column text, while sales and collection pass
                    // through FormatHelper.formatCurrency first.
                    SalesTarget target = new SalesTarget(
                            index[0],
                            values[SalesTargetColumn.EMPLOYEE.getColumn()],
                            values[SalesTargetColumn.CURRENCY.getColumn()],
                            values[SalesTargetColumn.SALES_TARGET.getColumn()],
                            FormatHelper.formatCurrency(values[SalesTargetColumn.SALES.getColumn()]),
                            FormatHelper.formatCurrency(values[SalesTargetColumn.COLLECTION.getColumn()]));
                    list.add(target);

                    index[0]++;
                }

                // Read again after parsing, since the fragment can be detached in the meantime; in
                // that case the rows are dropped instead of being posted.
                activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    mAdapter.replaceAll(list);
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            executor.shutdown();
        }

        /**
         * Position of each field that is read from a record's split columns; columns 4 and 5 are
         * not read.
         */
        private enum SalesTargetColumn {
            EMPLOYEE(0),
            CURRENCY(1),
            SALES_TARGET(2),
            SALES(3),
            COLLECTION(6);

            private final int column;

            SalesTargetColumn(int column) {
                this.column = column;
            }

            int getColumn() {
                return column;
            }
        }

        /**
         * Holds rows in a SortedList ordered by the given comparator and binds each row to its
         * holder.
         */
        private static class SalesTargetAdapter
                extends SortedListAdapter<SalesTargetAdapter.SalesTargetViewHolder, SalesTarget> {
            public SalesTargetAdapter(final Comparator<SalesTarget> comparator) {
                super();

                // Each SortedList callback is turned into a RecyclerView notification so that the
                // shown rows follow the list.
                mSortedList = new SortedList<>(SalesTarget.class,
                        new SortedList.Callback<SalesTarget>() {
                            @Override
                            public int compare(SalesTarget o1, SalesTarget o2) {
                                return comparator.compare(o1, o2);
                            }

                            @Override
                            public void onChanged(int position, int count) {
                                notifyItemRangeInserted(position, count);
                            }

                            @Override
                            public boolean areContentsTheSame(SalesTarget oldItem, SalesTarget newItem) {
                                return oldItem.equals(newItem);
                            }

                            // Two rows count as the same item only when they are the same object.
                            @Override
                            public boolean areItemsTheSame(SalesTarget item1, SalesTarget item2) {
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
            public SalesTargetViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                final View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.activity_sales_target_entry, viewGroup, false);

                return new SalesTargetViewHolder(view);
            }

            @Override
            public void onBindViewHolder(SalesTargetViewHolder viewHolder, int position) {
                SalesTarget currentSalesTarget = mSortedList.get(position);
                viewHolder.bindData(currentSalesTarget);
            }

            /**
             * Looks up one row's views once, at creation, so that bindData only has to set values.
             */
            static class SalesTargetViewHolder extends RecyclerView.ViewHolder {
                private final TextView textEmployee;
                private final EntryFieldView entryCurrency;
                private final EntryFieldView entrySalesTarget;
                private final EntryFieldView entrySales;
                private final EntryFieldView entryCollection;

                SalesTargetViewHolder(@NonNull View itemView) {
                    super(itemView);

                    textEmployee = itemView.findViewById(R.id.sales_target_employee);
                    entryCurrency = itemView.findViewById(R.id.sales_target_currency);
                    entrySalesTarget = itemView.findViewById(R.id.sales_target_sales_target);
                    entrySales = itemView.findViewById(R.id.sales_target_sales);
                    entryCollection = itemView.findViewById(R.id.sales_target_collection);
                }

                /**
                 * The employee goes into a plain TextView; the other four values each go into an
                 * EntryFieldView, already formatted where that applies.
                 */
                private void bindData(SalesTarget target) {
                    textEmployee.setText(target.getEmployee());
                    entryCurrency.setValue(target.getCurrency());
                    entrySalesTarget.setValue(target.getSalesTarget());
                    entrySales.setValue(target.getSales());
                    entryCollection.setValue(target.getCollection());
                }
            }
        }

        /**
         * One parsed row of display strings, plus the index used for ordering.
         */
        private static class SalesTarget {
            private final int index;
            private final String employee;
            private final String currency;
            private final String salesTarget;
            private final String sales;
            private final String collection;

            SalesTarget(int index, String employee, String currency, String salesTarget, String sales, String collection) {
                this.index = index;
                this.employee = employee;
                this.currency = currency;
                this.salesTarget = salesTarget;
                this.sales = sales;
                this.collection = collection;
            }

            public int getIndex() {
                return index;
            }

            String getEmployee() {
                return employee;
            }

            String getCurrency() {
                return currency;
            }

            String getSalesTarget() {
                return salesTarget;
            }

            String getSales() {
                return sales;
            }

            String getCollection() {
                return collection;
            }
        }
    }
}
