/*
 * Shows an item's price rows in a list, one card per row, fetched through the ITEM_PRICE server
 * action. The base fragment passes the server response to executeTask, which parses it on a
 * background thread. The string is split into rows, and each row is split into positional values.
 * PriceDetailColumn picks the wanted positions, and each row becomes a PriceDetail tagged with its
 * arrival index. The finished list goes back to the main thread, where the SortedList-backed
 * adapter replaces its contents and keeps the rows in index order.
 */
package com.privirex.bizcloud.item;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

public class ItemDetailPriceFragment extends RecyclerDetailFragment {

    /**
     * Returned by getTitle as the heading for this fragment.
     */
    private final static String TITLE = "Prices";

    /**
     * Created once in onCreate and reattached in onResume, so it outlives view recreation and
     * keeps the rows already parsed.
     */
    private PriceDetailAdapter mAdapter;

    /**
     * Maps each shown field to its position in a row split by FormatHelper.splitInputString.
     * Positions 5, 8 to 10, 17 and 18 are never read. The highest position is 20, so each row
     * needs at least 21 values, or the array access in executeTask throws
     * ArrayIndexOutOfBoundsException.
     */
    private enum PriceDetailColumn {
        LOCATION(0),
        QUANTITY(1),
        UNIT(2),
        EDITABLE(3),
        PAYMENT_TYPE(4),
        ALL_BRANCH(6),
        ALL_CATEGORY(7),
        FIX_COST(11),
        AVERAGE_COST(12),
        COST_TYPE(13),
        CURRENCY(14),
        UNIT_PRICE(15),
        DISCOUNT(16),
        DISCOUNT_TYPE(19),
        UNIT_PRICE_NET(20);

        final int column;

        PriceDetailColumn(int column) {
            this.column = column;
        }
    }

    /**
     * Immutable row holding values that are already formatted for display. Only index drives
     * ordering; the other fields are passed straight to the view holder.
     */
    private static class PriceDetail {
        private final int index;
        private final String location;
        private final String quantity;
        private final String unit;
        private final String editable;
        private final String paymentType;
        private final String allBranch;
        private final String allCategory;
        private final String fixCost;
        private final String averageCost;
        private final String costType;
        private final String currency;
        private final String unitPrice;
        private final String discount;
        private final String discountType;
        private final String unitPriceNet;

        private PriceDetail(int index, String location, String quantity,
                            String unit, String editable, String paymentType,
                            String allBranch, String allCategory, String fixCost,
                            String averageCost, String costType, String currency,
                            String unitPrice, String discount, String discountType,
                            String unitPriceNet) {
            this.index = index;
            this.location = location;
            this.quantity = quantity;
            this.unit = unit;
            this.editable = editable;
            this.paymentType = paymentType;
            this.allBranch = allBranch;
            this.allCategory = allCategory;
            this.fixCost = fixCost;
            this.averageCost = averageCost;
            this.costType = costType;
            this.currency = currency;
            this.unitPrice = unitPrice;
            this.discount = discount;
            this.discountType = discountType;
            this.unitPriceNet = unitPriceNet;
        }

        /**
         * Sort key used by INDEX_COMPARATOR, equal to the row's position in the parsed response.
         */
        public int getIndex() {
            return index;
        }

        String getLocation() {
            return location;
        }

        String getQuantity() {
            return quantity;
        }

        String getUnit() {
            return unit;
        }

        /**
         * Returns the editable field under a shorter name.
         */
        String getEdit() {
            return editable;
        }

        String getPaymentType() {
            return paymentType;
        }

        public String getAllBranch() {
            return allBranch;
        }

        public String getAllCategory() {
            return allCategory;
        }

        String getFixCost() {
            return fixCost;
        }

        String getAverageCost() {
            return averageCost;
        }

        String getCostType() {
            return costType;
        }

        String getCurrency() {
            return currency;
        }

        String getUnitPrice() {
            return unitPrice;
        }

        String getDiscount() {
            return discount;
        }

        String getDiscountType() {
            return discountType;
        }

        String getUnitPriceNet() {
            return unitPriceNet;
        }
    }

    /**
     * Keeps rows in a SortedList ordered by the given comparator and turns each SortedList change
     * into the matching RecyclerView notification.
     */
    private static class PriceDetailAdapter extends SortedListAdapter<PriceDetailAdapter.PriceDetailViewHolder, PriceDetail> {

        public PriceDetailAdapter(final Comparator<PriceDetail> comparator) {
            super();
            mSortedList = new SortedList<>(PriceDetail.class, new SortedList.Callback<PriceDetail>() {
                @Override
                public int compare(PriceDetail o1, PriceDetail o2) {
                    // The order comes from the caller; this fragment passes INDEX_COMPARATOR.
                    return comparator.compare(o1, o2);
                }

                @Override
                public void onChanged(int position, int count) {
                    notifyItemRangeInserted(position, count);
                }

                @Override
                public boolean areContentsTheSame(PriceDetail oldItem, PriceDetail newItem) {
                    // PriceDetail does not override equals, so this compares identity, just like
                    // areItemsTheSame.
                    return oldItem.equals(newItem);
                }

                @Override
                public boolean areItemsTheSame(PriceDetail item1, PriceDetail item2) {
                    // With identity matching, a freshly parsed row never counts as the same item
                    // as an earlier one, even with equal values, so replaceAll removes old rows
                    // and inserts new ones.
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
        public PriceDetailViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // The view is inflated with attachToRoot false because RecyclerView attaches item
            // views itself.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_item_price_entry, viewGroup, false);
            return new PriceDetailViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PriceDetailViewHolder priceDetailViewHolder, int position) {
            // The position is in sorted order, so rows bind in index order.
            priceDetailViewHolder.bindData(mSortedList.get(position));
        }

        static class PriceDetailViewHolder extends RecyclerView.ViewHolder {

            private final TextView textLocation;
            private final EntryFieldView entryUnit;
            private final EntryFieldView entryEditable;
            private final EntryFieldView entryPaymentType;
            private final EntryFieldView entryAllBranch;
            private final EntryFieldView entryAllCategory;
            private final EntryFieldView entryFixCost;
            private final EntryFieldView entryAverageCost;
            private final EntryFieldView entryCostType;
            private final EntryFieldView entryCurrency;
            private final EntryFieldView entryUnitPrice;
            private final EntryFieldView entryDiscount;
            private final EntryFieldView entryDiscountType;
            private final EntryFieldView entryUnitPriceNet;

            /**
             * Looks up each field view once so that binding does no tree searches. Every id must
             * exist in fragment_item_price_entry, or the field is null and bindData fails.
             */
            PriceDetailViewHolder(final View itemView) {
                super(itemView);
                textLocation = itemView.findViewById(R.id.item_price_location);
                entryUnit = itemView.findViewById(R.id.item_price_unit);
                entryEditable = itemView.findViewById(R.id.item_price_editable);
                entryPaymentType = itemView.findViewById(R.id.item_price_payment_type);
                entryAllBranch = itemView.findViewById(R.id.item_price_all_branch);
                entryAllCategory = itemView.findViewById(R.id.item_price_all_category);
                entryFixCost = itemView.findViewById(R.id.item_price_fix_cost);
                entryAverageCost = itemView.findViewById(R.id.item_price_average_cost);
                entryCostType = itemView.findViewById(R.id.item_price_cost_type);
                entryCurrency = itemView.findViewById(R.id.item_price_currency);
                entryUnitPrice = itemView.findViewById(R.id.item_price_unit_price);
                entryDiscount = itemView.findViewById(R.id.item_price_discount);
                entryDiscountType = itemView.findViewById(R.id.item_price_discount_type);
                entryUnitPriceNet = itemView.findViewById(R.id.item_price_unit_price_net);
            }

            private void bindData(final PriceDetail priceDetail) {
                textLocation.setText(priceDetail.getLocation());
                // Quantity and unit are joined by a space into one field; for example "2" and
                // "box" give "2 box".
                entryUnit.setValue(String.format("%s %s", priceDetail.getQuantity(), priceDetail.getUnit()));
                entryEditable.setValue(priceDetail.getEdit());
                entryPaymentType.setValue(priceDetail.getPaymentType());
                entryAllBranch.setValue(priceDetail.getAllBranch());
                entryAllCategory.setValue(priceDetail.getAllCategory());
                entryFixCost.setValue(priceDetail.getFixCost());
                entryAverageCost.setValue(priceDetail.getAverageCost());
                entryCostType.setValue(priceDetail.getCostType());
                entryCurrency.setValue(priceDetail.getCurrency());
                entryUnitPrice.setValue(priceDetail.getUnitPrice());
                entryDiscount.setValue(priceDetail.getDiscount());
                entryDiscountType.setValue(priceDetail.getDiscountType());
                entryUnitPriceNet.setValue(priceDetail.getUnitPriceNet());
            }
        }

    }

    /**
     * Ascending index order, which is the order in which the rows appear in the response.
     */
    private final static Comparator<PriceDetail> INDEX_COMPARATOR = Comparators.comparing(PriceDetail::getIndex);

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Chooses which server table the base fragment loads for this screen.
        mTableServerAction = ServerActionHelper.ServerAction.ITEM_PRICE;
        mAdapter = new PriceDetailAdapter(INDEX_COMPARATOR);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter was created in onCreate, so reattaching it keeps rows already loaded.
        if (mRecyclerView.getAdapter() != mAdapter) {
            // Only set when it differs, so the adapter and its loaded rows are not rebound on
            // every resume.
            mRecyclerView.setAdapter(mAdapter);
        }
        if (mRecyclerView.getLayoutManager() == null) {
            // Added only when none exists, because a recreated view starts without a layout
            // manager.
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_item_price;
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    /**
     * Receives the raw response as a two-level string: first split into rows, then each row into
     * values.
     */
    @Override
    protected void executeTask(final String data) {
        // A single daemon thread runs the parsing off the main thread and never keeps the process
        // alive on its own.
        final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });
        executor.execute(() -> {
            // Views may only be touched on the main thread, so even the spinner is posted.
            // The task stops if the fragment is no longer attached when this runs.
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
            List<PriceDetail> priceDetailList = new ArrayList<>();
            String[] priceDetailArray = FormatHelper.splitLevel2InputString(data);
            for (int index = 0; index < priceDetailArray.length; index++) {
                String[] valueArray = FormatHelper.splitInputString(priceDetailArray[index]);
                // The loop index becomes the sort key, so the list keeps response order.
                // ALL_CATEGORY goes through formatBoolean and the cost and price columns go
                // through formatCurrency; the remaining values are stored exactly as split.
                PriceDetail priceDetail = new PriceDetail(index,
                        valueArray[PriceDetailColumn.LOCATION.column],
                        valueArray[PriceDetailColumn.QUANTITY.column],
                        valueArray[PriceDetailColumn.UNIT.column],
                        valueArray[PriceDetailColumn.EDITABLE.column],
                        valueArray[PriceDetailColumn.PAYMENT_TYPE.column],
                        valueArray[PriceDetailColumn.ALL_BRANCH.column],
                        FormatHelper.formatBoolean(valueArray[PriceDetailColumn.ALL_CATEGORY.column]),
                        FormatHelper.formatCurrency(valueArray[PriceDetailColumn.FIX_COST.column]),
                        FormatHelper.formatCurrency(valueArray[PriceDetailColumn.AVERAGE_COST.column]),
                        valueArray[PriceDetailColumn.COST_TYPE.column],
                        valueArray[PriceDetailColumn.CURRENCY.column],
                        FormatHelper.formatCurrency(valueArray[PriceDetailColumn.UNIT_PRICE.column]),
                        FormatHelper.formatCurrency(valueArray[PriceDetailColumn.DISCOUNT.column]),
                        valueArray[PriceDetailColumn.DISCOUNT_TYPE.column],
                        FormatHelper.formatCurrency(valueArray[PriceDetailColumn.UNIT_PRICE_NET.column]));
                priceDetailList.add(priceDetail);
            }
            // Views and the adapter are touched only on the main thread. replaceAll swaps in the
            // whole list because this fragment has no paging, and the spinner is hidden once the
            // rows are in place.
            activity.runOnUiThread(() -> {
                mAdapter.replaceAll(priceDetailList);
                mProgressBar.setVisibility(View.GONE);
            });
        });
        // shutdown refuses further tasks but lets the one already submitted finish, after which
        // the thread ends.
        executor.shutdown();
    }

}
