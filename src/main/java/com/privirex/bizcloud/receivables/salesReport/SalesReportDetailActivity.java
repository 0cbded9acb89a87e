/*
 * Shows a paged list of sales report records in a RecyclerView and opens a detail screen when a
 * row is tapped. The activity sets the server action and hosts a single SalesReportDetailFragment,
 * which it passes that action through the fragment's arguments. The fragment's executeTask parses
 * the raw response on a background thread into SalesReportDetail rows and numbers them from the
 * page offset. It then hands them to the UI thread, where the first page replaces the adapter's
 * contents and later pages are added. The adapter keeps rows in a SortedList ordered by that
 * number and forwards row taps to a listener that starts SalesReportDetailDetailActivity with the
 * row's type and UUID.
 */
package com.privirex.bizcloud.receivables.salesReport;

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

import java9.util.Comparators;

public class SalesReportDetailActivity extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already in place while ListActivity's
        // onCreate runs; the same value is then handed to the fragment below.
        mTableServerAction = ServerActionHelper.ServerAction.RECEIVABLES_SALES_REPORT_DETAIL;
        super.onCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        // After a configuration change the FragmentManager restores the fragment under this tag,
        // so the existing one is reused instead of a second instance being created.
        mRecyclerFragment = (RecyclerFragment) fm.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new SalesReportDetailFragment();
        }
        Bundle args = new Bundle();
        // The fragment receives the same server action through its arguments under this key,
        // whether it is new or restored.
        args.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(args);
        // Only a fresh start adds the fragment; on recreation the manager re-attaches the restored
        // one itself, and adding it again would put two copies into the container.
        if (savedInstanceState == null) {
            fm.beginTransaction().add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG").commit();
        }
    }

    /**
     * Creates its adapter once in onCreate, so rows already loaded are kept when the view is
     * rebuilt and onResume reattaches that same adapter.
     */
    public static class SalesReportDetailFragment extends RecyclerFragment {

        /**
         * Orders rows by their parse index only, so the list shows records in the order the server
         * sent them, page after page.
         */
        private static final Comparator<SalesReportDetail> INDEX_COMPARATOR = Comparators.comparing(SalesReportDetail::getIndex);

        private SalesReportDetailAdapter mAdapter;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            mAdapter = new SalesReportDetailAdapter(INDEX_COMPARATOR);

            // A tap opens the detail screen keyed by a two-element String array holding the row's
            // type first and its UUID second; the new screen slides in from the bottom while this
            // one slides out at the top.
            mAdapter.setOnSalesReportDetailClickListener(salesReportDetail -> {
                Intent intent = new Intent(getContext(), SalesReportDetailDetailActivity.class);
                String[] inputKeys = {salesReportDetail.getType(), salesReportDetail.getUuid()};
                intent.putExtra("com.privirex.bizcloud.DetailFragment.INPUT_KEY", inputKeys);
                startActivity(intent);
                requireActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            });
        }

        @Override
        public void onResume() {
            super.onResume();
            // Attached when missing, so the same adapter and its rows are reused each time.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(String data) {
            // A fresh single-thread executor per call; its thread is a daemon so it does not keep
            // the process alive on its own, and the shutdown below lets this one task finish
            // before the thread ends.
            ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            });

            executor.execute(() -> {
                // Views may only be touched on the UI thread. Nothing is posted if the fragment
                // is no longer attached.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

                List<SalesReportDetail> salesReportDetailList = new ArrayList<>();

                // splitLevel2InputString cuts the response into records and splitInputString cuts
                // each record into values; each field is picked by its SalesReportDetailColumn
                // index, not by its place in the constructor call.
                String[] salesReportDetailArray = FormatHelper.splitLevel2InputString(data);
                // Continues from the page offset and becomes the row's sort key.
                int i = getOffset();
                // With an offset of 20 and three records, the rows get indices 20, 21 and 22.
                for (String salesReportDetailString : salesReportDetailArray) {
                    String[] salesReportDetailValues = FormatHelper.splitInputString(salesReportDetailString);

                    // A record with fewer than 18 values throws ArrayIndexOutOfBoundsException
                    // here, since PROFIT reads index 17, and the task stops before anything
                    // reaches the adapter. The five money columns pass through formatCurrency, so
                    // the row stores display strings rather than numbers.
                    SalesReportDetail salesReportDetail = new SalesReportDetail(
                            i,
                            salesReportDetailValues[SalesReportDetailColumn.DATE.column],
                            salesReportDetailValues[SalesReportDetailColumn.REFERENCE.column],
                            salesReportDetailValues[SalesReportDetailColumn.CUSTOMER.column],
                            salesReportDetailValues[SalesReportDetailColumn.BRANCH.column],
                            salesReportDetailValues[SalesReportDetailColumn.TYPE.column],
                            salesReportDetailValues[SalesReportDetailColumn.PAYMENT_TYPE.column],
                            salesReportDetailValues[SalesReportDetailColumn.BANK.column],
                            salesReportDetailValues[SalesReportDetailColumn.PAYMENT_NUMBER.column],
                            FormatHelper.formatCurrency(salesReportDetailValues[SalesReportDetailColumn.TOTAL.column]),
                            FormatHelper.formatCurrency(salesReportDetailValues[SalesReportDetailColumn.PAID.column]),
                            FormatHelper.formatCurrency(salesReportDetailValues[SalesReportDetailColumn.BALANCE.column]),
                            FormatHelper.formatCurrency(salesReportDetailValues[SalesReportDetailColumn.COST.column]),
                            FormatHelper.formatCurrency(salesReportDetailValues[SalesReportDetailColumn.PROFIT.column]),
                            salesReportDetailValues[SalesReportDetailColumn.UUID.column]
                    );

                    salesReportDetailList.add(salesReportDetail);
                    i++;
                }

                // pageCount is read and bumped only on the UI thread. At pageCount 0 the parsed
                // rows replace whatever the adapter held; later pages are merged in and, once the
                // offset has moved past the earlier indices, sort after the rows already shown.
                activity.runOnUiThread(() -> {
                    if (pageCount == 0) {
                        mAdapter.replaceAll(salesReportDetailList);
                    } else {
                        mAdapter.addAll(salesReportDetailList);
                    }
                    pageCount++;
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            executor.shutdown();
        }

        /**
         * Maps each field to its position in a split record. The constants are listed in display
         * order, not column order, so BRANCH reads the first value and PROFIT the eighteenth,
         * while values 11, 13, 15 and 16 are never read.
         */
        @SuppressWarnings("unused")
        private enum SalesReportDetailColumn {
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

            SalesReportDetailColumn(int column) {
                this.column = column;
            }
        }

        /**
         * Binds SalesReportDetail rows kept in a SortedList and serves as the one click listener
         * shared by every row view.
         */
        private static class SalesReportDetailAdapter extends SortedListAdapter<SalesReportDetailAdapter.SalesReportDetailViewHolder, SalesReportDetail> implements View.OnClickListener {

            private OnSalesReportDetailClickListener onSalesReportDetailClickListener;

            public SalesReportDetailAdapter(Comparator<SalesReportDetail> comparator) {
                super();
                // The callback keeps the SortedList ordered by the given comparator and relays
                // each structural change as a RecyclerView notification, so the adapter never
                // computes positions itself.
                mSortedList = new SortedList<>(SalesReportDetail.class, new SortedList.Callback<SalesReportDetail>() {

                    @Override
                    public int compare(SalesReportDetail o1, SalesReportDetail o2) {
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(SalesReportDetail oldItem, SalesReportDetail newItem) {
                        // SalesReportDetail does not override equals, so this is an identity
                        // check, the same as areItemsTheSame.
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(SalesReportDetail item1, SalesReportDetail item2) {
                        // Rows count as the same item only when they are the same object, so a
                        // freshly parsed row never matches one already in the list, even with
                        // identical values.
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

            void setOnSalesReportDetailClickListener(OnSalesReportDetailClickListener onSalesReportDetailClickListener) {
                this.onSalesReportDetailClickListener = onSalesReportDetailClickListener;
            }

            @NonNull
            @Override
            public SalesReportDetailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_receivable_sales_report_detail_entry, parent, false);
                // Every row shares this adapter as its listener; onClick works out from the view's
                // position which row was tapped.
                v.setOnClickListener(this);
                return new SalesReportDetailViewHolder(v);
            }

            @Override
            public void onBindViewHolder(@NonNull SalesReportDetailViewHolder holder, int position) {
                holder.bindData(mSortedList.get(position));
            }

            @Override
            public void onClick(View v) {
                if (onSalesReportDetailClickListener != null) {
                    // The row view's parent is the RecyclerView it was inflated into, and its
                    // layout position indexes mSortedList directly.
                    RecyclerView recyclerView = (RecyclerView) v.getParent();
                    int position = recyclerView.getChildLayoutPosition(v);
                    // NO_POSITION comes back for a view that is not currently laid out, such as
                    // one being removed, and such taps are dropped.
                    if (position != RecyclerView.NO_POSITION) {
                        onSalesReportDetailClickListener.onSalesReportDetailClick(mSortedList.get(position));
                    }
                }
            }

            /**
             * Receives the tapped row; the fragment sets it once in onCreate, and taps are ignored
             * while it is null.
             */
            interface OnSalesReportDetailClickListener {
                void onSalesReportDetailClick(SalesReportDetail salesReportDetail);
            }

            /**
             * Looks up all its child views once per row view, so binding only sets values.
             */
            static class SalesReportDetailViewHolder extends RecyclerView.ViewHolder {

                /**
                 * Date, reference and customer are plain TextViews set with setText; the remaining
                 * fields are EntryFieldView rows filled through setValue.
                 */
                private final TextView textDate;
                private final TextView textReference;
                private final TextView textCustomer;
                private final EntryFieldView entryBranch;
                private final EntryFieldView entryType;
                private final EntryFieldView entryPaymentType;
                private final EntryFieldView entryBank;
                private final EntryFieldView entryPaymentNumber;
                private final EntryFieldView entryTotal;
                private final EntryFieldView entryPaid;
                private final EntryFieldView entryBalance;
                private final EntryFieldView entryCost;
                private final EntryFieldView entryProfit;

                SalesReportDetailViewHolder(View itemView) {
                    super(itemView);
                    textDate = itemView.findViewById(R.id.receivable_sales_report_detail_date);
                    textReference = itemView.findViewById(R.id.receivable_sales_report_detail_reference);
                    textCustomer = itemView.findViewById(R.id.receivable_sales_report_detail_customer);
                    entryBranch = itemView.findViewById(R.id.receivable_sales_report_detail_branch);
                    entryType = itemView.findViewById(R.id.receivable_sales_report_detail_type);
                    entryPaymentType = itemView.findViewById(R.id.receivable_sales_report_detail_payment_type);
                    entryBank = itemView.findViewById(R.id.receivable_sales_report_detail_bank);
                    entryPaymentNumber = itemView.findViewById(R.id.receivable_sales_report_detail_payment_number);
                    entryTotal = itemView.findViewById(R.id.receivable_sales_report_detail_total);
                    entryPaid = itemView.findViewById(R.id.receivable_sales_report_detail_paid);
                    entryBalance = itemView.findViewById(R.id.receivable_sales_report_detail_balance);
                    entryCost = itemView.findViewById(R.id.receivable_sales_report_detail_cost);
                    entryProfit = itemView.findViewById(R.id.receivable_sales_report_detail_profit);
                }

                /**
                 * Copies every displayed field from the row; type is shown as well as used for
                 * navigation, while the UUID is not displayed.
                 */
                private void bindData(SalesReportDetail salesReportDetail) {
                    textDate.setText(salesReportDetail.getDate());
                    textReference.setText(salesReportDetail.getReference());
                    textCustomer.setText(salesReportDetail.getCustomer());
                    entryBranch.setValue(salesReportDetail.getBranch());
                    entryType.setValue(salesReportDetail.getType());
                    entryPaymentType.setValue(salesReportDetail.getPaymentType());
                    entryBank.setValue(salesReportDetail.getBank());
                    entryPaymentNumber.setValue(salesReportDetail.getPaymentNumber());
                    entryTotal.setValue(salesReportDetail.getTotal());
                    entryPaid.setValue(salesReportDetail.getPaid());
                    entryBalance.setValue(salesReportDetail.getBalance());
                    entryCost.setValue(salesReportDetail.getCost());
                    entryProfit.setValue(salesReportDetail.getProfit());
                }
            }
        }

        /**
         * Immutable row built on the background thread and read on the UI thread. The money fields
         * hold already formatted strings, index is the sort key, and type with uuid identify the
         * record for the detail screen.
         */
        private static class SalesReportDetail {
            private final int index;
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

            private SalesReportDetail(int index, String date, String reference, String customer, String branch, String type, String paymentType, String bank, String paymentNumber, String total, String paid, String balance, String cost, String profit, String uuid) {
                this.index = index;
                this.date = date;
                this.reference = reference;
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

            /**
             * The only key INDEX_COMPARATOR sorts on.
             */
            public int getIndex() {
                return index;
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

            String getBranch() {
                return branch;
            }

            String getType() {
                return type;
            }

            String getPaymentType() {
                return paymentType;
            }

            String getBank() {
                return bank;
            }

            String getPaymentNumber() {
                return paymentNumber;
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

            String getCost() {
                return cost;
            }

            String getProfit() {
                return profit;
            }

            String getUuid() {
                return uuid;
            }
        }
    }
}
