/*
 * Shows a customer sales report as a scrolling list. The overridden executeTask receives one
 * server response string, and a short-lived background thread splits it into records and fields.
 * It picks six columns by fixed index and hands the finished list to the adapter on the UI thread.
 * mProgressBar is shown when parsing starts and hidden once the rows are published. The adapter
 * keeps whatever list it was last given and binds each CustomerSalesReport into one inflated row
 * view.
 */
package com.privirex.bizcloud.receivables;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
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
import com.privirex.bizcloud.parcelable.BaseParcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CustomerSalesReportActivity extends RecyclerActivity {

    /**
     * Created once in onCreate and kept for the activity's lifetime, so each new response replaces
     * the adapter's list rather than the adapter itself.
     */
    private CustomerSalesReportAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receivable_customer_sales_report);
        mTableServerAction = ServerActionHelper.ServerAction.RECEIVABLES_CUSTOMER_SALES_REPORT;
        // The adapter starts with no list, so getItemCount reports 0 until the first response has
        // been parsed.
        mAdapter = new CustomerSalesReportAdapter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both checks leave an adapter and layout manager that are already attached in place, so
        // repeated resumes neither swap the adapter nor replace the layout manager.
        if (mRecyclerView.getAdapter() != mAdapter) {
            mRecyclerView.setAdapter(mAdapter);
        }
        if (mRecyclerView.getLayoutManager() == null) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        }
    }

    @Override
    protected void executeTask(String data) {
        // Null or empty data skips everything: no thread is created, the progress bar is not
        // touched and the adapter keeps the rows it already had.
        if(!TextUtils.isEmpty(data)) {
            // A new single-thread executor is built on each call, and its daemon thread does not
            // hold the runtime open; shutdown below still lets the one queued task finish before
            // the thread ends.
            ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                return thread;
            });

            executor.execute(() -> {
                // This is posted before the result post below, so on the main thread's queue the
                // bar is always shown before it is hidden again.
                runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
                List<CustomerSalesReport> customerSalesReportItemList = new ArrayList<>();
                String[] customerSalesReportItemArray = FormatHelper.splitLevel2InputString(data);
                // Each element of the level-2 split is one report row, which is split again into
                // its field values; a row with fewer than 18 fields throws
                // ArrayIndexOutOfBoundsException at one of the column lookups.
                for (String s : customerSalesReportItemArray) {
                    String[] valueArray = FormatHelper.splitInputString(s);
                    // double keeps the cents of an amount like 12345678.91. A non-numeric amount
                    // throws NumberFormatException and no rows are delivered.
                    double salesDouble = Double.parseDouble(valueArray[CustomerSalesReportColumn.SALES_AMOUNT.getColumn()]);
                    // Parsing and reprinting normalizes the text, so "007" becomes "7". A value
                    // with a decimal point such as "3.0", or one beyond int range, throws
                    // NumberFormatException just as a bad amount does.
                    int quantityInt = Integer.parseInt(valueArray[CustomerSalesReportColumn.QUANTITY.getColumn()]);
                    CustomerSalesReport customerSalesReportItem = new CustomerSalesReport(
                            valueArray[CustomerSalesReportColumn.CUSTOMER.getColumn()],
                            valueArray[CustomerSalesReportColumn.MEMBER_CATEGORY.getColumn()],
                            valueArray[CustomerSalesReportColumn.BRANCH.getColumn()],
                            FormatHelper.formatCurrency(salesDouble),
                            valueArray[CustomerSalesReportColumn.ITEM_CODE.getColumn()],
                            Integer.toString(quantityInt));
                    customerSalesReportItemList.add(customerSalesReportItem);
                }

                // The list is handed over only after the loop completes, so the adapter never sees
                // a partly built list. If any row threw, this post never runs and the progress bar
                // stays visible.
                runOnUiThread(() -> {
                    mAdapter.setCustomerSalesReports(customerSalesReportItemList);
                    // A full refresh is needed because the adapter's list reference was replaced
                    // wholesale, not edited item by item.
                    mAdapter.notifyDataSetChanged();
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // Accepts no further tasks but does not cancel the one already submitted.
            executor.shutdown();
        }
    }

    /**
     * Displays the list last passed to setCustomerSalesReports, holding the caller's reference
     * directly.
     */
    static class CustomerSalesReportAdapter
            extends RecyclerView.Adapter<CustomerSalesReportAdapter.CustomerSalesReportViewHolder> {

        private List<CustomerSalesReport> customerSalesReports;

        /**
         * Looks up the six TextViews once when a row view is inflated, so rebinding a recycled row
         * only sets text.
         */
        static class CustomerSalesReportViewHolder extends RecyclerView.ViewHolder {

            private final TextView textCustomer;
            private final TextView textMemberCategory;
            private final TextView textBranch;
            private final TextView textSalesAmount;
            private final TextView textItemCode;
            private final TextView textQuantity;

            CustomerSalesReportViewHolder(View itemView) {
                super(itemView);
                textCustomer = itemView.findViewById(R.id.customer_sales_report_customer);
                textMemberCategory = itemView.findViewById(R.id.customer_sales_report_member_category);
                textBranch = itemView.findViewById(R.id.customer_sales_report_branch);
                textSalesAmount = itemView.findViewById(R.id.customer_sales_report_sales_amount);
                textItemCode = itemView.findViewById(R.id.customer_sales_report_item_code);
                textQuantity = itemView.findViewById(R.id.customer_sales_report_quantity);
            }

            private void bindData(CustomerSalesReport customerSalesReport) {
                textCustomer.setText(customerSalesReport.getCustomer());
                textMemberCategory.setText(customerSalesReport.getMemberCategory());
                textBranch.setText(customerSalesReport.getBranch());
                textSalesAmount.setText(customerSalesReport.getSalesAmount());
                textItemCode.setText(customerSalesReport.getItemCode());
                textQuantity.setText(customerSalesReport.getQuantity());
            }
        }

        /**
         * Only swaps the reference. The caller must call notifyDataSetChanged afterwards on the UI
         * thread, as executeTask does.
         */
        void setCustomerSalesReports(List<CustomerSalesReport> customerSalesReports) {
            this.customerSalesReports = customerSalesReports;
        }

        @Override
        public CustomerSalesReportViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // attachToRoot is false because RecyclerView attaches the row itself; the parent is
            // passed so the row's layout params resolve against it.
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.activity_receivable_customer_sales_report_entry, viewGroup, false);
            return new CustomerSalesReportViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CustomerSalesReportViewHolder customerSalesReportViewHolder, int i) {
            customerSalesReportViewHolder.bindData(customerSalesReports.get(i));
        }

        @Override
        public int getItemCount() {
            // The list is null before the first response, which is reported as zero rows.
            return customerSalesReports == null ? 0 : customerSalesReports.size();
        }
    }

    /**
     * Immutable row of display-ready strings, with the amount already formatted and the quantity
     * already normalized when it is built. CREATOR rebuilds instances through the Parcel
     * constructor.
     */
    private static class CustomerSalesReport extends BaseParcelable {

        public static final Parcelable.Creator<CustomerSalesReport> CREATOR = new Parcelable.Creator<CustomerSalesReport>() {

            @Override
            public CustomerSalesReport createFromParcel(Parcel source) {
                return new CustomerSalesReport(source);
            }

            @Override
            public CustomerSalesReport[] newArray(int size) {
                return new CustomerSalesReport[size];
            }
        };

        private final String customer;
        private final String memberCategory;
        private final String branch;
        private final String salesAmount;
        private final String itemCode;
        private final String quantity;

        private CustomerSalesReport(String customer, String memberCategory, String branch,
                                    String salesAmount, String itemCode, String quantity) {
            this.customer = customer;
            this.memberCategory = memberCategory;
            this.branch = branch;
            this.salesAmount = salesAmount;
            this.itemCode = itemCode;
            this.quantity = quantity;
        }

        /**
         * Reads the six strings in exactly the order writeToParcel writes them: customer, member
         * category, branch, sales amount, item code, quantity. Changing either order alone swaps
         * fields on restore.
         */
        CustomerSalesReport(Parcel parcel) {
            customer = parcel.readString();
            memberCategory = parcel.readString();
            branch = parcel.readString();
            salesAmount = parcel.readString();
            itemCode = parcel.readString();
            quantity = parcel.readString();
        }

        String getCustomer() {
            return customer;
        }

        String getMemberCategory() {
            return memberCategory;
        }

        String getBranch() {
            return branch;
        }

        String getSalesAmount() {
            return salesAmount;
        }

        String getItemCode() {
            return itemCode;
        }

        String getQuantity() {
            return quantity;
        }

        @Override
        public int describeContents() {
            // No file descriptors are written, so no content flags are reported.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(customer);
            dest.writeString(memberCategory);
            dest.writeString(branch);
            dest.writeString(salesAmount);
            dest.writeString(itemCode);
            dest.writeString(quantity);
        }
    }

    /**
     * Zero-based positions of each field within one split row. Constant order does not follow
     * position, and the largest index, 17, sets the minimum row width of 18 fields.
     */
    private enum CustomerSalesReportColumn {

        CUSTOMER(16),
        MEMBER_CATEGORY(17),
        BRANCH(7),
        SALES_AMOUNT(9),
        ITEM_CODE(12),
        QUANTITY(8);

        private final int column;

        CustomerSalesReportColumn(int column) {
            this.column = column;
        }

        int getColumn() {
            return column;
        }
    }
}
