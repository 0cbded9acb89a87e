/*
 * Shows leave applications as a scrolling list, one card per record, built from a delimited string
 * passed to executeTask. The activity sets its report action, finds or creates the nested fragment
 * under a fixed tag, and attaches it with that action as an argument. The fragment parses the
 * string on a daemon background thread into immutable LeaveReport rows numbered in input order,
 * then posts them to a sorted adapter on the UI thread. The view holder fills each card and
 * colours the status label according to its text.
 */
package com.privirex.bizcloud.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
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

public class LeaveReportActivity extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set ahead of super.onCreate, so the field already holds this report's action while that
        // call runs.
        mTableServerAction = ServerActionHelper.ServerAction.REPORT_LEAVE_REPORT;
        super.onCreate(savedInstanceState);

        // find the existing fragment on activity restarts
        FragmentManager fm = getSupportFragmentManager();
        // This tag string must match the one passed to add below. Otherwise a restored fragment is
        // not found and a new one is created alongside it.
        mRecyclerFragment = (RecyclerFragment) fm.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");

        // create the fragment the first time
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new LeaveReportFragment();
        }
        // Built for both a found and a new fragment, so the fragment always carries the current
        // action under this key.
        Bundle args = new Bundle();
        args.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(args);
        // On a restore the manager has already re-added the fragment to R.id.container, and adding
        // it again would put a second copy there.
        if (savedInstanceState == null) {
            fm.beginTransaction().add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG").commit();
        }
    }

    /**
     * Public and static so the framework can re-create it through its no-argument constructor
     * after a restore.
     */
    public static class LeaveReportFragment extends RecyclerFragment {

        /**
         * Keeps rows in input order: records parsed as indices 0, 1 and 2 sort to positions 0, 1
         * and 2.
         */
        private static final Comparator<LeaveReport> INDEX_COMPARATOR = Comparators.comparing(LeaveReport::getIndex);
        /**
         * Made once in onCreate, so the same instance, with its rows, is reattached on every
         * resume.
         */
        private LeaveReportAdapter mAdapter;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // init recycler view adapter
            mAdapter = new LeaveReportAdapter(INDEX_COMPARATOR);
        }

        @Override
        public void onResume() {
            super.onResume();

            // set the adapter and layout manager for the recycler view
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            // This runs on every resume. The adapter keeps its rows and the layout manager is kept.
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        /**
         * Parses params off the main thread into rows and posts them to the adapter. On the main
         * thread this method only hides the progress bar, after the rows are in.
         */
        @Override
        protected void executeTask(String params) {
            // A fresh single-thread executor on each call, with a daemon thread so a pending parse
            // does not hold the JVM open.
            ExecutorService service = Executors.newSingleThreadExecutor(runnable -> {
                Thread result = new Thread(runnable);
                result.setDaemon(true);
                return result;
            });
            service.execute(() -> {
                List<LeaveReport> leaveReports = new ArrayList<>();

                // One element per record. An empty array yields an empty list, which is still
                // passed to replaceAll.
                String[] data = FormatHelper.splitLevel2InputString(params);
                // The zero-based position of the record in the input, later used as both sort key
                // and displayed number.
                int index = 0;
                for (String each : data) {
                    String[] eachData = FormatHelper.splitInputString(each);
                    // Fields are read by LeaveReportColumn ordinal, from USERNAME at 0 to STATUS
                    // at 8, so each record needs at least 9 fields. A shorter record throws
                    // ArrayIndexOutOfBoundsException here, and no rows are published.
                    LeaveReport leaveReport = new LeaveReport(index, eachData[LeaveReportColumn.USERNAME.ordinal()],
                            eachData[LeaveReportColumn.DAY_COUNT.ordinal()],
                            eachData[LeaveReportColumn.DATE_APPLY.ordinal()],
                            eachData[LeaveReportColumn.LEAVE_TYPE.ordinal()],
                            eachData[LeaveReportColumn.FROM_DATE.ordinal()],
                            eachData[LeaveReportColumn.TO_DATE.ordinal()],
                            eachData[LeaveReportColumn.LEAVE_RESUME_DATE.ordinal()],
                            eachData[LeaveReportColumn.LEAVE_HEADING.ordinal()],
                            eachData[LeaveReportColumn.STATUS.ordinal()]);
                    leaveReports.add(leaveReport);
                    index++;
                }

                // The task stops if the fragment has been detached by the time parsing ends.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // Both view changes run together on the main thread, where views may be touched.
                activity.runOnUiThread(() -> {
                    mAdapter.replaceAll(leaveReports);
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // The task already submitted still runs. shutdown only lets the thread end once it is
            // done.
            service.shutdown();
        }

        /**
         * Field order within one record string. Each constant's ordinal is the array slot it
         * reads, so the order here must match the input.
         */
        private enum LeaveReportColumn {
            USERNAME,
            DAY_COUNT,
            DATE_APPLY,
            LEAVE_TYPE,
            FROM_DATE,
            TO_DATE,
            LEAVE_RESUME_DATE,
            LEAVE_HEADING,
            STATUS
        }

        /**
         * Immutable row holding one record's fields as raw strings, plus its parse position used
         * for sorting and numbering.
         */
        private static class LeaveReport {
            private final int index;
            private final String username;
            private final String dayCount;
            private final String dateApply;
            private final String leaveType;
            private final String fromDate;
            private final String toDate;
            private final String leaveResumeDate;
            private final String leaveHeading;
            private final String status;

            public LeaveReport(int index, String username, String dayCount, String dateApply, String leaveType,
                               String fromDate, String toDate, String leaveResumeDate, String leaveHeading, String status) {
                this.index = index;
                this.username = username;
                this.dayCount = dayCount;
                this.dateApply = dateApply;
                this.leaveType = leaveType;
                this.fromDate = fromDate;
                this.toDate = toDate;
                this.leaveResumeDate = leaveResumeDate;
                this.leaveHeading = leaveHeading;
                this.status = status;
            }

            public int getIndex() {
                return index;
            }

            public String getUsername() {
                return username;
            }

            public String getDayCount() {
                return dayCount;
            }

            public String getDateApply() {
                return dateApply;
            }

            public String getLeaveType() {
                return leaveType;
            }

            public String getFromDate() {
                return fromDate;
            }

            public String getToDate() {
                return toDate;
            }

            public String getLeaveResumeDate() {
                return leaveResumeDate;
            }

            public String getLeaveHeading() {
                return leaveHeading;
            }

            public String getStatus() {
                return status;
            }
        }

        /**
         * Backs the list with a SortedList ordered by the given comparator and relays its insert,
         * remove and move callbacks to the RecyclerView.
         */
        private static class LeaveReportAdapter extends SortedListAdapter<LeaveReportAdapter.LeaveReportViewHolder, LeaveReport> {

            public LeaveReportAdapter(Comparator<LeaveReport> comparator) {
                super();
                mSortedList = new SortedList<>(LeaveReport.class, new SortedList.Callback<LeaveReport>() {
                    @Override
                    public int compare(LeaveReport o1, LeaveReport o2) {
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(LeaveReport oldItem, LeaveReport newItem) {
                        // LeaveReport has no equals override, so this is a reference comparison.
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(LeaveReport item1, LeaveReport item2) {
                        // Identity only: rows built separately from identical text are still
                        // different items.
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
            public LeaveReportAdapter.LeaveReportViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // The view is not attached to the parent here, because RecyclerView attaches item
                // views itself.
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_leave_report_entry, parent, false);
                return new LeaveReportAdapter.LeaveReportViewHolder(itemView);
            }

            @Override
            public void onBindViewHolder(@NonNull LeaveReportViewHolder holder, int position) {
                // position follows the comparator's order, which is the order of the index values.
                LeaveReport leaveReport = mSortedList.get(position);
                holder.bindData(leaveReport);
            }

            /**
             * Caches the card's views at inflation, so binding a recycled card only writes new
             * values into them.
             */
            static class LeaveReportViewHolder extends RecyclerView.ViewHolder {
                private final TextView textIndex;
                private final TextView textUsername;
                private final TextView textStatus;
                private final EntryFieldView entryLeaveType;
                private final EntryFieldView entryDayCount;
                private final EntryFieldView entryDateApply;
                private final EntryFieldView entryFromDate;
                private final EntryFieldView entryToDate;
                private final EntryFieldView entryLeaveResumeDate;
                private final EntryFieldView entryLeaveHeading;

                public LeaveReportViewHolder(@NonNull View itemView) {
                    super(itemView);
                    textIndex = itemView.findViewById(R.id.leave_report_index);
                    textUsername = itemView.findViewById(R.id.leave_report_username);
                    textStatus = itemView.findViewById(R.id.leave_report_status);
                    entryLeaveType = itemView.findViewById(R.id.leave_report_leave_type);
                    entryDayCount = itemView.findViewById(R.id.leave_report_day_count);
                    entryDateApply = itemView.findViewById(R.id.leave_report_date_apply);
                    entryFromDate = itemView.findViewById(R.id.leave_report_from);
                    entryToDate = itemView.findViewById(R.id.leave_report_to);
                    entryLeaveResumeDate = itemView.findViewById(R.id.leave_report_resume);
                    entryLeaveHeading = itemView.findViewById(R.id.leave_report_heading);
                }

                private void bindData(@NonNull LeaveReport leaveReport) {
                    // No trailing space here: index 4 displays as "5.".
                    textIndex.setText(String.format("%s.", leaveReport.getIndex() + 1));
                    textUsername.setText(leaveReport.getUsername());
                    textStatus.setText(leaveReport.getStatus());
                    entryLeaveType.setValue(leaveReport.getLeaveType());
                    entryDayCount.setValue(leaveReport.getDayCount());
                    entryDateApply.setValue(leaveReport.getDateApply());
                    entryFromDate.setValue(leaveReport.getFromDate());
                    entryToDate.setValue(leaveReport.getToDate());
                    entryLeaveResumeDate.setValue(leaveReport.getLeaveResumeDate());
                    entryLeaveHeading.setValue(leaveReport.getLeaveHeading());
                    // The status text selects the tint of the label's background. Matching is
                    // exact and case-sensitive, and any other text leaves the background's current
                    // tint untouched.
                    switch (leaveReport.getStatus()) {
                        case "In Progress":
                            // mutate gives this label its own drawable state, so tinting one card
                            // does not recolour other views sharing the same background drawable.
                            textStatus.getBackground().mutate().setTint(ContextCompat.getColor(itemView.getContext(), android.R.color.holo_blue_light));
                            break;
                        case "Approved":
                            textStatus.getBackground().mutate().setTint(ContextCompat.getColor(itemView.getContext(), android.R.color.holo_green_light));
                            break;
                        case "Rejected":
                            textStatus.getBackground().mutate().setTint(ContextCompat.getColor(itemView.getContext(), android.R.color.holo_red_light));
                            break;
                        case "Cancel":
                            textStatus.getBackground().mutate().setTint(ContextCompat.getColor(itemView.getContext(), R.color.attendance_summary_yellow));
                            break;
                    }
                }
            }
        }
    }
}
