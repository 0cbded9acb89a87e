/*
 * Lists invoice items with their quantities. executeTask parses the server response on a one-off
 * daemon thread into ItemReport rows taken from columns 0 and 3 of each record. It then publishes
 * the list to ItemReportAdapter on the UI thread, showing mProgressBar while parsing and hiding it
 * afterwards. The adapter binds each row's two strings into an inflated entry view and reports
 * zero rows until the first list is set.
 */
package com.privirex.bizcloud.receivables;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.RecyclerActivity;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InvoiceItemReportActivity extends RecyclerActivity {

    private ItemReportAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receivable_inv_item_report);
        mTableServerAction = ServerActionHelper.ServerAction.RECEIVABLES_INVOICE_ITEM_REPORT;
        mAdapter = new ItemReportAdapter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Leaves an existing adapter and layout manager untouched, so each resume attaches only
        // what is missing.
        if (mRecyclerView.getAdapter() != mAdapter) {
            mRecyclerView.setAdapter(mAdapter);
        }
        if (mRecyclerView.getLayoutManager() == null) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        }
    }

    @Override
    protected void executeTask(String data) {
        // There is no empty-data check here, so every call starts a fresh daemon thread and shows
        // the progress bar, whatever data holds.
        ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        });

        executor.execute(() -> {
            // Queued on the main thread ahead of the result post, so showing the bar always comes
            // before hiding it.
            runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
            List<ItemReport> itemReportList = new ArrayList<>();
            String[] itemReportArray = FormatHelper.splitLevel2InputString(data);
            for (String s : itemReportArray) {
                String[] valueArray = FormatHelper.splitInputString(s);
                // Each record needs at least four fields for index 3. The quantity text goes
                // through formatQuantity before storage, while the item text is kept as received.
                ItemReport itemReport = new ItemReport(valueArray[ItemReportColumn.ITEM.column],
                        FormatHelper.formatQuantity(valueArray[ItemReportColumn.QUANTITY.column]));
                itemReportList.add(itemReport);
            }

            // Runs only if every record parsed. The completed list replaces the adapter's
            // reference, which is why a full notifyDataSetChanged follows.
            runOnUiThread(() -> {
                mAdapter.setItemReports(itemReportList);
                mAdapter.notifyDataSetChanged();
                mProgressBar.setVisibility(View.GONE);
            });
        });
        // Stops new submissions, while the parse already queued still runs to completion.
        executor.shutdown();
    }

    static class ItemReportAdapter
            extends RecyclerView.Adapter<ItemReportAdapter.ItemReportViewHolder> {

        private List<ItemReport> itemReports;

        static class ItemReportViewHolder extends RecyclerView.ViewHolder {

            private final TextView textItem;
            private final TextView textQuantity;

            ItemReportViewHolder(View itemView) {
                super(itemView);
                textItem = itemView.findViewById(R.id.receivable_item_report_item);
                textQuantity = itemView.findViewById(R.id.receivable_item_report_quantity);
            }

            private void bindData(ItemReport itemReport) {
                textItem.setText(itemReport.getItem());
                textQuantity.setText(itemReport.getQuantity());
            }
        }

        /**
         * Only swaps the reference; callers must notify the adapter afterwards on the UI thread.
         */
        void setItemReports(List<ItemReport> itemReports) {
            this.itemReports = itemReports;
        }

        @Override
        public ItemReportViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.activity_receivable_item_report_entry, viewGroup, false);
            return new ItemReportViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemReportViewHolder itemReportViewHolder, int i) {
            itemReportViewHolder.bindData(itemReports.get(i));
        }

        @Override
        public int getItemCount() {
            // Zero until setItemReports has been called.
            return itemReports == null ? 0 : itemReports.size();
        }
    }

    private static class ItemReport {

        private final String item;
        private final String quantity;

        ItemReport(String item, String quantity) {
            this.item = item;
            this.quantity = quantity;
        }

        String getItem() {
            return item;
        }

        String getQuantity() {
            return quantity;
        }
    }

    /**
     * Zero-based field positions within one split record.
     */
    private enum ItemReportColumn {

        ITEM(0),
        QUANTITY(3);

        final int column;

        ItemReportColumn(int column) {
            this.column = column;
        }
    }
}
