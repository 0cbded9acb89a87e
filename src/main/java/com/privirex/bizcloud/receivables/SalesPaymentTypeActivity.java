/*
 * Shows one row per sales payment entry, followed by six summary rows with the totals for each
 * payment type. onCreate picks the server action for this table and creates the adapter once;
 * onResume attaches that adapter and a vertical layout manager to the inherited mRecyclerView.
 * executeTask takes a raw payload string, splits it into rows and columns on a background thread,
 * and builds the entry list and per-type totals. It then hands everything to the adapter on the UI
 * thread and refreshes the list. The adapter owns all display state: the entry list and the six
 * totals.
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SalesPaymentTypeActivity extends RecyclerActivity {
    /**
     * Created once in onCreate and never replaced; every executeTask run writes its results into
     * this same instance.
     */
    private SalesPaymentTypeAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_receivable_sales_payment_type);

        // Ties this screen to the sales payment type table; the value is kept in the inherited
        // field rather than used here.
        mTableServerAction = ServerActionHelper.ServerAction.RECEIVABLES_SALES_PAYMENT_TYPE;
        mAdapter = new SalesPaymentTypeAdapter();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The adapter and layout manager are attached only when missing. The adapter instance
        // from onCreate is kept, so data already set survives.
        if (mRecyclerView.getAdapter() != mAdapter) {
            mRecyclerView.setAdapter(mAdapter);
        }
        if (mRecyclerView.getLayoutManager() == null) {
            // LinearLayoutManager gives a single vertical column, so the total rows appear
            // directly under the last entry.
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        }
    }

    @Override
    protected void executeTask(String data) {
        // Each call builds its own single-thread executor, and its worker is a daemon thread, so a
        // pending parse never keeps the process alive on its own.
        ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });

        executor.execute(() -> {
            // Views may only be changed on the main thread, so the progress bar is shown through
            // runOnUiThread even though this code runs on the worker.
            runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

            // A fresh list is built on every call, so each run replaces the adapter's entries
            // instead of appending to them.
            List<SalesPaymentType> mSalesPaymentTypes = new ArrayList<>();

            // The payload is split twice: first into rows, then each row into columns read by the
            // indexes in SalesPaymentTypeColumn. BANK reads index 12, so each row needs at least
            // 13 columns. A shorter row throws ArrayIndexOutOfBoundsException, which ends the task
            // before the UI update, leaving the progress bar visible.
            String[] splitParts = FormatHelper.splitLevel2InputString(data);

            // Data Elements
            String mReferenceNumber;
            String mCompanyName;
            String mPaymentType;
            String mBank;
            String mPaymentNumber;
            String mTotal;

            float totalCashSales = 0f;
            float totalCreditSales = 0f;
            float totalChequeSales = 0f;
            float totalDebitCardSales = 0f;
            float totalOnlineTransferSales = 0f;
            float totalContraSales = 0f;

            // Intermediate Elements
            float currentTotal;

            for (String splitPart : splitParts) {
                String[] values = FormatHelper.splitInputString(splitPart);

                // Initialize the data elements
                mReferenceNumber = values[SalesPaymentTypeColumn.REFERENCE_NUMBER.column];
                mCompanyName = values[SalesPaymentTypeColumn.COMPANY_NAME.column];
                mPaymentType = values[SalesPaymentTypeColumn.PAYMENT_TYPE.column];
                mBank = values[SalesPaymentTypeColumn.BANK.column];
                mPaymentNumber = values[SalesPaymentTypeColumn.PAYMENT_NUMBER.column];
                // The displayed total is the formatted string, while the sum below parses the raw
                // column again, so formatting never affects the arithmetic.
                mTotal = FormatHelper.formatCurrency(values[SalesPaymentTypeColumn.TOTAL.column]);

                mSalesPaymentTypes.add(
                        new SalesPaymentType(
                                mReferenceNumber,
                                mCompanyName,
                                mPaymentType,
                                mBank,
                                mPaymentNumber,
                                mTotal
                        )
                );

                // Float.parseFloat throws NumberFormatException on a non-numeric total, which also
                // stops the whole run. Float sums can drift in the last cents over many rows.
                currentTotal = Float.parseFloat(values[SalesPaymentTypeColumn.TOTAL.column]);

                // String switch matching is exact and case-sensitive. A row whose type is none of
                // these six labels, for example "cash", is still listed as an entry but added to
                // no total. Example: rows Cash 100.50 and Cash 20 leave totalCashSales at 120.5.
                switch (values[SalesPaymentTypeColumn.PAYMENT_TYPE.column]) {
                    case "Cash":
                        totalCashSales += currentTotal;
                        break;
                    case "Credit":
                        totalCreditSales += currentTotal;
                        break;
                    case "Cheque":
                        totalChequeSales += currentTotal;
                        break;
                    case "Debit Card":
                        totalDebitCardSales += currentTotal;
                        break;
                    case "Online Transfer":
                        totalOnlineTransferSales += currentTotal;
                        break;
                    case "Contra":
                        totalContraSales += currentTotal;
                        break;
                }
            }

            // Value for summation used in lambda expression should be declared as final
            final float finalTotalCashSales = totalCashSales;
            final float finalTotalCreditSales = totalCreditSales;
            final float finalTotalChequeSales = totalChequeSales;
            final float finalTotalDebitCardSales = totalDebitCardSales;
            final float finalTotalOnlineTransferSales = totalOnlineTransferSales;
            final float finalTotalContraSales = totalContraSales;

            // All setters run together in one UI-thread step, followed by a single
            // notifyDataSetChanged. The list is never drawn with new entries and old totals mixed.
            runOnUiThread(() -> {
                mAdapter.setSalesPaymentTypes(mSalesPaymentTypes);
                mAdapter.setTotalCashSales(finalTotalCashSales);
                mAdapter.setTotalCreditSales(finalTotalCreditSales);
                mAdapter.setTotalChequeSales(finalTotalChequeSales);
                mAdapter.setTotalDebitCardSales(finalTotalDebitCardSales);
                mAdapter.setTotalOnlineTransferSales(finalTotalOnlineTransferSales);
                mAdapter.setTotalContraSales(finalTotalContraSales);
                mAdapter.notifyDataSetChanged();
                mProgressBar.setVisibility(View.GONE);
            });
        });
        // shutdown only stops new submissions; the task already queued still runs to the end,
        // after which the worker thread exits.
        executor.shutdown();
    }

    /**
     * Positions 0 to n-1 are entries and positions n to n+5 are the six totals, where n is the
     * entry count.
     */
    static class SalesPaymentTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Stays null until the first setSalesPaymentTypes call; getEntryCount treats null as zero,
         * so before data arrives the list shows only the six totals at 0.
         */
        private List<SalesPaymentType> salesPaymentTypes;
        private float totalCashSales = 0f;
        private float totalCreditSales = 0f;
        private float totalChequeSales = 0f;
        private float totalDebitCardSales = 0f;
        private float totalOnlineTransferSales = 0f;
        private float totalContraSales = 0f;

        /**
         * Stores the caller's list as given; nothing is redrawn until the caller calls
         * notifyDataSetChanged.
         */
        void setSalesPaymentTypes(List<SalesPaymentType> salesPaymentTypes) {
            this.salesPaymentTypes = salesPaymentTypes;
        }

        void setTotalCashSales(float totalCashSales) {
            this.totalCashSales = totalCashSales;
        }

        void setTotalCreditSales(float totalCreditSales) {
            this.totalCreditSales = totalCreditSales;
        }

        void setTotalChequeSales(float totalChequeSales) {
            this.totalChequeSales = totalChequeSales;
        }

        void setTotalDebitCardSales(float totalDebitCardSales) {
            this.totalDebitCardSales = totalDebitCardSales;
        }

        void setTotalOnlineTransferSales(float totalOnlineTransferSales) {
            this.totalOnlineTransferSales = totalOnlineTransferSales;
        }

        void setTotalContraSales(float totalContraSales) {
            this.totalContraSales = totalContraSales;
        }

        /**
         * Type 0 marks an entry and type 1 a total row. Example: with 3 entries, positions 0–2
         * return 0 and positions 3–8 return 1.
         */
        @Override
        public int getItemViewType(int position) {
            if (position < getEntryCount())
                return 0;
            return 1;
        }

        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            switch (viewType) {
                case 0: {
                    View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_receivable_sales_payment_type_entry, viewGroup, false);
                    return new SalesPaymentTypeViewHolder(view);
                }
                case 1: {
                    View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_receivable_sales_payment_type_total, viewGroup, false);
                    return new TotalViewHolder(view);
                }
                // getItemViewType returns only 0 or 1, so this branch is not reached by this
                // adapter; it falls back to the entry layout.
                default: {
                    View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_receivable_sales_payment_type_entry, viewGroup, false);
                    return new SalesPaymentTypeViewHolder(view);
                }
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            // The holder's own view type is checked, not the position, so each cast below matches
            // the holder that onCreateViewHolder built.
            switch (viewHolder.getItemViewType()) {
                case 0: {
                    ((SalesPaymentTypeViewHolder) viewHolder).bindData(salesPaymentTypes.get(position));
                    break;
                }
                case 1: {
                    // The offset from the first total row picks which total is bound. Example:
                    // with 3 entries, position 5 gives offset 2, the cheque total. The order here
                    // must match the six rows counted in getItemCount.
                    switch (position - getEntryCount()) {
                        case 0:
                            ((TotalViewHolder) viewHolder).bindData("Total Cash Sales", FormatHelper.formatCurrency(totalCashSales));
                            break;
                        case 1:
                            ((TotalViewHolder) viewHolder).bindData("Total Credit Sales", FormatHelper.formatCurrency(totalCreditSales));
                            break;
                        case 2:
                            ((TotalViewHolder) viewHolder).bindData("Total Cheque Sales", FormatHelper.formatCurrency(totalChequeSales));
                            break;
                        case 3:
                            ((TotalViewHolder) viewHolder).bindData("Total Debit Card Sales", FormatHelper.formatCurrency(totalDebitCardSales));
                            break;
                        case 4:
                            ((TotalViewHolder) viewHolder).bindData("Total Online Transfer Sales", FormatHelper.formatCurrency(totalOnlineTransferSales));
                            break;
                        case 5:
                            ((TotalViewHolder) viewHolder).bindData("Total Contra Sales", FormatHelper.formatCurrency(totalContraSales));
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // Entries followed by the six total rows
            return getEntryCount() + 6;
        }

        /**
         * Guards against the null list, so the count and view-type logic work before any data is
         * set.
         */
        private int getEntryCount() {
            return salesPaymentTypes == null ? 0 : salesPaymentTypes.size();
        }

        /**
         * Shows one label and value pair; the adapter supplies both, so one layout serves all six
         * totals.
         */
        static class TotalViewHolder extends RecyclerView.ViewHolder {
            private final TextView textLabel;
            private final TextView textTotal;

            TotalViewHolder(View itemView) {
                super(itemView);

                textLabel = itemView.findViewById(R.id.receivable_sales_payment_type_total_label);
                textTotal = itemView.findViewById(R.id.receivable_sales_payment_type_total_total);
            }

            private void bindData(String totalLabel, String totalValue) {
                textLabel.setText(totalLabel);
                textTotal.setText(totalValue);
            }
        }

        /**
         * The payment number held by SalesPaymentType has no view here, so it is parsed but never
         * displayed.
         */
        static class SalesPaymentTypeViewHolder extends RecyclerView.ViewHolder {
            private final TextView textReferenceNumber;
            private final TextView textCompanyName;
            private final TextView textPaymentType;
            private final TextView textBank;
            private final TextView textTotal;

            SalesPaymentTypeViewHolder(View itemView) {
                super(itemView);

                textReferenceNumber = itemView.findViewById(R.id.receivable_sales_payment_type_reference_number);
                textCompanyName = itemView.findViewById(R.id.receivable_sales_payment_type_company_name);
                textPaymentType = itemView.findViewById(R.id.receivable_sales_payment_type_payment_type);
                textBank = itemView.findViewById(R.id.receivable_sales_payment_type_bank);
                textTotal = itemView.findViewById(R.id.receivable_sales_payment_type_total);
            }

            private void bindData(SalesPaymentType salesPaymentType) {
                textReferenceNumber.setText(salesPaymentType.getReferenceNumber());
                textCompanyName.setText(salesPaymentType.getCompanyName());
                textPaymentType.setText(salesPaymentType.getPaymentType());
                textBank.setText(salesPaymentType.getBank());
                textTotal.setText(salesPaymentType.getTotal());
            }
        }
    }

    /**
     * Maps each field to its column index within a split row. The indexes are not in column order,
     * and the highest one, 12, sets the minimum row width.
     */
    private enum SalesPaymentTypeColumn {
        REFERENCE_NUMBER(1),
        COMPANY_NAME(3),
        PAYMENT_TYPE(9),
        BANK(12),
        PAYMENT_NUMBER(10),
        TOTAL(4);

        final int column;

        SalesPaymentTypeColumn(int column) {
            this.column = column;
        }
    }

    /**
     * Holds one entry as strings only. The total is kept already formatted for display, so it
     * cannot be summed again from here.
     */
    private static class SalesPaymentType extends BaseParcelable {
        private final String referenceNumber;
        private final String companyName;
        private final String paymentType;
        private final String bank;
        private final String paymentNumber;
        private final String total;

        private SalesPaymentType(String referenceNumber, String companyName, String paymentType, String bank, String paymentNumber, String total) {
            this.referenceNumber = referenceNumber;
            this.companyName = companyName;
            this.paymentType = paymentType;
            this.bank = bank;
            this.paymentNumber = paymentNumber;
            this.total = total;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; changing the order in only
         * one of the two would shift every value into the wrong field.
         */
        private SalesPaymentType(Parcel in) {
            this.referenceNumber = in.readString();
            this.companyName = in.readString();
            this.paymentType = in.readString();
            this.bank = in.readString();
            this.paymentNumber = in.readString();
            this.total = in.readString();
        }

        String getReferenceNumber() {
            return referenceNumber;
        }

        String getCompanyName() {
            return companyName;
        }

        String getPaymentType() {
            return paymentType;
        }

        String getBank() {
            return bank;
        }

        String getTotal() {
            return total;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(referenceNumber);
            dest.writeString(companyName);
            dest.writeString(paymentType);
            dest.writeString(bank);
            dest.writeString(paymentNumber);
            dest.writeString(total);
        }

        /**
         * Parcelable needs this static CREATOR to rebuild instances and arrays from a Parcel.
         */
        public static final Parcelable.Creator<SalesPaymentType> CREATOR = new Parcelable.Creator<SalesPaymentType>() {
            @Override
            public SalesPaymentType createFromParcel(Parcel source) {
                return new SalesPaymentType(source);
            }

            @Override
            public SalesPaymentType[] newArray(int size) {
                return new SalesPaymentType[size];
            }
        };
    }
}
