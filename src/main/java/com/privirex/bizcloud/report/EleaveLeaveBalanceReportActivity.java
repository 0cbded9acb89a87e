/*
 * Shows a leave balance report as a scrolling list. The activity sets its report action, then
 * finds or creates the list fragment and passes that action to it as an argument. The fragment's
 * executeTask parses the input string on a background daemon thread into Entry rows numbered in
 * arrival order. It then replaces the adapter's contents and hides the progress bar on the main
 * thread. The adapter keeps rows in a SortedList ordered by that number, so rows appear in the
 * same order as the input records.
 */
package com.privirex.bizcloud.report;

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

public class EleaveLeaveBalanceReportActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned ahead of super.onCreate so the field already holds this report's action while
        // the base class creates the screen.
        mTableServerAction = ServerActionHelper.ServerAction.REPORT_ELEAVE_LEAVE_BALANCE_REPORT;
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();

        // After a configuration change the fragment manager has already restored the fragment
        // under this tag, so it is reused rather than rebuilt; the tag must match the one used in
        // the add below.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");

        if (mRecyclerFragment == null) {
            mRecyclerFragment = new LeaveBalanceReportFragment();
        }

        // The action travels to the fragment through its argument bundle under this key, and the
        // bundle is set both on a new fragment and on one found by tag.
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(bundle);

        // Only a fresh start adds the fragment; on restore the manager reattaches the existing
        // one, and adding it again would put a second copy in the container.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                    .commit();

        }
    }

    public static class LeaveBalanceReportFragment extends RecyclerFragment {

        /**
         * Rows sort by their position in the input, so the SortedList reproduces input order
         * rather than ordering by name or department.
         */
        private static final Comparator<Entry> INDEX_COMPARATOR = Comparators.comparing(Entry::getIndex);
        private ReportAdapter mAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The adapter belongs to the fragment instance, not its view, so it is attached to the
            // RecyclerView later in onResume.
            mAdapter = new ReportAdapter(INDEX_COMPARATOR);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Both checks make repeated resumes cheap: the adapter and layout manager are only set
            // when missing or different, so resuming does not reset the list.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(String input) {
            // Each call builds its own one-thread executor; the daemon flag means this worker
            // thread does not keep the process alive on its own.
            ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                return thread;
            });

            executor.execute(() -> {
                // View changes are posted back to the main thread. The task stops if the
                // fragment is no longer attached when this runs.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
                List<Entry> entries = new ArrayList<>();
                // The input is split first into records and then each record into fields, which
                // are read by Column ordinal. Field 0, INDEX, is never read; the loop counter
                // supplies the index instead, so the third record gets index 2. A record with
                // fewer than seven fields makes an array access throw, which ends the task before
                // the list is updated.
                String[] entryArray = FormatHelper.splitLevel2InputString(input);
                int index = 0;
                for (String data : entryArray) {
                    String[] valueArray = FormatHelper.splitInputString(data);
                    Entry entry = new Entry(
                            index,
                            valueArray[Column.BADGE_NUMBER.ordinal()],
                            valueArray[Column.NAME.ordinal()],
                            valueArray[Column.DEPARTMENT.ordinal()],
                            valueArray[Column.EMPLOYEE_TYPE.ordinal()],
                            valueArray[Column.LEAVE_TYPE.ordinal()],
                            valueArray[Column.LEAVE_BALANCE.ordinal()]
                    );
                    entries.add(entry);
                    index += 1;
                }
                // The captured activity is used for both posts, and the whole list is swapped in
                // one replaceAll on the main thread, since SortedList and the adapter
                // notifications must run there.
                activity.runOnUiThread(() -> {
                    mAdapter.replaceAll(entries);
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // shutdown lets the already queued task run to completion and then lets the thread
            // end; it does not cancel the parse.
            executor.shutdown();
        }

        /**
         * Each constant's ordinal is a field position within one record, from INDEX at 0 to
         * LEAVE_BALANCE at 6, so the order here must match the input layout.
         */
        private enum Column {
            INDEX, BADGE_NUMBER, NAME, DEPARTMENT, EMPLOYEE_TYPE, LEAVE_TYPE, LEAVE_BALANCE
        }

        /**
         * An immutable row holding one record's fields plus its input position; it does not
         * override equals, so two entries are equal only when they are the same object.
         */
        private static class Entry {
            private final int index;
            private final String badgeNumber, name, department, employeeType, leaveType, leaveBalance;

            public Entry(int index, String badgeNumber, String name, String department, String employeeType, String leaveType, String leaveBalance) {
                this.index = index;
                this.badgeNumber = badgeNumber;
                this.name = name;
                this.department = department;
                this.employeeType = employeeType;
                this.leaveType = leaveType;
                this.leaveBalance = leaveBalance;
            }

            public int getIndex() {
                return index;
            }

            public String getBadgeNumber() {
                return badgeNumber;
            }

            public String getName() {
                return name;
            }

            public String getDepartment() {
                return department;
            }

            public String getEmployeeType() {
                return employeeType;
            }

            public String getLeaveType() {
                return leaveType;
            }

            public String getLeaveBalance() {
                return leaveBalance;
            }
        }

        private static class ReportAdapter extends SortedListAdapter<ReportAdapter.ReportViewHolder, Entry> {

            public ReportAdapter(Comparator<Entry> comparator) {
                super();
                // The callback forwards every SortedList change to the matching RecyclerView
                // notification so the visible rows stay in step with the list.
                mSortedList = new SortedList<>(
                        Entry.class,
                        new SortedList.Callback<Entry>() {
                            @Override
                            public int compare(Entry o1, Entry o2) {
                                return comparator.compare(o1, o2);
                            }

                            @Override
                            public void onChanged(int position, int count) {
                                notifyItemRangeChanged(position, count);
                            }

                            @Override
                            public boolean areContentsTheSame(Entry oldItem, Entry newItem) {
                                // With identity equality, contents count as the same only for the
                                // very same Entry object.
                                return oldItem.equals(newItem);
                            }

                            @Override
                            public boolean areItemsTheSame(Entry item1, Entry item2) {
                                // Freshly parsed entries are new objects, so replaceAll never
                                // matches them to old rows; old rows are removed and the new ones
                                // inserted.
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
                        }
                );
            }

            @Override
            public ReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Inflating with attachToRoot false takes layout parameters from the parent but
                // leaves attaching the row to the RecyclerView.
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.activity_eleave_balance_report_entry, parent, false);
                return new ReportViewHolder(view);
            }

            @Override
            public void onBindViewHolder(ReportViewHolder holder, int position) {
                holder.bindData(mSortedList.get(position));
            }

            static class ReportViewHolder extends RecyclerView.ViewHolder {
                private final TextView textIndex, textName, textBadgeNumber, textDepartment;
                private final EntryFieldView entryEmployeeType, entryLeaveType, entryLeaveBalance;

                public ReportViewHolder(View itemView) {
                    super(itemView);
                    textIndex = itemView.findViewById(R.id.eleave_balance_report_index);
                    textName = itemView.findViewById(R.id.eleave_balance_report_name);
                    textBadgeNumber = itemView.findViewById(R.id.eleave_balance_report_badge_number);
                    textDepartment = itemView.findViewById(R.id.eleave_balance_report_department);
                    entryEmployeeType = itemView.findViewById(R.id.eleave_balance_report_employee_type);
                    entryLeaveType = itemView.findViewById(R.id.eleave_balance_report_leave_type);
                    entryLeaveBalance = itemView.findViewById(R.id.eleave_balance_report_leave_balance);
                }

                private void bindData(Entry entry) {
                    // The stored index is zero-based, so it is shown one-based with a trailing
                    // dot: index 0 displays as "1.".
                    textIndex.setText(String.format("%s.", entry.getIndex() + 1));
                    textName.setText(entry.getName());
                    textBadgeNumber.setText(entry.getBadgeNumber());
                    textDepartment.setText(entry.getDepartment());
                    // The last three fields go to EntryFieldView widgets through setValue, while
                    // name, badge number and department are plain TextViews.
                    entryEmployeeType.setValue(entry.getEmployeeType());
                    entryLeaveType.setValue(entry.getLeaveType());
                    entryLeaveBalance.setValue(entry.getLeaveBalance());
                }
            }
        }
    }
}
