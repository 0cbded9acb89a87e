/*
 * Shows the item list: the activity sets the item-list server action, then reuses the fragment it
 * finds under the shared tag or creates a new ItemListFragment, gives it that action as an
 * argument and adds it only on a fresh start. The fragment receives each server response as a
 * string, parses it on a worker thread into Item rows numbered by a running index, and then on the
 * UI thread either replaces the adapter's rows (first page) or appends to them (later pages). The
 * adapter keeps rows in a SortedList ordered by that index, so rows appear in the order they were
 * parsed. Tapping a row opens the item detail screen with the row's uuid. pageCount, mProgressBar
 * and mRecyclerView are shared state from the RecyclerFragment base class.
 */
package com.privirex.bizcloud.item;

import android.content.Intent;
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

public class ItemListActivity extends ListActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // Assigned before super.onCreate so the field already holds this action while the base
        // class's onCreate runs.
        mTableServerAction = ServerActionHelper.ServerAction.ITEM_LIST;

        super.onCreate(savedInstanceState);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the fragment manager restores the previously added fragment
        // under this tag, so it is reused; a new one is made only when none is found.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new ItemListFragment();
        }

        // The server action is handed to the fragment through its arguments, and this happens on
        // every onCreate, for a reused fragment as well as a new one.
        final Bundle args = new Bundle();
        args.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(args);

        // The fragment is added only on a fresh start. On recreation the restored fragment is
        // already in the container, and adding it again would put a second copy there.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                    .commit();
        }
    }

    public static class ItemListFragment extends RecyclerFragment {

        /**
         * Rows sort by their parse index, which keeps server order within a page and puts later
         * pages after earlier ones.
         */
        private static final Comparator<Item> INDEX_COMPARATOR = Comparators.comparing(Item::getIndex);
        private ItemAdapter mAdapter;

        @Override
        public void onCreate(final Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);

            // The adapter is built once per fragment instance in onCreate, and onResume attaches
            // it to the view.
            mAdapter = new ItemAdapter(INDEX_COMPARATOR);
            mAdapter.setOnItemClickListener(item -> {
                final Intent intent = new Intent(getContext(), ItemDetailActivity.class);
                // The detail screen is given only the row's uuid, under the key it reads.
                intent.putExtra("com.privirex.bizcloud.DetailFragment.INPUT_KEY", item.getUuid());
                startActivity(intent);
                // Applies the slide animation to the activity start issued just above.
                requireActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            });
        }

        @Override
        public void onResume() {

            super.onResume();

            // Both checks leave an existing setup alone, so repeated resumes neither swap the
            // adapter nor replace the layout manager.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(final String data) {

            // Each response gets its own one-thread executor. The daemon thread does not keep the
            // process alive.
            final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
                final Thread thread = new Thread(r);
                thread.setDaemon(true);
                return thread;
            });

            // Parse the server response off the UI thread, then publish the rows
            executor.execute(() -> {
                // The worker thread may not touch views, so visibility changes are posted to the
                // UI thread. The task stops if the fragment is no longer attached.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
                // Starts at 0 on the first page and continues after the rows already shown on
                // later pages.
                int index = pageCount == 0 ? 0 : mAdapter.getItemCount();
                final List<Item> itemList = new ArrayList<>();
                // The response is split into rows and each row into fields. Each field is then
                // read from the fixed position given by ItemColumn; for example, the uuid is taken
                // from field 1 and the item name from field 3.
                final String[] itemArray = FormatHelper.splitLevel2InputString(data);
                for (final String line : itemArray) {
                    final String[] valueArray = FormatHelper.splitInputString(line);
                    final String itemName = valueArray[ItemColumn.ITEM.getColumn()];
                    final String categoryName = valueArray[ItemColumn.CATEGORY.getColumn()];
                    // Only the exact, case-sensitive text "Yes" gives true; any other value gives
                    // false.
                    final boolean billOfMaterial = valueArray[ItemColumn.BILL_OF_MATERIAL.getColumn()].contentEquals("Yes");
                    final String attributes = valueArray[ItemColumn.ATTRIBUTES.getColumn()];
                    // The vendor field is stored with its "Vendors : " label already attached, so
                    // the view holder shows it as it is.
                    final String inv = String.format("Vendors : %s" , valueArray[ItemColumn.INV.getColumn()]);
                    final String uuid = valueArray[ItemColumn.UUID.getColumn()];
                    // index grows by one per row. If 20 rows are shown and the next page brings 5,
                    // those 5 get indexes 20 to 24.
                    final Item item = new Item(index, itemName, categoryName, billOfMaterial, attributes, inv, uuid);
                    itemList.add(item);
                    index++;
                }
                activity.runOnUiThread(() -> {
                    // The first page replaces every row, which drops whatever an earlier load
                    // showed. Later pages are added to the rows already there.
                    if (pageCount == 0) {
                        mAdapter.replaceAll(itemList);
                    } else {
                        mAdapter.addAll(itemList);
                    }
                    // The progress bar is hidden in the same UI-thread block, so it disappears
                    // once the rows are in the adapter.
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // shutdown does not cancel the task already submitted. The task runs to the end, and
            // then the thread stops.
            executor.shutdown();
        }

        // Column positions of the fields in a server response row
        private enum ItemColumn {
            ITEM(3),
            CATEGORY(13),
            BILL_OF_MATERIAL(21),
            ATTRIBUTES(8),
            INV(22),
            UUID(1);

            private final int column;

            ItemColumn(int column) {
                this.column = column;
            }

            int getColumn() {
                return column;
            }
        }

        /**
         * One adapter instance is the click listener for every row view it inflates.
         */
        private static class ItemAdapter extends SortedListAdapter<ItemAdapter.ItemViewHolder, Item> implements View.OnClickListener {

            private OnItemClickListener onItemClickListener;

            public ItemAdapter(Comparator<Item> comparator) {
                // The callback turns SortedList changes into RecyclerView notifications. Item does
                // not override equals, so both areItemsTheSame and areContentsTheSame come down to
                // object identity: a row parsed again from a new response counts as a different
                // item.
                mSortedList = new SortedList<>(Item.class, new SortedList.Callback<Item>() {

                    @Override
                    public int compare(Item o1, Item o2) {
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeChanged(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(Item oldItem, Item newItem) {
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(Item item1, Item item2) {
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

            void setOnItemClickListener(final OnItemClickListener onItemClickListener) {
                this.onItemClickListener = onItemClickListener;
            }

            @NonNull
            @Override
            public ItemViewHolder onCreateViewHolder(@NonNull final ViewGroup viewGroup, int i) {
                final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_item_list_entry, viewGroup, false);
                // Registering here, not in bind, gives each inflated view one listener for as long
                // as it lives.
                view.setOnClickListener(this);
                return new ItemViewHolder(view);
            }

            @Override
            public void onBindViewHolder(@NonNull final ItemViewHolder itemViewHolder, final int position) {
                itemViewHolder.bindData(mSortedList.get(position));
            }

            @Override
            public void onClick(final View v) {
                if (onItemClickListener != null) {
                    // The position is looked up at click time from the parent RecyclerView, so it
                    // takes account of inserts and moves made after binding. NO_POSITION, such as
                    // for a view being removed, is ignored.
                    final RecyclerView recyclerView = (RecyclerView) v.getParent();
                    final int position = recyclerView.getChildLayoutPosition(v);
                    if (position != RecyclerView.NO_POSITION) {
                        onItemClickListener.onItemClick(mSortedList.get(position));
                    }
                }
            }

            /**
             * Receives the Item under the tapped row. The fragment uses it to open the detail
             * screen.
             */
            interface OnItemClickListener {

                void onItemClick(final Item item);
            }

            static class ItemViewHolder extends RecyclerView.ViewHolder {

                private final TextView textItem;
                private final TextView textCategory;
                private final EntryFieldView entryBillOfMaterial;
                private final EntryFieldView texAttributes;
                private final EntryFieldView entryInv;

                ItemViewHolder(final View itemView) {

                    super(itemView);

                    textItem = itemView.findViewById(R.id.item_list_item);
                    textCategory = itemView.findViewById(R.id.item_list_category);
                    entryBillOfMaterial = itemView.findViewById(R.id.item_list_bill_of_material);
                    texAttributes = itemView.findViewById(R.id.item_list_attributes);
                    entryInv = itemView.findViewById(R.id.item_list_inventory);
                }

                /**
                 * Called for each bind. The bill-of-material flag is turned into display text by
                 * FormatHelper.formatBoolean, and the other fields are shown as parsed.
                 */
                private void bindData(final Item item) {

                    textItem.setText(item.getItem());
                    textCategory.setText(item.getCategory());
                    entryBillOfMaterial.setValue(FormatHelper.formatBoolean(item.isBillOfMaterial()));
                    texAttributes.setValue(item.getAttributes());
                    entryInv.setValue(item.getInv());
                }
            }
        }

        /**
         * One parsed, unchangeable row. index is the sort key and uuid identifies the item for the
         * detail screen.
         */
        private static class Item {

            private final int index;
            private final String item;
            private final String category;
            private final boolean billOfMaterial;
            private final String attributes;
            private final String inv;
            private final String uuid;

            Item(int index, String item, String category, boolean billOfMaterial, String attributes, String inv, String uuid) {

                this.index = index;
                this.item = item;
                this.category = category;
                this.billOfMaterial = billOfMaterial;
                this.attributes = attributes;
                this.inv = inv;
                this.uuid = uuid;
            }

            public int getIndex() {
                return index;
            }

            String getItem() {
                return item;
            }

            String getCategory() {
                return category;
            }

            boolean isBillOfMaterial() {
                return billOfMaterial;
            }

            String getAttributes() {
                return attributes;
            }

            String getInv() {
                return inv;
            }

            String getUuid() {
                return uuid;
            }
        }
    }
}
