/*
 * Shows the individual claim lines of a claim under approval as a sorted list. Each time the
 * screen resumes it asks the server helper for the list, passing two string extras from the host
 * activity's intent. When the result arrives, a one-off background thread splits the delimited
 * string into rows and fields and builds claim objects. It then hands them to the adapter on the
 * UI thread, which keeps them ordered by claim type in a SortedList. The progress bar is visible
 * from the start of parsing until the new list is applied.
 */
package com.privirex.bizcloud.eclaim;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.DetailFragment;
import com.privirex.bizcloud.helper.EntryFieldView;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java9.util.Comparators;

/**
 * Expects the detail host to call onActionComplete with the result of the request made in
 * onResume.
 */
public class EclaimApprovalDetailsIndividualClaimsFragment extends DetailFragment {
    /**
     * Sorts by the natural String order of the claim type, so rows with the same type keep no
     * defined order among themselves.
     */
    private static final Comparator<IndividualClaim> ALPHABETICAL_COMPARATOR = Comparators.comparing(IndividualClaim::getClaimType);

    private IndividualClaimAdapter mAdapter;
    private ProgressBar mProgressBar;
    private RecyclerView mRecyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is built here rather than in onCreateView, so it and its list outlive view
        // recreation and can be reattached to a new RecyclerView.
        mAdapter = new IndividualClaimAdapter(ALPHABETICAL_COMPARATOR);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_eclaim_approval_individual_claims, container, false);
        mProgressBar = view.findViewById(R.id.eclaim_approval_individual_claim_progress);
        mRecyclerView = view.findViewById(android.R.id.list);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both checks keep repeated resumes from resetting the adapter or layout manager, which
        // would throw away scroll position and item animations.
        if (mRecyclerView.getAdapter() != mAdapter) {
            mRecyclerView.setAdapter(mAdapter);
        }
        if (mRecyclerView.getLayoutManager() == null) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        }
        // The request runs on every resume, so returning to the screen always refetches and the
        // list is replaced with fresh rows.
        mServerActionHelper.getAction(
                ServerActionHelper.ServerAction.ECLAIM_CLAIM_APPROVAL_LIST_INDIVIDUAL,
                requireActivity().getIntent().getStringExtra("com.privirex.bizcloud.DetailFragment.INPUT_KEY"),
                requireActivity().getIntent().getStringExtra("com.privirex.bizcloud.eclaim.EclaimApprovalDetailsDecisionFragment.INTENT_LEAVE_APPROVAL_UUID")
        );
    }

    @Override
    public String getTitle() {
        return "Claim Details";
    }

    @Override
    public void onActionComplete(ServerActionHelper.ServerAction serverAction, String result, boolean isSuccess) {
        // Only the individual-list action is handled here; every action, this one included, still
        // falls through to the base class afterwards.
        switch (serverAction) {
            case ECLAIM_CLAIM_APPROVAL_LIST_INDIVIDUAL:
                populateIndividualClaims(result);
                break;
        }

        super.onActionComplete(serverAction, result, isSuccess);
    }

    /**
     * Populates the individual claims list.
     */
    private void populateIndividualClaims(String valueString) {
        // A new single daemon thread is made on each call, so a pending parse cannot keep the
        // process alive. Overlapping results are parsed on separate threads and applied in
        // whatever order they finish.
        final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        });
        executor.execute(() -> {
            // The fragment may have been detached by the time the task runs; with no activity
            // there is no UI thread to post to, so the result is dropped.
            final Activity hostActivity = getActivity();
            if (hostActivity == null) {
                return;
            }
            hostActivity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

            // decoding the claim entries...
            String[] claimStrings = FormatHelper.splitLevel2InputString(valueString);
            List<IndividualClaim> individualClaims = new ArrayList<>();
            for (String claimString : claimStrings) {
                // Fields are read by the ordinal of IndividualClaimsColumn, so the enum order must
                // match the field order in the server string. For example, CLAIM_TYPE has ordinal
                // 3 and reads the fourth field. A row with fewer than twelve fields throws
                // ArrayIndexOutOfBoundsException on this worker thread.
                String[] claimValues = FormatHelper.splitInputString(claimString);

                IndividualClaim claim;
                claim = new IndividualClaim(
                        claimValues[IndividualClaimsColumn.DATE_FROM.ordinal()],
                        claimValues[IndividualClaimsColumn.DATE_TO.ordinal()],
                        claimValues[IndividualClaimsColumn.LEAVE_TYPE.ordinal()],
                        claimValues[IndividualClaimsColumn.CLAIM_TYPE.ordinal()],
                        claimValues[IndividualClaimsColumn.REMARK.ordinal()],
                        claimValues[IndividualClaimsColumn.FILENAME_ATTACHMENT_1.ordinal()],
                        claimValues[IndividualClaimsColumn.FILENAME_ATTACHMENT_2.ordinal()],
                        claimValues[IndividualClaimsColumn.FILENAME_ATTACHMENT_3.ordinal()],
                        claimValues[IndividualClaimsColumn.QUANTITY.ordinal()],
                        claimValues[IndividualClaimsColumn.CLAIM_AMOUNT.ordinal()],
                        claimValues[IndividualClaimsColumn.CLAIM_TAX.ordinal()],
                        claimValues[IndividualClaimsColumn.CLAIM_NET.ordinal()]);
                individualClaims.add(claim);
            }

            // Checked again because parsing takes time and the fragment can detach while it runs.
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            // SortedList and adapter notifications must run on the UI thread, so the replace and
            // the progress bar hiding are posted together.
            activity.runOnUiThread(() -> {
                mAdapter.replaceAll(individualClaims);
                mProgressBar.setVisibility(View.GONE);
            });
        });
        // shutdown only stops new tasks; the task already queued still runs, and the thread ends
        // once it is done.
        executor.shutdown();
    }

    /**
     * Drives the RecyclerView from a SortedList whose callback turns inserts, removals and moves
     * into the matching adapter notifications.
     */
    private static class IndividualClaimAdapter extends RecyclerView.Adapter<IndividualClaimAdapter.IndividualClaimViewHolder> {
        private final SortedList<IndividualClaim> mSortedList;
        private final Comparator<IndividualClaim> mComparator;

        public IndividualClaimAdapter(Comparator<IndividualClaim> comparator) {
            mSortedList = new SortedList<>(IndividualClaim.class, new SortedList.Callback<IndividualClaim>() {
                @Override
                public int compare(IndividualClaim o1, IndividualClaim o2) {
                    // The comparator is read through the outer instance at compare time, because
                    // mComparator is assigned only after the SortedList is built. Nothing is
                    // compared before the constructor finishes, since the list starts empty.
                    return IndividualClaimAdapter.this.mComparator.compare(o1, o2);
                }

                @Override
                public void onChanged(int position, int count) {
                    notifyItemRangeInserted(position, count);
                }

                @Override
                public boolean areContentsTheSame(IndividualClaim oldItem, IndividualClaim newItem) {
                    return oldItem.equals(newItem);
                }

                @Override
                public boolean areItemsTheSame(IndividualClaim item1, IndividualClaim item2) {
                    // IndividualClaim does not override equals, so this identity check and the
                    // equals check above both compare references.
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
         * Removes rows absent from the new list and then adds the new ones, inside one batch so
         * notifications are merged. Because contains uses reference equality, every freshly parsed
         * claim counts as new. Each replace therefore removes all old rows and inserts all new
         * ones.
         */
        public void replaceAll(List<IndividualClaim> individualClaims) {
            mSortedList.beginBatchedUpdates();
            // Walking backwards keeps the indexes not yet visited valid while items are removed.
            for (int i = mSortedList.size() - 1; i >= 0; i--) {
                final IndividualClaim individualClaim = mSortedList.get(i);
                if (!individualClaims.contains(individualClaim)) {
                    mSortedList.remove(individualClaim);
                }
            }
            mSortedList.addAll(individualClaims);
            // Ending the batch is what sends the merged notifications to the adapter; without it
            // no updates would be dispatched.
            mSortedList.endBatchedUpdates();
        }

        @NonNull
        @Override
        public IndividualClaimViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_eclaim_approval_individual_claims_entry, parent, false);
            return new IndividualClaimViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull IndividualClaimViewHolder holder, int position) {
            // The position maps into the sorted order, not the order the server sent.
            holder.bindData(mSortedList.get(position));
        }

        @Override
        public int getItemCount() {
            return mSortedList.size();
        }

        /**
         * Caches the row's child views once, so binding a recycled row does no repeated view
         * lookups.
         */
        private static class IndividualClaimViewHolder extends RecyclerView.ViewHolder {
            private final TextView textClaimType;
            private final TextView textDescription;
            private final EntryFieldView entryDateFrom;
            private final EntryFieldView entryDateTo;
            private final EntryFieldView entryLeaveType;
            private final EntryFieldView entryAttachment;
            private final EntryFieldView entryQuantity;
            private final EntryFieldView entryAmount;
            private final EntryFieldView entryTax;
            private final EntryFieldView entryTotal;

            public IndividualClaimViewHolder(@NonNull View itemView) {
                super(itemView);
                textClaimType = itemView.findViewById(R.id.eclaim_approval_individual_claim_claim_type);
                textDescription = itemView.findViewById(R.id.eclaim_approval_individual_claim_description);
                entryDateFrom = itemView.findViewById(R.id.eclaim_approval_individual_claim_date_from);
                entryDateTo = itemView.findViewById(R.id.eclaim_approval_individual_claim_date_to);
                entryLeaveType = itemView.findViewById(R.id.eclaim_approval_individual_claim_leave_type);
                entryAttachment = itemView.findViewById(R.id.eclaim_approval_individual_claim_attachments);
                entryQuantity = itemView.findViewById(R.id.eclaim_approval_individual_claim_quantity);
                entryAmount = itemView.findViewById(R.id.eclaim_approval_individual_claim_amount);
                entryTax = itemView.findViewById(R.id.eclaim_approval_individual_claim_tax);
                entryTotal = itemView.findViewById(R.id.eclaim_approval_individual_claim_total);
            }

            public void bindData(IndividualClaim individualClaim) {
                textClaimType.setText(individualClaim.getClaimType());
                textDescription.setText(individualClaim.getRemark());
                // TextUtils.isEmpty treats null and "" alike, so a missing remark hides the
                // description line instead of leaving a blank gap.
                textDescription.setVisibility(TextUtils.isEmpty(individualClaim.getRemark()) ? View.GONE : View.VISIBLE);

                entryDateFrom.setValue(individualClaim.getDateFrom());
                entryDateTo.setValue(individualClaim.getDateTo());
                entryLeaveType.setValue(individualClaim.getLeaveType());

                entryAttachment.setValue(generateAttachments(individualClaim));
                entryQuantity.setValue(individualClaim.getQuantity());
                entryAmount.setValue(individualClaim.getClaimAmount());
                entryTax.setValue(individualClaim.getClaimTax());
                entryTotal.setValue(individualClaim.getClaimNet());
            }

            /**
             * Builds one link per non-empty file name, each pointing at that name and joined by
             * line breaks. For example, with only attachments 1 and 3 set the text is "Attachment
             * 1", a break, then "Attachment 3". The label numbers follow the slot, not the count.
             * With no attachments the joined string is empty, giving empty text.
             */
            private Spanned generateAttachments(IndividualClaim individualClaim) {
                List<String> attachments = new ArrayList<>();
                if (!TextUtils.isEmpty(individualClaim.getFilenameAttachment1()))
                    attachments.add(String.format("<a href=\"%s\">Attachment 1</a>", individualClaim.getFilenameAttachment1()));
                if (!TextUtils.isEmpty(individualClaim.getFilenameAttachment2()))
                    attachments.add(String.format("<a href=\"%s\">Attachment 2</a>", individualClaim.getFilenameAttachment2()));
                if (!TextUtils.isEmpty(individualClaim.getFilenameAttachment3()))
                    attachments.add(String.format("<a href=\"%s\">Attachment 3</a>", individualClaim.getFilenameAttachment3()));
                return Html.fromHtml(TextUtils.join("<br>", attachments));
            }
        }
    }

    /**
     * Holds one parsed claim row. Every field is kept as the raw string from the server, so
     * amounts and dates are shown as sent and never reformatted or computed here.
     */
    private static class IndividualClaim {
        private final String dateFrom;
        private final String dateTo;
        private final String leaveType;
        private final String claimType;
        private final String remark;
        private final String filenameAttachment1;
        private final String filenameAttachment2;
        private final String filenameAttachment3;
        private final String quantity;
        private final String claimAmount;
        private final String claimTax;
        private final String claimNet;

        public IndividualClaim(String dateFrom, String dateTo, String leaveType, String claimType, String remark, String filenameAttachment1, String filenameAttachment2, String filenameAttachment3, String quantity, String claimAmount, String claimTax, String claimNet) {
            this.dateFrom = dateFrom;
            this.dateTo = dateTo;
            this.leaveType = leaveType;
            this.claimType = claimType;
            this.remark = remark;
            this.filenameAttachment1 = filenameAttachment1;
            this.filenameAttachment2 = filenameAttachment2;
            this.filenameAttachment3 = filenameAttachment3;
            this.quantity = quantity;
            this.claimAmount = claimAmount;
            this.claimTax = claimTax;
            this.claimNet = claimNet;
        }

        public String getDateFrom() {
            return dateFrom;
        }

        public String getDateTo() {
            return dateTo;
        }

        public String getLeaveType() {
            return leaveType;
        }

        public String getClaimType() {
            return claimType;
        }

        public String getRemark() {
            return remark;
        }

        public String getFilenameAttachment1() {
            return filenameAttachment1;
        }

        public String getFilenameAttachment2() {
            return filenameAttachment2;
        }

        public String getFilenameAttachment3() {
            return filenameAttachment3;
        }

        public String getQuantity() {
            return quantity;
        }

        public String getClaimAmount() {
            return claimAmount;
        }

        public String getClaimTax() {
            return claimTax;
        }

        public String getClaimNet() {
            return claimNet;
        }
    }

    /**
     * Gives the position of each field within one claim row of the server string; the order of the
     * constants is the column order, so it must not be reordered.
     */
    private enum IndividualClaimsColumn {
        DATE_FROM,
        DATE_TO,
        LEAVE_TYPE,
        CLAIM_TYPE,
        REMARK,
        FILENAME_ATTACHMENT_1,
        FILENAME_ATTACHMENT_2,
        FILENAME_ATTACHMENT_3,
        QUANTITY,
        CLAIM_AMOUNT,
        CLAIM_TAX,
        CLAIM_NET
    }
}
