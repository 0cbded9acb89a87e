/*
 * Lists a contact's transaction history in a RecyclerView. executeTask takes a reply string,
 * splits it into records and fields on a daemon background thread, and builds TransactionHistory
 * objects from the fields at TransactionHistoryColumn positions 0 to 4. Credits and balance go
 * through FormatHelper.formatCurrency. The finished list is then handed to the adapter on the UI
 * thread, followed by a full redraw. Rows are numbered from 1 by their position in the list.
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
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TransactionHistoryActivity extends RecyclerActivity {

    /**
     * Created once per activity instance so the parsed rows survive across resumes.
     */
    private TransactionHistoryAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_transaction_history);

        // CONTACT_TRANSACTION_HISTORY is the server action for this screen's table.
        mTableServerAction = ServerActionHelper.ServerAction.CONTACT_TRANSACTION_HISTORY;
        mAdapter = new TransactionHistoryAdapter();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The adapter is created once in onCreate and reattached only when missing, so the loaded
        // rows and the scroll position are kept.
        if (mRecyclerView.getAdapter() != mAdapter) {
            mRecyclerView.setAdapter(mAdapter);
        }
        if (mRecyclerView.getLayoutManager() == null) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        }
    }

    @Override
    protected void executeTask(String returnString) {
        // The worker thread is a daemon and does not keep the process alive; every call builds a
        // fresh single-thread executor.
        final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });

        executor.execute(() -> {
            // Views may only be changed on the UI thread, so showing the progress bar is posted
            // back.
            runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
            // Built fully off the UI thread and handed over in one step, so the adapter never sees
            // a partly filled list.
            List<TransactionHistory> transactionHistoryList = new ArrayList<>();
            final String[] transactionHistoryArray =
                    FormatHelper.splitLevel2InputString(returnString);

            for (String transactionHistory : transactionHistoryArray) {
                // Fields are read at positions 0 to 4, so a record with fewer than five fields
                // throws ArrayIndexOutOfBoundsException and no list update follows.
                final String[] valueArray = FormatHelper.splitInputString(transactionHistory);
                final TransactionHistory value = new TransactionHistory(
                        valueArray[TransactionHistoryColumn.DATE.column],
                        valueArray[TransactionHistoryColumn.ITEM.column],
                        valueArray[TransactionHistoryColumn.CUSTOMER.column],
                        FormatHelper.formatCurrency(valueArray[TransactionHistoryColumn.CREDITS.column]),
                        FormatHelper.formatCurrency(valueArray[TransactionHistoryColumn.BALANCE.column])
                );
                transactionHistoryList.add(value);
            }

            runOnUiThread(() -> {
                // The list is replaced, not merged, and notifyDataSetChanged redraws every row.
                mAdapter.setTransactionHistories(transactionHistoryList);
                mAdapter.notifyDataSetChanged();
                mProgressBar.setVisibility(View.GONE);
            });
        });
        // shutdown lets the thread end after this one task. When replies overlap, the task that
        // finishes last decides the shown list.
        executor.shutdown();
    }

    static class TransactionHistoryAdapter
            extends RecyclerView.Adapter<TransactionHistoryAdapter.TransactionHistoryViewHolder> {

        /**
         * Set by reference from setTransactionHistories; null until the first reply, which
         * getItemCount reports as 0 rows.
         */
        private List<TransactionHistory> transactionHistories;

        void setTransactionHistories(List<TransactionHistory> transactionHistories) {
            this.transactionHistories = transactionHistories;
        }

        @NonNull
        @Override
        public TransactionHistoryViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            // attachToRoot is false because RecyclerView attaches row views itself.
            final View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.activity_transaction_history_entry, viewGroup, false);
            return new TransactionHistoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull TransactionHistoryViewHolder transactionHistoryViewHolder, int i) {
            transactionHistoryViewHolder.bindData(transactionHistories.get(i), i);
        }

        @Override
        public int getItemCount() {
            return transactionHistories == null ? 0 : transactionHistories.size();
        }

        /**
         * Looks up the six text views once per row view so that rebinding only sets text.
         */
        static class TransactionHistoryViewHolder extends RecyclerView.ViewHolder {

            private final TextView textIndex;
            private final TextView textDate;
            private final TextView textItem;
            private final TextView textCustomer;
            private final TextView textCredits;
            private final TextView textBalance;

            TransactionHistoryViewHolder(@NonNull View itemView) {
                super(itemView);
                textIndex = itemView.findViewById(R.id.index);
                textDate = itemView.findViewById(R.id.transaction_history_date);
                textItem = itemView.findViewById(R.id.transaction_history_item);
                textCustomer = itemView.findViewById(R.id.transaction_history_customer);
                textCredits = itemView.findViewById(R.id.transaction_history_credits);
                textBalance = itemView.findViewById(R.id.transaction_history_balance);
            }

            private void bindData(TransactionHistory transactionHistory, int position) {
                // The index column comes from the adapter position, not from the data, so position
                // 0 shows "1". Locale.US keeps the digits ASCII on any device locale.
                textIndex.setText(String.format(Locale.US, "%s", position + 1));
                textDate.setText(transactionHistory.getDate());
                textItem.setText(transactionHistory.getItem());
                textCustomer.setText(transactionHistory.getCustomer());
                textCredits.setText(transactionHistory.getCredits());
                textBalance.setText(transactionHistory.getBalance());
            }
        }
    }

    /**
     * Holds one transaction as display-ready strings; credits and balance are already
     * currency-formatted when it is created.
     */
    private static class TransactionHistory {

        private final String date;
        private final String item;
        private final String customer;
        private final String credits;
        private final String balance;

        TransactionHistory(String date,
                        String item,
                        String customer,
                        String credits,
                        String balance) {
            this.date = date;
            this.item = item;
            this.customer = customer;
            this.credits = credits;
            this.balance = balance;
        }

        String getDate() {
            return date;
        }

        String getItem() {
            return item;
        }

        String getCustomer() {
            return customer;
        }

        String getCredits() {
            return credits;
        }

        String getBalance() {
            return balance;
        }
    }

    /**
     * Field positions of each value in a split transaction record; unlike the invoice columns they
     * are the contiguous range 0 to 4.
     */
    private enum TransactionHistoryColumn {
        DATE(0),
        ITEM(1),
        CUSTOMER(2),
        CREDITS(3),
        BALANCE(4);

        final int column;
        TransactionHistoryColumn(int column) {
            this.column = column;
        }
    }
}
