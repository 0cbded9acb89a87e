/*
 * Fetches the day-by-day detail of one work pattern and lists it under the pattern's name. The
 * server response is split on a background thread into rows and then into columns. The day and
 * login columns go through FormatHelper. Each row becomes a WorkPatternDetail numbered in response
 * order. The whole list is swapped into a SortedList-backed adapter on the UI thread. The tab
 * title comes from newInstance and survives recreation through the saved instance state.
 */
package com.privirex.bizcloud.hr;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.EntryFieldView;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.RecyclerDetailFragment;
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.privirex.bizcloud.helper.SortedListAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java9.util.Comparators;

public class WorkPatternDetailFragment extends RecyclerDetailFragment {
    private static final String SAVED_TITLE = "com.privirex.bizcloud.hr.WorkPatternDetailFragment.SAVED_TITLE";
    private static final Comparator<WorkPatternDetail> INDEX_COMPARATOR = Comparators.comparing(WorkPatternDetail::getIndex);
    /**
     * Shown as the pager tab title through getTitle.
     */
    private String mTitle;
    private WorkPatternDetailAdapter mAdapter;

    public static WorkPatternDetailFragment newInstance(String title) {
        WorkPatternDetailFragment fragment = new WorkPatternDetailFragment();
        // The title is kept in a field, not in the arguments, so only onSaveInstanceState and
        // onCreate carry it across recreation.
        fragment.mTitle = title;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation the value set by newInstance stays; after recreation the fragment is
        // rebuilt without it and takes it from the saved state.
        if(savedInstanceState != null)  {
            mTitle = savedInstanceState.getString(SAVED_TITLE);
        }
        mTableServerAction = ServerActionHelper.ServerAction.HR_WORK_PATTERN_DETAIL;
        mAdapter = new WorkPatternDetailAdapter(INDEX_COMPARATOR);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter and layout manager are set only when missing, so an existing list keeps its
        // state when the fragment resumes.
        if (mRecyclerView.getAdapter() != mAdapter) {
            mRecyclerView.setAdapter(mAdapter);
        }
        if (mRecyclerView.getLayoutManager() == null) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SAVED_TITLE, mTitle);
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_hr_work_pattern;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    protected void executeTask(final String output) {
        // Each call gets its own daemon single-thread executor, which is shut down once the task
        // is queued so the thread ends after the task.
        ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        });
        executor.execute(() -> {
            FragmentActivity activity = getActivity();
            // The fragment may be detached before the task runs, and then nothing can be posted to
            // the UI.
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
            final List<WorkPatternDetail> workPatternDetailList = new ArrayList<>();
            WorkPatternDetail workPatternDetail;
            // Unlike the work pattern list, the response is split without an empty check.
            String[] workPatternDetailArray = FormatHelper.splitLevel2InputString(output);
            // Numbering restarts at 0 on every response, because each one replaces the whole list.
            // Example: three rows get indexes 0, 1 and 2 and keep that order.
            int index = 0;
            for (String preWorkPatternDetail : workPatternDetailArray) {
                String[] value = FormatHelper.splitInputString(preWorkPatternDetail);
                // Only the day and login values are reformatted; start time, end time and time
                // type are shown as they arrive.
                workPatternDetail = new WorkPatternDetail(index,
                        FormatHelper.formatDay(value[WorkPatternDetailColumn.DAY.column]),
                        value[WorkPatternDetailColumn.START_TIME.column],
                        value[WorkPatternDetailColumn.END_TIME.column],
                        value[WorkPatternDetailColumn.TIME_TYPE.column],
                        FormatHelper.formatBoolean(value[WorkPatternDetailColumn.LOGIN.column]),
                        value[WorkPatternDetailColumn.ID.column]);
                workPatternDetailList.add(workPatternDetail);
                index++;
            }
            activity.runOnUiThread(() -> {
                // Every response replaces the list, as the detail has no further pages.
                mAdapter.replaceAll(workPatternDetailList);
                mProgressBar.setVisibility(View.GONE);
            });
        });
        executor.shutdown();
    }

    private static class WorkPatternDetailAdapter extends SortedListAdapter<WorkPatternDetailAdapter.WorkPatternDetailViewHolder, WorkPatternDetail> {

        public WorkPatternDetailAdapter(final Comparator<WorkPatternDetail> comparator) {
            // Fills the mSortedList field inherited from SortedListAdapter; the callback maps each
            // list change to the matching RecyclerView notification.
            mSortedList = new SortedList<>(WorkPatternDetail.class, new SortedList.Callback<WorkPatternDetail>() {
                @Override
                public int compare(WorkPatternDetail o1, WorkPatternDetail o2) {
                    return comparator.compare(o1, o2);
                }

                @Override
                public void onChanged(int position, int count) {
                    notifyItemRangeChanged(position, count);
                }

                @Override
                public boolean areContentsTheSame(WorkPatternDetail oldItem, WorkPatternDetail newItem) {
                    return oldItem.equals(newItem);
                }

                @Override
                public boolean areItemsTheSame(WorkPatternDetail item1, WorkPatternDetail item2) {
                    // Identity comparison: a row parsed from a new response never matches an older
                    // row, even with equal fields.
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
        public WorkPatternDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_hr_work_pattern_entry, parent, false);
            return new WorkPatternDetailViewHolder(view);
        }

        @Override
        public void onBindViewHolder(WorkPatternDetailViewHolder holder, int position) {
            holder.bindData(mSortedList.get(position));
        }

        /**
         * Looks up the day text and the four entry fields once per inflated row, so binding only
         * sets values.
         */
        static class WorkPatternDetailViewHolder extends RecyclerView.ViewHolder {
            private final TextView textDay;
            private final EntryFieldView entryStartTime;
            private final EntryFieldView entryEndTime;
            private final EntryFieldView entryTimeType;
            private final EntryFieldView entryLogin;

            WorkPatternDetailViewHolder(View itemView) {
                super(itemView);
                textDay = itemView.findViewById(R.id.work_pattern_day);
                entryStartTime = itemView.findViewById(R.id.work_pattern_start_time);
                entryEndTime = itemView.findViewById(R.id.work_pattern_end_time);
                entryTimeType = itemView.findViewById(R.id.work_pattern_time_type);
                entryLogin = itemView.findViewById(R.id.work_pattern_login);
            }

            private void bindData(WorkPatternDetail workPatternDetail) {
                textDay.setText(workPatternDetail.getDay());
                entryStartTime.setValue(workPatternDetail.getStartTime());
                entryEndTime.setValue(workPatternDetail.getEndTime());
                entryTimeType.setValue(workPatternDetail.getTimeType());
                entryLogin.setValue(workPatternDetail.getLogin());
            }
        }
    }

    /**
     * Immutable row: index is the sort key, and the remaining fields are display values already
     * formatted during parsing.
     */
    private static class WorkPatternDetail {
        private final int index;
        private final String day;
        private final String startTime;
        private final String endTime;
        private final String timeType;
        private final String login;
        private final String id;

        WorkPatternDetail(int index, String day, String startTime, String endTime,
                          String timeType, String login, String id) {
            this.index = index;
            this.day = day;
            this.startTime = startTime;
            this.endTime = endTime;
            this.timeType = timeType;
            this.login = login;
            this.id = id;
        }

        public int getIndex() {
            return index;
        }

        String getDay() {
            return day;
        }

        String getStartTime() {
            return startTime;
        }

        String getEndTime() {
            return endTime;
        }

        String getTimeType() {
            return timeType;
        }

        String getLogin() {
            return login;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * Positions inside one split response row, for example value[4] holds the day that goes
     * through formatDay.
     */
    private enum WorkPatternDetailColumn {
        DAY(4),
        START_TIME(2),
        END_TIME(3),
        TIME_TYPE(5),
        LOGIN(7),
        ID(1);

        final int column;

        WorkPatternDetailColumn(int column) {
            this.column = column;
        }
    }
}
