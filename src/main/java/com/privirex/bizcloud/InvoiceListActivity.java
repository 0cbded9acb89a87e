/*
 * Lists receivable invoices in a RecyclerView. executeTask takes a reply string, splits it into
 * records and fields on a daemon background thread, and builds Invoice objects by reading fields
 * at the positions in InvoiceColumn. The finished list is handed to InvoiceAdapter on the UI
 * thread, followed by a full redraw. Invoice builds its combined customer, entry and status text
 * when it is created, so binding a row only copies strings into text views. onResume attaches the
 * adapter created in onCreate to the recycler view provided by RecyclerActivity.
 */
package com.privirex.bizcloud;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.RecyclerActivity;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InvoiceListActivity extends RecyclerActivity {

    /**
     * Created once per activity instance so the loaded invoices stay with it across resumes.
     */
    private InvoiceAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receivable_inv_invoice_list);

        // RECEIVABLES_INVOICE_LIST is the server action for this screen's table.
        mTableServerAction = ServerActionHelper.ServerAction.RECEIVABLES_INVOICE_LIST;
        mAdapter = new InvoiceAdapter();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The adapter is created once in onCreate and attached here only when missing, so the
        // loaded list survives.
        if (mRecyclerView.getAdapter() != mAdapter) {
            mRecyclerView.setAdapter(mAdapter);
        }
        if (mRecyclerView.getLayoutManager() == null) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        }
    }

    @Override
    protected void executeTask(String returnString) {
        // The single worker thread is a daemon and does not keep the process alive; each call
        // creates its own executor.
        final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });

        executor.execute(() -> {
            // Views are only changed on the UI thread, so even showing the progress bar is posted
            // back.
            runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
            // The list is built completely off the UI thread and handed over whole, so the adapter
            // never sees a partly filled list.
            List<Invoice> invoiceList = new ArrayList<>();
            final String[] invoiceArray =
                    FormatHelper.splitLevel2InputString(returnString);

            for (String invoice : invoiceArray) {
                // Each record is split into fields read by position; a record with fewer than 59
                // fields (the highest index is REFERENCED_BY at 58) throws
                // ArrayIndexOutOfBoundsException and no list update follows.
                final String[] valueArray = FormatHelper.splitInputString(invoice);
                // Customer name and account number, and entry name and branch, are passed
                // separately and merged by the constructor; total, paid and balance go through
                // FormatHelper.formatCurrency first.
                final Invoice value = new Invoice(
                        valueArray[InvoiceColumn.INVOICE_NUMBER.column],
                        valueArray[InvoiceColumn.DATE.column],
                        valueArray[InvoiceColumn.CUSTOMER_NAME.column],
                        valueArray[InvoiceColumn.CUSTOMER_ACCOUNT_NUMBER.column],
                        valueArray[InvoiceColumn.ENTRY_NAME.column],
                        valueArray[InvoiceColumn.ENTRY_BRANCH.column],
                        valueArray[InvoiceColumn.SALES.column],
                        valueArray[InvoiceColumn.PURCHASE_ORDER.column],
                        valueArray[InvoiceColumn.REFERENCED_BY.column],
                        valueArray[InvoiceColumn.CASE.column],
                        valueArray[InvoiceColumn.REMARK.column],
                        valueArray[InvoiceColumn.CURRENCY.column],
                        FormatHelper.formatCurrency(valueArray[InvoiceColumn.TOTAL.column]),
                        FormatHelper.formatCurrency(valueArray[InvoiceColumn.PAID.column]),
                        FormatHelper.formatCurrency(valueArray[InvoiceColumn.BALANCE.column]),
                        valueArray[InvoiceColumn.STATUS.column]
                );
                invoiceList.add(value);
            }

            runOnUiThread(() -> {
                // The list is replaced rather than appended to, and notifyDataSetChanged redraws
                // every row because no per-item change is known.
                mAdapter.setInvoices(invoiceList);
                mAdapter.notifyDataSetChanged();
                mProgressBar.setVisibility(View.GONE);
            });
        });
        // shutdown lets the worker thread end once this one task is done. Each call gets its own
        // executor, so if two replies overlap, the task that finishes last sets the list.
        executor.shutdown();
    }


    /**
     * Shows one row per Invoice, using the list reference set by setInvoices; it does not copy the
     * list.
     */
    static class InvoiceAdapter extends RecyclerView.Adapter<InvoiceAdapter.InvoiceViewHolder> {

        /**
         * Null until the first reply has been parsed; getItemCount reports 0 for that case.
         */
        private List<Invoice> invoices;

        void setInvoices(List<Invoice> invoices) {
            this.invoices = invoices;
        }

        @NonNull
        @Override
        public InvoiceViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            // attachToRoot is false because RecyclerView adds the row view itself.
            final View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.activity_invoice_list_entry, viewGroup, false);
            return new InvoiceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull InvoiceViewHolder invoiceViewHolder, int i) {
            invoiceViewHolder.bindData(invoices.get(i), i);
        }

        @Override
        public int getItemCount() {
            return invoices == null ? 0 : invoices.size();
        }

        /**
         * Looks up the thirteen text views once per row view so that rebinding on scroll only sets
         * text.
         */
        static class InvoiceViewHolder extends RecyclerView.ViewHolder {

            private final TextView textInvoiceNumber;
            private final TextView textDate;
            private final TextView textCustomer;
            private final TextView textEntry;
            private final TextView textSales;
            private final TextView textPurchaseOrder;
            private final TextView textReferenceBy;
            private final TextView textCase;
            private final TextView textRemark;
            private final TextView textTotal;
            private final TextView textPaid;
            private final TextView textBalance;
            private final TextView textStatus;

            InvoiceViewHolder(@NonNull View itemView) {
                super(itemView);
                textInvoiceNumber = itemView.findViewById(R.id.receivable_invoice_list_invoice_number);
                textDate = itemView.findViewById(R.id.receivable_invoice_list_date);
                textCustomer = itemView.findViewById(R.id.receivable_invoice_list_customer);
                textEntry = itemView.findViewById(R.id.receivable_invoice_list_entry);
                textSales = itemView.findViewById(R.id.receivable_invoice_list_sales);
                textPurchaseOrder = itemView.findViewById(R.id.receivable_invoice_list_purchase_order);
                textReferenceBy = itemView.findViewById(R.id.receivable_invoice_list_reference_by);
                textCase = itemView.findViewById(R.id.receivable_invoice_list_case);
                textRemark = itemView.findViewById(R.id.receivable_invoice_list_remark);
                textTotal = itemView.findViewById(R.id.receivable_invoice_list_total);
                textPaid = itemView.findViewById(R.id.receivable_invoice_list_paid);
                textBalance = itemView.findViewById(R.id.receivable_invoice_list_balance);
                textStatus = itemView.findViewById(R.id.receivable_invoice_list_status);
            }

            /**
             * Total, paid and balance are shown with the currency in front, e.g. currency "EUR"
             * and total "150.00" give "EUR 150.00". The other fields are shown as stored.
             */
            private void bindData(Invoice invoice, int position) {
                textInvoiceNumber.setText(invoice.getInvoiceNumber());
                textDate.setText(invoice.getDate());
                textCustomer.setText(invoice.getCustomer());
                textEntry.setText(invoice.getEntry());
                textSales.setText(invoice.getSales());
                textPurchaseOrder.setText(invoice.getPurchaseOrder());
                textReferenceBy.setText(invoice.getReferencedBy());
                textCase.setText(invoice.getCaseColumn());
                textRemark.setText(invoice.getRemark());
                textTotal.setText(String.format("%s %s", invoice.getCurrency(), invoice.getTotal()));
                textPaid.setText(String.format("%s %s", invoice.getCurrency(), invoice.getPaid()));
                textBalance.setText(String.format("%s %s", invoice.getCurrency(), invoice.getBalance()));
                textStatus.setText(invoice.getStatus());
            }
        }
    }

    /**
     * Holds one invoice as strings ready for display. All values are final and set in the
     * constructor.
     */
    private static class Invoice {

        private final String invoiceNumber;
        private final String date;
        private final String customer;
        private final String entry;
        private final String sales;
        private final String purchaseOrder;
        private final String referencedBy;
        private final String caseColumn;
        private final String remark;
        private final String currency;
        private final String total;
        private final String paid;
        private final String balance;
        private final String status;

        /**
         * Takes sixteen raw fields and keeps fourteen, because customer name and account number,
         * and entry name and branch, are merged into single values.
         */
        Invoice(String invoiceNumber,
                        String date,
                        String customerName,
                        String customerAccountNumber,
                        String entryName,
                        String entryBranch,
                        String sales,
                        String purchaseOrder,
                        String referencedBy,
                        String caseColumn,
                        String remark,
                        String currency,
                        String total,
                        String paid,
                        String balance,
                        String status) {
            this.invoiceNumber = invoiceNumber;
            this.date = date;
            // %n inserts the platform line separator, so name "A" with account "42" is shown on
            // two lines as "A" and "Acc No : 42".
            this.customer = String.format("%s%nAcc No : %s", customerName, customerAccountNumber);
            // The entry name and branch are likewise shown on two lines.
            this.entry = String.format("%s%n%s", entryName, entryBranch);
            this.sales = sales;
            this.purchaseOrder = purchaseOrder;
            this.referencedBy = referencedBy;
            this.caseColumn = caseColumn;
            this.remark = remark;
            this.currency = currency;
            this.total = total;
            this.paid = paid;
            this.balance = balance;
            // The status value is shown with a "Due : " prefix, e.g. "5" becomes "Due : 5".
            this.status = String.format("Due : %s", status);
        }

        String getInvoiceNumber() {
            return invoiceNumber;
        }

        String getDate() {
            return date;
        }

        String getCustomer() {
            return customer;
        }

        String getEntry() {
            return entry;
        }

        String getSales() {
            return sales;
        }

        String getPurchaseOrder() {
            return purchaseOrder;
        }

        String getReferencedBy() {
            return referencedBy;
        }

        String getCaseColumn() {
            return caseColumn;
        }

        String getRemark() {
            return remark;
        }

        String getCurrency() {
            return currency;
        }

        String getTotal() {
            return total;
        }

        String getPaid() {
            return paid;
        }

        String getBalance() {
            return balance;
        }

        String getStatus() {
            return status;
        }
    }

    /**
     * Maps each invoice value to its field position in a split record. The positions are not
     * contiguous and the constant order follows the constructor arguments, not the record layout.
     */
    private enum InvoiceColumn {
        INVOICE_NUMBER(21),
        DATE(17),
        CUSTOMER_NAME(1),
        CUSTOMER_ACCOUNT_NUMBER(7),
        ENTRY_NAME(45),
        ENTRY_BRANCH(5),
        SALES(2),
        PURCHASE_ORDER(28),
        REFERENCED_BY(58),
        CASE(10),
        REMARK(37),
        CURRENCY(4),
        TOTAL(34),
        PAID(33),
        BALANCE(6),
        STATUS(35);

        final int column;
        InvoiceColumn(int column) {
            this.column = column;
        }
    }
}
