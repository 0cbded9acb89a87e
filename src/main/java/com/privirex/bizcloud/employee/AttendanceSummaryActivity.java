/*
 * Shows every employee's attendance for one day as a list, in the order the server sends the rows.
 * The activity sets the server action, reuses or creates the list fragment, passes the action to
 * it as an argument and adds it only on a first start. The fragment parses the text given to
 * executeTask on a background thread: rows are split with splitLevel2InputString, fields with
 * splitInputString, and each row becomes a Summary numbered in row order. It then hands the list
 * to its adapter on the UI thread, where a SortedList ordered by that number keeps the server
 * order.
 */
package com.privirex.bizcloud.employee;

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
import androidx.recyclerview.widget.SortedListAdapterCallback;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.EntryFieldView;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ListActivity;
import com.privirex.bizcloud.helper.RecyclerFragment;
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.privirex.bizcloud.helper.SortedListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Attendance of every employee on one day through the ATTENDANCE_SUMMARY action: the day is the
 * search's Date (dtin, sent empty until a search is made). The action has no limits, so the whole
 * day comes in one reply.
 */
public class AttendanceSummaryActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, which hands it to the search fragment.
        mTableServerAction = ServerActionHelper.ServerAction.ATTENDANCE_SUMMARY;
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a recreation the restored fragment is found under this tag, so a second copy is
        // never added; a new one is built only when none exists.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag(RecyclerFragment.TAG);
        if (mRecyclerFragment == null)
            mRecyclerFragment = new AttendanceSummaryFragment();

        // The arguments are set on every create, including on a restored fragment, so the fragment
        // always reads the action from ARG_TABLE_SERVER_ACTION.
        Bundle args = new Bundle();
        args.putSerializable(RecyclerFragment.ARG_TABLE_SERVER_ACTION, mTableServerAction);
        mRecyclerFragment.setArguments(args);
        // After recreation the manager restores the fragment itself.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.container, mRecyclerFragment, RecyclerFragment.TAG).commit();
        }
    }

    /**
     * Shows one row per employee in server order.
     */
    public static class AttendanceSummaryFragment extends RecyclerFragment {
        /**
         * Created once per fragment instance in onCreate, so it is ready before onResume attaches
         * it to the list.
         */
        private SummaryAdapter mAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mAdapter = new SummaryAdapter();
        }

        @Override
        public void onResume() {
            super.onResume();
            // The adapter is attached only when the list does not already hold it, so returning to
            // the screen does not reset the list.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            // The layout manager is set once and kept on later resumes.
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(String data) {
            // Each call builds its own single-thread executor whose thread is marked daemon, so
            // one parse runs per reply off the UI thread.
            ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                return thread;
            });
            executor.execute(() -> {
                List<Summary> summaries = new ArrayList<>();
                // Counts only accepted rows, so indexes run 0, 1, 2 without gaps; for rows A,
                // error text, B, A gets 0 and B gets 1.
                int index = 0;
                for (String row : FormatHelper.splitLevel2InputString(data)) {
                    // Each row has 7 fields, one per Column; a shorter row (error text) is skipped.
                    String[] values = FormatHelper.splitInputString(row);
                    // The count of Column constants, 7, is the least a row needs; a row with more
                    // fields is kept and the extra fields are ignored.
                    if (values.length < Column.values().length) continue;
                    summaries.add(new Summary(index++,
                            values[Column.NAME.ordinal()],
                            values[Column.BADGE_NUMBER.ordinal()],
                            values[Column.BRANCH.ordinal()],
                            values[Column.TIME_IN.ordinal()],
                            values[Column.TIME_OUT.ordinal()],
                            values[Column.STATUS.ordinal()],
                            values[Column.REMARK.ordinal()]));
                }
                // When the fragment has been detached during the parse, there is no activity, so
                // the results are dropped and nothing touches the views.
                FragmentActivity activity = getActivity();
                if (activity == null)
                    return;
                // The adapter and the progress bar are changed only on the UI thread.
                activity.runOnUiThread(() -> {
                    mAdapter.replaceAll(summaries);
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // shutdown lets the task already queued finish and then lets the thread end; no
            // further work can be sent to this executor.
            executor.shutdown();
        }

        /**
         * Rows are ordered by the parse index and not by any field, so the list shows the server's
         * order.
         */
        private static class SummaryAdapter extends SortedListAdapter<SummaryViewHolder, Summary> {
            SummaryAdapter() {
                mSortedList = new SortedList<>(Summary.class, new SortedListAdapterCallback<Summary>(this) {
                    @Override
                    public int compare(Summary o1, Summary o2) {
                        // Example: indexes 2 and 0 compare as greater, so index 0 is placed first.
                        return Integer.compare(o1.index, o2.index);
                    }

                    @Override
                    public boolean areContentsTheSame(Summary oldItem, Summary newItem) {
                        // Identity only, so two Summary objects with equal fields still count as
                        // different content.
                        return oldItem == newItem;
                    }

                    @Override
                    public boolean areItemsTheSame(Summary item1, Summary item2) {
                        // Every parse builds new objects, so a row from one reply is never the
                        // same item as a row from another reply.
                        return item1 == item2;
                    }
                });
            }

            @NonNull
            @Override
            public SummaryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // attachToRoot is false because the RecyclerView adds the row view itself.
                return new SummaryViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.activity_attendance_summary_entry, parent, false));
            }

            @Override
            public void onBindViewHolder(@NonNull SummaryViewHolder holder, int position) {
                // The adapter position is an index straight into the sorted list.
                holder.bindData(mSortedList.get(position));
            }
        }

        static class SummaryViewHolder extends RecyclerView.ViewHolder {
            private final TextView textName, textStatus;
            private final EntryFieldView entryBadgeNumber, entryBranch, entryTimeIn, entryTimeOut, entryRemark;

            SummaryViewHolder(View itemView) {
                super(itemView);
                textName = itemView.findViewById(R.id.attendance_summary_name);
                textStatus = itemView.findViewById(R.id.attendance_summary_status);
                entryBadgeNumber = itemView.findViewById(R.id.attendance_summary_badge_number);
                entryBranch = itemView.findViewById(R.id.attendance_summary_branch);
                entryTimeIn = itemView.findViewById(R.id.attendance_summary_time_in);
                entryTimeOut = itemView.findViewById(R.id.attendance_summary_time_out);
                entryRemark = itemView.findViewById(R.id.attendance_summary_remark);
            }

            /**
             * Name and status go into plain text views; the other five fields go through
             * EntryFieldView.setValue.
             */
            void bindData(Summary summary) {
                textName.setText(summary.name);
                textStatus.setText(summary.status);
                entryBadgeNumber.setValue(summary.badgeNumber);
                entryBranch.setValue(summary.branch);
                entryTimeIn.setValue(summary.timeIn);
                entryTimeOut.setValue(summary.timeOut);
                entryRemark.setValue(summary.remark);
            }
        }

        /**
         * Immutable record of one row; index is the only field that sets its place in the list.
         */
        private static class Summary {
            final int index;
            final String name, badgeNumber, branch, timeIn, timeOut, status, remark;

            Summary(int index, String name, String badgeNumber, String branch, String timeIn,
                    String timeOut, String status, String remark) {
                this.index = index;
                this.name = name;
                this.badgeNumber = badgeNumber;
                this.branch = branch;
                this.timeIn = timeIn;
                this.timeOut = timeOut;
                this.status = status;
                this.remark = remark;
            }
        }

        /**
         * Field positions in a row, read by ordinal: employee name, badge number, branch, first
         * clock-in time, last clock-out time, attendance status, remark.
         */
        private enum Column {
            /**
             * The declaration order is the field order in a row, because the parser reads values
             * by ordinal; moving or inserting a constant changes which field each column reads.
             */
            NAME,
            BADGE_NUMBER,
            BRANCH,
            TIME_IN,
            TIME_OUT,
            STATUS,
            REMARK
        }
    }
}
