/*
 * Shows the item category table as a scrolling list. The activity sets the ITEM_CATEGORY server
 * action, then reuses or creates ItemCategoryFragment and passes it that action as an argument.
 * executeTask parses the response on a one-off background thread into ItemCategory rows with a
 * running index, turning a parent of "0" into an empty string and four flag columns into display
 * strings. On the UI thread the rows replace or extend the adapter's SortedList according to
 * pageCount. ItemCategoryViewHolder shows each row and hides the parent line when it is empty.
 */
package com.privirex.bizcloud.item;

import android.os.Bundle;
import android.text.TextUtils;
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

public class ItemCategoryActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the field already holds ITEM_CATEGORY while the base
        // class's onCreate runs and when it goes into the arguments below.
        mTableServerAction = ServerActionHelper.ServerAction.ITEM_CATEGORY;
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // A fragment restored by the FragmentManager under this tag is reused rather than creating
        // another one for the same container.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new ItemCategoryFragment();
        }

        // Arguments are set again on every creation, for a new or a restored fragment alike.
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(bundle);

        // Only a first launch adds the fragment; after recreation the restored one is already in
        // R.id.container, and adding it again would duplicate it.
        if (savedInstanceState == null) {
            fragmentManager
                    .beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG").commit();
        }
    }

    public static class ItemCategoryFragment extends RecyclerFragment {
        // constants
        private static final Comparator<ItemCategory> INDEX_COMPARATOR = Comparators.comparing(ItemCategory::getIndex);
        /**
         * Created once per fragment in onCreate, so its rows outlive the view, and attached to
         * mRecyclerView in onResume.
         */
        private ItemCategoryAdapter mAdapter;

        public ItemCategoryFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Rows are ordered only by ItemCategory.getIndex, which follows the order in which
            // executeTask read them.
            mAdapter = new ItemCategoryAdapter(INDEX_COMPARATOR);
        }

        @Override
        public void onResume() {
            super.onResume();

            // These checks make a repeated onResume leave an attached adapter and layout manager
            // as they are.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(String data) {
            // One new single-thread executor per call, with a daemon thread that does not keep the
            // JVM running by itself.
            ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                return thread;
            });

            executor.execute(() -> {
                // Once the fragment is detached getActivity returns null, and the task stops
                // before parsing or touching views.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // The executor's thread cannot change views directly, so this goes through
                // runOnUiThread.
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

                List<ItemCategory> itemCategoryList = new ArrayList<>();
                String[] itemCategoryArray = FormatHelper.splitLevel2InputString(data);
                // The only sort key: 0 on the first page, after the shown rows on later pages.
                int index = pageCount == 0 ? 0 : mAdapter.getItemCount();
                // Example: a first page of four rows gets indexes 0 to 3; a next page of two rows,
                // with four already shown, gets 4 and 5.
                for (String values : itemCategoryArray) {
                    String[] valueArray = FormatHelper.splitInputString(values);
                    // A PARENT value of "0" becomes an empty string, which bindData later hides;
                    // any other value is kept as is. PARENT reads position 31, so a row needs at
                    // least 32 values or this throws ArrayIndexOutOfBoundsException. The last four
                    // columns pass through FormatHelper.formatBoolean into the strings the entry
                    // fields show.
                    ItemCategory itemCategory = new ItemCategory(
                            index,
                            valueArray[ItemCategoryColumn.NAME.getColumn()],
                            valueArray[ItemCategoryColumn.PARENT.getColumn()].contentEquals("0")
                                    ? "" : valueArray[ItemCategoryColumn.PARENT.getColumn()],
                            valueArray[ItemCategoryColumn.DESCRIPTION.getColumn()],
                            FormatHelper.formatBoolean(valueArray[ItemCategoryColumn.POS_DISPLAY.getColumn()]),
                            FormatHelper.formatBoolean(valueArray[ItemCategoryColumn.PIN.getColumn()]),
                            FormatHelper.formatBoolean(valueArray[ItemCategoryColumn.ONLINE_ONLY.getColumn()]),
                            FormatHelper.formatBoolean(valueArray[ItemCategoryColumn.BRANCH_PREPAID.getColumn()])
                    );

                    itemCategoryList.add(itemCategory);
                    index++;
                }

                // pageCount 0 means a first page, so replaceAll drops all earlier rows; later
                // pages are added with addAll and placed by their index.
                activity.runOnUiThread(() -> {
                    if (pageCount == 0) {
                        mAdapter.replaceAll(itemCategoryList);
                    } else {
                        mAdapter.addAll(itemCategoryList);
                    }

                    // Hidden in the same UI-thread block, once the adapter has its new rows.
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // The submitted task still runs to the end; shutdown only lets the thread finish
            // afterwards and refuses further work.
            executor.shutdown();
        }

        /**
         * Ordering comes from the comparator argument, and the SortedList callbacks pass
         * insertions, removals and moves on to the RecyclerView.
         */
        private static class ItemCategoryAdapter extends SortedListAdapter<ItemCategoryAdapter.ItemCategoryViewHolder, ItemCategory> {

            public ItemCategoryAdapter(Comparator<ItemCategory> comparator) {
                super();
                mSortedList = new SortedList<>(ItemCategory.class, new SortedList.Callback<ItemCategory>() {
                    @Override
                    public int compare(ItemCategory o1, ItemCategory o2) {
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(ItemCategory oldItem, ItemCategory newItem) {
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(ItemCategory item1, ItemCategory item2) {
                        // Items match only as the same object, so categories parsed from a new
                        // response never match rows already listed.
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
            public ItemCategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // attachToRoot is false because the RecyclerView attaches rows itself, while
                // parent still provides the layout parameters.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_item_category_entry, parent, false);
                return new ItemCategoryViewHolder(view);
            }

            @Override
            public void onBindViewHolder(ItemCategoryViewHolder itemCategoryViewHolder, int position) {
                // Binding reads the SortedList by position, so rows appear in comparator order.
                itemCategoryViewHolder.bindData(mSortedList.get(position));
            }

            /**
             * Looks up its seven views once, at creation, and bindData reuses them whenever the
             * holder is recycled for another row.
             */
            static class ItemCategoryViewHolder extends RecyclerView.ViewHolder {
                // views
                private final TextView textName;
                private final TextView textParent;
                private final TextView textDescription;
                private final EntryFieldView entryDisplay;
                private final EntryFieldView entryPin;
                private final EntryFieldView entryOnlineOnly;
                private final EntryFieldView entryBranchPrepaid;

                ItemCategoryViewHolder(View itemView) {
                    super(itemView);

                    textName = itemView.findViewById(R.id.item_category_name);
                    textParent = itemView.findViewById(R.id.item_category_parent);
                    textDescription = itemView.findViewById(R.id.item_category_description);
                    entryDisplay = itemView.findViewById(R.id.item_category_pos_display);
                    entryPin = itemView.findViewById(R.id.item_category_pin);
                    entryOnlineOnly = itemView.findViewById(R.id.item_category_online_only);
                    entryBranchPrepaid = itemView.findViewById(R.id.item_category_branch_prepaid);
                }

                private void bindData(ItemCategory itemCategory) {
                    textName.setText(itemCategory.getName());

                    textParent.setText(itemCategory.getParent());
                    // An empty parent, including a "0" turned into "" while parsing, hides the
                    // line, so top-level categories show no parent text; TextUtils.isEmpty also
                    // treats null as empty.
                    textParent.setVisibility(TextUtils.isEmpty(itemCategory.getParent()) ? View.GONE : View.VISIBLE);

                    textDescription.setText(itemCategory.getDescription());

                    // Every view is set on each bind, so nothing from the previously bound row
                    // stays visible.
                    entryDisplay.setValue(itemCategory.getPosDisplay());
                    entryPin.setValue(itemCategory.getPin());
                    entryOnlineOnly.setValue(itemCategory.getOnlineOnly());
                    entryBranchPrepaid.setValue(itemCategory.getBranchPrepaid());
                }
            }
        }

        /**
         * Immutable row; index serves only the comparator, and the other fields hold the display
         * strings built in executeTask.
         */
        private static class ItemCategory {
            // fields
            private final int index;
            private final String name;
            private final String parent;
            private final String description;
            private final String posDisplay;
            private final String pin;
            private final String onlineOnly;
            private final String branchPrepaid;

            ItemCategory(int index, String name, String parent, String description, String posDisplay, String pin,
                         String onlineOnly, String branchPrepaid) {
                this.index = index;
                this.name = name;
                this.parent = parent;
                this.description = description;
                this.posDisplay = posDisplay;
                this.pin = pin;
                this.onlineOnly = onlineOnly;
                this.branchPrepaid = branchPrepaid;
            }

            public int getIndex() {
                return index;
            }

            String getName() {
                return name;
            }

            String getParent() {
                return parent;
            }

            String getDescription() {
                return description;
            }

            String getPosDisplay() {
                return posDisplay;
            }

            String getPin() {
                return pin;
            }

            String getOnlineOnly() {
                return onlineOnly;
            }

            String getBranchPrepaid() {
                return branchPrepaid;
            }
        }

        /**
         * Positions do not follow field order: PIN is read from 4 and PARENT from 31, so
         * declaration order says nothing about the row layout.
         */
        private enum ItemCategoryColumn {
            NAME(3), PARENT(31), DESCRIPTION(7), POS_DISPLAY(9), PIN(4), ONLINE_ONLY(12), BRANCH_PREPAID(13);

            private final int column;

            ItemCategoryColumn(int value) {
                column = value;
            }

            int getColumn() {
                return column;
            }
        }
    }
}
