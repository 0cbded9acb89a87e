/*
 * Lists departments for the DEPARTMENT_LIST server action in name order and opens a department's
 * detail page when one is tapped. onCreate builds the adapter and its click handler, onResume
 * attaches it to the RecyclerView, and executeTask parses the raw response on a background thread
 * and posts the result back to the UI thread. Each row is split into fields, which are picked out
 * by the positions stored in DepartmentColumn, and the adapter then merges the new list into its
 * SortedList.
 */
package com.privirex.bizcloud.employee;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.privirex.bizcloud.DepartmentDetailActivity;
import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.RecyclerDetailActivity;
import com.privirex.bizcloud.helper.RecyclerLockAdapter;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import java9.util.Comparators;

public class DepartmentListActivity extends RecyclerDetailActivity {

    /**
     * Orders departments by name, so rows appear alphabetically whatever order the server sends
     * them in.
     */
    private static final Comparator<Department> ALPHABETICAL_COMPARATOR = Comparators.comparing(Department::getDepartmentName);
    private DepartmentAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_department_list);
        mTableServerAction = ServerActionHelper.ServerAction.DEPARTMENT_LIST;
        mAdapter = new DepartmentAdapter(ALPHABETICAL_COMPARATOR);
        // The detail activity receives the department's id, field 2 of its row, under this extra
        // key.
        mAdapter.setOnDepartmentClickListener(department -> {
            // Show the details page
            Intent intent = new Intent(getBaseContext(), DepartmentDetailActivity.class);
            intent.putExtra("com.privirex.bizcloud.DepartmentDetailActivity.DEPARTMENT_ID", department.getId());
            startActivity(intent);
        });
        setListener(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Attached only when missing, so a resume keeps the current adapter and its scroll
        // position.
        if (mRecyclerView.getAdapter() != mAdapter) {
            mRecyclerView.setAdapter(mAdapter);
        }
        if (mRecyclerView.getLayoutManager() == null) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        }
    }

    @Override
    protected void executeTask(String data) {
        // Create a ThreadFactory that returns daemon threads
        ThreadFactory threadFactoryWithDaemon = runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        };
        // Create executor service task by sending the threadFactory
        ExecutorService executor =
                Executors.newSingleThreadExecutor(threadFactoryWithDaemon);
        // Start thread
        executor.execute(() -> {
            // Runs on the executor thread; every UI change is posted back with runOnUiThread.
            runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
            List<Department> departmentList = new ArrayList<>();
            final String[] departmentArray = FormatHelper.splitLevel2InputString(data);
            for (String departmentString : departmentArray) {
                final String[] valueArray = FormatHelper.splitInputString(departmentString);
                // Fields are read at their DepartmentColumn positions, not in row order. The
                // highest position used is 10, so each row must have at least 11 fields.
                Department department = new Department(valueArray[DepartmentColumn.DEPARTMENT_NAME.getColumn()],
                        valueArray[DepartmentColumn.DEPARTMENT_HEAD.getColumn()],
                        valueArray[DepartmentColumn.EMPLOYEES.getColumn()],
                        valueArray[DepartmentColumn.STATUS.getColumn()],
                        valueArray[DepartmentColumn.ID.getColumn()]);
                departmentList.add(department);
            }
            // The merge and the progress bar change run together on the UI thread, once the whole
            // response has been parsed.
            runOnUiThread(() -> {
                mAdapter.replaceAll(departmentList);
                mProgressBar.setVisibility(View.GONE);
            });
        });
        // shutdown lets the queued task finish and then ends the thread, without waiting for it.
        executor.shutdown();
    }

    /**
     * Keeps departments in its own SortedList and resolves a tapped row view back to its
     * Department for the click listener.
     */
    private static class DepartmentAdapter extends RecyclerLockAdapter<DepartmentAdapter.DepartmentViewHolder> {
        private OnDepartmentClickListener onDepartmentClickListener;
        private final SortedList<Department> mSortedList;
        private final Comparator<Department> mComparator;

        public DepartmentAdapter(Comparator<Department> comparator) {
            mSortedList = new SortedList<>(Department.class, new SortedList.Callback<Department>() {
                @Override
                public int compare(Department o1, Department o2) {
                    // The comparator is read through the adapter at call time. It is assigned
                    // after the SortedList is built, and compare is first needed only when items
                    // are added.
                    return DepartmentAdapter.this.mComparator.compare(o1, o2);
                }

                @Override
                public void onChanged(int position, int count) {
                    notifyItemRangeInserted(position, count);
                }

                @Override
                public boolean areContentsTheSame(Department oldItem, Department newItem) {
                    return oldItem.equals(newItem);
                }

                @Override
                public boolean areItemsTheSame(Department item1, Department item2) {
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

        /**
         * Merges a new list in one batch: items missing from the new list are removed, then every
         * new item is added, and the SortedList sends its change notifications when the batch
         * ends.
         */
        public void replaceAll(List<Department> departments) {
            mSortedList.beginBatchedUpdates();
            // Walks from the end so a removal does not shift the indexes still to be visited; with
            // 3 items it checks 2, then 1, then 0.
            for (int i = mSortedList.size() - 1; i >= 0; i--) {
                final Department department = mSortedList.get(i);
                if (!departments.contains(department)) {
                    mSortedList.remove(department);
                }
            }
            mSortedList.addAll(departments);
            mSortedList.endBatchedUpdates();
        }

        void setOnDepartmentClickListener(OnDepartmentClickListener onDepartmentClickListener) {
            this.onDepartmentClickListener = onDepartmentClickListener;
        }

        @Override
        public DepartmentViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.activity_department_list_entry, viewGroup, false);
            return new DepartmentViewHolder(view);
        }

        @Override
        public void onBindViewHolder(DepartmentViewHolder departmentViewHolder, int position) {
            departmentViewHolder.bindData(mSortedList.get(position));
        }

        @Override
        public int getItemCount() {
            return mSortedList.size();
        }

        @Override
        public void onClick(View v) {
            // The base class's click handling runs first; then the tapped row is turned into a
            // Department for the listener.
            super.onClick(v);
            if (onDepartmentClickListener != null) {
                // The row view's parent is the RecyclerView, so its layout position is the row's
                // index in mSortedList.
                RecyclerView recyclerView = (RecyclerView) v.getParent();
                int position = recyclerView.getChildLayoutPosition(v);
                if (position != RecyclerView.NO_POSITION)
                    onDepartmentClickListener.onDepartmentClick(mSortedList.get(position));
            }
        }

        interface OnDepartmentClickListener {
            void onDepartmentClick(Department department);
        }

        private static class DepartmentViewHolder extends RecyclerView.ViewHolder {
            private final TextView textName;
            private final TextView textHead;
            private final TextView textEmployees;
            private final TextView textStatus;

            DepartmentViewHolder(View itemView) {
                super(itemView);
                textName = itemView.findViewById(R.id.department_department_name);
                textHead = itemView.findViewById(R.id.department_department_head);
                textEmployees = itemView.findViewById(R.id.department_employees);
                textStatus = itemView.findViewById(R.id.department_status);
            }

            private void bindData(Department department) {
                textName.setText(department.getDepartmentName());
                textHead.setText(department.getDepartmentHead());
                textEmployees.setText(department.getEmployees());
                textStatus.setText(department.getStatus());
            }
        }
    }

    private static class Department {
        private final String departmentName;
        private final String departmentHead;
        private final String employees;
        private final String status;
        private final String id;

        Department(String departmentName, String departmentHead, String employees, String status, String id) {
            this.departmentName = departmentName;
            this.departmentHead = departmentHead;
            this.employees = employees;
            this.status = status;
            this.id = id;
        }

        String getDepartmentName() {
            return departmentName;
        }

        String getDepartmentHead() {
            return departmentHead;
        }

        String getEmployees() {
            return employees;
        }

        String getStatus() {
            return status;
        }

        String getId() {
            return id;
        }
    }

    /**
     * Maps each field to its position in a row, for example the name at 3 and the id at 2; the
     * enum's own declaration order is not used.
     */
    private enum DepartmentColumn {
        DEPARTMENT_NAME(3),
        DEPARTMENT_HEAD(10),
        EMPLOYEES(4),
        STATUS(9),
        ID(2);

        private final int column;

        DepartmentColumn(int column) {
            this.column = column;
        }

        int getColumn() {
            return this.column;
        }
    }
}
