/*
 * Shows a cash-sales summary list, one entry per invoice row, with invoice number, date, name,
 * branch, item, quantity and outstanding quantity. The activity stores the server action and
 * passes it to a fragment as an argument. The fragment's executeTask splits a response string into
 * rows and seven columns on a daemon worker thread and builds Summary objects numbered from
 * getOffset(). Both quantities are passed through FormatHelper.formatQuantity during parsing. On
 * the UI thread, the rows replace the list on the first page or are appended on later ones, kept
 * in index order by a SortedList-backed adapter. That adapter is created in the fragment's
 * onCreate.
 */
package com.privirex.bizcloud.receivables.cashSales;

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

public class SummaryActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set server action
        mTableServerAction = ServerActionHelper.ServerAction.RECEIVABLES_CASH_SALES_SUMMARY;

        // mTableServerAction already holds the summary action when the base class's onCreate runs,
        // since it is assigned just before this call.
        super.onCreate(savedInstanceState);

        final FragmentManager fm = getSupportFragmentManager();

        // When the activity is recreated, the fragment manager brings back the fragment under this
        // tag, so it is reused. A new SummaryFragment is built only if the lookup returns null.
        mRecyclerFragment = (RecyclerFragment) fm.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");

        //If the fragment is null
        if (mRecyclerFragment == null) {
            //Create fragment
            mRecyclerFragment = new SummaryActivity.SummaryFragment();
        }

        //Arguments for fragment
        Bundle data = new Bundle();
        // The server action is passed through the arguments bundle, which the framework keeps when
        // it restores the fragment.
        data.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(data);

        // Add the SummaryFragment
        if (savedInstanceState == null) {
            // The fragment is only added on a fresh start. With saved state present, the restored
            // fragment is already attached to the container.
            fm.beginTransaction().add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG").commit();
        }
    }

    public static class SummaryFragment extends RecyclerFragment {
        /**
         * Orders entries by the index given while parsing, so they appear in response order. Each
         * later page is numbered from a larger offset, so it follows the pages before it.
         */
        private static final Comparator<Summary> INDEX_COMPARATOR = Comparators.comparing(Summary::getIndex);

        private static class SummaryAdapter extends SortedListAdapter<SummaryAdapter.SummaryViewHolder, Summary> {
            public SummaryAdapter(final Comparator<Summary> comparator) {
                super();
                // The SortedList keeps entries ordered by the comparator and calls back on each
                // change. This callback turns those calls into RecyclerView range notifications,
                // so only the changed rows are redrawn.
                mSortedList = new SortedList<>(Summary.class, new SortedList.Callback<Summary>() {
                    @Override
                    public int compare(Summary o1, Summary o2) {
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(Summary oldItem, Summary newItem) {
                        // Summary does not override equals, so this compares object identity.
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(Summary item1, Summary item2) {
                        // Entries are the same item only when they are the same object, so newly
                        // parsed entries never match existing ones, even with equal fields.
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
            public SummaryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                // Inflated with attachToRoot false, leaving the RecyclerView to add the entry view
                // itself.
                final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_receivable_cs_summary_entry, viewGroup, false);
                return new SummaryViewHolder(view);
            }

            @Override
            public void onBindViewHolder(SummaryViewHolder summaryViewHolder, int position) {
                // The position indexes the SortedList, so the entry bound at a position is the one
                // at that place in index order.
                summaryViewHolder.bindData(mSortedList.get(position));
            }

            /**
             * All seven fields are looked up once when the entry view is created, so binding a
             * recycled entry only assigns values.
             */
            static class SummaryViewHolder extends RecyclerView.ViewHolder {
                private final TextView textInvoiceNumber, textDate, textName;
                /**
                 * The last four fields are EntryFieldView instances set through setValue, while
                 * the first three are plain TextViews set through setText.
                 */
                private final EntryFieldView entryBranch, entryItem, entryQuantity, entryOutstandingQuantity;

                SummaryViewHolder(final View itemView) {
                    super(itemView);

                    textInvoiceNumber = itemView.findViewById(R.id.receivable_cs_summary_invoice_number);
                    textDate = itemView.findViewById(R.id.receivable_cs_summary_date);
                    textName = itemView.findViewById(R.id.receivable_cs_summary_name);
                    entryBranch = itemView.findViewById(R.id.receivable_cs_summary_branch);
                    entryItem = itemView.findViewById(R.id.receivable_cs_summary_item);
                    entryQuantity = itemView.findViewById(R.id.receivable_cs_summary_quantity);
                    entryOutstandingQuantity = itemView.findViewById(R.id.receivable_cs_summary_outstanding_quantity);
                }

                private void bindData(final Summary summary) {
                    textInvoiceNumber.setText(summary.getInvoiceNumber());
                    textDate.setText(summary.getDate());
                    textName.setText(summary.getName());
                    entryBranch.setValue(summary.getBranch());
                    entryItem.setValue(summary.getItem());
                    // Both quantity values were already passed through FormatHelper.formatQuantity
                    // during parsing and are shown as stored.
                    entryQuantity.setValue(summary.getQuantity());
                    entryOutstandingQuantity.setValue(summary.getOutstandingQuantity());
                }
            }
        }

        private enum SummaryColumn {
            /**
             * Column positions within one split row, numbered 0 to 6 in declaration order. A row
             * must split into at least seven values, since OUTSTANDING_QUANTITY reads index 6.
             */
            INVOICE_NUMBER(0), DATE(1), NAME(2), BRANCH(3), ITEM(4), QUANTITY(5), OUTSTANDING_QUANTITY(6);

            final int column;

            SummaryColumn(final int column) {
                this.column = column;
            }
        }

        /**
         * Holds one parsed entry: a running index used only by INDEX_COMPARATOR, plus the seven
         * strings displayed, two of them already formatted quantities.
         */
        private static class Summary {
            private final int index;
            private final String invoiceNumber, date, name, branch, item, quantity, outstandingQuantity;

            private Summary(final int index, final String invoiceNumber, final String date, final String name,
                            final String branch, final String item, final String quantity, final String outstandingQuantity) {
                this.index = index;
                this.invoiceNumber = invoiceNumber;
                this.date = date;
                this.name = name;
                this.branch = branch;
                this.item = item;
                this.quantity = quantity;
                this.outstandingQuantity = outstandingQuantity;
            }

            public int getIndex(){
                return index;
            }

            String getInvoiceNumber() {
                return invoiceNumber;
            }

            String getDate() {
                return date;
            }

            String getName() {
                return name;
            }

            String getBranch() {
                return branch;
            }

            String getItem() {
                return item;
            }

            String getQuantity() {
                return quantity;
            }

            String getOutstandingQuantity() {
                return outstandingQuantity;
            }
        }

        private SummaryAdapter mAdapter;

        /**
         * Default constructor. Called by framework.
         */
        public SummaryFragment() {
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The adapter is made once per fragment instance, so it keeps its entries across view
            // recreation, and onResume only has to reattach it.
            mAdapter = new SummaryAdapter(INDEX_COMPARATOR);
        }

        @Override
        public void onResume() {
            super.onResume();
            // The adapter is attached only when the view holds another one, and a layout manager
            // only when none is set. Resuming again therefore leaves the list as it is.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(final String data) {
            // Every call creates its own single-thread executor, and its daemon thread does not
            // hold the JVM open.
            ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            });

            Runnable backgroundRunnable = () -> {
                // Views may only be touched on the UI thread, so the spinner is shown through
                // runOnUiThread. Nothing is shown if the fragment is no longer attached.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
                //Listing list item
                final List<Summary> summaryList = new ArrayList<>();
                // Index continues from the page offset, so INDEX_COMPARATOR keeps pages in order.
                int count = getOffset();
                // The response is split into one string per summary row. Each row is then split
                // into its column values inside the loop.
                final String[] summaryArray = FormatHelper.splitLevel2InputString(data);
                for (final String summary : summaryArray) {
                    // Split the values from input data
                    final String[] valueArray = FormatHelper.splitInputString(summary);

                    // For example, with getOffset() returning 0 and two rows, the entries get
                    // indices 0 and 1; the next page would start at its own offset. A row with
                    // fewer than seven values throws on the array access, which ends the runnable
                    // before anything is posted to the UI.
                    final Summary item = new Summary(count,
                            valueArray[SummaryColumn.INVOICE_NUMBER.column],
                            valueArray[SummaryColumn.DATE.column],
                            valueArray[SummaryColumn.NAME.column],
                            valueArray[SummaryColumn.BRANCH.column],
                            valueArray[SummaryColumn.ITEM.column],
                            FormatHelper.formatQuantity(valueArray[SummaryColumn.QUANTITY.column]),
                            FormatHelper.formatQuantity(valueArray[SummaryColumn.OUTSTANDING_QUANTITY.column]));

                    // Add the item into list
                    summaryList.add(item);
                    count++;
                }

                // Setting data view on UIThread
                Runnable uiRunnable = () -> {
                    // The first page (pageCount 0) replaces whatever the adapter held. Later pages
                    // are added, and their larger indices place them after the current entries.
                    if (pageCount == 0) {
                        mAdapter.replaceAll(summaryList);
                    } else {
                        mAdapter.addAll(summaryList);
                    }
                    // Counted on the UI thread after the entries are applied, so the next page
                    // takes the append branch.
                    pageCount++;
                    // Hides the spinner that was made visible at the start of the background work,
                    // and only after the entries are in the adapter.
                    mProgressBar.setVisibility(View.GONE);
                };
                activity.runOnUiThread(uiRunnable);
            };

            executor.execute(backgroundRunnable);
            // shutdown still runs the task already submitted and then lets the executor's thread
            // end, so no executor stays idle after the call.
            executor.shutdown();
        }
    }
}
