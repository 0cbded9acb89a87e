/*
 * Shows a paged list of item rows for delivery orders from a text payload fetched for one server
 * action. The activity picks the server action, then reuses or creates the fragment and passes it
 * that action as an argument. The fragment's executeTask parses a payload on a background thread
 * into ItemReport rows, giving each a running index. It then hands them to a SortedListAdapter on
 * the UI thread. The first page replaces the list and later pages are appended. pageCount tracks
 * which of these applies, and the index comparator keeps rows in arrival order across pages.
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
        // Assigned before super.onCreate so the value is already in place when the base class's
        // onCreate runs.
        mTableServerAction = ServerActionHelper.ServerAction.RECEIVABLES_DELIVERY_ORDER_ITEM_REPORT;

        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the fragment manager restores the fragment under this tag,
        // so it is reused instead of a second one being built.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");

        if (mRecyclerFragment == null)
            mRecyclerFragment = new ItemReportFragment();

        Bundle bundle = new Bundle();
        // The server action reaches the fragment as a serializable argument under this key.
        bundle.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(bundle);

        // Only a fresh start adds the fragment; on recreation the restored fragment is already in
        // the container, and adding it again would stack a duplicate.
        if (savedInstanceState == null)
            fragmentManager.beginTransaction().add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG").commit();
    }

    public static class ItemReportFragment extends RecyclerFragment {
        /**
         * Rows sort by their running index, so the list keeps the order in which records arrived,
         * page after page.
         */
        private static final Comparator<ItemReport> INDEX_COMPARATOR = Comparators.comparing(ItemReport::getIndex);

        private ItemReportAdapter mAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Built once per fragment instance, so the rows it holds persist across later onResume
            // calls of that instance.
            mAdapter = new ItemReportAdapter(INDEX_COMPARATOR);
        }

        @Override
        public void onResume() {
            super.onResume();

            // These checks make repeated resumes cheap: the adapter is attached and a layout
            // manager set only when the view does not already have them.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(String data) {
            // A new single-thread executor per call, with a daemon thread so the worker does not
            // keep the JVM running on its own.
            ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                return thread;
            });

            executor.execute(() -> {
                FragmentActivity activity = getActivity();
                // The fragment may be detached by the time the task runs; without a host activity
                // there is no UI thread to post to, so this page is dropped.
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
                List<ItemReport> itemReportList = new ArrayList<>();
                // The payload is split first into records, then each record into fields that are
                // read by the fixed positions in ItemReportColumn.
                String[] itemReportArray = FormatHelper.splitLevel2InputString(data);
                // Indexes continue from the current offset so later pages sort after earlier ones:
                // an offset of 20 with three records gives rows 20, 21 and 22.
                int index = getOffset();

                for (String s : itemReportArray) {
                    String[] valueArray = FormatHelper.splitInputString(s);
                    ItemReport itemReport = new ItemReport(
                            index,
                            valueArray[ItemReportColumn.ITEM.column],
                            FormatHelper.formatQuantity(valueArray[ItemReportColumn.QUANTITY.column])
                    );
                    itemReportList.add(itemReport);
                    index++;
                }

                // Adapter changes run on the UI thread because they notify RecyclerView. When
                // pageCount is 0 the rows replace whatever was shown; otherwise they are appended,
                // and pageCount then advances.
                activity.runOnUiThread(() -> {
                    if (pageCount == 0)
                        mAdapter.replaceAll(itemReportList);
                    else
                        mAdapter.addAll(itemReportList);

                    pageCount++;
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // Shutdown refuses new tasks but lets the one already submitted run to the end, after
            // which the thread exits.
            executor.shutdown();
        }

        /**
         * Holds rows in a SortedList ordered by the supplied comparator; the callback turns each
         * list change into the matching RecyclerView notification.
         */
        private static class ItemReportAdapter extends SortedListAdapter<ItemReportAdapter.ItemReportViewHolder, ItemReport> {
            public ItemReportAdapter(Comparator<ItemReport> comparator) {
                super();

                mSortedList = new SortedList<>(ItemReport.class, new SortedList.Callback<ItemReport>() {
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
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(ItemReport item1, ItemReport item2) {
                        // Identity comparison: two rows count as the same item only when they are
                        // the same object.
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
            public ItemReportViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_receivable_do_item_report_entry, viewGroup, false);
                return new ItemReportViewHolder(view);
            }

            @Override
            public void onBindViewHolder(ItemReportViewHolder itemReportViewHolder, int i) {
                itemReportViewHolder.bindData(mSortedList.get(i));
            }

            static class ItemReportViewHolder extends RecyclerView.ViewHolder {
                private final TextView textItem;
                private final TextView textQuantity;

                ItemReportViewHolder(View itemView) {
                    super(itemView);

                    textItem = itemView.findViewById(R.id.receivable_do_item_report_item);
                    textQuantity = itemView.findViewById(R.id.receivable_do_item_report_quantity);
                }

                private void bindData(ItemReport itemReport) {
                    textItem.setText(itemReport.getItem());
                    textQuantity.setText(itemReport.getQuantity());
                }
            }
        }

        /**
         * Immutable row: the two display strings plus the index used for sorting.
         */
        private static class ItemReport {
            private final int index;
            private final String item;
            private final String quantity;

            private ItemReport(int index, String item, String quantity) {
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
         * Field positions within one split record: the item at 0 and the quantity at 3; the fields
         * between them are not read.
         */
        private enum ItemReportColumn {
            ITEM(0),
            QUANTITY(3);

            final int column;

            ItemReportColumn(int column) {
                this.column = column;
            }
        }
    }
}
