/*
 * Shows the company's leave types as a list fed by a single ELEAVE_LEAVE_TYPE reply. The activity
 * creates or reuses a LeaveTypeFragment stored under RecyclerFragment.TAG and passes it the action
 * in its arguments. The fragment parses each reply on a background daemon thread into LeaveType
 * rows. Then, on the UI thread, it replaces the adapter's SortedList contents and hides the
 * progress bar. Rows are ordered by the position at which they were parsed, so the list follows
 * reply order.
 */
package com.privirex.bizcloud.eleave;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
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

/**
 * The company's leave types (ELEAVE_LEAVE_TYPE). The action has no limits and no search filters,
 * so the whole list comes in one reply and there is no search icon.
 */
public class LeaveTypeActivity extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The action is set before super.onCreate, the same order AttendanceListActivity uses.
        mTableServerAction = ServerActionHelper.ServerAction.ELEAVE_LEAVE_TYPE;
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager already holds the fragment under this tag. It is
        // looked up first so a duplicate is not created.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag(RecyclerFragment.TAG);
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new LeaveTypeFragment();
        }
        // The arguments are set on both a new fragment and a found one, so the action is present
        // in either case.
        Bundle arguments = new Bundle();
        arguments.putSerializable(RecyclerFragment.ARG_TABLE_SERVER_ACTION, mTableServerAction);
        mRecyclerFragment.setArguments(arguments);
        // Only a fresh start adds the fragment; on a restored activity it is already in the
        // container.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().add(R.id.container, mRecyclerFragment, RecyclerFragment.TAG).commit();
        }
    }

    public static class LeaveTypeFragment extends RecyclerFragment {
        /**
         * Sorting by parse index keeps the rows in the order the reply lists them.
         */
        private static final Comparator<LeaveType> INDEX_COMPARATOR = Comparators.comparing(LeaveType::getIndex);
        private LeaveTypeAdapter mAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The adapter is created once per fragment instance, before any view exists, and
            // onResume attaches it to the RecyclerView.
            mAdapter = new LeaveTypeAdapter(INDEX_COMPARATOR);
        }

        @Override
        public void onResume() {
            super.onResume();
            // The adapter is attached only when it is not already attached, so resuming does not
            // rebind all rows. A layout manager is added only when none exists.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(String data) {
            // A new single-thread executor is built for every reply. Its daemon thread does not
            // keep the process alive, and the shutdown call below lets that thread end once this
            // one task finishes.
            ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                return thread;
            });
            executor.execute(() -> {
                FragmentActivity activity = getActivity();
                // getActivity returns null once the fragment is detached. In that case the reply
                // is dropped before any view is touched.
                if (activity == null) {
                    return;
                }
                // The progress bar is shown through runOnUiThread because this code runs on the
                // executor's thread, and views may only be changed on the UI thread.
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
                List<LeaveType> leaveTypes = new ArrayList<>();
                // The index counts kept records only. Example: records with 5, 3 and 6 fields give
                // two rows, with indexes 0 and 1.
                int index = 0;
                for (String record : FormatHelper.splitLevel2InputString(data)) {
                    String[] values = FormatHelper.splitInputString(record);
                    // Records shorter than LeaveTypeColumn needs are skipped.
                    if (values.length <= LeaveTypeColumn.CARRY_FORWARD.column) {
                        continue;
                    }
                    // Only PAID and CARRY_FORWARD pass through formatBoolean; code, name and days
                    // are kept as the raw strings from the reply.
                    leaveTypes.add(new LeaveType(index++,
                            values[LeaveTypeColumn.CODE.column],
                            values[LeaveTypeColumn.NAME.column],
                            values[LeaveTypeColumn.DAYS.column],
                            FormatHelper.formatBoolean(values[LeaveTypeColumn.PAID.column]),
                            FormatHelper.formatBoolean(values[LeaveTypeColumn.CARRY_FORWARD.column])));
                }
                // One page holds the whole list, so every reply replaces it.
                activity = getActivity();
                // The activity is checked again because the fragment may have been detached while
                // parsing ran.
                if (activity == null) {
                    return;
                }
                // The list swap and the hiding of the progress bar both run on the UI thread,
                // after all records are parsed.
                activity.runOnUiThread(() -> {
                    mAdapter.replaceAll(leaveTypes);
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // shutdown accepts no further tasks but lets the one already queued run to completion.
            executor.shutdown();
        }

        /**
         * Field positions of an ELEAVE_LEAVE_TYPE record. PAID and CARRY_FORWARD are flags
         * ("1"/"Y"/"Yes" is yes).
         */
        private enum LeaveTypeColumn {
            CODE(0),
            NAME(1),
            DAYS(2),
            PAID(3),
            CARRY_FORWARD(4);

            final int column;

            LeaveTypeColumn(int column) {
                this.column = column;
            }
        }

        /**
         * The SortedList callback relays every change to the matching RecyclerView notify call, so
         * only the affected positions are redrawn.
         */
        private static class LeaveTypeAdapter extends SortedListAdapter<LeaveTypeAdapter.LeaveTypeViewHolder, LeaveType> {
            LeaveTypeAdapter(Comparator<LeaveType> comparator) {
                mSortedList = new SortedList<>(LeaveType.class, new SortedList.Callback<LeaveType>() {
                    @Override
                    public int compare(LeaveType o1, LeaveType o2) {
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeChanged(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(LeaveType oldItem, LeaveType newItem) {
                        // LeaveType does not override equals, so this is an identity check.
                        // Objects from a new reply never match old ones, and every row counts as
                        // new.
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(LeaveType item1, LeaveType item2) {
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
            public LeaveTypeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.activity_eleave_leave_type_entry, parent, false);
                return new LeaveTypeViewHolder(view);
            }

            @Override
            public void onBindViewHolder(@NonNull LeaveTypeViewHolder holder, int position) {
                // The adapter position maps directly to the sorted list, which is ordered by
                // index.
                holder.bindData(mSortedList.get(position));
            }

            static class LeaveTypeViewHolder extends RecyclerView.ViewHolder {
                private final TextView textName;
                private final TextView textCode;
                private final EntryFieldView entryDays;
                private final EntryFieldView entryPaid;
                private final EntryFieldView entryCarryForward;

                LeaveTypeViewHolder(View itemView) {
                    super(itemView);
                    textName = itemView.findViewById(R.id.leave_type_name);
                    textCode = itemView.findViewById(R.id.leave_type_code);
                    entryDays = itemView.findViewById(R.id.leave_type_days);
                    entryPaid = itemView.findViewById(R.id.leave_type_paid);
                    entryCarryForward = itemView.findViewById(R.id.leave_type_carry_forward);
                }

                /**
                 * The name and code fill plain TextViews; days and the two formatted flags go to
                 * EntryFieldViews.
                 */
                private void bindData(LeaveType leaveType) {
                    textName.setText(leaveType.getName());
                    textCode.setText(leaveType.getCode());
                    entryDays.setValue(leaveType.getDays());
                    entryPaid.setValue(leaveType.getPaid());
                    entryCarryForward.setValue(leaveType.getCarryForward());
                }
            }
        }

        /**
         * Holds one immutable leave type row. index is its order among kept records and is the
         * only sort key.
         */
        private static class LeaveType {
            private final int index;
            private final String code;
            private final String name;
            private final String days;
            private final String paid;
            private final String carryForward;

            LeaveType(int index, String code, String name, String days, String paid, String carryForward) {
                this.index = index;
                this.code = code;
                this.name = name;
                this.days = days;
                this.paid = paid;
                this.carryForward = carryForward;
            }

            int getIndex() {
                return index;
            }

            String getCode() {
                return code;
            }

            String getName() {
                return name;
            }

            String getDays() {
                return days;
            }

            String getPaid() {
                return paid;
            }

            String getCarryForward() {
                return carryForward;
            }
        }
    }
}
