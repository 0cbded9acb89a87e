/*
 * Fetches leave records from the server and shows them in a RecyclerView, one card per record, in
 * the order the server sent them. The host activity sets the ACTIVITY_LIST server action. It then
 * reuses the fragment under its fixed tag, or creates one, and passes it that action as an
 * argument. The fragment's executeTask gets the raw response string, parses it into ActivityItem
 * rows on a background daemon thread, and posts the result to the UI thread. There the first page
 * replaces the adapter's contents and later pages are appended. The adapter keeps rows in a
 * SortedList whose callbacks turn each change into the matching RecyclerView notification.
 */
package com.privirex.bizcloud.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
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

public class ActivityListActivity extends ListActivity {

    /**
     * Turns each server response into list rows. mRecyclerView, mProgressBar and pageCount are not
     * declared here, so they are inherited, and pageCount decides whether a batch replaces or
     * extends the list.
     */
    public static class ActivityListFragment extends RecyclerFragment {

        /**
         * Rows are ordered by their position in the parsed input, so the list shows them in server
         * order. A later page's indices count on from the rows already shown, so its rows follow
         * them.
         */
        private static final Comparator<ActivityItem> INDEX_COMPARATOR = Comparators.comparing(ActivityItem::getIndex);
        /**
         * Created once in onCreate and kept across pages, so its item count can seed the indices
         * of an appended page.
         */
        private ActivityItemAdapter mAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Built before any view exists; onResume attaches it once mRecyclerView is available.
            mAdapter = new ActivityItemAdapter(INDEX_COMPARATOR);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Adapter and layout manager are attached only when missing, so the scroll position
            // is kept across resumes.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(String inputString) {
            // A fresh single-thread executor on every call, so each response is parsed on its own
            // thread. The thread is marked daemon, so it does not hold the process open while a
            // parse is still running.
            ExecutorService executorService = Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r);
                thread.setDaemon(true);
                return thread;
            });
            executorService.execute(() -> {
                // Read on the worker thread. A detached fragment has no activity, so the batch is
                // dropped before any view is touched.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    mProgressBar.setVisibility(View.VISIBLE);
                });
                List<ActivityItem> activityItemList = new ArrayList<>();
                // Records are split at the outer level, then each record into fields. A record
                // needs at least 8 fields, in the order user code, leave type, from, to, resume
                // date, status, created date, day count. A shorter record ends the batch before
                // the UI update, so the rows shown stay and the progress bar is hidden.
                String[] activityItemStringArray = FormatHelper.splitLevel2InputString(inputString);
                // For example, the first page (pageCount 0) numbers its rows 0, 1, 2 and so on. If
                // 20 rows are already shown and pageCount is 1, the new rows get 20, 21 and
                // onward, so the comparator sorts them after the existing rows.
                int index = pageCount == 0 ? 0 : mAdapter.getItemCount();
                try {
                    for (String activityItemString : activityItemStringArray) {
                        String[] valueArray = FormatHelper.splitInputString(activityItemString);
                        // Fields past the eighth are ignored. index is only advanced for rows that
                        // were actually built. Because the list is posted only after the loop, a
                        // short record anywhere also discards the rows parsed before it.
                        activityItemList.add(new ActivityItem(index++, valueArray[0],
                                valueArray[1], valueArray[2], valueArray[3],
                                valueArray[4], valueArray[5], valueArray[6],
                                valueArray[7]));
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    activity.runOnUiThread(() -> mProgressBar.setVisibility(View.GONE));
                    return;
                }
                // Adapter changes are posted to the UI thread, because the SortedList callbacks
                // notify the RecyclerView. replaceAll swaps in the first page as a whole, while
                // addAll merges later rows, which land at the end because their indices are
                // higher.
                activity.runOnUiThread(() -> {
                    if (pageCount == 0) {
                        mAdapter.replaceAll(activityItemList);
                    } else {
                        mAdapter.addAll(activityItemList);
                    }
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // shutdown lets the one queued task run to completion and then lets the thread end;
            // the executor accepts no further work.
            executorService.shutdown();
        }

        /**
         * Immutable row of one leave record. index is its position in the list, counted
         * across pages.
         */
        private static class ActivityItem {

            private final int index;
            @NonNull
            private final String userCode;
            @NonNull
            private final String leaveType;
            @NonNull
            private final String fromDate;
            @NonNull
            private final String toDate;
            @NonNull
            private final String leaveResumeDate;
            @NonNull
            private final String leaveStatus;
            @NonNull
            private final String createdDate;
            @NonNull
            private final String dayCount;

            ActivityItem(int index, @NonNull final String userCode, @NonNull final String leaveType,
                         @NonNull final String fromDate, @NonNull final String toDate, @NonNull final String leaveResumeDate,
                         @NonNull final String leaveStatus, @NonNull final String createdDate,
                         @NonNull final String dayCount) {
                this.index = index;
                this.userCode = userCode;
                this.leaveType = leaveType;
                this.fromDate = fromDate;
                this.toDate = toDate;
                this.leaveResumeDate = leaveResumeDate;
                this.leaveStatus = leaveStatus;
                this.createdDate = createdDate;
                this.dayCount = dayCount;
            }

            public int getIndex() {
                return index;
            }

            @NonNull
            String getUserCode() {
                return userCode;
            }

            @NonNull
            String getLeaveType() {
                return leaveType;
            }

            @NonNull
            String getFromDate() {
                return fromDate;
            }

            @NonNull
            String getToDate() {
                return toDate;
            }

            @NonNull
            String getLeaveResumeDate() {
                return leaveResumeDate;
            }

            @NonNull
            String getLeaveStatus() {
                return leaveStatus;
            }

            @NonNull
            String getCreatedDate() {
                return createdDate;
            }

            @NonNull
            String getDayCount() {
                return dayCount;
            }
        }

        /**
         * Binds ActivityItem rows from mSortedList, which the superclass holds, to leave-history
         * cards. Every card gets this adapter as its click listener.
         */
        private static class ActivityItemAdapter extends SortedListAdapter<ActivityItemAdapter.ActivityItemViewHolder, ActivityItem> implements View.OnClickListener {

            public ActivityItemAdapter(Comparator<ActivityItem> comparator) {
                super();
                // Each callback maps straight to a RecyclerView range notification, so inserts,
                // removals and moves are reported by position and count.
                mSortedList = new SortedList<>(ActivityItem.class, new SortedList.Callback<ActivityItem>() {
                    @Override
                    public int compare(ActivityItem o1, ActivityItem o2) {
                        return comparator.compare(o1, o2);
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

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeChanged(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(ActivityItem oldItem, ActivityItem newItem) {
                        // ActivityItem does not override equals, so this check and areItemsTheSame
                        // both come down to instance identity. A new batch with the same data
                        // therefore counts as new rows, not as unchanged ones.
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(ActivityItem item1, ActivityItem item2) {
                        return item1 == item2;
                    }
                });
            }

            @NonNull
            @Override
            public ActivityItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // attachToRoot is false because the RecyclerView adds the view to the parent
                // itself.
                View itemView = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.activity_eleave_leave_history_entry, parent, false);
                itemView.setOnClickListener(this);
                return new ActivityItemViewHolder(itemView);
            }

            @Override
            public void onBindViewHolder(ActivityItemViewHolder holder, int position) {
                // The adapter position is the sorted position, so rows appear in index order.
                holder.bindData(mSortedList.get(position));
            }

            @Override
            public void onClick(View view) {

            }

            static class ActivityItemViewHolder extends RecyclerView.ViewHolder {

                private final TextView textUsername;
                private final TextView textType;
                private final TextView textStatus;
                private final EntryFieldView entryDay;
                private final EntryFieldView entryFrom;
                private final EntryFieldView entryTo;
                private final EntryFieldView entryResume;
                private final EntryFieldView entryCreatedOn;

                /**
                 * Views are looked up once per holder and reused on every bind. The layout must
                 * contain these ids, and the four entry ids must be EntryFieldView instances.
                 */
                ActivityItemViewHolder(View itemView) {
                    super(itemView);
                    this.textUsername = itemView.findViewById(R.id.leave_history_user_name);
                    this.textType = itemView.findViewById(R.id.leave_history_type);
                    this.textStatus = itemView.findViewById(R.id.leave_history_status);
                    this.entryDay = itemView.findViewById(R.id.leave_history_day);
                    this.entryFrom = itemView.findViewById(R.id.leave_history_from);
                    this.entryTo = itemView.findViewById(R.id.leave_history_to);
                    this.entryResume = itemView.findViewById(R.id.leave_history_resume);
                    this.entryCreatedOn = itemView.findViewById(R.id.leave_history_created_on);
                }

                private void bindData(ActivityItem item) {
                    textUsername.setText(item.getUserCode());
                    textType.setText(item.getLeaveType());
                    textStatus.setText(item.getLeaveStatus());
                    // The status badge needs a background drawable, because its tint is set here.
                    // mutate() gives each badge its own drawable state, so one row's tint does not
                    // recolour the others. Background colour and text colour both come from the
                    // status string.
                    textStatus.getBackground().mutate().setTint(getColor(item.getLeaveStatus()));
                    textStatus.setTextColor(getTextColor(item.getLeaveStatus()));
                    entryDay.setValue(item.getDayCount());
                    entryFrom.setValue(item.getFromDate());
                    entryTo.setValue(item.getToDate());
                    entryResume.setValue(item.getLeaveResumeDate());
                    entryCreatedOn.setValue(item.getCreatedDate());
                }

                /**
                 * Matches the status string exactly and case-sensitively. Both pending variants
                 * share one colour. Any other status returns 0, which as an ARGB colour is fully
                 * transparent, so the badge background vanishes.
                 */
                private int getColor(String status) {
                    switch (status) {
                        case "Pending":
                        case "Pending for HR":
                            return ContextCompat.getColor(itemView.getContext(), R.color.leave_history_status_pending);
                        case "Approved":
                            return ContextCompat.getColor(itemView.getContext(), R.color.leave_history_status_approved);
                        case "Canceled":
                            return ContextCompat.getColor(itemView.getContext(), R.color.leave_history_status_canceled);
                        case "In Progress":
                            return ContextCompat.getColor(itemView.getContext(), R.color.leave_history_status_in_progress);
                        case "Rejected":
                            return ContextCompat.getColor(itemView.getContext(), R.color.leave_history_status_rejected);
                        default:
                            return 0;
                    }
                }

                /**
                 * White text is used for the statuses that get a strong background. Canceled, In
                 * Progress and any unrecognised status get black text.
                 */
                private int getTextColor(String status) {
                    Context context = itemView.getContext();
                    switch (status) {
                        case "Pending":
                        case "Pending for HR":
                        case "Approved":
                        case "Rejected":
                            return ContextCompat.getColor(context, android.R.color.white);
                        case "Canceled":
                        case "In Progress":
                        default:
                            return ContextCompat.getColor(context, android.R.color.black);
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the value is already in place during the superclass setup.
        mTableServerAction = ServerActionHelper.ServerAction.ACTIVITY_LIST;
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the FragmentManager has already restored the fragment under this tag. A
        // new one is made only when none is found, and the arguments are set again either way.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new ActivityListFragment();
        }
        Bundle args = new Bundle();
        args.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(args);
        // Added only on a first launch. On recreation the restored fragment is already in the
        // container, and adding it again would create a second copy.
        if (savedInstanceState == null) {
            fragmentManager
                    .beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                    .commit();
        }
    }
}
