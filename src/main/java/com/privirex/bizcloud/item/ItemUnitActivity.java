/*
 * Shows the records of the ITEM_UNIT server action as a list that keeps the server's order across
 * pages. The activity stores the action before its base setup runs, reuses or creates the nested
 * fragment, and passes the action in the fragment's arguments. executeTask parses the raw response
 * on a background thread into ItemUnit rows, numbering them so that each page continues after the
 * rows already shown. On the UI thread it then loads them into a SortedList-backed adapter,
 * replacing the rows on page 0 and adding them on later pages.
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

public class ItemUnitActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the action is already set while the base class's
        // onCreate runs.
        mTableServerAction = ServerActionHelper.ServerAction.ITEM_UNIT;
        super.onCreate(savedInstanceState);
        final FragmentManager fm = getSupportFragmentManager();
        // A fragment restored after recreation is found under this tag and reused; a new
        // ItemUnitFragment is built only when the lookup returns null.
        mRecyclerFragment = (RecyclerFragment) fm.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new ItemUnitFragment();
        }
        // The arguments are set again on every onCreate, so a restored fragment gets the same
        // action as a new one.
        final Bundle arg = new Bundle();
        arg.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(arg);
        // Only a fresh start adds the fragment; after recreation the restored fragment is already
        // in R.id.container.
        if (savedInstanceState == null) {
            fm.beginTransaction().add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG").commit();
        }
    }

    public static class ItemUnitFragment extends RecyclerFragment {
        /**
         * Rows keep their position in the server response. A later page's index counts on from
         * the rows already shown, so its rows follow the earlier pages.
         */
        private static final Comparator<ItemUnit> INDEX_COMPARATOR = Comparators.comparing(ItemUnit::getIndex);
        /**
         * Created once in onCreate and reattached in onResume, so it is not rebuilt along with the
         * fragment's view.
         */
        private ItemUnitAdapter mAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mAdapter = new ItemUnitAdapter(INDEX_COMPARATOR);
        }

        @Override
        public void onResume() {
            super.onResume();
            // The view can be new after a rebuild, so the adapter is set only when it differs, and
            // the layout manager only when the view has none.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(String _input) {
            // A new single-thread executor per call, whose one thread is marked as a daemon.
            final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
                Thread t = new Thread(runnable);
                t.setDaemon(true);
                return t;
            });
            executor.execute(() -> {
                // The task stops if the fragment is no longer attached when this runs.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // Runs on the executor thread, so the progress bar is changed through
                // runOnUiThread.
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
                List<ItemUnit> itemUnitList = new ArrayList<>();
                // For page 0 numbering starts at 0. Otherwise it starts at the adapter's current
                // row count. With 20 rows shown, the next page's rows get indexes 20, 21 and so
                // on, and INDEX_COMPARATOR puts them after every row already shown.
                int index = pageCount == 0 ? 0 : mAdapter.getItemCount();
                // Records are split first, then each record into fields. A record needs at least
                // three fields, or reading field 2 throws ArrayIndexOutOfBoundsException on this
                // thread.
                String[] itemUnitArray = FormatHelper.splitLevel2InputString(_input);
                for (String data : itemUnitArray) {
                    String[] valueArray = FormatHelper.splitInputString(data);
                    // The name comes from field 2 and the description from field 0; field 1 is not
                    // read.
                    ItemUnit itemUnit = new ItemUnit(index,
                            valueArray[ItemUnitColumn.NAME.getColumn()],
                            valueArray[ItemUnitColumn.DESCRIPTION.getColumn()]);
                    itemUnitList.add(itemUnit);
                    index++;
                }
                activity.runOnUiThread(() -> {
                    // Decided on the UI thread when the result is applied: page 0 discards all
                    // rows shown before, while later pages add to them.
                    if (pageCount == 0) {
                        mAdapter.replaceAll(itemUnitList);
                    } else {
                        mAdapter.addAll(itemUnitList);
                    }
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // The submitted task still runs to the end; shutdown only stops the executor from
            // taking more tasks and lets its thread end afterwards.
            executor.shutdown();
        }

        /****************/
        /***  Models  ***/
        /****************/

        private enum ItemUnitColumn {
            /**
             * Field positions within one split record; the enum order does not match the field
             * order.
             */
            NAME(2),
            DESCRIPTION(0);

            private final int column;

            ItemUnitColumn(int column) {
                this.column = column;
            }

            int getColumn() {
                return column;
            }
        }

        /**
         * One immutable row per record; its index is the sort key used by INDEX_COMPARATOR.
         */
        private static class ItemUnit {

            private final int index;
            private final String name;
            private final String description;

            ItemUnit(int index, String name, String description) {
                this.index = index;
                this.name = name;
                this.description = description;
            }

            public int getIndex() {
                return index;
            }

            String getName() {
                return name;
            }

            String getDescription() {
                return description;
            }
        }

        /*********************/
        /***  RecyclerView ***/
        /*********************/

        private static class ItemUnitAdapter extends SortedListAdapter<ItemUnitAdapter.ItemUnitViewHolder, ItemUnit> {

            public ItemUnitAdapter(Comparator<ItemUnit> comparator) {
                super();
                // The callback maps SortedList changes onto RecyclerView notifications, so rows
                // are inserted, removed and moved at their positions in index order.
                mSortedList = new SortedList<>(ItemUnit.class, new SortedList.Callback<ItemUnit>() {
                    @Override
                    public int compare(ItemUnit o1, ItemUnit o2) {return comparator.compare(o1, o2);}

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
                    public boolean areItemsTheSame(ItemUnit item1, ItemUnit item2) {return item1 == item2;}

                    @Override
                    public boolean areContentsTheSame(ItemUnit oldItem, ItemUnit newItem) {
                        return oldItem.equals(newItem);
                    }
                });
            }

            @Override
            public ItemUnitViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Inflated with attachToRoot false, since RecyclerView adds the row view to the
                // parent itself.
                final View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.activity_item_unit_entry, parent, false);
                return new ItemUnitViewHolder(itemView);
            }

            @Override
            public void onBindViewHolder(ItemUnitViewHolder holder, int position) {
                // Positions follow index order, so row n is the item with the nth smallest index.
                final ItemUnit itemUnit = mSortedList.get(position);
                holder.bindData(itemUnit);
            }

            static class ItemUnitViewHolder extends RecyclerView.ViewHolder {

                private final TextView textName;
                private final TextView textDescription;

                ItemUnitViewHolder(View itemView) {
                    super(itemView);
                    // Looked up once when the holder is made; bindData only sets their text.
                    textName = itemView.findViewById(R.id.item_unit_name);
                    textDescription = itemView.findViewById(R.id.item_unit_description);
                }

                private void bindData(ItemUnit itemUnit) {
                    textName.setText(itemUnit.getName());
                    textDescription.setText(itemUnit.getDescription());
                }
            }
        }
    }
}
