/*
 * Shows the on-hand stock summary: the activity sets the on-hand-summary server action, then
 * reuses the fragment it finds under the shared tag or creates an ItemOnHandSummaryFragment,
 * passes it the action as an argument and adds it only on a fresh start. The fragment parses each
 * server response off the UI thread into ItemOnHandSummary rows with a running index. Cost,
 * on-hand and stock-value fields are formatted while being parsed. On the UI thread the rows then
 * replace the adapter's contents for the first page or are appended for later pages. The adapter
 * keeps them in a SortedList ordered by index, and its rows do not respond to taps.
 */
package com.privirex.bizcloud.item;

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

public class ItemOnHandSummaryActivity extends ListActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // Set before super.onCreate so the field already holds this action while the base onCreate
        // runs.
        mTableServerAction = ServerActionHelper.ServerAction.ITEM_ON_HAND_SUMMARY;

        super.onCreate(savedInstanceState);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        // When the activity is recreated, the fragment manager restores the earlier fragment under
        // this tag and it is reused; otherwise a new one is created.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new ItemOnHandSummaryFragment();
        }

        // The action goes to the fragment as an argument, set on each onCreate whether the
        // fragment is new or reused.
        final Bundle args = new Bundle();
        args.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(args);

        // Added only on a fresh start, because on recreation the restored fragment already sits in
        // the container.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                    .commit();
        }
    }

    public static class ItemOnHandSummaryFragment extends RecyclerFragment {

        /**
         * Sorting by parse index keeps the server's row order and puts each later page after the
         * rows already shown.
         */
        private static final Comparator<ItemOnHandSummary> INDEX_COMPARATOR = Comparators.comparing(ItemOnHandSummary::getIndex);
        private ItemOnHandSummaryAdapter mAdapter;

        @Override
        public void onCreate(final Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);

            // One adapter per fragment instance. onResume attaches it to the recycler view.
            mAdapter = new ItemOnHandSummaryAdapter(INDEX_COMPARATOR);
        }

        @Override
        public void onResume() {

            super.onResume();

            // Both checks keep an existing adapter and layout manager in place across repeated
            // resumes.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(final String data) {

            // A fresh one-thread executor per response. Its daemon thread does not keep the
            // process running.
            final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
                final Thread thread = new Thread(r);
                thread.setDaemon(true);
                return thread;
            });

            // Parse the server response off the UI thread, then publish the rows
            executor.execute(() -> {
                // Views are touched only on the UI thread. The task stops if the fragment has
                // detached by the time this runs.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
                // The sort key: 0 on the first page, after the shown rows on later pages.
                int index = pageCount == 0 ? 0 : mAdapter.getItemCount();
                final List<ItemOnHandSummary> itemOnHandSummaryList = new ArrayList<>();
                // The response is split into rows and each row into fields, read at the positions
                // in ItemOnHandSummaryColumn. For example, location comes from field 0 and item
                // from field 1.
                final String[] itemOnHandSummaryArray = FormatHelper.splitLevel2InputString(data);
                for (final String line : itemOnHandSummaryArray) {
                    final String[] valueArray = FormatHelper.splitInputString(line);
                    // Cost, on-hand quantity and stock value go through
                    // FormatHelper.formatCurrency here and are stored as display strings.
                    // Location, item, manufacturing code and unit are kept as parsed.
                    final ItemOnHandSummary itemOnHandSummary = new ItemOnHandSummary(
                            index,
                            valueArray[ItemOnHandSummaryColumn.LOCATION.getColumn()],
                            valueArray[ItemOnHandSummaryColumn.ITEM.getColumn()],
                            valueArray[ItemOnHandSummaryColumn.MANUFACTURING_CODE.getColumn()],
                            FormatHelper.formatCurrency(valueArray[ItemOnHandSummaryColumn.COST.getColumn()]),
                            FormatHelper.formatCurrency(valueArray[ItemOnHandSummaryColumn.ON_HAND.getColumn()]),
                            valueArray[ItemOnHandSummaryColumn.UNIT.getColumn()],
                            FormatHelper.formatCurrency(valueArray[ItemOnHandSummaryColumn.STK_VALUE.getColumn()])
                    );
                    itemOnHandSummaryList.add(itemOnHandSummary);
                    // With 30 rows shown, a following page of 10 is numbered 30 to 39, so it sorts
                    // after them.
                    index++;
                }
                activity.runOnUiThread(() -> {
                    // The first page replaces all rows. Any later page is appended.
                    if (pageCount == 0) {
                        mAdapter.replaceAll(itemOnHandSummaryList);
                    } else {
                        mAdapter.addAll(itemOnHandSummaryList);
                    }
                    // Hidden after the list update in the same UI-thread block.
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // The submitted task still runs to completion. shutdown only stops the executor from
            // taking more work, so its thread ends once the task finishes.
            executor.shutdown();
        }

        // Column positions of the fields in a server response row
        private enum ItemOnHandSummaryColumn {
            LOCATION(0),
            ITEM(1),
            MANUFACTURING_CODE(12),
            COST(14),
            ON_HAND(6),
            UNIT(3),
            STK_VALUE(11);

            private final int column;

            ItemOnHandSummaryColumn(final int column) {
                this.column = column;
            }

            int getColumn() {
                return column;
            }
        }

        /**
         * Holds the summary rows in a SortedList. Unlike the item list adapter it installs no
         * click listener, so rows do nothing when tapped.
         */
        private static class ItemOnHandSummaryAdapter extends SortedListAdapter<ItemOnHandSummaryAdapter.ItemOnHandSummaryViewHolder, ItemOnHandSummary> {

            public ItemOnHandSummaryAdapter(Comparator<ItemOnHandSummary> comparator) {
                // The callback forwards SortedList changes to RecyclerView notifications.
                // ItemOnHandSummary does not override equals, so both sameness checks compare
                // object identity, and a row re-parsed from a new response never matches an old
                // one.
                mSortedList = new SortedList<>(ItemOnHandSummary.class, new SortedList.Callback<ItemOnHandSummary>() {

                    @Override
                    public int compare(ItemOnHandSummary o1, ItemOnHandSummary o2) {
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeChanged(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(ItemOnHandSummary oldItem, ItemOnHandSummary newItem) {
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(ItemOnHandSummary item1, ItemOnHandSummary item2) {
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

            @NonNull
            @Override
            public ItemOnHandSummaryViewHolder onCreateViewHolder(@NonNull final ViewGroup viewGroup, int i) {
                // Inflated with the parent for layout parameters but not attached, since
                // RecyclerView attaches the view itself.
                final View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.activity_item_on_hand_summary_entry, viewGroup, false);
                return new ItemOnHandSummaryViewHolder(view);
            }

            @Override
            public void onBindViewHolder(@NonNull final ItemOnHandSummaryViewHolder itemOnHandSummaryViewHolder, final int position) {
                // The row at the adapter position is taken from the sorted list, so the display
                // order follows the index comparator.
                itemOnHandSummaryViewHolder.bindData(mSortedList.get(position));
            }

            static class ItemOnHandSummaryViewHolder extends RecyclerView.ViewHolder {

                private final TextView textLocation;
                private final TextView textItem;
                private final TextView textManufacturingCode;
                private final EntryFieldView entryCost;
                private final EntryFieldView entryOnHand;
                private final EntryFieldView entryUnit;
                private final EntryFieldView entryStkValue;

                ItemOnHandSummaryViewHolder(final View itemView) {

                    super(itemView);

                    textLocation = itemView.findViewById(R.id.item_on_hand_summary_location);
                    textItem = itemView.findViewById(R.id.item_on_hand_summary_item);
                    textManufacturingCode = itemView.findViewById(R.id.item_on_hand_summary_manufacturing_code);
                    entryCost = itemView.findViewById(R.id.item_on_hand_summary_cost);
                    entryOnHand = itemView.findViewById(R.id.item_on_hand_summary_on_hand);
                    entryUnit = itemView.findViewById(R.id.item_on_hand_summary_unit);
                    entryStkValue = itemView.findViewById(R.id.item_on_hand_summary_stock);
                }

                /**
                 * Puts the stored strings into the views as they are; the currency fields were
                 * already formatted during parsing.
                 */
                private void bindData(final ItemOnHandSummary itemOnHandSummary) {

                    textLocation.setText(itemOnHandSummary.getLocation());
                    textItem.setText(itemOnHandSummary.getItem());
                    textManufacturingCode.setText(itemOnHandSummary.getManufacturingCode());
                    entryCost.setValue(itemOnHandSummary.getCost());
                    entryOnHand.setValue(itemOnHandSummary.getOnHand());
                    entryUnit.setValue(itemOnHandSummary.getUnit());
                    entryStkValue.setValue(itemOnHandSummary.getStkValue());
                }
            }
        }

        /**
         * One unchangeable parsed row. index is the sort key, and cost, onHand and stkValue hold
         * currency-formatted text rather than numbers.
         */
        private static class ItemOnHandSummary {

            private final int index;
            private final String location;
            private final String item;
            private final String manufacturingCode;
            private final String cost;
            private final String onHand;
            private final String unit;
            private final String stkValue;

            ItemOnHandSummary(int index, String location, String item, String manufacturingCode, String cost, String onHand, String unit, String stkValue) {

                this.index = index;
                this.location = location;
                this.item = item;
                this.manufacturingCode = manufacturingCode;
                this.cost = cost;
                this.onHand = onHand;
                this.unit = unit;
                this.stkValue = stkValue;
            }

            public int getIndex() {
                return index;
            }

            String getLocation() {
                return location;
            }

            String getItem() {
                return item;
            }

            String getManufacturingCode() {
                return manufacturingCode;
            }

            String getCost() {
                return cost;
            }

            String getOnHand() {
                return onHand;
            }

            String getUnit() {
                return unit;
            }

            String getStkValue() {
                return stkValue;
            }
        }
    }
}
