/*
 * Lists the user's claims, colours each by status, and lets a long press on a draft claim open
 * ApplyClaimActivity for it. The activity sets the server action and adds or reuses the nested
 * fragment, passing the action as an argument. executeTask parses the response on a background
 * thread into Eclaim rows numbered after any rows already listed. It then replaces or extends the
 * adapter's sorted list on the UI thread. The adapter catches long presses on rows and hands the
 * claim to openDraftClaim; after a successful submit action, the fragment shows a confirmation and
 * requests the data again.
 */
package com.privirex.bizcloud.eclaim;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.google.android.material.snackbar.Snackbar;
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
import java.util.concurrent.ThreadFactory;

import java9.util.Comparators;

public class MyEclaimActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Assigned before super.onCreate, so the base onCreate and the argument Bundle below both
        // see this action.
        mTableServerAction = ServerActionHelper.ServerAction.ECLAIM_MY_ECLAIM;

        /* Create or Restore Fragment -------------------------------------------------------------*/
        super.onCreate(savedInstanceState);

        // The lookup tag must equal the one used in the add transaction below, or a restored
        // fragment is not found.
        FragmentManager fm = getSupportFragmentManager();

        // Check to see if we have retained the worker fragment
        mRecyclerFragment =
                (RecyclerFragment) fm.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");

        // If not retained, we instantiate the fragment.
        if (mRecyclerFragment == null) {
            // Reached on a fresh start; after recreation the manager has already restored the
            // previous instance under the tag.
            mRecyclerFragment = new MyEclaimFragment();
        }

        // Add extra variables to be sent to Fragment
        Bundle extras = new Bundle();
        // Passing the action in the argument Bundle lets the fragment framework keep it across
        // recreation.
        extras.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION",
                mTableServerAction);
        mRecyclerFragment.setArguments(extras);

        // hook up to Activity
        if (savedInstanceState == null) {
            // Skipped when restoring state, because the manager re-adds the saved fragment and a
            // second add would duplicate it.
            fm.beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                    .commit();
        }
    }

    /**
     * Shares the list-loading pattern of the summary screen, and also handles long presses and the
     * result of the submit action.
     */
    public static class MyEclaimFragment extends RecyclerFragment {

        private EclaimAdapter mAdapter;

        /**
         * Sorts claims by ascending index only, so they show in the order parsed, page after page.
         */
        private static final Comparator<Eclaim> INDEX_COMPARATOR = Comparators.comparing(Eclaim::getIndex);

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Built in onCreate so the adapter and its rows survive a recreated view of this
            // fragment instance.
            mAdapter = new EclaimAdapter(INDEX_COMPARATOR);
            // Long-pressing a row calls openDraftClaim with that row's claim.
            mAdapter.setOnEclaimClickListener(this::openDraftClaim);
        }

        /**
         * Exact, case-sensitive status match; a long press on a claim with any other status does
         * nothing.
         */
        private void openDraftClaim(View v, final Eclaim eclaim) {
            // Draft claims are reopened in the claim form
            if (eclaim.status.contentEquals("Draft")) {
                Intent intentEclaimApply = new Intent(getContext(), ApplyClaimActivity.class);
                // The form is told which claim to open only through its UUID, passed under this
                // extra key.
                intentEclaimApply.putExtra("com.privirex.bizcloud.eclaim.ApplyClaimFragment.INTENT_CLAIM_UUID",
                        eclaim.getClaimUUID());
                startActivity(intentEclaimApply);
            }
        }

        @Override
        public void onResume() {
            super.onResume();

            // set my adapter
            if (mRecyclerView.getAdapter() != mAdapter) {
                // Reassigned only when different, since setting the same adapter again rebinds
                // every visible row.
                mRecyclerView.setAdapter(mAdapter);
            }

            // Without a layout manager nothing is laid out; a vertical list is added on the first
            // resume only.
            if (mRecyclerView.getLayoutManager() == null) {
                LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
                mRecyclerView.setLayoutManager(layoutManager);
            }
        }

        @Override
        protected void executeTask(String response) {

            ThreadFactory threadFactory = runnable -> {
                Thread t = new Thread(runnable);
                // A daemon thread is a thread that doesn't prevent the JVM from exiting
                // when the program finishes but the thread is still running.
                t.setDaemon(true);
                return t;
            };
            // Each call gets its own single-thread executor, so its show-progress task always runs
            // before its parse task.
            ExecutorService executor = Executors.newSingleThreadExecutor(threadFactory);
            // Rows of a later page are numbered after the rows already listed.
            final int firstIndex = pageCount == 0 ? 0 : mAdapter.getItemCount();

            /* show progress bar ------------------------------------------------------------*/
            executor.execute(() -> {
                // A detached fragment has no activity; the progress bar is then left untouched.
                Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
            });

            /* do this in a background thread -----------------------------------------------*/
            executor.execute(() -> {

                // split each row string into expected columns
                List<Eclaim> newValues = new ArrayList<>();

                // Parse string response into individual row strings
                String[] eclaimsArray = FormatHelper.splitLevel2InputString(response);

                // Index is the row's position in the merged list, continuing after earlier pages. It
                // is the only sort key.
                int index = firstIndex;
                // Every row becomes an Eclaim; unlike the summary screen, there is no totals row
                // to filter out.
                for (String eclaimString : eclaimsArray) {
                    // Each row needs at least six columns, or the constructor call below throws
                    // ArrayIndexOutOfBoundsException on the background thread.
                    String[] columnArray = FormatHelper.splitInputString(eclaimString);

                    // Example: with firstIndex 10 and three rows, the claims get 10, 11 and 12, so
                    // the comparator places them after rows 0 to 9.
                    Eclaim eclaim = new Eclaim(index,
                            columnArray[0], // ClaimUUID
                            columnArray[1], // Username
                            columnArray[2], // Amount
                            columnArray[3], // Title
                            columnArray[4], // Status
                            columnArray[5]); // DateApply
                    newValues.add(eclaim);
                    index++;
                }

                /* return result to user on UI Thread ---------------------------------------------*/
                Activity activity = getActivity();
                if (activity == null) return;
                // Adapter and progress bar changes are posted to the UI thread, as RecyclerView
                // requires.
                activity.runOnUiThread(() -> {
                    // pageCount is read when this runnable runs, not when executeTask was called.
                    if (pageCount == 0) {
                        // completely replace all local items with items from server
                        mAdapter.replaceAll(newValues);
                    } else {
                        // keep adding items from server
                        mAdapter.addAll(newValues);
                    }
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // No new tasks are accepted, but the two queued ones still run; the daemon worker then
            // exits.
            executor.shutdown();
        }

        /**
         * Called from execution completed
         *
         * @param serverAction The server action that was executed
         * @param result       Response from server
         * @param isSuccess    Whether or not the server action was successful
         */
        @Override
        public void onActionComplete(ServerActionHelper.ServerAction serverAction, String result, boolean isSuccess) {
            // After a successful submit, the confirmation is shown and the list reloaded before the
            // base class handles the result. Other actions go straight to the base class.
            if (serverAction == ServerActionHelper.ServerAction.ECLAIM_SUBMIT_CLAIM && isSuccess) {
                // requireActivity throws IllegalStateException if the fragment is no longer
                // attached; the Snackbar is anchored to the activity's content view.
                Snackbar.make(requireActivity().findViewById(android.R.id.content), "Claim submitted", Snackbar.LENGTH_SHORT).show();
                setFilterValues(); // reread data
            }
            // Runs on every path, and after the reload request when a submit succeeded.
            super.onActionComplete(serverAction, result, isSuccess);
        }

        /**
         * Immutable claim row; openDraftClaim reads status directly as a field, which the
         * enclosing class may do with a private member of a nested class.
         */
        private static class Eclaim {
            private final int index;
            private final String claimUUID;
            private final String username;
            private final String amount;
            private final String title;
            private final String status;
            private final String dateApply;

            Eclaim(int index, String claimUUID, String username, String amount, String title, String status, String dateApply) {
                this.index = index;
                this.claimUUID = claimUUID;
                this.username = username;
                this.amount = amount;
                this.title = title;
                this.status = status;
                this.dateApply = dateApply;
            }

            public int getIndex() {
                return index;
            }

            String getClaimUUID() {
                return claimUUID;
            }

            String getUsername() {
                return username;
            }

            String getAmount() {
                return amount;
            }

            String getTitle() {
                return title;
            }

            String getStatus() {
                return status;
            }

            String getDateApply() {
                return dateApply;
            }
        }

        /**
         * Acts as the long-click listener for every row itself and maps the pressed view back to
         * its claim at click time.
         */
        private static class EclaimAdapter extends SortedListAdapter<EclaimAdapter.EclaimViewHolder, Eclaim>
                implements View.OnLongClickListener {

            /**
             * Stays null until setOnEclaimClickListener is called; long presses then do nothing.
             */
            private OnEclaimClickListener onEclaimClickListener;

            interface OnEclaimClickListener {
                void onEclaimClicked(View view, Eclaim eclaim);
            }

            public EclaimAdapter(final Comparator<Eclaim> comparator) {

                super();
                // mSortedList is the inherited field, assigned here before any bind or add call
                // can use it.
                mSortedList = new SortedList<>(Eclaim.class, new SortedList.Callback<Eclaim>() {
                    @Override
                    public int compare(Eclaim o1, Eclaim o2) {
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(Eclaim oldItem, Eclaim newItem) {
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(Eclaim item1, Eclaim item2) {
                        // Identity check: only the same Eclaim object counts as the same item, so
                        // rows parsed again from a new response are new items.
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

            void setOnEclaimClickListener(OnEclaimClickListener onEclaimClickListener) {
                this.onEclaimClickListener = onEclaimClickListener;
            }

            @NonNull
            @Override
            public EclaimViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
                View rootView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.activity_eclaim_myeclaim_entry, viewGroup, false);

                // One listener, the adapter, serves every row; the claim is resolved from the
                // view's position when pressed, so a recycled view needs no new listener.
                rootView.setOnLongClickListener(this);

                return new EclaimViewHolder(rootView);
            }

            @Override
            public void onBindViewHolder(@NonNull EclaimViewHolder eclaimViewHolder, int i) {
                // i indexes the sorted order, so row 0 is the claim with the smallest index.
                eclaimViewHolder.bindData(mSortedList.get(i));
            }

            @Override
            public boolean onLongClick(View v) {
                if (onEclaimClickListener != null) {
                    // The cast holds because the listener is set only on row root views, whose
                    // parent is the RecyclerView.
                    RecyclerView recyclerView = (RecyclerView) v.getParent();
                    // getChildLayoutPosition returns NO_POSITION when the view has no current
                    // layout position; such presses are ignored.
                    int position = recyclerView.getChildLayoutPosition(v);
                    if (position != RecyclerView.NO_POSITION)
                        onEclaimClickListener.onEclaimClicked(v,mSortedList.get(position));
                }

                // Returning false reports the long click as not consumed.
                return false;
            }

            /**
             * Looks up the row's five views once per inflated layout, so binding only sets values.
             */
            static class EclaimViewHolder extends RecyclerView.ViewHolder {

                private final TextView textUsername;
                private final TextView textTitle;
                private final TextView textStatus;
                private final EntryFieldView entryAmount;
                private final EntryFieldView entryDateApply;

                EclaimViewHolder(View itemView) {
                    super(itemView);

                    textUsername = itemView.findViewById(R.id.eclaim_myeclaim_username);
                    textTitle = itemView.findViewById(R.id.eclaim_myeclaim_title);
                    textStatus = itemView.findViewById(R.id.eclaim_myeclaim_status);
                    entryAmount = itemView.findViewById(R.id.eclaim_myeclaim_amount);
                    entryDateApply = itemView.findViewById(R.id.eclaim_myeclaim_date_apply);
                }

                private void bindData(Eclaim eclaim) {
                    textUsername.setText(eclaim.getUsername());
                    textTitle.setText(eclaim.getTitle());
                    textStatus.setText(eclaim.getStatus());
                    // Text colour and background tint both depend on the status: "Approved" gets
                    // white text on the approved colour, and "Draft" gets black text on the draft
                    // colour.
                    textStatus.setTextColor(getTextColor(eclaim.getStatus()));
                    // Tints the status view's existing background with SRC_ATOP; the layout must
                    // give this view a background, or getBackground returns null and this line
                    // throws.
                    textStatus.getBackground().setColorFilter(getColor(eclaim.getStatus()), PorterDuff.Mode.SRC_ATOP);
                    entryAmount.setValue(eclaim.getAmount());
                    entryDateApply.setValue(eclaim.getDateApply());
                }

                /**
                 * Maps the status to a background colour, and unknown statuses fall back to the
                 * draft colour. A null status throws NullPointerException in the string switch.
                 */
                private int getColor(String status) {
                    Context context = this.itemView.getContext();
                    switch (status) {
                        case "Draft":
                            return ContextCompat.getColor(context, R.color.my_eclaim_status_draft);
                        case "In Progress":
                            return ContextCompat.getColor(context, R.color.leave_history_status_pending);
                        case "Approved":
                            return ContextCompat.getColor(context, R.color.leave_history_status_approved);
                        case "Rejected":
                            return ContextCompat.getColor(context, R.color.leave_history_status_rejected);
                        case "Cancel":
                            return ContextCompat.getColor(context, R.color.leave_history_status_canceled);
                        default:
                            return ContextCompat.getColor(context, R.color.my_eclaim_status_draft);
                    }
                }

                /**
                 * Only In Progress, Approved and Rejected get white text; Draft, Cancel and any
                 * other value get black. Example: "Cancel" gets black text on the canceled colour.
                 */
                private int getTextColor(String status) {
                    Context context = this.itemView.getContext();
                    switch (status) {
                        case "In Progress":
                        case "Approved":
                        case "Rejected":
                            return ContextCompat.getColor(context, android.R.color.white);
                        default:
                            return ContextCompat.getColor(context, android.R.color.black);
                    }
                }
            }
        }
    }
}
