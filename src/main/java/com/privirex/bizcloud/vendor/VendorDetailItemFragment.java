/*
 * Items Supplied tab of the vendor detail pager, showing each supplied item's code, description
 * and currency-prefixed cost. executeTask parses the data on a background thread and posts the
 * finished list to the UI thread, where a SortedList-backed adapter ordered by parse position
 * holds it. onCreate sets the server action and builds the adapter, and onResume attaches the
 * adapter and a linear layout manager to the inherited recycler view.
 */
package com.privirex.bizcloud.vendor;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.RecyclerDetailFragment;
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.privirex.bizcloud.helper.SortedListAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java9.util.Comparators;

public class VendorDetailItemFragment extends RecyclerDetailFragment {
    private static final String TITLE = "Items Supplied";
    /**
     * Orders items by their position in the server data, so the sorted list keeps the order in
     * which the records arrived.
     */
    private final static Comparator<VendorDetailItem> INDEX_COMPARATOR = Comparators.comparing(VendorDetailItem::getIndex);

    private VendorDetailItemAdapter mAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTableServerAction = ServerActionHelper.ServerAction.VENDOR_ITEM;

        // Built once in onCreate, so the same adapter instance is kept across view recreation and
        // reattached in onResume.
        mAdapter = new VendorDetailItemAdapter(INDEX_COMPARATOR);
    }

    @Override
    public void onResume() {
        super.onResume();

        // These checks avoid replacing the adapter or layout manager on every resume, which would
        // rebind the rows and reset the scroll position.
        if (mRecyclerView.getAdapter() != mAdapter) {
            mRecyclerView.setAdapter(mAdapter);
        }
        if (mRecyclerView.getLayoutManager() == null) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_vendor_item;
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    protected void executeTask(final String data) {
        // Creates a new single-thread executor on each call, with a daemon worker so it cannot
        // keep the process from exiting; shutdown() after execute lets the queued task finish and
        // then ends the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });

        executor.execute(() -> {
            // The task stops if the fragment is detached when it reaches this line.
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            // View changes go through runOnUiThread because this code runs on the worker thread.
            activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

            List<VendorDetailItem> vendorDetailItemList = new ArrayList<>();
            // index counts records in input order and feeds INDEX_COMPARATOR; the third record
            // gets index 2 and sorts after the first two.
            int index = 0;
            // Data is split first into records, then each record into fields; each record needs at
            // least 14 fields, since ITEM_DESC reads position 13.
            String[] vendorDetailItemArray = FormatHelper.splitLevel2InputString(data);
            for (String s : vendorDetailItemArray) {
                String[] valueArray = FormatHelper.splitInputString(s);
                VendorDetailItem vendorDetailItem = new VendorDetailItem(index,
                        valueArray[VendorDetailItemColumn.ITEM_CODE.column],
                        valueArray[VendorDetailItemColumn.ITEM_DESC.column],
                        valueArray[VendorDetailItemColumn.CURRENCY.column],
                        FormatHelper.formatCurrency(valueArray[VendorDetailItemColumn.COST.column])
                );
                vendorDetailItemList.add(vendorDetailItem);
                index++;
            }

            // The list hand-over and hiding the spinner share one UI post, so the spinner
            // disappears only once the rows are in the adapter.
            activity.runOnUiThread(() -> {
                mAdapter.replaceAll(vendorDetailItemList);
                mProgressBar.setVisibility(View.GONE);
            });
        });
        executor.shutdown();
    }

    /**
     * Field positions within one item record; only these four fields are read.
     */
    private enum VendorDetailItemColumn {
        ITEM_CODE(12),
        ITEM_DESC(13),
        CURRENCY(10),
        COST(5);

        final int column;

        VendorDetailItemColumn(int column) {
            this.column = column;
        }
    }

    /**
     * Immutable row value; getIndex is public for the comparator's method reference.
     */
    private static class VendorDetailItem {
        private final int index;
        private final String itemCode;
        private final String itemDescription;
        private final String currency;
        private final String cost;

        VendorDetailItem(int index, String itemCode, String itemDescription,
                         String currency, String cost) {
            this.index = index;
            this.itemCode = itemCode;
            this.itemDescription = itemDescription;
            this.currency = currency;
            this.cost = cost;
        }

        public int getIndex() {
            return index;
        }

        String getItemCode() {
            return itemCode;
        }

        String getItemDescription() {
            return itemDescription;
        }

        String getCurrency() {
            return currency;
        }

        String getCost() {
            return cost;
        }
    }

    /**
     * Keeps its rows in a SortedList whose callback forwards each list change to a RecyclerView
     * notification, so the view stays in step with the data.
     */
    private static class VendorDetailItemAdapter extends SortedListAdapter<VendorDetailItemAdapter.VendorDetailItemViewHolder, VendorDetailItem> {
        public VendorDetailItemAdapter(Comparator<VendorDetailItem> comparator) {
            super();
            //noinspection Convert2Diamond
            mSortedList = new SortedList<VendorDetailItem>(VendorDetailItem.class, new SortedList.Callback<VendorDetailItem>() {
                @Override
                public int compare(VendorDetailItem o1, VendorDetailItem o2) {
                    return comparator.compare(o1, o2);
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

                @Override
                public void onChanged(int position, int count) {
                    notifyItemRangeInserted(position, count);
                }

                @Override
                public boolean areContentsTheSame(VendorDetailItem oldItem, VendorDetailItem newItem) {
                    return oldItem.equals(newItem);
                }

                @Override
                public boolean areItemsTheSame(VendorDetailItem item1, VendorDetailItem item2) {
                    // Only the very same instance counts as the same item, so an item from a newly
                    // parsed list never matches one already shown.
                    return item1 == item2;
                }
            });
        }

        @NonNull
        @Override
        public VendorDetailItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_vendor_item_entry, viewGroup, false);
            return new VendorDetailItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull VendorDetailItemViewHolder vendorDetailItemViewHolder, int i) {
            // Positions come from the sorted list, so row i is the item with the i-th smallest
            // index.
            vendorDetailItemViewHolder.bindData(mSortedList.get(i));
        }

        static class VendorDetailItemViewHolder extends RecyclerView.ViewHolder {
            private final TextView textItemCode;
            private final TextView textItemDescription;
            private final TextView textCost;

            VendorDetailItemViewHolder(View itemView) {
                super(itemView);

                textItemCode = itemView.findViewById(R.id.vendor_item_item_code);
                textItemDescription = itemView.findViewById(R.id.vendor_item_description);
                textCost = itemView.findViewById(R.id.vendor_item_cost);
            }

            private void bindData(VendorDetailItem vendorDetailItem) {
                textItemCode.setText(vendorDetailItem.getItemCode());
                textItemDescription.setText(vendorDetailItem.getItemDescription());

                // Visibility is set in both branches because holders are recycled; without the
                // else, a row bound after an item with no description would stay hidden.
                if (TextUtils.isEmpty(vendorDetailItem.getItemDescription())) {
                    textItemDescription.setVisibility(View.GONE);
                } else {
                    textItemDescription.setVisibility(View.VISIBLE);
                }

                // Currency, a space, then cost: currency "USD" with cost "12.50" gives "USD
                // 12.50".
                textCost.setText(String.format("%s %s", vendorDetailItem.getCurrency(), vendorDetailItem.getCost()));
            }
        }
    }
}
