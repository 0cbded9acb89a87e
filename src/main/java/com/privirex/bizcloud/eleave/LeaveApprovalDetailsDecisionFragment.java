package com.privirex.bizcloud.eleave;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.DetailFragment;
import com.privirex.bizcloud.helper.EntryFieldView;
import com.privirex.bizcloud.helper.FormSpinnerView;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class LeaveApprovalDetailsDecisionFragment extends DetailFragment {

    /** String key to save the leave approval details. */
    private static final String SAVED_DETAILS = "com.privirex.bizcloud.eleave.LeaveApprovalDetailsDecisionFragment.SAVED_DETAILS";
    /** String key to save the approval levels. */
    private static final String SAVED_APPROVAL_LEVELS = "com.privirex.bizcloud.eleave.LeaveApprovalDetailsDecisionFragment.SAVED_APPROVAL_LEVELS";

    /** Title of the fragment. */
    private static final String TITLE = "Decision";
    /**
     * Comparator used by the adapter so that the list is sorted alphabetically.
     */
    private static final Comparator<ApprovalLevel> ALPHABETICAL_COMPARATOR = (o1, o2) -> o1.getLevel().compareTo(o2.getLevel());

    /** ProgressBar to show when background tasks are working. */
    private ProgressBar mProgressBar;

    /** EntryFieldView to hold the name of the leave applicant. */
    private EntryFieldView mEntryName;
    /** EntryFieldView to hold the type of leave. */
    private EntryFieldView mEntryType;
    /** EntryFieldView to hold the leave from date. */
    private EntryFieldView mEntryDateFrom;
    /** EntryFieldView to hold the leave to date. */
    private EntryFieldView mEntryDateTo;
    /** EntryFieldView to hold the resume date of the leave applicant. */
    private EntryFieldView mEntryResume;
    /** EntryFieldView to hold the duration of the leave. */
    private EntryFieldView mEntryDays;
    /** EntryFieldView to hold the reason for the leave application. */
    private EntryFieldView mEntryLeaveReason;
    /** EntryFieldView to view the attachment of the leave. */
    private EntryFieldView mEntryAttachment;

    /** RecyclerView to display the approval levels for the leave application. */
    private RecyclerView mRecyclerApprovalLevels;
    /** Adapter used to populate the RecyclerView. */
    private ApprovalLevelAdapter mAdapter;

    /**
     * Spinner to display the choices for the decision on the leave application.
     */
    private FormSpinnerView mSpinnerDecision;
    /** URL to the attachment on the server. */
    private String attachmentURL;

    /**
     * Edit field where the reason for rejecting the application is entered when
     * rejecting the leave application.
     */
    private EditText mEditRejectReason;

    /** Container activity which receives the server response of the decision. */
    private OnButtonSelectedListener mListener;

    /** String to save the leave details. */
    private String savedDetails = "";
    /** String to save the leave approval levels. */
    private String savedApprovalLevels = "";


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // Casting at attach time makes a host activity without the listener fail immediately,
            // instead of later when a decision response arrives.
            mListener = (OnButtonSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context
                    + " must implement OnButtonSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both keys are always written in onSaveInstanceState, and the fields start as "", so a
        // restored value is never null here.
        if (savedInstanceState != null) {
            savedDetails = savedInstanceState.getString(SAVED_DETAILS);
            savedApprovalLevels = savedInstanceState.getString(SAVED_APPROVAL_LEVELS);
        }
        // The adapter is created here rather than in onCreateView, so its data survives the view
        // being destroyed and recreated.
        mAdapter = new ApprovalLevelAdapter(ALPHABETICAL_COMPARATOR);
        attachmentURL = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_eleave_leave_approval_decision,
                container, false);

        mProgressBar = view.findViewById(R.id.eleave_leave_approval_decision_progress);

        mEntryName = view.findViewById(R.id.eleave_leave_approval_detail_name);
        mEntryType = view.findViewById(R.id.eleave_leave_approval_detail_type);
        mEntryDateFrom = view.findViewById(R.id.eleave_leave_approval_detail_date_from);
        mEntryDateTo = view.findViewById(R.id.eleave_leave_approval_detail_date_to);
        mEntryResume = view.findViewById(R.id.eleave_leave_approval_detail_resume);
        mEntryDays = view.findViewById(R.id.eleave_leave_approval_detail_days);
        mEntryLeaveReason = view.findViewById(R.id.eleave_leave_approval_detail_leave_reason);

        mEntryAttachment = view.findViewById(R.id.eleave_leave_approval_detail_attachment);
        mEntryAttachment.setOnClickListener(view1 -> {
            // attachmentURL starts as "" in onCreate and stays empty until details are populated,
            // so a click before then, or on a leave with no attachment, does nothing.
            if (!attachmentURL.isEmpty()) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(attachmentURL));
                startActivity(intent);
            }
        });

        mRecyclerApprovalLevels = view.findViewById(android.R.id.list);

        mSpinnerDecision = view.findViewById(R.id.eleave_leave_approval_decision);
        ArrayAdapter<CharSequence> spinnerAdapter = new ArrayAdapter<CharSequence>(requireActivity(),
                R.layout.spinner_item_new,
                requireActivity().getResources().getStringArray(R.array.spinner_leave_approval_decision));
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerDecision.setAdapter(spinnerAdapter);
        mEditRejectReason = view.findViewById(R.id.eleave_leave_approval_reject_reason);
        Button mButtonDecision = view.findViewById(R.id.eleave_leave_approval_submit);
        mButtonDecision.setOnClickListener(v -> {
            mProgressBar.setVisibility(View.VISIBLE);
            // The decision is sent with the request key from the host activity's intent, the
            // selected spinner value and the reject reason text, which is sent even when empty.
            // The progress bar is hidden only when the ELEAVE_LEAVE_APPROVAL_DECISION response
            // arrives.
            mServerActionHelper.getAction(
                    ServerActionHelper.ServerAction.ELEAVE_LEAVE_APPROVAL_DECISION,
                    requireActivity().getIntent().getStringExtra("com.privirex.bizcloud.DetailFragment.INPUT_KEY"),
                    mSpinnerDecision.getSelectedValue(),
                    mEditRejectReason.getText().toString()
            );
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // An empty savedDetails means no detail response has been kept yet, so the detail fetch
        // starts again. Otherwise the details are rebuilt from the saved string, and the history
        // is rebuilt from its saved string or fetched again if it had not arrived yet.
        if (TextUtils.isEmpty(savedDetails)) {
            mServerActionHelper.getAction(
                    ServerActionHelper.ServerAction.ELEAVE_LEAVE_APPROVAL_DETAIL,
                    requireActivity().getIntent().getStringExtra("com.privirex.bizcloud.DetailFragment.INPUT_KEY")
            );
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            populateDetails(savedDetails);
            if (TextUtils.isEmpty(savedApprovalLevels)) {
                mServerActionHelper.getAction(
                        ServerActionHelper.ServerAction.ELEAVE_LEAVE_HISTORY_APPROVAL,
                        requireActivity().getIntent().getStringExtra("com.privirex.bizcloud.DetailFragment.INPUT_KEY"));
                mProgressBar.setVisibility(View.VISIBLE);
            } else {
                populateApprovalLevels(savedApprovalLevels);
            }
        }
        // The adapter outlives the view because it is created in onCreate. Attaching it here when
        // missing binds it to the RecyclerView of the current view.
        if (mRecyclerApprovalLevels.getAdapter() != mAdapter) {
            mRecyclerApprovalLevels.setAdapter(mAdapter);
        }
        if (mRecyclerApprovalLevels.getLayoutManager() == null) {
            mRecyclerApprovalLevels.setLayoutManager(new LinearLayoutManager(getContext()));
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the raw server strings are saved, and the views are rebuilt from them in onResume.
        outState.putString(SAVED_DETAILS, savedDetails);
        outState.putString(SAVED_APPROVAL_LEVELS, savedApprovalLevels);
    }

    @Override
    public String getTitle() {
        return TITLE;
    }


    @Override
    public void onActionComplete(ServerActionHelper.ServerAction serverAction, String result, boolean isSuccess) {
        switch (serverAction) {
            case ELEAVE_LEAVE_APPROVAL_DETAIL:
                // No such application ("") or error text: nothing is saved or shown.
                if (FormatHelper.splitInputString(result.replace("(^|^)", "")).length < 20) {
                    mProgressBar.setVisibility(View.GONE);
                    break;
                }
                // The raw result is kept before populating so that a restore after this point
                // skips the network fetch. The approval history is only requested once the details
                // have arrived, and the progress bar stays visible until that second response.
                savedDetails = result;
                populateDetails(result);
                mServerActionHelper.getAction(
                        ServerActionHelper.ServerAction.ELEAVE_LEAVE_HISTORY_APPROVAL,
                        requireActivity().getIntent().getStringExtra("com.privirex.bizcloud.DetailFragment.INPUT_KEY"));
                break;
            case ELEAVE_LEAVE_HISTORY_APPROVAL:
                savedApprovalLevels = result;
                populateApprovalLevels(result);
                break;
            case ELEAVE_LEAVE_APPROVAL_DECISION:
                mProgressBar.setVisibility(View.GONE);
                // The raw server response is passed to the host activity unchanged.
                mListener.onResponseReceived(result);
                break;
        }
    }


    /**
     * Utility method to set the values of the views based on the data
     * given from the server. The string will be split then parsed.
     *
     * @param valueString The string which has been returned from the server. It
     *                    contains the values of interest for the views.
     */
    private void populateDetails(String valueString) {
        // The marker is stripped before splitting. The result must have at least 20 fields
        // (indices 0 to 19), or an ArrayIndexOutOfBoundsException is thrown. Fields are not shown
        // in index order: index 1 (days) appears after index 5 (resume), and indices 6 to 17 are
        // not used here.
        String[] values = FormatHelper.splitInputString(valueString.replace("(^|^)", ""));
        mEntryName.setValue(values[0]);
        mEntryType.setValue(values[2]);
        mEntryDateFrom.setValue(values[3]);
        mEntryDateTo.setValue(values[4]);
        mEntryResume.setValue(values[5]);
        mEntryDays.setValue(values[1]);
        mEntryLeaveReason.setValue(values[18]);
        attachmentURL = values[19];
        // An empty URL leaves the entry blank instead of showing the view-attachment label.
        mEntryAttachment.setValue(!attachmentURL.isEmpty() ? getString(R.string.view_attachment) : "");
    }

    /**
     * Utility method to set the values of the views based on the data
     * given from the server. The string will be split once for each view
     * to be populated, then split again depending on the information.
     *
     * @param result The string which has been returned from the server. It
     *               contains the values of interest for the views.
     */
    private void populateApprovalLevels(String result) {
        String[] valueStrings = FormatHelper.splitLevel2InputString(result);
        List<ApprovalLevel> approvals = new ArrayList<>();
        for (String valueString : valueStrings) {
            String[] values = FormatHelper.splitInputString(valueString);
            // Each level entry splits into level then username; a shorter entry is skipped.
            if (values.length < 2) continue;
            approvals.add(new ApprovalLevel(values[0], values[1]));
        }
        mAdapter.replaceAll(approvals);
        // This is the only place the progress bar is hidden after loading. It covers both the
        // fetch chain in onActionComplete and a restore from saved state.
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Container Activity must implement this interface so that this
     * Fragment can communicate with it.
     */
    interface OnButtonSelectedListener {

        void onResponseReceived(String serverResponse);
    }

    /**
     * Class to hold data of objects in the list.
     */
    static class ApprovalLevel {

        /**
         * String to keep track of the position of the approver in the leave approval
         * process. Its value represents the level of the approval.
         */
        private final String level;
        /**
         * String which gives the username of the employee who can give approval
         * at the corresponding {@link #level}.
         */
        private final String username;

        /**
         * Convenience constructor.
         *
         * @param level    Level at which this approver gives approval.
         * @param username Username of the approver at this level.
         */
        public ApprovalLevel(String level, String username) {
            this.level = level;
            this.username = username;
        }

        /**
         * Returns the level of approval represented by this object.
         *
         * @return A string giving the approval level.
         */
        public String getLevel() {
            return level;
        }

        /**
         * Returns the username of the approver at this level.
         *
         * @return A string giving the username of the approver.
         */
        public String getUsername() {
            return username;
        }
    }

    /**
     * A {@link RecyclerView.Adapter} class which holds the data of the
     * list of approval levels. It also contains the {@link RecyclerView.ViewHolder}
     * which populates the views of the list.
     */
    static class ApprovalLevelAdapter extends RecyclerView.Adapter<ApprovalLevelAdapter.ApprovalLevelViewHolder> {

        /** The data which this adapter will manage. */
        private final SortedList<ApprovalLevel> mSortedList;
        /** The comparator which is used with the {@link #mSortedList} to sort it. */
        private final Comparator<ApprovalLevel> mComparator;

        /**
         * Convenience constructor.
         *
         * @param comparator Comparator used to keep the data sorted.
         */
        public ApprovalLevelAdapter(Comparator<ApprovalLevel> comparator) {
            super();
            // The callback reads mComparator only when SortedList compares items, so assigning the
            // field after this constructor call works as long as nothing is added before the
            // assignment below.
            mSortedList = new SortedList<>(ApprovalLevel.class, new SortedList.Callback<ApprovalLevel>() {
                @Override
                public int compare(ApprovalLevel o1, ApprovalLevel o2) {
                    return mComparator.compare(o1, o2);
                }

                @Override
                public void onChanged(int position, int count) {
                    notifyItemRangeInserted(position, count);
                }

                @Override
                public boolean areContentsTheSame(ApprovalLevel oldItem, ApprovalLevel newItem) {
                    return oldItem.equals(newItem);
                }

                @Override
                public boolean areItemsTheSame(ApprovalLevel item1, ApprovalLevel item2) {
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
            mComparator = comparator;
        }

        /**
         * Method used to update the data of the adapter. All of the current
         * items in the adapter will be replaced with those in {@code approvalLevels}.
         *
         * @param approvalLevels The new data to replace the current items.
         */
        public void replaceAll(List<ApprovalLevel> approvalLevels) {
            mSortedList.beginBatchedUpdates();
            // Iterates from the end so that removing an item does not shift the indices still to
            // be visited. The batch groups the removals and additions into fewer adapter
            // notifications.
            for (int i = mSortedList.size() - 1; i >= 0; i--) {
                final ApprovalLevel approvalLevel = mSortedList.get(i);
                // ApprovalLevel does not override equals, so this check and areContentsTheSame
                // compare identity. Each call gets freshly built objects, so every old row is
                // removed and every new one is added.
                if (!approvalLevels.contains(approvalLevel)) {
                    mSortedList.remove(approvalLevel);
                }
            }
            mSortedList.addAll(approvalLevels);
            mSortedList.endBatchedUpdates();
        }

        @NonNull
        @Override
        public ApprovalLevelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_eleave_leave_history_detail_approval, parent, false);
            return new ApprovalLevelViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ApprovalLevelViewHolder holder, int position) {
            holder.bindData(mSortedList.get(position));
        }

        @Override
        public int getItemCount() {
            return mSortedList.size();
        }

        /**
         * Class which is used by the {@link RecyclerView.Adapter} to inflate
         * the views of each item in the list.
         */
        static class ApprovalLevelViewHolder extends RecyclerView.ViewHolder {

            /**
             * EntryFieldView to hold the level of the approval.
             */
            private final EntryFieldView entryLevel;
            /**
             * EntryFieldView to hold the username of the approver.
             */
            private final EntryFieldView entryUsername;

            /**
             * Convenience constructor.
             *
             * @param itemView Root object of the inflated layout for this object.
             */
            public ApprovalLevelViewHolder(View itemView) {
                super(itemView);
                entryLevel = itemView.findViewById(R.id.leave_history_detail_approval_level);
                entryUsername = itemView.findViewById(R.id.leave_history_detail_approval_username);
            }

            /**
             * Populate the views of this object with the data from an {@link ApprovalLevel}.
             *
             * @param approvalLevel The object containing the data to populate the views with.
             */
            public void bindData(ApprovalLevel approvalLevel) {
                entryLevel.setValue(approvalLevel.getLevel());
                entryUsername.setValue(approvalLevel.getUsername());
            }
        }
    }

}
