/*
 * Lists e-claim claim types in a RecyclerView. The activity hosts one fragment. That fragment
 * parses each page of delimited server data on a background thread into immutable ClaimType rows,
 * then hands the batch to a sorted adapter on the UI thread. Rows are ordered by an index assigned
 * during parsing, so they show in the order received across pages. The first page replaces the
 * adapter's contents and later pages append. Each row shows the claim type and income list, and
 * tapping it expands a panel of five flags, with at most one row expanded at a time.
 */
package com.privirex.bizcloud.eclaim;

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

public class ClaimTypeActivity extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the field already holds this action while the base
        // class's onCreate runs; it is also passed to the fragment below as an argument.
        mTableServerAction = ServerActionHelper.ServerAction.ECLAIM_CLAIM_TYPE;

        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager restores the earlier fragment under this tag, so
        // it is reused rather than duplicated; a new ClaimTypeFragment is made only when none is
        // found.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");

        if (mRecyclerFragment == null) {
            mRecyclerFragment = new ClaimTypeFragment();
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(bundle);

        // The add transaction runs only on a fresh start; on recreation the restored fragment is
        // already in R.id.container.
        if (savedInstanceState == null) {
            fragmentManager
                    .beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                    .commit();
        }
    }

    /**
     * Turns each page of raw data given to executeTask into ClaimType rows and feeds them to one
     * adapter kept for the fragment's lifetime.
     */
    public static class ClaimTypeFragment extends RecyclerFragment {
        /**
         * Sorts by ascending index, so rows show in parse order: indexes 0, 1, 2 display first to
         * last whatever their names.
         */
        public static final Comparator<ClaimType> INDEX_COMPARATOR = Comparators.comparing(
                (ClaimType claimType) -> claimType.index);

        private ClaimTypeAdapter mAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Created once per fragment instance so onResume can reattach the same adapter with
            // its loaded rows.
            mAdapter = new ClaimTypeAdapter(INDEX_COMPARATOR);
        }

        @Override
        public void onResume() {
            super.onResume();

            // The same adapter and a layout manager are attached only when missing, so the scroll
            // position is kept.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        /**
         * firstIndex is captured on the calling thread before the worker runs, so numbering
         * follows the adapter size at call time. For example, with 20 rows held and pageCount
         * above 0, a new page of three rows gets indexes 20, 21 and 22.
         */
        @Override
        protected void executeTask(String data) {
            // Later pages continue numbering after the rows the adapter already holds.
            final int firstIndex = pageCount == 0 ? 0 : mAdapter.getItemCount();

            // A new single-thread executor per call keeps parsing off the UI thread; its daemon
            // thread does not keep the process alive, and the shutdown below lets that thread end
            // after its one task.
            ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                return thread;
            });

            executor.execute(() -> {
                // The fragment may be detached by the time the task runs; then there is no
                // activity to post to and the page is dropped without touching any view.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // This lambda runs on the worker thread, so views are only touched through
                // runOnUiThread.
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

                List<ClaimType> claimTypes = new ArrayList<>();

                // Each element of this array is one row, split into its fields below.
                String claimTypeArray[] = FormatHelper.splitLevel2InputString(data);

                // The index is the row's position across all loaded pages. It starts at 0 on the
                // first page and continues from the rows already held on later pages.
                int index = firstIndex;
                for (String claimTypeString : claimTypeArray) {
                    // Fields are picked by ClaimTypeColumn ordinal, so a row with fewer than ten
                    // fields throws ArrayIndexOutOfBoundsException on this worker thread and none
                    // of the page's rows reach the adapter.
                    String valueArray[] = FormatHelper.splitInputString(claimTypeString);
                    ClaimType claimType = new ClaimType(
                            index,
                            valueArray[ClaimTypeColumn.CLAIM_TYPE_ID.ordinal()],
                            valueArray[ClaimTypeColumn.CLAIM_TYPE_UUID.ordinal()],
                            valueArray[ClaimTypeColumn.INCOME_TYPE_UUID.ordinal()],
                            valueArray[ClaimTypeColumn.INCOME_LIST.ordinal()],
                            valueArray[ClaimTypeColumn.CLAIM_TYPE.ordinal()],
                            valueArray[ClaimTypeColumn.CLAIM_PAYROLL.ordinal()],
                            valueArray[ClaimTypeColumn.SOCSO.ordinal()],
                            valueArray[ClaimTypeColumn.EPF.ordinal()],
                            valueArray[ClaimTypeColumn.TAX.ordinal()],
                            valueArray[ClaimTypeColumn.PCB.ordinal()]);
                    claimTypes.add(claimType);
                    index++;
                }

                // pageCount is read when this runnable runs on the UI thread, not when executeTask
                // was called. Page zero replaces everything held, so a refresh restarts at index
                // 0; later pages are added and, with their higher indexes, sort after the existing
                // rows.
                activity.runOnUiThread(() -> {
                    if (pageCount == 0) {
                        mAdapter.replaceAll(claimTypes);
                    } else {
                        mAdapter.addAll(claimTypes);
                    }

                    mProgressBar.setVisibility(View.GONE);
                });
            });
            executor.shutdown();
        }

        /**
         * Immutable row holding the server's fields as raw strings; index is the only non-string
         * field and the only one the comparator reads.
         */
        public static class ClaimType {
            private final int index;
            private final String claimTypeID;
            private final String claimTypeUUID;
            private final String incomeTypeUUID;
            private final String incomeList;
            private final String claimType;
            private final String claimPayroll;
            private final String socso;
            private final String epf;
            private final String tax;
            private final String pcb;

            public ClaimType(int index, String claimTypeID, String claimTypeUUID, String incomeTypeUUID, String incomeList, String claimType, String claimPayroll, String socso, String epf, String tax, String pcb) {
                this.index = index;
                this.claimTypeID = claimTypeID;
                this.claimTypeUUID = claimTypeUUID;
                this.incomeTypeUUID = incomeTypeUUID;
                this.incomeList = incomeList;
                this.claimType = claimType;
                this.claimPayroll = claimPayroll;
                this.socso = socso;
                this.epf = epf;
                this.tax = tax;
                this.pcb = pcb;
            }

            public int getIndex() {
                return index;
            }

            public String getClaimTypeID() {
                return claimTypeID;
            }

            public String getClaimTypeUUID() {
                return claimTypeUUID;
            }

            public String getIncomeTypeUUID() {
                return incomeTypeUUID;
            }

            public String getIncomeList() {
                return incomeList;
            }

            public String getClaimType() {
                return claimType;
            }

            public String getClaimPayroll() {
                return claimPayroll;
            }

            public String getSocso() {
                return socso;
            }

            public String getEpf() {
                return epf;
            }

            public String getTax() {
                return tax;
            }

            public String getPcb() {
                return pcb;
            }
        }

        /**
         * Keeps rows in a SortedList ordered by the given comparator and forwards each list change
         * to the matching RecyclerView notify call.
         */
        private static class ClaimTypeAdapter extends SortedListAdapter<ClaimTypeAdapter.ClaimTypeViewHolder, ClaimType> {
            /**
             * Adapter position of the one expanded row, or -1 when no row is expanded.
             */
            private int mExpandedPosition = -1;

            public ClaimTypeAdapter(Comparator<ClaimType> comparator) {
                mSortedList = new SortedList<>(ClaimType.class, new SortedList.Callback<ClaimType>() {
                    @Override
                    public int compare(ClaimType o1, ClaimType o2) {
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(ClaimType oldItem, ClaimType newItem) {
                        // ClaimType does not override equals, so this compares references, like
                        // areItemsTheSame.
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(ClaimType item1, ClaimType item2) {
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
            public ClaimTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.activity_eclaim_claim_type_entry, parent, false);
                return new ClaimTypeViewHolder(view);
            }

            @Override
            public void onBindViewHolder(ClaimTypeViewHolder holder, final int position) {
                holder.bindData(mSortedList.get(position));

                // isExpanded and position are captured at bind time; the notifyDataSetChanged in
                // the listener rebinds every visible row, refreshing both these values and each
                // panel's visibility.
                final boolean isExpanded = position == mExpandedPosition;
                holder.viewExpansion.setVisibility(isExpanded ? View.VISIBLE : View.GONE);

                // Tapping toggles this row's expansion and collapses any other
                holder.itemView.setOnClickListener(v -> {
                    // Example: with row 2 expanded, tapping row 5 sets mExpandedPosition to 5 and
                    // the rebind hides row 2's panel; tapping row 5 again sets it back to -1.
                    mExpandedPosition = isExpanded ? -1 : position;
                    notifyDataSetChanged();
                });
            }

            /**
             * Looks up the row's views once per inflated layout, so bindData only sets values.
             */
            static class ClaimTypeViewHolder extends RecyclerView.ViewHolder {
                private final TextView textClaimType;
                private final TextView textIncomeType;
                private final View viewExpansion;
                private final EntryFieldView entryClaimPayroll;
                private final EntryFieldView entrySOCSO;
                private final EntryFieldView entryEPF;
                private final EntryFieldView entryPCB;
                private final EntryFieldView entryTax;

                public ClaimTypeViewHolder(View itemView) {
                    super(itemView);

                    textClaimType = itemView.findViewById(R.id.eclaim_claim_type_name);
                    textIncomeType = itemView.findViewById(R.id.eclaim_claim_type_income_type);
                    viewExpansion = itemView.findViewById(R.id.eclaim_claim_type_expansion);
                    entryClaimPayroll = itemView.findViewById(R.id.eclaim_claim_type_claim_payroll);
                    entrySOCSO = itemView.findViewById(R.id.eclaim_claim_type_socso);
                    entryEPF = itemView.findViewById(R.id.eclaim_claim_type_epf);
                    entryPCB = itemView.findViewById(R.id.eclaim_claim_type_pcb);
                    entryTax = itemView.findViewById(R.id.eclaim_claim_type_tax);
                }

                /**
                 * The income type view shows the income list string, and each of the five flags
                 * passes through FormatHelper.formatBoolean before display.
                 */
                private void bindData(ClaimType claimType) {
                    textClaimType.setText(claimType.getClaimType());
                    textIncomeType.setText(claimType.getIncomeList());
                    entryClaimPayroll.setValue(FormatHelper.formatBoolean(claimType.getClaimPayroll()));
                    entrySOCSO.setValue(FormatHelper.formatBoolean(claimType.getSocso()));
                    entryEPF.setValue(FormatHelper.formatBoolean(claimType.getEpf()));
                    entryPCB.setValue(FormatHelper.formatBoolean(claimType.getPcb()));
                    entryTax.setValue(FormatHelper.formatBoolean(claimType.getTax()));
                }
            }
        }

        /**
         * Constant order is the field order within each server row: executeTask reads each field
         * by ordinal, so inserting or reordering constants shifts which value fills each ClaimType
         * field.
         */
        private enum ClaimTypeColumn {
            CLAIM_TYPE_ID,
            CLAIM_TYPE_UUID,
            INCOME_TYPE_UUID,
            INCOME_LIST,
            CLAIM_TYPE,
            CLAIM_PAYROLL,
            SOCSO,
            EPF,
            TAX,
            PCB
        }
    }
}
