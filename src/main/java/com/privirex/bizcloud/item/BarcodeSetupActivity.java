/*
 * Shows the item barcode setup table as a scrolling list. The activity sets the ITEM_BARCODE
 * server action, then reuses or creates BarcodeSetupFragment and passes it that action as an
 * argument. The fragment's executeTask parses a response string on a one-off background thread
 * into Barcode rows, each with a running index. Back on the UI thread it either replaces or
 * extends the adapter's SortedList, depending on pageCount. BarcodeAdapter keeps rows ordered by
 * that index, and BarcodeViewHolder copies each row's eight text values into its views.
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

public class BarcodeSetupActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the field already holds ITEM_BARCODE while the base
        // class's onCreate runs and when it is put into the fragment's arguments below.
        mTableServerAction = ServerActionHelper.ServerAction.ITEM_BARCODE;
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the FragmentManager restores the fragment under this tag;
        // reusing it keeps a second fragment from being created for the same container.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new BarcodeSetupFragment();
        }

        // The arguments bundle is rebuilt and set on every creation, whether the fragment is new
        // or restored, so it carries the action assigned above.
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(bundle);

        // Only a first launch adds the fragment; on recreation the restored fragment is already
        // attached to R.id.container, and adding it again would put a duplicate there.
        if (savedInstanceState == null) {
            fragmentManager
                    .beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG").commit();
        }
    }

    public static class BarcodeSetupFragment extends RecyclerFragment {
        // constants
        private static final Comparator<Barcode> INDEX_COMPARATOR = Comparators.comparing(Barcode::getIndex);
        /**
         * Holds the SortedList of parsed rows; built once per fragment instance in onCreate and
         * attached to mRecyclerView in onResume.
         */
        private BarcodeAdapter mAdapter;

        public BarcodeSetupFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // INDEX_COMPARATOR sorts by Barcode.getIndex alone, so rows keep the order in which
            // executeTask numbered them.
            mAdapter = new BarcodeAdapter(INDEX_COMPARATOR);
        }

        @Override
        public void onResume() {
            super.onResume();

            // Both checks let onResume run repeatedly without replacing an adapter or layout
            // manager that is already attached.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(String data) {
            // A new single-thread executor is made per call; its thread is a daemon, so it does
            // not keep the JVM running on its own if parsing is still under way.
            ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                return thread;
            });

            executor.execute(() -> {
                // getActivity returns null once the fragment is detached; the task then ends
                // without parsing or touching any view.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // View changes go through runOnUiThread because this code runs on the executor's
                // thread, not the UI thread.
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

                List<Barcode> barcodeList = new ArrayList<>();
                // Each element of the level-2 split is one row, which the loop splits again into
                // its column values.
                String[] barcodeArray = FormatHelper.splitLevel2InputString(data);
                // The index is the only sort key. It starts at 0 on the first page and continues
                // after the rows already shown on later pages.
                int index = pageCount == 0 ? 0 : mAdapter.getItemCount();
                // Example: a first page of three rows gets indexes 0, 1 and 2; if the next page
                // holds two rows while the adapter shows three, they get 3 and 4 and sort after
                // them.
                for (String rowData : barcodeArray) {
                    String[] valueArray = FormatHelper.splitInputString(rowData);
                    // Values are taken by the fixed positions in BarcodeColumn; QUANTITY_END reads
                    // position 11, so a row that splits into fewer than 12 values throws
                    // ArrayIndexOutOfBoundsException here.
                    Barcode barcode = new Barcode(
                            index,
                            valueArray[BarcodeColumn.NAME.column],
                            valueArray[BarcodeColumn.DAYS_EXPIRY.column],
                            valueArray[BarcodeColumn.MANUFACTURING_CODE_START.column],
                            valueArray[BarcodeColumn.MANUFACTURING_CODE_END.column],
                            valueArray[BarcodeColumn.PRICE_START.column],
                            valueArray[BarcodeColumn.PRICE_END.column],
                            valueArray[BarcodeColumn.QUANTITY_START.column],
                            valueArray[BarcodeColumn.QUANTITY_END.column]
                    );

                    barcodeList.add(barcode);
                    index++;
                }

                // The list is handed over only after the loop ends. pageCount 0 marks a first
                // page, so replaceAll swaps out all earlier rows; later pages are merged in with
                // addAll and placed by their index.
                activity.runOnUiThread(() -> {
                    if (pageCount == 0) {
                        mAdapter.replaceAll(barcodeList);
                    } else {
                        mAdapter.addAll(barcodeList);
                    }

                    // Hidden in the same UI-thread block, after the adapter has been updated.
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // shutdown lets the task already submitted run to the end and then lets the thread
            // finish; the executor takes no further work.
            executor.shutdown();
        }

        /**
         * The order comes from the comparator passed in; the SortedList callbacks forward
         * insertions, removals and moves to the RecyclerView's notify methods.
         */
        private static class BarcodeAdapter extends SortedListAdapter<BarcodeAdapter.BarcodeViewHolder, Barcode> {

            public BarcodeAdapter(Comparator<Barcode> comparator) {
                super();
                mSortedList = new SortedList<>(Barcode.class, new SortedList.Callback<Barcode>() {
                    @Override
                    public int compare(Barcode o1, Barcode o2) {
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(Barcode oldItem, Barcode newItem) {
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(Barcode item1, Barcode item2) {
                        // Items match only when they are the same object, so rows parsed from a
                        // new response never match rows already in the list.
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
            public BarcodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // attachToRoot is false because the RecyclerView attaches the row itself; parent
                // still supplies the layout parameters.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_item_barcode_setup_entry, parent, false);
                return new BarcodeViewHolder(view);
            }

            @Override
            public void onBindViewHolder(BarcodeViewHolder barcodeViewHolder, int position) {
                // Rows are read from the SortedList by position, so the displayed order is the
                // comparator's order.
                barcodeViewHolder.bindData(mSortedList.get(position));
            }

            /**
             * Looks up its eight views once, when created; bindData then reuses them each time the
             * holder is recycled for another row.
             */
            static class BarcodeViewHolder extends RecyclerView.ViewHolder {
                // views
                private final TextView textName;
                private final EntryFieldView entryDaysExpiry;
                private final EntryFieldView entryManufacturingCodeStart;
                private final EntryFieldView entryManufacturingCodeEnd;
                private final EntryFieldView entryPriceStart;
                private final EntryFieldView entryPriceEnd;
                private final EntryFieldView entryQuantityStart;
                private final EntryFieldView entryQuantityEnd;

                BarcodeViewHolder(View itemView) {
                    super(itemView);

                    textName = itemView.findViewById(R.id.barcode_setup_name);
                    entryDaysExpiry = itemView.findViewById(R.id.barcode_setup_days_expiry);
                    entryManufacturingCodeStart = itemView.findViewById(R.id.barcode_setup_manufacturing_code_start);
                    entryManufacturingCodeEnd = itemView.findViewById(R.id.barcode_setup_manufacturing_code_end);
                    entryPriceStart = itemView.findViewById(R.id.barcode_setup_price_start);
                    entryPriceEnd = itemView.findViewById(R.id.barcode_setup_price_end);
                    entryQuantityStart = itemView.findViewById(R.id.barcode_setup_quantity_start);
                    entryQuantityEnd = itemView.findViewById(R.id.barcode_setup_quantity_end);
                }

                /**
                 * Sets every view on each bind, so no value from the row previously bound to this
                 * holder stays visible.
                 */
                private void bindData(Barcode barcode) {
                    textName.setText(barcode.getName());
                    entryDaysExpiry.setValue(barcode.getDaysExpiry());
                    entryManufacturingCodeStart.setValue(barcode.getManufacturingCodeStart());
                    entryManufacturingCodeEnd.setValue(barcode.getManufacturingCodeEnd());
                    entryPriceStart.setValue(barcode.getPriceStart());
                    entryPriceEnd.setValue(barcode.getPriceEnd());
                    entryQuantityStart.setValue(barcode.getQuantityStart());
                    entryQuantityEnd.setValue(barcode.getQuantityEnd());
                }
            }
        }

        /**
         * Maps each displayed field to its position in a split row; positions 0 to 2 and 9 are not
         * read.
         */
        private enum BarcodeColumn {
            NAME(3), DAYS_EXPIRY(4), MANUFACTURING_CODE_START(5), MANUFACTURING_CODE_END(6),
            PRICE_START(7), PRICE_END(8), QUANTITY_START(10), QUANTITY_END(11);

            final int column;

            BarcodeColumn(int value) {
                column = value;
            }
        }

        /**
         * Immutable row: index is used only by the comparator for ordering, and the other fields
         * are the raw strings that BarcodeViewHolder shows.
         */
        private static class Barcode {
            // fields
            private final int index;
            private final String name;
            private final String daysExpiry;
            private final String manufacturingCodeStart;
            private final String manufacturingCodeEnd;
            private final String priceStart;
            private final String priceEnd;
            private final String quantityStart;
            private final String quantityEnd;

            Barcode(int index, String name, String daysExpiry, String manufacturingCodeStart, String manufacturingCodeEnd,
                    String priceStart, String priceEnd, String quantityStart, String quantityEnd) {
                this.index = index;
                this.name = name;
                this.daysExpiry = daysExpiry;
                this.manufacturingCodeStart = manufacturingCodeStart;
                this.manufacturingCodeEnd = manufacturingCodeEnd;
                this.priceStart = priceStart;
                this.priceEnd = priceEnd;
                this.quantityStart = quantityStart;
                this.quantityEnd = quantityEnd;
            }

            public int getIndex() {
                return index;
            }

            String getName() {
                return name;
            }

            String getDaysExpiry() {
                return daysExpiry;
            }

            String getManufacturingCodeStart() {
                return manufacturingCodeStart;
            }

            String getManufacturingCodeEnd() {
                return manufacturingCodeEnd;
            }

            String getPriceStart() {
                return priceStart;
            }

            String getPriceEnd() {
                return priceEnd;
            }

            String getQuantityStart() {
                return quantityStart;
            }

            String getQuantityEnd() {
                return quantityEnd;
            }
        }
    }
}
