/*
 * Shows a statement-of-account list of debtors, with debtor ledger, name, phone and formatted
 * balance. onCreate sets mTableServerAction to the statement-of-account action and creates the
 * adapter. onResume attaches that same adapter and a linear layout manager to the base class's
 * mRecyclerView. executeTask receives the response text and parses it into rows on a daemon
 * background thread. It then hands the finished list to the adapter on the UI thread, showing
 * mProgressBar while the work runs.
 */
package com.privirex.bizcloud.receivables;

import android.os.Bundle;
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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AgingSummaryActivity extends RecyclerActivity {
    private StatementAccountAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receivable_report_statement_account);
        // Must be set before the base class uses it, which is why it is assigned in onCreate.
        mTableServerAction = ServerActionHelper.ServerAction.RECEIVABLES_REPORT_STATEMENT_OF_ACCOUNT;
        // A single adapter instance is kept for the activity's lifetime; onResume and executeTask
        // both rely on it.
        mAdapter = new StatementAccountAdapter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same adapter object is attached only when missing, so rows that were already
        // loaded stay in place.
        if (mRecyclerView.getAdapter() != mAdapter) {
            mRecyclerView.setAdapter(mAdapter);
        }
        if (mRecyclerView.getLayoutManager() == null) {
            // The layout manager is only added once, so returning to the screen keeps the existing
            // scroll setup.
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        }
    }

    @Override
    protected void executeTask(String response) {
        // Each call gets its own single-thread executor. The thread is a daemon, so it never keeps
        // the process alive on its own.
        ExecutorService executor = Executors.newSingleThreadExecutor(
                r -> {
                    Thread t = new Thread(r);
                    t.setDaemon(true);
                    return t;
                });
        executor.execute(() -> {
            // Views may only be changed on the UI thread, so the spinner is shown through
            // runOnUiThread even though the parsing runs here.
            runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
            List<StatementAccount> statementAccountList = new ArrayList<>();
            // The response is split into rows by splitLevel2InputString, and each row is split
            // into fields by splitInputString; the separators are defined in FormatHelper.
            String[] statementAccountArray = FormatHelper
                    .splitLevel2InputString(response);
            for (String statementAccountString : statementAccountArray) {
                String[] valueArray = FormatHelper.splitInputString(statementAccountString);
                // Each row must yield at least six fields, because index 5 is read; a shorter row
                // throws ArrayIndexOutOfBoundsException on this background thread.
                StatementAccount statementAccount = new StatementAccount(valueArray[StatementAccountColumn.DEBTOR_GENERAL_LEDGER.column],
                        valueArray[StatementAccountColumn.NAME.column],
                        valueArray[StatementAccountColumn.PHONE.column],
                        FormatHelper.formatCurrency(valueArray[StatementAccountColumn.BALANCE.column]));
                statementAccountList.add(statementAccount);
            }
            // A new list is built off the UI thread and then swapped in whole, so the adapter's
            // list is never changed while the RecyclerView reads it.
            runOnUiThread(() -> {
                mAdapter.setStatementAccounts(statementAccountList);
                mAdapter.notifyDataSetChanged();
                mProgressBar.setVisibility(View.GONE);
            });
        });
        // shutdown does not cancel the task already queued; it lets that task finish, and then the
        // thread ends.
        executor.shutdown();
    }

    /**
     * The type Statement account adapter.
     */
    static class StatementAccountAdapter extends RecyclerView.Adapter<StatementAccountAdapter.StatementAccountViewHolder> {
        /**
         * The List Items.
         */
        private List<StatementAccount> statementAccounts;

        /**
         * Sets the statement accounts.
         *
         * @param statementAccounts the statementAccounts
         */
        void setStatementAccounts(List<StatementAccount> statementAccounts) {
            // Only swaps the reference; the caller must call notifyDataSetChanged afterwards, as
            // executeTask does.
            this.statementAccounts = statementAccounts;
        }

        @NonNull
        @Override
        public StatementAccountViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(
                    R.layout.activity_receivable_report_statement_account_entry,
                    viewGroup, false);
            // Each row is inflated without attaching it to the parent, since RecyclerView adds it
            // itself.
            return new StatementAccountViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull
                                             StatementAccountViewHolder statementAccountViewHolder, int i) {
            // Called only for positions below getItemCount, so the list is non-null here.
            statementAccountViewHolder.bindData(statementAccounts.get(i));
        }

        @Override
        public int getItemCount() {
            // Reports 0 until the first response is parsed, so an empty list is shown instead of
            // the adapter reading a null list.
            return statementAccounts == null ? 0 : statementAccounts.size();
        }

        /**
         * The type Statement account view holder.
         */
        static class StatementAccountViewHolder extends RecyclerView.ViewHolder {
            /**
             * The m Text Debtor General Ledger.
             */
            private final TextView textDebtorGeneralLedger;

            /**
             * The m Text Name.
             */
            private final TextView textName;

            /**
             * The m Text Phone.
             */
            private final TextView textPhone;

            /**
             * The m Text Balance.
             */
            private final TextView textBalance;

            /**
             * Looks up the four TextViews once per inflated row, so binding a row only sets text.
             */
            StatementAccountViewHolder(View itemView) {
                super(itemView);
                textDebtorGeneralLedger = itemView
                        .findViewById(R.id.receivable_report_statement_account_debtor_general_ledger);
                textName = itemView.findViewById(R.id.receivable_report_statement_account_name);
                textPhone = itemView.findViewById(R.id.receivable_report_statement_account_phone);
                textBalance = itemView.findViewById(R.id.receivable_report_statement_account_balance);
            }

            private void bindData(StatementAccount statementAccount) {
                // Values come from the parsed fields as they are, except the balance, which was
                // formatted with FormatHelper.formatCurrency during parsing.
                textDebtorGeneralLedger.setText(statementAccount.getDebtorGeneralLedger());
                textName.setText(statementAccount.getName());
                textPhone.setText(statementAccount.getPhone());
                textBalance.setText(statementAccount.getBalance());
            }
        }
    }

    /**
     * The type StatementAccount.
     */
    private static class StatementAccount {
        private final String debtorGeneralLedger;
        private final String name;
        private final String phone;
        /**
         * Holds display text that has already passed through formatCurrency, not a number.
         */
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

        String getDebtorGeneralLedger() {
            return debtorGeneralLedger;
        }

        String getName() {
            return name;
        }

        String getPhone() {
            return phone;
        }

        String getBalance() {
            return balance;
        }
    }

    /**
     * Maps each displayed value to its index in a split row, and the order of the constants is not
     * the order of the columns. For a row split into f0 to f5: the debtor ledger is f4, the name
     * is f2, the phone is f3, and the balance is f5. Fields f0 and f1 are not read.
     */
    private enum StatementAccountColumn {
        DEBTOR_GENERAL_LEDGER(4),
        NAME(2),
        PHONE(3),
        BALANCE(5);

        final int column;

        StatementAccountColumn(int column) {
            this.column = column;
        }
    }
}
