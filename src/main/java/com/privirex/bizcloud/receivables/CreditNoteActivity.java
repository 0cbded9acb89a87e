/*
 * Shows receivable credit notes as a scrolling list filled page by page from text delivered to the
 * fragment for the credit-note server action. The activity sets that action, then finds or creates
 * the list fragment and passes the action to it as an argument. The fragment's executeTask parses
 * one page on a background thread into CreditNote rows, each tagged with a running index. On the
 * UI thread it then replaces the list for the first page or appends later pages. The adapter keeps
 * the rows in a SortedList ordered by that index, and the view holder fills one row layout per
 * note, prefixing each amount with its currency.
 */
package com.privirex.bizcloud.receivables;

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

public class CreditNoteActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the field already holds the credit-note action while
        // the base class's onCreate runs.
        mTableServerAction = ServerActionHelper.ServerAction.RECEIVABLES_CREDIT_NOTE;

        super.onCreate(savedInstanceState);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the FragmentManager restores the fragment under this tag,
        // so it is reused; a new CreditNoteFragment is built only when none is found.
        mRecyclerFragment = (RecyclerFragment) fragmentManager
                .findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new CreditNoteFragment();
        }

        // The fragment receives the same server action through its arguments, under the fragment's
        // argument key.
        Bundle fragmentArgs = new Bundle();
        fragmentArgs.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION",
                mTableServerAction);

        mRecyclerFragment.setArguments(fragmentArgs);

        // Added only on a fresh start: when state is restored, the FragmentManager has already
        // re-added the fragment, and adding it again would put a second copy in the container.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                    .commit();
        }
    }

    /**
     * Turns each page of server text into CreditNote rows and shows them in its RecyclerView.
     */
    public static class CreditNoteFragment extends RecyclerFragment {
        /**
         * Orders rows by their running index alone, so notes appear in the order they were parsed,
         * not by date or amount.
         */
        private static final Comparator<CreditNote> INDEX_COMPARATOR
                = Comparators.comparing(CreditNote::getIndex);
        private CreditNoteAdapter mAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Built once per fragment instance, so onResume can reattach the same adapter and its
            // rows.
            mAdapter = new CreditNoteAdapter(INDEX_COMPARATOR);
        }

        @Override
        public void onResume() {
            super.onResume();

            // Reattaches only when needed, because calling setAdapter again, even with the same
            // adapter, makes the RecyclerView drop and rebind all its row views.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            // Set only once; a RecyclerView without a layout manager shows no rows.
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(String input) {
            // Each call gets a fresh single-thread executor whose thread is a daemon, so it does
            // not keep the process from exiting.
            ExecutorService executorService = Executors.newSingleThreadExecutor(runnable -> {
                Thread t = new Thread(runnable);
                t.setDaemon(true);
                return t;
            });
            executorService.execute(() -> {
                // getActivity returns null once the fragment is detached, and the task then ends
                // without parsing or touching any view.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // View changes must happen on the UI thread, so each one is posted through the
                // activity.
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
                List<CreditNote> result = new ArrayList<>();
                String[] lines = FormatHelper.splitLevel2InputString(input);
                // index continues from the page offset. The comparator sorts by it, so rows keep
                // the server's order across pages.
                int index = getOffset();
                // Example: with an offset of 20 and three lines, the notes get indexes 20, 21 and
                // 22, so this page sorts after one that used 0 to 19.
                for (String line : lines) {
                    // A line must split into at least seven columns. A shorter line throws
                    // ArrayIndexOutOfBoundsException on the executor thread, which ends the task
                    // before the list or the progress bar is updated.
                    String[] columns = FormatHelper.splitInputString(line);
                    // Both amounts are formatted here during parsing, so the view holder only adds
                    // the currency code.
                    CreditNote creditNote = new CreditNote(index,
                            columns[CreditNoteColumn.DATE.column],
                            columns[CreditNoteColumn.CREDIT_NOTE_NUMBER.column],
                            columns[CreditNoteColumn.CUSTOMER.column],
                            columns[CreditNoteColumn.DESCRIPTION.column],
                            columns[CreditNoteColumn.CURRENCY.column],
                            FormatHelper.formatCurrency(columns[CreditNoteColumn.NET_TOTAL_AMOUNT.column]),
                            FormatHelper.formatCurrency(columns[CreditNoteColumn.KNOCK_OFF_AMOUNT.column]));
                    result.add(creditNote);
                    index++;
                }
                // The result list is filled only on the background thread before it is posted, and
                // the adapter is changed only here on the UI thread.
                activity.runOnUiThread(() -> {
                    // A pageCount of 0 marks the first page, so replaceAll swaps out any rows
                    // already shown. Later pages are merged into the sorted list with addAll.
                    if (pageCount == 0) {
                        mAdapter.replaceAll(result);
                    } else {
                        mAdapter.addAll(result);
                    }

                    // Incremented after the adapter has changed, so the next page takes the addAll
                    // branch.
                    pageCount++;

                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // shutdown accepts no new work but lets the task already submitted run to the end,
            // after which the thread stops.
            executorService.shutdown();
        }

        /**
         * Rows live in a SortedList, and each change it reports is forwarded to the RecyclerView
         * as an item notification, so only the affected rows redraw.
         */
        private static class CreditNoteAdapter
                extends SortedListAdapter<CreditNoteAdapter.CreditNoteViewHolder, CreditNote> {

            public CreditNoteAdapter(Comparator<CreditNote> comparator) {
                super();
                mSortedList = new SortedList<>(CreditNote.class, new SortedList.Callback<CreditNote>() {
                    @Override
                    public int compare(CreditNote o1, CreditNote o2) {
                        // Delegates to the comparator given to the constructor, which here is the
                        // index comparator.
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(CreditNote oldItem, CreditNote newItem) {
                        // CreditNote does not override equals, so this compares object identity.
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(CreditNote item1, CreditNote item2) {
                        // Two notes count as the same item only when they are the same object;
                        // notes with equal fields remain separate rows.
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
            public CreditNoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // attachToRoot is false because the RecyclerView attaches the row view itself.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_receivable_cn_credit_note_entry, parent, false);
                return new CreditNoteViewHolder(view);
            }

            @Override
            public void onBindViewHolder(CreditNoteViewHolder holder, int position) {
                // Rows are read from the SortedList by position, so the on-screen order is the
                // comparator's order.
                holder.bindData(mSortedList.get(position));
            }

            /**
             * Looks up the row's views once, when the holder is created, so rebinding a recycled
             * row needs no view lookups.
             */
            static class CreditNoteViewHolder extends RecyclerView.ViewHolder {
                private final TextView textDate;
                private final TextView textCreditNoteNumber;
                private final TextView textCustomer;
                private final EntryFieldView entryDescription;
                private final EntryFieldView entryNetTotalAmount;
                private final EntryFieldView entryKnockOffAmount;

                CreditNoteViewHolder(View itemView) {
                    super(itemView);
                    textDate = itemView.findViewById(R.id.receivable_cn_credit_note_date);
                    textCreditNoteNumber = itemView.findViewById(R.id.receivable_cn_credit_note_credit_note_number);
                    textCustomer = itemView.findViewById(R.id.receivable_cn_credit_note_customer);
                    entryDescription = itemView.findViewById(R.id.receivable_cn_credit_note_description);
                    entryNetTotalAmount = itemView.findViewById(R.id.receivable_cn_credit_note_net_total_amount);
                    entryKnockOffAmount = itemView.findViewById(R.id.receivable_cn_credit_note_knock_off_amount);
                }

                /**
                 * Every field is overwritten on each bind, so a recycled row keeps nothing from
                 * the note it showed before.
                 */
                private void bindData(CreditNote creditNote) {
                    textDate.setText(creditNote.getDate());
                    textCreditNoteNumber.setText(creditNote.getCreditNoteNumber());
                    textCustomer.setText(creditNote.getCustomer());
                    entryDescription.setValue(creditNote.getDescription());
                    // Example: currency "USD" and a formatted amount "150.00" are shown as "USD
                    // 150.00".
                    entryNetTotalAmount.setValue(String.format("%s %s", creditNote.getCurrency(), creditNote.getNetTotalAmount()));
                    entryKnockOffAmount.setValue(String.format("%s %s", creditNote.getCurrency(), creditNote.getKnockOffAmount()));
                }
            }
        }

        /**
         * Immutable row built only in executeTask: index is the sort key, and every other field is
         * a display string.
         */
        private static class CreditNote {
            private final int index;
            private final String date;
            private final String creditNoteNumber;
            private final String customer;
            private final String description;
            private final String currency;
            private final String netTotalAmount;
            private final String knockOffAmount;

            private CreditNote(int index, String date, String creditNoteNumber, String customer, String description, String currency, String netTotalAmount, String knockOffAmount) {
                this.index = index;
                this.date = date;
                this.creditNoteNumber = creditNoteNumber;
                this.customer = customer;
                this.description = description;
                this.currency = currency;
                this.netTotalAmount = netTotalAmount;
                this.knockOffAmount = knockOffAmount;
            }

            public int getIndex() {
                return index;
            }

            String getDate() {
                return date;
            }

            String getCreditNoteNumber() {
                return creditNoteNumber;
            }

            String getCustomer() {
                return customer;
            }

            String getDescription() {
                return description;
            }

            String getCurrency() {
                return currency;
            }

            String getNetTotalAmount() {
                return netTotalAmount;
            }

            String getKnockOffAmount() {
                return knockOffAmount;
            }
        }

        /**
         * Gives the position of each field within one split line; executeTask reads columns by
         * these numbers, so they must match the order in the server text.
         */
        private enum CreditNoteColumn {
            DATE(0),
            CREDIT_NOTE_NUMBER(1),
            CUSTOMER(2),
            DESCRIPTION(3),
            CURRENCY(4),
            NET_TOTAL_AMOUNT(5),
            KNOCK_OFF_AMOUNT(6);

            final int column;

            CreditNoteColumn(int column) {
                this.column = column;
            }
        }
    }
}
