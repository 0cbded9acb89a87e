/*
 * Lists inventory locations page by page. The activity sets the action and attaches one list
 * fragment, which it finds by tag or creates. For each reply, the fragment splits rows on a
 * background thread into Inventory records and numbers them from the page offset. On the UI thread
 * the first page replaces the adapter's content and later pages are added to it. The adapter's
 * SortedList orders records by that number, so appended pages stay below the rows already shown.
 * Each row shows the location name with its location id and branch id.
 */
package com.privirex.bizcloud;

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
import androidx.recyclerview.widget.SortedListAdapterCallback;

import com.privirex.bizcloud.helper.EntryFieldView;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ListActivity;
import com.privirex.bizcloud.helper.RecyclerFragment;
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.privirex.bizcloud.helper.SortedListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lists the inventory locations through the ITEM_INVENTORY_LIST action, 50 rows a page,
 * searchable by branch (branchuuid).
 */
public class InventoryListActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, which hands it to the search fragment.
        mTableServerAction = ServerActionHelper.ServerAction.ITEM_INVENTORY_LIST;
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Finds the fragment restored after recreation; a new one is made only when none is
        // registered under the tag.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag(RecyclerFragment.TAG);
        if (mRecyclerFragment == null)
            mRecyclerFragment = new InventoryListFragment();

        Bundle args = new Bundle();
        args.putSerializable(RecyclerFragment.ARG_TABLE_SERVER_ACTION, mTableServerAction);
        // The arguments carry the action to the fragment and are set on both a new and a restored
        // instance.
        mRecyclerFragment.setArguments(args);
        // After recreation the manager restores the fragment itself.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.container, mRecyclerFragment, RecyclerFragment.TAG).commit();
        }
    }

    /**
     * Shows the locations in server order; later pages are appended.
     */
    public static class InventoryListFragment extends RecyclerFragment {
        private InventoryAdapter mAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Built once per fragment instance, so rows already loaded survive a recreated view.
            mAdapter = new InventoryAdapter();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Attached only when missing, so a resume does not swap in the adapter or layout
            // manager again.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(String data) {
            // Each reply gets its own single-thread executor, whose daemon thread does the parsing
            // off the UI thread.
            ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                return thread;
            });
            executor.execute(() -> {
                List<Inventory> inventories = new ArrayList<>();
                // The index continues from the page's offset, so appended pages sort after the
                // rows already shown.
                int index = getOffset();
                for (String row : FormatHelper.splitLevel2InputString(data)) {
                    // Each row needs at least 5 fields (LOCATION_ID is 4).
                    String[] values = FormatHelper.splitInputString(row);
                    // Fields are read by Column ordinal: name from field 1, location id from field
                    // 4 and branch id from field 0. Fields 2, 3 and 5 are ignored.
                    inventories.add(new Inventory(index++,
                            values[Column.LOCATION_NAME.ordinal()],
                            values[Column.LOCATION_ID.ordinal()],
                            values[Column.BRANCH_ID.ordinal()]));
                }
                // A null activity means the fragment was detached during parsing, and the page is
                // discarded without touching pageCount.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    // pageCount is read and advanced only here on the UI thread. At 0 the page
                    // replaces what is shown; after that each page is appended. For example, the
                    // first reply gives pageCount 1 and the next one is added below it.
                    if (pageCount == 0)
                        mAdapter.replaceAll(inventories);
                    else
                        mAdapter.addAll(inventories);
                    pageCount++;
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // The queued parse still runs; shutdown only stops the executor from accepting more
            // work, so its thread can end afterwards.
            executor.shutdown();
        }

        private static class InventoryAdapter extends SortedListAdapter<InventoryViewHolder, Inventory> {
            InventoryAdapter() {
                // SortedListAdapterCallback turns SortedList inserts, removals, moves and changes
                // into this adapter's notify calls.
                mSortedList = new SortedList<>(Inventory.class, new SortedListAdapterCallback<Inventory>(this) {
                    @Override
                    public int compare(Inventory o1, Inventory o2) {
                        // Sorting by index keeps server order within a page and places later pages
                        // after earlier ones.
                        return Integer.compare(o1.index, o2.index);
                    }

                    @Override
                    public boolean areContentsTheSame(Inventory oldItem, Inventory newItem) {
                        // Both checks use identity. Records from a new reply therefore never match
                        // shown ones, so replaceAll removes every old row and addAll only inserts.
                        return oldItem == newItem;
                    }

                    @Override
                    public boolean areItemsTheSame(Inventory item1, Inventory item2) {
                        return item1 == item2;
                    }
                });
            }

            @NonNull
            @Override
            public InventoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new InventoryViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.activity_inventory_list_entry, parent, false));
            }

            @Override
            public void onBindViewHolder(@NonNull InventoryViewHolder holder, int position) {
                holder.bindData(mSortedList.get(position));
            }
        }

        static class InventoryViewHolder extends RecyclerView.ViewHolder {
            private final TextView textName;
            private final EntryFieldView entryLocationId, entryBranchId;

            InventoryViewHolder(View itemView) {
                super(itemView);
                textName = itemView.findViewById(R.id.inventory_list_name);
                entryLocationId = itemView.findViewById(R.id.inventory_list_location_id);
                entryBranchId = itemView.findViewById(R.id.inventory_list_branch_id);
            }

            /**
             * Every field is set on each bind, so a recycled holder never keeps values from an
             * earlier record.
             */
            void bindData(Inventory inventory) {
                textName.setText(inventory.name);
                entryLocationId.setValue(inventory.locationId);
                entryBranchId.setValue(inventory.branchId);
            }
        }

        /**
         * index serves only as the sort key and is not displayed.
         */
        private static class Inventory {
            final int index;
            final String name, locationId, branchId;

            Inventory(int index, String name, String locationId, String branchId) {
                this.index = index;
                this.name = name;
                this.locationId = locationId;
                this.branchId = branchId;
            }
        }

        /**
         * Field positions in a row, read by ordinal: the inventory location record that LOCATION
         * (get_inv_loc) also sends. LOCATION_UUID, COMPANY_ID and BRANCH_UUID (the search's
         * branch) are not shown.
         */
        private enum Column {
            /**
             * Constant order is the field order in a row. Inserting, removing or moving a constant
             * changes which field every read takes.
             */
            BRANCH_ID,
            LOCATION_NAME,
            LOCATION_UUID,
            COMPANY_ID,
            LOCATION_ID,
            BRANCH_UUID
        }
    }
}
