/*
 * Lists every employee's attendance rows from the ATTENDANCE_LIST action, page by page, in a
 * RecyclerView. The activity sets the action, then creates or reuses an AttendanceListFragment
 * under RecyclerFragment.TAG and passes the action to it in its arguments. Each reply is parsed on
 * a background daemon thread into Entry objects numbered from the page's offset. On the UI thread
 * the first page replaces the list and later pages are appended, with pageCount counting the
 * replies applied. Tapping a row that has a non-empty map URL opens that URL in the maps app.
 */
package com.privirex.bizcloud.employee;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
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
 * Lists the attendance records of all employees through the ATTENDANCE_LIST action, 50 rows a
 * page, searchable by date range and employee. Rows have the MY_ATTENDANCE layout.
 */
public class AttendanceListActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, which hands it to the search fragment.
        mTableServerAction = ServerActionHelper.ServerAction.ATTENDANCE_LIST;
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment is looked up first so a recreated activity reuses the restored one instead
        // of creating a second.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag(RecyclerFragment.TAG);
        if (mRecyclerFragment == null)
            mRecyclerFragment = new AttendanceListFragment();

        // The action reaches the fragment through its arguments on both paths, new and found.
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
     * Shows the rows in server order; later pages are appended. Tapping a row with a map URL opens
     * it in Google Maps, as on the My Attendance screen.
     */
    public static class AttendanceListFragment extends RecyclerFragment {
        private AttendanceAdapter mAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The adapter is created once per fragment instance, and onResume attaches it.
            mAdapter = new AttendanceAdapter();
        }

        @Override
        public void onResume() {
            super.onResume();
            // The adapter is attached only when it is not already attached, so a resume does not
            // make RecyclerView rebind every row. A layout manager is added only when none exists.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(String data) {
            // A new single-thread executor with a daemon thread is built for every reply, and the
            // shutdown call below lets it end after this one task.
            ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                return thread;
            });
            executor.execute(() -> {
                List<Entry> entries = new ArrayList<>();
                // The index continues from the page's offset, so appended pages sort after the
                // rows already shown.
                int index = getOffset();
                for (String row : FormatHelper.splitLevel2InputString(data)) {
                    // Each row needs at least 18 fields (REMARK is 17).
                    String[] values = FormatHelper.splitInputString(row);
                    if (values.length <= Column.REMARK.column)
                        continue;
                    // Only eight of the row's fields are kept, each read by position through
                    // Column.
                    entries.add(new Entry(index++,
                            values[Column.USERNAME.column],
                            values[Column.BADGE_NUMBER.column],
                            values[Column.BRANCH_NAME.column],
                            values[Column.DATE.column],
                            values[Column.ATTENDANCE_TYPE.column],
                            values[Column.REMARK.column],
                            values[Column.MAP_ADDRESS.column],
                            values[Column.MAP_URL.column]));
                }
                // The activity is checked only after parsing, so a fragment detached in the
                // meantime drops the parsed page.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    // While pageCount is 0 the reply replaces any rows already shown; after that,
                    // replies are added. Example: with 50-row pages, the first reply shows indexes
                    // 0 to 49. If getOffset returns 50 for the next page, that page adds 50 to 99
                    // below them.
                    if (pageCount == 0)
                        mAdapter.replaceAll(entries);
                    else
                        mAdapter.addAll(entries);
                    // pageCount is incremented on the UI thread after the rows are applied, so the
                    // next reply is appended.
                    pageCount++;
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            executor.shutdown();
        }

        private void openMap(Entry entry) {
            // Rows without a map URL do nothing when tapped, and bindData hides their map label.
            if (TextUtils.isEmpty(entry.mapURL))
                return;
            // The URL gets the literal suffix "?z=10". The intent is then pinned to the package
            // and activity named on the next line, so no app chooser is shown.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?z=10", entry.mapURL)));
            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            startActivity(intent);
        }

        /**
         * The class is non-static so onBindViewHolder can call the fragment's openMap.
         * SortedListAdapterCallback relays list changes to this adapter's notify methods.
         */
        private class AttendanceAdapter extends SortedListAdapter<AttendanceViewHolder, Entry> {
            AttendanceAdapter() {
                mSortedList = new SortedList<>(Entry.class, new SortedListAdapterCallback<Entry>(this) {
                    @Override
                    public int compare(Entry o1, Entry o2) {
                        // The index is the only sort key, so rows keep server order within a page
                        // and each page sorts after lower offsets.
                        return Integer.compare(o1.index, o2.index);
                    }

                    @Override
                    public boolean areContentsTheSame(Entry oldItem, Entry newItem) {
                        // Entries never change after creation, so identity serves for both "same
                        // item" and "same contents".
                        return oldItem == newItem;
                    }

                    @Override
                    public boolean areItemsTheSame(Entry item1, Entry item2) {
                        return item1 == item2;
                    }
                });
            }

            @NonNull
            @Override
            public AttendanceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new AttendanceViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.activity_my_attendance_entry, parent, false));
            }

            @Override
            public void onBindViewHolder(@NonNull AttendanceViewHolder holder, int position) {
                Entry entry = mSortedList.get(position);
                holder.bindData(entry);
                // The listener is set on every bind so that a recycled row opens the URL of the
                // entry it now shows.
                holder.itemView.setOnClickListener(v -> openMap(entry));
            }
        }

        static class AttendanceViewHolder extends RecyclerView.ViewHolder {
            private final TextView textLocation, textDate, textType, textMap;
            private final EntryFieldView entryUsername, entryBadgeNumber, entryRemark, entryAddress;

            AttendanceViewHolder(View itemView) {
                super(itemView);
                textLocation = itemView.findViewById(R.id.my_attendance_location);
                textDate = itemView.findViewById(R.id.my_attendance_date);
                textType = itemView.findViewById(R.id.my_attendance_type);
                textMap = itemView.findViewById(R.id.my_attendance_map);
                entryUsername = itemView.findViewById(R.id.my_attendance_username);
                entryBadgeNumber = itemView.findViewById(R.id.my_attendance_badge_number);
                entryRemark = itemView.findViewById(R.id.my_attendance_remark);
                entryAddress = itemView.findViewById(R.id.my_attendance_address);
            }

            void bindData(Entry entry) {
                // The branch name gets a fixed "Location: " prefix; the other fields are shown as
                // received.
                textLocation.setText(String.format("Location: %s", entry.branchName));
                textDate.setText(entry.date);
                textType.setText(entry.attendanceType);
                entryUsername.setValue(entry.username);
                entryBadgeNumber.setValue(entry.badgeNumber);
                entryRemark.setValue(entry.remark);
                entryAddress.setValue(entry.mapAddress);
                textMap.setVisibility(TextUtils.isEmpty(entry.mapURL) ? View.GONE : View.VISIBLE);
            }
        }

        /**
         * One parsed row; index is its position in the whole list.
         */
        private static class Entry {
            /**
             * index is the entry's position in the whole list, not only within its page.
             */
            final int index;
            final String username, badgeNumber, branchName, date, attendanceType, remark, mapAddress, mapURL;

            Entry(int index, String username, String badgeNumber, String branchName, String date,
                  String attendanceType, String remark, String mapAddress, String mapURL) {
                this.index = index;
                this.username = username;
                this.badgeNumber = badgeNumber;
                this.branchName = branchName;
                this.date = date;
                this.attendanceType = attendanceType;
                this.remark = remark;
                this.mapAddress = mapAddress;
                this.mapURL = mapURL;
            }
        }

        /**
         * Field positions in a row: the MY_ATTENDANCE / CLOCK_IN_DETAIL row (0 terminal uuid,
         * 1 terminal name, 2 temperature, 3 attachment, 5 time zone, 9 attendance uuid, 10 admin
         * uuid, 11 coordinate, 13 employee type, 14 title are not shown).
         */
        private enum Column {
            /**
             * REMARK has the highest position, so checking the row length against it covers every
             * column that is read.
             */
            BADGE_NUMBER(4),
            DATE(6),
            ATTENDANCE_TYPE(7),
            USERNAME(8),
            BRANCH_NAME(12),
            MAP_ADDRESS(15),
            MAP_URL(16),
            REMARK(17);

            final int column;

            Column(int column) {
                this.column = column;
            }
        }
    }
}
