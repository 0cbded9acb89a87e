/*
 * Shows a sales price history. executeTask splits the server response on a one-off daemon thread
 * into records and reads fourteen fields from each by fixed index. It formats the quantity and
 * money fields and publishes the PriceHistory list to the adapter on the UI thread. The progress
 * bar is shown as parsing begins and hidden when the rows are published. PriceHistory merges the
 * discount type and amount into one display string when it is built, and the view holder prefixes
 * price, net unit price and total with the row's currency when binding.
 */
package com.privirex.bizcloud.receivables;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.RecyclerActivity;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PriceHistoryActivity extends RecyclerActivity {

    private PriceHistoryAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receivable_report_price_history);
        mTableServerAction = ServerActionHelper.ServerAction.RECEIVABLES_REPORT_PRICE_HISTORY;
        mAdapter = new PriceHistoryAdapter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps an adapter or layout manager that is already attached, so repeated resumes change
        // nothing once both are set.
        if (mRecyclerView.getAdapter() != mAdapter) {
            mRecyclerView.setAdapter(mAdapter);
        }
        if (mRecyclerView.getLayoutManager() == null) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        }
    }

    @Override
    protected void executeTask(String data) {
        // There is no check on data here, so even an empty response starts a thread and runs the
        // split.
        ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        });

        executor.execute(() -> {
            // Posted before the result post, so on the main thread the bar is shown before it is
            // hidden.
            runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
            List<PriceHistory> priceHistoryList = new ArrayList<>();
            String[] priceHistoryArray = FormatHelper.splitLevel2InputString(data);
            // Each record must have at least 23 fields because TOTAL reads index 22. A shorter
            // record throws, so the result post below is never reached and the bar stays visible.
            for (String s : priceHistoryArray) {
                String[] valueArray = FormatHelper.splitInputString(s);
                // Quantity goes through formatQuantity, and price, discount amount, net unit price
                // and total go through formatCurrency; all other fields are stored as received.
                // Every argument is a String, so the order must match the constructor's parameter
                // list, because a swap would still compile.
                PriceHistory priceHistory = new PriceHistory(valueArray[PriceHistoryColumn.DATE.column],
                        valueArray[PriceHistoryColumn.REFERENCE.column],
                        valueArray[PriceHistoryColumn.CUSTOMER.column],
                        valueArray[PriceHistoryColumn.LOCATION.column],
                        valueArray[PriceHistoryColumn.ITEM.column],
                        valueArray[PriceHistoryColumn.REMARK.column],
                        FormatHelper.formatQuantity(valueArray[PriceHistoryColumn.QUANTITY.column]),
                        valueArray[PriceHistoryColumn.UNIT.column],
                        FormatHelper.formatCurrency(valueArray[PriceHistoryColumn.PRICE.column]),
                        valueArray[PriceHistoryColumn.DISCOUNT_TYPE.column],
                        FormatHelper.formatCurrency(valueArray[PriceHistoryColumn.DISCOUNT_AMOUNT.column]),
                        FormatHelper.formatCurrency(valueArray[PriceHistoryColumn.NET_UNIT_PRICE.column]),
                        valueArray[PriceHistoryColumn.CURRENCY.column],
                        FormatHelper.formatCurrency(valueArray[PriceHistoryColumn.TOTAL.column]));
                priceHistoryList.add(priceHistory);
            }

            // Hands over the complete list in one step. notifyDataSetChanged is needed because the
            // reference changed, not the contents.
            runOnUiThread(() -> {
                mAdapter.setPriceHistories(priceHistoryList);
                mAdapter.notifyDataSetChanged();
                mProgressBar.setVisibility(View.GONE);
            });
        });
        executor.shutdown();
    }

    static class PriceHistoryAdapter
            extends RecyclerView.Adapter<PriceHistoryAdapter.PriceHistoryViewHolder> {

        private List<PriceHistory> priceHistories;

        /**
         * Caches the twelve TextViews once per inflated row. Currency has no view of its own and
         * appears only as a prefix.
         */
        static class PriceHistoryViewHolder extends RecyclerView.ViewHolder {

            private final TextView textDate;
            private final TextView textReference;
            private final TextView textCustomer;
            private final TextView textLocation;
            private final TextView textItem;
            private final TextView textRemark;
            private final TextView textQuantity;
            private final TextView textUnit;
            private final TextView textPrice;
            private final TextView textDiscount;
            private final TextView textNetUnitPrice;
            private final TextView textTotal;

            PriceHistoryViewHolder(View itemView) {
                super(itemView);
                textDate = itemView.findViewById(R.id.receivable_report_price_history_date);
                textReference = itemView.findViewById(R.id.receivable_report_price_history_reference);
                textCustomer = itemView.findViewById(R.id.receivable_report_price_history_customer);
                textLocation = itemView.findViewById(R.id.receivable_report_price_history_location);
                textItem = itemView.findViewById(R.id.receivable_report_price_history_item);
                textRemark = itemView.findViewById(R.id.receivable_report_price_history_remark);
                textQuantity = itemView.findViewById(R.id.receivable_report_price_history_quantity);
                textUnit = itemView.findViewById(R.id.receivable_report_price_history_unit);
                textPrice = itemView.findViewById(R.id.receivable_report_price_history_price);
                textDiscount = itemView.findViewById(R.id.receivable_report_price_history_discount);
                textNetUnitPrice = itemView.findViewById(R.id.receivable_report_price_history_net_unit_price);
                textTotal = itemView.findViewById(R.id.receivable_report_price_history_total);
            }

            private void bindData(PriceHistory priceHistory) {
                textDate.setText(priceHistory.getDate());
                textReference.setText(priceHistory.getReference());
                textCustomer.setText(priceHistory.getCustomer());
                textLocation.setText(priceHistory.getLocation());
                textItem.setText(priceHistory.getItem());
                textRemark.setText(priceHistory.getRemark());
                textQuantity.setText(priceHistory.getQuantity());
                textUnit.setText(priceHistory.getUnit());
                // Currency and value are joined by a single space, so currency "USD" and price
                // "12.50" show "USD 12.50". The discount is bound as already composed, with no
                // currency prefix.
                textPrice.setText(String.format("%s %s", priceHistory.getCurrency(), priceHistory.getPrice()));
                textDiscount.setText(priceHistory.getDiscount());
                textNetUnitPrice.setText(String.format("%s %s", priceHistory.getCurrency(),
                        priceHistory.getNetUnitPrice()));
                textTotal.setText(String.format("%s %s", priceHistory.getCurrency(), priceHistory.getTotal()));
            }
        }

        /**
         * Only swaps the reference; callers must notify the adapter afterwards on the UI thread.
         */
        void setPriceHistories(List<PriceHistory> priceHistories) {
            this.priceHistories = priceHistories;
        }

        @Override
        public PriceHistoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.activity_receivable_report_price_history_entry, viewGroup, false);
            return new PriceHistoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PriceHistoryViewHolder priceHistoryViewHolder, int i) {
            priceHistoryViewHolder.bindData(priceHistories.get(i));
        }

        @Override
        public int getItemCount() {
            // Zero until setPriceHistories has been called.
            return priceHistories == null ? 0 : priceHistories.size();
        }
    }

    /**
     * Immutable display row. Discount type and amount are not kept separately; the constructor
     * combines them into discount.
     */
    private static class PriceHistory {

        private final String date;
        private final String reference;
        private final String customer;
        private final String location;
        private final String item;
        private final String remark;
        private final String quantity;
        private final String unit;
        private final String price;
        private final String discount;
        private final String net_unit_price;
        private final String currency;
        private final String total;

        private PriceHistory(String date, String reference, String customer, String location,
                             String item, String remark, String quantity, String unit,
                             String price, String discountType, String discountAmount,
                             String net_unit_price, String currency, String total) {
            this.date = date;
            this.reference = reference;
            this.customer = customer;
            this.location = location;
            this.item = item;
            this.remark = remark;
            this.quantity = quantity;
            this.unit = unit;
            this.price = price;
            // An exact, case-sensitive match on "Percentage" appends a percent sign with no space,
            // so amount "10.00" gives "10.00%". Any other type is written before the amount, so
            // "Fixed" and "5.00" give "Fixed 5.00", and an empty type gives " 5.00". A null type
            // throws NullPointerException.
            if(discountType.contentEquals("Percentage")) {
                this.discount = String.format("%s%s", discountAmount, "%");
            } else {
                this.discount = String.format("%s %s", discountType, discountAmount);
            }
            this.net_unit_price = net_unit_price;
            this.currency = currency;
            this.total = total;
        }

        String getDate() {
            return date;
        }

        String getReference() {
            return reference;
        }

        String getCustomer() {
            return customer;
        }

        String getLocation() {
            return location;
        }

        String getItem() {
            return item;
        }

        String getRemark() {
            return remark;
        }

        String getQuantity() {
            return quantity;
        }

        String getUnit() {
            return unit;
        }

        String getPrice() {
            return price;
        }

        String getDiscount() {
            return discount;
        }

        String getNetUnitPrice() {
            return net_unit_price;
        }

        String getCurrency() {
            return currency;
        }

        String getTotal() {
            return total;
        }
    }

    /**
     * Zero-based field positions within one record, listed in display order rather than index
     * order. Changing a number here changes which server field fills that column on every row.
     */
    private enum PriceHistoryColumn {

        DATE(2),
        REFERENCE(0),
        CUSTOMER(21),
        LOCATION(20),
        ITEM(4),
        REMARK(9),
        QUANTITY(7),
        UNIT(11),
        PRICE(8),
        DISCOUNT_TYPE(12),
        DISCOUNT_AMOUNT(13),
        NET_UNIT_PRICE(18),
        CURRENCY(19),
        TOTAL(22);

        final int column;

        PriceHistoryColumn(int column) {
            this.column = column;
        }
    }
}
