/*
 * Lists item groups with their price, loaded through the ITEM_GROUP server action with support for
 * paging. The activity puts a single ItemGroupFragment in its container, reusing it after
 * recreation. The fragment's executeTask parses each page of the response on a background thread
 * into ItemGroup rows whose indexes continue from the rows already shown. On the main thread, the
 * first page replaces the adapter's contents and later pages are appended. The SortedList keeps
 * the pages in index order.
 */
package com.privirex.bizcloud.item;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java9.util.Comparators;

public class ItemGroupActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the value is already present while ListActivity.onCreate
        // runs.
        mTableServerAction = ServerActionHelper.ServerAction.ITEM_GROUP;
        super.onCreate(savedInstanceState);
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the FragmentManager restores the earlier fragment under this tag, so it
        // is reused instead of being replaced.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new ItemGroupFragment();
        }
        final Bundle bundle = new Bundle();
        // The server action travels to the fragment in its arguments under the key
        // RecyclerFragment reads.
        bundle.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(bundle);
        // The fragment is added only on a fresh start; after recreation the manager re-adds the
        // restored fragment, and adding it again would put a second copy in the container.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                    .commit();
        }
    }

    public static class ItemGroupFragment extends RecyclerFragment {

        /**
         * Positions in a row split by FormatHelper.splitInputString, declared out of numeric
         * order. The highest is 5, so each row needs at least 6 values.
         */
        private enum ItemGroupColumn {
            ITEM_GROUP_NAME(3),
            PRICE(5),
            CURRENCY(4);

            private final int column;

            ItemGroupColumn(int column) {
                this.column = column;
            }

            int getColumn() {
                return column;
            }
        }

        /**
         * Display row whose index is its position across all loaded pages, not just within its own
         * page.
         */
        private static class ItemGroup {
            private final int index;
            private final String itemGroupName;
            private final String price;
            private final String currency;

            ItemGroup(int index, String itemGroupName, String price, String currency) {
                this.index = index;
                this.itemGroupName = itemGroupName;
                this.price = price;
                this.currency = currency;
            }

            public int getIndex() {
                return index;
            }

            String getItemGroupName() {
                return itemGroupName;
            }

            String getPrice() {
                return price;
            }

            String getCurrency() {
                return currency;
            }
        }

        /**
         * Same SortedList pattern as the price adapter: rows match only by identity, and order
         * comes from the comparator.
         */
        private static class ItemGroupAdapter extends SortedListAdapter<ItemGroupAdapter.ItemGroupViewHolder, ItemGroup> {

            public ItemGroupAdapter(final Comparator<ItemGroup> comparator) {
                super();
                mSortedList = new SortedList<>(ItemGroup.class, new SortedList.Callback<ItemGroup>() {
                    @Override
                    public int compare(ItemGroup o1, ItemGroup o2) {
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(ItemGroup oldItem, ItemGroup newItem) {
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(ItemGroup item1, ItemGroup item2) {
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
            public ItemGroupViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_item_group_entry, viewGroup, false);
                return new ItemGroupViewHolder(view);
            }

            @Override
            public void onBindViewHolder(ItemGroupViewHolder itemGroupViewHolder, int position) {
                itemGroupViewHolder.bindData(mSortedList.get(position));
            }

            static class ItemGroupViewHolder extends RecyclerView.ViewHolder {

                private final EntryFieldView entryItemGroupName;
                private final EntryFieldView entryPrice;

                ItemGroupViewHolder(final View itemView) {
                    super(itemView);
                    entryItemGroupName = itemView.findViewById(R.id.item_group_item_group_name);
                    entryPrice = itemView.findViewById(R.id.item_group_price);
                }

                private void bindData(final ItemGroup itemGroup) {
                    entryItemGroupName.setValue(itemGroup.getItemGroupName());
                    // Currency comes before price, for example "EUR" and the formatted price give
                    // "EUR " followed by the price. When the currency was stored as "", the text
                    // starts with a space.
                    entryPrice.setValue(String.format("%s %s", itemGroup.getCurrency(), itemGroup.getPrice()));
                }

            }

        }

        /**
         * Orders by the page-spanning index, so appended pages land after the rows already shown.
         */
        private static final Comparator<ItemGroup> INDEX_COMPARATOR = Comparators.comparing(ItemGroup::getIndex);

        private ItemGroupAdapter mAdapter;

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Created in onCreate rather than with the view, so rows from earlier pages survive
            // view recreation.
            mAdapter = new ItemGroupAdapter(INDEX_COMPARATOR);
        }

        @Override
        public void onResume() {
            super.onResume();
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }


        @Override
        protected void executeTask(final String data) {
            // A daemon single-thread executor parses off the main thread, and the shutdown below
            // ends the thread after the one task.
            final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            });
            executor.execute(() -> {
                // The spinner is changed via runOnUiThread because only the main thread may touch
                // views. The task stops if the fragment is detached.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
                List<ItemGroup> itemGroupList = new ArrayList<>();
                String[] itemGroupArray = FormatHelper.splitLevel2InputString(data);
                // The first page starts at 0. For later pages, numbering continues from the rows
                // already shown, so with 20 rows loaded the next page gets indexes 20 and up.
                int firstIndex = pageCount == 0 ? 0 : mAdapter.getItemCount();
                for (int index = 0; index < itemGroupArray.length; index++) {
                    String[] valueArray = FormatHelper.splitInputString(itemGroupArray[index]);
                    ItemGroup itemGroup = new ItemGroup(firstIndex + index,
                            valueArray[ItemGroupColumn.ITEM_GROUP_NAME.getColumn()],
                            FormatHelper.formatCurrency(valueArray[ItemGroupColumn.PRICE.getColumn()]),
                            Objects.equals(valueArray[ItemGroupColumn.CURRENCY.getColumn()], "0") ?
                                    "" :
                                    valueArray[ItemGroupColumn.CURRENCY.getColumn()]);
                    itemGroupList.add(itemGroup);
                }
                activity.runOnUiThread(() -> {
                    // pageCount 0 means a fresh load, so the old rows are replaced; any other page
                    // is appended with addAll.
                    if (pageCount == 0) {
                        mAdapter.replaceAll(itemGroupList);
                    } else {
                        mAdapter.addAll(itemGroupList);
                    }
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            executor.shutdown();
        }

    }

}
