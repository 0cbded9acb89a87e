/*
 * Shows a paged sales report: the activity hosts one list fragment, which turns each server
 * response into report rows and keeps running sums of five money columns. Each response string is
 * split into rows and then into fields on a single worker thread. The parsed rows are handed to
 * the UI thread, where they replace or extend a list sorted by row index. The sums are shown in
 * five total views below the list and kept across recreation. The five sums are shared by the
 * worker and UI threads, and they return to zero whenever the filter changes, so each new query
 * starts counting again.
 */
package com.privirex.bizcloud.receivables.salesReport;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ListActivity;
import com.privirex.bizcloud.helper.RecyclerFragment;
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.privirex.bizcloud.helper.SortedListAdapter;
import com.privirex.bizcloud.parcelable.BaseParcelable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java9.util.Comparators;

/**
 * Activity that tells its base class which server action supplies the report, then hosts exactly
 * one SalesReportFragment under a fixed tag.
 */
public class SalesReportActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the field is already set while the base class runs its
        // own onCreate.
        mTableServerAction = ServerActionHelper.ServerAction.RECEIVABLES_SALES_REPORT;
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the FragmentManager has already restored the fragment under
        // this tag, so a new SalesReportFragment is created only when none is found.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null) mRecyclerFragment = new SalesReportFragment();

        // The server action is passed to the fragment as a Serializable argument under the key
        // shared with RecyclerFragment.
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(bundle);

        // The fragment is added only on a first start; when state is restored, the FragmentManager
        // re-attaches the existing fragment itself, and adding it again would put a second copy in
        // the container.
        if (savedInstanceState == null) {
            fragmentManager
                    .beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                    .commit();
        }
    }

    /**
     * Fragment that loads pages, parses them on a worker thread and keeps the five running totals
     * that the footer views display.
     */
    public static class SalesReportFragment extends RecyclerFragment {

        /**
         * Bundle key for the five totals, stored as one float array in the order total, paid,
         * balance, cost, profit.
         */
        private static final String SAVED_TOTAL_VALUES = "com.privirex.bizcloud.receivables.salesReport.SalesReportActivity.SAVED_TOTAL_VALUES";

        /**
         * Rows are ordered by their parsed position in the report, so rows from a later page
         * always sort after rows from earlier pages.
         */
        private static final Comparator<SalesReport> INDEX_COMPARATOR = Comparators.comparing(SalesReport::getIndex);

        /**
         * Created once in onCreate and reattached in onResume, so the loaded rows survive when
         * only the fragment's view is rebuilt.
         */
        private SalesReportAdapter mAdapter;

        /**
         * Running sums across every page loaded since the last reset, written on the worker thread
         * and read on the UI thread.
         */
        private float totalTotal;
        private float paidTotal;
        private float balanceTotal;
        private float costTotal;
        private float profitTotal;

        /**
         * Builds the adapter and restores the totals; without saved state, or with no saved array,
         * all five sums start at zero.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mAdapter = new SalesReportAdapter(INDEX_COMPARATOR);
            if (savedInstanceState == null) {
                resetTotalValues();
            } else {
                // Indices 0 to 4 must follow the same order that onSaveInstanceState writes, or
                // the values would land in the wrong footer fields.
                float[] totals = savedInstanceState.getFloatArray(SAVED_TOTAL_VALUES);
                if (totals != null) {
                    totalTotal = totals[0];
                    paidTotal = totals[1];
                    balanceTotal = totals[2];
                    costTotal = totals[3];
                    profitTotal = totals[4];
                } else {
                    resetTotalValues();
                }
            }
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.activity_sales_report, container, false);
            mProgressBar = view.findViewById(R.id.progress_bar);

            // The list view uses the platform id android.R.id.list from the inflated layout.
            mRecyclerView = view.findViewById(android.R.id.list);
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Load the next page once the list has come to rest at the bottom
                    if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // The next load is requested only when pageCount equals nextPageCount, so
                        // resting at the bottom again before that condition holds requests nothing
                        // more.
                        if (pageCount == nextPageCount) {
                            updateFilter();
                        }
                    }
                }
            });
            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            // The adapter and layout manager are attached again when missing, because the view
            // may have been recreated since onCreate.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            super.onSaveInstanceState(outState);
            // The same five-value order is read back by index in onCreate.
            outState.putFloatArray(SAVED_TOTAL_VALUES, new float[]{totalTotal, paidTotal, balanceTotal, costTotal, profitTotal});
        }

        /**
         * A new filter starts a new query, so the sums are cleared after the base class takes the
         * filter values; otherwise the new results would be added onto the old totals.
         */
        @Override
        public void setFilterValues(ArrayList<String> filterValues) {
            super.setFilterValues(filterValues);
            resetTotalValues();
        }

        /**
         * Zeroes all five running sums; called on a first start, when no saved array exists, and
         * on each new filter.
         */
        private void resetTotalValues() {
            totalTotal = 0F;
            paidTotal = 0F;
            balanceTotal = 0F;
            costTotal = 0F;
            profitTotal = 0F;
        }

        /**
         * Parses one response into rows on a worker thread and publishes the rows and the updated
         * totals on the UI thread. For example, with an offset of 20 and three rows, the rows get
         * indices 20, 21 and 22, and their amounts are added to the existing sums.
         */
        @Override
        protected void executeTask(String data) {
            // Creates a single-thread executor per call. Its thread is a daemon, so it does not
            // keep the process's JVM alive.
            ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            });
            executor.execute(() -> {
                // This block runs on the worker thread, so view changes go through runOnUiThread.
                // Nothing is posted if the fragment has been detached by then.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // The progress bar is shown before parsing starts and hidden on both the success
                // and the error path.
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

                List<SalesReport> salesReportList = new ArrayList<>();

                // The response is split in two stages: first into rows here, then each row into
                // fields, which SalesReportColumn indexes.
                String[] salesReportArray = FormatHelper.splitLevel2InputString(data);

                // Numbering continues from the base class's offset, so row indices from page after
                // page follow on from each other and keep the sorted order.
                int index = getOffset();
                try {
                    for (String s : salesReportArray) {
                        String[] value = FormatHelper.splitInputString(s);
                        // Amounts are parsed as floats and then kept twice: as raw numbers for the
                        // sums and as formatted currency text for display.
                        float total = Float.parseFloat(value[SalesReportColumn.TOTAL.getColumn()]);
                        // Only the paid field has its commas stripped before parsing, so a value
                        // such as "1,250.50" becomes 1250.50; a comma in any other amount field
                        // makes parseFloat throw.
                        float paid = Float.parseFloat(value[SalesReportColumn.PAID.getColumn()].replaceAll(",", ""));
                        float balance = Float.parseFloat(value[SalesReportColumn.BALANCE.getColumn()]);
                        float cost = Float.parseFloat(value[SalesReportColumn.COST.getColumn()]);
                        float profit = Float.parseFloat(value[SalesReportColumn.PROFIT.getColumn()]);

                        SalesReport salesReport = new SalesReport(
                                index,
                                value[SalesReportColumn.DATE.getColumn()],
                                value[SalesReportColumn.REFERENCE.getColumn()],
                                value[SalesReportColumn.SALES_PERSON.getColumn()],
                                value[SalesReportColumn.AGENT.getColumn()],
                                value[SalesReportColumn.CUSTOMER.getColumn()],
                                value[SalesReportColumn.BRANCH.getColumn()],
                                value[SalesReportColumn.TYPE.getColumn()],
                                value[SalesReportColumn.PAYMENT_TYPE.getColumn()],
                                value[SalesReportColumn.BANK.getColumn()],
                                value[SalesReportColumn.PAYMENT_NUMBER.getColumn()],
                                FormatHelper.formatCurrency(total),
                                FormatHelper.formatCurrency(paid),
                                FormatHelper.formatCurrency(balance),
                                FormatHelper.formatCurrency(cost),
                                FormatHelper.formatCurrency(profit)
                        );

                        // The sums keep growing over all pages: page totals of 100 and then 50
                        // give totalTotal 150 until the next reset.
                        totalTotal += total;
                        paidTotal += paid;
                        balanceTotal += balance;
                        costTotal += cost;
                        profitTotal += profit;

                        salesReportList.add(salesReport);
                        index++;
                    }
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    activity.runOnUiThread(() -> mProgressBar.setVisibility(View.GONE));
                    return;
                }
                activity.runOnUiThread(() -> {
                    // The first page (pageCount 0) replaces whatever the adapter holds, which
                    // clears rows from an earlier filter; later pages are appended.
                    if (pageCount == 0) {
                        mAdapter.replaceAll(salesReportList);
                    } else {
                        mAdapter.addAll(salesReportList);
                    }

                    // pageCount rises only after a batch parses without error, and it is on the UI
                    // thread so it stays in step with the adapter contents.
                    pageCount++;

                    // The footer views are looked up through the activity, not the fragment view,
                    // and each one shows the whole running sum formatted as currency.
                    TextView textView = requireActivity().findViewById(R.id.sales_report_total_total);
                    textView.setText(FormatHelper.formatCurrency(totalTotal));
                    textView = requireActivity().findViewById(R.id.sales_report_paid_total);
                    textView.setText(FormatHelper.formatCurrency(paidTotal));
                    textView = requireActivity().findViewById(R.id.sales_report_balance_total);
                    textView.setText(FormatHelper.formatCurrency(balanceTotal));
                    textView = requireActivity().findViewById(R.id.sales_report_cost_total);
                    textView.setText(FormatHelper.formatCurrency(costTotal));
                    textView = requireActivity().findViewById(R.id.sales_report_profit_total);
                    textView.setText(FormatHelper.formatCurrency(profitTotal));

                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // shutdown lets the queued task run to the end and then lets the thread exit; it
            // accepts no further tasks.
            executor.shutdown();
        }

        /**
         * Maps each report field to its position in a split row, for example TOTAL reads field 3
         * and TYPE reads field 0.
         */
        private enum SalesReportColumn {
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

            SalesReportColumn(int column) {
                this.column = column;
            }

            int getColumn() {
                return column;
            }

        }

        /**
         * One display row. The index is kept for sorting, and every other field is display text,
         * with the amounts already formatted as currency.
         */
        private static class SalesReport extends BaseParcelable {
            private final int index;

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
             * Amounts arrive here already formatted, so the row keeps no numeric values; the sums
             * live only in the fragment.
             */
            SalesReport(int index,
                        String date, String reference, String salesPerson, String agent, String customer, String branch, String type, String paymentType, String bank, String paymentNumber,
                        String total, String paid, String balance,
                        String cost, String profit) {
                this.index = index;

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
             * Reads fields in exactly the order writeToParcel writes them, an int index and then
             * fifteen strings; changing one side without the other would move values into the
             * wrong fields.
             */
            SalesReport(Parcel parcel) {
                index = parcel.readInt();
                date = parcel.readString();
                reference = parcel.readString();
                salesPerson = parcel.readString();
                agent = parcel.readString();
                customer = parcel.readString();
                branch = parcel.readString();
                type = parcel.readString();
                paymentType = parcel.readString();
                bank = parcel.readString();
                paymentNumber = parcel.readString();
                total = parcel.readString();
                paid = parcel.readString();
                balance = parcel.readString();
                cost = parcel.readString();
                profit = parcel.readString();
            }

            /**
             * Sort key used by INDEX_COMPARATOR; it is public, unlike the display getters.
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

            String getSalesPerson() {
                return salesPerson;
            }

            String getAgent() {
                return agent;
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

            /**
             * Rebuilds rows from a Parcel through the parcel constructor, as the Parcelable
             * contract requires.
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

            @Override
            public int describeContents() {
                // Returns 0 because the row holds no file descriptors.
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // The write order here is the read order in SalesReport(Parcel).
                dest.writeInt(index);

                dest.writeString(date);
                dest.writeString(reference);
                dest.writeString(salesPerson);
                dest.writeString(agent);
                dest.writeString(customer);
                dest.writeString(branch);
                dest.writeString(type);
                dest.writeString(paymentType);
                dest.writeString(bank);
                dest.writeString(paymentNumber);
                dest.writeString(total);
                dest.writeString(paid);
                dest.writeString(balance);
                dest.writeString(cost);
                dest.writeString(profit);
            }
        }

        /**
         * Keeps rows in a SortedList ordered by the supplied comparator, and forwards the list's
         * insert, remove and move events to the RecyclerView so that only the changed rows are
         * redrawn.
         */
        private static class SalesReportAdapter extends SortedListAdapter<SalesReportAdapter.SalesReportViewHolder, SalesReport> {

            public SalesReportAdapter(Comparator<SalesReport> comparator) {
                mSortedList = new SortedList<>(SalesReport.class, new SortedList.Callback<SalesReport>() {
                    @Override
                    public int compare(SalesReport item1, SalesReport item2) {
                        // Delegates to the comparator passed in, which in this fragment compares
                        // row indices.
                        return comparator.compare(item1, item2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(SalesReport oldItem, SalesReport newItem) {
                        // Delegates to the row's equals.
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(SalesReport item1, SalesReport item2) {
                        // Two entries count as the same item only when they are the same object.
                        return item1 == item2;
                    }

                    @Override
                    public void onInserted(int position, int count) {
                        // Each SortedList change is passed on as the matching RecyclerView range
                        // notification, using the same positions and counts.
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
            public SalesReportViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Each row is inflated from its own entry layout, separate from the list layout
                // the fragment uses.
                final View view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.activity_sales_report_entry, parent, false);
                return new SalesReportViewHolder(view);
            }

            @Override
            public void onBindViewHolder(@NonNull SalesReportViewHolder holder, final int position) {
                // Passes the adapter position as well as the row, so the number shown follows the
                // place in the list.
                holder.bindData(mSortedList.get(position), position);
            }

            /**
             * Caches the sixteen text views of one entry so that binding does not search the view
             * tree again.
             */
            static class SalesReportViewHolder extends RecyclerView.ViewHolder {
                private final TextView textIndex;

                private final TextView textDate;
                private final TextView textReference;
                private final TextView textSalesPerson;
                private final TextView textAgent;
                private final TextView textCustomer;
                private final TextView textBranch;
                private final TextView textType;
                private final TextView textPaymentType;
                private final TextView textBank;
                private final TextView textPaymentNumber;
                private final TextView textTotal;
                private final TextView textPaid;
                private final TextView textBalance;
                private final TextView textCost;
                private final TextView textProfit;

                SalesReportViewHolder(View itemView) {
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

                /**
                 * Fills every text view from the row's stored strings; only the index text is
                 * computed here.
                 */
                private void bindData(SalesReport salesReport, int position) {
                    // Shows the one-based list position, not the stored row index: position 0
                    // shows "1", whatever offset the row came from.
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
}
