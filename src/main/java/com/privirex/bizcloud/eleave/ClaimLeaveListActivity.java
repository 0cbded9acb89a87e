/*
 * Shows leave claims as a paged list. The activity sets the list's server action and adds a
 * ClaimLeaveListFragment once. The fragment parses each page of server text into ClaimLeave rows
 * on a background thread and hands them to a SortedList-backed adapter on the main thread. Each
 * row carries a running index that serves as its sort key, so rows keep server order across pages:
 * the first page replaces the list and later pages are appended. LeaveHistoryColumn maps each
 * field to its position in a server row, and ClaimLeave picks the colour for the status text.
 */
package com.privirex.bizcloud.eleave;

import android.graphics.Color;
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

public class ClaimLeaveListActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so it is already set while the base class's onCreate
        // runs; it is also passed to the fragment in its arguments.
        mTableServerAction = ServerActionHelper.ServerAction.ELEAVE_CLAIM_LEAVE_LIST;
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();

        // After recreation the FragmentManager has restored the fragment under this tag, so it is
        // reused; a new fragment is created only when none exists.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new ClaimLeaveListFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(bundle);

        // Added only on first creation. After recreation the restored fragment is already in the
        // container, and adding it again would create a duplicate.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().add(R.id.container, mRecyclerFragment,
                    "com.privirex.bizcloud.helper.RecyclerFragment.TAG").commit();
        }
    }

    public static class ClaimLeaveListFragment extends RecyclerFragment {

        private ClaimLeaveAdapter mAdapter;
        /**
         * Orders rows by their parse index, which keeps server order.
         */
        private static final Comparator<ClaimLeave> INDEX_COMPARATOR = Comparators.comparing(ClaimLeave::getIndex);

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The adapter is created once per fragment instance; onResume attaches it to the
            // current RecyclerView.
            mAdapter = new ClaimLeaveAdapter(INDEX_COMPARATOR);
        }

        @Override
        public void onResume() {
            super.onResume();

            // The adapter and layout manager are each set only when missing, so a repeated resume
            // does not reset the list.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }

            if (mRecyclerView.getLayoutManager() == null) {
                LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
                mRecyclerView.setLayoutManager(layoutManager);
            }
        }

        @Override
        protected void executeTask(String data) {
            // Each page gets its own single-thread executor. Its daemon thread does not keep the
            // JVM alive, and shutdown() after execute lets the thread end once the task finishes.
            ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r);
                thread.setDaemon(true);
                return thread;
            });

            // Later pages continue numbering after the rows already in the list.
            final int startIndex = pageCount == 0 ? 0 : mAdapter.getItemCount();
            executor.execute(() -> {
                // Parsing runs off the main thread, while view changes are posted back to it.
                // The task stops if the fragment is no longer attached.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

                List<ClaimLeave> leaveHistoryList = new ArrayList<>();
                String[] leaveHistoryArray = FormatHelper.splitLevel2InputString(data);

                // The index continues from the rows already loaded and is the sort key.
                int index = startIndex;
                // Example: with 20 rows already shown and a second page of 10 entries, the new
                // rows get indices 20 to 29 and sort after the existing rows.
                for (String s : leaveHistoryArray) {
                    // Fields are read by LeaveHistoryColumn positions; DAY reads index 7, so an
                    // entry with fewer than eight fields makes the array access throw.
                    String[] valueArray = FormatHelper.splitInputString(s);
                    ClaimLeave leaveHistory = new ClaimLeave(
                            index,
                            valueArray[LeaveHistoryColumn.USER_NAME.column],
                            valueArray[LeaveHistoryColumn.DAY.column],
                            valueArray[LeaveHistoryColumn.TYPE.column],
                            valueArray[LeaveHistoryColumn.FROM.column],
                            valueArray[LeaveHistoryColumn.TO.column],
                            valueArray[LeaveHistoryColumn.RESUME.column],
                            valueArray[LeaveHistoryColumn.STATUS.column],
                            valueArray[LeaveHistoryColumn.CREATED_ON.column]
                    );
                    leaveHistoryList.add(leaveHistory);
                    index++;
                }

                // Checked again because the fragment may have been detached while the parsing ran.
                activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    // pageCount is read when this runnable runs on the main thread, not when the
                    // task started.
                    if (pageCount == 0) {
                        mAdapter.replaceAll(leaveHistoryList);
                    } else {
                        mAdapter.addAll(leaveHistoryList);
                    }
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            executor.shutdown();
        }

        /**
         * Keeps the rows in a SortedList ordered by the given comparator. The callback turns each
         * SortedList change into the matching RecyclerView notification.
         */
        private static class ClaimLeaveAdapter extends SortedListAdapter<ClaimLeaveAdapter.ClaimLeaveViewHolder, ClaimLeave> {

            public ClaimLeaveAdapter(Comparator<ClaimLeave> comparator) {
                mSortedList = new SortedList<>(ClaimLeave.class, new SortedList.Callback<ClaimLeave>() {
                    @Override
                    public int compare(ClaimLeave o1, ClaimLeave o2) {
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(ClaimLeave oldItem, ClaimLeave newItem) {
                        // ClaimLeave does not override equals, so this comparison is by identity
                        // as well.
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(ClaimLeave item1, ClaimLeave item2) {
                        // Identity only: two rows parsed from separate pages are never treated as
                        // the same item, so replaceAll treats every incoming row as new.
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
            public ClaimLeaveViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
                // Inflated without attaching to the parent, because RecyclerView adds the view
                // itself.
                View itemView = LayoutInflater.from(viewGroup.getContext()).
                        inflate(R.layout.activity_eleave_leave_history_entry, viewGroup, false);
                return new ClaimLeaveViewHolder(itemView);
            }

            @Override
            public void onBindViewHolder(@NonNull ClaimLeaveViewHolder leaveHistoryViewHolder, int i) {
                leaveHistoryViewHolder.bindData(mSortedList.get(i));
            }

            /**
             * Holds the views of one row, looked up once so that binding only sets values.
             */
            static class ClaimLeaveViewHolder extends RecyclerView.ViewHolder {

                private final TextView textUserName;
                private final TextView textType;
                private final TextView textStatus;
                private final EntryFieldView entryDay;
                private final EntryFieldView entryFrom;
                private final EntryFieldView entryTo;
                private final EntryFieldView entryResume;
                private final EntryFieldView entryCreatedOn;

                ClaimLeaveViewHolder(View itemView) {
                    super(itemView);

                    textUserName = itemView.findViewById(R.id.leave_history_user_name);
                    textType = itemView.findViewById(R.id.leave_history_type);
                    textStatus = itemView.findViewById(R.id.leave_history_status);
                    entryDay = itemView.findViewById(R.id.leave_history_day);
                    entryFrom = itemView.findViewById(R.id.leave_history_from);
                    entryTo = itemView.findViewById(R.id.leave_history_to);
                    entryResume = itemView.findViewById(R.id.leave_history_resume);
                    entryCreatedOn = itemView.findViewById(R.id.leave_history_created_on);
                }

                private void bindData(ClaimLeave leaveHistory) {
                    textUserName.setText(leaveHistory.getUserName());
                    textType.setText(leaveHistory.getType());
                    textStatus.setText(leaveHistory.getStatus());
                    // The status text is coloured according to the status value itself.
                    textStatus.setTextColor(leaveHistory.getColor());
                    entryDay.setValue(leaveHistory.getDay());
                    entryFrom.setValue(leaveHistory.getFrom());
                    entryTo.setValue(leaveHistory.getTo());
                    entryResume.setValue(leaveHistory.getResume());
                    entryCreatedOn.setValue(leaveHistory.getCreatedOn());
                }
            }
        }

        /**
         * Immutable row holding the server fields as received, plus the index assigned during
         * parsing.
         */
        private static class ClaimLeave {

            private final int index;
            private final String userName;
            private final String day;
            private final String type;
            private final String from;
            private final String to;
            private final String resume;
            private final String status;
            private final String createdOn;

            ClaimLeave(int index, String userName, String day, String type, String from,
                       String to, String resume, String status, String createdOn) {
                this.index = index;
                this.userName = userName;
                this.day = day;
                this.type = type;
                this.from = from;
                this.to = to;
                this.resume = resume;
                this.status = status;
                this.createdOn = createdOn;
            }

            public int getIndex() {
                return index;
            }

            String getUserName() {
                return userName;
            }

            String getDay() {
                return day;
            }

            String getType() {
                return type;
            }

            String getFrom() {
                return from;
            }

            String getTo() {
                return to;
            }

            String getResume() {
                return resume;
            }

            String getStatus() {
                return status;
            }

            String getCreatedOn() {
                return createdOn;
            }

            int getColor() {
                // The match is exact and case-sensitive; any other status text falls to the
                // default colour.
                switch (status) {
                    case "Pending":
                        return Color.parseColor("#0000FF");
                    case "Approved":
                        return Color.parseColor("#009900");
                    case "Canceled":
                        return Color.parseColor("#FFCC00");
                    case "Rejected":
                        return Color.parseColor("#FF0000");
                    default:
                        return Color.parseColor("#000000");
                }
            }
        }

        /**
         * Each constant's number is a field position in a server row. DAY is listed second but
         * reads the last position, 7; only the number matters, not the declaration order.
         */
        private enum LeaveHistoryColumn {

            USER_NAME(0),
            DAY(7),
            TYPE(1),
            FROM(2),
            TO(3),
            RESUME(4),
            STATUS(5),
            CREATED_ON(6);

            final int column;

            LeaveHistoryColumn(int column) {
                this.column = column;
            }
        }
    }
}
