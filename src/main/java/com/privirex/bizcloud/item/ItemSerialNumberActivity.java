/*
 * Shows item serial-number records in a scrolling list that can grow page by page. The activity
 * stores its server action, reuses the tagged list fragment if the fragment manager already has
 * one or creates a new one, and adds it only on a fresh start. The fragment's executeTask splits a
 * delimited text payload into rows and fields on a background thread. It turns each row into an
 * ItemSerialNumber tagged with a running index and hands the finished list to the adapter on the
 * main thread. The adapter keeps rows in a SortedList ordered by that index and binds each one to
 * a row view.
 */
package com.privirex.bizcloud.item;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

public class ItemSerialNumberActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The action is assigned before super.onCreate so it already holds this screen's value
        // while the base class is created; the same value is handed to the fragment below.
        mTableServerAction = ServerActionHelper.ServerAction.ITEM_SERIAL_NUMBER;
        super.onCreate(savedInstanceState);
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the fragment manager still holds the fragment under this
        // tag, so it is looked up first and a new ItemSerialNumberFragment is built only when none
        // is found.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new ItemSerialNumberFragment();
        }
        // The fragment gets the server action as an argument stored under this key, whether it was
        // just created or found by tag.
        final Bundle bundle = new Bundle();
        bundle.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(bundle);
        // On a restore the found fragment is already in the container, and adding it again would
        // put a second copy there, so the transaction runs only on a first start.
        if (savedInstanceState == null) {
            fragmentManager
                    .beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                    .commit();
        }
    }

    public static class ItemSerialNumberFragment extends RecyclerFragment {
        /**
         * Orders rows by their load position, so the list shows rows in the order they arrived,
         * not by any field value.
         */
        private static final Comparator<ItemSerialNumber> INDEX_COMPARATOR = Comparators.comparing(ItemSerialNumber::getIndex);

        /**
         * Created once per fragment instance in onCreate; onResume attaches this same adapter to
         * the RecyclerView, so loaded rows stay with the fragment instance.
         */
        private ItemSerialNumberAdapter mAdapter;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mAdapter = new ItemSerialNumberAdapter(INDEX_COMPARATOR);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Runs on every resume. The RecyclerView gets the same adapter, and a vertical
            // LinearLayoutManager only when it has none.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(final String data) {
            // Each call makes its own single-thread executor, and the daemon flag keeps the worker
            // thread from holding the process open. The shutdown call after execute lets the one
            // queued task finish and then the thread ends.
            ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            });
            executor.execute(() -> {
                // Views may only be touched on the main thread, so progress changes are posted
                // through runOnUiThread. The task stops if the fragment is detached by the time
                // the worker gets here.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
                final List<ItemSerialNumber> itemSerialNumberList = new ArrayList<>();
                // The payload is split twice: first into row strings here, then each row into its
                // field values inside the loop.
                final String[] itemSerialNumberArray = FormatHelper.splitLevel2InputString(data);
                ItemSerialNumber itemSerialNumber;
                // This is the position among the loaded rows and serves as the sort key. It starts
                // at 0 on the first page and after the shown rows on later pages.
                int index = pageCount == 0 ? 0 : mAdapter.getItemCount();
                // For example, with 20 rows already shown, a later page numbers its rows 20, 21
                // and so on, so the comparator places them after the existing rows.
                for (String itemSerialNumberString: itemSerialNumberArray) {
                    // Fields are picked by the positions in ItemSerialNumberColumn, whose largest
                    // is 11, so each row needs at least 12 fields. A shorter row throws
                    // ArrayIndexOutOfBoundsException on this worker, and no row from this payload
                    // reaches the adapter.
                    final String[] valueArray = FormatHelper.splitInputString(itemSerialNumberString);
                    itemSerialNumber = new ItemSerialNumber(
                            index,
                            valueArray[ItemSerialNumberColumn.ITEM.column],
                            valueArray[ItemSerialNumberColumn.CATEGORY.column],
                            valueArray[ItemSerialNumberColumn.BRANCH_NAME.column],
                            valueArray[ItemSerialNumberColumn.BRANCH_LOCATION.column],
                            valueArray[ItemSerialNumberColumn.SERIAL.column],
                            valueArray[ItemSerialNumberColumn.REMARK.column],
                            valueArray[ItemSerialNumberColumn.STATUS.column],
                            valueArray[ItemSerialNumberColumn.DATES.column],
                            valueArray[ItemSerialNumberColumn.REFERENCE.column],
                            valueArray[ItemSerialNumberColumn.INSERT.column],
                            valueArray[ItemSerialNumberColumn.SALES.column]
                    );
                    itemSerialNumberList.add(itemSerialNumber);
                    ++index;
                }
                // The list is complete before it is posted and is not changed again here, so the
                // main thread reads a finished list. A first page (pageCount 0) replaces the
                // adapter's contents, while later pages are added to them.
                activity.runOnUiThread(() -> {
                    if (pageCount == 0)
                        mAdapter.replaceAll(itemSerialNumberList);
                    else
                        mAdapter.addAll(itemSerialNumberList);
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            executor.shutdown();
        }

        /**
         * Maps each field of a row to its position in that row's split field array.
         */
        private enum ItemSerialNumberColumn {
            ITEM(0), CATEGORY(1), BRANCH_NAME(2), BRANCH_LOCATION(3), SERIAL(4), REMARK(5), STATUS(6), DATES(7), REFERENCE(11), INSERT(9), SALES(10);

            final int column;

            ItemSerialNumberColumn(final int column) {
                this.column = column;
            }
        }

        /**
         * Rows live in a SortedList whose callback forwards each change to the matching
         * RecyclerView notify call, so the list view updates only the affected rows.
         */
        private static class ItemSerialNumberAdapter extends SortedListAdapter<ItemSerialNumberAdapter.ItemSerialNumberViewHolder, ItemSerialNumber> {

            public ItemSerialNumberAdapter(final Comparator<ItemSerialNumber> comparator) {
                super();
                mSortedList = new SortedList<>(ItemSerialNumber.class, new SortedList.Callback<ItemSerialNumber>() {
                    @Override
                    public int compare(ItemSerialNumber o1, ItemSerialNumber o2) {
                        // Ordering comes entirely from the comparator passed in, which the
                        // fragment sets to INDEX_COMPARATOR.
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeChanged(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(ItemSerialNumber oldItem, ItemSerialNumber newItem) {
                        // ItemSerialNumber keeps Object's equals, so this check and
                        // areItemsTheSame both come down to reference identity: a new object with
                        // the same field values counts as a different row.
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(ItemSerialNumber item1, ItemSerialNumber item2) {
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
            public ItemSerialNumberViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                // attachToRoot is false because RecyclerView adds the row view itself; the parent
                // is still passed so the layout's params are resolved against it.
                final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_item_serial_number_entry, viewGroup, false);
                return new ItemSerialNumberViewHolder(view);
            }

            @Override
            public void onBindViewHolder(ItemSerialNumberViewHolder itemSerialNumberViewHolder, int i) {
                // Position i indexes the sorted order, which stays in step with the RecyclerView
                // because the callback forwards every SortedList change.
                itemSerialNumberViewHolder.bindData(mSortedList.get(i));
            }

            /**
             * Looks up its child views once when created, so each later bind only sets values.
             */
            static class ItemSerialNumberViewHolder extends RecyclerView.ViewHolder {

                private final TextView textItem, textStatus, textSerial;
                private final EntryFieldView entryCategory, entryBranch, entryRemark, entryDates, entryReference, entryInsert, entrySales;

                ItemSerialNumberViewHolder(@NonNull View itemView) {
                    super(itemView);
                    textItem = itemView.findViewById(R.id.item_serial_number_item);
                    textStatus = itemView.findViewById(R.id.item_serial_number_status);
                    textSerial = itemView.findViewById(R.id.item_serial_number_serial);
                    entryCategory = itemView.findViewById(R.id.item_serial_number_category);
                    entryBranch = itemView.findViewById(R.id.item_serial_number_branch);
                    entryRemark = itemView.findViewById(R.id.item_serial_number_remark);
                    entryDates = itemView.findViewById(R.id.item_serial_number_dates);
                    entryReference = itemView.findViewById(R.id.item_serial_number_reference);
                    entryInsert = itemView.findViewById(R.id.item_serial_number_insert);
                    entrySales = itemView.findViewById(R.id.item_serial_number_sales);
                }

                /**
                 * Item, status and serial go to plain TextViews, while the remaining fields go to
                 * EntryFieldView rows through setValue.
                 */
                private void bindData(final ItemSerialNumber data) {
                    textItem.setText(data.getItem());
                    textStatus.setText(data.getStatus());
                    textSerial.setText(data.getSerial());
                    entryCategory.setValue(data.getCategory());
                    entryBranch.setValue(data.getBranch());
                    entryRemark.setValue(data.getRemark());
                    entryDates.setValue(data.getDates());
                    entryReference.setValue(data.getReference());
                    entryInsert.setValue(data.getInsert());
                    entrySales.setValue(data.getSales());
                }
            }
        }

        /**
         * Immutable record built from one row of fields; index is its only sort key and the other
         * fields are display strings.
         */
        private static class ItemSerialNumber {
            private final int index;
            private final String item, category, branch, serial, remark, status, dates, reference, insert, sales;

            ItemSerialNumber(
                    final int index,
                    final String item,
                    final String category,
                    final String branchName,
                    final String branchLocation,
                    final String serial,
                    final String remark,
                    final String status,
                    final String dates,
                    final String reference,
                    final String insert,
                    final String sales
            ) {
                this.index = index;
                this.item = item;
                this.category = category;
                // Branch name and location become one display string split by a platform line
                // separator; for example, "North" and "Hall 2" give "North", then a second line
                // "Loc : Hall 2".
                this.branch = String.format("%s%nLoc : %s", branchName, branchLocation);
                this.serial = serial;
                this.remark = remark;
                this.status = status;
                this.dates = dates;
                this.reference = reference;
                this.insert = insert;
                this.sales = sales;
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

            String getBranch() {
                return branch;
            }

            String getSerial() {
                return serial;
            }

            String getRemark() {
                return remark;
            }

            String getStatus() {
                return status;
            }

            String getDates() {
                return dates;
            }

            String getReference() {
                return reference;
            }

            String getInsert() {
                return insert;
            }

            String getSales() {
                return sales;
            }
        }
    }
}
