/*
 * Shows the employee list and opens an employee's detail page when a row is tapped. The activity
 * hosts one EmployeeListFragment under a fixed tag. The fragment's executeTask parses the raw
 * server text into Employee objects on a background thread. It then hands them to EmployeeAdapter
 * on the UI thread, replacing the list for the first page and appending for later pages. The
 * adapter keeps rows in a SortedList ordered by each Employee's index, so rows stay in arrival
 * order, and each row holder fetches and decodes the employee's photo on its own thread when the
 * placeholder is tapped.
 */
package com.privirex.bizcloud.employee;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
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

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java9.util.Comparators;

public class EmployeeListActivity extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // EMPLOYEE_LIST is kept in the field and is also handed to the fragment through its
        // arguments below.
        mTableServerAction = ServerActionHelper.ServerAction.EMPLOYEE_LIST;
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a recreation the FragmentManager has already restored the fragment under this tag.
        // Reusing it keeps a single list instead of building a second fragment.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");

        if (mRecyclerFragment == null) {
            mRecyclerFragment = new EmployeeListFragment();
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(bundle);

        // Only a fresh start adds the fragment. On a restore, the restored fragment is already in
        // R.id.container.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG").commit();
        }
    }

    /**
     * Holds one adapter for its whole life. onCreate builds the adapter and its tap handler,
     * onResume attaches it, and executeTask fills it from each page of server data.
     */
    public static class EmployeeListFragment extends RecyclerFragment {
        private EmployeeAdapter mAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Rows are ordered by their arrival index, not by name or by any other field.
            mAdapter = new EmployeeAdapter(INDEX_COMPARATOR);
            // A tap opens EmployeeDetailActivity with the employee's uuid as the input key, and
            // the slide animation is applied on the host activity.
            mAdapter.setOnEmployeeClickListener(employee -> {
                Intent intent = new Intent(getContext(), EmployeeDetailActivity.class);
                intent.putExtra("com.privirex.bizcloud.DetailFragment.INPUT_KEY", employee.getUuid());
                startActivity(intent);
                requireActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            });
        }

        @Override
        public void onResume() {
            super.onResume();
            // Attached only when missing, so the scroll position is kept across resumes.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            // The layout manager is set only once, and a RecyclerView lays out no rows without
            // one.
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(String data) {
            // A new one-thread executor is made for each call. Its daemon thread does not keep the
            // process alive, and the shutdown below lets it end once this single task finishes.
            ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
                Thread thread = new Thread(task);
                thread.setDaemon(true);
                return thread;
            });
            executor.execute(() -> {
                // Nothing is shown if the fragment is detached before the task reaches here.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // This task runs on the executor thread, so the progress bar change is posted to
                // the UI thread.
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
                List<Employee> employeeList = new ArrayList<>();
                // The outer split gives one string per employee, and splitInputString then splits
                // each one into fields that EmployeeColumn indexes.
                String[] employeeArray = FormatHelper.splitLevel2InputString(data);

                // index is the row's position, counting on from the rows already shown for a later
                // page; the adapter sorts by it.
                int index = pageCount == 0 ? 0 : mAdapter.getItemCount();
                // Example: with 20 rows shown and pageCount 1, the new rows get index 20, 21 and
                // so on, so they sort after the existing ones. On page 0 the indexes start again
                // at 0.
                for (String s : employeeArray) {
                    String[] valueArray = FormatHelper.splitInputString(s);

                    Employee employee;
                    Date joinDate;
                    try {
                        // A join date that fails to parse is shown empty; the row is kept.
                        joinDate = FormatHelper.DATE_SERVER_DATE.parse(valueArray[EmployeeColumn.JOIN.getColumn()]);
                    } catch (ParseException e) {
                        joinDate = null;
                    }
                    // Every value except the join date is kept as sent. The join date is converted
                    // from the server date format to the display format, or left empty.
                    employee = new Employee(
                            index,
                            valueArray[EmployeeColumn.NAME.getColumn()],
                            joinDate != null ? FormatHelper.DATE_DISPLAY.format(joinDate) : "",
                            valueArray[EmployeeColumn.BRANCH.getColumn()],
                            valueArray[EmployeeColumn.LOGIN_NAME.getColumn()],
                            valueArray[EmployeeColumn.DEPARTMENT.getColumn()],
                            valueArray[EmployeeColumn.EMPLOYEE_TYPE.getColumn()],
                            valueArray[EmployeeColumn.STATUS.getColumn()],
                            valueArray[EmployeeColumn.PHOTO.getColumn()],
                            valueArray[EmployeeColumn.UUID.getColumn()]
                    );

                    employeeList.add(employee);

                    index++;
                }

                // The list reaches the adapter only here on the UI thread, after every row is
                // built, so the adapter never sees a half-filled list. Page 0 replaces everything
                // shown, and later pages are merged in by index.
                activity.runOnUiThread(() -> {
                    if (pageCount == 0) mAdapter.replaceAll(employeeList);
                    else mAdapter.addAll(employeeList);

                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // The task already queued still runs, and the thread ends once it finishes. No further
            // tasks are accepted.
            executor.shutdown();
        }

        /**
         * Maps each value the list uses to its field position in a server row.
         */
        private enum EmployeeColumn {
            UUID(9),
            NAME(0),
            LOGIN_NAME(19),
            BRANCH(2),
            DEPARTMENT(4),
            EMPLOYEE_TYPE(22),
            PHOTO(23),
            JOIN(1),
            STATUS(18),
            SALES(17);

            private final int column;

            EmployeeColumn(int column) {
                this.column = column;
            }

            int getColumn() {
                return column;
            }
        }

        /**
         * Compares on index alone, so two Employees with the same index sort as equal.
         */
        private static final Comparator<Employee> INDEX_COMPARATOR = Comparators.comparing(Employee::getIndex);

        /**
         * Renders Employees from its SortedList and is itself the click listener for every row
         * view. It forwards taps to the OnEmployeeClickListener that the fragment sets.
         */
        private static class EmployeeAdapter extends SortedListAdapter<EmployeeAdapter.EmployeeViewHolder, Employee>
                implements View.OnClickListener {
            private OnEmployeeClickListener onEmployeeClickListener;

            public EmployeeAdapter(Comparator<Employee> COMPARATOR) {
                super();
                // The callback turns SortedList changes into RecyclerView notifications, so
                // replaceAll and addAll notify only the rows that changed. Items count as the same
                // only if they are the same object. Contents are compared with equals, which
                // Employee does not override, so that check is by object identity as well.
                mSortedList = new SortedList<>(Employee.class, new SortedList.Callback<Employee>() {
                    @Override
                    public int compare(Employee o1, Employee o2) {
                        return COMPARATOR.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(Employee oldItem, Employee newItem) {
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(Employee item1, Employee item2) {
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

            void setOnEmployeeClickListener(OnEmployeeClickListener onEmployeeClickListener) {
                this.onEmployeeClickListener = onEmployeeClickListener;
            }

            @NonNull
            @Override
            public EmployeeViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
                // The row is inflated without attaching it to the parent. The shared click
                // listener is set once per view here rather than on each bind.
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_employee_list_entry, viewGroup, false);
                view.setOnClickListener(this);
                return new EmployeeViewHolder(view);
            }

            @Override
            public void onBindViewHolder(@NonNull EmployeeViewHolder employeeViewHolder, int i) {
                // Reads by sorted position, so position i holds the employee with the i-th
                // smallest index.
                employeeViewHolder.bindData(mSortedList.get(i));
            }

            static class EmployeeViewHolder extends RecyclerView.ViewHolder {
                private final TextView textName;
                private final TextView textStatus;
                private final EntryFieldView entryLoginName;
                private final EntryFieldView entryBranch;
                private final TextView textDepartment;
                private final TextView textEmployeeType;
                private final TextView textJoin;
                private final ImageView imagePhoto;
                private final TextView textPhoto;

                EmployeeViewHolder(@NonNull View itemView) {
                    super(itemView);

                    textName = itemView.findViewById(R.id.employee_name);
                    textStatus = itemView.findViewById(R.id.employee_status);
                    entryLoginName = itemView.findViewById(R.id.employee_login_name);
                    entryBranch = itemView.findViewById(R.id.employee_branch);
                    textDepartment = itemView.findViewById(R.id.employee_department);
                    textEmployeeType = itemView.findViewById(R.id.employee_employee_type);
                    textJoin = itemView.findViewById(R.id.employee_join_date);
                    imagePhoto = itemView.findViewById(R.id.employee_photo);
                    textPhoto = itemView.findViewById(R.id.employee_photo_text);
                }

                /**
                 * A holder is reused for other employees, so each bind sets every view. The
                 * portrait placeholder and the caption are reset before the photo state is
                 * decided, so no earlier employee's bitmap stays visible.
                 */
                private void bindData(Employee employee) {
                    textName.setText(employee.getName());
                    textStatus.setText(employee.getStatus());
                    // Only the exact text ACTIVE gets the approved color. Any other status,
                    // including an empty one, gets the rejected color.
                    if (employee.getStatus().contentEquals("ACTIVE"))
                        textStatus.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.leave_history_status_approved));
                    else
                        textStatus.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.leave_history_status_rejected));
                    entryLoginName.setValue(employee.getLoginName());
                    entryBranch.setValue(employee.getBranch());
                    textDepartment.setText(employee.getDepartment());
                    textEmployeeType.setText(employee.getEmployeeType());
                    textJoin.setText(employee.getJoin());
                    imagePhoto.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_portrait));
                    textPhoto.setVisibility(View.VISIBLE);
                    // With no photo link the image has no tap handler. Otherwise a tap on the
                    // image loads the photo.
                    if (TextUtils.isEmpty(employee.getPhoto())) {
                        imagePhoto.setOnClickListener(null);
                        textPhoto.setText(R.string.photo_not_available);
                    } else {
                        imagePhoto.setOnClickListener(view -> showPhoto(employee));
                        textPhoto.setText(R.string.click_to_view_photo);
                    }
                }

                /**
                 * Downloads and decodes the photo off the UI thread, then posts the bitmap to the
                 * main looper, which replaces the placeholder and hides the caption.
                 */
                private void showPhoto(Employee employee) {
                    ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
                        Thread thread = new Thread(task);
                        thread.setDaemon(true);
                        return thread;
                    });
                    executor.execute(() -> {
                        URL url = null;
                        try {
                            // A malformed link throws MalformedURLException, which is an
                            // IOException, so it also ends in the catch below.
                            url = new URL(employee.getPhoto());

                            Bitmap bitmap;
                            try (InputStream inputStream = url.openConnection().getInputStream()) {
                                // If the bytes are not an image, decodeStream returns null, and
                                // setting that null clears the image view.
                                bitmap = BitmapFactory.decodeStream(inputStream);
                            }

                            new Handler(Looper.getMainLooper()).post(() -> {
                                imagePhoto.setImageBitmap(bitmap);
                                textPhoto.setVisibility(View.GONE);
                            });
                        } catch (IOException e) {
                            // A broken link or no network leaves the placeholder shown.
                            e.printStackTrace();
                        }
                    });
                    executor.shutdown();
                }
            }

            /**
             * The clicked view's parent is the RecyclerView, and the view's layout position
             * indexes the sorted list. NO_POSITION is ignored, and so is any tap made before a
             * listener is set.
             */
            @Override
            public void onClick(View v) {
                if (onEmployeeClickListener != null) {
                    RecyclerView recyclerView = (RecyclerView) v.getParent();
                    int position = recyclerView.getChildLayoutPosition(v);

                    if (position != RecyclerView.NO_POSITION)
                        onEmployeeClickListener.onEmployeeClick(mSortedList.get(position));
                }
            }
        }

        /**
         * Holds one row's values unchanged after construction, and join is already display text.
         * index is the sort key, and uuid identifies the employee for the detail page.
         */
        private static class Employee {
            private final int index;
            private final String name;
            private final String join;
            private final String branch;
            private final String loginName;
            private final String department;
            private final String employeeType;
            private final String status;
            private final String photo;
            private final String uuid;

            Employee(int index, String name, String join, String branch, String loginName, String department, String employeeType, String status, String photo, String uuid) {
                this.index = index;
                this.name = name;
                this.join = join;
                this.branch = branch;
                this.loginName = loginName;
                this.department = department;
                this.employeeType = employeeType;
                this.status = status;
                this.photo = photo;
                this.uuid = uuid;
            }

            public int getIndex() {
                return index;
            }

            String getName() {
                return name;
            }

            String getJoin() {
                return join;
            }

            String getBranch() {
                return branch;
            }

            String getLoginName() {
                return loginName;
            }

            public String getDepartment() {
                return department;
            }

            public String getEmployeeType() {
                return employeeType;
            }

            String getStatus() {
                return status;
            }

            public String getPhoto() {
                return photo;
            }

            String getUuid() {
                return uuid;
            }
        }

        /**
         * The fragment sets this on the adapter to react when a row is tapped.
         */
        private interface OnEmployeeClickListener {
            void onEmployeeClick(Employee employee);
        }
    }
}
