/*
 * Lists the item lines of one sales report record: item code, description, quantity and subtotal.
 * onCreate sets the server action and builds the adapter, and onResume attaches that adapter to
 * the RecyclerView. executeTask parses the response on a background thread into rows numbered from
 * zero. The finished list replaces the adapter's contents on the UI thread, so each load shows
 * only the latest response. Rows are kept in a SortedList ordered by that number and have no click
 * handling.
 */
package com.privirex.bizcloud.receivables.salesReport;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.EntryFieldView;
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

public class SalesReportDetailDetailFragment extends RecyclerDetailFragment {

    /**
     * Fixed title that getTitle returns for this fragment's page.
     */
    private static final String TITLE = "Sales Report Details";
    /**
     * Sorts by parse position only, so items appear in the order of the response.
     */
    private static final Comparator<SalesReportDetailDetail> INDEX_COMPARATOR = Comparators.comparing(SalesReportDetailDetail::getIndex);

    private SalesReportDetailDetailAdapter mAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The server action is set right after super.onCreate, and the adapter is built here once
        // so loaded rows outlive a rebuilt view.
        mTableServerAction = ServerActionHelper.ServerAction.RECEIVABLES_SALES_REPORT_DETAIL_LIST;

        mAdapter = new SalesReportDetailDetailAdapter(INDEX_COMPARATOR);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reattached only when missing, so the same adapter and its rows are kept across resumes.
        if (mRecyclerView.getAdapter() != mAdapter) {
            mRecyclerView.setAdapter(mAdapter);
        }
        if (mRecyclerView.getLayoutManager() == null) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_receivable_sales_report_detail_detail;
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    protected void executeTask(String data) {
        // A one-off daemon executor per load; shutdown right after execute lets the single task
        // finish and then the thread ends.
        ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });

        executor.execute(() -> {
            FragmentActivity activity = getActivity();
            // Nothing is parsed or posted once the fragment is no longer attached, since views may
            // only be touched through the activity's UI thread.
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

            List<SalesReportDetailDetail> salesReportDetailDetailList = new ArrayList<>();

            String[] salesReportDetailDetailArray = FormatHelper.splitLevel2InputString(data);
            // No paging here: indices restart at 0 on every load, so three records become 0, 1 and
            // 2.
            int i = 0;
            Log.e("DATA", data);
            for (String salesReportDetailDetailString : salesReportDetailDetailArray) {
                String[] salesReportDetailDetailValues = FormatHelper.splitInputString(salesReportDetailDetailString);

                // Each record needs at least four values, since SUBTOTAL reads index 3; quantity
                // goes through formatQuantity and subtotal through formatCurrency, so the row
                // holds display strings.
                SalesReportDetailDetail salesReportDetailDetail = new SalesReportDetailDetail(
                        i,
                        salesReportDetailDetailValues[SalesReportDetailDetailColumn.ITEM_CODE.column],
                        salesReportDetailDetailValues[SalesReportDetailDetailColumn.ITEM_DESCRIPTION.column],
                        FormatHelper.formatQuantity(salesReportDetailDetailValues[SalesReportDetailDetailColumn.QUANTITY.column]),
                        FormatHelper.formatCurrency(salesReportDetailDetailValues[SalesReportDetailDetailColumn.SUBTOTAL.column])
                );

                salesReportDetailDetailList.add(salesReportDetailDetail);
                i++;
            }

            // Each load replaces all rows rather than appending, and the progress bar is hidden in
            // the same UI-thread step.
            activity.runOnUiThread(() -> {
                mAdapter.replaceAll(salesReportDetailDetailList);
                mProgressBar.setVisibility(View.GONE);
            });
        });
        executor.shutdown();
    }

    /**
     * Item code, description, quantity and subtotal are the first four values of a record, in that
     * order.
     */
    @SuppressWarnings("unused")
    private enum SalesReportDetailDetailColumn {
        ITEM_CODE(0),
        ITEM_DESCRIPTION(1),
        QUANTITY(2),
        SUBTOTAL(3);

        final int column;

        SalesReportDetailDetailColumn(int column) {
            this.column = column;
        }
    }

    /**
     * SortedList-backed adapter like the one on the list screen, but with no click listener, so
     * its rows only display data.
     */
    private static class SalesReportDetailDetailAdapter extends SortedListAdapter<SalesReportDetailDetailAdapter.SalesReportDetailDetailViewHolder, SalesReportDetailDetail> {

        public SalesReportDetailDetailAdapter(Comparator<SalesReportDetailDetail> comparator) {
            super();
            // The callback keeps items ordered by the comparator and turns each insert, removal or
            // move into the matching RecyclerView notification.
            mSortedList = new SortedList<>(SalesReportDetailDetail.class, new SortedList.Callback<SalesReportDetailDetail>() {

                @Override
                public int compare(SalesReportDetailDetail o1, SalesReportDetailDetail o2) {
                    return comparator.compare(o1, o2);
                }

                @Override
                public void onChanged(int position, int count) {
                    notifyItemRangeInserted(position, count);
                }

                @Override
                public boolean areContentsTheSame(SalesReportDetailDetail oldItem, SalesReportDetailDetail newItem) {
                    // equals is not overridden, so contents match only for the very same object.
                    return oldItem.equals(newItem);
                }

                @Override
                public boolean areItemsTheSame(SalesReportDetailDetail item1, SalesReportDetailDetail item2) {
                    // Items count as the same only when they are one object, so rows from a new
                    // load never match the old ones.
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
        public SalesReportDetailDetailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_receivable_sales_report_detail_detail_entry, parent, false);
            return new SalesReportDetailDetailViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull SalesReportDetailDetailViewHolder holder, int position) {
            holder.bindData(mSortedList.get(position));
        }

        /**
         * Finds the four EntryFieldView rows once per row view; bindData then only sets their
         * values.
         */
        static class SalesReportDetailDetailViewHolder extends RecyclerView.ViewHolder {
            private final EntryFieldView entryItemCode;
            private final EntryFieldView entryItemDescription;
            private final EntryFieldView entryQuantity;
            private final EntryFieldView entrySubtotal;

            SalesReportDetailDetailViewHolder(View itemView) {
                super(itemView);
                entryItemCode = itemView.findViewById(R.id.sales_report_detail_detail_item_code);
                entryItemDescription = itemView.findViewById(R.id.sales_report_detail_detail_item_description);
                entryQuantity = itemView.findViewById(R.id.sales_report_detail_detail_quantity);
                entrySubtotal = itemView.findViewById(R.id.sales_report_detail_detail_subtotal);
            }

            private void bindData(SalesReportDetailDetail salesReportDetailDetail) {
                entryItemCode.setValue(salesReportDetailDetail.getItemCode());
                entryItemDescription.setValue(salesReportDetailDetail.getItemDescription());
                entryQuantity.setValue(salesReportDetailDetail.getQuantity());
                entrySubtotal.setValue(salesReportDetailDetail.getSubtotal());
            }
        }
    }

    /**
     * Immutable item row built on the worker thread and read on the UI thread; index is its only
     * sort key, and quantity and subtotal are preformatted strings.
     */
    private static class SalesReportDetailDetail {
        private final int index;
        private final String itemCode;
        private final String itemDescription;
        private final String quantity;
        private final String subtotal;

        private SalesReportDetailDetail(int index, String itemCode, String itemDescription, String quantity, String subtotal) {
            this.index = index;
            this.itemCode = itemCode;
            this.itemDescription = itemDescription;
            this.quantity = quantity;
            this.subtotal = subtotal;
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

        String getQuantity() {
            return quantity;
        }

        String getSubtotal() {
            return subtotal;
        }
    }
}
