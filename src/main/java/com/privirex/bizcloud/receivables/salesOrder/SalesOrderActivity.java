/*
 * Lists sales orders in a scrolling list. The activity stores its server action, then finds the
 * fragment by tag or makes a SalesOrderFragment, passes the action as an argument and adds the
 * fragment only on first creation. The fragment's executeTask parses a delimited data string into
 * SalesOrder rows on a daemon thread, merging the two dates and the entry name and branch while
 * building each row. On the UI thread it replaces the adapter's items when pageCount is 0 or
 * appends them otherwise, then bumps pageCount. SalesOrderAdapter keeps rows in a SortedList
 * ordered by index, and SalesOrderViewHolder writes each row into an entry layout.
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
import com.privirex.bizcloud.helper.ViewAnimation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java9.util.Comparators;

public class SalesOrderActivity
        extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so it already holds this screen's action while the base
        // onCreate runs, and so the same value goes into the fragment arguments below.
        mTableServerAction = ServerActionHelper.ServerAction.RECEIVABLES_SALES_ORDER;

        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager may already hold a restored fragment under this
        // tag; the cast assumes anything stored there is a RecyclerFragment.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");

        // create the RecyclerFragment and add it to the activity
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new SalesOrderFragment();
        }

        Bundle bundle = new Bundle();
        // Stored as a Serializable so the enum value travels in the arguments Bundle, which the
        // fragment manager saves and restores with the fragment.
        bundle.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(bundle);

        // remember to only change the fragment when the activity is first created, so use this if statement to check savedInstanceState
        if (savedInstanceState == null) {
            // With a saved state the fragment manager re-adds the earlier fragment itself, so
            // adding here too would place a second copy in the container.
            fragmentManager.beginTransaction().add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG").commit();
        }
    }

    /**
     * Fragment that parses sales order rows and feeds them to its own sorted adapter.
     */
    public static class SalesOrderFragment
            extends RecyclerFragment {
        /**
         * Sorting by the counter assigned during parsing keeps rows in arrival order, with later
         * pages after earlier ones.
         */
        private final static Comparator<SalesOrder> INDEX_COMPARATOR = Comparators.comparing(SalesOrder::getIndex);

        private SalesOrderAdapter mAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Created once per fragment instance, before onResume attaches it, so all pages go
            // into the same adapter.
            mAdapter = new SalesOrderAdapter(INDEX_COMPARATOR);
        }

        @Override
        public void onResume() {
            super.onResume();

            // Attached on resume, so mRecyclerView must exist by the time onResume runs.
            if (mRecyclerView.getAdapter() != mAdapter) {
                // Identity check: the adapter is set only when the view has none or a different
                // one, not again on every resume.
                mRecyclerView.setAdapter(mAdapter);
            }
            // use a linear layout manager
            if (mRecyclerView.getLayoutManager() == null) {
                // Only set while absent, so an existing layout manager and its scroll position
                // survive later resumes.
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

            // The body runs on the worker; views, the adapter and pageCount are only touched
            // inside the runOnUiThread blocks.
            executor.execute(() -> {
                // Views may only be touched on the UI thread. Nothing is posted if the fragment
                // is detached by then.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

                List<SalesOrder> salesOrderList = new ArrayList<>();

                // The counter starts at the page offset and only decides order: with an offset of
                // 40 and two rows, they get 40 and 41.
                int index = getOffset();
                for (String salesOrderString : FormatHelper.splitLevel2InputString(data)) {
                    // Each row must hold at least 44 fields, since REFERENCE_BY reads position 43;
                    // a shorter row throws ArrayIndexOutOfBoundsException on the worker, ending
                    // the parse with no UI update posted.
                    String[] salesOrderArray = FormatHelper.splitInputString(salesOrderString);

                    // Only the amount goes through formatCurrency; every other field is passed as
                    // raw text, and the constructor merges the two dates and the entry name and
                    // branch.
                    SalesOrder salesOrder = new SalesOrder(index++,
                            salesOrderArray[SalesOrderColumn.ORDER_NUMBER.column],
                            salesOrderArray[SalesOrderColumn.DATE_SALES_ORDER.column],
                            salesOrderArray[SalesOrderColumn.DATE_UPDATE.column],
                            salesOrderArray[SalesOrderColumn.NAME.column],
                            salesOrderArray[SalesOrderColumn.REFERENCE_BY.column],
                            salesOrderArray[SalesOrderColumn.PURCHASE_ORDER.column],
                            salesOrderArray[SalesOrderColumn.ENTRY_NAME.column],
                            salesOrderArray[SalesOrderColumn.ENTRY_BRANCH.column],
                            salesOrderArray[SalesOrderColumn.STATUS.column],
                            salesOrderArray[SalesOrderColumn.CURRENCY.column],
                            FormatHelper.formatCurrency(salesOrderArray[SalesOrderColumn.AMOUNT.column]),
                            salesOrderArray[SalesOrderColumn.INVOICE.column]);

                    salesOrderList.add(salesOrder);
                }

                activity.runOnUiThread(() -> {
                    // A pageCount of 0 marks the first page, whose rows go to replaceAll; any
                    // later page's rows go to addAll and fall into place by index.
                    if (pageCount == 0) {
                        mAdapter.replaceAll(salesOrderList);
                    } else {
                        mAdapter.addAll(salesOrderList);
                    }

                    // Advanced only on the UI thread and only after the rows are in the adapter.
                    pageCount++;
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // shutdown lets the queued task finish and then ends the thread; it neither waits for
            // it nor interrupts it.
            executor.shutdown();
        }

        /**
         * Maps each field to its position in a split row; positions do not follow declaration
         * order, e.g. AMOUNT reads index 0 and INVOICE index 42.
         */
        private enum SalesOrderColumn {
            ORDER_NUMBER(15),
            DATE_SALES_ORDER(7),
            DATE_UPDATE(6),
            NAME(5),
            REFERENCE_BY(43),
            PURCHASE_ORDER(16),
            ENTRY_NAME(3),
            ENTRY_BRANCH(4),
            STATUS(2),
            CURRENCY(1),
            AMOUNT(0),
            INVOICE(42);

            final int column;

            SalesOrderColumn(int column) {
                this.column = column;
            }
        }

        /**
         * Display row built once per parsed line; its strings are ready to show, and index is used
         * only for sorting.
         */
        private static class SalesOrder {
            private final int index;
            private final String orderNumber;
            private final String date;
            private final String name;
            private final String referencedBy;
            private final String purchaseOrder;
            private final String entry;
            private final String status;
            private final String currency;
            private final String amount;
            private final String invoice;
            /**
             * Final and set to false in the constructor, so isExpanded() returns false for every
             * row.
             */
            private final boolean isExpanded;

            SalesOrder(int index,
                       String orderNumber,
                       String dateSalesOrder,
                       String dateUpdate,
                       String name,
                       String referencedBy,
                       String purchaseOrder,
                       String entryName,
                       String entryBranch,
                       String status,
                       String currency,
                       String amount,
                       String invoice) {
                this.index = index;
                this.orderNumber = orderNumber;
                // The update date is appended only when non-empty, with TextUtils.isEmpty also
                // treating null as empty: order date D and update date U give "D, updated on U",
                // while an empty update date gives just "D".
                this.date = String.format("%s%s",
                        dateSalesOrder,
                        TextUtils.isEmpty(dateUpdate) ? "" : String.format(", updated on %s", dateUpdate));
                this.name = name;
                this.referencedBy = referencedBy;
                this.purchaseOrder = purchaseOrder;
                // %n inserts the platform line separator, so name and branch show on two lines in
                // one field; a null part is printed as the text "null".
                this.entry = String.format("%s%n%s", entryName, entryBranch);
                this.status = status;
                this.currency = currency;
                this.amount = amount;
                this.invoice = invoice;

                this.isExpanded = false;
            }

            public int getIndex() {
                return index;
            }

            String getOrderNumber() {
                return orderNumber;
            }

            String getDate() {
                return date;
            }

            String getName() {
                return name;
            }

            String getReferencedBy() {
                return referencedBy;
            }

            String getPurchaseOrder() {
                return purchaseOrder;
            }

            String getEntry() {
                return entry;
            }

            String getStatus() {
                return status;
            }

            String getCurrency() {
                return currency;
            }

            String getAmount() {
                return amount;
            }

            String getInvoice() {
                return invoice;
            }

            public boolean isExpanded() {
                return isExpanded;
            }
        }

        private static class SalesOrderAdapter
                extends SortedListAdapter<SalesOrderAdapter.SalesOrderViewHolder, SalesOrder> {
            public SalesOrderAdapter(Comparator<SalesOrder> comparator) {
                super();

                // Assigns the inherited sorted list here so it exists before any rows are added;
                // each callback forwards to a RecyclerView notify call.
                mSortedList = new SortedList<>(SalesOrder.class, new SortedList.Callback<SalesOrder>() {
                    @Override
                    public int compare(SalesOrder m1, SalesOrder m2) {
                        // Delegates to the comparator passed in, which the fragment sets to
                        // INDEX_COMPARATOR.
                        return comparator.compare(m1, m2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(SalesOrder oldItem, SalesOrder newItem) {
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(SalesOrder item1, SalesOrder item2) {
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
            public SalesOrderViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                // attachToRoot is false because the RecyclerView adds the row view to the parent
                // itself.
                View v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.activity_receivable_so_sales_order_entry, viewGroup, false);

                return new SalesOrderViewHolder(v);
            }

            @Override
            public void onBindViewHolder(@NonNull final SalesOrderViewHolder salesOrderViewHolder, int i) {
                // Position i indexes the sorted list, so rows bind in index order.
                salesOrderViewHolder.bindData(mSortedList.get(i));
            }

            static class SalesOrderViewHolder
                    extends RecyclerView.ViewHolder {
                private final TextView textOrderNumber;
                private final TextView textAmount;
                private final TextView textDate;
                private final TextView textStatus;
                private final EntryFieldView entryName;
                private final EntryFieldView entryReferencedBy;
                private final EntryFieldView entryPurchaseOrder;
                private final EntryFieldView entryEntry;
                private final EntryFieldView entryInvoice;

                SalesOrderViewHolder(View itemView) {
                    super(itemView);

                    // Views are looked up once per holder so binding does not search the layout
                    // again.
                    textOrderNumber = itemView.findViewById(R.id.sales_order_order_number);
                    textAmount = itemView.findViewById(R.id.sales_order_amount);
                    textDate = itemView.findViewById(R.id.sales_order_sales_order_date);
                    textStatus = itemView.findViewById(R.id.sales_order_status);

                    entryName = itemView.findViewById(R.id.sales_order_name);
                    entryReferencedBy = itemView.findViewById(R.id.sales_order_reference_by);
                    entryPurchaseOrder = itemView.findViewById(R.id.sales_order_purchase_order);
                    entryEntry = itemView.findViewById(R.id.sales_order_entry);
                    entryInvoice = itemView.findViewById(R.id.sales_order_invoice);
                }

                private void bindData(SalesOrder salesOrder) {
                    // The order number gets an "Order#: " prefix; a null value would be shown as
                    // "Order#: null".
                    textOrderNumber.setText(String.format("Order#: %s", salesOrder.getOrderNumber()));
                    textAmount.setText(salesOrder.getAmount());
                    textDate.setText(salesOrder.getDate());
                    textStatus.setText(salesOrder.getStatus());

                    entryName.setValue(salesOrder.getName());
                    entryReferencedBy.setValue(salesOrder.getReferencedBy());
                    entryPurchaseOrder.setValue(salesOrder.getPurchaseOrder());
                    // The entry text already holds a line break between entry name and branch,
                    // added in the SalesOrder constructor.
                    entryEntry.setValue(salesOrder.getEntry());
                    entryInvoice.setValue(salesOrder.getInvoice());
                }

                /**
                 * Turns the arrow view, then expands or collapses the section view through
                 * ViewAnimation, following the direction toggleArrow reports.
                 */
                protected void toggleSectionDisplay(View view, View sectionView) {
                    boolean show = toggleArrow(view);
                    if (show) {
                        ViewAnimation.expand(sectionView);
                    } else {
                        ViewAnimation.collapse(sectionView);
                    }
                }

                private boolean toggleArrow(View view) {
                    // Decides from the current rotation: exactly 0 starts a 200 ms turn to 180 and
                    // returns true; any other value, including a turn still in progress, starts a
                    // turn back to 0 and returns false.
                    if (view.getRotation() == 0f) {
                        view.animate().setDuration(200).rotation(180f);
                        return true;
                    } else {
                        view.animate().setDuration(200).rotation(0f);
                        return false;
                    }
                }
            }
        }
    }
}
