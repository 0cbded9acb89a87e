/*
 * Shows the records of the ITEM_TYPE server action as a list sorted by type name. The activity
 * stores the action before its base setup runs. It then reuses or creates the nested fragment and
 * passes the action in the fragment's arguments. The fragment gets the raw response text in
 * executeTask and splits it on a background thread into one ItemType per record. Back on the UI
 * thread, the first page replaces the adapter's rows and later pages are added to them. The
 * adapter keeps the rows in a SortedList ordered by its comparator and binds each row to a view
 * with two text fields.
 */
package com.privirex.bizcloud.item;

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

public class ItemTypeActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the action is already set while the base class's
        // onCreate runs.
        mTableServerAction = ServerActionHelper.ServerAction.ITEM_TYPE;
        super.onCreate(savedInstanceState);
        final FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager restores the fragment under this tag, so it is
        // looked up first and a new ItemTypeFragment is built only when none is found.
        mRecyclerFragment = (RecyclerFragment) fm.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new ItemTypeFragment();
        }
        // The arguments are rebuilt on every onCreate, so restored and new fragments alike carry
        // the current action.
        final Bundle arg = new Bundle();
        arg.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(arg);
        // Only a fresh start adds the fragment; on recreation the restored fragment is already in
        // the container and is not added a second time.
        if (savedInstanceState == null) {
            fm.beginTransaction().add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG").commit();
        }
    }

    public static class ItemTypeFragment extends RecyclerFragment {
        /**
         * Ordering by type name merges every page into one alphabetical list, whatever order the
         * records arrived in.
         */
        private static final Comparator<ItemType> ALPHABETICAL_COMPARATOR = Comparators.comparing(ItemType::getTypeName);
        /**
         * Built in onCreate rather than with the view, then attached to whichever RecyclerView
         * exists at onResume.
         */
        private ItemTypeAdapter mAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mAdapter = new ItemTypeAdapter(ALPHABETICAL_COMPARATOR);
        }

        @Override
        public void onResume() {
            super.onResume();
            // The RecyclerView can be a new view after the fragment's view is rebuilt, so this is
            // checked on each resume and the adapter is set only when it differs.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(String _input) {
            // Each call makes its own single-thread executor whose one thread is marked as a
            // daemon.
            final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
                Thread t = new Thread(runnable);
                t.setDaemon(true);
                return t;
            });
            executor.execute(() -> {
                // The task stops if the fragment has been detached by the time it runs.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // View changes are posted with runOnUiThread because this code runs on the
                // executor thread.
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
                List<ItemType> itemTypeList = new ArrayList<>();
                // Index restarts at 0 on every call and only records the position within this
                // response; rows are ordered by name, not by index.
                int index = 0;
                // The response is split into records and each record into fields. A record with
                // fewer than four fields makes the read of field 3 throw
                // ArrayIndexOutOfBoundsException on this thread.
                String[] itemTypeArray = FormatHelper.splitLevel2InputString(_input);
                for (String data : itemTypeArray) {
                    String[] valueArray = FormatHelper.splitInputString(data);
                    // The type name is field 0 and the description is field 3; fields 1 and 2 are
                    // not read.
                    ItemType itemType = new ItemType(index,
                            valueArray[ItemTypeColumn.TYPE_NAME.getColumn()],
                            valueArray[ItemTypeColumn.DESCRIPTION.getColumn()]);
                    itemTypeList.add(itemType);
                    index++;
                }
                activity.runOnUiThread(() -> {
                    // pageCount is read when the result is applied on the UI thread. Page 0
                    // replaces every row shown so far, and any later page adds its rows to them.
                    if (pageCount == 0) {
                        mAdapter.replaceAll(itemTypeList);
                    } else {
                        mAdapter.addAll(itemTypeList);
                    }
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // shutdown lets the task already submitted finish, then ends the thread; the executor
            // accepts no further tasks.
            executor.shutdown();
        }

        /****************/
        /***  Models  ***/
        /****************/

        private enum ItemTypeColumn {
            /**
             * Indexes into the field array of one split record.
             */
            TYPE_NAME(0),
            DESCRIPTION(3);

            private final int column;

            ItemTypeColumn(int column) {
                this.column = column;
            }

            int getColumn() {
                return column;
            }
        }

        /**
         * One immutable row per record; the index is stored but has no part in the alphabetical
         * ordering.
         */
        private static class ItemType {

            private final int index;
            private final String typeName;
            private final String description;

            ItemType(int index, String typeName, String description) {
                this.index = index;
                this.typeName = typeName;
                this.description = description;
            }

            public int getIndex() {
                return index;
            }

            String getTypeName() {
                return typeName;
            }

            String getDescription() {
                return description;
            }
        }

        /*********************/
        /***  RecyclerView ***/
        /*********************/

        private static class ItemTypeAdapter extends SortedListAdapter<ItemTypeAdapter.ItemTypeViewHolder, ItemType> {

            public ItemTypeAdapter(Comparator<ItemType> comparator) {
                super();
                // The callback turns SortedList changes into RecyclerView notifications at the
                // sorted positions, so inserted, removed and moved rows update in place.
                mSortedList = new SortedList<>(ItemType.class, new SortedList.Callback<ItemType>() {
                    @Override
                    public int compare(ItemType o1, ItemType o2) {return comparator.compare(o1, o2);}

                    @Override
                    public void onChanged(int position, int count) {notifyItemRangeInserted(position, count);}

                    @Override
                    public void onInserted(int position, int count) {notifyItemRangeInserted(position, count);}

                    @Override
                    public void onRemoved(int position, int count) {notifyItemRangeRemoved(position, count);}

                    @Override
                    public void onMoved(int fromPosition, int toPosition) {notifyItemMoved(fromPosition, toPosition);}

                    // areItemsTheSame use ==, no comparison of content
                    // areContentsTheSame uses the model's equals
                    @Override
                    public boolean areItemsTheSame(ItemType item1, ItemType item2) {return item1 == item2;}

                    @Override
                    public boolean areContentsTheSame(ItemType oldItem, ItemType newItem) {
                        return oldItem.equals(newItem);
                    }
                });
            }

            @Override
            public ItemTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Inflated with attachToRoot false because RecyclerView attaches the row view
                // itself.
                final View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.activity_item_type_entry, parent, false);
                return new ItemTypeViewHolder(itemView);
            }

            @Override
            public void onBindViewHolder(ItemTypeViewHolder holder, int position) {
                // Positions follow the sorted order, so row n shows the nth item by type name, not
                // the nth parsed record.
                final ItemType itemType = mSortedList.get(position);
                holder.bindData(itemType);
            }

            static class ItemTypeViewHolder extends RecyclerView.ViewHolder {

                private final TextView textTypeName;
                private final TextView textDescription;

                ItemTypeViewHolder(View itemView) {
                    super(itemView);
                    // The text views are found once per holder and reused on every later bind.
                    textTypeName = itemView.findViewById(R.id.item_type_name);
                    textDescription = itemView.findViewById(R.id.item_type_description);
                }

                private void bindData(ItemType itemType) {
                    textTypeName.setText(itemType.getTypeName());
                    textDescription.setText(itemType.getDescription());
                }
            }
        }
    }
}
