/*
 * Shows receivable debit notes as a scrolling list filled page by page from text delivered to the
 * fragment for the debit-note server action. The activity sets that action, then finds or creates
 * the list fragment and passes the action to it as an argument. The fragment's executeTask parses
 * one page on a background thread into DebitNote rows, each tagged with a running index. Back on
 * the UI thread, the first page replaces the list and later pages are appended. The adapter keeps
 * the rows in a SortedList ordered by that index, and the view holder fills one row per note,
 * showing the total, paid and outstanding amounts with the currency in front of each.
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

public class DebitNoteActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the field already holds the debit-note action while
        // the base class's onCreate runs.
        mTableServerAction = ServerActionHelper.ServerAction.RECEIVABLES_DEBIT_NOTE;

        super.onCreate(savedInstanceState);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the FragmentManager restores the fragment under this tag,
        // so it is reused; a new DebitNoteFragment is built only when the lookup finds nothing.
        mRecyclerFragment = (RecyclerFragment) fragmentManager
                .findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new DebitNoteFragment();
        }

        // The fragment receives the same server action through its arguments, under the fragment's
        // argument key.
        Bundle fragmentArgs = new Bundle();
        fragmentArgs.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION",
                mTableServerAction);

        mRecyclerFragment.setArguments(fragmentArgs);

        // Added only on a fresh start: on restore, the FragmentManager has already re-added the
        // fragment, and a second add would stack another copy in the container.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                    .commit();
        }
    }

    /**
     * Turns each page of server text into DebitNote rows and shows them in its RecyclerView.
     */
    public static class DebitNoteFragment extends RecyclerFragment {
        /**
         * Orders rows by their running index alone, so notes appear in the order they were parsed,
         * not by date, customer or amount.
         */
        private static final Comparator<DebitNote> INDEX_COMPARATOR
                = Comparators.comparing(DebitNote::getIndex);
        private DebitNoteAdapter mAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Created once per fragment instance, so onResume can hand the same adapter and its
            // rows back to the RecyclerView.
            mAdapter = new DebitNoteAdapter(INDEX_COMPARATOR);
        }

        @Override
        public void onResume() {
            super.onResume();

            // Reattaches only when needed, because setAdapter, even with the same adapter, makes
            // the RecyclerView drop and rebind all its row views.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            // Set only once; a RecyclerView with no layout manager lays out no rows.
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
                // getActivity returns null after the fragment is detached, and the task then ends
                // without parsing or touching any view.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // View changes must run on the UI thread, so each one is posted through the
                // activity.
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
                List<DebitNote> result = new ArrayList<>();
                String[] lines = FormatHelper.splitLevel2InputString(input);
                // index continues from the page offset. The comparator sorts by it, so rows keep
                // the server's order across pages.
                int index = getOffset();
                // Example: with an offset of 40 and two lines, the notes get indexes 40 and 41 and
                // sort after rows from earlier pages.
                for (String line : lines) {
                    // A line must split into at least eight columns. A shorter line throws
                    // ArrayIndexOutOfBoundsException on the executor thread, which stops the task
                    // before the list or the progress bar is updated.
                    String[] columns = FormatHelper.splitInputString(line);
                    // All three amounts are formatted during parsing, so binding only prefixes the
                    // currency code.
                    DebitNote debitNote = new DebitNote(index,
                            columns[DebitNoteColumn.DATE.column],
                            columns[DebitNoteColumn.DEBIT_NOTE_NUMBER.column],
                            columns[DebitNoteColumn.CUSTOMER.column],
                            columns[DebitNoteColumn.DESCRIPTION.column],
                            columns[DebitNoteColumn.CURRENCY.column],
                            FormatHelper.formatCurrency(columns[DebitNoteColumn.TOTAL_AMOUNT.column]),
                            FormatHelper.formatCurrency(columns[DebitNoteColumn.PAID_AMOUNT.column]),
                            FormatHelper.formatCurrency(columns[DebitNoteColumn.OUTSTANDING_AMOUNT.column]));
                    result.add(debitNote);
                    index++;
                }
                // The result list is filled only on the background thread before it is posted, and
                // the adapter is changed only here on the UI thread.
                activity.runOnUiThread(() -> {
                    // A pageCount of 0 marks the first page, so replaceAll clears out any rows
                    // already shown. Later pages are merged into the sorted list with addAll.
                    if (pageCount == 0) {
                        mAdapter.replaceAll(result);
                    } else {
                        mAdapter.addAll(result);
                    }

                    // Incremented after the adapter changes, so the next page goes through addAll.
                    pageCount++;

                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // shutdown refuses new work but lets the already submitted task finish, after which
            // the thread stops.
            executorService.shutdown();
        }

        /**
         * Rows live in a SortedList, and each change it reports is forwarded to the RecyclerView
         * as an item notification, so only the affected rows redraw.
         */
        private static class DebitNoteAdapter
                extends SortedListAdapter<DebitNoteAdapter.DebitNoteViewHolder, DebitNote> {

            public DebitNoteAdapter(Comparator<DebitNote> comparator) {
                super();
                mSortedList = new SortedList<>(DebitNote.class, new SortedList.Callback<DebitNote>() {
                    @Override
                    public int compare(DebitNote o1, DebitNote o2) {
                        // Delegates to the comparator passed to the constructor, which here is the
                        // index comparator.
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(DebitNote oldItem, DebitNote newItem) {
                        // DebitNote does not override equals, so this compares object identity.
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(DebitNote item1, DebitNote item2) {
                        // Two notes count as the same item only when they are the same object;
                        // equal field values alone do not merge rows.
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
            public DebitNoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // attachToRoot is false because the RecyclerView attaches the inflated row view
                // itself.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_receivable_dn_debit_note_entry, parent, false);
                return new DebitNoteViewHolder(view);
            }

            @Override
            public void onBindViewHolder(DebitNoteViewHolder holder, int position) {
                // Rows are read from the SortedList by position, so the on-screen order follows
                // the comparator.
                holder.bindData(mSortedList.get(position));
            }

            /**
             * Finds the row's seven views once, when the holder is created, so rebinding a
             * recycled row needs no lookups.
             */
            static class DebitNoteViewHolder extends RecyclerView.ViewHolder {
                private final TextView textDate;
                private final TextView textDebitNoteNumber;
                private final TextView textCustomer;
                private final EntryFieldView entryDescription;
                private final EntryFieldView entryTotalAmount;
                private final EntryFieldView entryPaidAmount;
                private final EntryFieldView entryOutstandingAmount;

                DebitNoteViewHolder(View itemView) {
                    super(itemView);
                    textDate = itemView.findViewById(R.id.receivable_dn_debit_note_date);
                    textDebitNoteNumber = itemView.findViewById(R.id.receivable_dn_debit_note_debit_note_number);
                    textCustomer = itemView.findViewById(R.id.receivable_dn_debit_note_customer);
                    entryDescription = itemView.findViewById(R.id.receivable_dn_debit_note_description);
                    entryTotalAmount = itemView.findViewById(R.id.receivable_dn_debit_note_total_amount);
                    entryPaidAmount = itemView.findViewById(R.id.receivable_dn_debit_note_paid_amount);
                    entryOutstandingAmount = itemView.findViewById(R.id.receivable_dn_debit_note_outstanding_amount);
                }

                /**
                 * Every field is overwritten on each bind, so a recycled row keeps nothing from
                 * its previous note.
                 */
                private void bindData(DebitNote debitNote) {
                    textDate.setText(debitNote.getDate());
                    textDebitNoteNumber.setText(debitNote.getDebitNoteNumber());
                    textCustomer.setText(debitNote.getCustomer());
                    entryDescription.setValue(debitNote.getDescription());
                    // Example: currency "EUR" with a formatted total "980.00" is shown as "EUR
                    // 980.00"; the paid and outstanding amounts use the same pattern.
                    entryTotalAmount.setValue(String.format("%s %s", debitNote.getCurrency(), debitNote.getTotalAmount()));
                    entryPaidAmount.setValue(String.format("%s %s", debitNote.getCurrency(), debitNote.getPaidAmount()));
                    entryOutstandingAmount.setValue(String.format("%s %s", debitNote.getCurrency(), debitNote.getOutstandingAmount()));
                }
            }
        }

        /**
         * Immutable row built only in executeTask: index is the sort key, and the remaining fields
         * are display strings.
         */
        private static class DebitNote {
            private final int index;
            private final String date;
            private final String debitNoteNumber;
            private final String customer;
            private final String description;
            private final String currency;
            private final String totalAmount;
            private final String paidAmount;
            private final String outstandingAmount;

            private DebitNote(int index, String date, String debitNoteNumber, String customer, String description, String currency, String totalAmount, String paidAmount, String outstandingAmount) {
                this.index = index;
                this.date = date;
                this.debitNoteNumber = debitNoteNumber;
                this.customer = customer;
                this.description = description;
                this.currency = currency;
                this.totalAmount = totalAmount;
                this.paidAmount = paidAmount;
                this.outstandingAmount = outstandingAmount;
            }

            public int getIndex() {
                return index;
            }

            String getDate() {
                return date;
            }

            String getDebitNoteNumber() {
                return debitNoteNumber;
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

            String getTotalAmount() {
                return totalAmount;
            }

            String getPaidAmount() {
                return paidAmount;
            }

            String getOutstandingAmount() {
                return outstandingAmount;
            }
        }

        /**
         * Gives the position of each field within one split line; executeTask reads columns by
         * these numbers, so they must match the order in the server text, and eight columns are
         * expected.
         */
        private enum DebitNoteColumn {
            DATE(0),
            DEBIT_NOTE_NUMBER(1),
            CUSTOMER(2),
            DESCRIPTION(3),
            CURRENCY(4),
            TOTAL_AMOUNT(5),
            PAID_AMOUNT(6),
            OUTSTANDING_AMOUNT(7);

            final int column;

            DebitNoteColumn(int column) {
                this.column = column;
            }
        }
    }
}
