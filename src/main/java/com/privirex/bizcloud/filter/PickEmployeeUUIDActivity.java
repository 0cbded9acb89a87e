/*
 * Shows a searchable list of employees fetched from the server, sorted by name, and lets the user
 * tick any number of them, returning their admin UUIDs to the caller. onCreate requests the
 * PICK_EMPLOYEE action. executeTask then parses the returned text on a background thread into
 * PickEmployee objects, stores them in employees and hands them to the adapter on the UI thread.
 * Typing in the search view narrows the adapter to a prefix-matched subset of employees. Selection
 * flags live on the shared PickEmployee objects, so a tick survives filtering. Choosing the select
 * menu item collects every ticked employee from the full list into the result intent.
 */
package com.privirex.bizcloud.filter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.EntryFieldView;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.RecyclerActivity;
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.privirex.bizcloud.parcelable.EmployeeParcelable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java9.util.Comparators;

public class PickEmployeeUUIDActivity extends RecyclerActivity implements SearchView.OnQueryTextListener {

    /**
     * Result extra key. Its value is a String[] of admin UUIDs in the order of the employees list,
     * not in the on-screen sort order.
     */
    public static final String SELECTED_EMPLOYEES = "com.privirex.bizcloud.PickEmployeeUUIDActivity.SELECTED_EMPLOYEES";

    /**
     * Orders rows by the name exactly as given, so the sort is case-sensitive String ordering:
     * "Zoe" sorts before "adam" because 'Z' is below 'a'.
     */
    private static final Comparator<PickEmployee> ALPHABETICAL_COMPARATOR = Comparators.comparing(PickEmployee::getName);

    private PickEmployeeAdapter mAdapter;
    /**
     * Full parsed list, replaced only on the UI thread in executeTask. Search filtering and result
     * building both read it, never the adapter's filtered view. It stays empty until data arrives,
     * so selecting before then returns an empty array.
     */
    private List<PickEmployee> employees = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_employee_multi);
        mAdapter = new PickEmployeeAdapter(ALPHABETICAL_COMPARATOR);
        // A click flips the flag on the row's own object. Because employees holds the same
        // objects, getSelected sees the change without any copying.
        mAdapter.setOnEmployeeClickListener(PickEmployee::toggleSelected);
        mTableServerAction = ServerActionHelper.ServerAction.PICK_EMPLOYEE;
        // Only a fresh start requests the data; on recreation this call is skipped.
        if (savedInstanceState == null) {
            mServerActionHelper.getAction(mTableServerAction);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; filtering already
        // happens on every keystroke.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Always filters the full list rather than the current adapter contents, so deleting
        // characters widens the result again.
        final List<PickEmployee> filteredPickEmployees = filter(employees, newText);
        mAdapter.replaceAll(filteredPickEmployees);
        // Returns to the top so the list starts at the first match after each change of the query.
        mRecyclerView.scrollToPosition(0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_select) {
            Intent intent = new Intent();
            // Ticked employees hidden by the current search are still returned, because
            // getSelected walks the full list.
            intent.putExtra(SELECTED_EMPLOYEES, getSelected());
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds name/UUID parcelables for ticked employees in list order. It makes the same walk as
     * getSelected but produces a richer element type.
     */
    private EmployeeParcelable[] getSelectedArray() {
        List<EmployeeParcelable> employees = new ArrayList<>();
        for (PickEmployee employee : this.employees) {
            if (employee.isSelected) {
                employees.add(new EmployeeParcelable(employee.getName(),employee.getAdminUUID()));
            }
        }
        return employees.toArray(new EmployeeParcelable[0]);
    }

    /**
     * Collects the admin UUIDs of ticked employees. With three loaded and the first and third
     * ticked, it yields a two-element array in that order; with none ticked, it yields an empty
     * array.
     */
    private String[] getSelected() {
        List<String> adminUUIDs = new ArrayList<>();
        for (PickEmployee employee : employees) {
            if (employee.isSelected) {
                adminUUIDs.add(employee.getAdminUUID());
            }
        }
        return adminUUIDs.toArray(new String[0]);
    }

    /**
     * Case-insensitive prefix match on the name, lowercased with the default locale. Query "AB"
     * becomes "ab", which keeps "Abc" and "ABX" but drops "Cab". An empty query keeps every
     * employee, since any string starts with "".
     */
    private static List<PickEmployee> filter(List<PickEmployee> pickEmployees, String query) {
        final String lowerCaseQuery = query.toLowerCase();
        final List<PickEmployee> filteredEmployees = new ArrayList<>();
        for (PickEmployee employee : pickEmployees) {
            final String text = employee.getName().toLowerCase();
            if (text.startsWith(lowerCaseQuery)) {
                filteredEmployees.add(employee);
            }
        }
        return filteredEmployees;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter and layout manager are attached only when missing, so the scroll position
        // is kept across resumes.
        if (mRecyclerView.getAdapter() != mAdapter) {
            mRecyclerView.setAdapter(mAdapter);
        }
        if (mRecyclerView.getLayoutManager() == null) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        }
    }

    @Override
    protected void executeTask(String data) {
        // One-thread pool whose thread is a daemon, so parsing never keeps the process alive on
        // its own. The shutdown below lets that thread end once the single task completes.
        ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
            final Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        });
        executor.execute(() -> {
            // This lambda runs on the worker thread, so views are touched only through
            // runOnUiThread.
            runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

            final List<PickEmployee> pickEmployeeList = new ArrayList<>();
            // Each element is one employee record, which is itself split into fields below.
            final String[] pickEmployeeArray = FormatHelper.splitLevel2InputString(data);
            for (String s : pickEmployeeArray) {
                final String[] valueArray = FormatHelper.splitInputString(s);
                // Fields are picked by the PickEmployeeColumn indices, whose highest is 9, so each
                // record must have at least ten fields.
                PickEmployee pickEmployee = new PickEmployee(
                        valueArray[PickEmployeeColumn.NAME.getColumn()],
                        valueArray[PickEmployeeColumn.LOGIN_NAME.getColumn()],
                        valueArray[PickEmployeeColumn.JOIN.getColumn()],
                        valueArray[PickEmployeeColumn.DEPARTMENT.getColumn()],
                        valueArray[PickEmployeeColumn.SECTION.getColumn()],
                        valueArray[PickEmployeeColumn.STATUS.getColumn()],
                        valueArray[PickEmployeeColumn.ID.getColumn()],
                        valueArray[PickEmployeeColumn.ADMIN_UUID.getColumn()]
                );
                pickEmployeeList.add(pickEmployee);
            }

            runOnUiThread(() -> {
                // Assigned on the UI thread together with the adapter update, so filtering and
                // result building see the new list and the new rows at the same time.
                this.employees = pickEmployeeList;
                mAdapter.replaceAll(pickEmployeeList);
                mProgressBar.setVisibility(View.GONE);
            });
        });
        executor.shutdown();

    }


    /**
     * Adapter backed by a SortedList. The list calls back into the notify methods as items are
     * inserted, removed or moved, so the RecyclerView updates only the affected rows.
     */
    private static class PickEmployeeAdapter extends RecyclerView.Adapter<PickEmployeeAdapter.PickEmployeeViewHolder>
            implements View.OnClickListener {

        private final SortedList<PickEmployee> mSortedList;
        private final Comparator<PickEmployee> mComparator;
        private OnEmployeeClickListener onEmployeeClickListener;

        public PickEmployeeAdapter(Comparator<PickEmployee> mComparator) {
            mSortedList = new SortedList<>(PickEmployee.class, new SortedList.Callback<PickEmployee>() {
                @Override
                public int compare(PickEmployee o1, PickEmployee o2) {
                    return mComparator.compare(o1, o2);
                }

                @Override
                public void onChanged(int position, int count) {
                    notifyItemRangeInserted(position, count);
                }

                // Both checks come down to identity: PickEmployee does not override equals, so a
                // row only ever matches the very same object.
                @Override
                public boolean areContentsTheSame(PickEmployee oldItem, PickEmployee newItem) {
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
            this.mComparator = mComparator;
        }

        /**
         * Makes the list hold exactly the given employees by removing rows not in it and then
         * adding all of them; SortedList does not duplicate an item it already holds. Batching
         * merges the resulting callbacks into as few notifications as possible.
         */
        public void replaceAll(List<PickEmployee> employees) {
            mSortedList.beginBatchedUpdates();
            // Walks backward so that removing the item at position i never shifts positions still
            // to be visited.
            for (int i = mSortedList.size() - 1; i >= 0; i--) {
                final PickEmployee employee = mSortedList.get(i);
                if (!employees.contains(employee)) {
                    mSortedList.remove(employee);
                }
            }
            mSortedList.addAll(employees);
            mSortedList.endBatchedUpdates();
        }

        public void setOnEmployeeClickListener(OnEmployeeClickListener onEmployeeClickListener) {
            this.onEmployeeClickListener = onEmployeeClickListener;
        }

        @Override
        public void onClick(View v) {
            if (onEmployeeClickListener != null) {
                // Row views are direct children of the RecyclerView, so the parent cast yields it.
                final RecyclerView recyclerView = (RecyclerView) v.getParent();
                final int position = recyclerView.getChildLayoutPosition(v);
                // NO_POSITION means the view is no longer laid out, for example while it is being
                // removed; such clicks are ignored.
                if (position != RecyclerView.NO_POSITION) {
                    onEmployeeClickListener.onEmployeeClick(mSortedList.get(position));
                    // Rebinds just this row so the tick image reflects the new flag.
                    notifyItemChanged(position);
                }
            }
        }

        @Override
        public PickEmployeeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_pick_employee_multi_entry_new, parent, false);
            // The adapter itself is the one listener for every row; onClick finds the row from the
            // view's position.
            view.setOnClickListener(this);
            return new PickEmployeeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PickEmployeeViewHolder holder, int position) {
            final PickEmployee pickEmployee = mSortedList.get(position);
            holder.bindData(pickEmployee);
        }

        @Override
        public int getItemCount() {
            return mSortedList.size();
        }

        interface OnEmployeeClickListener {
            void onEmployeeClick(PickEmployee pickEmployee);
        }

        static class PickEmployeeViewHolder extends RecyclerView.ViewHolder {

            private final TextView textName;
            private final ImageView imageSelection;
            private final TextView textJoin;
            private final EntryFieldView entryLoginName;
            private final EntryFieldView entryDepartment;
            private final EntryFieldView entrySection;
            private final EntryFieldView entryStatus;

            public PickEmployeeViewHolder(View itemView) {
                super(itemView);
                textName = itemView.findViewById(R.id.pick_employee_multi_name);
                imageSelection = itemView.findViewById(R.id.pick_employee_multi_multi_selection);
                textJoin = itemView.findViewById(R.id.pick_employee_multi_join_date);
                entryLoginName = itemView.findViewById(R.id.pick_employee_multi_login_name);
                entryDepartment = itemView.findViewById(R.id.pick_employee_multi_department);
                entrySection = itemView.findViewById(R.id.pick_employee_multi_section);
                entryStatus = itemView.findViewById(R.id.pick_employee_multi_status);
            }

            /**
             * The tick uses INVISIBLE rather than GONE, so it keeps its space and the row layout
             * does not shift when toggled.
             */
            private void bindData(PickEmployee pickEmployee) {
                textName.setText(pickEmployee.getName());
                imageSelection.setVisibility(pickEmployee.isSelected ? View.VISIBLE : View.INVISIBLE);
                textJoin.setText(pickEmployee.getJoin());
                entryLoginName.setValue(pickEmployee.getLoginName());
                entryDepartment.setValue(pickEmployee.getDepartment());
                entrySection.setValue(pickEmployee.getSection());
                entryStatus.setValue(pickEmployee.getStatus());
            }

        }
    }


    /**
     * One employee record. Every field is fixed at parse time except isSelected, which starts
     * false and is flipped in place by clicks.
     */
    private static class PickEmployee {

        private final String name;
        private final String loginName;
        private final String join;
        private final String department;
        private final String section;
        private final String status;
        private final String id;
        private final String adminUUID;
        private boolean isSelected;

        PickEmployee(String name, String loginName, String join, String department,
                     String section, String status, String id,String adminUUID) {
            this.name = name;
            this.loginName = loginName;
            this.join = join;
            this.department = department;
            this.section = section;
            this.status = status;
            this.id = id;
            this.adminUUID =  adminUUID;
            this.isSelected = false;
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

        public String getAdminUUID() {
            return adminUUID;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void toggleSelected() {
            this.isSelected = !isSelected;
        }
    }


    /**
     * Maps each field to its index in a split record. The constants are not in column order:
     * ADMIN_UUID reads index 2 and DEPARTMENT reads index 8.
     */
    private enum PickEmployeeColumn {

        NAME(0),
        LOGIN_NAME(1),
        JOIN(3),
        DEPARTMENT(8),
        SECTION(7),
        STATUS(6),
        ID(9),
        ADMIN_UUID(2);

        private final int column;

        PickEmployeeColumn(int column) {
            this.column = column;
        }

        int getColumn() {
            return column;
        }
    }

}
