/*
 * Shows a paged salesperson report as a scrolling list. The activity sets its server action, then
 * reuses or creates one SalespersonReportFragment, passes the action to it as an argument and adds
 * it to the container. The fragment gets each page as a delimited string in executeTask, parses it
 * on a background thread into SalespersonReport rows, and posts them to a SortedListAdapter on the
 * UI thread. Rows are ordered by an index that starts at the page offset, so pages stay in arrival
 * order. The first page replaces the list and later pages are appended.
 */
package com.privirex.bizcloud.receivables.deliveryOrder;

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

public class SalespersonReportActivity extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the field already holds this report's action while the
        // base class's onCreate runs, and so it can be put into the fragment's arguments below.
        mTableServerAction = ServerActionHelper.ServerAction.RECEIVABLES_DELIVERY_ORDER_SALESPERSON;

        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the fragment manager restores the fragment added earlier
        // under this tag, so that instance is reused instead of a second one being created.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new SalespersonReportFragment();
        }
        // The server action goes into the arguments as a Serializable whether the fragment was
        // found or newly created.
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(bundle);

        // The fragment is added only on a fresh start. When savedInstanceState is non-null, the
        // restored fragment is already in the container, and adding it again would put two there.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG").commit();
        }
    }

    public static class SalespersonReportFragment extends RecyclerFragment {
        /**
         * Orders rows by ascending index, which is their position in the overall fetched sequence,
         * not any column value.
         */
        private static final Comparator<SalespersonReport> INDEX_COMPARATOR = Comparators.comparing(SalespersonReport::getIndex);

        private SalespersonReportAdapter mAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The adapter is built once per fragment instance, so rows collected across pages live
            // in it and survive view recreation.
            mAdapter = new SalespersonReportAdapter(INDEX_COMPARATOR);
        }

        @Override
        public void onResume() {
            super.onResume();

            // The adapter and a vertical linear layout are set only when missing, so a repeated
            // resume does not reset them.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(String data) {
            // Each call gets its own single-thread executor with a daemon thread, so parsing stays
            // off the UI thread and the thread does not hold the JVM open.
            final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                return thread;
            });
            executor.execute(() -> {
                // This lambda runs off the main thread, so every view change is posted to the UI
                // thread. Nothing is posted if the fragment is no longer attached when this runs.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

                final List<SalespersonReport> salespersonReportList = new ArrayList<>();

                // The data string is first split into row strings, then each row is split into its
                // values.
                final String[] salespersonReportArray = FormatHelper.splitLevel2InputString(data);
                // The index continues from the page offset, so later pages sort after earlier ones.
                int index = getOffset();
                // With an offset of 20 and three rows, the rows get indices 20, 21 and 22. An
                // empty page adds no rows but still passes through the UI update below.
                for (String s : salespersonReportArray) {
                    // Values are read at the positions in SalespersonReportColumn, so each row
                    // needs at least six values or the array indexing throws.
                    final String[] valueArray = FormatHelper.splitInputString(s);
                    // Only the quantity is reformatted, through FormatHelper.formatQuantity. The
                    // other values are stored as received.
                    final SalespersonReport salespersonReport = new SalespersonReport(index,
                            valueArray[SalespersonReportColumn.SALESPERSON.column],
                            valueArray[SalespersonReportColumn.ITEM.column],
                            FormatHelper.formatQuantity(valueArray[SalespersonReportColumn.QUANTITY.column]),
                            valueArray[SalespersonReportColumn.UNIT.column]);
                    salespersonReportList.add(salespersonReport);

                    index++;
                }

                // pageCount is read and incremented on the UI thread. While it is 0 the page
                // replaces any rows already in the adapter, and each later page is added to them.
                activity.runOnUiThread(() -> {
                    if (pageCount == 0) {
                        mAdapter.replaceAll(salespersonReportList);
                    } else {
                        mAdapter.addAll(salespersonReportList);
                    }
                    pageCount++;

                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // shutdown refuses further tasks but lets the submitted one finish, after which the
            // thread ends.
            executor.shutdown();
        }

        /**
         * Keeps rows in a SortedList ordered by the given comparator and turns its change
         * callbacks into RecyclerView notifications.
         */
        private static class SalespersonReportAdapter extends SortedListAdapter<SalespersonReportAdapter.SalespersonViewHolder, SalespersonReport> {
            public SalespersonReportAdapter(Comparator<SalespersonReport> comparator) {
                super();
                mSortedList = new SortedList<>(SalespersonReport.class, new SortedList.Callback<SalespersonReport>() {
                    @Override
                    public int compare(SalespersonReport o1, SalespersonReport o2) {
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    // SalespersonReport does not override equals, so both checks compare
                    // references, and a row with equal values from another fetch counts as a
                    // different item.
                    @Override
                    public boolean areContentsTheSame(SalespersonReport oldItem, SalespersonReport newItem) {
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(SalespersonReport item1, SalespersonReport item2) {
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

            @NonNull
            @Override
            public SalespersonViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
                // Inflated with the parent for its layout params but not attached, since
                // RecyclerView attaches item views itself.
                final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_receivable_do_salesperson_report_entry, viewGroup, false);

                return new SalespersonViewHolder(view);
            }

            @Override
            public void onBindViewHolder(@NonNull SalespersonViewHolder salespersonViewHolder, int i) {
                // Positions index into the SortedList, so position i is the i-th row in ascending
                // index order.
                salespersonViewHolder.bindData(mSortedList.get(i));
            }

            static class SalespersonViewHolder extends RecyclerView.ViewHolder {
                private final TextView textSalesperson;
                private final TextView textItem;
                private final TextView textQuantity;

                SalespersonViewHolder(@NonNull View itemView) {
                    super(itemView);

                    textSalesperson = itemView.findViewById(R.id.receivable_do_salesperson_report_salesperson);
                    textItem = itemView.findViewById(R.id.receivable_do_salesperson_report_item);
                    textQuantity = itemView.findViewById(R.id.receivable_do_salesperson_report_quantity);
                }

                private void bindData(SalespersonReport salespersonReport) {
                    textSalesperson.setText(salespersonReport.getSalesperson());
                    textItem.setText(salespersonReport.getItem());
                    // Quantity and unit share one view joined by a space; for example, a quantity
                    // "12" and unit "PCS" show as "12 PCS".
                    textQuantity.setText(String.format("%s %s", salespersonReport.getQuantity(), salespersonReport.getUnit()));
                }
            }
        }

        /**
         * Immutable report row: index fixes its place in the list, and the four strings are what
         * the row displays.
         */
        private static class SalespersonReport {
            private final int index;
            private final String salesperson;
            private final String item;
            private final String quantity;
            private final String unit;

            private SalespersonReport(int index, String salesperson, String item, String quantity, String unit) {
                this.index = index;
                this.salesperson = salesperson;
                this.item = item;
                this.quantity = quantity;
                this.unit = unit;
            }

            public int getIndex() {
                return index;
            }

            String getSalesperson() {
                return salesperson;
            }

            String getItem() {
                return item;
            }

            String getQuantity() {
                return quantity;
            }

            public String getUnit() {
                return unit;
            }
        }

        /**
         * Maps each field to its position in a parsed row. Positions 1 and 2 are never read.
         */
        private enum SalespersonReportColumn {
            SALESPERSON(4),
            ITEM(0),
            QUANTITY(3),
            UNIT(5);

            final int column;

            SalespersonReportColumn(int column) {
                this.column = column;
            }
        }
    }
}
