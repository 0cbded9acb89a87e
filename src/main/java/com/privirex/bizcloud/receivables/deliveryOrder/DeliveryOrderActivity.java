/*
 * Shows a scrollable list of receivables delivery orders, fetched from the server page by page,
 * and opens a detail screen when a row is tapped. The activity sets the list server action and
 * hosts one list fragment, reusing the fragment that the fragment manager already holds after
 * recreation. For each server response, the fragment builds DeliveryOrder rows on a daemon
 * background thread. Then, on the main thread, it either replaces the adapter's rows (first page)
 * or appends them (later pages). The adapter keeps rows in a SortedList ordered by date string,
 * greatest first, and passes row taps to a listener that starts DeliveryOrderDetailActivity with
 * the row's uuid.
 */
package com.privirex.bizcloud.receivables.deliveryOrder;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

/**
 * Sets the list server action and hosts the list fragment in R.id.container under a fixed tag, so
 * the fragment can be found again after the activity is recreated.
 */
public class DeliveryOrderActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already in place while the base class's
        // onCreate runs; the same value is also handed to the fragment below.
        mTableServerAction = ServerActionHelper.ServerAction.RECEIVABLES_DELIVERY_ORDER_LIST;
        super.onCreate(savedInstanceState);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the fragment under this tag,
        // so it is looked up first rather than creating a second instance.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new DeliveryOrderFragment();
        }

        // The server action reaches the fragment through its arguments, stored as a Serializable
        // under the RecyclerFragment argument key.
        final Bundle args = new Bundle();
        args.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(args);

        // The fragment is added only on first creation: with a saved state the restored fragment
        // is already in the container, and adding it again would place a duplicate.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                    .commit();
        }
    }

    /**
     * Owns the adapter, parses each page of server data into rows, and routes row taps to the
     * detail screen.
     */
    public static class DeliveryOrderFragment extends RecyclerFragment {
        /**
         * Compares the raw date strings in reverse. For o1 dated "A" and o2 dated "B",
         * "B".compareTo("A") is positive, so "A" sorts after "B" and the greater string comes
         * first. The order is textual, not calendar-based.
         */
        private static final Comparator<DeliveryOrder> DATE_COMPARATOR = (o1, o2) -> o2.getDate().compareTo(o1.getDate());

        /**
         * Created once in onCreate so its rows outlive view recreation; onResume reattaches it to
         * each new RecyclerView.
         */
        private DeliveryOrderAdapter mAdapter;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            mAdapter = new DeliveryOrderAdapter(DATE_COMPARATOR); // construct list adapter
            // A tap opens the detail activity and passes only the tapped row's uuid as the intent
            // extra.
            mAdapter.setOnDeliveryOrderClickListener(deliveryOrder -> {
                final Intent intent = new Intent(getContext(), DeliveryOrderDetailActivity.class);
                intent.putExtra("com.privirex.bizcloud.DetailFragment.INPUT_KEY", deliveryOrder.getUuid());
                startActivity(intent);
            });
        }

        @Override
        public void onResume() {
            super.onResume();

            // Reattached only when the RecyclerView is new or holds a different adapter, so a
            // resume with the same view skips a redundant setAdapter.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter); // attach the adapter to the container view
            }
            // A freshly created RecyclerView has no layout manager, so one is added once per view.
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext())); // add layout manager
            }
        }

        /**
         * Parses one page of server data off the main thread, then applies it on the main thread.
         * The first page replaces the list and later pages append to it. The task stops if the
         * fragment has been detached by the time it runs.
         */
        @Override
        protected void executeTask(final String data) {

            // initialize task to run on background thread
            final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
                // A daemon thread, so a parse still running does not keep the JVM alive on its
                // own.
                final Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                return  thread;
            });

            executor.execute(() -> {
                // The activity is read once, when the task starts. If the fragment is already
                // detached there is nowhere to post UI work, so the whole page is dropped.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // Views may only be touched on the main thread, so the visibility change is posted
                // there from this background thread.
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE)); // show progress bar
                final List<DeliveryOrder> deliveryOrderList = new ArrayList<>(); // initialize blank list
                // If the split yields no elements, no rows are built, but the UI step below still
                // runs. A first page with no rows therefore empties the list, and pageCount still
                // advances.
                final String[] deliveryOrderArray = FormatHelper.splitLevel2InputString(data); // get level 2 String
                int index = 0;
                for (String deliveryOrderString : deliveryOrderArray) { // loop all data
                    final String[] valueArray = FormatHelper.splitInputString(deliveryOrderString); // get values String
                    // index counts rows within this page only and restarts at 0 for every page;
                    // the date comparator ignores it. Values are picked by DeliveryOrderColumn
                    // positions, so a row with too few values throws here, on the background
                    // thread.
                    final DeliveryOrder deliveryOrder = new DeliveryOrder(index, valueArray[DeliveryOrderColumn.DELIVERY_ORDER_NUMBER.column],
                            valueArray[DeliveryOrderColumn.DATE.column], valueArray[DeliveryOrderColumn.CUSTOMER.column],
                            valueArray[DeliveryOrderColumn.BRANCH.column], valueArray[DeliveryOrderColumn.PURCHASE_ORDER.column],
                            valueArray[DeliveryOrderColumn.REFERENCED_BY.column], valueArray[DeliveryOrderColumn.REMARK.column],
                            valueArray[DeliveryOrderColumn.QUANTITY.column], valueArray[DeliveryOrderColumn.UUID.column]); // construct data model
                    deliveryOrderList.add(deliveryOrder); // add to list
                    index++;
                }

                activity.runOnUiThread(() -> { // update UI using main thread
                    // pageCount is read and incremented only inside this main-thread block. When
                    // it is 0, whatever the adapter held before is replaced; on any later page the
                    // new rows are added and sorted in among the existing ones.
                    if (pageCount == 0) {
                        mAdapter.replaceAll(deliveryOrderList); // initial data
                    } else {
                        mAdapter.addAll(deliveryOrderList); // load more data
                    }

                    pageCount++; // increment number of pages loaded
                    mProgressBar.setVisibility(View.GONE); // hide progress bar
                });
            });
            // shutdown lets the already submitted task run to the end and then lets the executor's
            // thread finish; every call creates its own executor.
            executor.shutdown();
        }

        /**
         * A SortedList-backed adapter; the single adapter instance is also the click listener for
         * every row view it inflates.
         */
        private static class DeliveryOrderAdapter extends SortedListAdapter<DeliveryOrderAdapter.DeliveryOrderViewHolder, DeliveryOrder> implements View.OnClickListener {

            private OnDeliveryOrderClickListener onDeliveryOrderClickListener;

            public DeliveryOrderAdapter(final Comparator<DeliveryOrder> comparator) {
                // The callback keeps the list ordered with the supplied comparator and turns each
                // list change into the matching RecyclerView notification.
                mSortedList = new SortedList<>(DeliveryOrder.class, new SortedList.Callback<DeliveryOrder>() {
                    @Override
                    public int compare(DeliveryOrder o1, DeliveryOrder o2) {
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(DeliveryOrder oldItem, DeliveryOrder newItem) {
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(DeliveryOrder item1, DeliveryOrder item2) {
                        // Items count as the same only when they are the same object, so equal
                        // data from a reloaded page still counts as a different item.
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

            void setOnDeliveryOrderClickListener(OnDeliveryOrderClickListener onDeliveryOrderClickListener) {
                this.onDeliveryOrderClickListener = onDeliveryOrderClickListener;
            }

            @NonNull
            @Override
            public DeliveryOrderViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
                final View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.activity_receivable_do_delivery_order_entry, viewGroup, false);
                // One listener serves all rows, and the tapped row is found from the view's layout
                // position at click time rather than stored in the view.
                view.setOnClickListener(this);
                return new DeliveryOrderViewHolder(view);
            }

            @Override
            public void onBindViewHolder(@NonNull DeliveryOrderViewHolder deliveryOrderViewHolder, int i) {
                deliveryOrderViewHolder.bindData(mSortedList.get(i));
            }

            @Override
            public void onClick(View v) {
                if (onDeliveryOrderClickListener != null) {
                    // Row views are inflated against this RecyclerView without being attached and
                    // are then laid out as its direct children, so the parent is the RecyclerView.
                    RecyclerView recyclerView = (RecyclerView) v.getParent();
                    int position = recyclerView.getChildLayoutPosition(v);
                    // NO_POSITION comes back for a view that has no layout position, for instance
                    // one being removed; such clicks are ignored.
                    if (position != RecyclerView.NO_POSITION) {
                        onDeliveryOrderClickListener.onDeliveryOrderClick(mSortedList.get(position));
                    }
                }
            }

            interface OnDeliveryOrderClickListener {
                void onDeliveryOrderClick(DeliveryOrder deliveryOrder);
            }

            /**
             * Looks up each row's views once, on creation, so binding only has to set values.
             */
            static class DeliveryOrderViewHolder extends RecyclerView.ViewHolder {

                private final TextView textDeliveryOrderNumber;
                private final TextView textDate;
                private final TextView textCustomer;
                private final TextView textBranch;
                private final EntryFieldView entryPurchaseOrder;
                private final EntryFieldView entryReferencedBy;
                private final EntryFieldView entryRemark;
                private final EntryFieldView entryQuantity;

                DeliveryOrderViewHolder(View itemView) {
                    super(itemView);

                    textDeliveryOrderNumber = itemView.findViewById(R.id.receivable_do_delivery_order_delivery_order_number);
                    textDate = itemView.findViewById(R.id.receivable_do_delivery_order_date);
                    textCustomer = itemView.findViewById(R.id.receivable_do_delivery_order_customer);
                    textBranch = itemView.findViewById(R.id.receivable_do_delivery_order_branch);
                    entryPurchaseOrder = itemView.findViewById(R.id.receivable_do_delivery_order_purchase_order);
                    entryReferencedBy = itemView.findViewById(R.id.receivable_do_delivery_order_reference_by);
                    entryRemark = itemView.findViewById(R.id.receivable_do_delivery_order_remark);
                    entryQuantity = itemView.findViewById(R.id.receivable_do_delivery_order_quantity);
                }

                /**
                 * Runs on every bind, recycled holders included, so every field is overwritten
                 * from the new row and nothing carries over from the previous one.
                 */
                private void bindData(DeliveryOrder deliveryOrder) {
                    textDeliveryOrderNumber.setText(deliveryOrder.getDeliveryOrderNumber());
                    textDate.setText(deliveryOrder.getDate());
                    textCustomer.setText(deliveryOrder.getCustomer());
                    textBranch.setText(deliveryOrder.getBranch());
                    entryPurchaseOrder.setValue(deliveryOrder.getPurchaseOrder());
                    entryReferencedBy.setValue(deliveryOrder.getReferencedBy());
                    entryRemark.setValue(deliveryOrder.getRemark());
                    entryQuantity.setValue(deliveryOrder.getQuantity());
                }
            }
        }

        /**
         * An immutable row built from one response row; index is its place within its page.
         */
        private static class DeliveryOrder {

            private final int index;
            private final String deliveryOrderNumber;
            private final String date;
            private final String customer;
            private final String branch;
            private final String purchaseOrder;
            private final String referencedBy;
            private final String remark;
            private final String quantity;
            private final String uuid;

            private DeliveryOrder(int index, String deliveryOrderNumber, String date, String customer, String branch,
                                  String purchaseOrder, String referencedBy, String remark, String quantity, String uuid) {
                this.index = index;
                this.deliveryOrderNumber = deliveryOrderNumber;
                this.date = date;
                this.customer = customer;
                this.branch = branch;
                this.purchaseOrder = purchaseOrder;
                this.referencedBy = referencedBy;
                this.remark = remark;
                this.quantity = quantity;
                this.uuid = uuid;
            }

            public int getIndex() {
                return index;
            }

            String getDeliveryOrderNumber() {
                return deliveryOrderNumber;
            }

            String getDate() {
                return date;
            }

            String getCustomer() {
                return customer;
            }

            String getBranch() {
                return branch;
            }

            String getPurchaseOrder() {
                return purchaseOrder;
            }

            String getReferencedBy() {
                return referencedBy;
            }

            String getRemark() {
                return remark;
            }

            String getQuantity() {
                return quantity;
            }

            String getUuid() {
                return uuid;
            }
        }

        // column positions of each value in a server response row
        private enum DeliveryOrderColumn {
            /**
             * These are zero-based indexes into one row's values. QUANTITY at 36 is the highest,
             * so each row needs at least 37 values.
             */
            DELIVERY_ORDER_NUMBER(15),
            DATE(12),
            CUSTOMER(1),
            BRANCH(0),
            PURCHASE_ORDER(22),
            REFERENCED_BY(35),
            REMARK(8),
            QUANTITY(36),
            UUID(13);

            final int column;

            DeliveryOrderColumn(int column) {
                this.column = column;
            }
        }
    }
}
