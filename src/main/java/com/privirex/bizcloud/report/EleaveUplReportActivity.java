/*
 * Shows a leave report as a scrolling list, one card per record, built from a delimited string
 * passed to executeTask. The activity sets its report action, then finds or creates the nested
 * fragment and attaches it with that action as an argument. The fragment parses the string on a
 * short-lived background thread into immutable Entry rows, numbered in the order they arrive. It
 * then hands them to a sorted adapter on the UI thread, which orders them by that number. The view
 * holder copies each row's fields into the inflated card's text and field views.
 */
package com.privirex.bizcloud.report;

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
import com.privirex.bizcloud.SearchFragment;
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

public class EleaveUplReportActivity extends ListActivity implements RecyclerFragment.OnOptionClickListener, SearchFragment.OnSearchListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the field already holds this report's action while
        // the base class's onCreate runs.
        mTableServerAction = ServerActionHelper.ServerAction.REPORT_UPL_REPORT;
        super.onCreate(savedInstanceState);

        // find the existing fragment on activity restarts
        FragmentManager fm = getSupportFragmentManager();
        // After a configuration change the fragment manager has already re-created the fragment
        // under this tag, so looking it up first avoids making a second instance.
        mRecyclerFragment = (EleaveUplReportFragment) fm.findFragmentByTag(EleaveUplReportFragment.TAG);

        // create the fragment the first time
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new EleaveUplReportFragment();
        }
        // Arguments are set whether the fragment was found or newly made, so either way it carries
        // the current action under this key.
        Bundle args = new Bundle();
        args.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(args);
        // Only a fresh start adds the fragment. On a restore the manager has already put it back
        // into R.id.container, and adding it again would place a second copy there.
        if (savedInstanceState == null) {
            fm.beginTransaction().add(R.id.container, mRecyclerFragment, EleaveUplReportFragment.TAG).commit();
        }
    }

    /**
     * Public and static so the framework can re-create it through its no-argument constructor when
     * the activity is restored.
     */
    public static class EleaveUplReportFragment extends RecyclerFragment {

        /**
         * Used both when adding the fragment and when looking it up again, so both sites must use
         * this same string.
         */
        public static final String TAG = "com.privirex.bizcloud.report.EleaveUplReportActivity.EleaveUplReportFragment.TAG";
        /**
         * Sorts rows by their parse position, so the list follows input order: records parsed as
         * indices 0, 1 and 2 land at rows one, two and three.
         */
        private static final Comparator<Entry> INDEX_COMPARATOR = Comparators.comparing(Entry::getIndex);
        /**
         * Created once per fragment instance in onCreate and reattached in onResume, so its rows
         * outlive a rebuilt RecyclerView.
         */
        private ReportAdapter mAdapter;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // init recycler view adapter
            mAdapter = new ReportAdapter(INDEX_COMPARATOR);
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
         * Runs the parse on a background thread and publishes the result on the main thread.
         * params holds two levels of delimiters: records are split first, then the fields within
         * each record.
         */
        @Override
        protected void executeTask(String params) {
            // A new single-thread executor is made on each call. Its thread is a daemon, so a
            // parse still running cannot keep the JVM from exiting.
            ExecutorService service = Executors.newSingleThreadExecutor(runnable -> {
                final Thread result = new Thread(runnable);
                result.setDaemon(true);
                return result;
            });
            service.execute(() -> {
                // This block runs on the worker thread, so view changes go through runOnUiThread.
                // The task stops if the fragment is no longer attached by the time this line runs.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // Posted before parsing so the spinner is visible while the loop runs. The later
                // post that hides it queues behind this one on the main thread.
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

                List<Entry> entries = new ArrayList<>();

                // Each element of data is one record string. If there are no elements, entries
                // stays empty and replaceAll receives an empty list.
                String[] data = FormatHelper.splitLevel2InputString(params);
                // Counts records from 0 in input order and becomes each row's sort key and its
                // displayed number.
                int index = 0;
                for (String each : data) {
                    String[] eachData = FormatHelper.splitInputString(each);
                    // Fields are read by Column ordinal, so slot 0 (Column.INDEX) is never read
                    // and BADGE_NUMBER reads slot 1. LAST_APPROVAL_DATE has ordinal 14, so every
                    // record needs at least 15 fields, or the array access throws on this worker
                    // thread and nothing is published.
                    Entry entry = new Entry(index,
                            eachData[EleaveUplReportFragment.Column.BADGE_NUMBER.ordinal()],
                            eachData[EleaveUplReportFragment.Column.NAME.ordinal()],
                            eachData[EleaveUplReportFragment.Column.DEPARTMENT.ordinal()],
                            eachData[EleaveUplReportFragment.Column.SECTION.ordinal()],
                            eachData[EleaveUplReportFragment.Column.EMPLOYEE_TYPE.ordinal()],
                            eachData[EleaveUplReportFragment.Column.LEAVE_TYPE.ordinal()],
                            eachData[EleaveUplReportFragment.Column.NUMBER_OF_DAY.ordinal()],
                            eachData[EleaveUplReportFragment.Column.STATUS.ordinal()],
                            eachData[EleaveUplReportFragment.Column.REASON.ordinal()],
                            eachData[EleaveUplReportFragment.Column.FROM.ordinal()],
                            eachData[EleaveUplReportFragment.Column.TO.ordinal()],
                            eachData[EleaveUplReportFragment.Column.RESUME_ON.ordinal()],
                            eachData[EleaveUplReportFragment.Column.DATE_APPLY.ordinal()],
                            eachData[Column.LAST_APPROVAL_DATE.ordinal()]);
                    entries.add(entry);
                    index++;
                }

                // Replacing the rows and hiding the spinner in one posted block keeps both view
                // changes on the main thread and in this order.
                activity.runOnUiThread(() -> {
                    mAdapter.replaceAll(entries);
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // shutdown only refuses new submissions. The parse already queued still runs, after
            // which the idle thread ends and the executor is released.
            service.shutdown();
        }

        /**
         * Gives the position of each field inside one record string. Reordering or inserting a
         * constant shifts the ordinals after it and changes which slot each Entry property reads.
         */
        private enum Column {
            INDEX,
            BADGE_NUMBER,
            NAME,
            DEPARTMENT,
            SECTION,
            EMPLOYEE_TYPE,
            LEAVE_TYPE,
            NUMBER_OF_DAY,
            STATUS,
            REASON,
            FROM,
            TO,
            RESUME_ON,
            DATE_APPLY,
            LAST_APPROVAL_DATE
        }

        /**
         * Immutable row for one record. Every field keeps the raw string from the input, and
         * index, the only typed value, is the sort key.
         */
        private static class Entry {
            private final int index;
            private final String badgeNumber;
            private final String name;
            private final String department;
            private final String section;
            private final String employeeType;
            private final String leaveType;
            private final String numberOfDay;
            private final String status;
            private final String reason;
            private final String from;
            private final String to;
            private final String resumeOn;
            private final String dateApply;
            private final String lastApprovalDate;

            public Entry(int index, String badgeNumber, String name, String department, String section,
                         String employeeType, String leaveType, String numberOfDay, String status,
                         String reason, String from, String to, String resumeOn, String dateApply, String lastApprovalDate) {
                this.index = index;
                this.badgeNumber = badgeNumber;
                this.name = name;
                this.department = department;
                this.section = section;
                this.employeeType = employeeType;
                this.leaveType = leaveType;
                this.numberOfDay = numberOfDay;
                this.status = status;
                this.reason = reason;
                this.from = from;
                this.to = to;
                this.resumeOn = resumeOn;
                this.dateApply = dateApply;
                this.lastApprovalDate = lastApprovalDate;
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

            public String getSection() {
                return section;
            }

            public String getEmployeeType() {
                return employeeType;
            }

            public String getLeaveType() {
                return leaveType;
            }

            public String getNumberOfDay() {
                return numberOfDay;
            }

            public String getStatus() {
                return status;
            }

            public String getReason() {
                return reason;
            }

            public String getFrom() {
                return from;
            }

            public String getTo() {
                return to;
            }

            public String getResumeOn() {
                return resumeOn;
            }

            public String getDateApply() {
                return dateApply;
            }

            public String getLastApprovalDate() {
                return lastApprovalDate;
            }
        }

        /**
         * Backs the list with a SortedList that orders Entry rows by the comparator passed in, and
         * turns the list's change callbacks into RecyclerView notifications.
         */
        private static class ReportAdapter extends SortedListAdapter<ReportAdapter.ReportViewHolder, Entry> {
            public ReportAdapter(Comparator<Entry> comparator) {
                super();
                mSortedList = new SortedList<>(Entry.class, new SortedList.Callback<Entry>() {
                    @Override
                    public int compare(Entry o1, Entry o2) {
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(Entry oldItem, Entry newItem) {
                        // Entry does not override equals, so this compares references, the same
                        // test that areItemsTheSame uses.
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(Entry item1, Entry item2) {
                        // Compares by reference, so two Entry objects built from the same record
                        // text still count as different items.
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
            public ReportViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // attachToRoot is false because RecyclerView adds the item view itself. The parent
                // is passed only so the inflated layout gets matching layout params.
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_eleave_upl_report_entry, parent, false);
                return new ReportViewHolder(itemView);
            }

            @Override
            public void onBindViewHolder(@NonNull ReportViewHolder holder, int position) {
                // position counts in sorted order, so position n shows the entry with the n-th
                // smallest index.
                Entry entry = mSortedList.get(position);
                holder.bindData(entry);
            }

            /**
             * Looks up the card's views once per inflated card, so rebinding a recycled card only
             * sets values.
             */
            static class ReportViewHolder extends RecyclerView.ViewHolder {
                private final TextView textIndex;
                private final TextView textName;
                private final TextView textBadgeNumber;
                private final TextView textDepartment;
                private final EntryFieldView entrySection;
                private final EntryFieldView entryEmployeeType;
                private final EntryFieldView entryLeaveType;
                private final EntryFieldView entryNumberOfDay;
                private final EntryFieldView entryStatus;
                private final EntryFieldView entryReason;
                private final EntryFieldView entryFrom;
                private final EntryFieldView entryTo;
                private final EntryFieldView entryResumeOn;
                private final EntryFieldView entryDateApply;
                private final EntryFieldView entryLastApprovalDate;

                public ReportViewHolder(@NonNull View itemView) {
                    super(itemView);
                    textIndex = itemView.findViewById(R.id.eleave_upl_report_index);
                    textName = itemView.findViewById(R.id.eleave_upl_report_name);
                    textBadgeNumber = itemView.findViewById(R.id.eleave_upl_report_badge_number);
                    textDepartment = itemView.findViewById(R.id.eleave_upl_report_department);
                    entrySection = itemView.findViewById(R.id.eleave_upl_report_section);
                    entryEmployeeType = itemView.findViewById(R.id.eleave_upl_report_employee_type);
                    entryLeaveType = itemView.findViewById(R.id.eleave_upl_report_leave_type);
                    entryNumberOfDay = itemView.findViewById(R.id.eleave_upl_report_number_of_day);
                    entryStatus = itemView.findViewById(R.id.eleave_upl_report_status);
                    entryReason = itemView.findViewById(R.id.eleave_upl_report_reason);
                    entryFrom = itemView.findViewById(R.id.eleave_upl_report_from);
                    entryTo = itemView.findViewById(R.id.eleave_upl_report_to);
                    entryResumeOn = itemView.findViewById(R.id.eleave_upl_report_resume_on);
                    entryDateApply = itemView.findViewById(R.id.eleave_upl_report_date_apply);
                    entryLastApprovalDate = itemView.findViewById(R.id.eleave_upl_report_last_approval_date);
                }

                private void bindData(@NonNull Entry entry) {
                    // Shows the one-based number followed by a period and a space: index 0
                    // displays as "1. ".
                    textIndex.setText(String.format("%s. ", entry.getIndex() + 1));
                    textName.setText(entry.getName());
                    textBadgeNumber.setText(entry.getBadgeNumber());
                    textDepartment.setText(entry.getDepartment());
                    entrySection.setValue(entry.getSection());
                    entryEmployeeType.setValue(entry.getEmployeeType());
                    entryLeaveType.setValue(entry.getLeaveType());
                    entryNumberOfDay.setValue(entry.getNumberOfDay());
                    entryStatus.setValue(entry.getStatus());
                    entryReason.setValue(entry.getReason());
                    entryFrom.setValue(entry.getFrom());
                    entryTo.setValue(entry.getTo());
                    entryResumeOn.setValue(entry.getResumeOn());
                    entryDateApply.setValue(entry.getDateApply());
                    entryLastApprovalDate.setValue(entry.getLastApprovalDate());
                }
            }
        }
    }
}
