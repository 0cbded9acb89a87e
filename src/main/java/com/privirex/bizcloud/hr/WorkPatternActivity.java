/*
 * Fetches the work pattern list from the server and shows it, opening a detail screen when a row
 * is tapped. The activity sets the server action, passes it to a list fragment, and attaches the
 * fragment once. The fragment parses each response on a background thread into WorkPattern rows.
 * Rows are numbered in arrival order and handed to a SortedList-backed adapter on the UI thread. A
 * first page replaces the list and later pages are appended.
 */
package com.privirex.bizcloud.hr;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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

public class WorkPatternActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The same server action is also handed to the fragment through its arguments below.
        mTableServerAction = ServerActionHelper.ServerAction.HR_WORK_PATTERN;
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the FragmentManager has already restored the earlier fragment under
        // this tag, so it is reused rather than replaced by a second instance.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new WorkPatternFragment();
        }
        Bundle args = new Bundle();
        args.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(args);
        // Only added on a fresh start, because on recreation the restored fragment is already in
        // the container and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                    .commit();
        }
    }

    public static class WorkPatternFragment extends RecyclerFragment {
        /**
         * Sorting by the arrival index keeps the rows in the order the server sent them.
         */
        private static final Comparator<WorkPattern> INDEX_COMPARATOR = Comparators.comparing(WorkPattern::getIndex);
        private WorkPatternAdapter mAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mAdapter = new WorkPatternAdapter(INDEX_COMPARATOR);
            // Passes the row's id and display name; the detail activity reads the name from the
            // title key for its tab title.
            mAdapter.setOnWorkPatternClickListener(workPattern -> {
                Intent intent = new Intent(getContext(), WorkPatternDetailActivity.class);
                intent.putExtra("com.privirex.bizcloud.DetailFragment.INPUT_KEY", workPattern.getId());
                intent.putExtra("com.privirex.bizcloud.TableDetailFragment.TITLE_KEY", workPattern.getWorkPattern());
                startActivity(intent);
            });
        }

        @Override
        public void onResume() {
            super.onResume();
            // The adapter and layout manager are attached only when missing, so the scroll
            // position is kept; the adapter itself lives as long as the fragment.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(final String output) {
            // A new single-thread executor per request runs the parsing off the UI thread; the
            // daemon flag keeps its thread from holding the process open.
            ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                return thread;
            });
            executor.execute(() -> {
                FragmentActivity activity = getActivity();
                // The fragment may already be detached when the task starts, and then there is no
                // activity to post UI work to.
                if (activity == null) {
                    return;
                }
                // Views may only be touched on the main thread, so visibility changes are posted
                // there.
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
                final List<WorkPattern> workPatternList = new ArrayList<>();
                WorkPattern workPattern;
                String[] workPatternArray = new String[0];
                // Example: with 20 rows shown and a later page of 3, the new rows get indexes 20,
                // 21 and 22 and sort after the existing ones.
                int index = pageCount == 0 ? 0 : mAdapter.getItemCount();
                // An empty or null response leaves the array empty, so the loop adds nothing and a
                // first page clears the list.
                if (!TextUtils.isEmpty(output)) {
                    workPatternArray = FormatHelper.splitLevel2InputString(output);
                }
                for (String preWorkPattern : workPatternArray) {
                    String[] value = FormatHelper.splitInputString(preWorkPattern);
                    // The index counts on from the rows already shown when a later page is added.
                    workPattern = new WorkPattern(index,
                            value[WorkPatternColumn.WORK_PATTERN.column],
                            value[WorkPatternColumn.ID.column]);
                    workPatternList.add(workPattern);
                    index++;
                }
                // Adapter changes fire RecyclerView notifications through the SortedList callback,
                // so they run on the UI thread too.
                activity.runOnUiThread(() -> {
                    if (pageCount == 0) {
                        mAdapter.replaceAll(workPatternList);
                    } else {
                        mAdapter.addAll(workPatternList);
                    }
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // Shutdown lets the task already queued finish and then lets the thread end.
            executor.shutdown();
        }

        private static class WorkPatternAdapter extends SortedListAdapter<WorkPatternAdapter.WorkPatternViewHolder, WorkPattern>
                implements View.OnClickListener{
            /**
             * Holds the rows the adapter shows; its callback turns every change into the matching
             * RecyclerView notification.
             */
            private final SortedList<WorkPattern> mSortedList;
            private final Comparator<WorkPattern> mComparator;

            public WorkPatternAdapter(Comparator<WorkPattern> comparator) {
                // The callback only calls compare after rows are added, by which time mComparator
                // has been assigned below.
                mSortedList = new SortedList<>(WorkPattern.class, new SortedList.Callback<WorkPattern>() {
                    @Override
                    public int compare(WorkPattern o1, WorkPattern o2) {
                        return mComparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(WorkPattern oldItem, WorkPattern newItem) {
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(WorkPattern item1, WorkPattern item2) {
                        // Identity comparison: a freshly parsed row never counts as the same item
                        // as an older row with equal fields.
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

            @Override
            public void replaceAll(final List<WorkPattern> workPatterns) {
                mSortedList.beginBatchedUpdates();
                // Walking from the end means a removal never shifts a position that is still to be
                // visited.
                for (int i = mSortedList.size() - 1; i >= 0; i--) {
                    final WorkPattern workPattern = mSortedList.get(i);
                    // WorkPattern does not override equals, so contains only matches the very same
                    // object; a refresh with newly parsed rows removes every old row.
                    if (!workPatterns.contains(workPattern)) {
                        mSortedList.remove(workPattern);
                    }
                }
                // SortedList places each row by the comparator, so the order of the input list
                // does not matter.
                mSortedList.addAll(workPatterns);
                mSortedList.endBatchedUpdates();
            }

            private OnWorkPatternClickListener onWorkPatternClickListener;

            interface OnWorkPatternClickListener {
                void onWorkPatternClick(WorkPattern workPattern);
            }

            void setOnWorkPatternClickListener(OnWorkPatternClickListener onWorkPatternClickListener) {
                this.onWorkPatternClickListener = onWorkPatternClickListener;
            }

            @Override
            public WorkPatternViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.activity_hr_work_pattern_entry, parent, false);
                // One listener, the adapter, serves all item views; the row is worked out from the
                // view's position at click time.
                view.setOnClickListener(this);
                return new WorkPatternViewHolder(view);
            }

            @Override
            public void onBindViewHolder(WorkPatternViewHolder holder, int position) {
                holder.bindData(mSortedList.get(position));
            }

            @Override
            public int getItemCount() {
                return mSortedList.size();
            }

            @Override
            public void onClick(View view) {
                if (onWorkPatternClickListener != null) {
                    // Item views are direct children of the RecyclerView, so the parent cast holds
                    // for views this adapter inflates.
                    final RecyclerView recyclerView = (RecyclerView) view.getParent();
                    final int position = recyclerView.getChildLayoutPosition(view);
                    // A view being removed or not yet laid out has no position, and the click is
                    // then ignored.
                    if (position != RecyclerView.NO_POSITION) {
                        onWorkPatternClickListener.onWorkPatternClick(mSortedList.get(position));
                    }
                }
            }

            static class WorkPatternViewHolder extends RecyclerView.ViewHolder {
                private final TextView textWorkPattern;

                WorkPatternViewHolder(View itemView) {
                    super(itemView);
                    textWorkPattern = itemView.findViewById(R.id.work_pattern);
                }

                private void bindData(WorkPattern workPattern) {
                    textWorkPattern.setText(workPattern.getWorkPattern());
                }
            }
        }

        /**
         * Immutable row: index is the sort key, workPattern the text shown and id the key sent to
         * the detail screen.
         */
        private static class WorkPattern {
            private final int index;
            private final String workPattern;
            private final String id;

            WorkPattern(int index, String workPattern, String id) {
                this.index = index;
                this.workPattern = workPattern;
                this.id = id;
            }

            public int getIndex() {
                return index;
            }

            String getWorkPattern() {
                return workPattern;
            }

            String getId() {
                return id;
            }
        }

        /**
         * Positions inside one split response row: column 1 holds the id and column 2 the pattern
         * name.
         */
        private enum WorkPatternColumn {
            WORK_PATTERN(2),
            ID(1);

            final int column;

            WorkPatternColumn(int column) {
                this.column = column;
            }
        }
    }
}
