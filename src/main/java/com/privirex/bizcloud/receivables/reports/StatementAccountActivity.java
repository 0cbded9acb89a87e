/*
 * Shows the receivables statement-of-account report as a scrolling list of debtor rows. The
 * activity sets the server action, then reuses or creates a StatementAccountFragment under a fixed
 * tag and adds it to the container only on a fresh start. When the fragment's executeTask gets the
 * raw reply, a daemon worker splits it into rows and builds StatementAccount objects numbered from
 * the page offset. It posts them to the UI thread, where the first page replaces the adapter's
 * contents and later pages are added. StatementAccountAdapter keeps rows in a SortedList ordered
 * by that index, and its view holder copies each row's four fields into the entry layout.
 */
package com.privirex.bizcloud.receivables.reports;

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

public class StatementAccountActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already in place for anything the base
        // activity reads while it is being created; it is also handed to the fragment below.
        mTableServerAction = ServerActionHelper.ServerAction.RECEIVABLES_REPORT_STATEMENT_OF_ACCOUNT;
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the fragment manager restores the fragment under this tag,
        // so looking it up first keeps the existing instance and its adapter instead of creating a
        // second fragment.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new StatementAccountFragment();
        }
        // The arguments bundle is rebuilt on every create and carries the server action to
        // RecyclerFragment under its argument key.
        Bundle args = new Bundle();
        args.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(args);
        // Only a fresh start adds the fragment; on recreation the restored fragment is already in
        // the container and must not be added again.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().add(R.id.container, mRecyclerFragment,
                    "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                    .commit();
        }
    }

    /**
     * The offset, pageCount, mProgressBar and mRecyclerView used below are inherited from
     * RecyclerFragment; executeTask receives the raw server reply as one string.
     */
    public static class StatementAccountFragment extends RecyclerFragment {
        /**
         * Orders rows by their running index, so the list shows them in the order they were parsed
         * across pages rather than by name or balance.
         */
        private static final Comparator<StatementAccount> INDEX_COMPARATOR =
                Comparators.comparing(StatementAccount::getIndex);
        private StatementAccountAdapter mAdapter;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Built once per fragment instance; onResume attaches it to the current recycler view,
            // so rows already loaded stay in the adapter when the view is attached again.
            mAdapter = new StatementAccountAdapter(INDEX_COMPARATOR);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Re-attached on resume when missing, so the view always points at the adapter
            // created in onCreate.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            // A layout manager is set only when none exists, so one already in place is kept.
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(String input) {
            // Each call gets its own single-thread executor; its thread is marked daemon so it
            // never holds the virtual machine open on its own.
            ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                return thread;
            });

            executor.execute(() -> {
                // The fragment may be detached by the time the worker runs; without an activity
                // there is no way onto the UI thread, so the reply is dropped. The local keeps
                // both UI posts on the same activity.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // Posted to the UI thread because views may only be changed there, not from this
                // worker.
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
                List<StatementAccount> statementAccountList = new ArrayList<>();
                // Each level-2 entry is one account row. The index continues from the page
                // offset, so the second page starts at 51.
                String[] statementAccountArray = FormatHelper.splitLevel2InputString(input);
                int index = getOffset();
                for (String statementAccount : statementAccountArray) {
                    String[] valueArray = FormatHelper.splitInputString(statementAccount);
                    // Values are picked by fixed position (4, 2, 3 and 5), so each row needs at
                    // least six fields, or indexing throws before anything is posted. The balance
                    // is formatted here on the worker, so binding only copies the finished string.
                    StatementAccount statementAccountObj = new StatementAccount(index,
                            valueArray[StatementAccountColumn.DEBTOR_GENERAL_LEDGER.column],
                            valueArray[StatementAccountColumn.NAME.column],
                            valueArray[StatementAccountColumn.PHONE.column],
                            FormatHelper.formatCurrency(valueArray[StatementAccountColumn.BALANCE.column]));
                    statementAccountList.add(statementAccountObj);
                    // Indices stay consecutive within a reply: an offset of 20 with three rows
                    // gives 20, 21 and 22.
                    index++;
                }
                // The list is complete before it is posted and the worker does not touch it again,
                // so only the UI thread reads it from here on.
                activity.runOnUiThread(() -> {
                    // A pageCount of 0 marks the first reply, whose rows replace whatever the
                    // adapter held; later replies are added, and the SortedList places them by
                    // index.
                    if (pageCount == 0) {
                        mAdapter.replaceAll(statementAccountList);
                    } else {
                        mAdapter.addAll(statementAccountList);
                    }
                    // Counted on the UI thread after the rows are in, so the next reply takes the
                    // addAll branch.
                    pageCount++;
                    mProgressBar.setVisibility(View.GONE);

                });

            });
            // shutdown lets the already queued task run to the end and then lets the thread
            // finish; no further tasks are accepted.
            executor.shutdown();
        }

        /**
         * The rows live in a SortedList, and its callback turns each change in that list into the
         * matching RecyclerView notification.
         */
        private static class StatementAccountAdapter extends SortedListAdapter<StatementAccountAdapter.StatementAccountViewHolder, StatementAccount> {
            public StatementAccountAdapter(@NonNull final Comparator<StatementAccount> comparator) {
                super();
                this.mSortedList = new SortedList<>(StatementAccount.class,
                        new SortedList.Callback<StatementAccount>() {

                            @Override
                            public int compare(StatementAccount o1, StatementAccount o2) {
                                // Delegates to the comparator passed in, which is INDEX_COMPARATOR
                                // for this fragment.
                                return comparator.compare(o1, o2);
                            }

                            @Override
                            public void onChanged(int position, int count) {
                                notifyItemRangeInserted(position, count);
                            }

                            @Override
                            public boolean areContentsTheSame(StatementAccount oldItem, StatementAccount newItem) {
                                // StatementAccount does not override equals, so this is reference
                                // equality, the same test as areItemsTheSame.
                                return oldItem.equals(newItem);
                            }

                            @Override
                            public boolean areItemsTheSame(StatementAccount item1, StatementAccount item2) {
                                // Identity test: rows built from separate replies are never the
                                // same item even with equal fields, so a row sent again is
                                // inserted beside the old one instead of replacing it.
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
            public StatementAccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // attachToRoot is false because the RecyclerView attaches the row view itself.
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.activity_receivable_report_statement_account_entry, parent, false);
                return new StatementAccountViewHolder(itemView);
            }

            @Override
            public void onBindViewHolder(StatementAccountViewHolder holder, int position) {
                // The position indexes into the SortedList, which is kept in index order.
                holder.bindData(mSortedList.get(position));
            }

            /**
             * The four views are looked up once per inflated row, so rebinding while scrolling
             * only sets values.
             */
            static class StatementAccountViewHolder extends RecyclerView.ViewHolder {
                private final TextView textDebtorGeneralLedger;
                private final TextView textName;
                private final TextView textPhone;
                private final EntryFieldView entryBalance;

                StatementAccountViewHolder(View itemView) {
                    super(itemView);
                    textDebtorGeneralLedger = itemView.findViewById(R.id.receivable_report_statement_account_debtor_general_ledger);
                    textName = itemView.findViewById(R.id.receivable_report_statement_account_name);
                    textPhone = itemView.findViewById(R.id.receivable_report_statement_account_phone);
                    entryBalance = itemView.findViewById(R.id.receivable_report_statement_account_balance);
                }

                private void bindData(@NonNull final StatementAccount statementAccount) {
                    textDebtorGeneralLedger.setText(statementAccount.getDebtorGeneralLedger());
                    textName.setText(statementAccount.getName());
                    textPhone.setText(statementAccount.getPhone());
                    // Receives the balance already formatted by FormatHelper.formatCurrency in
                    // executeTask.
                    entryBalance.setValue(statementAccount.getBalance());
                }
            }
        }

        /**
         * Immutable row: index is the sort key, and the other four fields are display strings
         * taken from one split entry of the reply.
         */
        private static class StatementAccount {
            private final int index;
            private final String debtorGeneralLedger;
            private final String name;
            private final String phone;
            private final String balance;

            private StatementAccount(final int index, final String debtorGeneralLedger,
                                     final String name, final String phone,
                                     final String balance) {
                this.index = index;
                this.debtorGeneralLedger = debtorGeneralLedger;
                this.name = name;
                this.phone = phone;
                this.balance = balance;
            }

            public int getIndex() {
                return index;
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
         * Maps each displayed value to its position in a split row; positions 0 and 1 are never
         * read.
         */
        private enum StatementAccountColumn {
            DEBTOR_GENERAL_LEDGER(4),
            NAME(2),
            PHONE(3),
            BALANCE(5);

            final int column;

            StatementAccountColumn(final int column) {
                this.column = column;
            }
        }
    }
}
