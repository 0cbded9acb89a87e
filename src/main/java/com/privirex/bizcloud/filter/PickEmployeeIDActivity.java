/*
 * Shows a server-supplied list of employees, lets the user narrow it by name prefix, and returns
 * the tapped employee's name and id to the caller. The activity stores the server action before
 * calling super.onCreate, then reuses the fragment found under a fixed tag or creates one, and
 * passes the action to it as an argument. The fragment requests data through mServerActionHelper
 * on first creation and on each search. executeTask parses and filters the data string it is given
 * on a daemon thread, then hands the rows to a sorted adapter on the UI thread. A tap on a row
 * sets RESULT_OK with both extras and finishes the activity.
 */
package com.privirex.bizcloud.filter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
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

public class PickEmployeeIDActivity extends ListActivity {

    /**
     * Result extra keys: on a tap, the employee name goes under EMPLOYEE and the id column goes
     * under EMPLOYEE_ID.
     */
    public static final String EMPLOYEE = "com.privirex.bizcloud.PickEmployeeIDActivity.EMPLOYEE";
    public static final String EMPLOYEE_ID = "com.privirex.bizcloud.PickEmployeeIDActivity.EMPLOYEE_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the field already holds the action while the base
        // class's onCreate runs.
        mTableServerAction = ServerActionHelper.ServerAction.PICK_EMPLOYEE;

        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        // After recreation, such as a rotation, the fragment manager has already restored the
        // fragment under this tag, so it is reused rather than duplicated.
        mRecyclerFragment =
                (RecyclerFragment) fm.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new PickEmployeeIDFragment();
        }
        // The arguments are set on every onCreate, on a new fragment and on a restored one alike.
        Bundle args = new Bundle();
        args.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION",
                mTableServerAction);
        mRecyclerFragment.setArguments(args);

        // The fragment is added only on a fresh start, because on recreation the restored fragment
        // is already in the container.
        if (savedInstanceState == null) {
            fm.beginTransaction().add(R.id.container, mRecyclerFragment,
                    "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                    .commit();
        }
    }

    public static class PickEmployeeIDFragment extends RecyclerFragment {

        private static final String SAVED_SEARCH =
                "com.privirex.bizcloud.filter.PickEmployeeIDActivity.PickEmployeeIDFragment.SAVED_SEARCH";
        /**
         * Rows are ordered by the index given while parsing, so the list keeps the order the
         * server sent.
         */
        private static final Comparator<PickEmployee> INDEX_COMPARATOR =
                Comparators.comparing(PickEmployee::getIndex);

        private PickEmployeeAdapter mAdapter;
        private EditText mEditSearch;

        /**
         * Name prefix applied while parsing in executeTask. It starts empty, which keeps every
         * row, and is restored from the saved state after recreation.
         */
        private String filterString;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            mAdapter = new PickEmployeeAdapter(INDEX_COMPARATOR);
            // One click handler serves the whole list. It returns name and id as the result,
            // closes the picker and plays the slide animation.
            mAdapter.setOnEmployeeClickListener(pickEmployee -> {
                Intent intent = new Intent();
                intent.putExtra(EMPLOYEE, pickEmployee.getName());
                intent.putExtra(EMPLOYEE_ID, pickEmployee.getId());
                requireActivity().setResult(Activity.RESULT_OK, intent);
                requireActivity().finish();
                requireActivity().overridePendingTransition(R.anim.slide_in_top,
                        R.anim.slide_out_bottom);
            });

            filterString = "";
            // Data is requested only on first creation. On recreation, only the search text is
            // brought back from the saved state.
            if (savedInstanceState == null) {
                mServerActionHelper.getAction(mTableServerAction);
            } else {
                filterString = savedInstanceState.getString(SAVED_SEARCH);
            }
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_recycler_search, container, false);
            mProgressBar = rootView.findViewById(R.id.progress_bar);
            mEditSearch = rootView.findViewById(R.id.recycler_search_field);
            ImageButton buttonSearch = rootView.findViewById(R.id.recycler_search_button);
            // The search button copies the field's text into filterString before requesting again.
            // Typing alone therefore changes nothing until the button is pressed.
            buttonSearch.setOnClickListener(v -> {
                filterString = mEditSearch.getText().toString();
                mServerActionHelper.getAction(mTableServerAction);
            });

            mRecyclerView = rootView.findViewById(android.R.id.list);
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // updateFilter runs only when the list cannot scroll further down, scrolling
                    // has stopped, and pageCount equals nextPageCount.
                    if (!recyclerView.canScrollVertically(1) &&
                            newState == RecyclerView.SCROLL_STATE_IDLE &&
                            pageCount == nextPageCount) {
                        updateFilter();
                    }
                }
            });

            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();

            // Adapter and layout manager are attached only when missing, so the scroll position
            // is kept across resumes.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            super.onSaveInstanceState(outState);

            // Saves the last applied filter rather than the field text, so a restored screen
            // filters exactly as before.
            outState.putString(SAVED_SEARCH, filterString);
        }

        @Override
        protected void executeTask(String data) {
            final Activity activity = getActivity();
            // Reply after the picker was left: nothing to show.
            if (activity == null) return;
            // Read on the UI thread before the background work starts. For example, with 20 rows
            // shown and pageCount above 0, the next page's rows are numbered from 20 and sort
            // after the existing ones.
            final int startIndex = pageCount == 0 ? 0 : mAdapter.getItemCount();
            // A one-off executor on a daemon thread keeps the parsing off the UI thread. shutdown
            // right after execute still lets the queued task finish, and then releases the thread.
            ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            });

            executor.execute(() -> {
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
                List<PickEmployee> pickEmployeeList = new ArrayList<>();
                // The data is split into rows, and each row into fields. Every row needs at least
                // ten fields, because the highest column read is 9.
                String[] pickEmployeeArray = FormatHelper.splitLevel2InputString(data);
                // Index counts only rows that pass the filter, so kept rows get 0, 1, 2… in server
                // order. It starts at 0 for the first page and after the rows already shown for
                // later pages.
                int index = startIndex;
                for (String pickEmployeeString : pickEmployeeArray) {
                    String[] valueArray = FormatHelper.splitInputString(pickEmployeeString);
                    PickEmployee pickEmployee = new PickEmployee(
                            index,
                            valueArray[PickEmployeeColumn.NAME.getColumn()],
                            valueArray[PickEmployeeColumn.LOGIN_NAME.getColumn()],
                            valueArray[PickEmployeeColumn.JOIN.getColumn()],
                            valueArray[PickEmployeeColumn.DEPARTMENT.getColumn()],
                            valueArray[PickEmployeeColumn.SECTION.getColumn()],
                            valueArray[PickEmployeeColumn.STATUS.getColumn()],
                            valueArray[PickEmployeeColumn.ID.getColumn()]
                    );
                    // A case-insensitive prefix match on the name: a filter "ma" keeps "Maria" and
                    // "MARK" but not "Emma". Rejected rows do not advance index, so the kept rows
                    // stay numbered without gaps.
                    if (pickEmployee.getName()
                            .toLowerCase()
                            .startsWith(filterString.toLowerCase())) {
                        pickEmployeeList.add(pickEmployee);
                        index++;
                    }
                }
                activity.runOnUiThread(() -> {
                    // With pageCount at 0, the list content is replaced by the new rows. Otherwise
                    // the new rows are added after the current ones. pageCount is read when this
                    // runnable runs on the UI thread.
                    if (pageCount == 0) {
                        mAdapter.replaceAll(pickEmployeeList);
                    } else {
                        mAdapter.addAll(pickEmployeeList);
                    }
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            executor.shutdown();
        }

        /**
         * Maps each shown field to its position in a row's field array. The positions do not
         * follow declaration order, and columns 2, 4 and 5 are not read.
         */
        private enum PickEmployeeColumn {
            NAME(0),
            LOGIN_NAME(1),
            JOIN(3),
            DEPARTMENT(8),
            SECTION(7),
            STATUS(6),
            ID(9);

            private final int column;

            PickEmployeeColumn(int column) {
                this.column = column;
            }

            int getColumn() {
                return column;
            }
        }

        /**
         * One parsed row, unchanged after construction. index is only the sort key and is never
         * displayed.
         */
        private static class PickEmployee {

            private final int index;
            private final String name;
            private final String loginName;
            private final String join;
            private final String department;
            private final String section;
            private final String status;
            private final String id;

            PickEmployee(int index, String name, String loginName, String join, String department,
                         String section, String status, String id) {
                this.index = index;
                this.name = name;
                this.loginName = loginName;
                this.join = join;
                this.department = department;
                this.section = section;
                this.status = status;
                this.id = id;
            }

            public int getIndex() {
                return index;
            }

            String getName() {
                return name;
            }

            String getLoginName() {
                return loginName;
            }

            String getJoin() {
                return join;
            }

            String getDepartment() {
                return department;
            }

            String getSection() {
                return section;
            }

            String getStatus() {
                return status;
            }

            String getId() {
                return id;
            }
        }

        /**
         * Keeps rows in a SortedList ordered by the given comparator and forwards its changes to
         * the RecyclerView. Tap handling is done by the adapter itself as the click listener of
         * every row.
         */
        private static class PickEmployeeAdapter extends SortedListAdapter<PickEmployeeAdapter.PickEmployeeViewHolder, PickEmployee>
                implements View.OnClickListener {

            private OnEmployeeClickListener onEmployeeClickListener;

            public PickEmployeeAdapter(Comparator<PickEmployee> comparator) {
                super();

                mSortedList = new SortedList<>(PickEmployee.class,
                        new SortedList.Callback<PickEmployee>() {
                            @Override
                            public int compare(PickEmployee o1, PickEmployee o2) {
                                return comparator.compare(o1,o2);
                            }

                            @Override
                            public void onChanged(int position, int count) {
                                notifyItemRangeInserted(position, count);
                            }

                            @Override
                            public boolean areContentsTheSame(PickEmployee oldItem,
                                                              PickEmployee newItem) {
                                return oldItem.equals(newItem);
                            }

                            @Override
                            public boolean areItemsTheSame(PickEmployee item1, PickEmployee item2) {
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

            /**
             * Stored without checks; onClick does nothing while it is null.
             */
            public void setOnEmployeeClickListener(OnEmployeeClickListener onEmployeeClickListener) {
                this.onEmployeeClickListener = onEmployeeClickListener;
            }

            @Override
            public void onClick(View v) {
                if (onEmployeeClickListener != null) {
                    // Each row view is a direct child of the RecyclerView. Its position is
                    // resolved at click time rather than saved at bind, so it stays correct after
                    // rows are inserted or removed.
                    RecyclerView recyclerView = (RecyclerView) v.getParent();
                    int position = recyclerView.getChildLayoutPosition(v);
                    // NO_POSITION is skipped so that a tap on a row being removed or not yet laid
                    // out selects nothing.
                    if (position != RecyclerView.NO_POSITION) {
                        onEmployeeClickListener.onEmployeeClick(mSortedList.get(position));
                    }
                }
            }

            @Override
            public PickEmployeeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View item = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.activity_pick_employee_entry,
                                parent, false);
                // Every row shares the adapter as its click listener, which then maps the view
                // back to its item in onClick.
                item.setOnClickListener(this);

                return new PickEmployeeViewHolder(item);
            }

            @Override
            public void onBindViewHolder(PickEmployeeViewHolder holder, int position) {
                // Binds the item at the given position in sorted order, which is the same order
                // onClick uses to find the tapped employee.
                holder.bindData(mSortedList.get(position));
            }

            /**
             * Holds the row's views, found once per row view, so that binding only sets values.
             * The id is carried by the item but not shown.
             */
            static class PickEmployeeViewHolder extends RecyclerView.ViewHolder {

                private final TextView textName;
                private final TextView textJoin;
                private final EntryFieldView entryLoginName;
                private final EntryFieldView entryDepartment;
                private final EntryFieldView entrySection;
                private final EntryFieldView entryStatus;

                public PickEmployeeViewHolder(View itemView) {
                    super(itemView);
                    textName = itemView.findViewById(R.id.pick_employee_name);
                    textJoin = itemView.findViewById(R.id.pick_employee_join_date);
                    entryLoginName = itemView.findViewById(R.id.pick_employee_login_name);
                    entryDepartment = itemView.findViewById(R.id.pick_employee_department);
                    entrySection = itemView.findViewById(R.id.pick_employee_section);
                    entryStatus = itemView.findViewById(R.id.pick_employee_status);
                }

                /**
                 * The name and join values go into plain TextViews, while login name, department,
                 * section and status are shown as EntryFieldView values.
                 */
                private void bindData(PickEmployee pickEmployee) {
                    textName.setText(pickEmployee.getName());
                    textJoin.setText(pickEmployee.getJoin());
                    entryLoginName.setValue(pickEmployee.getLoginName());
                    entryDepartment.setValue(pickEmployee.getDepartment());
                    entrySection.setValue(pickEmployee.getSection());
                    entryStatus.setValue(pickEmployee.getStatus());
                }
            }

            /**
             * Callback set by the fragment, which receives the tapped row's PickEmployee.
             */
            interface OnEmployeeClickListener {

                void onEmployeeClick(PickEmployee pickEmployee);
            }
        }
    }
}
