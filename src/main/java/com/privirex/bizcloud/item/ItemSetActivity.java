/*
 * Shows item sets in a scrolling list that can grow page by page. The activity stores its server
 * action, reuses the tagged list fragment if the fragment manager already has one or creates a new
 * one, and adds it only on a fresh start. The fragment's executeTask splits a delimited text
 * payload into rows and fields on a background thread, formats the price, and numbers each ItemSet
 * with a running index. The finished list goes to the adapter on the main thread, which keeps rows
 * in a SortedList ordered by that index and binds them to row views.
 */
package com.privirex.bizcloud.item;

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

public class ItemSetActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the field already holds this screen's action while the
        // base class is created, and then passed to the fragment as an argument.
        mTableServerAction = ServerActionHelper.ServerAction.ITEM_SET;
        super.onCreate(savedInstanceState);
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // A fragment restored after a configuration change is found under this tag and reused; a
        // new ItemSetFragment is made only when the lookup returns null.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new ItemSetFragment();
        }
        final Bundle bundle = new Bundle();
        bundle.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(bundle);
        // Only a first start adds the fragment, because after a restore the found fragment already
        // sits in the container and a second add would duplicate it.
        if (savedInstanceState == null) {
            fragmentManager
                    .beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                    .commit();
        }
    }

    public static class ItemSetFragment extends RecyclerFragment {
        /**
         * Sorts by load position, so rows keep the order in which they came from the payload.
         */
        private static final Comparator<ItemSet> INDEX_COMPARATOR = Comparators.comparing(ItemSet::getIndex);

        /**
         * Built once in onCreate and attached to the RecyclerView in onResume, so loaded rows stay
         * with the fragment instance.
         */
        private ItemSetAdapter mAdapter;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mAdapter = new ItemSetAdapter(INDEX_COMPARATOR);
        }

        @Override
        public void onResume() {
            super.onResume();
            // onResume runs on every return to the fragment; the adapter is set only when a
            // different one is attached, and a layout manager only when none is set.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(final String data) {
            // A fresh single-thread executor per call runs the parse on a daemon thread; shutdown
            // after execute lets that one task complete before the thread ends.
            ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            });
            executor.execute(() -> {
                // Progress changes go back to the main thread, which owns the views.
                // The task stops if the fragment has been detached by then.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
                final List<ItemSet> itemSetList = new ArrayList<>();
                // The first split yields one string per row; each row is split again into fields
                // inside the loop.
                final String[] itemSetArray = FormatHelper.splitLevel2InputString(data);
                ItemSet itemSet;
                // This is the position among the loaded rows and serves as the sort key. It starts
                // at 0 on the first page and after the shown rows on later pages.
                int index = pageCount == 0 ? 0 : mAdapter.getItemCount();
                // For example, if 15 rows are already shown, a later page numbers its rows 15, 16
                // and so on, so they sort after the current rows.
                for (String itemSetString: itemSetArray) {
                    // The largest field position used is 9, so each row needs at least 10 fields.
                    // A shorter row throws ArrayIndexOutOfBoundsException here, and no row from
                    // this payload reaches the adapter.
                    final String[] valueArray = FormatHelper.splitInputString(itemSetString);
                    // The price is passed through FormatHelper.formatCurrency first, so the record
                    // stores a display string rather than a number.
                    itemSet = new ItemSet(
                            index,
                            valueArray[ItemSetColumn.ITEM_SET_NAME.getColumn()],
                            valueArray[ItemSetColumn.CORRESPONDING_ITEM.getColumn()],
                            valueArray[ItemSetColumn.LOCATION.getColumn()],
                            FormatHelper.formatCurrency(valueArray[ItemSetColumn.PRICE.getColumn()]),
                            valueArray[ItemSetColumn.STATUS.getColumn()]
                    );
                    itemSetList.add(itemSet);
                    ++index;
                }
                // The list is final before it is posted, so the main thread reads finished data. A
                // first page (pageCount 0) replaces the adapter's rows, and later pages are added
                // to them.
                activity.runOnUiThread(() -> {
                    if (pageCount == 0)
                        mAdapter.replaceAll(itemSetList);
                    else
                        mAdapter.addAll(itemSetList);
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            executor.shutdown();
        }

        /**
         * Maps each shown field to its position in a row's split field array; the other fields of
         * the row are not read.
         */
        private enum ItemSetColumn {
            ITEM_SET_NAME(3), CORRESPONDING_ITEM(9), LOCATION(8), PRICE(7), STATUS(6);

            private final int column;

            ItemSetColumn(final int column) {
                this.column = column;
            }

            int getColumn() {
                return column;
            }
        }

        /**
         * Rows live in a SortedList, and its callback turns each insert, removal or move into the
         * matching RecyclerView notify call.
         */
        private static class ItemSetAdapter extends SortedListAdapter<ItemSetAdapter.ItemSetViewHolder, ItemSet> {

            public ItemSetAdapter(final Comparator<ItemSet> comparator) {
                super();
                mSortedList = new SortedList<ItemSet>(ItemSet.class, new SortedList.Callback<ItemSet>() {
                    @Override
                    public int compare(ItemSet o1, ItemSet o2) {
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(ItemSet oldItem, ItemSet newItem) {
                        // ItemSet keeps Object's equals, so contents and identity checks are both
                        // reference comparisons, and a rebuilt object with equal fields counts as
                        // a new row.
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(ItemSet item1, ItemSet item2) {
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
            public ItemSetViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                // The parent supplies layout params for the inflated row, while attachToRoot stays
                // false because RecyclerView attaches the view itself.
                final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_item_set_entry, viewGroup, false);
                return new ItemSetViewHolder(view);
            }

            @Override
            public void onBindViewHolder(ItemSetViewHolder itemSetViewHolder, int i) {
                // Position i is an index into the sorted order, which matches the screen because
                // every SortedList change is forwarded through the callback.
                itemSetViewHolder.bindData(mSortedList.get(i));
            }

            /**
             * Finds its child views once at creation, so binding just sets values.
             */
            static class ItemSetViewHolder extends RecyclerView.ViewHolder {
                private final TextView textItemSetName, textLocation, textCorrespondingItem;
                private final EntryFieldView entryPrice, entryStatus;

                ItemSetViewHolder(@NonNull View itemView) {
                    super(itemView);
                    textItemSetName = itemView.findViewById(R.id.item_set_name);
                    textLocation = itemView.findViewById(R.id.item_set_location);
                    textCorrespondingItem = itemView.findViewById(R.id.item_set_corresponding_item);
                    entryPrice = itemView.findViewById(R.id.item_set_price);
                    entryStatus = itemView.findViewById(R.id.item_set_status);
                }

                /**
                 * Name, location and corresponding item are set as plain text; price and status go
                 * to EntryFieldView rows through setValue.
                 */
                private void bindData(final ItemSet data) {
                    textItemSetName.setText(data.getItemSetName());
                    textLocation.setText(data.getLocation());
                    textCorrespondingItem.setText(data.getCorrespondingItem());
                    entryPrice.setValue(data.getPrice());
                    entryStatus.setValue(data.getStatus());
                }
            }
        }

        /**
         * Immutable record for one payload row, holding display strings and the index used for
         * sorting.
         */
        private static class ItemSet {
            private final int index;
            private final String itemSetName, correspondingItem, location, price, status;

            ItemSet(
                    final int index,
                    final String itemSetName,
                    final String correspondingItem,
                    final String location,
                    final String price,
                    final String status
            ) {
                this.index = index;
                this.itemSetName = itemSetName;
                this.correspondingItem = correspondingItem;
                this.location = location;
                this.price = price;
                this.status = status;
            }

            public int getIndex() {
                return index;
            }

            String getItemSetName() {
                return itemSetName;
            }

            String getCorrespondingItem() {
                return correspondingItem;
            }

            String getLocation() {
                return location;
            }

            String getPrice() {
                return price;
            }

            String getStatus() {
                return status;
            }
        }
    }
}
