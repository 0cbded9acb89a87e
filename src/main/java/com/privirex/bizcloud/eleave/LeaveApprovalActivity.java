/*
 * Shows the leave requests the server returns for the leave-approval action as a sorted list, and
 * opens a details screen when a row is tapped. The activity sets its server action, then creates
 * or reuses a LeaveApprovalFragment and attaches it under a fixed tag. The fragment's executeTask
 * parses the response string on a background daemon thread into LeaveApproval rows and hands them
 * to the sorted adapter on the UI thread. When the details screen finishes with RESULT_OK, the
 * fragment calls updateFilter.
 */
package com.privirex.bizcloud.eleave;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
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
 * Hosts the list fragment; the tag string used for lookup and for the add transaction must stay
 * identical, or a recreated activity would add a second fragment.
 */
public class LeaveApprovalActivity extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already set while ListActivity.onCreate
        // runs.
        mTableServerAction = ServerActionHelper.ServerAction.ELEAVE_LEAVE_APPROVAL;
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the fragment manager has restored the fragment under this
        // tag, so it is reused instead of creating a duplicate.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new LeaveApprovalFragment();
        }
        // Arguments are rebuilt on every creation, carrying the same server action the activity
        // uses.
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(bundle);

        // Only on first creation is the fragment added; on recreation the restored fragment is
        // already in the container.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                    .commit();
        }
    }

    /**
     * Turns the raw server response into list rows and launches the details screen for a tapped
     * row.
     */
    public static class LeaveApprovalFragment extends RecyclerFragment {
        /**
         * Orders rows by their position in the server response, so the list keeps the server's
         * order, e.g. the third record (index 2) sorts after the second.
         */
        private static final Comparator<LeaveApproval> INDEX_COMPARATOR = Comparators.comparing(LeaveApproval::getIndex);
        private LeaveApprovalAdapter mAdapter;
        private ActivityResultLauncher<Intent> detailLauncher;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The result launcher is registered in onCreate because Activity Result registration
            // has to happen before the fragment is started.
            detailLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // A cancelled details screen needs no reload; any other code except
                        // RESULT_OK is ignored too.
                        if (result.getResultCode() == Activity.RESULT_CANCELED)
                            return;

                        // LeaveApprovalDetailsActivity sets RESULT_OK after showing a server
                        // response, so only then is updateFilter called.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            updateFilter();
                        }
                    });

            mAdapter = new LeaveApprovalAdapter(INDEX_COMPARATOR);
            mAdapter.setOnLeaveApprovalClickListener(leaveApproval -> {
                Intent intent = new Intent(getContext(), LeaveApprovalDetailsActivity.class);
                // Pass leaveApproval id to the details activity for data fetching
                intent.putExtra("com.privirex.bizcloud.DetailFragment.INPUT_KEY", leaveApproval.getId());
                // The leave's id comes from the GROUP_EVENT_ID column of its record.
                detailLauncher.launch(intent);
                // Slide-up transition for opening; the details activity plays the reverse pair
                // when it finishes.
                requireActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            });
        }

        @Override
        public void onResume() {
            super.onResume();
            // The adapter and layout manager are attached only when missing, so the scroll
            // position is kept. The adapter instance and its data are kept.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(String input) {
            // A fresh single-thread executor is made per call; its daemon thread does not keep the
            // process alive, and shutdown after queuing lets the one task finish before the thread
            // ends.
            ExecutorService mExecutor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                return thread;
            });
            mExecutor.execute(() -> {
                // The fragment may already be detached when the task starts; without an activity
                // there is no UI thread to post to, so the work is dropped.
                Activity activity = getActivity();
                if (activity == null)
                    return;
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

                List<LeaveApproval> leaveApprovalList = new ArrayList<>();

                // The response has two levels: splitLevel2InputString yields one string per
                // record, and splitInputString splits each record into fields.
                String[] leaveApprovalArray = FormatHelper.splitLevel2InputString(input);
                for (int i = 0; i < leaveApprovalArray.length; i++) {

                    String leaveApprovalEntry = leaveApprovalArray[i];

                    // Each record needs at least 12 fields, because GROUP_EVENT_ID reads field 11;
                    // a shorter record would throw ArrayIndexOutOfBoundsException.
                    String[] leaveApprovalEntryArray = FormatHelper.splitInputString(leaveApprovalEntry);
                    LeaveApproval leaveApproval = new LeaveApproval(
                            i,
                            leaveApprovalEntryArray[LeaveApprovalColumn.USER_NAME.column],
                            leaveApprovalEntryArray[LeaveApprovalColumn.DAY.column],
                            leaveApprovalEntryArray[LeaveApprovalColumn.TYPE.column],
                            leaveApprovalEntryArray[LeaveApprovalColumn.FROM.column],
                            leaveApprovalEntryArray[LeaveApprovalColumn.TO.column],
                            leaveApprovalEntryArray[LeaveApprovalColumn.RESUME.column],
                            leaveApprovalEntryArray[LeaveApprovalColumn.STATUS.column],
                            leaveApprovalEntryArray[LeaveApprovalColumn.APPLY.column],
                            leaveApprovalEntryArray[LeaveApprovalColumn.GROUP_EVENT_ID.column]);
                    leaveApprovalList.add(leaveApproval);
                }

                // Parsing can outlast the fragment, so the activity is fetched again before
                // posting the result.
                activity = getActivity();
                if (activity == null)
                    return;
                // Adapter changes and view visibility must happen on the UI thread, hence the
                // second runOnUiThread.
                activity.runOnUiThread(() -> {
                    mAdapter.replaceAll(leaveApprovalList);
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            mExecutor.shutdown();
        }

        /**
         * Keeps rows in a SortedList and forwards its change callbacks to RecyclerView
         * notifications; one adapter instance serves as the click listener for every row.
         */
        private static class LeaveApprovalAdapter
                extends SortedListAdapter<LeaveApprovalAdapter.LeaveApprovalViewHolder, LeaveApproval>
                implements View.OnClickListener {
            private OnLeaveApprovalClickListener onLeaveApprovalClickListener;

            public LeaveApprovalAdapter(Comparator<LeaveApproval> comparator) {
                // The callback's compare delegates to the comparator passed in, so sort order is
                // decided by the fragment, not the adapter.
                mSortedList = new SortedList<>(LeaveApproval.class, new SortedList.Callback<LeaveApproval>() {

                    @Override
                    public int compare(LeaveApproval o1, LeaveApproval o2) {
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
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(LeaveApproval oldItem, LeaveApproval newItem) {
                        // LeaveApproval does not override equals, so this compares object identity
                        // as well.
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(LeaveApproval item1, LeaveApproval item2) {
                        // Items match only when they are the same object, so rows from a new parse
                        // never match earlier rows.
                        return item1 == item2;
                    }
                });
            }

            void setOnLeaveApprovalClickListener(OnLeaveApprovalClickListener onLeaveApprovalClickListener) {
                this.onLeaveApprovalClickListener = onLeaveApprovalClickListener;
            }

            @Override
            public LeaveApprovalViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.activity_eleave_leave_approval_entry, viewGroup, false);
                // Row views share the adapter as listener; the clicked row is resolved from the
                // view's position at click time rather than stored per holder.
                view.setOnClickListener(this);
                return new LeaveApprovalViewHolder(view);
            }

            @Override
            public void onBindViewHolder(LeaveApprovalAdapter.LeaveApprovalViewHolder viewHolder, int position) {
                viewHolder.bindData(mSortedList.get(position));
            }

            @Override
            public void onClick(View v) {
                if (onLeaveApprovalClickListener != null) {
                    // Relies on the item view's direct parent being the RecyclerView.
                    RecyclerView rv = (RecyclerView) v.getParent();
                    int position = rv.getChildLayoutPosition(v);
                    // NO_POSITION means the view is no longer at a laid-out position, for example
                    // while it is being removed, so the click is ignored.
                    if (position != RecyclerView.NO_POSITION) {
                        onLeaveApprovalClickListener.onLeaveApprovalClick(mSortedList.get(position));
                    }
                }
            }

            interface OnLeaveApprovalClickListener {
                void onLeaveApprovalClick(LeaveApproval leaveApproval);
            }

            /**
             * Looks up each row's child views once when the row is inflated, so binding only sets
             * values.
             */
            static class LeaveApprovalViewHolder extends RecyclerView.ViewHolder {
                private final TextView textUsername;
                private final TextView textType;
                private final TextView textStatus;
                private final EntryFieldView entryDay;
                private final EntryFieldView entryFrom;
                private final EntryFieldView entryTo;
                private final EntryFieldView entryResume;
                private final EntryFieldView entryApply;

                LeaveApprovalViewHolder(View itemView) {
                    super(itemView);

                    textUsername = itemView.findViewById(R.id.leave_approval_user_name);
                    textType = itemView.findViewById(R.id.leave_approval_type);
                    textStatus = itemView.findViewById(R.id.leave_approval_status);

                    entryDay = itemView.findViewById(R.id.leave_approval_day);
                    entryFrom = itemView.findViewById(R.id.leave_approval_from);
                    entryTo = itemView.findViewById(R.id.leave_approval_to);
                    entryResume = itemView.findViewById(R.id.leave_approval_resume);
                    entryApply = itemView.findViewById(R.id.leave_approval_apply);
                }

                private void bindData(LeaveApproval leaveApproval) {
                    textUsername.setText(leaveApproval.getUserName());
                    textType.setText(leaveApproval.getType());
                    textStatus.setText(leaveApproval.getStatus());
                    // The status label's background is tinted with the status colour; SRC_ATOP
                    // keeps the drawable's shape and replaces only its colour.
                    textStatus.getBackground().setColorFilter(getColor(leaveApproval.getStatus()), PorterDuff.Mode.SRC_ATOP);

                    entryDay.setValue(leaveApproval.getDay());
                    entryFrom.setValue(leaveApproval.getFrom());
                    entryTo.setValue(leaveApproval.getTo());
                    entryResume.setValue(leaveApproval.getResume());
                    entryApply.setValue(leaveApproval.getApply());
                }

                @ColorInt
                private int getColor(String status) {
                    // Maps status text to a colour, e.g. "Cancel" gives the canceled colour;
                    // "Rejected" and any text not listed fall through to the rejected colour.
                    switch (status) {
                        case "In Progress":
                            return ContextCompat.getColor(itemView.getContext(), R.color.leave_history_status_in_progress);
                        case "Approved":
                            return ContextCompat.getColor(itemView.getContext(), R.color.leave_history_status_approved);
                        case "Pending":
                            return ContextCompat.getColor(itemView.getContext(), R.color.leave_history_status_pending);
                        case "Cancel":
                            return ContextCompat.getColor(itemView.getContext(), R.color.leave_history_status_canceled);
                        case "Rejected":
                        default:
                            return ContextCompat.getColor(itemView.getContext(), R.color.leave_history_status_rejected);
                    }
                }
            }
        }

        /**
         * One immutable row parsed from a record; index is the record's position in the response
         * and drives sorting, id holds the GROUP_EVENT_ID field used to open the details screen.
         */
        private static class LeaveApproval {
            private final int index;
            private final String userName;
            private final String day;
            private final String type;
            private final String from;
            private final String to;
            private final String resume;
            private final String status;
            private final String apply;
            private final String id;

            LeaveApproval(int index, String userName, String day, String type, String from, String to, String resume, String status, String apply, String id) {
                this.index = index;
                this.userName = userName;
                this.day = day;
                this.type = type;
                this.from = from;
                this.to = to;
                this.resume = resume;
                this.status = status;
                this.apply = apply;
                this.id = id;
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

            String getApply() {
                return apply;
            }

            String getId() {
                return id;
            }
        }

        /**
         * Field positions inside one record; fields 6, 9 and 10 are not read, and STATUS and APPLY
         * sit at 8 and 7.
         */
        private enum LeaveApprovalColumn {
            USER_NAME(0),
            DAY(1),
            TYPE(2),
            FROM(3),
            TO(4),
            RESUME(5),
            STATUS(8),
            APPLY(7),
            GROUP_EVENT_ID(11);

            final int column;

            LeaveApprovalColumn(int column) {
                this.column = column;
            }
        }
    }
}
