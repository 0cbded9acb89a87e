/*
 * Shows a receivables sales report as a scrolling list with grand totals below it. executeTask
 * takes the delimited response string and works on a one-off background thread. There it splits
 * the string into rows and columns, turns each row into a SalesReport whose money fields are
 * already formatted, and sums five money columns as it goes. It then posts one block to the UI
 * thread, which hands the list to SalesReportAdapter, refreshes it and writes the five totals into
 * their TextViews. onCreate must run before executeTask because it creates the adapter that the
 * posted block fills, and onResume attaches that adapter to the inherited recycler view.
 */
package com.privirex.bizcloud.receivables;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.RecyclerActivity;
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.privirex.bizcloud.parcelable.BaseParcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * mRecyclerView, mProgressBar and mTableServerAction are inherited, not declared here; this class
 * only assigns or uses them.
 */
public class SalesReportActivity extends RecyclerActivity {
    /**
     * Created once in onCreate and kept for the activity's life, so the adapter filled by
     * executeTask and the one attached in onResume are the same object.
     */
    private SalesReportAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sales_report);

        // Assigned here but never read in this class; it is left for inherited code.
        mTableServerAction = ServerActionHelper.ServerAction.RECEIVABLES_SALES_REPORT;
        mAdapter = new SalesReportAdapter();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Attached only when missing, so the recycler view is always bound to the same adapter
        // instance and keeps its layout manager and scroll position.
        if (mRecyclerView.getAdapter() != mAdapter) {
            mRecyclerView.setAdapter(mAdapter);
        }
        if (mRecyclerView.getLayoutManager() == null) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        }
    }

    @Override
    protected void executeTask(final String data) {
        // A fresh single-thread executor is made for each call, and the daemon flag keeps its
        // worker thread from holding the JVM open.
        ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                thread.setDaemon(true);
                return thread;
            }
        });

        executor.execute(() -> {
            // Posted from the worker thread, and the main thread runs posts in order, so this
            // VISIBLE is applied before the GONE posted at the end of the task.
            runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

            List<SalesReport> salesReportList = new ArrayList<>();
            // Running sums of the five money columns over all rows; they start at zero, so if the
            // split yields no rows every total shows formatCurrency(0).
            float totalTotalFloat = 0f, paidTotalFloat = 0f, balanceTotalFloat = 0f, costTotalFloat = 0f, profitTotalFloat = 0f;
            // The outer split gives one string per row, and splitInputString then splits each row
            // into its column values, indexed by SalesReportColumn.
            String[] salesReportArray = FormatHelper.splitLevel2InputString(data);

            for (String s : salesReportArray) {
                String[] valueArray = FormatHelper.splitInputString(s);
                // Each money value is parsed to a float once and used twice, formatted for its row
                // and added to the totals. A value Float.parseFloat cannot read, or a row shorter
                // than the highest index used, throws out of the task before the UI block is
                // posted, so neither the list nor the totals change.
                float totalFloat = Float.parseFloat(valueArray[SalesReportColumn.TOTAL.getColumn()]);
                // Only the paid column has its commas stripped before parsing, so a value such as
                // 1,250.50 parses as 1250.5.
                float paidFloat = Float.parseFloat(valueArray[SalesReportColumn.PAID.getColumn()].replaceAll(",", ""));
                float balanceFloat = Float.parseFloat(valueArray[SalesReportColumn.BALANCE.getColumn()]);
                float costFloat = Float.parseFloat(valueArray[SalesReportColumn.COST.getColumn()]);
                float profitFloat = Float.parseFloat(valueArray[SalesReportColumn.PROFIT.getColumn()]);
                SalesReport salesReport = new SalesReport(
                        valueArray[SalesReportColumn.DATE.getColumn()],
                        valueArray[SalesReportColumn.REFERENCE.getColumn()],
                        valueArray[SalesReportColumn.SALES_PERSON.getColumn()],
                        valueArray[SalesReportColumn.AGENT.getColumn()],
                        valueArray[SalesReportColumn.CUSTOMER.getColumn()],
                        valueArray[SalesReportColumn.BRANCH.getColumn()],
                        valueArray[SalesReportColumn.TYPE.getColumn()],
                        valueArray[SalesReportColumn.PAYMENT_TYPE.getColumn()],
                        valueArray[SalesReportColumn.BANK.getColumn()],
                        valueArray[SalesReportColumn.PAYMENT_NUMBER.getColumn()],

                        FormatHelper.formatCurrency(totalFloat),
                        FormatHelper.formatCurrency(paidFloat),
                        FormatHelper.formatCurrency(balanceFloat),
                        FormatHelper.formatCurrency(costFloat),
                        FormatHelper.formatCurrency(profitFloat)
                );

                // Example: rows with totals 100 and 250.5 leave totalTotalFloat at 350.5, which
                // the totals row later shows after formatCurrency.
                totalTotalFloat += totalFloat;
                paidTotalFloat += paidFloat;
                balanceTotalFloat += balanceFloat;
                costTotalFloat += costFloat;
                profitTotalFloat += profitFloat;
                salesReportList.add(salesReport);
            }

            // These final copies are needed because the accumulators are reassigned in the loop,
            // and a lambda can only capture effectively final locals.
            final float finalTotalTotalFloat = totalTotalFloat;
            final float finalPaidTotalFloat = paidTotalFloat;
            final float finalBalanceTotalFloat = balanceTotalFloat;
            final float finalCostTotalFloat = costTotalFloat;
            final float finalProfitTotalFloat = profitTotalFloat;

            // All view work happens in this one block on the UI thread; the worker does not touch
            // the list again after this hand-off, so the adapter is its only user.
            runOnUiThread(() -> {
                mAdapter.setSalesReports(salesReportList);
                // Whole-list refresh, because the previous list is replaced, not edited.
                mAdapter.notifyDataSetChanged();

                // The totals views belong to the activity layout, not the row layout, and are
                // looked up again on each load.
                TextView textView = findViewById(R.id.sales_report_total_total);
                textView.setText(FormatHelper.formatCurrency(finalTotalTotalFloat));
                textView = findViewById(R.id.sales_report_paid_total);
                textView.setText(FormatHelper.formatCurrency(finalPaidTotalFloat));
                textView = findViewById(R.id.sales_report_balance_total);
                textView.setText(FormatHelper.formatCurrency(finalBalanceTotalFloat));
                textView = findViewById(R.id.sales_report_cost_total);
                textView.setText(FormatHelper.formatCurrency(finalCostTotalFloat));
                textView = findViewById(R.id.sales_report_profit_total);
                textView.setText(FormatHelper.formatCurrency(finalProfitTotalFloat));

                mProgressBar.setVisibility(View.GONE);
            });
        });
        // shutdown does not wait; it lets the one queued task finish and then lets the worker
        // thread end, so each call leaves no idle thread behind.
        executor.shutdown();
    }

    // Column indexes of the fields in a server response row
    private enum SalesReportColumn {
        /**
         * Constant order does not follow column order (TYPE reads column 0 and DATE column 7), so
         * a new field takes its index from the server row, not from its place here.
         */
        DATE(7),
        REFERENCE(2),
        SALES_PERSON(14),
        AGENT(19),
        CUSTOMER(9),
        BRANCH(20),
        TYPE(0),
        PAYMENT_TYPE(12),
        BANK(12),
        PAYMENT_NUMBER(10),
        TOTAL(3),
        PAID(15),
        BALANCE(16),
        COST(17),
        PROFIT(18);

        private final int column;
        SalesReportColumn(int column) { this.column = column; }
        int getColumn() { return column; }
    }

    /**
     * One display row with every money value already a formatted string; nothing here recomputes
     * from numbers.
     */
    private static class SalesReport extends BaseParcelable {
        private final String date;
        private final String reference;
        private final String salesPerson;
        private final String agent;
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

        /**
         * Argument order matches the SalesReportColumn values passed in executeTask; all fifteen
         * are strings, so swapping two still compiles but shows values under the wrong headings.
         */
        SalesReport(String date, String reference, String salesPerson, String agent, String customer, String branch, String type, String paymentType, String bank, String paymentNumber, String total, String paid, String balance, String cost, String profit) {
            this.date = date;
            this.reference = reference;
            this.salesPerson = salesPerson;
            this.agent = agent;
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
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; Parcel strings carry no
         * names, so changing one order without the other shifts every later field.
         */
        SalesReport(Parcel parcel) {
            this.date = parcel.readString();
            this.reference = parcel.readString();
            this.salesPerson = parcel.readString();
            this.agent = parcel.readString();
            this.customer = parcel.readString();
            this.branch = parcel.readString();
            this.type = parcel.readString();
            this.paymentType = parcel.readString();
            this.bank = parcel.readString();
            this.paymentNumber = parcel.readString();
            this.total = parcel.readString();
            this.paid = parcel.readString();
            this.balance = parcel.readString();
            this.cost = parcel.readString();
            this.profit = parcel.readString();
        }

        String getDate() { return date; }
        String getReference() { return reference; }
        String getSalesPerson() { return salesPerson; }
        String getAgent() { return agent; }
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

        @Override
        public int describeContents() {
            // No file descriptors are written, so no special contents are reported.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.date);
            dest.writeString(this.reference);
            dest.writeString(this.salesPerson);
            dest.writeString(this.agent);
            dest.writeString(this.customer);
            dest.writeString(this.branch);
            dest.writeString(this.type);
            dest.writeString(this.paymentType);
            dest.writeString(this.bank);
            dest.writeString(this.paymentNumber);
            dest.writeString(this.total);
            dest.writeString(this.paid);
            dest.writeString(this.balance);
            dest.writeString(this.cost);
            dest.writeString(this.profit);
        }

        /**
         * Parcelable creator that rebuilds instances through the Parcel constructor.
         */
        public static final Parcelable.Creator<SalesReport> CREATOR = new Parcelable.Creator<SalesReport>() {
            @Override
            public SalesReport createFromParcel(Parcel source) {
                return new SalesReport(source);
            }

            @Override
            public SalesReport[] newArray(int size) {
                return new SalesReport[size];
            }
        };
    }

    static class SalesReportAdapter extends RecyclerView.Adapter<SalesReportAdapter.SalesReportViewHolder> {
        /**
         * Null until the first setSalesReports call; getItemCount treats that as an empty list, so
         * the adapter can be attached in onResume before any data arrives.
         */
        private List<SalesReport> salesReports;
        void setSalesReports(List<SalesReport> salesReports) { this.salesReports = salesReports; }

        @NonNull
        @Override
        public SalesReportViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_sales_report_entry, viewGroup, false);
            return new SalesReportViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull SalesReportViewHolder salesReportViewHolder, int position) {
            // Passes the adapter position so the row can show its number.
            salesReportViewHolder.bindData(salesReports.get(position), position);
        }

        @Override
        public int getItemCount() {
            return salesReports == null ? 0 : salesReports.size();
        }

        static class SalesReportViewHolder extends RecyclerView.ViewHolder {
            /**
             * Every child view is looked up once per holder in the constructor, so bindData only
             * sets text.
             */
            private final TextView textIndex, textDate, textReference, textSalesPerson, textAgent;
            private final TextView textCustomer, textBranch, textType, textPaymentType, textBank, textPaymentNumber;
            private final TextView textTotal, textPaid, textBalance, textCost, textProfit;

            SalesReportViewHolder(@NonNull View itemView) {
                super(itemView);
                textIndex = itemView.findViewById(R.id.index);
                textDate = itemView.findViewById(R.id.sales_report_date);
                textReference = itemView.findViewById(R.id.sales_report_reference);
                textSalesPerson = itemView.findViewById(R.id.sales_report_sales_person);
                textAgent = itemView.findViewById(R.id.sales_report_agent);
                textCustomer = itemView.findViewById(R.id.sales_report_customer);
                textBranch = itemView.findViewById(R.id.sales_report_branch);
                textType = itemView.findViewById(R.id.sales_report_type);
                textPaymentType = itemView.findViewById(R.id.sales_report_payment_type);
                textBank = itemView.findViewById(R.id.sales_report_bank);
                textPaymentNumber = itemView.findViewById(R.id.sales_report_payment_number);
                textTotal = itemView.findViewById(R.id.sales_report_total);
                textPaid = itemView.findViewById(R.id.sales_report_paid);
                textBalance = itemView.findViewById(R.id.sales_report_balance);
                textCost = itemView.findViewById(R.id.sales_report_cost);
                textProfit = itemView.findViewById(R.id.sales_report_profit);
            }

            private void bindData(@NonNull SalesReport salesReport, final int position) {
                // Shows a 1-based row number, so position 0 displays as 1.
                textIndex.setText(String.format(Locale.US, "%s", position + 1));
                textDate.setText(salesReport.getDate());
                textReference.setText(salesReport.getReference());
                textSalesPerson.setText(salesReport.getSalesPerson());
                textAgent.setText(salesReport.getAgent());
                textCustomer.setText(salesReport.getCustomer());
                textBranch.setText(salesReport.getBranch());
                textType.setText(salesReport.getType());
                textPaymentType.setText(salesReport.getPaymentType());
                textBank.setText(salesReport.getBank());
                textPaymentNumber.setText(salesReport.getPaymentNumber());
                textTotal.setText(salesReport.getTotal());
                textPaid.setText(salesReport.getPaid());
                textBalance.setText(salesReport.getBalance());
                textCost.setText(salesReport.getCost());
                textProfit.setText(salesReport.getProfit());
            }
        }
    }
}
