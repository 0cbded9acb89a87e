/*
 * Shows vendors as a list that grows page by page and opens a vendor's details when a row is
 * tapped. The activity sets the vendor-list server action, then reuses or creates the list
 * fragment and passes it that action as an argument. Each page of input reaches executeTask as one
 * string, which a background thread splits into Vendor objects that carry a running index. Back on
 * the UI thread, the first page replaces the adapter's contents and later pages are appended, and
 * the adapter's SortedList keeps rows ordered by that index.
 */
package com.privirex.bizcloud.vendor;

import android.content.Intent;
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

public class VendorListActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the field already holds the vendor action when the
        // base class's onCreate runs.
        mTableServerAction = ServerActionHelper.ServerAction.VENDOR_LIST;
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Looking the fragment up by tag lets a recreated activity reuse the fragment the
        // FragmentManager restored, instead of building another one.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.
                findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new VendorListFragment();
        }
        Bundle extrasBundle = new Bundle();
        extrasBundle.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION",
                mTableServerAction);
        mRecyclerFragment.setArguments(extrasBundle);
        // The fragment is added only on first creation; on recreation the FragmentManager re-adds
        // the restored fragment itself, and adding it again here would put two list fragments in
        // the container.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().
                    add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG").
                    commit();
        }
    }

    public static class VendorListFragment extends RecyclerFragment {
        /**
         * Orders vendors by their parse index, so rows keep the order of the input across all
         * loaded pages rather than any order by name or code.
         */
        private static final Comparator<Vendor> INDEX_COMPARATOR =
                Comparators.comparing(Vendor::getIndex);
        private VendorAdapter mAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Built in the fragment's onCreate, so the adapter and its rows last as long as the
            // fragment instance, even when its views are recreated.
            mAdapter = new VendorAdapter(INDEX_COMPARATOR);
            mAdapter.setOnVendorClickListener(vendor -> {
                // Only the vendor's uuid is passed to the detail screen, under the key the detail
                // side reads.
                Intent intent = new Intent(getContext(), VendorDetailActivity.class);
                intent.putExtra("com.privirex.bizcloud.DetailFragment.INPUT_KEY", vendor.getUuid());
                startActivity(intent);
                requireActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            });
        }

        @Override
        public void onResume() {
            super.onResume();

            // onResume runs on every return to the fragment, so the adapter and layout manager are
            // attached only when missing rather than reset each time.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(String input) {
            // Each call creates its own single-thread executor with a daemon thread, and shutdown
            // right after submitting lets that thread end once the one task finishes.
            ExecutorService executorService =
                    Executors.newSingleThreadExecutor(runnable -> {
                        Thread thread = new Thread(runnable);
                        thread.setDaemon(true);
                        return thread;
                    });
            executorService.execute(() -> {
                FragmentActivity activity = getActivity();
                // A null activity means the fragment is detached, so the task returns without
                // parsing or touching any views.
                if (activity == null) {
                    return;
                }
                // View changes must run on the UI thread, since this code runs on the executor's
                // thread.
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
                List<Vendor> vendorList = new ArrayList<>();
                // The page string is split first into entries and then, at each entry, into column
                // values.
                String[] entryArray = FormatHelper.splitLevel2InputString(input);
                // The index continues from the page's offset, so a later page sorts after the rows
                // already shown.
                int index = getOffset();
                // For example, an offset of 20 and three entries gives the new vendors indexes 20,
                // 21 and 22.
                for (String entry : entryArray) {
                    String[] vendorInfoArray = FormatHelper.splitInputString(entry);
                    // Fields are read by fixed positions from VendorColumn, so each entry needs at
                    // least 60 values because ENTRY reads column 59; credits are formatted here,
                    // once, and not at bind time.
                    Vendor vendor = new Vendor(index,
                            vendorInfoArray[VendorColumn.VENDOR_CODE.getColumn()],
                            vendorInfoArray[VendorColumn.VENDOR_NAME.getColumn()],
                            FormatHelper.formatCurrency(vendorInfoArray[VendorColumn.CREDITS.getColumn()]),
                            vendorInfoArray[VendorColumn.ENTRY.getColumn()],
                            vendorInfoArray[VendorColumn.LAST_PO_DATE.getColumn()],
                            vendorInfoArray[VendorColumn.STATUS.getColumn()],
                            vendorInfoArray[VendorColumn.AS_BRANCH.getColumn()],
                            vendorInfoArray[VendorColumn.UUID.getColumn()]);
                    vendorList.add(vendor);
                    index++;
                }
                activity.runOnUiThread(() -> {
                    // When pageCount is 0, this is the first page, so replaceAll drops any rows
                    // left from before; later pages are merged in with addAll. pageCount is only
                    // changed here, on the UI thread, after the rows are applied.
                    if (pageCount == 0) {
                        mAdapter.replaceAll(vendorList);
                    } else {
                        mAdapter.addAll(vendorList);
                    }
                    pageCount++;
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            executorService.shutdown();
        }

        /**
         * Maps each shown field to its position in a split entry; the column numbers matter, not
         * the order of the constants.
         */
        private enum VendorColumn {
            VENDOR_CODE(0),
            VENDOR_NAME(1),
            CREDITS(58),
            ENTRY(59),
            LAST_PO_DATE(56),
            STATUS(32),
            AS_BRANCH(57),
            UUID(50);

            private final int column;

            VendorColumn(int column) {
                this.column = column;
            }

            int getColumn() {
                return column;
            }
        }

        /**
         * Holds one parsed row and never changes after construction; index is used only for
         * sorting and uuid only to open the detail screen.
         */
        private static class Vendor {
            private final int index;
            private final String vendorCode;
            private final String vendorName;
            private final String credits;
            private final String entry;
            private final String lastPoDate;
            private final String status;
            private final String asBranch;
            private final String uuid;

            Vendor(int index, String vendorCode, String vendorName, String credits,
                          String entry, String lastPoDate, String status,
                          String asBranch, String uuid) {
                this.index = index;
                this.vendorCode = vendorCode;
                this.vendorName = vendorName;
                this.credits = credits;
                this.entry = entry;
                this.lastPoDate = lastPoDate;
                this.status = status;
                this.asBranch = asBranch;
                this.uuid = uuid;
            }

            public int getIndex() {
                return index;
            }

            String getVendorCode() {
                return vendorCode;
            }

            String getVendorName() {
                return vendorName;
            }

            String getCredits() {
                return credits;
            }

            String getEntry() {
                return entry;
            }

            String getLastPoDate() {
                return lastPoDate;
            }

            String getStatus() {
                return status;
            }

            String getAsBranch() {
                return asBranch;
            }

            String getUuid() {
                return uuid;
            }
        }

        /**
         * Keeps its rows in a SortedList ordered by the given comparator, and serves as the one
         * click listener for every row view.
         */
        private static class VendorAdapter extends SortedListAdapter<VendorAdapter.VendorViewHolder, Vendor> implements View.OnClickListener {

            private OnVendorClickListener onVendorClickListener;

            void setOnVendorClickListener(OnVendorClickListener onVendorClickListener) {
                this.onVendorClickListener = onVendorClickListener;
            }

            public VendorAdapter(final Comparator<Vendor> comparator) {
                super();
                // The callback turns SortedList changes into RecyclerView notifications so the
                // list animates inserts, removals and moves.
                mSortedList = new SortedList<>(Vendor.class, new SortedList.Callback<Vendor>() {

                    @Override
                    public int compare(Vendor o1, Vendor o2) {
                        // Two vendors with the same index compare as equal, and SortedList then
                        // uses areItemsTheSame to decide whether they are one row.
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(Vendor oldItem, Vendor newItem) {

                        // Vendor does not override equals, so this check and the next one both
                        // come down to object identity, and rows from a new parse are always
                        // treated as new items.
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(Vendor item1, Vendor item2) {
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
            public VendorViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                // Inflated without attaching to the parent, since the RecyclerView adds the row
                // view itself.
                View view = LayoutInflater.from(viewGroup.getContext()).
                        inflate(R.layout.activity_vendor_list_entry, viewGroup, false);
                // The listener is set once per inflated view, and the row's position is looked up
                // at click time, so recycled views still report the right vendor.
                view.setOnClickListener(this);
                return new VendorViewHolder(view);
            }

            @Override
            public void onBindViewHolder(VendorViewHolder vendorViewHolder, int i) {
                // The position refers to the sorted order, so the row shows the vendor at that
                // index order.
                vendorViewHolder.bindData(mSortedList.get(i));
            }

            @Override
            public void onClick(View v) {
                if (onVendorClickListener != null) {
                    // Row views are direct children of the RecyclerView, which makes this cast
                    // hold for views created by this adapter.
                    RecyclerView recyclerView = (RecyclerView) v.getParent();
                    int position = recyclerView.getChildLayoutPosition(v);
                    // NO_POSITION comes back for a view not in the current layout, such as one
                    // being removed, and such a click is ignored.
                    if (position != RecyclerView.NO_POSITION) {
                        onVendorClickListener.onVendorClick(mSortedList.get(position));
                    }
                }
            }

            interface OnVendorClickListener {
                void onVendorClick(VendorListFragment.Vendor vendor);
            }

            /**
             * Finds each child view once per inflated row so that binding only sets values.
             */
            static class VendorViewHolder extends RecyclerView.ViewHolder {
                private final TextView textVendorName;
                private final TextView textVendorCode;
                private final TextView textCredits;
                private final EntryFieldView entryEntry;
                private final EntryFieldView entryLastPoDate;
                private final EntryFieldView entryStatus;
                private final EntryFieldView entryAsBranch;

                VendorViewHolder(View itemView) {
                    super(itemView);

                    textVendorName = itemView.findViewById(R.id.vendor_list_vendor_name);
                    textVendorCode = itemView.findViewById(R.id.vendor_list_vendor_code);
                    textCredits = itemView.findViewById(R.id.vendor_list_credits);
                    entryEntry = itemView.findViewById(R.id.vendor_list_entry);
                    entryLastPoDate = itemView.findViewById(R.id.vendor_list_last_po_date);
                    entryStatus = itemView.findViewById(R.id.vendor_list_status);
                    entryAsBranch = itemView.findViewById(R.id.vendor_list_as_branch);
                }

                /**
                 * Copies the already formatted strings into the row; nothing is parsed or
                 * formatted here.
                 */
                private void bindData(VendorListFragment.Vendor vendor) {
                    textVendorName.setText(vendor.getVendorName());
                    textVendorCode.setText(vendor.getVendorCode());
                    textCredits.setText(vendor.getCredits());
                    entryEntry.setValue(vendor.getEntry());
                    entryLastPoDate.setValue(vendor.getLastPoDate());
                    entryStatus.setValue(vendor.getStatus());
                    entryAsBranch.setValue(vendor.getAsBranch());
                }
            }
        }
    }
}
