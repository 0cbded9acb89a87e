/*
 * Shows a paged list of employees fetched through the PICK_EMPLOYEE server action and returns the
 * tapped employee's name to the caller. The activity sets its server action, reuses or creates the
 * list fragment, and passes the action to it in its arguments. executeTask parses each response
 * page into employee rows on a background thread, numbering them so they follow the rows already
 * shown. On the UI thread it then either replaces the list for the first page or appends the rows
 * of a later page. The adapter keeps rows sorted by that number and forwards a row tap to the
 * fragment, which sets an OK result and finishes.
 */
package com.privirex.bizcloud.filter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

public class PickEmployeeActivity extends ListActivity {
    /**
     * Intent extra key for the result; only the picked employee's name travels under it.
     */
    public static final String EMPLOYEE = "com.privirex.bizcloud.PickEmployeeActivity.EMPLOYEE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the server action is already set while the base
        // class's onCreate runs.
        mTableServerAction = ServerActionHelper.ServerAction.PICK_EMPLOYEE;
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the fragment manager has already restored the fragment
        // under this tag, so that instance is reused rather than a new one made.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new PickEmployeeFragment();
        }

        // Arguments are set on both the reused and the new fragment, and carry the server action
        // under the ARG_TABLE_SERVER_ACTION key.
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(bundle);

        // The fragment is added only on a fresh start; on recreation the restored fragment already
        // sits in the container, and adding it again would show a second copy.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                    .commit();
        }
    }

    public static class PickEmployeeFragment extends RecyclerFragment {
        /**
         * One parsed employee row. Every field keeps the raw string from the response, and index
         * is the sort key.
         */
        private static class PickEmployee {
            private final int index;
            private final String name;
            private final String loginName;
            private final String join;
            private final String department;
            private final String section;
            private final String status;

            PickEmployee(
                    int index,
                    String name,
                    String loginName,
                    String join,
                    String department,
                    String section,
                    String status
            ) {
                this.index = index;
                this.name = name;
                this.loginName = loginName;
                this.join = join;
                this.department = department;
                this.section = section;
                this.status = status;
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
        }

        /**
         * Field positions inside one split row, which are not in declaration order. The highest,
         * DEPARTMENT at 8, means a row needs at least 9 fields, or the parse throws
         * ArrayIndexOutOfBoundsException on the worker thread.
         */
        private enum PickEmployeeColumn {
            NAME (0),
            LOGIN_NAME (1),
            JOIN (3),
            DEPARTMENT (8),
            SECTION (7),
            STATUS (6),
            ;

            private final int column;

            PickEmployeeColumn(int column) {
                this.column = column;
            }

            int getColumn() {
                return column;
            }
        }

        /**
         * Sorting by index keeps rows in arrival order across pages, since each later page gets
         * higher indexes.
         */
        private static final Comparator<PickEmployee> INDEX_COMPARATOR = Comparators.comparing(PickEmployee::getIndex);
        private PickEmployeeAdapter mAdapter;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The adapter is built in the fragment's onCreate rather than with the view, so
            // onResume can reattach the same instance and the pages already loaded.
            mAdapter = new PickEmployeeAdapter(INDEX_COMPARATOR);
            // Only the name goes into the result; the other fields are only shown in the list.
            // After setResult the activity finishes, and overridePendingTransition right after
            // finish sets the exit slide animation.
            mAdapter.setOnEmployeeClickListener(pickEmployee -> {
                Intent intent = new Intent();
                intent.putExtra(EMPLOYEE, pickEmployee.getName());

                requireActivity().setResult(Activity.RESULT_OK, intent);
                requireActivity().finish();
                requireActivity().overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
            });
        }

        @Override
        public void onResume() {
            super.onResume();

            // Adapter and layout manager are set only when missing, so the scroll position is kept
            // across resumes.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(String data){
            // Create a new worker thread
            final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
                final Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                return thread;
            });

            executor.execute(() -> {
                // getActivity returns null once the fragment is detached, and the task then stops
                // before touching any view.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

                final List<PickEmployee> pickEmployeeList = new ArrayList<>();
                // splitLevel2InputString splits the page into rows, and splitInputString splits
                // each row into its fields below.
                final String[] pickEmployeeArray = FormatHelper.splitLevel2InputString(data);
                // Index starts after the rows already shown when a later page is loaded, so its
                // rows follow the earlier pages' rows.
                int index = pageCount == 0 ? 0 : mAdapter.getItemCount();
                // Example: a first page of 20 rows is numbered 0 to 19. When the next page arrives
                // the adapter already holds 20 items, so its rows get 20 to 39 and sort after the
                // first page.
                for (String pickEmployeeString : pickEmployeeArray) {
                    final String[] valueArray = FormatHelper.splitInputString(pickEmployeeString);
                    final PickEmployee pickEmployee = new PickEmployee(
                            index,
                            valueArray[PickEmployeeColumn.NAME.getColumn()],
                            valueArray[PickEmployeeColumn.LOGIN_NAME.getColumn()],
                            valueArray[PickEmployeeColumn.JOIN.getColumn()],
                            valueArray[PickEmployeeColumn.DEPARTMENT.getColumn()],
                            valueArray[PickEmployeeColumn.SECTION.getColumn()],
                            valueArray[PickEmployeeColumn.STATUS.getColumn()]
                    );
                    pickEmployeeList.add(pickEmployee);
                    index++;
                }

                // Runs this on the UI thread
                activity = getActivity();
                // Checked again because the fragment may have detached while the page was being
                // parsed.
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    // The first page replaces whatever the list held, such as rows from an earlier
                    // load. A later page is added instead, and because its indexes are higher, the
                    // SortedList places its rows at the end.
                    if (pageCount == 0) {
                        mAdapter.replaceAll(pickEmployeeList);
                    } else {
                        mAdapter.addAll(pickEmployeeList);
                    }
                    // The progress bar shown at the start of the task is hidden in the same UI
                    // step that applies the rows.
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // shutdown lets the submitted task run to its end and then stops the thread, so no
            // idle worker remains per page.
            executor.shutdown();
        }

        /**
         * Adapter backed by a SortedList ordered by index; the adapter itself is the click
         * listener set on every row view.
         */
        private static class PickEmployeeAdapter extends SortedListAdapter<PickEmployeeAdapter.PickEmployeeViewHolder, PickEmployee>
                implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                if (onEmployeeClickListener != null) {
                    // The clicked view is a row root from onCreateViewHolder, so its parent is the
                    // RecyclerView. NO_POSITION means the row is not laid out at that moment, and
                    // the tap is then dropped.
                    RecyclerView recyclerView = (RecyclerView) v.getParent();
                    int position = recyclerView.getChildLayoutPosition(v);
                    if (position != RecyclerView.NO_POSITION) {
                        onEmployeeClickListener.onEmployeeClick(mSortedList.get(position));
                    }
                }
            }

            interface OnEmployeeClickListener {
                void onEmployeeClick(PickEmployee pickEmployee);
            }

            /**
             * Holds the row's views: name and join date are plain TextViews set with setText,
             * while login name, department, section and status are EntryFieldViews filled through
             * setValue.
             */
            static class PickEmployeeViewHolder extends RecyclerView.ViewHolder {
                private final TextView textName;
                private final EntryFieldView textLoginName;
                private final TextView textJoin;
                private final EntryFieldView textDepartment;
                private final EntryFieldView textSection;
                private final EntryFieldView textStatus;

                public PickEmployeeViewHolder(View itemView) {
                    super(itemView);
                    textName = itemView.findViewById(R.id.pick_employee_name);
                    textLoginName = itemView.findViewById(R.id.pick_employee_login_name);
                    textJoin = itemView.findViewById(R.id.pick_employee_join_date);
                    textDepartment = itemView.findViewById(R.id.pick_employee_department);
                    textSection = itemView.findViewById(R.id.pick_employee_section);
                    textStatus = itemView.findViewById(R.id.pick_employee_status);
                }

                private void bindData(PickEmployee pickEmployee) {
                    textName.setText(pickEmployee.getName());
                    textLoginName.setValue(pickEmployee.getLoginName());
                    textJoin.setText(pickEmployee.getJoin());
                    textDepartment.setValue(pickEmployee.getDepartment());
                    textSection.setValue(pickEmployee.getSection());
                    textStatus.setValue(pickEmployee.getStatus());
                }
            }

            private OnEmployeeClickListener onEmployeeClickListener;

            public PickEmployeeAdapter(Comparator<PickEmployee> comparator) {
                super();

                // The callback turns SortedList changes into RecyclerView notifications, so
                // appended pages and replaced lists show up as inserts and removals.
                mSortedList = new SortedList<>(PickEmployee.class, new SortedList.Callback<PickEmployee>() {
                    @Override
                    public int compare(PickEmployee o1, PickEmployee o2) {
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(PickEmployee oldItem, PickEmployee newItem) {
                        // PickEmployee does not override equals, so this compares references, and
                        // areItemsTheSame below uses identity as well; a freshly parsed row is
                        // never taken for an earlier object.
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

            public void setOnEmployeeClickListener(OnEmployeeClickListener onEmployeeClickListener) {
                this.onEmployeeClickListener = onEmployeeClickListener;
            }

            @NonNull
            @Override
            public PickEmployeeViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
                // attachToRoot is false because RecyclerView attaches the row itself; the parent
                // is passed so the XML layout params apply.
                View layoutView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.activity_pick_employee_entry, viewGroup, false);
                layoutView.setOnClickListener(this);
                return new PickEmployeeViewHolder(layoutView);
            }

            @Override
            public void onBindViewHolder(@NonNull PickEmployeeViewHolder pickEmployeeViewHolder, int position) {
                // Rows are read from the SortedList, so the view at each position follows the
                // index order.
                pickEmployeeViewHolder.bindData(mSortedList.get(position));
            }
        }
    }
}
