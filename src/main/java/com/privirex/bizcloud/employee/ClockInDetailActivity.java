/*
 * Lists clock-in records for the CLOCK_IN_DETAIL server action and opens a record's map link when
 * it is tapped. The activity hosts a single fragment under a fixed tag, so it can be found again
 * after recreation, and passes the server action to it as an argument. The fragment's executeTask
 * receives the raw response text, splits it into rows on a background thread, turns each
 * full-length row into an Entry, and posts the finished list to the adapter on the UI thread. The
 * adapter keeps entries in a SortedList ordered by their row index and binds each one to a view
 * holder.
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
import java.util.concurrent.ThreadFactory;

import java9.util.Comparators;

public class ClockInDetailActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so any use of it during the base onCreate sees this action;
        // the same value is also handed to the fragment below.
        mTableServerAction = ServerActionHelper.ServerAction.CLOCK_IN_DETAIL;
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Reuse the existing fragment if one is already attached
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null)
            mRecyclerFragment = new ClockInDetailFragment();

        Bundle bundle = new Bundle();
        // The enum is stored as a Serializable, so the fragment reads back the same constant from
        // its arguments.
        bundle.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);

        mRecyclerFragment.setArguments(bundle);
        // Only the first creation adds the fragment. On recreation the restored fragment is
        // already attached to the container, and adding it again would place a second copy there.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG").commit();
        }
    }

    /**
     * Shows the parsed clock-in rows in a RecyclerView. onCreate builds the adapter and its click
     * handler, onResume attaches them to the view, and executeTask fills the adapter.
     */
    public static class ClockInDetailFragment extends RecyclerFragment {
        /**
         * Sorts entries by their parse position, so the list keeps the order in which rows arrived
         * in the server response.
         */
        private static final Comparator<Entry> INDEX_COMPARATOR = Comparators.comparing(Entry::getIndex);
        private ClockInDetailAdapter mAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mAdapter = new ClockInDetailAdapter(INDEX_COMPARATOR);
            // Handle item clicks.
            mAdapter.setOnEntryClickListener(entry -> {
                // Records without a map URL do nothing on tap; bindData also hides the map label
                // for them.
                if (entry.getMapURL().isEmpty())
                    return;
                // Appends a zoom query to the stored URL: a URL u is opened as u?z=10.
                Uri gmmIntentUri = Uri.parse(String.format("%s?z=10", entry.getMapURL()));
                Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Targets the maps app's activity directly by package and class name, so the link
                // opens there and not in a chooser or browser.
                intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                startActivity(intent);
            });
        }

        @Override
        public void onResume() {
            super.onResume();
            // The adapter and layout manager are attached only when missing, so the scroll
            // position is kept across resumes.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        /**
         * Parses the server response off the main thread and swaps the result into the adapter.
         * Each call builds its own single-thread executor, and its daemon thread does not keep the
         * process alive. The task stops if the fragment is detached when a post is made.
         */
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
                // The fragment may already be detached when the task starts; then there is no
                // activity to post to, and the parse is skipped.
                FragmentActivity activity = getActivity();
                if (activity == null)
                    return;
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
                List<Entry> entries = new ArrayList<>();
                // The response is split twice: first into rows here, then each row into its fields
                // inside the loop.
                final String[] entryArray = FormatHelper.splitLevel2InputString(data);
                // index counts only the rows that are kept. With rows A (full), B (short) and C
                // (full), A gets 0 and C gets 1, and INDEX_COMPARATOR keeps them in that order.
                int index = 0;
                for (String employeeString : entryArray) {
                    // Each row has 17 fields, one per EntryColumn; a shorter row (error text) is
                    // skipped.
                    final String[] valueArray = FormatHelper.splitInputString(employeeString);
                    if (valueArray.length < EntryColumn.values().length) continue;
                    // Each field is taken at its EntryColumn ordinal, so the enum's declaration
                    // order must match the column order of the row.
                    Entry entry = new Entry(index,
                            valueArray[EntryColumn.TERMINAL_UUID.ordinal()],
                            valueArray[EntryColumn.TERMINAL_NAME.ordinal()],
                            valueArray[EntryColumn.TEMPERATURE.ordinal()],
                            valueArray[EntryColumn.ATTENDANCE_ATTACHMENT.ordinal()],
                            valueArray[EntryColumn.BADGE_NUMBER.ordinal()],
                            valueArray[EntryColumn.TIME_ZONE.ordinal()],
                            valueArray[EntryColumn.NEW_DATE.ordinal()],
                            valueArray[EntryColumn.ATTENDANCE_TYPE.ordinal()],
                            valueArray[EntryColumn.USERNAME.ordinal()],
                            valueArray[EntryColumn.ATTENDANCE_UUID.ordinal()],
                            valueArray[EntryColumn.ADMIN_UUID.ordinal()],
                            valueArray[EntryColumn.COORDINATE.ordinal()],
                            valueArray[EntryColumn.BRANCH_NAME.ordinal()],
                            valueArray[EntryColumn.EMPLOYEE_TYPE.ordinal()],
                            valueArray[EntryColumn.TITLE.ordinal()],
                            valueArray[EntryColumn.MAP_ADDRESS.ordinal()],
                            valueArray[EntryColumn.MAP_URL.ordinal()]);
                    entries.add(entry);
                    index++;
                }
                // Checked again because the fragment can be detached while the rows were being
                // parsed; the result is then dropped.
                activity = getActivity();
                if (activity == null)
                    return;
                activity.runOnUiThread(() -> {
                    // The adapter and progress bar are changed only on the UI thread, in one
                    // posted block, after the whole response has been parsed.
                    mAdapter.replaceAll(entries);
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // shutdown lets the queued task run to completion and then ends the thread; it neither
            // waits for nor cancels the task.
            executor.shutdown();
        }

        /**
         * Holds entries in the SortedList inherited from SortedListAdapter, which this constructor
         * assigns, and forwards taps on any row view to one OnEntryClickListener.
         */
        private static class ClockInDetailAdapter extends
                SortedListAdapter<ClockInDetailAdapter.ClockInDetailViewHolder, Entry> implements View.OnClickListener {
            private OnEntryClickListener onEntryClickListener;

            interface OnEntryClickListener {
                void onEntryClick(Entry entry);
            }

            public ClockInDetailAdapter(Comparator<Entry> comparator) {
                // The callback orders items with the given comparator and passes insert, remove
                // and move changes on to RecyclerView through the matching notify calls.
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
                        // Two items match only when they are the same object, so a fresh parse
                        // produces new items even for rows whose text is unchanged.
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

            public void setOnEntryClickListener(OnEntryClickListener onEntryClickListener) {
                this.onEntryClickListener = onEntryClickListener;
            }

            @Override
            public ClockInDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.activity_clock_in_detail_entry, parent, false);
                // The adapter itself is the click listener for every row view; onClick works out
                // which row was hit.
                view.setOnClickListener(this);
                return new ClockInDetailViewHolder(view);
            }

            @Override
            public void onBindViewHolder(ClockInDetailViewHolder clockInDetailViewHolder, int position) {
                clockInDetailViewHolder.bindData(mSortedList.get(position));
            }

            @Override
            public void onClick(View v) {
                if (onEntryClickListener != null) {
                    // Row views are direct children of the RecyclerView, so the parent is the
                    // list, and the child's layout position is its index in mSortedList.
                    RecyclerView recyclerView = (RecyclerView) v.getParent();
                    int position = recyclerView.getChildLayoutPosition(v);
                    // NO_POSITION is returned for a view that is not yet laid out or is being
                    // removed; such taps are ignored.
                    if (position != RecyclerView.NO_POSITION)
                        onEntryClickListener.onEntryClick(mSortedList.get(position));
                }
            }

            /**
             * Looks up the row's views once per inflated layout, so each bind only sets values.
             */
            static class ClockInDetailViewHolder extends RecyclerView.ViewHolder {
                private final TextView entryUsername;
                private final TextView entryBadgeNumber;
                private final TextView entryLocation;
                private final EntryFieldView entryDate;
                private final EntryFieldView entryType;
                private final EntryFieldView entryTemperature;
                private final EntryFieldView entryAddress;
                private final TextView textMap;

                public ClockInDetailViewHolder(View itemView) {
                    super(itemView);
                    entryUsername = itemView.findViewById(R.id.check_in_detail_username);
                    entryBadgeNumber = itemView.findViewById(R.id.check_in_detail_badge_number);
                    entryLocation = itemView.findViewById(R.id.check_in_detail_location);
                    entryDate = itemView.findViewById(R.id.check_in_detail_date);
                    entryType = itemView.findViewById(R.id.check_in_detail_type);
                    entryTemperature = itemView.findViewById(R.id.check_in_detail_temperature);
                    entryAddress = itemView.findViewById(R.id.check_in_detail_address);
                    textMap = itemView.findViewById(R.id.check_in_detail_map);
                }

                private void bindData(Entry entry) {
                    entryUsername.setText(entry.getUsername());
                    entryBadgeNumber.setText(entry.getBadgeNumber());
                    entryLocation.setText(entry.getBranchName());
                    entryDate.setValue(entry.getNewDate());
                    entryType.setValue(entry.getAttendanceType());
                    entryTemperature.setValue(entry.getTemperature());
                    entryAddress.setValue(entry.getMapAddress());
                    // The map label shows only when a URL is present, matching the click handler,
                    // which ignores empty URLs.
                    textMap.setVisibility(TextUtils.isEmpty(entry.getMapURL()) ? View.GONE : View.VISIBLE);
                }
            }
        }

        /**
         * One parsed row. index is the row's place among kept rows and is the only field used for
         * sorting; the other fields hold the row's raw strings unchanged.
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

            public Entry(int index, String terminalUUID, String terminalName, String temperature,
                         String attendanceAttachment, String badgeNumber, String timezone,
                         String newDate, String attendanceType, String username,
                         String attendanceUUID, String adminUUID, String coordinate,
                         String branchName, String employeeType, String title,
                         String mapAddress, String mapURL) {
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
        }

        /**
         * Declaration order gives each field's position in a row: TERMINAL_UUID is field 0 and
         * MAP_URL field 16. values().length, 17, is also the minimum row length executeTask
         * accepts.
         */
        private enum EntryColumn {
            TERMINAL_UUID,
            TERMINAL_NAME,
            TEMPERATURE,
            ATTENDANCE_ATTACHMENT,
            BADGE_NUMBER,
            TIME_ZONE,
            NEW_DATE,
            ATTENDANCE_TYPE,
            USERNAME,
            ATTENDANCE_UUID,
            ADMIN_UUID,
            COORDINATE,
            BRANCH_NAME,
            EMPLOYEE_TYPE,
            TITLE,
            MAP_ADDRESS,
            MAP_URL,
        }
    }
}
