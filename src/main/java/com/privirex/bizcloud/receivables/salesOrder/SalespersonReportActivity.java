/*
 * Shows the salesperson report as a paged, scrolling list. The activity sets the server action
 * before calling the superclass onCreate, reuses the tagged fragment if the fragment manager still
 * holds one or else creates one, and passes it the action as an argument. The fragment's
 * executeTask parses each reply on a background thread into rows, each given a running index
 * starting at the page offset. It then posts them to a sorted adapter on the main thread, where
 * the first page replaces the list and later pages are appended.
 */
package com.privirex.bizcloud.receivables.salesOrder;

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

public class SalespersonReportActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the field already holds this report's action while the
        // superclass sets up.
        mTableServerAction = ServerActionHelper.ServerAction.RECEIVABLES_SALES_ORDER_SALESPERSON_REPORT;
        super.onCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager restores the fragment under this tag, so it is
        // looked up first rather than creating a second instance.
        mRecyclerFragment = (RecyclerFragment) fm.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new SalespersonReportFragment();
        }
        // Arguments are set on a reused fragment as well as a new one, so both carry this report's
        // action.
        Bundle args = new Bundle();
        args.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(args);
        // Added only on a fresh start; on recreation the restored fragment is already in the
        // container, and adding it again would fail.
        if (savedInstanceState == null) {
            fm.beginTransaction().add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG").commit();
        }
    }

    public static class SalespersonReportFragment extends RecyclerFragment {

        private SalespersonReportAdapter mAdapter;
        /**
         * Rows sort by their running index, so they keep the order they were parsed in and each
         * new page lands after the rows already shown.
         */
        private static final Comparator<SalespersonReport> INDEX_COMPARATOR = Comparators.comparing(SalespersonReport::getIndex);

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Built once per fragment instance; onResume may run many times and only attaches this
            // same adapter.
            mAdapter = new SalespersonReportAdapter(INDEX_COMPARATOR);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Both checks let onResume repeat without swapping in a new adapter or layout manager
            // each time the screen returns; the list is vertical.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(final String data) {
            // Each call makes its own one-thread executor; the thread is a daemon, so this
            // single-use worker does not hold up process exit.
            ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            });
            executor.execute(() -> {
                // Views may only be touched on the main thread, so every UI change is posted back
                // there. Nothing is posted if the fragment is already detached by then.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // Shown before parsing starts and hidden again in the final post below.
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

                List<SalespersonReport> salespersonReportList = new ArrayList<>();
                // The reply is split into one string per record, and each record into fields that
                // are picked by position through SalespersonReportColumn.
                String[] salespersonReportArray = FormatHelper.splitLevel2InputString(data);
                // Index continues from the page offset, so later pages sort after earlier ones.
                int index = getOffset();
                for (String s : salespersonReportArray) {
                    String[] valueArray = FormatHelper.splitInputString(s);
                    // With an offset of 20 and three records, the rows get indexes 20, 21 and 22;
                    // the quantity is kept as the server's text, unparsed.
                    SalespersonReport salespersonReport = new SalespersonReport(index, valueArray[SalespersonReportColumn.SALESPERSON.column],
                            valueArray[SalespersonReportColumn.ITEM.column], valueArray[SalespersonReportColumn.QUANTITY.column]);
                    salespersonReportList.add(salespersonReport);

                    index++;
                }
                // pageCount is read and incremented on the main thread: while it is 0 the page
                // replaces everything in the adapter, and each later page is added to it.
                activity.runOnUiThread(() -> {
                    if(pageCount == 0) {
                        mAdapter.replaceAll(salespersonReportList);
                    } else {
                        mAdapter.addAll(salespersonReportList);
                    }
                    pageCount++;
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // shutdown only refuses new tasks; the queued parse still runs, and executeTask
            // returns without waiting for it.
            executor.shutdown();
        }

        // Positions of the fields within a server record
        private enum SalespersonReportColumn {
            /**
             * Zero-based positions in the split record, so the salesperson is the fifth field and
             * the item the first.
             */
            SALESPERSON(4),
            ITEM(0),
            QUANTITY(3);

            final int column;

            SalespersonReportColumn(int column) {
                this.column = column;
            }
        }

        /**
         * One row for the list; the index is used only for ordering and is never displayed.
         */
        private static class SalespersonReport {
            private final int index;
            private final String salesperson;
            private final String item;
            private final String quantity;

            private SalespersonReport(int index, String salesperson, String item, String quantity) {
                this.index = index;
                this.salesperson = salesperson;
                this.item = item;
                this.quantity = quantity;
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
        }

        /**
         * Wraps a SortedList whose callback turns its insert, remove and move events into
         * RecyclerView notifications, so the visible rows follow mSortedList.
         */
        private static class SalespersonReportAdapter extends SortedListAdapter<SalespersonReportAdapter.SalespersonReportViewHolder, SalespersonReport> {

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
                    @Override
                    public boolean areContentsTheSame(SalespersonReport oldItem, SalespersonReport newItem) {
                        // SalespersonReport does not override equals, so this check and
                        // areItemsTheSame both compare by identity: a freshly parsed row never
                        // counts as the same item as an existing one, even with equal fields.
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

            @Override
            public SalespersonReportViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                // attachToRoot is false because the RecyclerView attaches each row itself; the
                // parent is passed only for layout parameters.
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_receivable_so_salesperson_report_entry, viewGroup, false);
                return new SalespersonReportViewHolder(view);
            }

            @Override
            public void onBindViewHolder(SalespersonReportViewHolder salespersonReportViewHolder, int i) {
                salespersonReportViewHolder.bindData(mSortedList.get(i));
            }

            static class SalespersonReportViewHolder extends RecyclerView.ViewHolder {
                private final TextView textSalesperson;
                private final TextView textItem;
                private final TextView textQuantity;

                SalespersonReportViewHolder(View itemView) {
                    super(itemView);
                    // Each view is looked up once here and reused every time the holder is rebound
                    // to another row.
                    textSalesperson = itemView.findViewById(R.id.receivable_so_salesperson_report_salesperson);
                    textItem = itemView.findViewById(R.id.receivable_so_salesperson_report_item);
                    textQuantity = itemView.findViewById(R.id.receivable_so_salesperson_report_quantity);
                }

                private void bindData(SalespersonReport salespersonReport) {
                    textSalesperson.setText(salespersonReport.getSalesperson());
                    textItem.setText(salespersonReport.getItem());
                    textQuantity.setText(salespersonReport.getQuantity());
                }
            }
        }
    }
}
