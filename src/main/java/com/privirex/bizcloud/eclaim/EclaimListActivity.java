/*
 * Shows a paged list of claims fetched through the ECLAIM_CLAIM_LIST server action. The activity
 * sets that action, then finds or creates the list fragment under a fixed tag and hands the action
 * to it as an argument. The fragment's executeTask splits the response text into rows on a daemon
 * worker thread and turns each row into an immutable entry that carries a running index. It then
 * posts the entries to the adapter on the UI thread, replacing the list for page 0 and appending
 * for later pages. The adapter keeps entries in a SortedList ordered by that index, and its view
 * holder copies one entry's fields into a row layout.
 */
package com.privirex.bizcloud.eclaim;

import android.content.Context;
import android.graphics.Color;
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

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java9.util.Comparators;

public class EclaimListActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already in place while the base class
        // runs its own onCreate.
        mTableServerAction = ServerActionHelper.ServerAction.ECLAIM_CLAIM_LIST;
        super.onCreate(savedInstanceState);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the FragmentManager has already restored the fragment under this tag,
        // so it is reused. A new EclaimListFragment is made only when none is found.
        mRecyclerFragment = (RecyclerFragment)fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new EclaimListFragment();
        }

        // Arguments are set on every onCreate, on a restored fragment as well as a new one, so the
        // fragment can read its server action under the base class's argument key.
        final Bundle args = new Bundle();
        args.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(args);

        // The fragment is added only on first creation. After recreation the FragmentManager puts
        // the restored fragment back itself, and adding it again would place a second copy in the
        // container.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG").commit();
        }
    }

    public static class EclaimListFragment extends RecyclerFragment {

        /**
         * The constant order must match the value order within each row, because ordinal() is used
         * as the array index. For example, STATUS is ordinal 7, so it reads valueArray[7].
         * Reordering or inserting constants shifts every later column.
         */
        private enum EclaimColumn {
            CLAIM_NUMBER,
            CLAIM_TYPE,
            CLAIM_UUID,
            DATE_APPLY,
            CLAIM_HEADING,
            CLAIM_BODY,
            CLAIM_AMOUNT,
            STATUS,
            STATUS_COLOR_CODE,
            USERNAME,
            TOTAL_PAID_AMOUNT,
            OUTSTANDING_AMOUNT,
            LAST_PAID_ON
        }

        /**
         * Created in onCreate rather than with the view, so its items survive view recreation
         * while the fragment instance lives.
         */
        private EclaimListAdapter mAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mAdapter = new EclaimListAdapter(INDEX_COMPARATOR);
        }

        @Override
        public void onResume() {
            super.onResume();

            // Reattached only when missing, so a recreated RecyclerView gets the existing adapter
            // and its items, and an existing one keeps its scroll position.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(String inputString) {
            // A new single-thread executor is made on every call, so separate calls are not queued
            // behind each other. Daemon threads do not keep the process alive.
            final ExecutorService executorService = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                return thread;
            });

            executorService.execute(() -> {
                // The fragment may already be detached when the worker starts. In that case there
                // is no activity to post to, and the page is dropped before any parsing.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // Views may only be touched on the main thread, so the progress bar is shown
                // through runOnUiThread.
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

                List<EclaimListEntry> eclaimListEntries = new ArrayList<>();

                // Splits the response into row strings, and each row is split again into column
                // values below.
                final String[] eclaimListArray = FormatHelper.splitLevel2InputString(inputString);
                // Position within the whole list, continuing after rows already shown for later
                // pages. The index comparator uses it to keep rows in the order they arrived.
                int i = pageCount == 0 ? 0 : mAdapter.getItemCount();
                for (final String eclaimString : eclaimListArray) {

                    // Each row needs at least 13 values, because LAST_PAID_ON is ordinal 12. A
                    // shorter row throws ArrayIndexOutOfBoundsException on the worker thread, and
                    // that page is not shown.
                    final String[] valueArray = FormatHelper.splitInputString(eclaimString);

                    // Example: if 20 rows are on screen and pageCount is non-zero, the first row
                    // of this page gets index 20, the next 21, and so on. INDEX_COMPARATOR
                    // therefore sorts them after the rows already shown.
                    final EclaimListEntry eclaimListEntry = new EclaimListEntry(
                            i,
                            valueArray[EclaimColumn.CLAIM_NUMBER.ordinal()],
                            valueArray[EclaimColumn.CLAIM_TYPE.ordinal()],
                            valueArray[EclaimColumn.CLAIM_UUID.ordinal()],
                            valueArray[EclaimColumn.DATE_APPLY.ordinal()],
                            valueArray[EclaimColumn.CLAIM_HEADING.ordinal()],
                            valueArray[EclaimColumn.CLAIM_BODY.ordinal()],
                            valueArray[EclaimColumn.CLAIM_AMOUNT.ordinal()],
                            valueArray[EclaimColumn.STATUS.ordinal()],
                            valueArray[EclaimColumn.STATUS_COLOR_CODE.ordinal()],
                            valueArray[EclaimColumn.USERNAME.ordinal()],
                            valueArray[EclaimColumn.TOTAL_PAID_AMOUNT.ordinal()],
                            valueArray[EclaimColumn.OUTSTANDING_AMOUNT.ordinal()],
                            valueArray[EclaimColumn.LAST_PAID_ON.ordinal()]
                    );

                    eclaimListEntries.add(eclaimListEntry);

                    i++;
                }

                // getActivity() returns null if the fragment is detached before the parse
                // finishes, and the result is then dropped.
                activity = getActivity();
                if (activity == null) {
                    return;
                }
                // Adapter changes run on the UI thread, because SortedList callbacks notify the
                // RecyclerView. Page 0 replaces the whole list, and any other page appends to it.
                activity.runOnUiThread(() -> {
                    if (pageCount == 0 ) {
                        mAdapter.replaceAll(eclaimListEntries);
                    }
                    else {
                        mAdapter.addAll(eclaimListEntries);
                    }
                    // Hidden only on this path. If the worker ends early through one of the
                    // null-activity returns, the bar keeps whatever visibility it had.
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // shutdown does not cancel the submitted task. It lets the task finish, after which
            // the executor's thread ends.
            executorService.shutdown();
        }

        /**
         * Orders entries by ascending index, which is the order in which rows arrived across
         * pages.
         */
        private static final Comparator<EclaimListEntry> INDEX_COMPARATOR =
                Comparators.comparing(EclaimListEntry::getIndex);

        /**
         * One parsed claim row. Every column is kept as the raw string from the response, and
         * equals is not overridden, so two entries are equal only when they are the same object.
         */
        static class EclaimListEntry {

            /**
             * Position across all loaded pages. It is used only for sorting and is never shown.
             */
            private final int index;
            private final String claimNumber;
            private final String claimType;
            private final String claimUUID;
            private final String dateApply;
            private final String claimHeading;
            private final String claimBody;
            private final String claimAmount;
            private final String status;
            /**
             * Passed to Color.parseColor when the row is bound.
             */
            private final String statusColorCode;
            private final String username;
            private final String totalPaidAmount;
            private final String outstandingAmount;
            private final String lastPaidOn;

            public EclaimListEntry(int index, String claimNumber, String claimType, String claimUUID, String dateApply, String claimHeading, String claimBody, String claimAmount, String status, String statusColorCode, String username, String totalPaidAmount, String outstandingAmount, String lastPaidOn) {
                this.index = index;
                this.claimNumber = claimNumber;
                this.claimType = claimType;
                this.claimUUID = claimUUID;
                this.dateApply = dateApply;
                this.claimHeading = claimHeading;
                this.claimBody = claimBody;
                this.claimAmount = claimAmount;
                this.status = status;
                this.statusColorCode = statusColorCode;
                this.username = username;
                this.totalPaidAmount = totalPaidAmount;
                this.outstandingAmount = outstandingAmount;
                this.lastPaidOn = lastPaidOn;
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

            public String getDateApply() {
                return dateApply;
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

            public String getStatusColorCode() {
                return statusColorCode;
            }

            public String getUsername() {
                return username;
            }

            public String getTotalPaidAmount() {
                return totalPaidAmount;
            }

            public String getOutstandingAmount() {
                return outstandingAmount;
            }

            public String getLastPaidOn() {
                return lastPaidOn;
            }
        }

        /**
         * Adapter whose backing store is a SortedList, so the list order comes from the comparator
         * and not from insertion order.
         */
        static class EclaimListAdapter
                extends SortedListAdapter<EclaimListAdapter.EclaimViewHolder, EclaimListEntry> {

            public EclaimListAdapter(Comparator<EclaimListEntry> comparator) {
                super();
                // Assigns the base class's mSortedList field. The callback forwards each
                // SortedList change to the matching RecyclerView notification, so the view updates
                // by ranges rather than redrawing everything.
                mSortedList = new SortedList<>(EclaimListEntry.class, new SortedList.Callback<EclaimListEntry>() {

                    @Override
                    public int compare(EclaimListEntry o1, EclaimListEntry o2) {
                        // Delegates to the comparator passed in, which is INDEX_COMPARATOR from
                        // the fragment.
                        return comparator.compare(o1, o2);
                    }

                    // Override onChanged() to respond to list updates.
                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(EclaimListEntry oldItem, EclaimListEntry newItem) {
                        // Without an equals override this compares references, like
                        // areItemsTheSame below, so an entry matches only itself.
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(EclaimListEntry item1, EclaimListEntry item2) {
                        return item1 == item2;
                    }

                    // Required methods.
                    @Override
                    public void onInserted(int position, int count) {
                        // Called when replaceAll or addAll place new entries. It gives the range
                        // so that only those rows are bound.
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public void onRemoved(int position, int count) {
                        // Reports the removals that replaceAll makes for entries missing from the
                        // new page-0 list.
                        notifyItemRangeRemoved(position, count);
                    }

                    @Override
                    public void onMoved(int fromPosition, int toPosition) {
                        notifyItemMoved(fromPosition, toPosition);
                    }
                });
            }

            @Override
            public EclaimViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                final Context context = parent.getContext();
                final LayoutInflater inflater = LayoutInflater.from(context);

                // attachToRoot is false because the RecyclerView attaches the row itself. The
                // parent is still passed so that the layout parameters from the row XML are
                // applied.
                final View view = inflater.inflate(R.layout.activity_eclaim_list_entry, parent, false);
                return new EclaimViewHolder(view);
            }

            @Override
            public void onBindViewHolder(EclaimViewHolder holder, int position) {
                // Adapter positions follow SortedList order, so position 0 is the entry with the
                // lowest index.
                holder.bindData(mSortedList.get(position));
            }

            /**
             * Looks up the row's views once, when the holder is created, so that each later bind
             * only sets values.
             */
            static class EclaimViewHolder extends RecyclerView.ViewHolder {

                private final TextView textClaimNumber;
                private final TextView textUsername;
                private final TextView textStatus;
                private final EntryFieldView entryTitle;
                private final EntryFieldView entryDateApply;
                private final EntryFieldView entryAppliedAmount;
                private final EntryFieldView entryLastPayDate;
                private final EntryFieldView entryPaidAmount;
                private final EntryFieldView entryOutstandingAmount;

                public EclaimViewHolder(View itemView) {
                    super(itemView);

                    textClaimNumber = itemView.findViewById(R.id.eclaim_list_claim_number);
                    textUsername = itemView.findViewById(R.id.eclaim_list_username);
                    textStatus = itemView.findViewById(R.id.eclaim_list_status);

                    entryTitle = itemView.findViewById(R.id.eclaim_list_title);
                    entryDateApply = itemView.findViewById(R.id.eclaim_list_date_apply);
                    entryAppliedAmount = itemView.findViewById(R.id.eclaim_list_applied);
                    entryLastPayDate = itemView.findViewById(R.id.eclaim_list_last_pay_date);
                    entryPaidAmount = itemView.findViewById(R.id.eclaim_list_paid);
                    entryOutstandingAmount = itemView.findViewById(R.id.eclaim_list_outstanding);
                }

                private void bindData(final EclaimListEntry eclaimListEntry) {
                    textClaimNumber.setText(eclaimListEntry.getClaimNumber());
                    textUsername.setText(eclaimListEntry.getUsername());
                    textStatus.setText(eclaimListEntry.getStatus());
                    // Color.parseColor accepts strings such as "#FF0000" or "#80FF0000". An
                    // unparseable code throws IllegalArgumentException during binding.
                    textStatus.setTextColor(Color.parseColor(eclaimListEntry.getStatusColorCode()));

                    entryTitle.setValue(eclaimListEntry.getClaimHeading());
                    entryDateApply.setValue(eclaimListEntry.getDateApply());
                    entryAppliedAmount.setValue(eclaimListEntry.getClaimAmount());
                    entryLastPayDate.setValue(eclaimListEntry.getLastPaidOn());
                    entryPaidAmount.setValue(eclaimListEntry.getTotalPaidAmount());
                    entryOutstandingAmount.setValue(eclaimListEntry.getOutstandingAmount());
                }
            }
        }
    }
}
