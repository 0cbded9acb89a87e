/*
 * Shows the line items of one delivery order as a list, in the order the server returned them.
 * onCreate selects the detail server action and creates the adapter, and onResume attaches that
 * adapter to the current RecyclerView. executeTask parses the whole response on a daemon
 * background thread into DeliveryOrderDetail rows. It then swaps them into the SortedList-backed
 * adapter on the main thread, where each row's index keeps the server order. The fragment also
 * supplies its layout resource and a fixed title.
 */
package com.privirex.bizcloud.receivables.deliveryOrder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.EntryFieldView;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.RecyclerDetailFragment;
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.privirex.bizcloud.helper.SortedListAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java9.util.Comparators;

/**
 * A detail tab fragment. Unlike the list screen, it has no paging: each response replaces all of
 * its rows.
 */
public class DeliveryOrderDetailFragment extends RecyclerDetailFragment {

    private static final String TITLE = "Delivery Order Details";
    /**
     * Orders rows by the index assigned during parsing, so response row 0 comes first, then row 1,
     * and so on, matching the server order.
     */
    private static final Comparator<DeliveryOrderDetail> INDEX_COMPARATOR = Comparators.comparing(DeliveryOrderDetail::getIndex);

    private DeliveryOrderDetailAdapter mAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Selects the detail list request. The adapter is created here, once, so its rows outlive
        // recreation of the fragment's view.
        mTableServerAction = ServerActionHelper.ServerAction.RECEIVABLES_DELIVERY_ORDER_LIST_DETAILS;
        mAdapter = new DeliveryOrderDetailAdapter(INDEX_COMPARATOR); // construct list adapter
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reattached when the view is new. The adapter from onCreate keeps its rows across view
        // recreation.
        if (mRecyclerView.getAdapter() != mAdapter) {
            mRecyclerView.setAdapter(mAdapter); // attach the adapter to the container view
        }
        if (mRecyclerView.getLayoutManager() == null) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext())); // add layout manager
        }
    }

    @Override
    protected int getLayout() {
        // The layout resource handed to the base class for this fragment's view.
        return R.layout.fragment_delivery_order_detail;
    }

    @Override
    public String getTitle() {
        // A fixed string, the same for every delivery order shown.
        return TITLE;
    }

    /**
     * Parses the whole detail response off the main thread and swaps it into the adapter on the
     * main thread. The task stops if the fragment has been detached by the time it runs.
     */
    @Override
    protected void executeTask(final String data) {

        // initialize task to run on background thread
        final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
            // A daemon thread, so a parse still running does not keep the JVM alive on its own.
            final Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return  thread;
        });

        executor.execute(() -> {
            // The activity is read once, when the task starts. If the fragment is already
            // detached, the response is dropped without touching any view.
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            // Views may only be changed on the main thread, so the progress bar is shown through
            // the activity's UI queue.
            activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE)); // show progress bar
            final List<DeliveryOrderDetail> deliveryOrderDetailList = new ArrayList<>(); // initialize blank list
            // If the split yields no elements, no rows are built, and the replace step below still
            // runs and leaves the list empty.
            final String[] deliveryOrderDetailArray = FormatHelper.splitLevel2InputString(data); // get level 2 String
            // index numbers rows from 0 in response order and is the only key INDEX_COMPARATOR
            // sorts on.
            int index = 0;
            for (String deliveryOrderDetailString : deliveryOrderDetailArray) { // loop all data
                final String[] valueArray = FormatHelper.splitInputString(deliveryOrderDetailString); // get values String
                // Values are picked by DeliveryOrderDetailColumn positions, so a row with too few
                // values throws here, on the background thread. The quantity is formatted once,
                // here, and binding shows the stored text unchanged.
                final DeliveryOrderDetail deliveryOrderDetail = new DeliveryOrderDetail(index, valueArray[DeliveryOrderDetailColumn.LOCATION.column],
                        valueArray[DeliveryOrderDetailColumn.ITEM.column], valueArray[DeliveryOrderDetailColumn.DESCRIPTION.column],
                        valueArray[DeliveryOrderDetailColumn.REFERENCE.column], valueArray[DeliveryOrderDetailColumn.UNIT_OF_MEASUREMENT.column],
                        FormatHelper.formatQuantity(valueArray[DeliveryOrderDetailColumn.QUANTITY.column]),
                        valueArray[DeliveryOrderDetailColumn.REMARK.column], valueArray[DeliveryOrderDetailColumn.INVOICE.column]); // construct data model
                deliveryOrderDetailList.add(deliveryOrderDetail); // add to list
                index++;
            }

            activity.runOnUiThread(() -> { // update UI using main thread
                // Every response replaces the list entirely, whatever it held before.
                mAdapter.replaceAll(deliveryOrderDetailList);
                mProgressBar.setVisibility(View.GONE); // hide progress bar
            });
        });
        // shutdown lets the submitted task finish and then lets the executor's thread end; a new
        // executor is created for each call.
        executor.shutdown();
    }

    /**
     * Uses the same SortedList pattern as the list screen, with no click handling, so detail rows
     * are display-only.
     */
    private static class DeliveryOrderDetailAdapter extends SortedListAdapter<DeliveryOrderDetailAdapter.DeliveryOrderDetailViewHolder, DeliveryOrderDetail> {

        public DeliveryOrderDetailAdapter(final Comparator<DeliveryOrderDetail> comparator) {
            // The callback orders items with the supplied comparator and maps each list change to
            // the matching RecyclerView notification.
            mSortedList = new SortedList<>(DeliveryOrderDetail.class, new SortedList.Callback<DeliveryOrderDetail>() {
                @Override
                public int compare(DeliveryOrderDetail o1, DeliveryOrderDetail o2) {
                    return comparator.compare(o1, o2);
                }

                @Override
                public void onChanged(int position, int count) {
                    notifyItemRangeInserted(position, count);
                }

                @Override
                public boolean areContentsTheSame(DeliveryOrderDetail oldItem, DeliveryOrderDetail newItem) {
                    return oldItem.equals(newItem);
                }

                @Override
                public boolean areItemsTheSame(DeliveryOrderDetail item1, DeliveryOrderDetail item2) {
                    // Only the same object counts as the same item, so after a reload replaceAll
                    // treats every new row object as a new item.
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
        public DeliveryOrderDetailViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            // Inflated against the RecyclerView for its layout parameters but not attached; the
            // RecyclerView attaches the view itself.
            final View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.fragment_delivery_order_detail_entry, viewGroup, false);
            return new DeliveryOrderDetailViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull DeliveryOrderDetailViewHolder deliveryOrderDetailViewHolder, int i) {
            // The position maps straight into the sorted list, which is in index order.
            deliveryOrderDetailViewHolder.bindData(mSortedList.get(i));
        }

        static class DeliveryOrderDetailViewHolder extends RecyclerView.ViewHolder {

            /**
             * The holder's views are looked up once, in the constructor, and reused on every bind.
             */
            private final TextView textItem;
            private final TextView textDescription;
            private final TextView textQuantity;
            private final EntryFieldView entryLocation;
            private final EntryFieldView entryReference;
            private final EntryFieldView entryUnitOfMeasurement;
            private final EntryFieldView entryRemark;
            private final EntryFieldView entryInvoice;

            DeliveryOrderDetailViewHolder(View itemView) {
                super(itemView);

                textItem = itemView.findViewById(R.id.delivery_order_detail_item);
                textDescription = itemView.findViewById(R.id.delivery_order_detail_description);
                textQuantity = itemView.findViewById(R.id.delivery_order_detail_quantity);
                entryLocation = itemView.findViewById(R.id.delivery_order_detail_location);
                entryReference = itemView.findViewById(R.id.delivery_order_detail_reference);
                entryUnitOfMeasurement = itemView.findViewById(R.id.delivery_order_detail_unit_of_measurement);
                entryRemark = itemView.findViewById(R.id.delivery_order_detail_remark);
                entryInvoice = itemView.findViewById(R.id.delivery_order_detail_invoice);
            }

            /**
             * Every field is overwritten on each bind, so a recycled holder keeps nothing from its
             * previous row.
             */
            private void bindData(DeliveryOrderDetail deliveryOrderDetail) {
                textItem.setText(deliveryOrderDetail.getItem());
                textDescription.setText(deliveryOrderDetail.getDescription());
                // Joins quantity and unit with one space: quantity "12" and unit "BOX" show as "12
                // BOX". The unit is also shown again in its own entry field.
                textQuantity.setText(String.format("%s %s", deliveryOrderDetail.getQuantity(), deliveryOrderDetail.getUnitOfMeasurement()));
                entryLocation.setValue(deliveryOrderDetail.getLocation());
                entryReference.setValue(deliveryOrderDetail.getReference());
                entryUnitOfMeasurement.setValue(deliveryOrderDetail.getUnitOfMeasurement());
                entryRemark.setValue(deliveryOrderDetail.getRemark());
                entryInvoice.setValue(deliveryOrderDetail.getInvoice());
            }
        }
    }

    /**
     * An immutable row built from one response row; index is its position in the response.
     */
    private static class DeliveryOrderDetail {

        private final int index;
        private final String location;
        private final String item;
        private final String description;
        private final String reference;
        private final String unitOfMeasurement;
        private final String quantity;
        private final String remark;
        private final String invoice;

        private DeliveryOrderDetail(int index, String location, String item, String description,
                                    String reference, String unitOfMeasurement, String quantity, String remark, String invoice) {
            this.index = index;
            this.location = location;
            this.item = item;
            this.description = description;
            this.reference = reference;
            this.unitOfMeasurement = unitOfMeasurement;
            this.quantity = quantity;
            this.remark = remark;
            this.invoice = invoice;
        }

        public int getIndex() {
            return index;
        }

        String getLocation() {
            return location;
        }

        String getItem() {
            return item;
        }

        String getDescription() {
            return description;
        }

        String getReference() {
            return reference;
        }

        String getUnitOfMeasurement() {
            return unitOfMeasurement;
        }

        String getQuantity() {
            return quantity;
        }

        String getRemark() {
            return remark;
        }

        String getInvoice() {
            return invoice;
        }
    }

    // column positions of each value in a server response row
    private enum DeliveryOrderDetailColumn {
        /**
         * These are zero-based indexes into one row's values. INVOICE at 11 is the highest, so
         * each row needs at least 12 values.
         */
        LOCATION(5),
        ITEM(3),
        DESCRIPTION(4),
        REFERENCE(10),
        UNIT_OF_MEASUREMENT(7),
        QUANTITY(2),
        REMARK(8),
        INVOICE(11);

        final int column;

        DeliveryOrderDetailColumn(int column) {
            this.column = column;
        }
    }
}
