/*
 * Displays the receivables cash-sales list. The activity sets the list's server action, reuses or
 * creates the list fragment, passes the action to it as an argument and attaches it once. For each
 * server response, the fragment's executeTask parses the rows on a short-lived background thread.
 * Amounts are formatted as currency, quantity as a quantity, and three description parts are
 * joined into one text. The rows are then posted to the UI thread, where the first page replaces
 * the adapter's contents and later pages are added. The adapter keeps the rows in a SortedList
 * ordered by a stored index, which the row view shows as index + 1.
 */
package com.privirex.bizcloud.receivables.cashSales;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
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

public class CashSalesActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The action is assigned before super.onCreate, so it is already set while the base
        // class's onCreate runs, and it is then passed to the fragment.
        mTableServerAction = ServerActionHelper.ServerAction.RECEIVABLES_CASH_SALES_LIST;
        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        // After a configuration change the FragmentManager restores the fragment under this tag,
        // so that instance is reused rather than a second list being built.
        mRecyclerFragment = (RecyclerFragment) fm.findFragmentByTag(
                "com.privirex.bizcloud.helper.RecyclerFragment.TAG");

        if (mRecyclerFragment == null) {
            mRecyclerFragment = new CashSalesFragment();
        }

        // Arguments are set on both a new and a restored fragment, carrying the server action
        // under the RecyclerFragment argument key.
        Bundle args = new Bundle();
        args.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(args);

        // Adding only on a fresh start keeps a restored fragment, which is already attached to the
        // container, from being added a second time.
        if (savedInstanceState == null) {
            // Add the fragment
            fm.beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                    .commit();
        }
    }

    /**
     * Parses each page of cash sales into rows and feeds them to its sorted adapter. pageCount,
     * getOffset, mRecyclerView and mProgressBar come from RecyclerFragment.
     */
    public static class CashSalesFragment extends RecyclerFragment {

        /**
         * Rows sort by their stored index, not by arrival order. Rows with equal indexes compare
         * as equal, and because areItemsTheSame checks identity, SortedList keeps both.
         */
        private static final Comparator<CashSales> INDEX_COMPARATOR =
                Comparators.comparing(CashSales::getIndex);
        private CashSalesAdapter mAdapter;

        /**
         * Building the adapter in onCreate, once per fragment instance, keeps the loaded rows in
         * its SortedList across pause and resume.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Initialise the Adapter
            mAdapter = new CashSalesAdapter(INDEX_COMPARATOR);
        }

        @Override
        public void onResume() {
            super.onResume();

            // Add Adapter and LayoutManger to RecyclerView
            if (mRecyclerView.getAdapter() != mAdapter) {
                // Setting an adapter makes the RecyclerView discard and rebind its views, so it is
                // set only when this adapter is not already attached.
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                // Only the first resume installs a vertical LinearLayoutManager; a fresh one on
                // every resume would reset the list's layout.
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        /**
         * Each call gets its own single-thread executor with a daemon thread, so a parse still
         * running does not hold up JVM shutdown. The task shows the progress bar, builds every
         * row, then posts one UI-thread block that updates the adapter, increments pageCount and
         * hides the bar. The adapter and pageCount are only changed inside that block.
         */
        @Override
        protected void executeTask(String response) {
            ExecutorService executor = Executors.newSingleThreadExecutor(
                    r -> {
                        Thread t = new Thread(r);
                        t.setDaemon(true);
                        return t;
                    }
            );

            // Parse the response off the UI thread
            executor.execute(() -> {
                // Show the progress bar
                FragmentActivity activity = getActivity();
                // Once the fragment is detached there is no activity to post to, so the task
                // returns before parsing anything.
                if (activity == null) {
                    return;
                }
                // Views may only be changed on the UI thread, so the visibility change is posted
                // rather than made here.
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

                List<CashSales> cashSalesList = new ArrayList<>();

                // Each level-2 entry is one cash sale, and its index counts on from the page
                // offset, so a later page's rows follow the earlier ones.
                String[] cashSalesArray = FormatHelper.splitLevel2InputString(response);
                for (int i = 0, cashSalesArrayLength = cashSalesArray.length; i < cashSalesArrayLength; i++) {
                    // The largest position read is 25 (AMOUNT), so each row must split into at
                    // least 26 fields. A shorter row throws ArrayIndexOutOfBoundsException on this
                    // background thread, and none of this response's rows are posted.
                    String[] values = FormatHelper.splitInputString(cashSalesArray[i]);

                    // The stored index is getOffset() - 1 + i and bindData shows index + 1, so the
                    // number on screen is getOffset() + i. For example, with getOffset() at 1 the
                    // first row stores 0 and shows 1. Amount and unapplied pass through
                    // formatCurrency and quantity through formatQuantity before storing; every
                    // other field is kept as received.
                    CashSales cs = new CashSales(getOffset() - 1 + i, values[CashSalesColumn.DATE.column],
                            values[CashSalesColumn.CASH_SALES_NUMBER.column],
                            values[CashSalesColumn.CUSTOMER.column],
                            values[CashSalesColumn.DESCRIPTION_1.column],
                            values[CashSalesColumn.DESCRIPTION_2.column],
                            values[CashSalesColumn.DESCRIPTION_3.column],
                            values[CashSalesColumn.CHEQUE_NUMBER_BANK.column],
                            FormatHelper.formatCurrency(values[CashSalesColumn.AMOUNT.column]),
                            FormatHelper.formatCurrency(values[CashSalesColumn.UNAPPLIED.column]),
                            values[CashSalesColumn.ENTRY_AGENT.column],
                            values[CashSalesColumn.ENTRY_ENTRY.column],
                            values[CashSalesColumn.ENTRY_BRANCH.column],
                            FormatHelper.formatQuantity(values[CashSalesColumn.QUANTITY.column]),
                            values[CashSalesColumn.STATUS.column]);

                    cashSalesList.add(cs);
                }

                // Update the UI and then hide the progress bar
                activity.runOnUiThread(() -> {
                    // pageCount is 0 for the first page, so its rows replace whatever the adapter
                    // held; later pages are merged with addAll and placed by index. Example: a
                    // first page of 4 rows gives 4 in the list, and a second page of 3 then gives
                    // 7.
                    if (pageCount == 0)
                        mAdapter.replaceAll(cashSalesList);
                    else
                        mAdapter.addAll(cashSalesList);

                    // The count is incremented on the UI thread and only after the rows are in the
                    // adapter, so the next response's replace-or-add choice already sees this
                    // page.
                    pageCount++;

                    mProgressBar.setVisibility(View.GONE);
                });

            });
            // shutdown still runs the queued task, then lets the thread end, so no idle thread
            // outlives the call.
            executor.shutdown();
        }

        /**
         * Backed by a SortedList whose callback passes inserts, removals and moves on as the
         * matching RecyclerView notifications, so changes to the SortedList show on screen.
         */
        private static class CashSalesAdapter extends SortedListAdapter<CashSalesAdapter.CashSalesViewHolder, CashSales> {

            public CashSalesAdapter(Comparator<CashSales> comparator) {
                super();

                // The list is stored in the base class's mSortedList field, which onBindViewHolder
                // reads. The comparator given to the constructor fixes the order of every row.
                mSortedList = new SortedList<>(CashSales.class, new SortedList.Callback<CashSales>() {
                    @Override
                    public int compare(CashSales o1, CashSales o2) {
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(CashSales oldItem, CashSales newItem) {
                        // CashSales does not override equals, so this compares identity just like
                        // areItemsTheSame: each newly parsed row is treated as a different item.
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(CashSales item1, CashSales item2) {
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

            @NonNull
            @Override
            public CashSalesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // attachToRoot is false because RecyclerView attaches the row view itself; parent
                // is passed only so the layout's root gets the right layout params.
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.activity_receivable_cs_cash_sales_entry, parent, false);

                return new CashSalesViewHolder(itemView);
            }

            @Override
            public void onBindViewHolder(@NonNull CashSalesViewHolder holder, int position) {
                // position is the row's rank in the SortedList, not the value of its stored index.
                holder.bindData(mSortedList.get(position));
            }

            /**
             * Looks up every row view once when the holder is created, so binding a recycled
             * holder only sets text and values.
             */
            static class CashSalesViewHolder extends RecyclerView.ViewHolder {

                private final TextView textIndex;
                private final TextView textSalesNumber;
                private final TextView textDescription;
                private final TextView textCustomer;

                private final EntryFieldView entryDate;
                private final EntryFieldView entryChequeNumberBank;
                private final EntryFieldView entryAmount;
                private final EntryFieldView entryUnapplied;
                private final EntryFieldView entryAgent;
                private final EntryFieldView entryEntry;
                private final EntryFieldView entryBranch;
                private final EntryFieldView entryQuantity;
                private final EntryFieldView entryStatus;

                CashSalesViewHolder(View itemView) {
                    super(itemView);

                    textIndex = itemView.findViewById(R.id.receivable_cs_cash_sales_cash_sales_index);
                    textSalesNumber = itemView.findViewById(R.id.receivable_cs_cash_sales_cash_sales_number);
                    textDescription = itemView.findViewById(R.id.receivable_cs_cash_sales_description);
                    textCustomer = itemView.findViewById(R.id.receivable_cs_cash_sales_customer);

                    entryDate = itemView.findViewById(R.id.receivable_cs_cash_sales_date);
                    entryChequeNumberBank = itemView.findViewById(R.id.receivable_cs_cash_sales_cheque_number_bank);
                    entryAmount = itemView.findViewById(R.id.receivable_cs_cash_sales_amount);
                    entryUnapplied = itemView.findViewById(R.id.receivable_cs_cash_sales_unapplied);
                    entryAgent = itemView.findViewById(R.id.receivable_cs_cash_sales_agent);
                    entryEntry = itemView.findViewById(R.id.receivable_cs_cash_sales_entry);
                    entryBranch = itemView.findViewById(R.id.receivable_cs_cash_sales_branch);
                    entryQuantity = itemView.findViewById(R.id.receivable_cs_cash_sales_quantity);
                    entryStatus = itemView.findViewById(R.id.receivable_cs_cash_sales_status);
                }

                /**
                 * Every view is overwritten on each bind, so a recycled holder shows nothing left
                 * over from its previous row.
                 */
                private void bindData(CashSales cashSales) {
                    // The format call turns the number into text. Adding 1 makes a stored index of
                    // 0 show as 1, matching the offset arithmetic in executeTask.
                    textIndex.setText(String.format("%s", cashSales.getIndex() + 1));
                    textSalesNumber.setText(cashSales.getCashSalesNumber());
                    textDescription.setText(cashSales.getDescription());
                    textCustomer.setText(cashSales.getCustomer());

                    entryDate.setValue(cashSales.getDate());
                    entryChequeNumberBank.setValue(cashSales.getChequeNumberBank());
                    entryAmount.setValue(cashSales.getAmount());
                    entryUnapplied.setValue(cashSales.getUnapplied());
                    entryAgent.setValue(cashSales.getAgent());
                    entryEntry.setValue(cashSales.getEntry());
                    entryBranch.setValue(cashSales.getBranch());
                    entryQuantity.setValue(cashSales.getQuantity());
                    entryStatus.setValue(cashSales.getStatus());
                }
            }
        }

        /**
         * Immutable cash-sale row: index fixes its place in the sorted list, and the other fields
         * hold display-ready text, with amounts and quantity already formatted by executeTask.
         */
        private static class CashSales {
            private final int index;
            private final String date;
            private final String cashSalesNumber;
            private final String customer;
            private final String description;
            private final String chequeNumberBank;
            private final String amount;
            private final String unapplied;
            private final String agent;
            private final String entry;
            private final String branch;
            private final String quantity;
            private final String status;

            private CashSales(int index, String date, String cashSalesNumber,
                              String customer, String descriptionLine0, String descriptionLine1,
                              String descriptionLine2, String chequeNumberBank, String amount,
                              String unapplied, String agent, String entry, String branch,
                              String quantity, String status) {
                this.index = index;
                this.date = date;
                this.cashSalesNumber = cashSalesNumber;
                this.customer = customer;
                // Joins the first part, a platform line separator, the second part, and then the
                // third part in square brackets. For example, parts "A", "B" and "C" give
                // "A\nB[C]" where the separator is \n. A null part is written as the text null.
                this.description = String.format("%s%n%s[%s]", descriptionLine0, descriptionLine1, descriptionLine2);
                this.chequeNumberBank = chequeNumberBank;
                this.amount = amount;
                this.unapplied = unapplied;
                this.agent = agent;
                this.entry = entry;
                this.branch = branch;
                this.quantity = quantity;
                this.status = status;
            }

            public int getIndex() {
                return index;
            }

            String getDate() {
                return date;
            }

            String getCashSalesNumber() {
                return cashSalesNumber;
            }

            String getCustomer() {
                return customer;
            }

            String getDescription() {
                return description;
            }

            String getChequeNumberBank() {
                return chequeNumberBank;
            }

            String getAmount() {
                return amount;
            }

            String getUnapplied() {
                return unapplied;
            }

            public String getAgent() {
                return agent;
            }

            String getEntry() {
                return entry;
            }

            public String getBranch() {
                return branch;
            }

            String getQuantity() {
                return quantity;
            }

            String getStatus() {
                return status;
            }
        }

        /**
         * Declaration order does not follow the column positions, and only column is read, so
         * reordering the constants changes nothing, while changing a number changes which field is
         * read. DESCRIPTION_1 (21) fills the description's first part, and DESCRIPTION_2 and
         * DESCRIPTION_3 fill the second and third.
         */
        private enum CashSalesColumn {
            DATE(2),
            CASH_SALES_NUMBER(0),
            CUSTOMER(3),
            DESCRIPTION_1(21),
            DESCRIPTION_2(5),
            DESCRIPTION_3(6),
            CHEQUE_NUMBER_BANK(18),
            AMOUNT(25),
            UNAPPLIED(17),
            ENTRY_AGENT(13),
            ENTRY_ENTRY(16),
            ENTRY_BRANCH(12),
            QUANTITY(22),
            STATUS(7);

            final int column;

            CashSalesColumn(int column) {
                this.column = column;
            }
        }

    }

}
