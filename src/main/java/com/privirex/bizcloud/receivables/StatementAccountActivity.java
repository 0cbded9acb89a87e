/*
 * Shows the receivables statement-of-account report as a scrolling list. onCreate selects the
 * report's server action and builds the adapter, and onResume attaches that adapter and a vertical
 * layout manager to the recycler view inherited from RecyclerActivity. executeTask parses the
 * response string into rows on a background thread, then hands the finished list to the adapter on
 * the UI thread. Each load replaces the adapter's whole list, which stays null (an empty list on
 * screen) until the first load.
 */
package com.privirex.bizcloud.receivables;

import android.os.Bundle;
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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StatementAccountActivity extends RecyclerActivity {
    private StatementAccountAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receivable_report_statement_account);

        // Selects the statement-of-account report as this screen's action, stored in a field
        // inherited from RecyclerActivity.
        this.mTableServerAction = ServerActionHelper.ServerAction.RECEIVABLES_REPORT_STATEMENT_OF_ACCOUNT;
        this.mAdapter = new StatementAccountAdapter();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Guarded so that returning to the screen does not reattach the same adapter or replace an
        // existing layout manager.
        if (mRecyclerView.getAdapter() != mAdapter) {
            mRecyclerView.setAdapter(mAdapter);
        }
        if (mRecyclerView.getLayoutManager() == null) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        }
    }

    @Override
    protected void executeTask(final String data) {
        // Each call makes its own single-thread executor, and its daemon thread does not keep the
        // process alive if a parse is still running.
        ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread t = new Thread(runnable);
            t.setDaemon(true);
            return t;
        });

        executor.execute(() -> {
            runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

            List<StatementAccount> statementAccountList = new ArrayList<>();
            // The response is split first into rows and then each row into fields. Every row needs
            // at least six fields, since the highest column index used is 5. Only the balance is
            // reformatted as currency; the other fields are shown as received.
            String[] statementAccountArray = FormatHelper.splitLevel2InputString(data);
            for(String statementAccountString : statementAccountArray) {
                String[] valueArray = FormatHelper.splitInputString(statementAccountString);
                StatementAccount statementAccount = new StatementAccount(
                        valueArray[StatementAccountColumn.DEBTOR_GENERAL_LEDGER.column],
                        valueArray[StatementAccountColumn.NAME.column],
                        valueArray[StatementAccountColumn.PHONE.column],
                        FormatHelper.formatCurrency(valueArray[StatementAccountColumn.BALANCE.column])
                );

                statementAccountList.add(statementAccount);
            }

            // The list is fully built off the UI thread and only then swapped in here, because the
            // adapter and views may be touched only on the UI thread. notifyDataSetChanged redraws
            // every row, since the whole list was replaced.
            runOnUiThread(() -> {
                mAdapter.setStatementAccounts(statementAccountList);
                mAdapter.notifyDataSetChanged();
                mProgressBar.setVisibility(View.GONE);
            });
        });
        // shutdown accepts no further tasks but lets the one already submitted run to completion,
        // after which the thread ends.
        executor.shutdown();
    }

    /**
     * Holds no data of its own until setStatementAccounts is called; the caller must then notify
     * it of the change.
     */
    static class StatementAccountAdapter extends RecyclerView.Adapter<StatementAccountAdapter.StatementAccountViewHolder> {
        private List<StatementAccount> statementAccounts;

        void setStatementAccounts(List<StatementAccount> statementAccounts) {
            this.statementAccounts = statementAccounts;
        }

        @Override
        public StatementAccountViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.activity_receivable_report_statement_account_entry, viewGroup, false);
            return new StatementAccountViewHolder(view);
        }

        @Override
        public void onBindViewHolder(StatementAccountViewHolder statementAccountViewHolder, int i) {
            // Position i indexes the list directly. This is only reached when getItemCount is
            // above zero, so the list is non-null here.
            statementAccountViewHolder.bindData(statementAccounts.get(i));
        }

        @Override
        public int getItemCount() {
            // Reports zero rows before the first load, while the list is still null.
            return statementAccounts == null ? 0 : statementAccounts.size();
        }

        static class StatementAccountViewHolder extends RecyclerView.ViewHolder {
            private final TextView textDebtorGeneralLedger;
            private final TextView textName;
            private final TextView textPhone;
            private final TextView textBalance;

            /**
             * Looks up the four text views once per holder, so rebinding a recycled row only sets
             * text.
             */
            StatementAccountViewHolder(View itemView) {
                super(itemView);
                textDebtorGeneralLedger = itemView.findViewById(R.id.receivable_report_statement_account_debtor_general_ledger);
                textName = itemView.findViewById(R.id.receivable_report_statement_account_name);
                textPhone = itemView.findViewById(R.id.receivable_report_statement_account_phone);
                textBalance = itemView.findViewById(R.id.receivable_report_statement_account_balance);
            }

            private void bindData(StatementAccount statementAccount) {
                textDebtorGeneralLedger.setText(statementAccount.getDebtorGeneralLedger());
                textName.setText(statementAccount.getName());
                textPhone.setText(statementAccount.getPhone());
                textBalance.setText(statementAccount.getBalance());
            }
        }
    }

    /**
     * Immutable row built during parsing; balance already holds the currency-formatted text.
     */
    private static class StatementAccount {
        private final String debtorGeneralLedger;
        private final String name;
        private final String phone;
        private final String balance;

        private StatementAccount(
                String debtorGeneralLedger,
                String name,
                String phone,
                String balance) {
            this.debtorGeneralLedger = debtorGeneralLedger;
            this.name = name;
            this.phone = phone;
            this.balance = balance;
        }

        String getDebtorGeneralLedger() { return debtorGeneralLedger; }
        String getName() { return name; }
        String getPhone() { return phone; }
        String getBalance() { return balance; }
    }

    // Index of each field within a row returned by the server
    private enum StatementAccountColumn {
        /**
         * For a row with fields f0 to f5, the ledger is f4, the name f2, the phone f3 and the
         * balance f5. Fields f0 and f1 are not read.
         */
        DEBTOR_GENERAL_LEDGER(4),
        NAME(2),
        PHONE(3),
        BALANCE(5);

        final int column;
        StatementAccountColumn(int column) { this.column = column; }
    }
}
