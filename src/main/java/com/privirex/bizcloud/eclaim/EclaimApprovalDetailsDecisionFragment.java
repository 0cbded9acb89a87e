/*
 * Shows one claim approval's details, its approver chain and a decision form, and sends the chosen
 * decision back to the server. Detail and approver data arrive as delimited strings through server
 * actions requested in onResume. onActionComplete caches each reply in savedDetails or
 * savedApprovers; onSaveInstanceState writes these to the bundle and onCreate reads them back, so
 * a recreated fragment repaints from the cache instead of refetching. Approver entries are parsed
 * into Approver objects and handed to ApproverAdapter, which keeps them in a SortedList ordered by
 * group level. The submit reply goes to the host activity through OnButtonSelectedListener.
 */
package com.privirex.bizcloud.eclaim;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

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

import java9.util.Comparators;

/**
 * A fragment that represents the approval decision section on a page
 */
public class EclaimApprovalDetailsDecisionFragment extends DetailFragment {

    /**
     * Bundle keys under which the raw server replies are kept across recreation.
     */
    private static final String SAVED_DETAILS = "com.privirex.bizcloud.eclaim.EclaimApprovalDetailsDecisionFragment.SAVED_DETAILS";
    private static final String SAVED_APPROVERS = "com.privirex.bizcloud.eclaim.EclaimApprovalDetailsDecisionFragment.SAVED_APPROVERS";
    /**
     * Intent extra keys the host activity supplies: the approval UUID is used by both the detail
     * request and the submit, the type UUID by the approver request.
     */
    public static final String INTENT_LEAVE_APPROVAL_UUID = "com.privirex.bizcloud.eclaim.EclaimApprovalDetailsDecisionFragment.INTENT_LEAVE_APPROVAL_UUID";
    public static final String INTENT_LEAVE_APPROVAL_TYPE_UUID = "com.privirex.bizcloud.eclaim.EclaimApprovalDetailsDecisionFragment.INTENT_LEAVE_APPROVAL_TYPE_UUID";

    /**
     * Orders approvers by group level compared as plain strings, so "10" sorts before "2".
     */
    private static final Comparator<EclaimApprovalDetailsDecisionFragment.Approver> ALPHABETICAL_COMPARATOR = Comparators.comparing(EclaimApprovalDetailsDecisionFragment.Approver::getGroupLevel);

    private OnButtonSelectedListener mListener;
    private EntryFieldView mEntryApprover;
    private EntryFieldView mEntryApplicant;
    private EntryFieldView mEntryClaimStatus;
    private EntryFieldView mEntryDateApply;
    private EntryFieldView mEntryAppliedFrom;
    private EditText mEditRejectReason;
    private FormSpinnerView mSpinnerDecision;
    /**
     * Raw server replies cached for reuse; an empty value means not yet loaded, which makes
     * onResume fetch.
     */
    private String savedDetails = "";
    private String savedApprovers = "";
    private ProgressBar mProgressBar;
    private EclaimApprovalDetailsDecisionFragment.ApproverAdapter mAdapter;
    /**
     * Implemented by the host activity, which receives the raw submit reply.
     */
    interface OnButtonSelectedListener {
        void onResponseReceived(String result);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Casting here makes a host without the listener fail at attach time with a clear message,
        // not later when a submit reply arrives.
        try {
            mListener = (OnButtonSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement " + OnButtonSelectedListener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Bundle.getString returns null for a missing key; TextUtils.isEmpty in onResume
            // treats null like an empty cache and refetches.
            savedDetails = savedInstanceState.getString(SAVED_DETAILS);
            savedApprovers = savedInstanceState.getString(SAVED_APPROVERS);
        }
        // Created once per fragment instance, so a re-created view reattaches the same adapter and
        // keeps its rows.
        mAdapter = new EclaimApprovalDetailsDecisionFragment.ApproverAdapter(ALPHABETICAL_COMPARATOR);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_eclaim_approval_decision, container, false);

        mProgressBar = (ProgressBar) view.findViewById(R.id.eclaim_approval_decision_progress);
        mEntryApprover = (EntryFieldView) view.findViewById(R.id.eclaim_approval_detail_approver);
        mEntryApplicant = (EntryFieldView) view.findViewById(R.id.eclaim_approval_detail_applicant);
        mEntryClaimStatus = (EntryFieldView) view.findViewById(R.id.eclaim_approval_detail_claim_status);
        mEntryDateApply = (EntryFieldView) view.findViewById(R.id.eclaim_approval_detail_date_apply);
        mEntryAppliedFrom = (EntryFieldView) view.findViewById(R.id.eclaim_approval_detail_applied_from);

        RecyclerView recyclerView = view.findViewById(android.R.id.list);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        mSpinnerDecision = (FormSpinnerView) view.findViewById(R.id.eclaim_approval_detail_decision);
        // Decision choices come from a string-array resource; getSelectedValue later supplies the
        // chosen one to the submit request.
        ArrayAdapter<CharSequence> spinnerAdapter = new ArrayAdapter<>(requireActivity(), R.layout.spinner_item_new,
                requireActivity().getResources().getStringArray(R.array.spinner_leave_approval_decision));
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerDecision.setAdapter(spinnerAdapter);

        mEditRejectReason = (EditText) view.findViewById(R.id.eclaim_approval_detail_reject_reason);

        Button buttonSubmit = (Button) view.findViewById(R.id.eclaim_approval_detail_submit);
        // Sends the approval UUID, the spinner value and the reject reason; an empty reason goes
        // as an empty string, and the reply returns through onActionComplete as
        // ECLAIM_CLAIM_APPROVAL_LIST_SUBMIT.
        buttonSubmit.setOnClickListener((viewSubmit) -> {
            mServerActionHelper.getAction(ServerActionHelper.ServerAction.ECLAIM_CLAIM_APPROVAL_LIST_SUBMIT,
                    requireActivity().getIntent().getStringExtra(INTENT_LEAVE_APPROVAL_UUID),
                    mSpinnerDecision.getSelectedValue(),
                    mEditRejectReason.getText().toString());
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume: a filled cache repaints the views directly, an empty one issues a
        // request whose reply arrives in onActionComplete. Both requests pass the literal
        // INPUT_KEY extra as their first argument.
        if (TextUtils.isEmpty(savedDetails)) {
            mServerActionHelper.getAction(ServerActionHelper.ServerAction.ECLAIM_CLAIM_APPROVAL_LIST_DETAIL,
                    requireActivity().getIntent().getStringExtra("com.privirex.bizcloud.DetailFragment.INPUT_KEY"),
                    requireActivity().getIntent().getStringExtra(INTENT_LEAVE_APPROVAL_UUID));
        } else {
            populateDetails(savedDetails);
        }

        // A successful but empty approver reply leaves savedApprovers empty, so the next resume
        // requests it again.
        if (TextUtils.isEmpty(savedApprovers)) {
            mServerActionHelper.getAction(ServerActionHelper.ServerAction.ECLAIM_CLAIM_APPROVAL_LIST_APPROVER,
                    requireActivity().getIntent().getStringExtra("com.privirex.bizcloud.DetailFragment.INPUT_KEY"),
                    requireActivity().getIntent().getStringExtra(INTENT_LEAVE_APPROVAL_TYPE_UUID));
        } else {
            populateApprovers(savedApprovers);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the raw strings are saved; views and adapter rows are rebuilt from them on the next
        // onResume.
        outState.putString(SAVED_DETAILS, savedDetails);
        outState.putString(SAVED_APPROVERS, savedApprovers);
    }

    @Override
    public String getTitle() {
        return "Decision";
    }

    @Override
    public void onActionComplete(ServerActionHelper.ServerAction serverAction, String result, boolean isSuccess) {
        // Handles replies to the three requests this fragment issues; any other action only
        // reaches the superclass call below.
        switch (serverAction) {
            case ECLAIM_CLAIM_APPROVAL_LIST_DETAIL:
                // Only a reply with the five fields is cached and shown.
                if (FormatHelper.splitInputString(result.replace("(^|^)", "")).length < 5) break;
                // The detail case checks the field count, not isSuccess. Caching only after that
                // check keeps any cached string long enough for populateDetails, which reads
                // indexes 0 to 4 unchecked.
                savedDetails = result;
                populateDetails(result);
                break;
            case ECLAIM_CLAIM_APPROVAL_LIST_APPROVER:
                if (!isSuccess) break;
                savedApprovers = result;
                populateApprovers(result);
                break;
            case ECLAIM_CLAIM_APPROVAL_LIST_SUBMIT:
                // Hides the progress bar and passes the raw reply to the host; nothing is cached
                // for a submit.
                mProgressBar.setVisibility(View.GONE);
                mListener.onResponseReceived(result);
                break;
            default:
                break;
        }
        // Reached after the switch for every action, handled or not.
        super.onActionComplete(serverAction, result, isSuccess);
    }

    private void populateDetails(String valueString){
        // The literal (^|^) sequence is removed before splitting, just as in the length check in
        // onActionComplete, so both see the same field count. A five-field reply fills approver,
        // applicant, claim status, apply date and applied-from in that order.
        String[] values = FormatHelper.splitInputString(valueString.replace("(^|^)", ""));

        mEntryApprover.setValue(values[0]);
        mEntryApplicant.setValue(values[1]);
        mEntryClaimStatus.setValue(values[2]);
        mEntryDateApply.setValue(values[3]);
        mEntryAppliedFrom.setValue(values[4]);
    }

    private void populateApprovers(String result) {
        // Each approver entry splits into group level, then name; a shorter entry is skipped.
        String[] approverStrings = FormatHelper.splitLevel2InputString(result);
        List<EclaimApprovalDetailsDecisionFragment.Approver> approvers = new ArrayList<>();
        for (String approverString : approverStrings) {
            String[] approverValues = FormatHelper.splitInputString(approverString);
            if (approverValues.length < 2) continue;
            approvers.add(new EclaimApprovalDetailsDecisionFragment.Approver(approverValues[0], approverValues[1]));
        }
        // Hands over the whole parsed list; a reply with no usable entries empties the list.
        mAdapter.replaceAll(approvers);
    }

    private static class ApproverAdapter extends RecyclerView.Adapter<EclaimApprovalDetailsDecisionFragment.ApproverAdapter.ApproverViewHolder> {

        /**
         * Holds the rows in comparator order; every change is reported to the RecyclerView through
         * the callback below.
         */
        private final SortedList<Approver> mSortedList;
        private final Comparator<Approver> mComparator;

        /**
         * The callback's compare uses the constructor argument directly; the field is assigned
         * only after the SortedList exists.
         */
        public ApproverAdapter(Comparator<Approver> mComparator) {
            this.mSortedList = new SortedList<>(Approver.class, new SortedList.Callback<Approver>() {
                @Override
                public int compare(Approver o1, Approver o2) {
                    return mComparator.compare(o1,o2);
                }

                @Override
                public void onChanged(int position, int count) {
                    notifyItemRangeInserted(position, count);
                }

                @Override
                public boolean areContentsTheSame(Approver oldItem, Approver newItem) {
                    return oldItem.equals(newItem);
                }

                @Override
                public boolean areItemsTheSame(Approver item1, Approver item2) {
                    // Identity comparison: two Approver objects with the same text are still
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
            this.mComparator = mComparator;
        }

        /**
         * Removes current rows missing from the new list, then adds the new list, inside one batch
         * so the RecyclerView gets merged notifications. Approver keeps Object's identity equals,
         * so contains finds no freshly parsed instance equal to an old one. As a result, every old
         * row is removed and every new one added.
         */
        public void replaceAll(List<EclaimApprovalDetailsDecisionFragment.Approver> approvers) {
            mSortedList.beginBatchedUpdates();
            // Walking backwards means each removal only shifts rows already visited, so get(i)
            // stays valid.
            for (int i = mSortedList.size() - 1; i >= 0; i--) {
                final EclaimApprovalDetailsDecisionFragment.Approver model = mSortedList.get(i);
                if (!approvers.contains(model)) {
                    mSortedList.remove(model);
                }
            }
            mSortedList.addAll(approvers);
            mSortedList.endBatchedUpdates();
        }

        public ApproverViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_eclaim_approval_approver_entry, parent, false);
            return new EclaimApprovalDetailsDecisionFragment.ApproverAdapter.ApproverViewHolder(view);
        }

        public void onBindViewHolder(EclaimApprovalDetailsDecisionFragment.ApproverAdapter.ApproverViewHolder holder, int position) {
            // Positions follow the sorted order, so row 0 holds the smallest group level string.
            holder.bindData(mSortedList.get(position));
        }

        public int getItemCount() {
            return mSortedList.size();
        }

        /**
         * Shows one approver row as a group level field and an approver name field.
         */
        private static class ApproverViewHolder extends RecyclerView.ViewHolder {
            private final EntryFieldView textGroupLevel;
            private final EntryFieldView textApprover;

            public ApproverViewHolder(View itemView) {
                super(itemView);
                textGroupLevel = itemView.findViewById(R.id.eclaim_approval_group_level);
                textApprover = itemView.findViewById(R.id.eclaim_approval_approver);
            }

            public void bindData(EclaimApprovalDetailsDecisionFragment.Approver approver) {
                textGroupLevel.setValue(approver.getGroupLevel());
                textApprover.setValue(approver.getApprover());
            }
        }
    }

    /**
     * Immutable pair parsed from one approver entry, group level first and approver name second;
     * it does not override equals or hashCode.
     */
    private static class Approver {
        private final String groupLevel;
        private final String approver;

        public Approver(String groupLevel, String approver) {
            this.groupLevel = groupLevel;
            this.approver = approver;
        }

        public String getGroupLevel() {
            return groupLevel;
        }

        public String getApprover() {
            return approver;
        }
    }
}
