/*
 * Shows the receivables sales-order item report as a list of item and quantity rows. The activity
 * sets the server action, then reuses or creates an ItemReportFragment under a fixed tag and adds
 * it to the container only on a fresh start. The fragment's executeTask parses the raw reply on a
 * daemon worker into ItemReport objects numbered from the page offset and posts them to the UI
 * thread. There the first page replaces the adapter's rows and later pages are added.
 * ItemReportAdapter keeps them in a SortedList ordered by index, and its view holder shows each
 * row's item and quantity.
 */
package com.privirex.bizcloud.receivables.salesOrder;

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

public class ItemReportActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so it is already in place while the base activity is created;
        // the same value goes into the fragment's arguments below.
        mTableServerAction=ServerActionHelper.ServerAction.RECEIVABLES_SALES_ORDER_ITEM_REPORT;
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager= getSupportFragmentManager();
        // Reuses the fragment the manager restored under this tag after recreation instead of
        // building a second one.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new ItemReportActivity.ItemReportFragment();
        }
        Bundle args = new Bundle();
        args.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION",mTableServerAction);
        mRecyclerFragment.setArguments(args);
        // Only a fresh start adds the fragment, since a restored one is already in the container.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().add(R.id.container, mRecyclerFragment,
                    "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                    .commit();

        }
    }

    public static class ItemReportFragment extends RecyclerFragment {
        /**
         * Sorting by the running index keeps rows in parse order across pages.
         */
        private static final Comparator<ItemReport> INDEX_COMPARATOR =
                Comparators.comparing(ItemReport::getIndex);
        private ItemReportActivity.ItemReportFragment.ItemReportAdapter mAdapter;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // One adapter per fragment instance; onResume attaches it to the current recycler
            // view, so loaded rows are kept.
            mAdapter = new ItemReportActivity.ItemReportFragment.ItemReportAdapter(INDEX_COMPARATOR);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Compared by reference, so the adapter is set only when the view holds none or a
            // different one.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(String input) {
            // A new single-thread executor per reply, with a daemon thread that does not keep the
            // virtual machine alive on its own.
            ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                return thread;
            });

            executor.execute(() -> {
                // A detached fragment has no activity to post to the UI thread, so the reply is
                // dropped.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
                List<ItemReport> ItemReportList = new ArrayList<>();
                // Each level-2 entry becomes one ItemReport. Its index continues from the page
                // offset.
                String[] ItemReportArray = FormatHelper.splitLevel2InputString(input);
                int index = getOffset();
                for (String Itemreport : ItemReportArray) {
                    // Only positions 0 and 3 are read, so each row needs at least four fields, or
                    // indexing throws before any rows are posted.
                    String[] valueArray = FormatHelper.splitInputString(Itemreport);
                    ItemReport Itemreportobj = new ItemReport(index,
                            valueArray[ItemReportColumn.ITEM.column],
                            valueArray[ItemReportColumn.QUANTITY.column]
                    );
                    ItemReportList.add(Itemreportobj);
                    // Consecutive within one reply: an offset of 10 and two rows give 10 and 11.
                    index++;
                }
                // The finished list is handed over whole, and the worker no longer touches it.
                activity.runOnUiThread(() -> {
                    // The first reply (pageCount 0) replaces the adapter's rows; later ones are
                    // added and placed by index.
                    if (pageCount == 0) {
                        mAdapter.replaceAll(ItemReportList);
                    } else {
                        mAdapter.addAll(ItemReportList);
                    }
                    // Incremented on the UI thread after the rows are applied, so the next reply
                    // is added rather than replacing.
                    pageCount++;
                    mProgressBar.setVisibility(View.GONE);

                });

            });
            // shutdown lets the queued task finish and then ends the thread, accepting no new
            // work.
            executor.shutdown();
        }

        /**
         * The callback forwards every SortedList change to the RecyclerView as the matching notify
         * call.
         */
        private static class ItemReportAdapter extends SortedListAdapter<ItemReportActivity.ItemReportFragment.ItemReportAdapter.ItemReportViewHolder, ItemReport> {
            public ItemReportAdapter(@NonNull final Comparator<ItemReport> comparator) {
                super();
                this.mSortedList = new SortedList<>(ItemReport.class,
                        new SortedList.Callback<ItemReport>() {

                            @Override
                            public int compare(ItemReport o1, ItemReport o2) {
                                return comparator.compare(o1, o2);
                            }

                            @Override
                            public void onChanged(int position, int count) {
                                notifyItemRangeInserted(position, count);
                            }

                            @Override
                            public boolean areContentsTheSame(ItemReport oldItem, ItemReport newItem) {
                                // ItemReport does not override equals, so this compares
                                // references, like areItemsTheSame.
                                return oldItem.equals(newItem);
                            }

                            @Override
                            public boolean areItemsTheSame(ItemReport item1, ItemReport item2) {
                                // Identity test, so an equal row from another reply is inserted as
                                // a separate entry.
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
            public ItemReportActivity.ItemReportFragment.ItemReportAdapter.ItemReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // attachToRoot is false because RecyclerView adds the row view to the parent
                // itself.
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.activity_receivable_so_item_report_entry, parent, false);
                return new ItemReportActivity.ItemReportFragment.ItemReportAdapter.ItemReportViewHolder(itemView);
            }

            @Override
            public void onBindViewHolder(ItemReportActivity.ItemReportFragment.ItemReportAdapter.ItemReportViewHolder holder, int position) {
                // Positions index the SortedList, which is kept in index order.
                holder.bindData(mSortedList.get(position));
            }

            /**
             * Finds both text views once per inflated row, so binding only sets text.
             */
            static class ItemReportViewHolder extends RecyclerView.ViewHolder {
                private final TextView textItem;
                private final TextView textQuantity;

                ItemReportViewHolder(final View itemView) {
                    super(itemView);
                    textItem = itemView.findViewById(R.id.receivable_so_item_report_item);
                    textQuantity = itemView.findViewById(R.id.receivable_so_item_report_quantity);
                }

                private void bindData(@NonNull final ItemReportActivity.ItemReportFragment.ItemReport ItemReport) {
                    textItem.setText(ItemReport.getItem());
                    textQuantity.setText(ItemReport.getQuantity());
                }
            }
        }

        /**
         * Immutable row; index orders it and the two strings are shown as parsed, without
         * formatting.
         */
        private static class ItemReport {
            private final int index;
            private final String item;
            private final String quantity;

            private ItemReport(final int index, final String item,
                               final String quantity) {
                this.index = index;
                this.item = item;
                this.quantity = quantity;
            }

            public int getIndex() {
                return index;
            }

            String getItem() {
                return item;
            }
            String getQuantity() {
                return quantity;
            }
        }

        /**
         * Fixed field positions within one split row; positions 1 and 2 are skipped.
         */
        private enum ItemReportColumn {
            ITEM(0),
            QUANTITY(3);

            final int column;

            ItemReportColumn(final int column) {
                this.column = column;
            }
        }
    }
}
