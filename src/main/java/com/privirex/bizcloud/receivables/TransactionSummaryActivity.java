/*
 * Displays the receivables transaction-summary report as a scrolling list. The activity sets the
 * report's server action, then reuses or creates the list fragment, passes the action to it as an
 * argument and attaches it once. The fragment hands each server response to executeTask. That
 * method splits the response into rows on a short-lived background thread and builds immutable
 * TransactionSummary objects. It then posts them back to the UI thread, where the first page
 * replaces the adapter's contents and later pages are added. The adapter keeps the rows in a
 * SortedList ordered by index, and the view holder copies one row's fields into the row layout.
 */
package com.privirex.bizcloud.receivables;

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

public class TransactionSummaryActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The action is assigned before super.onCreate, so it is already set while the base
        // class's onCreate runs; it is then passed on to the fragment below.
        mTableServerAction = ServerActionHelper.ServerAction.RECEIVABLES_REPORT_TRANSACTION_SUMMARY;

        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        // After a configuration change the FragmentManager restores the fragment under this tag,
        // so the existing instance is reused instead of a second list being created.
        mRecyclerFragment = (RecyclerFragment) fm.findFragmentByTag(
                "com.privirex.bizcloud.helper.RecyclerFragment.TAG");

        if (mRecyclerFragment == null) {
            mRecyclerFragment = new TransactionSummaryFragment();
        }

        // Arguments go onto both a new and a restored fragment, carrying the server action under
        // the RecyclerFragment argument key.
        Bundle args = new Bundle();
        args.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(args);

        // The fragment is added only on a fresh start. On recreation the restored fragment is
        // already attached to the container, and adding it again would put a second copy on
        // screen.
        if (savedInstanceState == null) {
            // Add the fragment
            fm.beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                    .commit();
        }
    }

    /**
     * Turns each page of the server response into rows and feeds them to its sorted adapter. The
     * paging state (pageCount, getOffset), mRecyclerView and mProgressBar come from
     * RecyclerFragment.
     */
    public static class TransactionSummaryFragment extends RecyclerFragment {

        /**
         * Rows sort by their index, not by the order in which they reach the SortedList. Two rows
         * with the same index compare as equal, and because areItemsTheSame checks identity,
         * SortedList keeps both rather than replacing one with the other.
         */
        private static final Comparator<TransactionSummary> INDEX_COMPARATOR =
                Comparators.comparing(TransactionSummary::getIndex);

        private TransactionSummaryAdapter mAdapter;

        /**
         * The adapter is built once per fragment instance, in onCreate rather than onResume, so
         * the rows already loaded stay in its SortedList while the fragment is paused and resumed.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Initialise the Adapter
            mAdapter = new TransactionSummaryAdapter(INDEX_COMPARATOR);
        }

        @Override
        public void onResume() {
            super.onResume();

            // Add Adapter and LayoutManger to RecyclerView
            if (mRecyclerView.getAdapter() != mAdapter) {
                // Setting an adapter makes the RecyclerView drop its current views and rebind, so
                // it is set only when this adapter is not already attached.
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                // Only the first resume installs a vertical LinearLayoutManager; installing a
                // fresh one on every resume would reset the list's layout.
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        /**
         * Each call builds its own single-thread executor whose thread is a daemon, so a parse
         * still in progress does not hold up JVM shutdown. The task shows the progress bar, parses
         * every row, then posts one UI-thread block that updates the adapter, increments pageCount
         * and hides the bar. The adapter and pageCount are changed only inside that UI-thread
         * block.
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
                // If the fragment is no longer attached there is no activity to post to, so the
                // task ends without parsing the response.
                if (activity == null) {
                    return;
                }
                // Views may only be touched on the UI thread, so the visibility change is posted
                // rather than made here.
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

                List<TransactionSummary> transactionSummaryList = new ArrayList<>();

                String[] transactionSummaries = FormatHelper.splitLevel2InputString(response);
                // Each level-2 entry is one row; its index counts on from the page offset, so the
                // second page's rows get 51, 52 and so on.
                for (int i = 0, transactionSummariesLength = transactionSummaries.length;
                     i < transactionSummariesLength; i++) {
                    // BALANCE reads position 7, so each row must split into at least 8 fields. A
                    // shorter row throws ArrayIndexOutOfBoundsException on this background thread,
                    // and no rows from this response are posted.
                    String[] values = FormatHelper.splitInputString(transactionSummaries[i]);

                    // The amount fields are stored exactly as received, with no currency
                    // formatting. TransactionSummaryColumn supplies each field's position in the
                    // split row.
                    TransactionSummary ts = new TransactionSummary(getOffset() + i, values[TransactionSummaryColumn.ACCOUNT_NUMBER.column],
                            values[TransactionSummaryColumn.CUSTOMER_NAME.column],
                            values[TransactionSummaryColumn.INVOICE.column],
                            values[TransactionSummaryColumn.DEBIT_NOTE.column],
                            values[TransactionSummaryColumn.CREDIT_NOTE.column],
                            values[TransactionSummaryColumn.PAYMENT.column],
                            values[TransactionSummaryColumn.BALANCE.column]);

                    transactionSummaryList.add(ts);
                }

                // Update the UI and then hide the progress bar
                activity.runOnUiThread(() -> {
                    // pageCount is 0 for the first page, so its rows replace whatever the adapter
                    // held; later pages are merged in with addAll and placed by index. Example: a
                    // first response of 3 rows gives a list of 3, and a second response of 2 rows
                    // then gives 5.
                    if (pageCount == 0)
                        mAdapter.replaceAll(transactionSummaryList);
                    else
                        mAdapter.addAll(transactionSummaryList);

                    // The count is incremented on the UI thread and only after the rows are in the
                    // adapter, so the next response's replace-or-add choice sees this page as
                    // loaded.
                    pageCount++;

                    mProgressBar.setVisibility(View.GONE);
                });

            });
            // shutdown still runs the task already queued, then lets the thread end, so each call
            // leaves no idle thread behind.
            executor.shutdown();
        }

        /**
         * Backed by a SortedList whose callback turns inserts, removals and moves into the
         * matching RecyclerView notifications, so changes made to the SortedList reach the list on
         * screen.
         */
        private static class TransactionSummaryAdapter extends SortedListAdapter<TransactionSummaryAdapter.TransactionSummaryViewHolder,
                TransactionSummary> {

            public TransactionSummaryAdapter(Comparator<TransactionSummary> comparator) {
                super();

                // The SortedList is stored in the base class's mSortedList field, which
                // onBindViewHolder reads. The comparator passed in fixes the order of every row.
                mSortedList = new SortedList<>(TransactionSummary.class, new SortedList.Callback<TransactionSummary>() {
                    @Override
                    public int compare(TransactionSummary o1, TransactionSummary o2) {
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(TransactionSummary oldItem, TransactionSummary newItem) {
                        // TransactionSummary does not override equals, so this compares identity
                        // just like areItemsTheSame: each newly parsed row counts as a different
                        // item.
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(TransactionSummary item1, TransactionSummary item2) {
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
            public TransactionSummaryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // attachToRoot is false because RecyclerView attaches the row view itself; parent
                // is passed only so the layout's root gets the right layout params.
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.activity_receivable_report_transaction_summary_entry, parent, false);

                return new TransactionSummaryViewHolder(itemView);
            }

            @Override
            public void onBindViewHolder(@NonNull TransactionSummaryViewHolder holder, int position) {
                // position is the row's rank in the SortedList, not the value of its index field.
                holder.bindData(mSortedList.get(position), position);
            }

            /**
             * Looks up the row's views once when the holder is created, so binding a recycled
             * holder only sets text and values.
             */
            static class TransactionSummaryViewHolder extends RecyclerView.ViewHolder {

                private final TextView textAccountNumber;
                private final TextView textCustomerName;
                private final EntryFieldView entryInvoice;
                private final EntryFieldView entryDebitNote;
                private final EntryFieldView entryCreditNote;
                private final EntryFieldView entryPayment;
                private final EntryFieldView entryBalance;

                TransactionSummaryViewHolder(View itemView) {
                    super(itemView);

                    textAccountNumber = itemView.findViewById(R.id.receivable_report_transaction_summary_account_number);
                    textCustomerName = itemView.findViewById(R.id.receivable_report_transaction_summary_customer_name);
                    entryInvoice = itemView.findViewById(R.id.receivable_report_transaction_summary_invoice);
                    entryDebitNote = itemView.findViewById(R.id.receivable_report_transaction_summary_debit_note);
                    entryCreditNote = itemView.findViewById(R.id.receivable_report_transaction_summary_credit_note);
                    entryPayment = itemView.findViewById(R.id.receivable_report_transaction_summary_payment);
                    entryBalance = itemView.findViewById(R.id.receivable_report_transaction_summary_balance);
                }

                /**
                 * Every field is overwritten on each bind, so a recycled holder shows nothing left
                 * over from the row it held before.
                 */
                private void bindData(TransactionSummary transactionSummary, int position) {
                    textAccountNumber.setText(transactionSummary.getAccountNumber());
                    textCustomerName.setText(transactionSummary.getCustomerName());
                    entryInvoice.setValue(transactionSummary.getInvoice());
                    entryDebitNote.setValue(transactionSummary.getDebitNote());
                    entryCreditNote.setValue(transactionSummary.getCreditNote());
                    entryPayment.setValue(transactionSummary.getPayment());
                    entryBalance.setValue(transactionSummary.getBalance());
                }

            }
        }

        /**
         * Immutable row of the report: index fixes its place in the sorted list, and the other
         * fields are the raw strings shown in the row.
         */
        private static class TransactionSummary {
            private final int index;
            private final String accountNumber;
            private final String customerName;
            private final String invoice;
            private final String debitNote;
            private final String creditNote;
            private final String payment;
            private final String balance;

            private TransactionSummary(int index, String accountNumber, String customerName,
                                       String invoice, String debitNote, String creditNote, String payment, String balance) {
                this.index = index;
                this.accountNumber = accountNumber;
                this.customerName = customerName;
                this.invoice = invoice;
                this.debitNote = debitNote;
                this.creditNote = creditNote;
                this.payment = payment;
                this.balance = balance;
            }

            public int getIndex() {
                return index;
            }

            String getAccountNumber() {
                return accountNumber;
            }

            String getCustomerName() {
                return customerName;
            }

            String getInvoice() {
                return invoice;
            }

            String getDebitNote() {
                return debitNote;
            }

            String getCreditNote() {
                return creditNote;
            }

            String getPayment() {
                return payment;
            }

            String getBalance() {
                return balance;
            }
        }

        /**
         * Maps each field to its position in a split row. Only column is read, never the enum
         * order, and no constant reads position 2.
         */
        private enum TransactionSummaryColumn {
            ACCOUNT_NUMBER(0),
            CUSTOMER_NAME(1),
            INVOICE(3),
            DEBIT_NOTE(4),
            CREDIT_NOTE(5),
            PAYMENT(6),
            BALANCE(7);

            final int column;

            TransactionSummaryColumn(int column) {
                this.column = column;
            }

        }

    }

}
