/*
 * Shows the signed-in user's leave applications as a scrolling list of cards and opens a detail
 * screen when one is tapped. The activity picks the server action and attaches a single
 * retained-by-tag fragment, whose base class fetches data and hands the raw response string to
 * executeTask. That method parses the string off the main thread into parcelables, numbers them in
 * arrival order, and pushes them into a SortedList-backed adapter ordered by that number. A detail
 * screen returning RESULT_OK makes the fragment call setFilterValues again, and a success extra
 * left by the apply screen shows a one-time dialog.
 */
package com.privirex.bizcloud.eleave;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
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
import com.privirex.bizcloud.parcelable.LeaveHistoryParcelable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java9.util.Comparators;

public class LeaveHistoryActivity extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already set while the base activity's own
        // creation runs; it is also passed to the fragment below.
        mTableServerAction = ServerActionHelper.ServerAction.ELEAVE_LEAVE_HISTORY;
        super.onCreate(savedInstanceState);

        // handle recycler fragment
        FragmentManager fm = getSupportFragmentManager();
        // After a configuration change the fragment manager has already restored the fragment
        // under this tag, so looking it up first avoids stacking a second copy in the container.
        mRecyclerFragment = (RecyclerFragment) fm.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        // create fragment if it previously didn't exist, else use existing fragment
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new LeaveHistoryFragment();
        }
        // bundle arguments to recycler fragment
        Bundle bundle = new Bundle();
        // Arguments are set on both a new and a found fragment, so the fragment always carries the
        // same server action as the activity.
        bundle.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION",
                mTableServerAction);
        mRecyclerFragment.setArguments(bundle);
        // initial transaction of fragment if previously didn't exist
        if (savedInstanceState == null) {
            // Only on a fresh start; when savedInstanceState is non-null the restored fragment is
            // already attached, and adding it again would duplicate it.
            fm.beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                    .commit();
        }
    }

    /**
     * Owns the adapter and the detail launcher for its whole life, so rows survive onResume
     * cycles; the base RecyclerFragment supplies mRecyclerView, mProgressBar, setFilterValues and
     * the call into executeTask.
     */
    public static class LeaveHistoryFragment extends RecyclerFragment {
        /**
         * Orders rows by the index given during parsing, so the list keeps the order in which
         * records appear in the server response rather than any field value.
         */
        private static final Comparator<LeaveHistoryParcelable> INDEX_COMPARATOR =
                Comparators.comparing(LeaveHistoryParcelable::getIndex);
        private ActivityResultLauncher<Intent> detailCancelLauncher;
        private LeaveHistoryAdapter mAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // The launcher has to be registered here, during creation, because the activity result
            // API rejects registration once the fragment has started.
            super.onCreate(savedInstanceState);
            // register launcher for the leave history detail result
            detailCancelLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // reload the list when the detail screen returns OK
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            setFilterValues();
                        }
                    }
            );
            // initialise adapter
            mAdapter = new LeaveHistoryAdapter(INDEX_COMPARATOR);
            // handle onClick of leave history adapter
            mAdapter.setOnLeaveHistoryClickListener(leaveHistory -> {
                // intent launcher to go to leave history detail
                Intent detailIntent = new Intent(getContext(), LeaveHistoryDetailActivity.class);
                // Only the group event ID travels to the detail screen; the tapped object itself
                // is not passed.
                detailIntent.putExtra("com.privirex.bizcloud.eleave.LeaveHistoryDetailActivity.INTENT_GROUP_EVENT_ID",
                        leaveHistory.getGroupEventID());
                detailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Launched through the registered launcher so the result comes back to the
                // callback above; the transition override is applied right after the launch.
                detailCancelLauncher.launch(detailIntent);
                requireActivity()
                        .overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            });
            // get and do actions according to intent action(s)
            Intent intent = requireActivity().getIntent();
            // The extra is read from the host activity's intent, so it reflects how the activity
            // was started rather than fragment arguments.
            if (intent.hasExtra("com.privirex.bizcloud.eleave.ApplyLeaveActivity.INTENT_LEAVE_SUCCESS")) {
                // success alert
                new AlertDialog.Builder(getContext())
                        .setTitle("Leave Application Success")
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                // remove extra to avoid duplicate action
                intent.removeExtra("com.privirex.bizcloud.eleave.ApplyLeaveActivity.INTENT_LEAVE_SUCCESS");
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // The adapter is created once in onCreate, so reattaching it when missing keeps the
            // rows already loaded; the layout manager is kept, and with it the scroll position.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                // The layout manager is only created when missing, so an existing one and its
                // scroll state are left alone.
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        /**
         * Runs the parse on a fresh one-thread executor per call, then posts the finished list
         * back to the main thread; each refresh builds a whole new list rather than editing rows.
         */
        @Override
        protected void executeTask(String result) {
            // initialise executor of single thread with daemon enabled for processing data
            ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable);
                // A daemon worker does not hold the process open if it is still parsing when
                // everything else ends.
                thread.setDaemon(true);
                return thread;
            });
            executor.execute(() -> {
                // show progress bar
                Activity activity = getActivity();
                // The fragment may already be detached when the task starts; without an activity
                // there is no UI thread to post to, so the work is dropped.
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
                // process data in new thread
                List<LeaveHistoryParcelable> leaveHistoryList = new ArrayList<>();
                String[] level1 = FormatHelper.splitLevel2InputString(result);
                // Sequence number fed to the comparator; for three records the rows get 0, 1 and 2
                // and display in that order.
                int i = 0;
                for (String value : level1) {
                    // Each record must split into at least nine fields, because GROUP_EVENT_ID
                    // reads position 8; a shorter record throws out of the worker.
                    String[] level2 = FormatHelper.splitInputString(value);
                    LeaveHistoryParcelable leaveHistory = new LeaveHistoryParcelable(
                            i,
                            level2[LeaveHistoryColumn.USER_NAME.column],
                            level2[LeaveHistoryColumn.DAY.column],
                            level2[LeaveHistoryColumn.TYPE.column],
                            level2[LeaveHistoryColumn.FROM.column],
                            level2[LeaveHistoryColumn.TO.column],
                            level2[LeaveHistoryColumn.RESUME.column],
                            level2[LeaveHistoryColumn.STATUS.column],
                            level2[LeaveHistoryColumn.CREATED_ON.column],
                            level2[LeaveHistoryColumn.GROUP_EVENT_ID.column]
                    );
                    leaveHistoryList.add(leaveHistory);
                    i++;
                }
                // update content adapter and remove progress bar
                activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    // Adapter and progress bar are touched only on the UI thread, since
                    // RecyclerView notifications must come from the main thread.
                    mAdapter.replaceAll(leaveHistoryList);
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // shutdown lets the queued task finish and then lets the worker thread end, so each
            // call leaves no idle thread behind.
            executor.shutdown();
        }

        /**
         * Maps each field to its position in a split record; the order of the constants does not
         * match the positions, for example DAY is listed second but reads field 7.
         */
        private enum LeaveHistoryColumn {
            USER_NAME(0),
            DAY(7),
            TYPE(1),
            FROM(2),
            TO(3),
            RESUME(4),
            STATUS(5),
            CREATED_ON(6),
            GROUP_EVENT_ID(8);

            final int column;

            LeaveHistoryColumn(int column) {
                this.column = column;
            }
        }

        /**
         * Feeds the list from a SortedList whose callback turns its insert, remove and move events
         * into RecyclerView notifications, and acts as the click listener of every row view.
         */
        static class LeaveHistoryAdapter extends SortedListAdapter<LeaveHistoryAdapter.LeaveHistoryViewHolder,
                LeaveHistoryParcelable> implements View.OnClickListener {
            private OnLeaveHistoryClickListener onLeaveHistoryClickListener;

            public LeaveHistoryAdapter(Comparator<LeaveHistoryParcelable> comparator) {
                mSortedList = new SortedList<>(LeaveHistoryParcelable.class, new SortedList.Callback<LeaveHistoryParcelable>() {
                    @Override
                    public int compare(LeaveHistoryParcelable o1, LeaveHistoryParcelable o2) {
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(LeaveHistoryParcelable oldItem, LeaveHistoryParcelable newItem) {
                        // Uses the parcelable's equals, so contents count as unchanged only when
                        // that method says the two objects match.
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(LeaveHistoryParcelable item1, LeaveHistoryParcelable item2) {
                        // Reference identity: two separately parsed objects are never the same
                        // item, even when every field is equal.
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

            public void setOnLeaveHistoryClickListener(OnLeaveHistoryClickListener onLeaveHistoryClickListener) {
                this.onLeaveHistoryClickListener = onLeaveHistoryClickListener;
            }

            @NonNull
            @Override
            public LeaveHistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.activity_eleave_leave_history_entry, parent, false);
                // One adapter-wide listener is shared by all rows instead of one per holder; the
                // row is found again on click from its position.
                view.setOnClickListener(this);
                return new LeaveHistoryViewHolder(view);
            }

            @Override
            public void onBindViewHolder(@NonNull LeaveHistoryViewHolder holder, int position) {
                holder.bindData(mSortedList.get(position));
            }

            @Override
            public void onClick(View v) {
                if (onLeaveHistoryClickListener != null) {
                    // The inflated row is the direct child of the RecyclerView, which is what
                    // makes this cast and the position lookup work.
                    RecyclerView recyclerView = (RecyclerView) v.getParent();
                    int position = recyclerView.getChildLayoutPosition(v);
                    // NO_POSITION comes back for a view that is not laid out, for example while it
                    // is being removed, and such taps are ignored.
                    if (position != RecyclerView.NO_POSITION) {
                        // The layout position indexes straight into the sorted list, since the
                        // adapter shows items in SortedList order.
                        onLeaveHistoryClickListener.onLeaveHistoryClick(mSortedList.get(position));
                    }
                }
            }

            /**
             * Implemented by the fragment as a lambda that opens the detail screen for the tapped
             * record.
             */
            interface OnLeaveHistoryClickListener {
                void onLeaveHistoryClick(LeaveHistoryParcelable leaveHistory);
            }

            /**
             * Looks up every child view once in the constructor, so binding only sets values.
             */
            static class LeaveHistoryViewHolder extends RecyclerView.ViewHolder {
                private final TextView textUserName;
                private final TextView textType;
                private final TextView textStatus;
                private final EntryFieldView entryDay;
                private final EntryFieldView entryFrom;
                private final EntryFieldView entryTo;
                private final EntryFieldView entryResume;
                private final EntryFieldView entryCreatedOn;

                LeaveHistoryViewHolder(@NonNull View itemView) {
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

                private void bindData(LeaveHistoryParcelable leaveHistory) {
                    // fill the entry views and tint the status label
                    textUserName.setText(leaveHistory.getUserName());
                    textType.setText(leaveHistory.getType());
                    textStatus.setText(leaveHistory.getStatus());
                    textStatus.setTextColor(getTextColor(leaveHistory.getStatus()));
                    // The status label's background is tinted with the status colour drawn over
                    // it; for a status without a colour the filter colour is 0, fully transparent.
                    textStatus.getBackground().setColorFilter(getColor(leaveHistory.getStatus()), PorterDuff.Mode.SRC_ATOP);
                    entryDay.setValue(leaveHistory.getDay());
                    entryFrom.setValue(leaveHistory.getFrom());
                    entryTo.setValue(leaveHistory.getTo());
                    entryResume.setValue(leaveHistory.getResume());
                    entryCreatedOn.setValue(leaveHistory.getCreatedOn());
                }

                /**
                 * Returns a resolved ARGB colour, not a resource ID, despite the variable name;
                 * any status outside the five listed cases yields 0.
                 */
                private int getColor(String status) {
                    int colorId = 0;
                    switch (status) {
                        case "Pending":
                            // Each case resolves against the row's context, so the colour follows
                            // that context's resources.
                            colorId = ContextCompat.getColor(itemView.getContext(), R.color.leave_history_status_pending);
                            break;
                        case "Approved":
                            colorId = ContextCompat.getColor(itemView.getContext(), R.color.leave_history_status_approved);
                            break;
                        case "Rejected":
                            colorId = ContextCompat.getColor(itemView.getContext(), R.color.leave_history_status_rejected);
                            break;
                        case "Canceled":
                            colorId = ContextCompat.getColor(itemView.getContext(), R.color.leave_history_status_canceled);
                            break;
                        case "In Progress":
                            colorId = ContextCompat.getColor(itemView.getContext(), R.color.leave_history_status_in_progress);
                            break;
                    }
                    return colorId;
                }

                /**
                 * Pairs with getColor: Pending, Approved and Rejected get white text, while
                 * Canceled, In Progress and every unlisted status fall through to black.
                 */
                private int getTextColor(String status) {
                    int colorId;
                    Context context = itemView.getContext();
                    switch (status) {
                        case "Pending":
                        case "Approved":
                        case "Rejected":
                            colorId = ContextCompat.getColor(context, android.R.color.white);
                            break;
                        case "Canceled":
                        case "In Progress":
                        default:
                            colorId = ContextCompat.getColor(context, android.R.color.black);
                            break;
                    }
                    return colorId;
                }
            }
        }
    }
}
