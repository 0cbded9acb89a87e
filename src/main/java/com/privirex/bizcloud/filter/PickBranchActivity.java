/*
 * Lists branches for the user to pick from and returns the chosen one's name and UUID to the
 * caller. The activity sets the PICK_BRANCH server action and hosts a PickBranchFragment under a
 * fixed tag. The fragment's executeTask parses the response text on a background thread into
 * PickBranch rows numbered in arrival order, then hands them to a SortedList-backed adapter on the
 * UI thread, replacing the list for the first page and appending later pages. Tapping a row sets
 * RESULT_OK with both extras and finishes the activity.
 */
package com.privirex.bizcloud.filter;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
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

public class PickBranchActivity extends ListActivity {
    /**
     * Extra keys read by FilterPickFragment's branch launcher, which needs both to be present.
     */
    public static final String BRANCH_NAME = "com.privirex.bizcloud.PickBranchActivity.BRANCH_NAME";
    public static final String BRANCH_UUID = "com.privirex.bizcloud.PickBranchActivity.BRANCH_UUID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so it is already set while the base class's onCreate
        // runs.
        mTableServerAction = ServerActionHelper.ServerAction.PICK_BRANCH;

        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();

        // Reuse the fragment if one is already attached under the tag
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");

        if (mRecyclerFragment == null) {
            mRecyclerFragment = new PickBranchFragment();
        }

        Bundle bundle = new Bundle();
        // Hands the server action to the fragment as its ARG_TABLE_SERVER_ACTION argument.
        bundle.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(bundle);

        // Add the fragment if it's new
        if (savedInstanceState == null) {
            // After recreation the fragment manager restores the fragment itself, so adding it
            // again would attach a second copy.
            fragmentManager.beginTransaction().add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG").commit();
        }
    }

    public static class PickBranchFragment extends RecyclerFragment {

        /**
         * Sorting by arrival index keeps rows in the order the response lists them.
         */
        private static final Comparator<PickBranch> INDEX_COMPARATOR = Comparators.comparing(PickBranch::getIndex);

        private PickBranchAdapter mAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mAdapter = new PickBranchAdapter(INDEX_COMPARATOR);
            // A tap returns the branch's name and UUID as RESULT_OK extras and closes the picker
            // with the reverse of the slide used to open it.
            mAdapter.setOnBranchClickListener(pickBranch -> {
                Intent intent = new Intent();
                intent.putExtra(BRANCH_NAME, pickBranch.getName());
                intent.putExtra(BRANCH_UUID, pickBranch.getUuid());
                requireActivity().setResult(RESULT_OK, intent);
                requireActivity().finish();
                requireActivity().overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
            });
        }

        @Override
        public void onResume() {
            super.onResume();
            // The same adapter and layout manager are kept across resumes, so the scroll position
            // stays.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(String data) {
            // A new single-thread executor per call with a daemon thread; shutdown after execute
            // still lets the one queued task run before the thread ends.
            ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
                Thread t = new Thread(runnable);
                t.setDaemon(true);
                return t;
            });

            executor.execute(() -> {
                // The fragment may already be detached; with no activity there is no UI thread to
                // post to, so the task stops.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> mProgressBar.setVisibility(RecyclerView.VISIBLE));

                List<PickBranch> pickBranchList = new ArrayList<>();

                // The outer split gives one string per branch and the inner split gives its
                // fields; each row needs at least five fields because the name comes from field 4
                // and the UUID from field 2.
                String[] pickBranchArray = FormatHelper.splitLevel2InputString(data);
                // The index counts from 0 within this call. Later pages are offset on the UI thread.
                int index = 0;
                for (String s : pickBranchArray) {
                    String[] value = FormatHelper.splitInputString(s);
                    PickBranch entry = new PickBranch(index, value[PickBranchColumn.NAME.getColumn()],
                            value[PickBranchColumn.UUID.getColumn()]);
                    pickBranchList.add(entry);
                    ++index;
                }

                // Checked again because the fragment can detach while parsing runs.
                activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    // A pageCount of 0 means the first page, whose rows replace the whole list.
                    if (pageCount == 0) {
                        mAdapter.replaceAll(pickBranchList);
                    } else {
                        // Later pages continue the index after the rows already shown.
                        int offset = mAdapter.getItemCount();
                        List<PickBranch> pageList = new ArrayList<>();
                        for (PickBranch b : pickBranchList) {
                            // For example, with 20 rows shown, a page parsed as indices 0 to 9 is
                            // stored as 20 to 29, so the sorted list places it after them.
                            pageList.add(new PickBranch(offset + b.getIndex(), b.getName(), b.getUuid()));
                        }
                        mAdapter.addAll(pageList);
                    }
                    mProgressBar.setVisibility(RecyclerView.GONE);
                });
            });
            executor.shutdown();

        }

        /**
         * Field positions within one split branch row.
         */
        private enum PickBranchColumn {
            NAME(4),
            UUID(2);

            private final int column;

            int getColumn() {
                return column;
            }

            PickBranchColumn(int column) {
                this.column = column;
            }
        }

        /**
         * One immutable row; equals is not overridden, so two rows are equal only when they are
         * the same object.
         */
        private static class PickBranch {
            private final int index;
            private final String name;
            private final String uuid;

            PickBranch(int index, String name, String uuid) {
                this.index = index;
                this.name = name;
                this.uuid = uuid;
            }

            public int getIndex() {
                return index;
            }

            String getName() {
                return name;
            }

            String getUuid() {
                return uuid;
            }
        }

        private static class PickBranchAdapter extends SortedListAdapter<PickBranchAdapter.PickBranchViewHolder, PickBranch>
                implements View.OnClickListener {


            interface OnBranchClickListener {
                void onBranchClick(PickBranch branch);
            }

            private OnBranchClickListener onBranchClickListener;

            public PickBranchAdapter(Comparator<PickBranch> comparator) {
                super();
                // The callback orders items with the given comparator and forwards SortedList
                // changes to the RecyclerView notify methods.
                mSortedList = new SortedList<>(PickBranch.class, new SortedList.Callback<PickBranch>() {
                    @Override
                    public int compare(PickBranch o1, PickBranch o2) {
                        return comparator.compare(o1, o2);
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

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(PickBranch oldItem, PickBranch newItem) {
                        return oldItem.equals(newItem);
                    }

                    // With both checks comparing identity, replaceAll treats every row of a new
                    // response as new, removing the old rows and inserting the new ones.
                    @Override
                    public boolean areItemsTheSame(PickBranch item1, PickBranch item2) {
                        return item1 == item2;
                    }
                });
            }

            public void setOnBranchClickListener(OnBranchClickListener onBranchClickListener) {
                this.onBranchClickListener = onBranchClickListener;
            }

            @Override
            public void onClick(View view) {
                if (onBranchClickListener != null) {
                    // Row views are direct children of the RecyclerView, so the parent is the
                    // list; NO_POSITION is skipped because a view being removed has no layout
                    // position.
                    RecyclerView recyclerView = (RecyclerView) view.getParent();
                    int position = recyclerView.getChildLayoutPosition(view);
                    if (position != RecyclerView.NO_POSITION) {
                        onBranchClickListener.onBranchClick(mSortedList.get(position));
                    }
                }
            }

            @NonNull
            @Override
            public PickBranchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_pick_branch_entry, parent, false);
                // The adapter itself handles clicks for every row.
                itemView.setOnClickListener(this);
                return new PickBranchViewHolder(itemView);
            }

            @Override
            public void onBindViewHolder(@NonNull PickBranchViewHolder holder, int position) {
                holder.bindData(mSortedList.get(position));
            }

            static class PickBranchViewHolder extends RecyclerView.ViewHolder {

                private final TextView textName;

                public PickBranchViewHolder(View itemView) {
                    super(itemView);
                    textName = itemView.findViewById(R.id.pick_branch_name);
                }

                /**
                 * Only the name is shown; the UUID travels only in the result.
                 */
                private void bindData(PickBranch entry) {
                    textName.setText(entry.getName());
                }
            }
        }
    }
}
