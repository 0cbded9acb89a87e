/*
 * Shows a cash-sales salesperson report, listing each salesperson with an item and a quantity. The
 * activity records the server action and hands it to a fragment through its arguments. The
 * fragment's executeTask parses a response string on a daemon worker thread into Salesperson rows,
 * each numbered from getOffset(). It then posts them to the UI thread, where a SortedList-backed
 * adapter keeps them ordered by that number. On the first page (pageCount 0) the rows replace the
 * list; on later pages they are appended. The adapter is created in the fragment's onCreate, and
 * the posted UI step uses it.
 */
package com.privirex.bizcloud.receivables.cashSales;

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

public class SalespersonReportActivity extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set server action
        mTableServerAction = ServerActionHelper.ServerAction.RECEIVABLES_CASH_SALES_SALESPERSON_REPORT;

        // mTableServerAction is set first so that it already holds the salesperson action when the
        // base class's onCreate runs.
        super.onCreate(savedInstanceState);

        final FragmentManager fm = getSupportFragmentManager();

        // A fragment restored by the fragment manager after recreation is found by this tag and
        // reused. Only when none exists is a new one constructed.
        mRecyclerFragment = (RecyclerFragment) fm.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");

        //If the fragment is null
        if (mRecyclerFragment == null) {
            //Create fragment
            mRecyclerFragment = new SalespersonReportActivity.SalespersonReportFragment();
        }

        //Arguments for fragment
        Bundle data = new Bundle();
        // The action is stored in the fragment's arguments, which the framework keeps and restores
        // along with the fragment.
        data.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(data);

        // Add the SalespersonReportFragment
        if (savedInstanceState == null) {
            // The transaction runs only when there is no saved state. Otherwise the restored
            // fragment already sits in the container.
            fm.beginTransaction().add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG").commit();
        }
    }

    public static class SalespersonReportFragment extends RecyclerFragment {
        /**
         * Sorting by parse index keeps rows in response order. Because each page starts numbering
         * at its offset, rows from a later page land after earlier ones.
         */
        private static final Comparator<Salesperson> INDEX_COMPARATOR = Comparators.comparing(Salesperson::getIndex);

        private static class SalespersonAdapter extends SortedListAdapter<SalespersonAdapter.SalespersonViewHolder, Salesperson> {
            public SalespersonAdapter(final Comparator<Salesperson> comparator) {
                super();
                // The SortedList orders its contents with the given comparator and reports
                // insertions, removals and moves through this callback. The callback turns each of
                // these into the matching RecyclerView notification.
                mSortedList = new SortedList<>(Salesperson.class, new SortedList.Callback<Salesperson>() {
                    @Override
                    public int compare(Salesperson o1, Salesperson o2) {
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(Salesperson oldItem, Salesperson newItem) {
                        // Salesperson does not override equals, so contents compare by identity
                        // here too.
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(Salesperson item1, Salesperson item2) {
                        // Rows match only when they are the same object, so a newly parsed row is
                        // never treated as an existing one even if every field is equal.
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
            public SalespersonViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                // The row layout is inflated without attaching it, because the RecyclerView adds
                // the view to itself.
                final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_receivable_cs_salesperson_report_entry, viewGroup, false);
                return new SalespersonViewHolder(view);
            }

            @Override
            public void onBindViewHolder(SalespersonViewHolder salespersonViewHolder, int position) {
                salespersonViewHolder.bindData(mSortedList.get(position));
            }

            /**
             * Looks up the three text views once per row view, so rebinding a recycled row only
             * replaces their text.
             */
            static class SalespersonViewHolder extends RecyclerView.ViewHolder {
                private final TextView textSalesperson, textItem, textQuantity;

                SalespersonViewHolder(final View itemView) {
                    super(itemView);

                    textSalesperson = itemView.findViewById(R.id.salesperson_sales_person);
                    textItem = itemView.findViewById(R.id.salesperson_item);
                    textQuantity = itemView.findViewById(R.id.salesperson_quantity);
                }

                private void bindData(final Salesperson salesperson) {
                    textSalesperson.setText(salesperson.getSalesPerson());
                    textItem.setText(salesperson.getItem());
                    textQuantity.setText(salesperson.getQuantity());
                }
            }
        }

        private enum SalespersonColumn {
            /**
             * Each constant gives the position of a value in a split row, and the positions are
             * not in declaration order. A row needs at least five values, because SALES_PERSON
             * reads index 4.
             */
            SALES_PERSON(4), ITEM(0), QUANTITY(3);

            private final int column;

            SalespersonColumn(final int column) {
                this.column = column;
            }

            int getColumn(){
                return column;
            }
        }

        /**
         * Holds one parsed row: a running index used for sorting, plus the salesperson, item and
         * formatted quantity strings shown in the list.
         */
        private static class Salesperson {
            private final int index;
            private final String salesPerson, item, quantity;

            Salesperson(final int index, final String salesPerson, final String item, final String quantity) {
                this.index = index;
                this.salesPerson = salesPerson;
                this.item = item;
                this.quantity = quantity;
            }

            public int getIndex(){
                return index;
            }

            String getSalesPerson() {
                return salesPerson;
            }

            String getItem() {
                return item;
            }

            String getQuantity() {
                return quantity;
            }
        }

        private SalespersonAdapter mAdapter;

        /**
         * Default constructor. Called by framework.
         */
        public SalespersonReportFragment() {
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The adapter is created here, once per fragment instance, so the rows it holds
            // outlive view recreation and onResume only reattaches it.
            mAdapter = new SalespersonAdapter(INDEX_COMPARATOR);
        }

        @Override
        public void onResume() {
            super.onResume();
            // The adapter is set only when the view holds a different one, and a layout manager
            // only when none exists. A repeated resume therefore changes nothing.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(final String data) {
            // A new single-thread executor is made for each call, and its thread is marked daemon
            // so it cannot keep the JVM running.
            ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            });

            Runnable backgroundRunnable = () -> {
                // Views may only be touched on the UI thread, so the spinner is shown through
                // runOnUiThread. Nothing is shown if the fragment is no longer attached.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
                //Listing list item
                final List<Salesperson> salespersonList = new ArrayList<>();
                // Index continues from the page offset, so INDEX_COMPARATOR keeps pages in order.
                int count = getOffset();
                // The response is split into one string per row, and each row is split into its
                // column values below.
                final String[] salespersonArray = FormatHelper.splitLevel2InputString(data);

                for (final String salesperson : salespersonArray) {
                    // Split the values from input data
                    final String[] valueArray = FormatHelper.splitInputString(salesperson);

                    // The values are picked by column position. For example, with getOffset() at
                    // 40, the first row becomes index 40 and the next 41. A row with fewer than
                    // five values throws on the array access, so this page's UI step is never
                    // posted.
                    final Salesperson item = new Salesperson(count,
                            valueArray[SalespersonColumn.SALES_PERSON.getColumn()],
                            valueArray[SalespersonColumn.ITEM.getColumn()],
                            FormatHelper.formatQuantity(valueArray[SalespersonColumn.QUANTITY.getColumn()]));

                    // Add the item into list
                    salespersonList.add(item);
                    count++;
                }

                // Setting data view on UIThread
                Runnable uiRunnable = () -> {
                    // When pageCount is 0, the parsed rows replace the list. Otherwise they are
                    // added to it, and their higher indices put them after the existing rows.
                    if (pageCount == 0) {
                        mAdapter.replaceAll(salespersonList);
                    } else {
                        mAdapter.addAll(salespersonList);
                    }
                    // Incremented on the UI thread once the rows are in place, so the next page's
                    // test takes the append branch.
                    pageCount++;
                    mProgressBar.setVisibility(View.GONE);
                };
                activity.runOnUiThread(uiRunnable);
            };

            executor.execute(backgroundRunnable);
            // shutdown does not cancel the queued task; it lets that task finish and then ends the
            // thread.
            executor.shutdown();
        }
    }
}
