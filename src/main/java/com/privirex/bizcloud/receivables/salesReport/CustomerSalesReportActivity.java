/*
 * Shows the customer sales report as a paged, scrolling list. The activity sets the server action
 * before calling the superclass onCreate, reuses or creates the tagged fragment and hands it the
 * action. The fragment's executeTask parses each reply on a background thread: each record is
 * split into fields, the amount is formatted as currency, the quantity is checked as an integer,
 * and each row gets a running index from the page offset. The rows then go to a sorted adapter on
 * the main thread, replacing the list for the first page and appended for later ones.
 */
package com.privirex.bizcloud.receivables.salesReport;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

import java9.util.Comparators;

public class CustomerSalesReportActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the field already holds this report's action while the
        // superclass sets up.
        mTableServerAction = ServerActionHelper.ServerAction.RECEIVABLES_CUSTOMER_SALES_REPORT;
        super.onCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager restores the fragment under this tag, so it is
        // looked up first rather than creating a second instance.
        mRecyclerFragment = (RecyclerFragment) fm.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new CustomerSalesReportFragment();
        }
        // Arguments are set on a reused fragment as well as a new one, so both carry this report's
        // action.
        Bundle args = new Bundle();
        args.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(args);
        // Added only on a fresh start; on recreation the restored fragment is already in the
        // container, and adding it again would fail.
        if (savedInstanceState == null) {
            fm.beginTransaction().add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG").commit();
        }
    }

    /**
     * Loads pages of customer sales rows into the recycler view and progress bar it inherits from
     * RecyclerFragment.
     */
    public static class CustomerSalesReportFragment extends RecyclerFragment {

        private CustomerSalesReportAdapter mAdapter;
        /**
         * Rows sort by running index, so they keep parse order and each page follows the rows
         * already shown: with an offset of 40, a page of three records gets indexes 40, 41 and 42.
         */
        private static final Comparator<CustomerSalesReport> INDEX_COMPARATOR = Comparators.comparing(CustomerSalesReport::getIndex);

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Built once per fragment instance; onResume may run many times and only attaches this
            // same adapter.
            mAdapter = new CustomerSalesReportAdapter(INDEX_COMPARATOR);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Both checks let onResume repeat without swapping in a new adapter or layout manager
            // each time the screen returns; the list is vertical.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(final String data) {
            // An empty reply (a search with no rows) parses to no rows and clears the list.
            // A daemon thread, so this single-use worker does not hold up process exit.
            ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            });
            executor.execute(() -> {
                // UI changes are posted to the main thread. Nothing is posted if the fragment
                // has been detached before the worker gets here.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // Shown before parsing; each path from here on posts a matching hide, on failure
                // or on success.
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

                List<CustomerSalesReport> customerSalesReportItemList = new ArrayList<>();
                // The reply is split into one string per record, and each record into fields
                // picked by position through CustomerSalesReportColumn.
                String[] customerSalesReportItemArray = FormatHelper.splitLevel2InputString(data);
                int index = getOffset();
                // The try wraps the whole loop, so one bad record stops parsing for the entire
                // page rather than skipping just that record.
                try {
                    for (String s : customerSalesReportItemArray) {
                        String[] valueArray = FormatHelper.splitInputString(s);
                        // A field such as 1234.5 parses to a double and is handed to
                        // FormatHelper.formatCurrency for display; a field such as abc throws
                        // NumberFormatException.
                        double salesDouble = Double.parseDouble(valueArray[CustomerSalesReportColumn.SALES_AMOUNT.getColumn()]);
                        // Parsed and turned back into text, so a field of 2.5 fails the page,
                        // while 007 is shown as 7.
                        int quantityInt = Integer.parseInt(valueArray[CustomerSalesReportColumn.QUANTITY.getColumn()]) ;
                        CustomerSalesReport customerSalesReportItem = new CustomerSalesReport(index,
                                valueArray[CustomerSalesReportColumn.CUSTOMER.getColumn()],
                                valueArray[CustomerSalesReportColumn.MEMBER_CATEGORY.getColumn()],
                                valueArray[CustomerSalesReportColumn.BRANCH.getColumn()],
                                FormatHelper.formatCurrency(salesDouble),
                                valueArray[CustomerSalesReportColumn.ITEM_CODE.getColumn()],
                                Integer.toString(quantityInt));
                        customerSalesReportItemList.add(customerSalesReportItem);

                        index++;
                    }
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    activity.runOnUiThread(() -> mProgressBar.setVisibility(View.GONE));
                    return;
                }
                // pageCount is read and incremented on the main thread: while it is 0 the page
                // replaces everything in the adapter, and each later page is added to it.
                activity.runOnUiThread(() -> {
                    if(pageCount == 0) {
                        mAdapter.replaceAll(customerSalesReportItemList);
                    } else {
                        mAdapter.addAll(customerSalesReportItemList);
                    }
                    pageCount++;
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // shutdown only refuses new tasks; the queued parse still runs, and executeTask
            // returns without waiting for it.
            executor.shutdown();
        }

        // Positions of the fields within a server record
        private enum CustomerSalesReportColumn {
            /**
             * Zero-based field positions; a record needs at least 18 fields for CUSTOMER at 16 and
             * MEMBER_CATEGORY at 17 to be read, otherwise the array access throws and the catch in
             * executeTask ends the page.
             */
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

        /**
         * One row with the amount and quantity already turned into display text; the index is used
         * only for ordering and is never shown.
         */
        private static class CustomerSalesReport {
            private final int index;
            private final String customer;
            private final String memberCategory;
            private final String branch;
            private final String salesAmount;
            private final String itemCode;
            private final String quantity;

            private CustomerSalesReport(int index, String customer, String memberCategory, String branch,
                                        String salesAmount, String itemCode, String quantity) {
                this.index = index;
                this.customer = customer;
                this.memberCategory = memberCategory;
                this.branch = branch;
                this.salesAmount = salesAmount;
                this.itemCode = itemCode;
                this.quantity = quantity;
            }

            public int getIndex() {
                return index;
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
        }

        /**
         * Wraps a SortedList whose callback turns its insert, remove and move events into
         * RecyclerView notifications, so the visible rows follow mSortedList.
         */
        private static class CustomerSalesReportAdapter extends SortedListAdapter<CustomerSalesReportAdapter.CustomerSalesReportViewHolder, CustomerSalesReport> {

            public CustomerSalesReportAdapter(Comparator<CustomerSalesReport> comparator) {
                super();
                mSortedList = new SortedList<>(CustomerSalesReport.class, new SortedList.Callback<CustomerSalesReport>() {
                    @Override
                    public int compare(CustomerSalesReport o1, CustomerSalesReport o2) {
                        return comparator.compare(o1, o2);
                    }
                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }
                    @Override
                    public boolean areContentsTheSame(CustomerSalesReport oldItem, CustomerSalesReport newItem) {
                        // CustomerSalesReport does not override equals, so this check and
                        // areItemsTheSame both compare by identity: a freshly parsed row never
                        // counts as the same item as an existing one, even with equal fields.
                        return oldItem.equals(newItem);
                    }
                    @Override
                    public boolean areItemsTheSame(CustomerSalesReport item1, CustomerSalesReport item2) {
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
            public CustomerSalesReportViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                // attachToRoot is false because the RecyclerView attaches each row itself; the
                // parent is passed only for layout parameters.
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_receivable_customer_sales_report_entry, viewGroup, false);
                return new CustomerSalesReportViewHolder(view);
            }

            @Override
            public void onBindViewHolder(CustomerSalesReportViewHolder customerSalesReportViewHolder, int i) {
                // Position i indexes the sorted list; with the index comparator this matches the
                // order the rows were parsed in.
                customerSalesReportViewHolder.bindData(mSortedList.get(i));
            }

            static class CustomerSalesReportViewHolder extends RecyclerView.ViewHolder {
                private final TextView textCustomer;
                private final TextView textMemberCategory;
                private final TextView textItemCode;
                /**
                 * Branch, amount and quantity are shown through EntryFieldView.setValue, while
                 * customer, member category and item code go into plain TextViews.
                 */
                private final EntryFieldView entryBranch;
                private final EntryFieldView entrySalesAmount;
                private final EntryFieldView entryQuantity;

                CustomerSalesReportViewHolder(View itemView) {
                    // Each view is looked up once here and reused every time the holder is rebound
                    // to another row.
                    super(itemView);
                    textCustomer = itemView.findViewById(R.id.customer_sales_report_customer);
                    textMemberCategory = itemView.findViewById(R.id.customer_sales_report_member_category);
                    textItemCode = itemView.findViewById(R.id.customer_sales_report_item_code);
                    entryBranch = itemView.findViewById(R.id.customer_sales_report_branch);
                    entrySalesAmount = itemView.findViewById(R.id.customer_sales_report_sales_amount);
                    entryQuantity = itemView.findViewById(R.id.customer_sales_report_quantity);
                }

                private void bindData(CustomerSalesReport customerSalesReport) {
                    textCustomer.setText(customerSalesReport.getCustomer());
                    textMemberCategory.setText(customerSalesReport.getMemberCategory());
                    textItemCode.setText(customerSalesReport.getItemCode());
                    entryBranch.setValue(customerSalesReport.getBranch());
                    entrySalesAmount.setValue(customerSalesReport.getSalesAmount());
                    entryQuantity.setValue(customerSalesReport.getQuantity());
                }
            }
        }
    }
}
