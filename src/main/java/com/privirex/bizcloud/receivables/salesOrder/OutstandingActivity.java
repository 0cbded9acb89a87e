/*
 * Shows a list of outstanding sales order lines. The activity stores its server action, then finds
 * the fragment by tag or makes a new OutstandingFragment, passes the action in its arguments, and
 * adds the fragment only on first creation. The fragment's executeTask turns a delimited data
 * string into Outstanding rows on a daemon thread. Back on the UI thread it either replaces the
 * adapter's contents (when pageCount is 0) or appends to them, then bumps pageCount.
 * OutstandingAdapter keeps rows in a SortedList ordered by index, and OutstandingViewHolder copies
 * each row's fields into an entry layout.
 */
package com.privirex.bizcloud.receivables.salesOrder;

import android.os.Bundle;
import android.text.TextUtils;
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
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.privirex.bizcloud.helper.SortedListAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java9.util.Comparators;

public class OutstandingActivity
        extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the field already holds this screen's action while the
        // base onCreate runs, and so the same value is put into the fragment arguments below.
        mTableServerAction = ServerActionHelper.ServerAction.RECEIVABLES_SALES_ORDER_OUTSTANDING;

        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager may already hold a restored fragment under this
        // tag; the cast assumes anything stored there is a RecyclerFragment.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");

        // create the RecyclerFragment and add it to the activity
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new OutstandingFragment();
        }

        Bundle bundle = new Bundle();
        // Stored as a Serializable so the enum value travels in the arguments Bundle, which the
        // fragment manager saves and restores along with the fragment.
        bundle.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(bundle);

        // remember to only change the fragment when the activity is first created, so use this if statement to check savedInstanceState
        if (savedInstanceState == null) {
            // With a saved state the fragment manager re-adds the earlier fragment itself, so
            // adding here as well would put a second copy into the container.
            fragmentManager.beginTransaction().add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG").commit();
        }
    }

    /**
     * Fragment that parses outstanding-line rows and feeds them to its own sorted adapter.
     */
    public static class OutstandingFragment
            extends RecyclerFragment {
        /**
         * Sorting by the counter assigned during parsing keeps rows in the order they arrived,
         * with later pages placed after earlier ones.
         */
        private final static Comparator<Outstanding> INDEX_COMPARATOR = Comparators.comparing(Outstanding::getIndex);

        private OutstandingAdapter mAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Created once per fragment instance, before onResume attaches it, so every page's
            // rows go into the same adapter.
            mAdapter = new OutstandingAdapter(INDEX_COMPARATOR);
        }

        @Override
        public void onResume() {
            super.onResume();

            // Attached on resume, so mRecyclerView must exist by the time onResume runs.
            if (mRecyclerView.getAdapter() != mAdapter) {
                // Compared by identity, so the adapter is set only when the view holds none or a
                // different one, not again on every resume.
                mRecyclerView.setAdapter(mAdapter);
            }
            // use a linear layout manager
            if (mRecyclerView.getLayoutManager() == null) {
                // Set only while absent, so an existing layout manager, with its scroll position,
                // is kept across later resumes.
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(String data) {
            // Each call builds its own single-thread executor; the thread factory makes the worker
            // a daemon so it does not keep the runtime alive.
            ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
                Thread t = new Thread(runnable);
                t.setDaemon(true);

                return t;
            });

            // The body runs on the worker thread; views, the adapter and pageCount are only
            // touched inside the runOnUiThread blocks.
            executor.execute(() -> {
                // Views may only be touched on the UI thread. Nothing is posted if the fragment
                // has been detached by the time this runs.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // Posted rather than set directly, so the progress bar may appear after parsing
                // has already begun.
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

                List<Outstanding> outstandingList = new ArrayList<>();

                // Counts on from the page offset and only decides sort order.
                int index = getOffset();
                // splitLevel2InputString yields one string per row and splitInputString splits a
                // row into fields; no rows gives an empty list, which is still handed to
                // replaceAll or addAll.
                for (String outstandingString : FormatHelper.splitLevel2InputString(data)) {
                    // Each row must hold at least 11 fields, since PURCHASE_ORDER_QUANTITY reads
                    // position 10; a shorter row throws ArrayIndexOutOfBoundsException on the
                    // worker, ending the parse with no UI update posted.
                    String[] outstandingArray = FormatHelper.splitInputString(outstandingString);

                    // index++ gives each row the current value and then advances it: with an
                    // offset of 20 and three rows, they get 20, 21 and 22. Only delivery order
                    // quantity, pending and on hand go through formatQuantity; the other two
                    // quantities keep their raw text.
                    Outstanding outstanding = new Outstanding(index++,
                            outstandingArray[OutstandingColumn.ITEM.column],
                            outstandingArray[OutstandingColumn.DESCRIPTION.column],
                            outstandingArray[OutstandingColumn.SALES_ORDER_QUANTITY.column],
                            FormatHelper.formatQuantity(outstandingArray[OutstandingColumn.DELIVERY_ORDER_QUANTITY.column]),
                            FormatHelper.formatQuantity(outstandingArray[OutstandingColumn.PENDING.column]),
                            FormatHelper.formatQuantity(outstandingArray[OutstandingColumn.ON_HAND.column]),
                            outstandingArray[OutstandingColumn.PURCHASE_ORDER_QUANTITY.column]);

                    outstandingList.add(outstanding);
                }

                // The list is handed to the UI thread here and the worker does not touch it
                // afterwards.
                activity.runOnUiThread(() -> {
                    // A pageCount of 0 marks the first page, whose rows go to replaceAll; any
                    // later page's rows go to addAll and fall into place by index.
                    if (pageCount == 0) {
                        mAdapter.replaceAll(outstandingList);
                    } else {
                        mAdapter.addAll(outstandingList);
                    }

                    // Advanced only on the UI thread and only after the rows are in the adapter.
                    pageCount++;
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // shutdown lets the already-queued task run to the end and then ends the thread; it
            // neither waits for it nor interrupts it.
            executor.shutdown();
        }

        /**
         * Maps each field to its position in a split row; positions do not follow declaration
         * order, e.g. SALES_ORDER_QUANTITY reads index 0 while ON_HAND reads index 7.
         */
        private enum OutstandingColumn {
            ITEM(4),
            DESCRIPTION(5),
            SALES_ORDER_QUANTITY(0),
            DELIVERY_ORDER_QUANTITY(1),
            PENDING(2),
            ON_HAND(7),
            PURCHASE_ORDER_QUANTITY(10);

            final int column;

            OutstandingColumn(int column) {
                this.column = column;
            }
        }

        /**
         * Display row built once per parsed line: strings ready to show, plus an index used only
         * for sorting.
         */
        private static class Outstanding {
            private final int index;
            private final String item;
            private final String description;
            private final String salesOrderQuantity;
            private final String deliveryOrderQuantity;
            private final String pending;
            private final String onHand;
            private final String purchaseOrderQuantity;

            private Outstanding(int index,
                                String item,
                                String description,
                                String salesOrderQuantity,
                                String deliveryOrderQuantity,
                                String pending,
                                String onHand,
                                String purchaseOrderQuantity) {
                this.index = index;
                this.item = item;
                this.description = description;
                this.salesOrderQuantity = salesOrderQuantity;
                this.deliveryOrderQuantity = deliveryOrderQuantity;
                this.pending = pending;
                this.onHand = onHand;
                this.purchaseOrderQuantity = purchaseOrderQuantity;
            }

            public int getIndex() {
                return index;
            }

            String getItem() {
                return item;
            }

            String getDescription() { return description; }

            String getSalesOrderQuantity() {
                return salesOrderQuantity;
            }

            String getDeliveryOrderQuantity() {
                return deliveryOrderQuantity;
            }

            String getPending() {
                return pending;
            }

            String getOnHand() {
                return onHand;
            }

            String getPurchaseOrderQuantity() { return purchaseOrderQuantity; }
        }

        /**
         * Adapter whose items live in the SortedList built in its constructor; each SortedList
         * callback forwards to a RecyclerView notify call so the view follows inserts, removals
         * and moves.
         */
        private static class OutstandingAdapter
                extends SortedListAdapter<OutstandingAdapter.OutstandingViewHolder, Outstanding> {
            public OutstandingAdapter(Comparator<Outstanding> comparator) {
                super();

                // Assigns the inherited sorted list here, so it exists before any rows are added.
                mSortedList = new SortedList<>(Outstanding.class, new SortedList.Callback<Outstanding>() {
                    @Override
                    public int compare(Outstanding m1, Outstanding m2) {
                        // Delegates to the comparator passed in, which the fragment sets to
                        // INDEX_COMPARATOR.
                        return comparator.compare(m1, m2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(Outstanding oldItem, Outstanding newItem) {
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(Outstanding item1, Outstanding item2) {
                        // Reference comparison, so two separately parsed rows are never treated as
                        // one item, even with identical fields.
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
            public OutstandingViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                // attachToRoot is false because the RecyclerView adds the row view to the parent
                // itself.
                View v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.activity_receivable_so_outstanding_entry, viewGroup, false);

                return new OutstandingAdapter.OutstandingViewHolder(v);
            }

            @Override
            public void onBindViewHolder(@NonNull final OutstandingViewHolder outstandingViewHolder, int i) {
                // Position i indexes the sorted list, so rows bind in index order.
                outstandingViewHolder.bindData(mSortedList.get(i));
            }

            static class OutstandingViewHolder
                    extends RecyclerView.ViewHolder {
                private final TextView textItem;
                private final TextView textDescription;
                private final EntryFieldView entrySalesOrderQuantity;
                private final EntryFieldView entryDeliveryOrderQuantity;
                private final EntryFieldView entryPending;
                private final EntryFieldView entryOnHand;
                private final EntryFieldView entryPurchaseOrderQuantity;

                OutstandingViewHolder(View itemView) {
                    super(itemView);

                    // Views are looked up once per holder so binding does not search the layout
                    // again.
                    textItem = itemView.findViewById(R.id.receivable_so_outstanding_item);
                    textDescription = itemView.findViewById(R.id.receivable_so_outstanding_description);

                    entrySalesOrderQuantity = itemView.findViewById(R.id.receivable_so_outstanding_sales_order_quantity);
                    entryDeliveryOrderQuantity = itemView.findViewById(R.id.receivable_so_outstanding_delivery_order_quantity);
                    entryPending = itemView.findViewById(R.id.receivable_so_outstanding_pending);
                    entryOnHand = itemView.findViewById(R.id.receivable_so_outstanding_on_hand);
                    entryPurchaseOrderQuantity = itemView.findViewById(R.id.receivable_so_outstanding_purchase_order_quantity);
                }

                private void bindData(Outstanding outstanding) {
                    textItem.setText(outstanding.getItem());

                    textDescription.setText(outstanding.getDescription());
                    // Hidden when the text is null or empty, so rows without a description take no
                    // space for it; it is made visible again when a recycled holder binds a row
                    // that has one.
                    textDescription.setVisibility(TextUtils.isEmpty(outstanding.getDescription()) ? View.GONE : View.VISIBLE);

                    entrySalesOrderQuantity.setValue(outstanding.getSalesOrderQuantity());
                    entryDeliveryOrderQuantity.setValue(outstanding.getDeliveryOrderQuantity());
                    entryPending.setValue(outstanding.getPending());
                    entryOnHand.setValue(outstanding.getOnHand());
                    entryPurchaseOrderQuantity.setValue(outstanding.getPurchaseOrderQuantity());
                }
            }
        }
    }
}
