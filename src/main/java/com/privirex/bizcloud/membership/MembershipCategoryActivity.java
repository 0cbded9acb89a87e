/*
 * Shows membership categories as a scrolling list and opens a detail screen when a row is tapped.
 * The activity fixes the server action to MEMBERSHIP_CATEGORY, then reuses or creates the list
 * fragment under a fixed tag and hands it that action through its arguments. The fragment parses
 * the string passed to executeTask into MembershipCategory objects on a background thread, then
 * pushes them into a SortedList-backed adapter on the UI thread. Rows keep the order of the input
 * because each carries its input position as an index and the adapter sorts by it. A tap maps the
 * row view back to its item and starts MembershipCategoryDetailActivity with that item's uuid.
 */
package com.privirex.bizcloud.membership;

import android.content.Intent;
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

public class MembershipCategoryActivity extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned ahead of super.onCreate, so the action is already set for the whole of the base
        // class's onCreate; moving it below the call would leave it unset there.
        mTableServerAction = ServerActionHelper.ServerAction.MEMBERSHIP_CATEGORY;
        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        // After a configuration change the fragment manager restores the earlier fragment under
        // this tag, so looking it up first avoids building a second one; on a first start the
        // lookup returns null.
        mRecyclerFragment = (RecyclerFragment) fm.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");

        if (mRecyclerFragment == null) {
            mRecyclerFragment = new MembershipCategoryFragment();
        }

        // The arguments are rebuilt on every onCreate and set on the found fragment as well as on
        // a new one, so both carry the current server action.
        Bundle args = new Bundle();
        args.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(args);

        // The fragment is added only on a first start, because on recreation the fragment manager
        // puts restored fragments back into their containers itself and a second add would stack a
        // duplicate.
        if (savedInstanceState == null) {
            fm.beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                    .commit();
        }
    }

    /**
     * List screen body: loads rows in executeTask, shows them through MembershipCategoryAdapter
     * and routes row taps to the detail activity.
     */
    public static class MembershipCategoryFragment extends RecyclerFragment {
        /**
         * Ascending by index, which is each row's position in the input, so the list shows rows in
         * the order the input gave them.
         */
        private static final Comparator<MembershipCategory> INDEX_COMPARATOR = Comparators.comparing(MembershipCategory::getIndex);

        /**
         * Built once in onCreate and owned by the fragment, so it and its rows outlive a recreated
         * view; onResume attaches it to the RecyclerView.
         */
        private MembershipCategoryAdapter mAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            mAdapter = new MembershipCategoryAdapter(INDEX_COMPARATOR);
            // The uuid is the only data handed to the detail screen; everything else there is
            // loaded again.
            mAdapter.setOnMembershipCategoryClickListener(membershipCategory -> {
                Intent intent = new Intent(getContext(), MembershipCategoryDetailActivity.class);
                intent.putExtra("com.privirex.bizcloud.DetailFragment.INPUT_KEY", membershipCategory.getUuid());
                startActivity(intent);
            });
        }

        @Override
        public void onResume() {
            super.onResume();

            // Runs on every resume. The layout manager, the adapter instance and the rows it
            // holds are kept.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(String input) {
            // A new single-thread executor is made on each call. Its thread is a daemon, so a
            // pending parse never keeps the process from exiting.
            ExecutorService executorService = Executors.newSingleThreadExecutor(runnable -> {
                Thread t = new Thread(runnable);
                t.setDaemon(true);
                return t;
            });

            executorService.execute(() -> {
                // This lambda runs on the worker thread, so view changes are posted to the UI
                // thread. The task stops if the fragment is detached by then.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // The spinner is shown before parsing starts and hidden in the same UI-thread
                // block that installs the rows.
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

                List<MembershipCategory> membershipCategoryList = new ArrayList<>();
                // Zero-based row counter stored as the item's index; for three input rows the
                // items get 0, 1 and 2 and sort into that order.
                int i = 0;
                // Each element of the outer split is handled as one row and its fields are read by
                // fixed position; if the outer split yields no rows, an empty list goes to
                // replaceAll.
                for (String s: FormatHelper.splitLevel2InputString(input)) {
                    String[] membershipCategoryInputArray = FormatHelper.splitInputString(s);
                    // Fields are picked by the positions in MembershipCategoryColumn, so each row
                    // must split into at least 31 fields since PARENT_CATEGORY reads position 30;
                    // a shorter row throws ArrayIndexOutOfBoundsException on the worker thread and
                    // the rows are never posted.
                    MembershipCategory membershipCategory = new MembershipCategory(
                            i,
                            membershipCategoryInputArray[MembershipCategoryColumn.UUID.getColumn()],
                            membershipCategoryInputArray[MembershipCategoryColumn.CATEGORY.getColumn()],
                            membershipCategoryInputArray[MembershipCategoryColumn.DESCRIPTION.getColumn()],
                            membershipCategoryInputArray[MembershipCategoryColumn.CATEGORY_COMMISSION.getColumn()],
                            membershipCategoryInputArray[MembershipCategoryColumn.LOGIN_STATUS.getColumn()],
                            membershipCategoryInputArray[MembershipCategoryColumn.PARENT_CATEGORY.getColumn()],
                            membershipCategoryInputArray[MembershipCategoryColumn.TOTAL_MEMBERS.getColumn()]);
                    membershipCategoryList.add(membershipCategory);
                    i++;
                }

                // The list is finished on the worker before this block is posted, and the worker
                // writes nothing to it afterwards, so the UI thread reads a complete list.
                activity.runOnUiThread(() -> {
                    mAdapter.replaceAll(membershipCategoryList);
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // shutdown only stops new submissions; the task queued above still runs to the end,
            // then the thread ends and the executor is released.
            executorService.shutdown();
        }

        /**
         * Renders MembershipCategory rows in comparator order and serves as the single click
         * listener for every row view it inflates.
         */
        private static class MembershipCategoryAdapter extends SortedListAdapter<MembershipCategoryAdapter.MembershipCategoryViewHolder, MembershipCategory> implements View.OnClickListener {
            private OnMembershipCategoryClickListener onMembershipCategoryClickListener;

            public MembershipCategoryAdapter(Comparator<MembershipCategory> comparator) {
                // The callback ties SortedList changes to RecyclerView notifications, so inserts,
                // removals and moves inside the list animate the matching rows.
                mSortedList = new SortedList<>(MembershipCategory.class, new SortedList.Callback<MembershipCategory>() {
                    @Override
                    public int compare(MembershipCategory o1, MembershipCategory o2) {
                        // Delegates to the comparator handed in, here INDEX_COMPARATOR, so the
                        // list position follows the input index.
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(MembershipCategory oldItem,
                                                      MembershipCategory newItem) {
                        // MembershipCategory does not override equals, so this is reference
                        // equality as well.
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(MembershipCategory item1, MembershipCategory item2) {
                        // Two items count as the same row only when they are the same object.
                        return (item1 == item2);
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

            interface OnMembershipCategoryClickListener {
                void onMembershipCategoryClick(MembershipCategory membershipCategory);
            }

            /**
             * Set once in the fragment's onCreate; with no listener set, taps do nothing.
             */
            void setOnMembershipCategoryClickListener(OnMembershipCategoryClickListener onMembershipCategoryClickListener) {
                this.onMembershipCategoryClickListener = onMembershipCategoryClickListener;
            }

            @Override
            public MembershipCategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.activity_membership_category_entry, parent, false);

                // Every row shares this adapter as its listener; onClick works out which item was
                // tapped from the view's position.
                view.setOnClickListener(this);
                return new MembershipCategoryViewHolder(view);
            }

            @Override
            public void onBindViewHolder(MembershipCategoryViewHolder holder, int position) {
                // Binds by position in the sorted list, which is the same position the
                // RecyclerView shows.
                holder.bindData(mSortedList.get(position));
            }

            @Override
            public void onClick(View v) {
                if (onMembershipCategoryClickListener != null) {
                    // The row view is a direct child of the RecyclerView, so its parent gives the
                    // RecyclerView used to look up its position.
                    RecyclerView recyclerView = (RecyclerView) v.getParent();
                    int position = recyclerView.getChildLayoutPosition(v);

                    // getChildLayoutPosition returns NO_POSITION when the view has no layout
                    // position, such as while it is being removed; such a tap is ignored instead
                    // of reading an invalid index.
                    if (position != RecyclerView.NO_POSITION) {
                        onMembershipCategoryClickListener.onMembershipCategoryClick(mSortedList.get(position));
                    }
                }
            }

            /**
             * Looks up the row's views once at creation so binding a recycled row only sets text
             * and values.
             */
            static class MembershipCategoryViewHolder extends RecyclerView.ViewHolder {
                private final TextView textCategory;
                private final TextView textDescription;
                private final EntryFieldView entryCategoryCommission;
                private final EntryFieldView entryLoginStatus;
                private final EntryFieldView entryParentCategory;
                private final EntryFieldView entryTotalMembers;

                MembershipCategoryViewHolder(View itemView) {
                    super(itemView);

                    textCategory = itemView.findViewById(R.id.membership_category_category);
                    textDescription = itemView.findViewById(R.id.membership_category_description);
                    entryCategoryCommission = itemView.findViewById(R.id.membership_category_commission);
                    entryLoginStatus = itemView.findViewById(R.id.membership_category_login_status);
                    entryParentCategory = itemView.findViewById(R.id.membership_category_parent_category);
                    entryTotalMembers = itemView.findViewById(R.id.membership_category_total_members);
                }

                /**
                 * Copies each string field of the item into its view; a recycled holder is
                 * overwritten in full because all six views are set on every bind.
                 */
                private void bindData(MembershipCategory membershipCategory) {
                    textCategory.setText(membershipCategory.getCategory());
                    textDescription.setText(membershipCategory.getDescription());
                    entryCategoryCommission.setValue(membershipCategory.getCategoryCommission());
                    entryLoginStatus.setValue(membershipCategory.getLoginStatus());
                    entryParentCategory.setValue(membershipCategory.getParentCategory());
                    entryTotalMembers.setValue(membershipCategory.getTotalMembers());
                }
            }
        }

        /**
         * Immutable row value: the index is its position in the parsed input and the other fields
         * are raw strings taken straight from the split row.
         */
        private static class MembershipCategory {
            private final int index;
            private final String uuid;
            private final String category;
            private final String description;
            private final String categoryCommission;
            private final String loginStatus;
            private final String parentCategory;
            private final String totalMembers;

            MembershipCategory(int index,
                               String uuid,
                               String category,
                               String description,
                               String categoryCommission,
                               String loginStatus,
                               String parentCategory,
                               String totalMembers) {
                this.index = index;
                this.uuid = uuid;
                this.category = category;
                this.description = description;
                this.categoryCommission = categoryCommission;
                this.loginStatus = loginStatus;
                this.parentCategory = parentCategory;
                this.totalMembers = totalMembers;
            }

            public int getIndex() {
                return index;
            }

            String getUuid() {
                return uuid;
            }

            String getCategory() {
                return category;
            }

            String getDescription() {
                return description;
            }

            String getCategoryCommission() {
                return categoryCommission;
            }

            String getLoginStatus() {
                return loginStatus;
            }

            String getParentCategory() {
                return parentCategory;
            }

            String getTotalMembers() {
                return totalMembers;
            }
        }

        /**
         * Maps each field to its position in a split row; the positions are not contiguous and not
         * in declaration order, for example TOTAL_MEMBERS reads 28 while PARENT_CATEGORY reads 30.
         */
        private enum MembershipCategoryColumn {
            UUID(0),
            CATEGORY(1),
            DESCRIPTION(2),
            CATEGORY_COMMISSION(3),
            LOGIN_STATUS(27),
            PARENT_CATEGORY(30),
            TOTAL_MEMBERS(28);

            private final int column;

            MembershipCategoryColumn(int column) {
                this.column = column;
            }

            int getColumn() {
                return column;
            }
        }
    }
}
