/*
 * Lists pending leave claims for approval. The activity hosts a fragment that receives the
 * server's leave-claim response string, splits it into records and fields on a background thread,
 * and builds immutable LeaveClaim objects from them. It then hands those claims to a
 * SortedList-backed adapter on the UI thread. Rows keep the order in which records arrive, because
 * each claim's parse position is its sort key. Tapping a row opens the details screen keyed by the
 * claim's group event ID, and the list reloads on every resume.
 */
package com.privirex.bizcloud.eleave;

import android.content.Intent;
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

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java9.util.Comparators;

public class LeaveClaimApprovalActivity extends ListActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The server action is assigned before super.onCreate, so the base class already has it
        // during its own creation; the same value is then passed to the fragment as an argument.
        mTableServerAction = ServerActionHelper.ServerAction.ELEAVE_LEAVE_CLAIM;
        super.onCreate(savedInstanceState);
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change or process restore, the fragment manager recreates the
        // fragment under this tag, so it is looked up first and a new one is built only when none
        // exists.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if( mRecyclerFragment == null )
        {
            mRecyclerFragment = new LeaveClaimApprovalFragment();
        }
        final Bundle arguments = new Bundle();
        arguments.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(arguments);
        // Only the first creation adds the fragment; on recreation the restored one is already in
        // the container, and adding it again would put a second copy there.
        if( savedInstanceState == null )
        {
            fragmentManager.beginTransaction()
                           .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                           .commit();
        }
    }

    public static class LeaveClaimApprovalFragment extends RecyclerFragment
    {
        /**
         * Sorts by each claim's position in the server response, so a response with records A, B,
         * C gets indices 0, 1, 2 and is shown in that order.
         */
        private static final Comparator<LeaveClaim> INDEX_COMPARATOR = Comparators.comparing(LeaveClaim::getIndex);
        private LeaveClaimAdapter mAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // The adapter is created once per fragment instance and outlives view recreation,
            // which is why onResume only reattaches it instead of building a new one.
            mAdapter = new LeaveClaimAdapter(INDEX_COMPARATOR);
            mAdapter.setOnLeaveClaimClickListener(leaveClaim -> {
                final Intent intent = new Intent(getContext(), LeaveClaimApprovalDetailsActivity.class);
                // The details screen receives only the group event ID, not the parsed claim, so it
                // has to load its own data from that key.
                intent.putExtra("com.privirex.bizcloud.DetailFragment.INPUT_KEY", leaveClaim.getGroupEventID());
                startActivity(intent);
                requireActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            });
        }

        @Override
        public void onResume()
        {
            // Reloaded on every resume, so a decision made in the details screen shows on return.
            refreshList = true;
            super.onResume();
            // The adapter keeps its data across resumes; a view that already has it and its layout
            // manager keeps its scroll position.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        // Parses the server response on a background daemon thread and hands the result to the adapter on the UI thread.
        @Override
        protected void executeTask(String data)
        {
            // A new single-thread executor is built for each response; its daemon thread cannot
            // keep the process alive if parsing is still running when the app exits.
            final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
                final Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                return thread;
            });
            // bindData uses the shared DATE_DISPLAY_2 on the main thread, so the worker parses
            // with its own copy.
            final DateFormat displayFormat = (DateFormat) FormatHelper.DATE_DISPLAY_2.clone();
            executor.execute(() -> {
                // The activity is read once on the worker; if the fragment is already detached
                // there is nowhere to post results, so parsing is skipped entirely.
                final FragmentActivity activity = getActivity();
                if( activity == null )
                {
                    return;
                }
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
                final List<LeaveClaim> leaveClaims = new ArrayList<>();
                // Counts records in the order they are split, giving each claim its sort key.
                int index = 0;
                // splitLevel2InputString breaks the response into records, and splitInputString
                // then breaks each record into its fields.
                final String[] leaveClaimApprovalArray = FormatHelper.splitLevel2InputString(data);
                for( final String leaveClaimApprovalString : leaveClaimApprovalArray )
                {
                    final String[] valueArray = FormatHelper.splitInputString(leaveClaimApprovalString);
                    // Fields are picked by the ordinal of LeaveClaimApprovalColumn, so
                    // CREATED_DATE (ordinal 6) reads valueArray[6]; a record with fewer than 15
                    // fields throws ArrayIndexOutOfBoundsException on the worker thread.
                    final Date dateCreated = FormatHelper.convertStringToDate(valueArray[LeaveClaimApprovalColumn.CREATED_DATE.ordinal()], displayFormat);
                    final LeaveClaim leaveClaim = new LeaveClaim(
                            index,
                            valueArray[LeaveClaimApprovalColumn.USER_CODE.ordinal()],
                            valueArray[LeaveClaimApprovalColumn.LEAVE_TYPE.ordinal()],
                            valueArray[LeaveClaimApprovalColumn.FROM_DATE.ordinal()],
                            valueArray[LeaveClaimApprovalColumn.TO_DATE.ordinal()],
                            valueArray[LeaveClaimApprovalColumn.LEAVE_RESUME_DATE.ordinal()],
                            valueArray[LeaveClaimApprovalColumn.LEAVE_STATUS.ordinal()],
                            dateCreated,
                            valueArray[LeaveClaimApprovalColumn.DAY_COUNT.ordinal()],
                            valueArray[LeaveClaimApprovalColumn.GROUP_EVENT_ID.ordinal()],
                            valueArray[LeaveClaimApprovalColumn.RELIEF_PERSON.ordinal()],
                            valueArray[LeaveClaimApprovalColumn.EMERGENCY_CONTACT.ordinal()],
                            valueArray[LeaveClaimApprovalColumn.LEAVE_TYPE_ID.ordinal()],
                            valueArray[LeaveClaimApprovalColumn.ADMIN_ID.ordinal()],
                            valueArray[LeaveClaimApprovalColumn.LEAVE_ATTACHMENT.ordinal()],
                            valueArray[LeaveClaimApprovalColumn.EVENTS_ID.ordinal()]
                    );
                    leaveClaims.add(leaveClaim);
                    index++;
                }
                // Checked again because the fragment may have been detached while the loop ran.
                if( getActivity() != null )
                {
                    activity.runOnUiThread(() -> {
                        // replaceAll swaps the whole list in one batch, and the SortedList
                        // callbacks turn the difference into RecyclerView notifications.
                        mAdapter.replaceAll(leaveClaims);
                        mProgressBar.setVisibility(View.GONE);
                    });
                }
            });
            // shutdown lets the already queued parse run to completion and then ends the worker
            // thread; no further tasks are accepted.
            executor.shutdown();
        }

        /**
         * Constant order is the field order within one record; reordering, inserting or removing a
         * constant changes which field every later column reads.
         */
        private enum LeaveClaimApprovalColumn
        {
            USER_CODE,
            LEAVE_TYPE,
            FROM_DATE,
            TO_DATE,
            LEAVE_RESUME_DATE,
            LEAVE_STATUS,
            CREATED_DATE,
            DAY_COUNT,
            GROUP_EVENT_ID,
            RELIEF_PERSON,
            EMERGENCY_CONTACT,
            LEAVE_TYPE_ID,
            ADMIN_ID,
            LEAVE_ATTACHMENT,
            EVENTS_ID
        }

        /**
         * Wraps the claims in a SortedList whose callback forwards each structural change to the
         * RecyclerView, and serves as the click listener for every row it creates.
         */
        private static class LeaveClaimAdapter extends SortedListAdapter<LeaveClaimAdapter.LeaveClaimViewHolder, LeaveClaim> implements View.OnClickListener
        {
            private OnLeaveClaimClickListener onLeaveClaimClickListener;

            public LeaveClaimAdapter(final Comparator<LeaveClaim> comparator)
            {
                super();
                // Ordering comes entirely from the comparator passed in, so the adapter itself
                // fixes no order.
                mSortedList = new SortedList<>(LeaveClaim.class, new SortedList.Callback<LeaveClaim>() {
                    @Override
                    public int compare(LeaveClaim o1, LeaveClaim o2)
                    {
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count)
                    {
                        LeaveClaimAdapter.this.notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(LeaveClaim oldItem, LeaveClaim newItem)
                    {
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(LeaveClaim item1, LeaveClaim item2)
                    {
                        // Items count as the same only when they are the same object; each parse
                        // creates new LeaveClaim objects, so after replaceAll every old row is
                        // treated as removed and every new one as inserted.
                        return item1 == item2;
                    }

                    @Override
                    public void onInserted(int position, int count)
                    {
                        LeaveClaimAdapter.this.notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public void onRemoved(int position, int count)
                    {
                        LeaveClaimAdapter.this.notifyItemRangeRemoved(position, count);
                    }

                    @Override
                    public void onMoved(int fromPosition, int toPosition)
                    {
                        LeaveClaimAdapter.this.notifyItemMoved(fromPosition, toPosition);
                    }
                });
            }

            public void setOnLeaveClaimClickListener(final OnLeaveClaimClickListener onLeaveClaimClickListener)
            {
                this.onLeaveClaimClickListener = onLeaveClaimClickListener;
            }

            @Override
            public LeaveClaimViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_eleave_leave_claim_entry, parent, false);
                // One listener instance serves all rows; onClick works out which claim was tapped
                // from the view's position in the list.
                view.setOnClickListener(this);
                return new LeaveClaimViewHolder(view);
            }

            @Override
            public void onBindViewHolder(LeaveClaimViewHolder holder, int position)
            {
                holder.bindData(mSortedList.get(position));
            }

            @Override
            public void onClick(View v)
            {
                if( onLeaveClaimClickListener != null )
                {
                    // The row view is a direct child of the RecyclerView, so its parent is the
                    // list itself.
                    final RecyclerView recyclerView = (RecyclerView) v.getParent();
                    int position = recyclerView.getChildLayoutPosition(v);
                    // NO_POSITION is returned for a view that is not laid out at a position, for
                    // example while it is being removed, and such clicks are ignored.
                    if( position != RecyclerView.NO_POSITION )
                    {
                        onLeaveClaimClickListener.onLeaveClaimClick(mSortedList.get(position));
                    }
                }
            }

            /**
             * Looks up the row's subviews once at creation, so binding a recycled row only sets
             * values.
             */
            static class LeaveClaimViewHolder extends RecyclerView.ViewHolder
            {
                private final TextView textUsername;
                private final TextView textStatus;
                private final TextView textLeaveType;
                private final EntryFieldView entryDayCount;
                private final EntryFieldView entryFromDate;
                private final EntryFieldView entryToDate;
                private final EntryFieldView entryApplyDate;

                public LeaveClaimViewHolder(View itemView)
                {
                    super(itemView);
                    textUsername = itemView.findViewById(R.id.leave_claim_approval_username);
                    textStatus = itemView.findViewById(R.id.leave_claim_approval_status);
                    textLeaveType = itemView.findViewById(R.id.leave_claim_approval_leave_type);
                    entryDayCount = itemView.findViewById(R.id.leave_claim_approval_day_count);
                    entryFromDate = itemView.findViewById(R.id.leave_claim_approval_from_date);
                    entryToDate = itemView.findViewById(R.id.leave_claim_approval_to_date);
                    entryApplyDate = itemView.findViewById(R.id.leave_claim_approval_apply);
                }

                private void bindData(final LeaveClaim leaveClaim)
                {
                    textUsername.setText(leaveClaim.getUserCode());
                    textStatus.setText(leaveClaim.getLeaveStatus());
                    textLeaveType.setText(leaveClaim.getLeaveType());
                    entryDayCount.setValue(leaveClaim.getDayCount());
                    entryFromDate.setValue(leaveClaim.getFromDate());
                    entryToDate.setValue(leaveClaim.getToDate());
                    // Runs on the main thread, which is why the worker parses dates with a cloned
                    // format rather than this shared one.
                    entryApplyDate.setValue(FormatHelper.DATE_DISPLAY_2.format(leaveClaim.getCreatedDate()));
                }
            }

            /**
             * Receives the claim under a tapped row.
             */
            interface OnLeaveClaimClickListener
            {
                void onLeaveClaimClick(LeaveClaim leaveClaim);
            }
        }

        /**
         * Immutable record of one parsed response row; index is its sort key and groupEventID is
         * the key passed to the details screen.
         */
        private static class LeaveClaim
        {
            private final int index;
            private final String userCode;
            private final String leaveType;
            private final String fromDate;
            private final String toDate;
            private final String leaveResumeDate;
            private final String leaveStatus;
            private final Date createdDate;
            private final String dayCount;
            private final String groupEventID;
            private final String reliefPerson;
            private final String emergencyContact;
            private final String leaveTypeID;
            private final String adminID;
            private final String leaveAttachment;
            private final String eventsID;

            public LeaveClaim(int index, String userCode, String leaveType, String fromDate, String toDate, String leaveResumeDate, String leaveStatus, Date createdDate, String dayCount, String groupEventID, String reliefPerson, String emergencyContact, String leaveTypeID, String adminID, String leaveAttachment, String eventsID)
            {
                this.index = index;
                this.userCode = userCode;
                this.leaveType = leaveType;
                this.fromDate = fromDate;
                this.toDate = toDate;
                this.leaveResumeDate = leaveResumeDate;
                this.leaveStatus = leaveStatus;
                this.createdDate = createdDate;
                this.dayCount = dayCount;
                this.groupEventID = groupEventID;
                this.reliefPerson = reliefPerson;
                this.emergencyContact = emergencyContact;
                this.leaveTypeID = leaveTypeID;
                this.adminID = adminID;
                this.leaveAttachment = leaveAttachment;
                this.eventsID = eventsID;
            }

            public int getIndex()
            {
                return index;
            }

            public String getUserCode()
            {
                return userCode;
            }

            public String getLeaveType()
            {
                return leaveType;
            }

            public String getFromDate()
            {
                return fromDate;
            }

            public String getToDate()
            {
                return toDate;
            }

            public String getLeaveResumeDate()
            {
                return leaveResumeDate;
            }

            public String getLeaveStatus()
            {
                return leaveStatus;
            }

            public Date getCreatedDate()
            {
                return createdDate;
            }

            public String getDayCount()
            {
                return dayCount;
            }

            public String getGroupEventID()
            {
                return groupEventID;
            }

            public String getReliefPerson()
            {
                return reliefPerson;
            }

            public String getEmergencyContact()
            {
                return emergencyContact;
            }

            public String getLeaveTypeID()
            {
                return leaveTypeID;
            }

            public String getAdminID()
            {
                return adminID;
            }

            public String getLeaveAttachment()
            {
                return leaveAttachment;
            }

            public String getEventsID()
            {
                return eventsID;
            }
        }
    }
}
