/*
 * Shows a list of attendance records fetched with the MY_ATTENDANCE server action. The activity
 * sets that action, then finds or creates MyAttendanceFragment under the shared RecyclerFragment
 * tag and hands it the action as an argument. The fragment's executeTask override takes the reply
 * text, parses it on a background daemon thread into Entry objects by EntryColumn position, and
 * gives the list to the adapter on the UI thread. Tapping a row that has a map URL opens it in the
 * Google Maps app.
 */
package com.privirex.bizcloud.employee;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.privirex.bizcloud.helper.ViewAnimation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java9.util.Comparators;

public class MyAttendanceActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already in place while the base class's
        // onCreate runs.
        mTableServerAction = ServerActionHelper.ServerAction.MY_ATTENDANCE;

        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();

        // After recreation the fragment manager has already restored the fragment, so it is reused
        // by tag instead of a second one being made.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");

        if (mRecyclerFragment == null) {
            mRecyclerFragment = new MyAttendanceFragment();
        }

        // Arguments are set on both a new and a restored fragment, so the action argument is
        // always present.
        Bundle args = new Bundle();
        args.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(args);

        // Only a fresh start adds the fragment; on recreation the restored one is already in the
        // container.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                    .commit();
        }
    }

    public static class MyAttendanceFragment extends RecyclerFragment {
        /**
         * Orders rows by their position among the kept reply rows, so the list follows the reply
         * order.
         */
        private final static Comparator<Entry> INDEX_COMPARATOR = Comparators.comparing(Entry::getIndex);

        private MyAttendanceAdapter mAdapter;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            mAdapter = new MyAttendanceAdapter(INDEX_COMPARATOR);
            // Rows without a map URL ignore taps. The listener is set once here and stays with the
            // adapter across view rebuilds.
            mAdapter.setOnEntryClickListener(entry -> {
                if (entry.getMapURL().isEmpty()) {
                    return;
                }

                // The text "?z=10" is appended to the stored URL unchanged, so a URL u becomes
                // "u?z=10".
                Uri gmmIntentUri = Uri.parse(String.format("%s?z=10", entry.getMapURL()));
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Pinning the Maps component means the intent resolves only when that app is
                // installed. Otherwise nothing opens.
                mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");

                // The exception is only printed, so a failed launch leaves the screen as it is.
                try {
                    startActivity(mapIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            });
        }

        @Override
        public void onResume() {
            super.onResume();

            // The adapter, created in onCreate, outlives the view, so it is attached to each new
            // RecyclerView on resume; a view that already has it keeps its scroll position.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(String responseData) {
            // Each call makes a fresh executor with one daemon thread, so the parse never keeps
            // the process alive. Calling shutdown right after execute lets the queued task finish
            // and then ends the thread.
            ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r);
                thread.setDaemon(true);
                return thread;
            });

            executor.execute(() -> {
                // The activity is captured once; if the fragment is already detached, nothing is
                // parsed or shown.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // UI changes are posted to the main thread because this code runs on the executor
                // thread.
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

                List<Entry> entries = new ArrayList<>();

                Entry entry;

                String[] attendanceArray = FormatHelper.splitLevel2InputString(responseData);
                String[] attendanceValueList;

                // index counts kept rows only, so skipped rows leave no gaps in the order.
                int index = 0;

                for (String attendanceString : attendanceArray) {
                    attendanceValueList = FormatHelper.splitInputString(attendanceString);

                    // Each field is read at the ordinal of its EntryColumn constant. The enum
                    // order must therefore match the server's field order; a row with fewer
                    // fields (error text) is skipped.
                    if (attendanceValueList.length <= EntryColumn.REMARK.ordinal()) continue;
                    // Example: REMARK has ordinal 17, so a row needs at least 18 fields. A row of
                    // 17 fields fails the check above and is skipped, instead of throwing here.
                    entry = new Entry(index, attendanceValueList[EntryColumn.TERMINAL_UUID.ordinal()],
                            attendanceValueList[EntryColumn.TERMINAL_NAME.ordinal()], attendanceValueList[EntryColumn.TEMPERATURE.ordinal()],
                            attendanceValueList[EntryColumn.ATTENDANCE_ATTACHMENT.ordinal()], attendanceValueList[EntryColumn.BADGE_NUMBER.ordinal()],
                            attendanceValueList[EntryColumn.TIME_ZONE.ordinal()], attendanceValueList[EntryColumn.NEW_DATE.ordinal()],
                            attendanceValueList[EntryColumn.ATTENDANCE_TYPE.ordinal()], attendanceValueList[EntryColumn.USERNAME.ordinal()],
                            attendanceValueList[EntryColumn.ATTENDANCE_UUID.ordinal()], attendanceValueList[EntryColumn.ADMIN_UUID.ordinal()],
                            attendanceValueList[EntryColumn.COORDINATE.ordinal()], attendanceValueList[EntryColumn.BRANCH_NAME.ordinal()],
                            attendanceValueList[EntryColumn.EMPLOYEE_TYPE.ordinal()], attendanceValueList[EntryColumn.TITLE.ordinal()],
                            attendanceValueList[EntryColumn.MAP_ADDRESS.ordinal()], attendanceValueList[EntryColumn.MAP_URL.ordinal()],
                            attendanceValueList[EntryColumn.REMARK.ordinal()]);

                    entries.add(entry);

                    index++;
                }

                // Checked again because parsing takes time and the fragment may have been detached
                // meanwhile; the activity captured earlier is the one posted to.
                if (getActivity() == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    mAdapter.replaceAll(entries);
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            executor.shutdown();
        }

        /**
         * Rows are held in a SortedList ordered by the comparator and swapped as whole lists with
         * replaceAll. One click listener is shared by all item views.
         */
        private static class MyAttendanceAdapter extends SortedListAdapter<MyAttendanceAdapter.MyAttendanceViewHolder, Entry> implements View.OnClickListener {
            interface OnEntryClickListener {
                void onEntryClick(Entry entry);
            }

            /**
             * Null until setOnEntryClickListener is called; clicks before then are dropped.
             */
            private OnEntryClickListener onEntryClickListener;

            public MyAttendanceAdapter(Comparator<Entry> comparator) {
                // Forwards SortedList change events to RecyclerView notifications. Object identity
                // decides whether two items are the same, and Entry's equals decides whether their
                // contents are.
                mSortedList = new SortedList<>(Entry.class, new SortedList.Callback<Entry>() {
                    @Override
                    public int compare(Entry o1, Entry o2) {
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(Entry oldItem, Entry newItem) {
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(Entry item1, Entry item2) {
                        return item1 == item2;
                    }

                    @Override
                    public void onInserted(int position, int itemCount) {
                        notifyItemRangeInserted(position, itemCount);
                    }

                    @Override
                    public void onRemoved(int position, int itemCount) {
                        notifyItemRangeRemoved(position, itemCount);
                    }

                    @Override
                    public void onMoved(int fromPosition, int toPosition) {
                        notifyItemMoved(fromPosition, toPosition);
                    }
                });
            }

            public void setOnEntryClickListener(OnEntryClickListener onEntryClickListener) {
                this.onEntryClickListener = onEntryClickListener;
            }

            @NonNull
            @Override
            public MyAttendanceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_my_attendance_entry, parent, false);
                view.setOnClickListener(this);

                return new MyAttendanceViewHolder(view);
            }

            @Override
            public void onBindViewHolder(@NonNull MyAttendanceViewHolder holder, int position) {
                holder.bindData(mSortedList.get(position));
            }

            @Override
            public void onClick(View v) {
                if (onEntryClickListener != null) {
                    // Item views are direct children of the RecyclerView. A view with no layout
                    // position, such as one being removed, is ignored.
                    RecyclerView recyclerView = (RecyclerView) v.getParent();
                    int position = recyclerView.getChildLayoutPosition(v);

                    if (position != RecyclerView.NO_POSITION) {
                        onEntryClickListener.onEntryClick(mSortedList.get(position));
                    }
                }
            }

            static class MyAttendanceViewHolder extends RecyclerView.ViewHolder {
                private final TextView textLocation, textDate, textType;
                private final EntryFieldView entryUsername, entryBadgeNumber, entryRemark, entryAddress;
                private final TextView textMap;

                public MyAttendanceViewHolder(@NonNull View itemView) {
                    super(itemView);

                    textLocation = itemView.findViewById(R.id.my_attendance_location);
                    textDate = itemView.findViewById(R.id.my_attendance_date);
                    textType = itemView.findViewById(R.id.my_attendance_type);

                    entryUsername = itemView.findViewById(R.id.my_attendance_username);
                    entryBadgeNumber = itemView.findViewById(R.id.my_attendance_badge_number);
                    entryRemark = itemView.findViewById(R.id.my_attendance_remark);
                    entryAddress = itemView.findViewById(R.id.my_attendance_address);

                    textMap = itemView.findViewById(R.id.my_attendance_map);
                }

                /**
                 * The location line is "Location: " plus the branch name. The map label shows only
                 * for a non-empty URL, and TextUtils.isEmpty treats null as empty too.
                 */
                private void bindData(Entry item) {
                    textLocation.setText(String.format("Location: %s", item.getBranchName()));
                    textDate.setText(item.getNewDate());
                    textType.setText(item.getAttendanceType());

                    entryUsername.setValue(item.getUsername());
                    entryBadgeNumber.setValue(item.getBadgeNumber());
                    entryRemark.setValue(item.getRemark());
                    entryAddress.setValue(item.getMapAddress());

                    textMap.setVisibility(TextUtils.isEmpty(item.getMapURL()) ? View.GONE : View.VISIBLE);
                }

                /**
                 * Flips the arrow and expands or collapses detailView to match. The arrow's
                 * rotation is the only record of whether the section is open.
                 */
                protected void toggleSectionDisplay(View view, View detailView) {
                    boolean show = toggleArrow(view);

                    if (show) {
                        ViewAnimation.expand(detailView);
                    } else {
                        ViewAnimation.collapse(detailView);
                    }
                }

                /**
                 * Decides from the current rotation. Exactly 0 starts a 200 ms turn to 180 and
                 * returns true; anything else turns back to 0 and returns false. A second tap
                 * during the first turn reads a rotation such as 90, so it collapses.
                 */
                private boolean toggleArrow(View view) {
                    if (view.getRotation() == 0) {
                        view.animate().setDuration(200).rotation(180);
                        return true;
                    } else {
                        view.animate().setDuration(200).rotation(0);
                        return false;
                    }
                }
            }
        }

        /**
         * Example: BADGE_NUMBER is the fifth constant, ordinal 4, so it reads field 4. Inserting
         * or moving a constant shifts every later field.
         */
        private enum EntryColumn {
            TERMINAL_UUID, TERMINAL_NAME, TEMPERATURE, ATTENDANCE_ATTACHMENT, BADGE_NUMBER, TIME_ZONE, NEW_DATE,
            ATTENDANCE_TYPE, USERNAME, ATTENDANCE_UUID, ADMIN_UUID, COORDINATE, BRANCH_NAME, EMPLOYEE_TYPE,
            TITLE, MAP_ADDRESS, MAP_URL, REMARK;
        }

        /**
         * One attendance row, holding every parsed field as text together with its position among
         * the kept rows.
         */
        private static class Entry {
            private final int index;
            private final String terminalUUID;
            private final String terminalName;
            private final String temperature;
            private final String attendanceAttachment;
            private final String badgeNumber;
            private final String timezone;
            private final String newDate;
            private final String attendanceType;
            private final String username;
            private final String attendanceUUID;
            private final String adminUUID;
            private final String coordinate;
            private final String branchName;
            private final String employeeType;
            private final String title;
            private final String mapAddress;
            private final String mapURL;
            private final String remark;
            /**
             * Set to false by the constructor and final, so it never changes.
             */
            private final boolean isExpanded;

            public Entry(int index, String terminalUUID, String terminalName, String temperature,
                         String attendanceAttachment, String badgeNumber, String timezone, String newDate,
                         String attendanceType, String username, String attendanceUUID, String adminUUID,
                         String coordinate, String branchName, String employeeType, String title, String mapAddress,
                         String mapURL, String remark) {
                this.index = index;
                this.terminalUUID = terminalUUID;
                this.terminalName = terminalName;
                this.temperature = temperature;
                this.attendanceAttachment = attendanceAttachment;
                this.badgeNumber = badgeNumber;
                this.timezone = timezone;
                this.newDate = newDate;
                this.attendanceType = attendanceType;
                this.username = username;
                this.attendanceUUID = attendanceUUID;
                this.adminUUID = adminUUID;
                this.coordinate = coordinate;
                this.branchName = branchName;
                this.employeeType = employeeType;
                this.title = title;
                this.mapAddress = mapAddress;
                this.mapURL = mapURL;
                this.remark = remark;
                this.isExpanded = false;
            }

            public int getIndex() {
                return index;
            }

            public String getTerminalUUID() {
                return terminalUUID;
            }

            public String getTerminalName() {
                return terminalName;
            }

            public String getTemperature() {
                return temperature;
            }

            public String getAttendanceAttachment() {
                return attendanceAttachment;
            }

            public String getBadgeNumber() {
                return badgeNumber;
            }

            public String getTimezone() {
                return timezone;
            }

            public String getNewDate() {
                return newDate;
            }

            public String getAttendanceType() {
                return attendanceType;
            }

            public String getUsername() {
                return username;
            }

            public String getAttendanceUUID() {
                return attendanceUUID;
            }

            public String getAdminUUID() {
                return adminUUID;
            }

            public String getCoordinate() {
                return coordinate;
            }

            public String getBranchName() {
                return branchName;
            }

            public String getEmployeeType() {
                return employeeType;
            }

            public String getTitle() {
                return title;
            }

            public String getMapAddress() {
                return mapAddress;
            }

            public String getMapURL() {
                return mapURL;
            }

            public String getRemark() {
                return remark;
            }

            public boolean isExpanded() {
                return isExpanded;
            }
        }
    }
}
