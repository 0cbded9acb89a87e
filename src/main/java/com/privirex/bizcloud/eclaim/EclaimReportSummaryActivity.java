/*
 * Shows a claim report summary as a list of rows, each with name, count, amount and status, plus
 * two footer totals. The activity sets the server action, reuses or creates the nested fragment,
 * and passes the action to it as an argument. When a response string arrives, executeTask parses
 * it on a background thread. Rows whose name contains TOTAL go to the two footer fields, and the
 * rest become SummaryEntry objects handed to SummaryAdapter on the UI thread. The adapter keeps
 * entries in a SortedList ordered by index, so rows appear in parse order across pages.
 */
package com.privirex.bizcloud.eclaim;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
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
import java.util.concurrent.ThreadFactory;

import java9.util.Comparators;

public class EclaimReportSummaryActivity extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Assigned before super.onCreate, so the field already holds this action while the base
        // onCreate runs and when it is copied into the fragment's arguments below.
        mTableServerAction = ServerActionHelper.ServerAction.ECLAIM_REPORT_SUMMARY;

        /* Create or Restore Fragment -------------------------------------------------------------*/
        super.onCreate(savedInstanceState);

        // The same tag string is used for this lookup and for the add below; if they differed, a
        // restored fragment would never be found here.
        final FragmentManager fm = getSupportFragmentManager();

        // Check to see if we have retained the worker fragment
        mRecyclerFragment =
                (RecyclerFragment) fm.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");

        // If not retained, we instantiate the fragment.
        if (mRecyclerFragment == null) {
            // Reached on a fresh start; after a configuration change the FragmentManager has
            // already restored the earlier instance, which the tag lookup returns.
            mRecyclerFragment = new EclaimReportSummaryFragment();
        }

        // Add extra variables to be sent to Fragment
        Bundle extras = new Bundle();
        // The action reaches the fragment through its argument Bundle, which the fragment
        // framework saves and restores with the fragment.
        extras.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION",
                mTableServerAction);
        mRecyclerFragment.setArguments(extras);

        // hook up to Activity
        if (savedInstanceState == null) {
            // Only on a fresh start: when state is restored, the FragmentManager re-adds the saved
            // fragment itself, and adding here too would put a second copy in the container.
            fm.beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                    .commit();
        }
    }

    /**
     * Fills the list using the inherited fields mProgressBar, mRecyclerView and pageCount, and
     * overrides executeTask to turn a response string into list rows and totals.
     */
    public static class EclaimReportSummaryFragment extends RecyclerFragment {

        /**
         * ordinal() gives the column positions in each parsed row: NAME 0, COUNT 1, AMOUNT 2,
         * STATUS 3. Reordering the constants changes which column is read.
         */
        private enum SummaryColumn {
            NAME, COUNT, AMOUNT, STATUS
        }

        private SummaryAdapter mAdapter;

        private EntryFieldView mEntryCountTotal;
        private EntryFieldView mEntryAmountTotal;

        /**
         * Orders entries by ascending index, the sequence number given while parsing; it is the
         * adapter's only sort key.
         */
        private static final Comparator<SummaryEntry> INDEX_COMPARATOR = Comparators.comparing(SummaryEntry::getIndex);

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Created in onCreate rather than onCreateView, so the adapter and its rows outlive a
            // recreated view of the same fragment instance.
            mAdapter = new SummaryAdapter(INDEX_COMPARATOR);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // attachToRoot is false because the fragment framework adds the returned view to the
            // container itself.
            View rootView = inflater.inflate(R.layout.activity_eclaim_report_summary, container, false);

            // retrieve entry views
            mEntryCountTotal = rootView.findViewById(R.id.eclaim_report_summary_count_total);
            mEntryAmountTotal = rootView.findViewById(R.id.eclaim_report_summary_amount_total);

            // retrieve progress bar
            mProgressBar = rootView.findViewById(R.id.progress_bar);

            // retrieve recycler view
            mRecyclerView = rootView.findViewById(android.R.id.list);

            // The inherited progress bar and recycler view fields must be assigned here, since
            // onResume and executeTask use them.
            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();

            // set my adapter
            if (mRecyclerView.getAdapter() != mAdapter) {
                // Set only when different, since setting the same adapter again would drop and
                // rebind every visible row on each resume.
                mRecyclerView.setAdapter(mAdapter);
            }

            // A RecyclerView lays out nothing without a layout manager; a vertical list is added
            // once and kept on later resumes.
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
            // A new single-thread executor per call runs its two tasks one after the other, so the
            // show-progress runnable is posted to the UI thread before the parse task can post the
            // hide. This order holds only within one call, because each call has its own executor.
            ExecutorService executor = Executors.newSingleThreadExecutor(threadFactory);
            // Read on the calling thread before any task is queued, so the background thread never
            // touches the adapter. Example: page 0 gives 0; a later page arriving with 25 rows
            // already listed gives 25, so its rows are numbered 25, 26 and so on.
            final int firstIndex = pageCount == 0 ? 0 : mAdapter.getItemCount();

            /* show progress bar ------------------------------------------------------------*/
            executor.execute(() -> {
                // getActivity returns null once the fragment is detached; the task then posts
                // nothing.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
            });

            /* do this in a background thread -----------------------------------------------*/
            executor.execute(() -> {

                // Parse string response into individual row strings
                String[] entriesArray = FormatHelper.splitLevel2InputString(response);

                // split each row string into expected columns
                List<SummaryEntry> newValues = new ArrayList<>();

                // Only non-TOTAL rows advance the index. List entries get consecutive values,
                // starting at 0 for page 0 and after the existing rows for later pages.
                int index = firstIndex;
                for (String entryString : entriesArray) {
                    // A TOTAL row needs at least three columns and any other row at least four;
                    // with fewer, the array access below throws on the background thread.
                    String[] columnArray = FormatHelper.splitInputString(entryString);

                    // Case-sensitive substring test: "GRAND TOTAL" matches, "Total" does not.
                    // Matching rows only update the footer fields and never enter the list; if
                    // several match, the last one posted wins.
                    if (columnArray[SummaryColumn.NAME.ordinal()].contains("TOTAL")) {
                        FragmentActivity activity = getActivity();
                        if (activity == null) {
                            // Returning here also drops every remaining row of this response.
                            return;
                        }
                        activity.runOnUiThread(() -> {
                            mEntryCountTotal.setValue(columnArray[SummaryColumn.COUNT.ordinal()]);
                            mEntryAmountTotal.setValue(columnArray[SummaryColumn.AMOUNT.ordinal()]);
                        });
                    } else {
                        newValues.add(new SummaryEntry(index,
                                columnArray[SummaryColumn.NAME.ordinal()],
                                columnArray[SummaryColumn.COUNT.ordinal()],
                                columnArray[SummaryColumn.AMOUNT.ordinal()],
                                columnArray[SummaryColumn.STATUS.ordinal()]));
                        index++;
                    }
                }

                /* return result to user on UI Thread -----------------------------------------*/
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // All adapter and view changes happen on the UI thread, as RecyclerView requires.
                activity.runOnUiThread(() -> {
                    // pageCount is read when this runnable runs on the UI thread, not when
                    // executeTask was called.
                    if (pageCount == 0) {
                        // completely replace all local items with items from server
                        mAdapter.replaceAll(newValues);
                    } else {
                        // keep adding items from server
                        mAdapter.addAll(newValues);
                    }
                    // Posted after the show runnable from the first task, so the bar ends hidden
                    // once the rows are applied.
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // shutdown refuses further tasks but still runs the two already queued; the daemon
            // worker then ends.
            executor.shutdown();
        }

        /**
         * Immutable row model; count and amount stay the server's strings and are displayed
         * unparsed.
         */
        static class SummaryEntry {

            private final int index;
            private final String name;
            private final String count;
            private final String amount;
            private final String status;

            public SummaryEntry(int index, String name, String count, String amount, String status) {
                this.index = index;
                this.name = name;
                this.count = count;
                this.amount = amount;
                this.status = status;
            }

            public int getIndex() {
                return index;
            }

            public String getName() {
                return name;
            }

            public String getCount() {
                return count;
            }

            public String getAmount() {
                return amount;
            }

            public String getStatus() {
                return status;
            }
        }

        /**
         * Keeps entries in a SortedList ordered by the given comparator and forwards each list
         * change to the matching RecyclerView notification, so row positions stay in step with the
         * data.
         */
        static class SummaryAdapter extends SortedListAdapter<SummaryAdapter.SummaryViewHolder, SummaryEntry> {

            public SummaryAdapter(final Comparator<SummaryEntry> comparator) {
                super();
                // mSortedList is inherited from SortedListAdapter and assigned here, so it exists
                // before any bind or add call.
                mSortedList = new SortedList<>(SummaryEntry.class, new SortedList.Callback<SummaryEntry>() {
                    @Override
                    public int compare(SummaryEntry o1, SummaryEntry o2) {
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(SummaryEntry oldItem, SummaryEntry newItem) {
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(SummaryEntry item1, SummaryEntry item2) {
                        // Identity check: two entries are the same item only if they are the same
                        // object, so equal values parsed from another response are still different
                        // items.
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
            public SummaryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.activity_eclaim_report_summary_entry, parent, false);

                return new SummaryViewHolder(view);
            }

            @Override
            public void onBindViewHolder(@NonNull SummaryViewHolder holder, int position) {
                // position indexes the sorted order, so row 0 is the entry with the smallest
                // index.
                holder.bindData(mSortedList.get(position));
            }

            /**
             * Looks up the row's four views once per inflated layout, so binding only sets values.
             */
            static class SummaryViewHolder extends RecyclerView.ViewHolder {

                private final TextView textName;
                private final TextView textStatus;
                private final EntryFieldView entryCount;
                private final EntryFieldView entryAmount;

                public SummaryViewHolder(View itemView) {
                    super(itemView);

                    // retrieve view
                    textName = itemView.findViewById(R.id.eclaim_report_summary_name);
                    textStatus = itemView.findViewById(R.id.eclaim_report_summary_status);
                    entryCount = itemView.findViewById(R.id.eclaim_report_summary_count);
                    entryAmount = itemView.findViewById(R.id.eclaim_report_summary_amount);
                }

                /**
                 * Count and amount go through EntryFieldView.setValue; name and status use plain
                 * setText.
                 */
                private void bindData(SummaryEntry summaryEntry) {
                    textName.setText(summaryEntry.getName());
                    textStatus.setText(summaryEntry.getStatus());
                    entryCount.setValue(summaryEntry.getCount());
                    entryAmount.setValue(summaryEntry.getAmount());
                }
            }
        }
    }
}
