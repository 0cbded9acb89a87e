/*
 * Shows a paged list of outstanding delivery orders from a text payload fetched for one server
 * action. The activity fixes the server action, reuses or creates the fragment, and passes it that
 * action as an argument. The fragment's executeTask parses each payload off the UI thread into
 * Outstanding rows, one per record. Each row gets a running index and seven fields taken from
 * fixed column positions. The rows then go to a SortedListAdapter on the UI thread, where
 * pageCount decides whether they replace the list or are appended. The view holder shows three
 * fields as plain text and four through EntryFieldView.
 */
package com.privirex.bizcloud.receivables.deliveryOrder;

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

public class OutstandingActivity extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already set when the base class's
        // onCreate runs.
        mTableServerAction = ServerActionHelper.ServerAction.RECEIVABLES_DELIVERY_ORDER_OUTSTANDING;

        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // On recreation the fragment manager hands back the fragment it restored under this tag; a
        // new one is built only when none exists.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");

        if (mRecyclerFragment == null)
            mRecyclerFragment = new OutstandingFragment();

        Bundle bundle = new Bundle();
        // The fragment receives the server action as a serializable argument under this key.
        bundle.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(bundle);

        // Adding only on a fresh start avoids placing a second fragment over the restored one
        // after a configuration change.
        if (savedInstanceState == null)
            fragmentManager.beginTransaction().add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG").commit();
    }

    public static class OutstandingFragment extends RecyclerFragment {
        /**
         * Ordering by running index keeps rows in the order the records arrived, including across
         * appended pages.
         */
        private static final Comparator<Outstanding> INDEX_COMPARATOR = Comparators.comparing(Outstanding::getIndex);

        private OutstandingAdapter mAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Set after super.onCreate to the same action the activity passes in its arguments.
            mTableServerAction = ServerActionHelper.ServerAction.RECEIVABLES_DELIVERY_ORDER_OUTSTANDING;

            // Created once per fragment instance, so rows already loaded stay in the adapter
            // across later onResume calls of that instance.
            mAdapter = new OutstandingAdapter(INDEX_COMPARATOR);
        }

        @Override
        public void onResume() {
            super.onResume();

            // The adapter is attached, and a layout manager installed, only when the view lacks
            // them, so repeated resumes do not redo this setup.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(String data) {
            // One daemon worker thread per call, so the parsing does not hold the UI thread and
            // the worker does not keep the JVM running on its own.
            ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                return thread;
            });

            executor.execute(() -> {
                FragmentActivity activity = getActivity();
                // A fragment detached before the task runs has no activity and no UI thread to
                // post to, so the parsed page is discarded by returning early.
                if (activity == null) {
                    return;
                }
                // The progress bar is shown through the UI thread because view changes from this
                // worker thread are not allowed.
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
                List<Outstanding> outstandingList = new ArrayList<>();
                // The payload is split into records, and each record into fields, before any row
                // is built.
                String[] outstandingArray = FormatHelper.splitLevel2InputString(data);
                // The index starts at the offset of this page, so a page at offset 40 with two
                // records yields rows 40 and 41, sorting after earlier pages.
                int index = getOffset();

                for (String s : outstandingArray) {
                    String[] valueArray = FormatHelper.splitInputString(s);
                    // Each field is picked by its column position, so the document number comes
                    // from field 10 and the customer from field 4. Only the quantity passes
                    // through FormatHelper.formatQuantity; deliver and balance are stored as
                    // received.
                    Outstanding outstanding = new Outstanding(
                            index,
                            valueArray[OutstandingColumn.DOCUMENT_NUMBER.column],
                            valueArray[OutstandingColumn.DATE.column],
                            valueArray[OutstandingColumn.CUSTOMER.column],
                            valueArray[OutstandingColumn.BRANCH.column],
                            FormatHelper.formatQuantity(valueArray[OutstandingColumn.QUANTITY.column]),
                            valueArray[OutstandingColumn.DELIVER.column],
                            valueArray[OutstandingColumn.BALANCE.column]
                    );
                    outstandingList.add(outstanding);
                    index++;
                }

                // Runs on the UI thread because the adapter notifies RecyclerView. With pageCount
                // at 0 the rows replace the current list; later pages are appended. pageCount then
                // grows by one and the progress bar is hidden.
                activity.runOnUiThread(() -> {
                    if (pageCount == 0)
                        mAdapter.replaceAll(outstandingList);
                    else
                        mAdapter.addAll(outstandingList);

                    pageCount++;
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // Shutdown lets the queued task finish and then lets the worker thread end; no further
            // tasks are accepted.
            executor.shutdown();
        }

        /**
         * Stores rows in a SortedList ordered by the given comparator and forwards the list's
         * change callbacks to RecyclerView notifications.
         */
        private static class OutstandingAdapter extends SortedListAdapter<OutstandingAdapter.OutstandingViewHolder, Outstanding> {
            public OutstandingAdapter(Comparator<Outstanding> comparator) {
                super();

                mSortedList = new SortedList<>(Outstanding.class, new SortedList.Callback<Outstanding>() {
                    @Override
                    public int compare(Outstanding o1, Outstanding o2) {
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(Outstanding oldItem, Outstanding newItem) {
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(Outstanding item1, Outstanding item2) {
                        // Reference comparison: a row matches only itself, not another object
                        // holding equal values.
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
            public OutstandingViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                // Inflated against the parent for layout parameters but not attached, since
                // RecyclerView attaches item views itself.
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_receivable_do_outstanding_entry, viewGroup, false);
                return new OutstandingViewHolder(view);
            }

            @Override
            public void onBindViewHolder(OutstandingViewHolder outstandingViewHolder, int i) {
                outstandingViewHolder.bindData(mSortedList.get(i));
            }

            /**
             * Document number, date and customer go to TextViews with setText; branch, quantity,
             * deliver and balance go to EntryFieldView instances through setValue.
             */
            static class OutstandingViewHolder extends RecyclerView.ViewHolder {
                private final TextView textDocumentNumber;
                private final TextView textDate;
                private final TextView textCustomer;
                private final EntryFieldView entryBranch;
                private final EntryFieldView entryQuantity;
                private final EntryFieldView entryDeliver;
                private final EntryFieldView entryBalance;

                OutstandingViewHolder(View itemView) {
                    super(itemView);

                    textDocumentNumber = itemView.findViewById(R.id.receivable_do_outstanding_document_number);
                    textDate = itemView.findViewById(R.id.receivable_do_outstanding_date);
                    textCustomer = itemView.findViewById(R.id.receivable_do_outstanding_customer);
                    entryBranch = itemView.findViewById(R.id.receivable_do_outstanding_branch);
                    entryQuantity = itemView.findViewById(R.id.receivable_do_outstanding_quantity);
                    entryDeliver = itemView.findViewById(R.id.receivable_do_outstanding_deliver);
                    entryBalance = itemView.findViewById(R.id.receivable_do_outstanding_balance);
                }

                private void bindData(Outstanding outstanding) {
                    textDocumentNumber.setText(outstanding.getDocumentNumber());
                    textDate.setText(outstanding.getDate());
                    textCustomer.setText(outstanding.getCustomer());
                    entryBranch.setValue(outstanding.getBranch());
                    entryQuantity.setValue(outstanding.getQuantity());
                    entryDeliver.setValue(outstanding.getDeliver());
                    entryBalance.setValue(outstanding.getBalance());
                }
            }
        }

        /**
         * Immutable row holding the sort index and the display strings of one outstanding delivery
         * order.
         */
        private static class Outstanding {
            private final int index;
            private final String documentNumber;
            private final String date;
            private final String customer;
            private final String branch;
            private final String quantity;
            private final String deliver;
            private final String balance;

            private Outstanding(int index, String documentNumber, String date, String customer, String branch, String quantity, String deliver, String balance) {
                this.index = index;
                this.documentNumber = documentNumber;
                this.date = date;
                this.customer = customer;
                this.branch = branch;
                this.quantity = quantity;
                this.deliver = deliver;
                this.balance = balance;
            }

            public int getIndex() {
                return index;
            }

            String getDocumentNumber() {
                return documentNumber;
            }

            String getDate() {
                return date;
            }

            String getCustomer() {
                return customer;
            }

            String getBranch() {
                return branch;
            }

            String getQuantity() {
                return quantity;
            }

            String getDeliver() {
                return deliver;
            }

            String getBalance() {
                return balance;
            }
        }

        /**
         * Positions of each value inside one split record; they do not follow declaration order,
         * so QUANTITY reads field 0 while DELIVER reads field 18.
         */
        private enum OutstandingColumn {
            DOCUMENT_NUMBER(10),
            DATE(11),
            CUSTOMER(4),
            BRANCH(12),
            ITEM_NAME(15),
            ITEM_DESCRIPTION(8),
            QUANTITY(0),
            DELIVER(18),
            BALANCE(16);

            final int column;

            OutstandingColumn(int column) {
                this.column = column;
            }
        }
    }
}
