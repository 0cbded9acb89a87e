/*
 * Shows a paged list of affiliate items fetched with the MEMBERSHIP_AFFILIATE_ITEM_LIST server
 * action. The activity stores that action, hosts one AffiliateItemFragment under a fixed tag and
 * passes the action to the fragment as an argument. The fragment's executeTask splits a server
 * reply into rows on a daemon worker thread and turns each row into an AffiliateItem with a
 * running index. It then hands the list to the adapter on the UI thread. The adapter keeps rows in
 * a SortedList ordered by that index, so rows from later pages stay after earlier ones, and each
 * view holder fills one entry layout.
 */
package com.privirex.bizcloud.membership;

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

public class AffiliateItemActivity extends ListActivity {

    // ListActivity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already in place if the base onCreate reads
        // it; the same value is also passed to the fragment below.
        mTableServerAction = ServerActionHelper.ServerAction.MEMBERSHIP_AFFILIATE_ITEM_LIST;
        super.onCreate(savedInstanceState);

        // Create RecyclerFragment.
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the fragment manager restores the fragment under this tag,
        // so the restored instance is reused instead of building a second one.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new AffiliateItemFragment();
        }
        // The arguments are rebuilt on every onCreate, for a new and a restored fragment alike, so
        // the fragment carries the current table action either way.
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(bundle);

        // Show RecyclerFragment.
        if (savedInstanceState == null) {
            // Runs only on a fresh start; on restore the fragment manager re-attaches the tagged
            // fragment itself, and a second add would stack two copies in the container.
            fragmentManager.beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                    .commit();
        }
    }

    /**
     * Loads pages of affiliate items and shows them in a RecyclerView; mRecyclerView, mProgressBar
     * and pageCount are inherited from RecyclerFragment, not declared here.
     */
    public static class AffiliateItemFragment extends RecyclerFragment {
        /**
         * Orders rows by their parse index, not by any text field, so the list keeps the order in
         * which rows were read from the server replies.
         */
        private static final Comparator<AffiliateItem> INDEX_COMPARATOR = Comparators.comparing(AffiliateItem::getIndex);

        /**
         * Maps each shown field to its position in one split row; a row needs at least eight
         * values (positions 0 to 7), or the array lookup in executeTask throws
         * ArrayIndexOutOfBoundsException on the worker thread.
         */
        private enum AffiliateItemColumn {
            ITEM_CODE(0),
            DESCRIPTION(1),
            AFFILIATE_MODEL(2),
            ITEM_CATEGORY(3),
            MEMBERSHIP(4),
            SERIAL_CONTROL(5),
            INVENTORY(6),
            BRANCH(7);

            final int column;

            AffiliateItemColumn(int column) {
                this.column = column;
            }
        }

        /**
         * Created once in onCreate and kept for the fragment's life, so loaded rows survive while
         * the fragment's view is rebuilt.
         */
        private AffiliateItemAdapter mAdapter;

        // RecyclerFragment
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mAdapter = new AffiliateItemAdapter(INDEX_COMPARATOR);
        }

        // RecyclerFragment
        @Override
        public void onResume() {
            super.onResume();
            // The RecyclerView can be a new object after its view is recreated, so the adapter and
            // layout manager are attached only when missing, and a view that merely resumes keeps
            // its existing ones.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        // RecyclerFragment
        @Override
        protected void executeTask(String input) {
            // Each call gets its own single daemon thread, so a parse still in progress does not
            // keep the process alive.
            ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                return thread;
            });

            executor.execute(() -> {
                FragmentActivity activity = getActivity();
                // If the fragment is no longer attached there is no activity to post UI work to,
                // so the task ends without touching the list or the progress bar.
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

                List<AffiliateItem> affiliateItemList = new ArrayList<>();
                // The reply is split into rows here, and each row is split into fields inside the
                // loop.
                String[] affiliateItemArray = FormatHelper.splitLevel2InputString(input);
                // The index starts at 0 on the first page and after the shown rows on later pages,
                // so added rows follow the earlier ones.
                int index = pageCount == 0 ? 0 : mAdapter.getItemCount();

                AffiliateItem affiliateItem;
                // Example: on a later page with 20 rows already shown and 3 new rows, the new
                // items get indexes 20, 21 and 22 and sort after the existing rows.
                for (String item : affiliateItemArray) {
                    String[] valueArray = FormatHelper.splitInputString(item);

                    // Each field is read by its column position; only the membership value is
                    // passed through FormatHelper.formatList before it is stored.
                    affiliateItem = new AffiliateItem(
                            index,
                            valueArray[AffiliateItemColumn.ITEM_CODE.column],
                            valueArray[AffiliateItemColumn.DESCRIPTION.column],
                            valueArray[AffiliateItemColumn.AFFILIATE_MODEL.column],
                            valueArray[AffiliateItemColumn.ITEM_CATEGORY.column],
                            FormatHelper.formatList(valueArray[AffiliateItemColumn.MEMBERSHIP.column]),
                            valueArray[AffiliateItemColumn.SERIAL_CONTROL.column],
                            valueArray[AffiliateItemColumn.INVENTORY.column],
                            valueArray[AffiliateItemColumn.BRANCH.column]);

                    affiliateItemList.add(affiliateItem);
                    index++;
                }

                // The list is built off the UI thread and handed to the adapter only here, because
                // SortedList changes fire RecyclerView notifications, which belong on the UI
                // thread; pageCount is read again here, so page 0 replaces all rows and later
                // pages add to them.
                activity.runOnUiThread(() -> {
                    if (pageCount == 0) {
                        mAdapter.replaceAll(affiliateItemList);
                    } else {
                        mAdapter.addAll(affiliateItemList);
                    }
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // shutdown still lets the already submitted task run to its end and then lets the
            // thread finish; the executor accepts no further tasks.
            executor.shutdown();
        }

        /**
         * Binds AffiliateItem rows held in mSortedList, inherited from SortedListAdapter, to
         * inflated entry views.
         */
        private static class AffiliateItemAdapter extends SortedListAdapter<AffiliateItemAdapter.AffiliateItemViewHolder, AffiliateItem> {

            /**
             * Holds the views of one entry layout, looked up once per inflated row so that each
             * later bind only sets values.
             */
            static class AffiliateItemViewHolder extends RecyclerView.ViewHolder {
                private final TextView textItemCode;

                private final TextView textDescription;

                private final EntryFieldView entryAffiliateModel;

                private final EntryFieldView entryItemCategory;

                private final EntryFieldView entryMembership;

                private final EntryFieldView entrySerialControl;

                private final EntryFieldView entryInventory;

                private final EntryFieldView entryBranch;

                AffiliateItemViewHolder(View itemView) {
                    super(itemView);
                    textItemCode = itemView.findViewById(R.id.affiliate_item_item_code);
                    textDescription = itemView.findViewById(R.id.affiliate_item_description);
                    entryAffiliateModel = itemView.findViewById(R.id.affiliate_item_affiliate_model);
                    entryItemCategory = itemView.findViewById(R.id.affiliate_item_item_category);
                    entryMembership = itemView.findViewById(R.id.affiliate_item_membership);
                    entrySerialControl = itemView.findViewById(R.id.affiliate_item_serial_control);
                    entryInventory = itemView.findViewById(R.id.affiliate_item_inventory);
                    entryBranch = itemView.findViewById(R.id.affiliate_item_branch);
                }

                /**
                 * Item code and description go to plain text views; the other six fields go to
                 * EntryFieldView values.
                 */
                private void bindData(final AffiliateItem affiliateItem) {
                    textItemCode.setText(affiliateItem.getItemCode());
                    textDescription.setText(affiliateItem.getDescription());
                    entryAffiliateModel.setValue(affiliateItem.getAffiliateModel());
                    entryItemCategory.setValue(affiliateItem.getItemCategory());
                    entryMembership.setValue(affiliateItem.getMembership());
                    entrySerialControl.setValue(affiliateItem.getSerialControl());
                    entryInventory.setValue(affiliateItem.getInventory());
                    entryBranch.setValue(affiliateItem.getBranch());
                }
            }

            public AffiliateItemAdapter(Comparator<AffiliateItem> comparator) {
                super();
                // The callback turns each SortedList change into a RecyclerView notification, and
                // compare delegates to the given comparator, so rows sort by index.
                mSortedList = new SortedList<>(AffiliateItem.class, new SortedList.Callback<AffiliateItem>() {
                    @Override
                    public int compare(AffiliateItem o1, AffiliateItem o2) {
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(AffiliateItem oldItem, AffiliateItem newItem) {
                        // AffiliateItem does not override equals, so this compares object
                        // identity, the same test as areItemsTheSame below.
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(AffiliateItem item1, AffiliateItem item2) {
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

            // SortedListAdapter<AffiliateItemAdapter.AffiliateItemViewHolder, AffiliateItem>
            @Override
            public AffiliateItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                // Inflated against the parent for its layout parameters but not attached, because
                // RecyclerView attaches row views itself.
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_membership_affiliate_item_entry, viewGroup, false);
                return new AffiliateItemViewHolder(view);
            }

            // SortedListAdapter<AffiliateItemAdapter.AffiliateItemViewHolder, AffiliateItem>
            @Override
            public void onBindViewHolder(AffiliateItemViewHolder affiliateItemViewHolder, int i) {
                // Position i counts in sorted order, so the row shown here is the one with the
                // i-th smallest index.
                final AffiliateItem data = mSortedList.get(i);
                affiliateItemViewHolder.bindData(data);
            }
        }

        /**
         * Immutable record of one parsed row; index is the only field used for ordering, and the
         * strings are only displayed.
         */
        private static class AffiliateItem {
            private final int index;
            private final String itemCode;
            private final String description;
            private final String affiliateModel;
            private final String itemCategory;
            private final String membership;
            private final String serialControl;
            private final String inventory;
            private final String branch;

            AffiliateItem(
                    int index,
                    String itemCode,
                    String description,
                    String affiliateModel,
                    String itemCategory,
                    String membership,
                    String serialControl,
                    String inventory,
                    String branch) {
                this.index = index;
                this.itemCode = itemCode;
                this.description = description;
                this.affiliateModel = affiliateModel;
                this.itemCategory = itemCategory;
                this.membership = membership;
                this.serialControl = serialControl;
                this.inventory = inventory;
                this.branch = branch;
            }

            public int getIndex() {
                return index;
            }

            String getItemCode() {
                return itemCode;
            }

            String getDescription() {
                return description;
            }

            String getAffiliateModel() {
                return affiliateModel;
            }

            String getItemCategory() {
                return itemCategory;
            }

            String getMembership() {
                return membership;
            }

            String getSerialControl() {
                return serialControl;
            }

            String getInventory() {
                return inventory;
            }

            String getBranch() {
                return branch;
            }
        }
    }
}
