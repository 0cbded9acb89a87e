/*
 * Shows the user's leave policy in four tabs, each a fragment that loads one ServerAction reply
 * and turns its records into rows. Replies are cut into records by
 * FormatHelper.splitLevel2InputString and into fields by splitInputString, and the fields are then
 * read by fixed position through the column enums. The Information tab builds label/value entries
 * from the first record only. The Work tab reuses the HR work pattern detail with a stored pattern
 * id. The Approval and Balance tabs keep their rows in SortedList-backed adapters and replace the
 * whole list on each reply.
 */
package com.privirex.bizcloud.eleave;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.DetailPagerActivity2;
import com.privirex.bizcloud.helper.EntryFieldView;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.PagerFragment;
import com.privirex.bizcloud.helper.RecyclerDetailFragment;
import com.privirex.bizcloud.helper.RecyclerListDetailFragment;
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.privirex.bizcloud.helper.SortedListAdapter;
import com.privirex.bizcloud.hr.WorkPatternDetailFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import java9.util.Comparators;

/**
 * The user's leave policy, one tab per ServerAction: Information, Work (the user's work pattern),
 * Approval (who approves, by level) and Balance (per leave type).
 */
public class LeavePolicyActivity extends DetailPagerActivity2 {

    /**
     * Returns a new fragment of each kind on every call, in the order Information, Work, Approval,
     * Balance.
     */
    @Override
    protected List<PagerFragment> getTabFragments() {
        return Arrays.asList(new LeavePolicyInformationFragment(), new LeavePolicyWorkFragment(),
                new LeavePolicyApprovalFragment(), new LeavePolicyBalanceFragment());
    }

    /**
     * ELEAVE_LEAVE_POLICY_INFORMATION: one record, shown as label/value entries. The labels are
     * R.array.leave_policy_information_values, paired in order with InformationColumn.
     */
    public static class LeavePolicyInformationFragment extends RecyclerListDetailFragment {
        /**
         * Unlike the other three tabs, the action is assigned before super.onCreate runs, so it is
         * already set while the base class's onCreate executes.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            mTableServerAction = ServerActionHelper.ServerAction.ELEAVE_LEAVE_POLICY_INFORMATION;
            super.onCreate(savedInstanceState);
        }

        @Override
        public String getTitle() {
            return "Information";
        }

        /**
         * Only the first record is read; any further records in the reply are ignored, and a reply
         * with no records gives an empty list.
         */
        @Override
        protected List<Entry> generateList(String data) {
            List<Entry> entries = new ArrayList<>();
            String[] records = FormatHelper.splitLevel2InputString(data);
            if (records.length == 0) {
                return entries;
            }
            String[] values = FormatHelper.splitInputString(records[0]);
            // labels[i] is paired with InformationColumn.values()[i] by declaration order, so the
            // string array and the enum must list the fields in the same order and must not be
            // reordered separately.
            String[] labels = getResources().getStringArray(R.array.leave_policy_information_values);
            InformationColumn[] columns = InformationColumn.values();
            // The loop stops at the first column the record lacks, and because the positions rise
            // from 0 to 8, every later column is missing too. Example: a 7-field record with 9
            // labels yields 7 entries, EMPLOYEE through LEAVE_YEAR_TO, and CARRY_FORWARD and
            // REMARK are dropped.
            for (int i = 0; i < labels.length && columns[i].column < values.length; i++) {
                // Each column's Type goes to generateEntry with its value, so CARRY_FORWARD is
                // passed as BOOLEAN and every other field as STRING.
                entries.add(generateEntry(labels[i], values[columns[i].column], columns[i].type));
            }
            return entries;
        }

        private enum InformationColumn {
            EMPLOYEE(0, Type.STRING),
            EMPLOYEE_TYPE(1, Type.STRING),
            JOIN_DATE(2, Type.STRING),
            LEAVE_POLICY(3, Type.STRING),
            WORK_PATTERN(4, Type.STRING),
            LEAVE_YEAR_FROM(5, Type.STRING),
            LEAVE_YEAR_TO(6, Type.STRING),
            CARRY_FORWARD(7, Type.BOOLEAN),
            REMARK(8, Type.STRING);

            final int column;
            final Type type;

            InformationColumn(int column, Type type) {
                this.column = column;
                this.type = type;
            }
        }
    }

    /**
     * ELEAVE_LEAVE_POLICY_WORK: the days of the user's own work pattern (the id saved when the
     * attendance was set), in the rows and record format of the HR work pattern detail.
     */
    public static class LeavePolicyWorkFragment extends WorkPatternDetailFragment {
        /**
         * Both fields are set after super.onCreate, so they replace any value
         * WorkPatternDetailFragment assigned during its own onCreate.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mTableServerAction = ServerActionHelper.ServerAction.ELEAVE_LEAVE_POLICY_WORK;
            // The pattern id is read once, here, from the saved_work_pattern preference. A later
            // change to that preference is not seen until the fragment is created again.
            inputValue = mSharedPreferences.getString(getString(R.string.saved_work_pattern), "");
        }

        @Override
        public String getTitle() {
            return "Work";
        }
    }

    /**
     * ELEAVE_LEAVE_POLICY_APPROVAL: records "level~~username", shown like the approval levels of a
     * leave application.
     */
    public static class LeavePolicyApprovalFragment extends RecyclerDetailFragment {
        /**
         * The leave application screen's adapter is reused. It is created in onCreate and attached
         * to the RecyclerView in onResume.
         */
        private LeaveApprovalDetailsDecisionFragment.ApprovalLevelAdapter mAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mTableServerAction = ServerActionHelper.ServerAction.ELEAVE_LEAVE_POLICY_APPROVAL;
            // Rows are ordered by String.compareTo on the level text, not by the order in which
            // the reply lists them.
            mAdapter = new LeaveApprovalDetailsDecisionFragment.ApprovalLevelAdapter(
                    (o1, o2) -> o1.getLevel().compareTo(o2.getLevel()));
        }

        @Override
        public void onResume() {
            super.onResume();
            // The adapter is attached only when it is not already attached, so a resume does not
            // make RecyclerView drop and rebind every row. The layout manager is likewise set only
            // when none exists.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected int getLayout() {
            return R.layout.fragment_eleave_leave_policy;
        }

        @Override
        public String getTitle() {
            return "Approval";
        }

        /**
         * Records with fewer than two fields are dropped. Only the first two fields are read, as
         * level and then username.
         */
        @Override
        protected void executeTask(String data) {
            List<LeaveApprovalDetailsDecisionFragment.ApprovalLevel> approvals = new ArrayList<>();
            for (String record : FormatHelper.splitLevel2InputString(data)) {
                String[] values = FormatHelper.splitInputString(record);
                if (values.length > 1) {
                    approvals.add(new LeaveApprovalDetailsDecisionFragment.ApprovalLevel(values[0], values[1]));
                }
            }
            // replaceAll swaps in the new set, so levels from an earlier reply do not remain after
            // a reload.
            mAdapter.replaceAll(approvals);
        }
    }

    /**
     * ELEAVE_LEAVE_POLICY_BALANCE: one record per leave type, see BalanceColumn.
     */
    public static class LeavePolicyBalanceFragment extends RecyclerDetailFragment {
        /**
         * The index is the record's position among kept records, so sorting by it keeps the rows
         * in reply order.
         */
        private static final Comparator<Balance> INDEX_COMPARATOR = Comparators.comparing(Balance::getIndex);
        private BalanceAdapter mAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mTableServerAction = ServerActionHelper.ServerAction.ELEAVE_LEAVE_POLICY_BALANCE;
            mAdapter = new BalanceAdapter(INDEX_COMPARATOR);
        }

        @Override
        public void onResume() {
            super.onResume();
            // This is the same attach-once guard as in the Approval tab, for the same reason.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected int getLayout() {
            return R.layout.fragment_eleave_leave_policy;
        }

        @Override
        public String getTitle() {
            return "Balance";
        }

        /**
         * A record needs at least six fields, because BALANCE is at position 5. Shorter records
         * are skipped without using up an index. Example: records of 6, 4 and 6 fields give two
         * rows, with indexes 0 and 1.
         */
        @Override
        protected void executeTask(String data) {
            List<Balance> balances = new ArrayList<>();
            int index = 0;
            for (String record : FormatHelper.splitLevel2InputString(data)) {
                String[] values = FormatHelper.splitInputString(record);
                if (values.length <= BalanceColumn.BALANCE.column) {
                    continue;
                }
                balances.add(new Balance(index++,
                        values[BalanceColumn.LEAVE_TYPE.column],
                        values[BalanceColumn.ENTITLEMENT.column],
                        values[BalanceColumn.CARRY_FORWARD.column],
                        values[BalanceColumn.TAKEN.column],
                        values[BalanceColumn.BALANCE.column]));
            }
            // Each reply replaces the whole list rather than adding to it.
            mAdapter.replaceAll(balances);
        }

        /**
         * Field positions of an ELEAVE_LEAVE_POLICY_BALANCE record; LEAVE_CODE (0) is not shown.
         */
        private enum BalanceColumn {
            LEAVE_TYPE(1),
            ENTITLEMENT(2),
            CARRY_FORWARD(3),
            TAKEN(4),
            BALANCE(5);

            final int column;

            BalanceColumn(int column) {
                this.column = column;
            }
        }

        /**
         * The SortedList callback forwards each insert, removal, move and change to the matching
         * RecyclerView notify call, so the view updates only the affected positions.
         */
        private static class BalanceAdapter extends SortedListAdapter<BalanceAdapter.BalanceViewHolder, Balance> {
            BalanceAdapter(Comparator<Balance> comparator) {
                mSortedList = new SortedList<>(Balance.class, new SortedList.Callback<Balance>() {
                    @Override
                    public int compare(Balance o1, Balance o2) {
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeChanged(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(Balance oldItem, Balance newItem) {
                        // Balance does not override equals, so this is an identity check like
                        // areItemsTheSame. Objects from a new reply never match earlier ones, and
                        // every row counts as new.
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(Balance item1, Balance item2) {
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
            public BalanceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.activity_eleave_leave_policy_balance_entry, parent, false);
                return new BalanceViewHolder(view);
            }

            @Override
            public void onBindViewHolder(@NonNull BalanceViewHolder holder, int position) {
                // The adapter position maps directly to the sorted list, which is ordered by
                // index.
                holder.bindData(mSortedList.get(position));
            }

            static class BalanceViewHolder extends RecyclerView.ViewHolder {
                private final TextView textLeaveType;
                private final EntryFieldView entryEntitlement;
                private final EntryFieldView entryCarryForward;
                private final EntryFieldView entryTaken;
                private final EntryFieldView entryBalance;

                BalanceViewHolder(View itemView) {
                    super(itemView);
                    textLeaveType = itemView.findViewById(R.id.leave_policy_balance_leave_type);
                    entryEntitlement = itemView.findViewById(R.id.leave_policy_balance_entitlement);
                    entryCarryForward = itemView.findViewById(R.id.leave_policy_balance_carry_forward);
                    entryTaken = itemView.findViewById(R.id.leave_policy_balance_taken);
                    entryBalance = itemView.findViewById(R.id.leave_policy_balance_balance);
                }

                /**
                 * The leave type goes to a plain TextView and the four amounts go to
                 * EntryFieldViews, all passed the reply's strings as they came.
                 */
                private void bindData(Balance balance) {
                    textLeaveType.setText(balance.getLeaveType());
                    entryEntitlement.setValue(balance.getEntitlement());
                    entryCarryForward.setValue(balance.getCarryForward());
                    entryTaken.setValue(balance.getTaken());
                    entryBalance.setValue(balance.getBalance());
                }
            }
        }

        /**
         * Holds one immutable balance record. index is its order among kept records and is the
         * only sort key.
         */
        private static class Balance {
            private final int index;
            private final String leaveType;
            private final String entitlement;
            private final String carryForward;
            private final String taken;
            private final String balance;

            Balance(int index, String leaveType, String entitlement, String carryForward, String taken, String balance) {
                this.index = index;
                this.leaveType = leaveType;
                this.entitlement = entitlement;
                this.carryForward = carryForward;
                this.taken = taken;
                this.balance = balance;
            }

            int getIndex() {
                return index;
            }

            String getLeaveType() {
                return leaveType;
            }

            String getEntitlement() {
                return entitlement;
            }

            String getCarryForward() {
                return carryForward;
            }

            String getTaken() {
                return taken;
            }

            String getBalance() {
                return balance;
            }
        }
    }
}
