/*
 * Shows a list of claims waiting for approval and opens a details screen for the one that is
 * tapped. The activity hosts a single RecyclerFragment subclass and passes it the server action
 * for the approval list. In executeTask the fragment is given the list data as one string. On a
 * background thread it splits that string into rows and columns, builds an immutable
 * EclaimApproval per row numbered by its position, and then hands the whole list to the adapter on
 * the UI thread. The adapter keeps the records in a SortedList ordered by that number, so rows
 * keep their incoming order, and it forwards row taps to a listener that the fragment sets.
 */
package com.privirex.bizcloud.eclaim;

import android.content.Intent;
import android.graphics.PorterDuff;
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

public class EclaimApprovalListActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The server action is assigned before super.onCreate, so the field is already set while
        // the base class runs its own onCreate.
        mTableServerAction = ServerActionHelper.ServerAction.ECLAIM_CLAIM_APPROVAL_LIST;
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the fragment manager restores the fragment under this tag,
        // so the restored instance is reused instead of building a second one.
        mRecyclerFragment = (RecyclerFragment) fragmentManager
                .findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null) mRecyclerFragment = new EclaimApprovalListFragment();
        // The same server action goes into the fragment's arguments under the RecyclerFragment
        // key, so the fragment can read it from its own arguments.
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION",
                mTableServerAction);
        mRecyclerFragment.setArguments(bundle);
        // The fragment is added only on a fresh start. On recreation it has already been restored
        // into the container, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().add(R.id.container, mRecyclerFragment,
                    "com.privirex.bizcloud.helper.RecyclerFragment.TAG").commit();
        }
    }

    public static class EclaimApprovalListFragment extends RecyclerFragment {

        /**
         * Orders records by the position number they were given while parsing, so the sorted list
         * shows rows in the order they arrived.
         */
        private static final Comparator<EclaimApproval> INDEX_COMPARATOR =
                Comparators.comparing(EclaimApproval::getIndex);
        private EclaimApprovalAdapter mAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The adapter and its click listener are built once per fragment instance in onCreate,
            // not in onResume, so the loaded rows survive pause and resume.
            mAdapter = new EclaimApprovalAdapter(INDEX_COMPARATOR);
            mAdapter.setOnEclaimApprovalClickListener(eclaimApproval -> {
                // The claim UUID goes under the details key, and both approval UUIDs go under the
                // decision fragment's keys, so the details screen receives all three from this one
                // row.
                Intent intent = new Intent(getContext(), EclaimApprovalDetailsActivity.class);
                intent.putExtra("com.privirex.bizcloud.DetailFragment.INPUT_KEY", eclaimApproval.getClaimUUID());
                intent.putExtra("com.privirex.bizcloud.eclaim.EclaimApprovalDetailsDecisionFragment.INTENT_LEAVE_APPROVAL_UUID",
                        eclaimApproval.getLeaveApprovalUUID());
                intent.putExtra("com.privirex.bizcloud.eclaim.EclaimApprovalDetailsDecisionFragment.INTENT_LEAVE_APPROVAL_TYPE_UUID",
                        eclaimApproval.getLeaveApprovalTypeUUID());
                startActivity(intent);
                // Replaces the default transition with a slide, bottom in and top out. It is
                // called right after startActivity, which is where the override takes effect.
                requireActivity().overridePendingTransition(R.anim.slide_in_bottom,
                        R.anim.slide_out_top);
            });
        }

        @Override
        public void onResume() {
            super.onResume();
            // The adapter and a LinearLayoutManager are attached only when missing, so the scroll
            // position is kept. The adapter is created once in onCreate and keeps its rows across
            // resumes.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(String data) {
            // Each call creates its own single-thread executor. The daemon flag keeps this worker
            // thread from holding the process alive.
            ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            });
            executor.execute(() -> {
                // The fragment may already be detached when the task starts, so the progress bar
                // is shown only when an activity is still present.
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
                }
                List<EclaimApproval> eclaimApprovals = new ArrayList<>();
                // The data is split in two levels: first into one string per record, then each
                // record into its column values.
                String[] eclaimApprovalArray = FormatHelper.splitLevel2InputString(data);
                int index = 0;
                for (String eclaimApprovalString : eclaimApprovalArray) {
                    String[] valueArray = FormatHelper.splitInputString(eclaimApprovalString);
                    // Each row must carry at least twelve values. Otherwise the array lookup
                    // throws on the worker thread, and no rows are delivered for that load.
                    EclaimApproval eclaimApproval = new EclaimApproval(index,
                            valueArray[EclaimApprovalColumn.CLAIM_NUMBER.ordinal()],
                            valueArray[EclaimApprovalColumn.CLAIM_TYPE.ordinal()],
                            valueArray[EclaimApprovalColumn.CLAIM_UUID.ordinal()],
                            valueArray[EclaimApprovalColumn.DATE_CREATED.ordinal()],
                            valueArray[EclaimApprovalColumn.CLAIM_HEADING.ordinal()],
                            valueArray[EclaimApprovalColumn.CLAIM_BODY.ordinal()],
                            valueArray[EclaimApprovalColumn.CLAIM_AMOUNT.ordinal()],
                            valueArray[EclaimApprovalColumn.STATUS.ordinal()],
                            valueArray[EclaimApprovalColumn.IMAGE.ordinal()],
                            valueArray[EclaimApprovalColumn.USERNAME.ordinal()],
                            valueArray[EclaimApprovalColumn.LEAVE_APPROVAL_UUID.ordinal()],
                            valueArray[EclaimApprovalColumn.LEAVE_APPROVAL_TYPE_UUID.ordinal()]);
                    eclaimApprovals.add(eclaimApproval);
                    // Index counts rows in their incoming order: the first row gets 0 and the
                    // third gets 2. INDEX_COMPARATOR sorts on this number.
                    ++index;
                }
                // The activity is looked up again after parsing because the fragment can detach
                // while the loop runs. If it has, the parsed rows are dropped.
                activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(() -> {
                    // replaceAll and the progress bar change run together on the UI thread,
                    // because RecyclerView and SortedList updates must happen there.
                    mAdapter.replaceAll(eclaimApprovals);
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // shutdown accepts no new tasks but lets the one task already queued run to
            // completion, after which the thread ends.
            executor.shutdown();
        }

        /**
         * Acts as its own click listener for every row view, and turns a clicked view back into a
         * record through the view's position in the RecyclerView.
         */
        private static class EclaimApprovalAdapter extends
                SortedListAdapter<EclaimApprovalAdapter.EclaimApprovalViewHolder, EclaimApproval>
                implements View.OnClickListener {

            private OnEclaimApprovalClickListener onEclaimApprovalClickListener;

            public EclaimApprovalAdapter(Comparator<EclaimApproval> comparator) {
                super();
                // SortedList calls this callback for every change to its contents, and the
                // callback turns each change into the matching RecyclerView notification, so the
                // adapter never notifies by hand.
                mSortedList = new SortedList<>(EclaimApproval.class,
                        new SortedList.Callback<EclaimApproval>() {

                            @Override
                            public int compare(EclaimApproval o1, EclaimApproval o2) {
                                // Delegates to the comparator passed to the constructor; in this
                                // file that is INDEX_COMPARATOR.
                                return comparator.compare(o1, o2);
                            }

                            @Override
                            public void onChanged(int position, int count) {
                                notifyItemRangeInserted(position, count);
                            }

                            @Override
                            public boolean areContentsTheSame(EclaimApproval oldItem,
                                                              EclaimApproval newItem) {
                                return oldItem.equals(newItem);
                            }

                            @Override
                            public boolean areItemsTheSame(EclaimApproval item1,
                                                           EclaimApproval item2) {
                                // Rows count as the same item only when they are the very same
                                // object, so records built by a new parse never match earlier
                                // ones.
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

            public void setOnEclaimApprovalClickListener(
                    OnEclaimApprovalClickListener onEclaimApprovalClickListener) {
                this.onEclaimApprovalClickListener = onEclaimApprovalClickListener;
            }

            @NonNull
            @Override
            public EclaimApprovalViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                               int viewType) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view = inflater.inflate(R.layout.activity_eclaim_approval_list_entry, parent,
                        false);
                // One listener, the adapter itself, is shared by all row views instead of creating
                // one per view holder.
                view.setOnClickListener(this);
                return new EclaimApprovalViewHolder(view);
            }

            @Override
            public void onBindViewHolder(@NonNull EclaimApprovalViewHolder holder, int position) {
                // The position from RecyclerView indexes straight into the SortedList, which
                // already holds the rows in display order.
                holder.bindData(mSortedList.get(position));
            }

            @Override
            public void onClick(View v) {
                if (onEclaimApprovalClickListener != null) {
                    // The row view's parent is the RecyclerView, because inflate was given the
                    // parent only for layout parameters and RecyclerView attaches the view itself.
                    RecyclerView recyclerView = (RecyclerView) v.getParent();
                    int position = recyclerView.getChildLayoutPosition(v);
                    // NO_POSITION is returned for a view that currently has no layout position.
                    // Such a click is ignored rather than used as a list index.
                    if (position != RecyclerView.NO_POSITION) {
                        onEclaimApprovalClickListener.onEclaimApprovalClick(mSortedList.get(position));
                    }
                }
            }

            /**
             * Implemented by the fragment to open the details screen for the tapped record.
             */
            interface OnEclaimApprovalClickListener {

                void onEclaimApprovalClick(EclaimApproval eclaimApproval);

            }

            /**
             * Looks up each child view once, when the row is created, so binding a recycled row
             * only sets text.
             */
            static class EclaimApprovalViewHolder extends RecyclerView.ViewHolder {

                private final TextView textClaimNumber;
                private final TextView textStatus;
                private final TextView textUsername;
                private final EntryFieldView entryClaimHeading;
                private final EntryFieldView entryClaimBody;
                private final EntryFieldView entryClaimType;
                private final EntryFieldView entryClaimAmount;
                private final EntryFieldView entryDateApply;

                public EclaimApprovalViewHolder(View itemView) {
                    super(itemView);
                    textClaimNumber = itemView.findViewById(R.id.eclaim_approval_list_claim_number);
                    textStatus = itemView.findViewById(R.id.eclaim_approval_list_status);
                    textUsername = itemView.findViewById(R.id.eclaim_approval_list_username);
                    entryClaimHeading = itemView.findViewById(R.id.eclaim_approval_list_claim_heading);
                    entryClaimBody = itemView.findViewById(R.id.eclaim_approval_list_claim_body);
                    entryClaimType = itemView.findViewById(R.id.eclaim_approval_list_claim_type);
                    entryClaimAmount = itemView.findViewById(R.id.eclaim_approval_list_claim_amount);
                    entryDateApply = itemView.findViewById(R.id.eclaim_approval_list_date_apply);
                }

                private void bindData(EclaimApproval eclaimApproval) {
                    textClaimNumber.setText(eclaimApproval.getClaimNumber());

                    textStatus.setText(eclaimApproval.getStatus());
                    // Every row's status background is tinted with the same colour, whatever the
                    // status text says. SRC_ATOP keeps the background's shape and only recolours
                    // it.
                    textStatus.getBackground().setColorFilter(ContextCompat.getColor(itemView.getContext(),
                            R.color.leave_history_status_pending), PorterDuff.Mode.SRC_ATOP);

                    textUsername.setText(eclaimApproval.getUsername());
                    entryClaimHeading.setValue(eclaimApproval.getClaimHeading());
                    entryClaimBody.setValue(eclaimApproval.getClaimBody());
                    entryClaimType.setValue(eclaimApproval.getClaimType());
                    entryClaimAmount.setValue(eclaimApproval.getClaimAmount());
                    entryDateApply.setValue(eclaimApproval.getDateCreated());
                }

            }

        }

        /**
         * One parsed row. Index is its position in the incoming data and is the only field used
         * for ordering.
         */
        private static class EclaimApproval {

            private final int index;
            private final String claimNumber;
            private final String claimType;
            private final String claimUUID;
            private final String dateCreated;
            private final String claimHeading;
            private final String claimBody;
            private final String claimAmount;
            private final String status;
            private final String image;
            private final String username;
            private final String leaveApprovalUUID;
            private final String leaveApprovalTypeUUID;

            public EclaimApproval(int index, String claimNumber, String claimType, String claimUUID,
                                  String dateCreated, String claimHeading, String claimBody,
                                  String claimAmount, String status, String image, String username,
                                  String leaveApprovalUUID, String leaveApprovalTypeUUID) {
                this.index = index;
                this.claimNumber = claimNumber;
                this.claimType = claimType;
                this.claimUUID = claimUUID;
                this.dateCreated = dateCreated;
                this.claimHeading = claimHeading;
                this.claimBody = claimBody;
                this.claimAmount = claimAmount;
                this.status = status;
                this.image = image;
                this.username = username;
                this.leaveApprovalUUID = leaveApprovalUUID;
                this.leaveApprovalTypeUUID = leaveApprovalTypeUUID;
            }

            public int getIndex() {
                return index;
            }

            public String getClaimNumber() {
                return claimNumber;
            }

            public String getClaimType() {
                return claimType;
            }

            public String getClaimUUID() {
                return claimUUID;
            }

            public String getDateCreated() {
                return dateCreated;
            }

            public String getClaimHeading() {
                return claimHeading;
            }

            public String getClaimBody() {
                return claimBody;
            }

            public String getClaimAmount() {
                return claimAmount;
            }

            public String getStatus() {
                return status;
            }

            public String getImage() {
                return image;
            }

            public String getUsername() {
                return username;
            }

            public String getLeaveApprovalUUID() {
                return leaveApprovalUUID;
            }

            public String getLeaveApprovalTypeUUID() {
                return leaveApprovalTypeUUID;
            }

        }

        /**
         * Each constant's ordinal is the position of its value within a row, so CLAIM_UUID,
         * ordinal 2, reads the third value. Reordering or inserting constants changes which value
         * each field receives.
         */
        private enum EclaimApprovalColumn {
            CLAIM_NUMBER,
            CLAIM_TYPE,
            CLAIM_UUID,
            DATE_CREATED,
            CLAIM_HEADING,
            CLAIM_BODY,
            CLAIM_AMOUNT,
            STATUS,
            IMAGE,
            USERNAME,
            LEAVE_APPROVAL_UUID,
            LEAVE_APPROVAL_TYPE_UUID
        }

    }

}
