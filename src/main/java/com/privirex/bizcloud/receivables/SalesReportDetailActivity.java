/*
 * Lists receivables sales report detail rows and opens a further detail screen when a row is
 * tapped. executeTask splits the response string into rows and columns on a one-off background
 * thread and builds one SalesReportDetail per row. It runs each money field through
 * FormatHelper.formatCurrency and posts the finished list to the UI thread for
 * SalesReportDetailAdapter. A tap reaches the adapter's shared onClick, which maps the row view
 * back to its position and calls the listener set in onCreate; that listener starts
 * SalesReportDetailDetailActivity with the row's type and uuid.
 */
package com.privirex.bizcloud.receivables;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.RecyclerDetailActivity;
import com.privirex.bizcloud.helper.RecyclerLockAdapter;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class SalesReportDetailActivity extends RecyclerDetailActivity {
    /**
     * Made in onCreate with its click listener already set, then passed to setListener and later
     * attached in onResume.
     */
    private SalesReportDetailAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receivable_sales_report_detail);

        // Assigned for inherited code; this class never reads it.
        mTableServerAction = ServerActionHelper.ServerAction.RECEIVABLES_SALES_REPORT_DETAIL;

        mAdapter = new SalesReportDetailAdapter();
        // This lambda implements OnSalesReportDetailClickListener and runs only for taps the
        // adapter lets through.
        mAdapter.setOnSalesReportDetailClickListener(salesReportDetail -> {
            Intent intent = new Intent(getBaseContext(), SalesReportDetailDetailActivity.class);
            // Type sits at index 0 and uuid at index 1, and the opened screen gets both together
            // under one extra key.
            String[] inputKeys = new String[] { salesReportDetail.getType(), salesReportDetail.getUuid() };
            intent.putExtra("com.privirex.bizcloud.DetailFragment.INPUT_KEY", inputKeys);
            startActivity(intent);
            // Called right after startActivity so the slide animations apply to that transition.
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
        });

        // Done only after the adapter's click listener is set, so the adapter passed on is fully
        // configured.
        setListener(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reattached only when another adapter is in place, so resuming keeps the existing binding
        // and scroll state.
        if (mRecyclerView.getAdapter() != mAdapter) {
            mRecyclerView.setAdapter(mAdapter);
        }
        if (mRecyclerView.getLayoutManager() == null) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        }
    }

    @Override
    protected void executeTask(final String data) {
        // A new daemon single-thread executor per call; the shutdown below lets its one task
        // finish and then frees the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                thread.setDaemon(true);
                return thread;
            }
        });

        executor.execute(() -> {
            // Posted before parsing starts, and the main thread runs posts in order, so the GONE
            // at the end cannot overtake it.
            runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

            List<SalesReportDetail> salesReportDetailList = new ArrayList<>();
            String[] salesReportDetailArray = FormatHelper.splitLevel2InputString(data);
            for (String s : salesReportDetailArray) {
                // The highest index read is 17, so a row needs at least 18 values; a shorter one
                // throws out of the task before the UI post and leaves the previous list in place.
                String[] valueArray = FormatHelper.splitInputString(s);
                // Money columns go to formatCurrency as raw strings, so nothing is parsed or
                // summed here. The uuid is kept only so a tap can pass it on, since no row view
                // shows it.
                SalesReportDetail salesReportDetail = new SalesReportDetail(
                        valueArray[SalesReportDetailColumn.DATE.column],
                        valueArray[SalesReportDetailColumn.REFERENCE.column],
                        valueArray[SalesReportDetailColumn.CUSTOMER.column],
                        valueArray[SalesReportDetailColumn.BRANCH.column],
                        valueArray[SalesReportDetailColumn.TYPE.column],
                        valueArray[SalesReportDetailColumn.PAYMENT_TYPE.column],
                        valueArray[SalesReportDetailColumn.BANK.column],
                        valueArray[SalesReportDetailColumn.PAYMENT_NUMBER.column],
                        FormatHelper.formatCurrency(valueArray[SalesReportDetailColumn.TOTAL.column]),
                        FormatHelper.formatCurrency(valueArray[SalesReportDetailColumn.PAID.column]),
                        FormatHelper.formatCurrency(valueArray[SalesReportDetailColumn.BALANCE.column]),
                        FormatHelper.formatCurrency(valueArray[SalesReportDetailColumn.COST.column]),
                        FormatHelper.formatCurrency(valueArray[SalesReportDetailColumn.PROFIT.column]),
                        valueArray[SalesReportDetailColumn.UUID.column]
                );
                salesReportDetailList.add(salesReportDetail);
            }

            // The list swap and refresh happen together on the UI thread, so the recycler never
            // sees the new list before it is notified.
            runOnUiThread(() -> {
                mAdapter.setSalesReportDetails(salesReportDetailList);
                mAdapter.notifyDataSetChanged();

                mProgressBar.setVisibility(View.GONE);
            });
        });
        executor.shutdown();
    }

    /**
     * Plain immutable holder; unlike SalesReport it is not Parcelable.
     */
    private static class SalesReportDetail {
        private final String date;
        private final String reference;
        private final String customer;
        private final String branch;
        private final String type;
        private final String paymentType;
        private final String bank;
        private final String paymentNumber;
        private final String total;
        private final String paid;
        private final String balance;
        private final String cost;
        private final String profit;
        private final String uuid;

        private SalesReportDetail(String date, String refernece, String customer, String branch, String type, String paymentType, String bank, String paymentNumber, String total, String paid, String balance, String cost, String profit, String uuid) {
            this.date = date;
            this.reference = refernece;
            this.customer = customer;
            this.branch = branch;
            this.type = type;
            this.paymentType = paymentType;
            this.bank = bank;
            this.paymentNumber = paymentNumber;
            this.total = total;
            this.paid = paid;
            this.balance = balance;
            this.cost = cost;
            this.profit = profit;
            this.uuid = uuid;
        }

        String getDate() { return date; }
        String getReference() { return reference; }
        String getCustomer() { return customer; }
        String getBranch() { return branch; }
        String getType() { return type; }
        String getPaymentType() { return paymentType; }
        String getBank() { return bank; }
        String getPaymentNumber() { return paymentNumber; }
        String getTotal() { return total; }
        String getPaid() { return paid; }
        String getBalance() { return balance; }
        String getCost() { return cost; }
        String getProfit() { return profit; }
        String getUuid() { return uuid; }
    }

    // Column indexes of the fields in a server response row
    private enum SalesReportDetailColumn {
        /**
         * TOTAL, PAID and BALANCE sit at 4 to 6 while COST and PROFIT sit at 14 and 17, so these
         * indexes cannot be swapped with SalesReportColumn's.
         */
        DATE(2),
        REFERENCE(1),
        CUSTOMER(3),
        BRANCH(0),
        TYPE(7),
        PAYMENT_TYPE(9),
        BANK(12),
        PAYMENT_NUMBER(10),
        TOTAL(4),
        PAID(5),
        BALANCE(6),
        COST(14),
        PROFIT(17),
        UUID(8);

        final int column;
        SalesReportDetailColumn(int column) { this.column = column; }
    }

    static class SalesReportDetailAdapter extends RecyclerLockAdapter<SalesReportDetailAdapter.SalesReportDetailViewHolder> {
        private List<SalesReportDetail> salesReportDetails;
        /**
         * Null until onCreate sets it, and onClick checks for null before calling it.
         */
        private OnSalesReportDetailClickListener onSalesReportDetailClickListener;

        void setSalesReportDetails(List<SalesReportDetail> salesReportDetails) { this.salesReportDetails = salesReportDetails; }
        void setOnSalesReportDetailClickListener(OnSalesReportDetailClickListener onSalesReportDetailClickListener) { this.onSalesReportDetailClickListener = onSalesReportDetailClickListener; }

        interface OnSalesReportDetailClickListener {
            void onSalesReportDetailClick(SalesReportDetail salesReportDetail);
        }

        @NonNull
        @Override
        public SalesReportDetailViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_receivable_sales_report_detail_entry, viewGroup, false);
            // Every row view shares the adapter as its click listener, so onClick must work out
            // which row was tapped from the view itself.
            view.setOnClickListener(this);
            return new SalesReportDetailViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull SalesReportDetailViewHolder salesReportDetailViewHolder, int position) {
            salesReportDetailViewHolder.bindData(salesReportDetails.get(position));
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty, so the adapter can be attached before the first load
            // completes.
            return salesReportDetails == null ? 0 : salesReportDetails.size();
        }

        @Override
        public void onClick(View v) {
            // super.onClick runs first, so the isLocked check below sees whatever state that call
            // leaves.
            super.onClick(v);

            // A tap does nothing while the adapter is locked or no listener is set.
            if (onSalesReportDetailClickListener != null && !isLocked) {
                // Row views are direct children of the recycler view, so the parent cast holds and
                // the child's layout position indexes salesReportDetails.
                RecyclerView recyclerView = (RecyclerView) v.getParent();
                int position = recyclerView.getChildLayoutPosition(v);
                // NO_POSITION comes back when the view has no layout position, and such taps are
                // dropped.
                if (position != RecyclerView.NO_POSITION) {
                    SalesReportDetail salesReportDetail = salesReportDetails.get(position);
                    onSalesReportDetailClickListener.onSalesReportDetailClick(salesReportDetail);
                }
            }
        }

        static class SalesReportDetailViewHolder extends RecyclerView.ViewHolder {
            private final TextView textDate, textReference, textCustomer;
            private final TextView textBranch, textType, textPaymentType, textBank, textPaymentNumber;
            private final TextView textTotal, textPaid, textBalance, textCost, textProfit;

            /**
             * Child views are found once per holder, so bindData only sets text.
             */
            SalesReportDetailViewHolder(@NonNull View itemView) {
                super(itemView);
                textDate = itemView.findViewById(R.id.receivable_sales_report_detail_date);
                textReference = itemView.findViewById(R.id.receivable_sales_report_detail_reference);
                textCustomer = itemView.findViewById(R.id.receivable_sales_report_detail_customer);
                textBranch = itemView.findViewById(R.id.receivable_sales_report_detail_branch);
                textType = itemView.findViewById(R.id.receivable_sales_report_detail_type);
                textPaymentType = itemView.findViewById(R.id.receivable_sales_report_detail_payment_type);
                textBank = itemView.findViewById(R.id.receivable_sales_report_detail_bank);
                textPaymentNumber = itemView.findViewById(R.id.receivable_sales_report_detail_payment_number);
                textTotal = itemView.findViewById(R.id.receivable_sales_report_detail_total);
                textPaid = itemView.findViewById(R.id.receivable_sales_report_detail_paid);
                textBalance = itemView.findViewById(R.id.receivable_sales_report_detail_balance);
                textCost = itemView.findViewById(R.id.receivable_sales_report_detail_cost);
                textProfit = itemView.findViewById(R.id.receivable_sales_report_detail_profit);
            }

            private void bindData(@NonNull SalesReportDetail salesReportDetail) {
                textDate.setText(salesReportDetail.getDate());
                textReference.setText(salesReportDetail.getReference());
                textCustomer.setText(salesReportDetail.getCustomer());
                textBranch.setText(salesReportDetail.getBranch());
                textType.setText(salesReportDetail.getType());
                textPaymentType.setText(salesReportDetail.getPaymentType());
                textBank.setText(salesReportDetail.getBank());
                textPaymentNumber.setText(salesReportDetail.getPaymentNumber());
                textTotal.setText(salesReportDetail.getTotal());
                textPaid.setText(salesReportDetail.getPaid());
                textBalance.setText(salesReportDetail.getBalance());
                textCost.setText(salesReportDetail.getCost());
                textProfit.setText(salesReportDetail.getProfit());
            }
        }
    }
}
