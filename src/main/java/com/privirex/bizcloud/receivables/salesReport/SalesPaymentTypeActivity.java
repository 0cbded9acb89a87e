/*
 * Shows a paged list of sales payment records for receivables, each with reference number,
 * company, payment type, bank and total. The activity sets the server action, reuses or creates
 * the list fragment, passes the action in its arguments and adds the fragment to the container on
 * a fresh start. The fragment's executeTask parses a raw response string on a one-thread
 * background executor. It builds SalesPaymentType rows numbered from the page offset, then on the
 * UI thread either replaces or extends the adapter's sorted list. The adapter keeps rows ordered
 * by that number and binds each one to a view holder.
 */
package com.privirex.bizcloud.receivables.salesReport;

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

public class SalesPaymentTypeActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already in place while the base class's
        // onCreate runs; it is later copied into the fragment arguments.
        mTableServerAction = ServerActionHelper.ServerAction.RECEIVABLES_SALES_PAYMENT_TYPE;

        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();

        // After a configuration change the fragment manager has already restored the fragment
        // under this tag, so it is looked up first and a new one is built only when none is found.
        mRecyclerFragment = (RecyclerFragment) fm.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");

        if (mRecyclerFragment == null) {
            mRecyclerFragment = new SalesPaymentTypeFragment();
        }

        // The arguments carry the server action under the base fragment's key and are rebuilt on
        // every onCreate, for a restored fragment as well as a new one.
        Bundle args = new Bundle();
        args.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(args);

        // Adding only on a fresh start avoids a second copy of the fragment, because a restored
        // one is already in the container.
        if (savedInstanceState == null) {
            fm.beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                    .commit();
        }
    }

    public static class SalesPaymentTypeFragment extends RecyclerFragment {
        private SalesPaymentTypeAdapter mAdapter;

        /**
         * Orders rows by the number given during parsing, which starts at the page offset, so rows
         * stay in fetch order as pages are added. For example, page one holds 0 to 19 and page two
         * holds 20 to 39, which sort after them.
         */
        private static final Comparator<SalesPaymentType> INDEX_COMPARATOR =
                Comparators.comparing(SalesPaymentType::getIndex);

        @Override
        public void onCreate(Bundle savedInstanceState){
            super.onCreate(savedInstanceState);

            // The adapter is built once per fragment instance, so its sorted list lives through
            // onResume calls and keeps the pages already loaded.
            mAdapter = new SalesPaymentTypeAdapter(INDEX_COMPARATOR);
        }

        @Override
        public void onResume() {
            super.onResume();

            // The adapter and layout manager are attached only when missing, so a resume keeps
            // the scroll position.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }


        /*
        Run on background thread that;
        1. parse input
        2. bind data
        3. add data to adapter list
         */
        @Override
        protected void executeTask(final String input) {
            // var threadPool is thread pool that contains one thread
            ExecutorService threadPool = Executors.newSingleThreadExecutor(
                    /*
                    var r contain current runnable
                    var thread is a thread that added to threadPool and run the runnable object
                     */
                    r -> {
                        // Each executeTask call makes its own executor, and this factory runs for
                        // its single thread, so every load gets a fresh daemon thread.
                        Thread thread = new Thread(r);
                        // daemon thread does not keep the process alive
                        thread.setDaemon(true);

                        return thread;
                    });

            /*
            Start a thread
             */
            threadPool.execute(() -> {
                // need to set in UI thread, else show exception
                FragmentActivity activity = getActivity();
                // getActivity gives null once the fragment is no longer attached; the task then
                // ends before showing the progress bar or parsing, and this input is dropped.
                if (activity == null) {
                    return;
                }
                // The progress bar is shown here and hidden again in the final UI post of the same
                // task, after the adapter update. Both posts go through runOnUiThread from this
                // one thread, so they run in that order.
                activity.runOnUiThread(() -> {
                    mProgressBar.setVisibility(View.VISIBLE);
                });

                List<SalesPaymentType> salesPaymentTypeList = new ArrayList<>();
                SalesPaymentType salesPaymentType;

                /* -----------------------------------------------------------------------
                1. parse input
                ----------------------------------------------------------------------- */
                /*
                split input value by level 2
                each level2 slice contains the values of one row
                 */
                String[] level2SliceArray = FormatHelper.splitLevel2InputString(input);
                // The row index continues from the page offset, so it counts across pages.
                int number = getOffset();

                /* -----------------------------------------------------------------------
                2. bind data
                ----------------------------------------------------------------------- */
                for (String level2Slice: level2SliceArray) {
                    /*
                    split the row into its column values;
                    the positions are given by SalesPaymentTypeColumn
                     */
                    String[] strArr = FormatHelper.splitInputString(level2Slice);
                    // Each row needs at least 13 values, since BANK reads position 12. A shorter
                    // row throws ArrayIndexOutOfBoundsException on this background thread, so the
                    // final UI post that updates the adapter and hides the progress bar never
                    // runs. Only TOTAL passes through FormatHelper.formatCurrency; the other
                    // columns are stored as received.
                    salesPaymentType = new SalesPaymentType(
                            number,
                            strArr[SalesPaymentTypeColumn.REFERENCE_NUMBER.column],
                            strArr[SalesPaymentTypeColumn.COMPANY_NAME.column],
                            strArr[SalesPaymentTypeColumn.PAYMENT_TYPE.column],
                            strArr[SalesPaymentTypeColumn.BANK.column],
                            strArr[SalesPaymentTypeColumn.PAYMENT_NUMBER.column],
                            FormatHelper.formatCurrency(strArr[SalesPaymentTypeColumn.TOTAL.column]));
                    /*
                    Collect the parsed row; the list is handed to the adapter on the UI thread
                     */
                    salesPaymentTypeList.add(salesPaymentType);

                    // The counter advances once per row, so with offset 20 and three rows the
                    // indices are 20, 21 and 22.
                    number++;
                }

                /*
                Run on UI thread;
                1. Update data
                2. Increase page count
                 */
                activity.runOnUiThread(() -> {
                    // When pageCount is 0, the parsed rows replace everything the list held. Any
                    // later page is merged in by the index comparator, and pageCount then counts
                    // the delivered page.
                    if (pageCount == 0) {
                        mAdapter.replaceAll(salesPaymentTypeList);
                    } else {
                        mAdapter.addAll(salesPaymentTypeList);
                    }

                    pageCount++;
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // shutdown lets the task already passed to execute finish and the thread then end; the
            // executor takes no further tasks.
            threadPool.shutdown();
        }

        /**
         * Maps each stored field to its position in a split row. The positions are not in
         * declaration order, and positions 0, 2, 5 to 8 and 11 are never read.
         */
        private enum SalesPaymentTypeColumn {
            REFERENCE_NUMBER(1),
            COMPANY_NAME(3),
            PAYMENT_TYPE(9),
            BANK(12),
            PAYMENT_NUMBER(10),
            TOTAL(4);

            final int column;

            SalesPaymentTypeColumn(int index) {
                this.column = index;
            }
        }

        /**
         * Immutable row built on the background thread and read on the UI thread. It does not
         * override equals, so two instances are equal only when they are the same object.
         */
        private static class SalesPaymentType {
            private final int index;
            private final String referenceNumber;
            private final String companyName;
            private final String paymentType;
            private final String bank;
            private final String paymentNumber;
            private final String total;

            private SalesPaymentType(int index,
                                     String referenceNumber, String companyName,
                                     String paymentType, String bank,
                                     String paymentNumber, String total) {
                this.index = index;
                this.referenceNumber = referenceNumber;
                this.companyName = companyName;
                this.paymentType = paymentType;
                this.bank = bank;
                this.paymentNumber = paymentNumber;
                this.total = total;
            }

            public int getIndex() {
                return index;
            }

            String getReferenceNumber() { return referenceNumber; }

            String getCompanyName() { return companyName; }

            String getPaymentType() { return paymentType; }

            String getBank() { return bank; }

            String getTotal() { return total; }
        }

        private static class SalesPaymentTypeAdapter extends
                SortedListAdapter<RecyclerView.ViewHolder, SalesPaymentType> {

            public SalesPaymentTypeAdapter(Comparator<SalesPaymentType> comparator) {
                // The SortedList callbacks turn each change in the list into RecyclerView
                // notifications, so only the affected positions are redrawn.
                mSortedList = new SortedList<>(SalesPaymentType.class, new SortedList.Callback<SalesPaymentType>() {
                    @Override
                    public int compare(SalesPaymentType o1, SalesPaymentType o2) {
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onInserted(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public void onChanged(int position, int count) {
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

                    @Override
                    public boolean areItemsTheSame(SalesPaymentType item1, SalesPaymentType item2) {
                        // Identity comparison: parsing always creates new objects, so a reloaded
                        // row never matches an older one, and replaceAll removes the old entries
                        // and inserts the new ones.
                        return item1 == item2;
                    }

                    @Override
                    public boolean areContentsTheSame(SalesPaymentType oldItem, SalesPaymentType newItem) {
                        // Return true if the contents of the items are the same or false if they are different.
                        return oldItem.equals(newItem);
                    }
                });
            }

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.activity_receivable_sales_payment_type_entry, parent, false);

                return new SalesPaymentTypeViewHolder(view);
            }


            /**
             * The cast holds because onCreateViewHolder is where holders are made, and it builds
             * only SalesPaymentTypeViewHolder. The row is read from the sorted list, so positions
             * follow index order.
             */
            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ((SalesPaymentTypeViewHolder) holder).bindData(mSortedList.get(position));
            }

            @Override
            public int getItemCount() {
                // The count comes straight from the sorted list, so every position passed to
                // onBindViewHolder exists in it.
                return getEntryCount();
            }

            private int getEntryCount() {
                return mSortedList.size();
            }

            static class SalesPaymentTypeViewHolder extends RecyclerView.ViewHolder {
                private final TextView textReferenceNumber;
                private final TextView textCompanyName;
                private final TextView textPaymentType;
                private final EntryFieldView entryBank;
                private final EntryFieldView entryTotal;

                /**
                 * Views are looked up once when the holder is made, then reused each time bindData
                 * fills it for another row.
                 */
                SalesPaymentTypeViewHolder(View itemView) {
                    super(itemView);

                    textReferenceNumber =
                            itemView.findViewById(R.id.receivable_sales_payment_type_reference_number);
                    textCompanyName =
                            itemView.findViewById(R.id.receivable_sales_payment_type_company_name);
                    textPaymentType =
                            itemView.findViewById(R.id.receivable_sales_payment_type_payment_type);

                    entryBank = itemView.findViewById(R.id.receivable_sales_payment_type_bank);

                    entryTotal = itemView.findViewById(R.id.receivable_sales_payment_type_total);
                }

                /**
                 * Reference number, company and payment type go to plain text views, while bank
                 * and total go through EntryFieldView.setValue; total is the string already
                 * formatted during parsing.
                 */
                private void bindData(SalesPaymentType salesPaymentType) {
                    textReferenceNumber.setText(salesPaymentType.getReferenceNumber());
                    textCompanyName.setText(salesPaymentType.getCompanyName());
                    textPaymentType.setText(salesPaymentType.getPaymentType());
                    entryBank.setValue(salesPaymentType.getBank());
                    entryTotal.setValue(salesPaymentType.getTotal());
                }
            }
        }
    }
}
