/*
 * Lists the members shown on a membership category's detail screen as one pager tab titled by a
 * fixed label. onCreate sets the server action to MEMBERSHIP_CATEGORY_DETAILS and builds the
 * adapter, and onResume attaches that adapter and a linear layout manager to the RecyclerView.
 * executeTask parses the input string on a daemon worker thread into MembershipCategoryDetail
 * objects, each stamped with its input position, and posts the finished list to the adapter on the
 * UI thread. The adapter keeps rows in a SortedList ordered by that position, so the screen shows
 * members in input order; unlike the category list, rows here take no taps.
 */
package com.privirex.bizcloud.membership;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.EntryFieldView;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.RecyclerDetailFragment;
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.privirex.bizcloud.helper.SortedListAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java9.util.Comparators;

public class MembershipCategoryDetailFragment extends RecyclerDetailFragment {
    /**
     * Fixed label returned by getTitle; it does not depend on the loaded data.
     */
    private static final String TITLE = "Member List";
    /**
     * Ascending by the stored input position, which keeps rows in the order they were parsed.
     */
    private static final Comparator<MembershipCategoryDetail> INDEX_COMPARATOR = Comparators.comparing(MembershipCategoryDetail::getIndex);

    /**
     * Created once per fragment in onCreate, so it and its rows survive a rebuilt view and are
     * reattached in onResume.
     */
    private MembershipCategoryDetailAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assigned after super.onCreate returns, so the base class's onCreate runs before this
        // value is set.
        mTableServerAction = ServerActionHelper.ServerAction.MEMBERSHIP_CATEGORY_DETAILS;
        mAdapter = new MembershipCategoryDetailAdapter(INDEX_COMPARATOR);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Repeated on every resume. The layout manager, the adapter and its rows are kept.
        if (mRecyclerView.getAdapter() != mAdapter) {
            mRecyclerView.setAdapter(mAdapter);
        }
        if (mRecyclerView.getLayoutManager() == null) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_membership_category_detail;
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    protected void executeTask(String input) {
        // A fresh single-thread executor per call, backed by a daemon thread, so an unfinished
        // parse never holds the process open.
        ExecutorService executorService = Executors.newSingleThreadExecutor(runnable -> {
            Thread t = new Thread(runnable);
            t.setDaemon(true);
            return t;
        });

        executorService.execute(() -> {
            // The lambda runs on the worker thread, so view changes are posted to the UI thread.
            // The task stops if the fragment has been detached.
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            // The progress bar becomes visible before parsing and is hidden in the same posted
            // block that installs the rows.
            activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

            List<MembershipCategoryDetail> membershipCategoryDetailList = new ArrayList<>();
            // Zero-based input position used as the sort key; the fifth parsed row gets index 4
            // and shows fifth.
            int i = 0;
            // One outer element becomes one member row; if the outer split returns nothing,
            // replaceAll receives an empty list.
            for (String s : FormatHelper.splitLevel2InputString(input)) {
                String[] membershipCategoryInputArray = FormatHelper.splitInputString(s);
                // Fields come from the positions in MembershipCategoryDetailColumn, so each row
                // needs at least 10 fields; a shorter row throws ArrayIndexOutOfBoundsException on
                // the worker and the list is never posted.
                MembershipCategoryDetail membershipCategoryDetail = new MembershipCategoryDetail(
                        i,
                        membershipCategoryInputArray[MembershipCategoryDetailColumn.NAME.column],
                        membershipCategoryInputArray[MembershipCategoryDetailColumn.USERNAME_ENTITLED_COMMISSION.column],
                        membershipCategoryInputArray[MembershipCategoryDetailColumn.USERNAME_CATEGORY.column],
                        membershipCategoryInputArray[MembershipCategoryDetailColumn.MEMBERSHIP_STATUS.column],
                        membershipCategoryInputArray[MembershipCategoryDetailColumn.MEMBERSHIP_JOIN.column],
                        membershipCategoryInputArray[MembershipCategoryDetailColumn.MEMBERSHIP_NUMBER.column],
                        membershipCategoryInputArray[MembershipCategoryDetailColumn.MEMBERSHIP_DOWNLINE.column],
                        membershipCategoryInputArray[MembershipCategoryDetailColumn.MEMBERSHIP_LOGIN.column],
                        membershipCategoryInputArray[MembershipCategoryDetailColumn.MEMBERSHIP_PERMISSION.column],
                        membershipCategoryInputArray[MembershipCategoryDetailColumn.INTRODUCER.column]);
                membershipCategoryDetailList.add(membershipCategoryDetail);
                i++;
            }

            // The list is complete before this is posted and the worker no longer touches it, so
            // the UI thread sees every row at once.
            activity.runOnUiThread(() -> {
                mAdapter.replaceAll(membershipCategoryDetailList);
                mProgressBar.setVisibility(View.GONE);
            });
        });
        // Stops new submissions only; the task already queued finishes, after which the thread
        // ends.
        executorService.shutdown();
    }

    /**
     * SortedList-backed adapter for member rows, ordered by the comparator passed in; it registers
     * no click handling.
     */
    private static class MembershipCategoryDetailAdapter extends SortedListAdapter<MembershipCategoryDetailAdapter.MembershipCategoryDetailViewHolder, MembershipCategoryDetail> {

        public MembershipCategoryDetailAdapter(Comparator<MembershipCategoryDetail> comparator) {
            // Forwards SortedList changes to the matching RecyclerView notifications so row
            // changes animate in place.
            mSortedList = new SortedList<>(MembershipCategoryDetail.class, new SortedList.Callback<MembershipCategoryDetail>() {
                @Override
                public int compare(MembershipCategoryDetail o1, MembershipCategoryDetail o2) {
                    // Delegates to INDEX_COMPARATOR, making list position follow the input index.
                    return comparator.compare(o1, o2);
                }

                @Override
                public void onChanged(int position, int count) {
                    notifyItemRangeInserted(position, count);
                }

                @Override
                public boolean areContentsTheSame(MembershipCategoryDetail oldItem,
                                                  MembershipCategoryDetail newItem) {
                    // MembershipCategoryDetail does not override equals, so this compares
                    // references.
                    return oldItem.equals(newItem);
                }

                @Override
                public boolean areItemsTheSame(MembershipCategoryDetail item1, MembershipCategoryDetail item2) {
                    // Rows match only when they are the very same object.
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

        @Override
        public MembershipCategoryDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_membership_category_detail_entry, parent, false);

            // No click listener is attached here, so taps on member rows have no effect.
            return new MembershipCategoryDetailViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MembershipCategoryDetailViewHolder holder, int position) {
            // Position here is the position in the sorted list, matching what the RecyclerView
            // displays.
            holder.bindData(mSortedList.get(position));
        }

        /**
         * Finds the ten row views once per holder so later binds only write values.
         */
        static class MembershipCategoryDetailViewHolder extends RecyclerView.ViewHolder {
            private final TextView textName;
            private final EntryFieldView entryUsernameEntitledCommission;
            private final EntryFieldView entryUsernameCategory;
            private final EntryFieldView entryMembershipStatus;
            private final EntryFieldView entryMembershipJoin;
            private final EntryFieldView entryMembershipNumber;
            private final EntryFieldView entryMembershipDownline;
            private final EntryFieldView entryMembershipLogin;
            private final EntryFieldView entryMembershipPermission;
            private final EntryFieldView entryIntroducer;

            MembershipCategoryDetailViewHolder(View itemView) {
                super(itemView);

                textName = itemView.findViewById(R.id.membership_category_detail_name);
                entryUsernameEntitledCommission = itemView.findViewById(R.id.membership_category_detail_username_entitled_commission);
                entryUsernameCategory = itemView.findViewById(R.id.membership_category_detail_username_category);
                entryMembershipStatus = itemView.findViewById(R.id.membership_category_detail_membership_status);
                entryMembershipJoin = itemView.findViewById(R.id.membership_category_detail_membership_join);
                entryMembershipNumber = itemView.findViewById(R.id.membership_category_detail_membership_number);
                entryMembershipDownline = itemView.findViewById(R.id.membership_category_detail_membership_downline);
                entryMembershipLogin = itemView.findViewById(R.id.membership_category_detail_membership_login);
                entryMembershipPermission = itemView.findViewById(R.id.membership_category_detail_membership_permission);
                entryIntroducer = itemView.findViewById(R.id.membership_category_detail_introducer);
            }

            /**
             * Sets every view from the item, so a recycled holder shows nothing left over from its
             * previous row.
             */
            private void bindData(MembershipCategoryDetail membershipCategoryDetail) {
                textName.setText(membershipCategoryDetail.getName());
                entryUsernameEntitledCommission.setValue(membershipCategoryDetail.getUsernameEntitledCommission());
                entryUsernameCategory.setValue(membershipCategoryDetail.getUsernameCategory());
                entryMembershipStatus.setValue(membershipCategoryDetail.getMembershipStatus());
                entryMembershipJoin.setValue(membershipCategoryDetail.getMembershipJoin());
                entryMembershipNumber.setValue(membershipCategoryDetail.getMembershipNumber());
                entryMembershipDownline.setValue(membershipCategoryDetail.getMembershipDownline());
                entryMembershipLogin.setValue(membershipCategoryDetail.getMembershipLogin());
                entryMembershipPermission.setValue(membershipCategoryDetail.getMembershipPermission());
                entryIntroducer.setValue(membershipCategoryDetail.getIntroducer());
            }
        }
    }

    /**
     * Immutable member row: the index is the parse position used for sorting and the other fields
     * are raw strings from the split row.
     */
    private static class MembershipCategoryDetail {
        private final int index;
        private final String name;
        private final String usernameEntitledCommission;
        private final String usernameCategory;
        private final String membershipStatus;
        private final String membershipJoin;
        private final String membershipNumber;
        private final String membershipDownline;
        private final String membershipLogin;
        private final String membershipPermission;
        private final String introducer;

        private MembershipCategoryDetail(int index,
                                        String name,
                                        String usernameEntitledCommission,
                                        String usernameCategory,
                                        String membershipStatus,
                                        String membershipJoin,
                                        String membershipNumber,
                                        String membershipDownline,
                                        String membershipLogin,
                                        String membershipPermission,
                                        String introducer) {
            this.index = index;
            this.name = name;
            this.usernameEntitledCommission = usernameEntitledCommission;
            this.usernameCategory = usernameCategory;
            this.membershipStatus = membershipStatus;
            this.membershipJoin = membershipJoin;
            this.membershipNumber = membershipNumber;
            this.membershipDownline = membershipDownline;
            this.membershipLogin = membershipLogin;
            this.membershipPermission = membershipPermission;
            this.introducer = introducer;
        }

        public int getIndex() {
            return index;
        }

        String getName() {
            return name;
        }

        public String getUsernameEntitledCommission() {
            return usernameEntitledCommission;
        }

        public String getUsernameCategory() {
            return usernameCategory;
        }

        public String getMembershipStatus() {
            return membershipStatus;
        }

        public String getMembershipJoin() {
            return membershipJoin;
        }

        public String getMembershipNumber() {
            return membershipNumber;
        }

        public String getMembershipDownline() {
            return membershipDownline;
        }

        public String getMembershipLogin() {
            return membershipLogin;
        }

        public String getMembershipPermission() {
            return membershipPermission;
        }

        String getIntroducer() {
            return introducer;
        }
    }

    /**
     * Position of each field in a split member row; MEMBERSHIP_LOGIN reads position 6 and
     * MEMBERSHIP_DOWNLINE position 7, the reverse of their declaration order, so positions must be
     * read from the values, not the order.
     */
    private enum MembershipCategoryDetailColumn {
        NAME(0),
        USERNAME_ENTITLED_COMMISSION(1),
        USERNAME_CATEGORY(2),
        MEMBERSHIP_STATUS(3),
        MEMBERSHIP_JOIN(4),
        MEMBERSHIP_NUMBER(5),
        MEMBERSHIP_DOWNLINE(7),
        MEMBERSHIP_LOGIN(6),
        MEMBERSHIP_PERMISSION(8),
        INTRODUCER(9);

        final int column;

        MembershipCategoryDetailColumn(int column) {
            this.column = column;
        }
    }
}
