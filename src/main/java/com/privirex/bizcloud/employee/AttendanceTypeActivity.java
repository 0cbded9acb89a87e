/*
 * Lists the company's attendance types, keeping the order of the rows in the server reply. The
 * activity sets the action, reuses or creates the list fragment, gives it the action as an
 * argument and adds it only on a first start. The fragment splits the text passed to executeTask
 * into rows and fields on a background thread and picks five fields by fixed column number into
 * AttendanceType records numbered in row order. On the UI thread it gives the list to the adapter
 * and hides the progress bar; the adapter's SortedList sorts by that number, so the server order
 * is what shows.
 */
package com.privirex.bizcloud.employee;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;
import androidx.recyclerview.widget.SortedListAdapterCallback;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.EntryFieldView;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ListActivity;
import com.privirex.bizcloud.helper.RecyclerFragment;
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.privirex.bizcloud.helper.SortedListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lists the attendance types set up for the company through the ATTENDANCE_TYPE action (no
 * parameters, no search, one reply).
 */
public class AttendanceTypeActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, which hands it to the search fragment.
        mTableServerAction = ServerActionHelper.ServerAction.ATTENDANCE_TYPE;
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // A fragment restored after recreation is found by this tag and reused; a new one is made
        // only when none is found.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag(RecyclerFragment.TAG);
        if (mRecyclerFragment == null)
            mRecyclerFragment = new AttendanceTypeFragment();

        // Set on every create, also on a restored fragment, so the action in
        // ARG_TABLE_SERVER_ACTION always matches this screen.
        Bundle args = new Bundle();
        args.putSerializable(RecyclerFragment.ARG_TABLE_SERVER_ACTION, mTableServerAction);
        mRecyclerFragment.setArguments(args);
        // After recreation the manager restores the fragment itself.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.container, mRecyclerFragment, RecyclerFragment.TAG).commit();
        }
    }

    /**
     * Shows one row per attendance type in server order.
     */
    public static class AttendanceTypeFragment extends RecyclerFragment {
        /**
         * Built in onCreate, so it exists before onResume attaches it to the list.
         */
        private TypeAdapter mAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mAdapter = new TypeAdapter();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Attaching only when the list does not already hold this adapter keeps each resume
            // from resetting the list.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            // The layout manager is added once and kept afterwards.
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(String data) {
            // A fresh single-thread executor with a daemon thread is made for each reply, so
            // parsing never runs on the UI thread.
            ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                return thread;
            });
            executor.execute(() -> {
                List<AttendanceType> types = new ArrayList<>();
                // Only accepted rows take a number, so indexes stay consecutive even when a short
                // row is skipped.
                int index = 0;
                for (String row : FormatHelper.splitLevel2InputString(data)) {
                    // Each row has at least 12 fields (HIDE_REMARK is 11); a shorter row (error
                    // text) is skipped.
                    String[] values = FormatHelper.splitInputString(row);
                    // HIDE_REMARK has the highest column number, so this single check covers every
                    // field read below.
                    if (values.length <= Column.HIDE_REMARK.column) continue;
                    // The hide-remark field goes through FormatHelper.formatBoolean before it is
                    // stored, so the row shows that method's text and not the raw field.
                    types.add(new AttendanceType(index++,
                            values[Column.NAME.column],
                            values[Column.DESCRIPTION.column],
                            values[Column.CATEGORY.column],
                            values[Column.STATUS.column],
                            FormatHelper.formatBoolean(values[Column.HIDE_REMARK.column])));
                }
                // Null once the fragment is detached; the parsed types are then dropped and the
                // views are left alone.
                Activity activity = getActivity();
                if (activity == null)
                    return;
                // The adapter and the progress bar are touched only on the UI thread.
                activity.runOnUiThread(() -> {
                    mAdapter.replaceAll(types);
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // The queued parse still runs after shutdown; the executor just takes no more work,
            // and its thread ends when the parse is done.
            executor.shutdown();
        }

        /**
         * Order comes from the parse index alone, so the list follows the reply's row order.
         */
        private static class TypeAdapter extends SortedListAdapter<TypeViewHolder, AttendanceType> {
            TypeAdapter() {
                mSortedList = new SortedList<>(AttendanceType.class, new SortedListAdapterCallback<AttendanceType>(this) {
                    @Override
                    public int compare(AttendanceType o1, AttendanceType o2) {
                        // A lower index sorts first; for indexes 0 and 3, the row with 0 is shown
                        // above.
                        return Integer.compare(o1.index, o2.index);
                    }

                    @Override
                    public boolean areContentsTheSame(AttendanceType oldItem, AttendanceType newItem) {
                        // Compared by identity, so equal fields in two objects still count as
                        // changed content.
                        return oldItem == newItem;
                    }

                    @Override
                    public boolean areItemsTheSame(AttendanceType item1, AttendanceType item2) {
                        // New objects are made for every reply, so no row of a new reply is the
                        // same item as a row of an earlier one.
                        return item1 == item2;
                    }
                });
            }

            @NonNull
            @Override
            public TypeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // attachToRoot is false because the RecyclerView attaches the row itself.
                return new TypeViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.activity_attendance_type_entry, parent, false));
            }

            @Override
            public void onBindViewHolder(@NonNull TypeViewHolder holder, int position) {
                // The position indexes directly into the sorted list.
                holder.bindData(mSortedList.get(position));
            }
        }

        static class TypeViewHolder extends RecyclerView.ViewHolder {
            private final TextView textName, textDescription;
            private final EntryFieldView entryCategory, entryStatus, entryHideRemark;

            TypeViewHolder(View itemView) {
                super(itemView);
                textName = itemView.findViewById(R.id.attendance_type_name);
                textDescription = itemView.findViewById(R.id.attendance_type_description);
                entryCategory = itemView.findViewById(R.id.attendance_type_category);
                entryStatus = itemView.findViewById(R.id.attendance_type_status);
                entryHideRemark = itemView.findViewById(R.id.attendance_type_hide_remark);
            }

            /**
             * Name and description are plain text; category, status and the hide-remark text go
             * through EntryFieldView.setValue.
             */
            void bindData(AttendanceType type) {
                textName.setText(type.name);
                textDescription.setText(type.description);
                entryCategory.setValue(type.category);
                entryStatus.setValue(type.status);
                entryHideRemark.setValue(type.hideRemark);
            }
        }

        /**
         * Immutable record of one type; index sets its place in the list.
         */
        private static class AttendanceType {
            final int index;
            final String name, description, category, status, hideRemark;

            AttendanceType(int index, String name, String description, String category, String status,
                           String hideRemark) {
                this.index = index;
                this.name = name;
                this.description = description;
                this.category = category;
                this.status = status;
                this.hideRemark = hideRemark;
            }
        }

        /**
         * Field positions in a row. The row is the attendance type record that
         * ATTENDANCE_TYPE_SPINNER also sends (1 name, 2 uuid, 5 category, 11 hide-remark flag, 12
         * colour); 0 id, 2 uuid and 12 colour are not shown.
         */
        private enum Column {
            NAME(1),
            DESCRIPTION(3),
            STATUS(4),
            CATEGORY(5),
            HIDE_REMARK(11);

            /**
             * Field index within the row, not the ordinal; if a constant with a number above 11 is
             * added, the length check in executeTask must use it, or a short row would fail on
             * that read.
             */
            final int column;

            Column(int column) {
                this.column = column;
            }
        }
    }
}
