/*
 * Shows attendance locations as a list. The activity records ATTENDANCE_LOCATION as its table
 * action, reuses or creates a LocationFragment, passes the action in the fragment's arguments and
 * adds the fragment only on first creation. The fragment parses a server result string on a
 * background daemon thread into Location rows numbered in response order. Back on the UI thread it
 * replaces the adapter contents, and because the adapter's SortedList orders by that number, rows
 * keep the order of the response. A progress bar stays visible while parsing runs.
 */
package com.privirex.bizcloud;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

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

public class LocationActivity extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already in place while the inherited setup
        // runs.
        mTableServerAction = ServerActionHelper.ServerAction.ATTENDANCE_LOCATION;

        super.onCreate(savedInstanceState);
        final FragmentManager fragmentManager = getSupportFragmentManager();

        // After a configuration change the FragmentManager has already recreated the fragment
        // under this tag, so looking it up avoids a second instance.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        // create fragment and data the first time
        if (null == mRecyclerFragment) {
            mRecyclerFragment = new LocationActivity.LocationFragment();
        }

        // Pass the table action to the fragment
        Bundle args = new Bundle();
        args.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);

        // Arguments are set whether the fragment is new or found by tag.
        mRecyclerFragment.setArguments(args);

        // With saved state the FragmentManager restores the fragment itself, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            // Add the fragment on initial activity setup
            fragmentManager.beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                    .commit();
        }
    }

    public static class LocationFragment extends RecyclerFragment {
        private LocationAdapter mAdapter;

        /**
         * Ordering by the parse index shows rows in the order they appear in the server response.
         */
        private static final Comparator<Location> INDEX_COMPARATOR = Comparators.comparing(Location::getIndex);

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            //Initialise recycler view adapter
            mAdapter = new LocationAdapter(INDEX_COMPARATOR);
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

        @Override
        protected void executeTask(String inputResult) {
            // A new single-thread executor is made for each call. Daemon threads do not keep the
            // process alive, and shutdown() after execute lets the thread end once the one task
            // finishes.
            ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
                Thread t = new Thread(runnable);
                t.setDaemon(true);
                return t;
            });

            executor.execute(() -> {
                //Main thread handler
                //Show loading progress
                FragmentActivity activity = getActivity();
                // The fragment may already be detached, in which case there is nowhere to show
                // results and the task stops.
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

                List<Location> locationList = new ArrayList<>();
                String[] entryArray = FormatHelper.splitLevel2InputString(inputResult);
                int itemIndex = 0;

                // Each entry needs at least four fields for NAME and STATUS. The index counts
                // entries, so three entries get indexes 0, 1 and 2.
                for (String inputEntry : entryArray) {
                    String[] inputArray = FormatHelper.splitInputString(inputEntry);
                    Location currentLocation = new Location(itemIndex,
                            inputArray[LocationColumn.NAME.getColumn()],
                            inputArray[LocationColumn.STATUS.getColumn()]);
                    locationList.add(currentLocation);
                    itemIndex++;
                }

                //Main thread handler
                activity = getActivity();
                if (activity == null) {
                    return;
                }
                // The adapter and its notifications are touched only on the UI thread.
                activity.runOnUiThread(() -> {
                    //Set adapter here
                    mAdapter.replaceAll(locationList);

                    //Stop progress
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            executor.shutdown();
        }

        static class LocationAdapter extends SortedListAdapter<LocationAdapter.LocationViewHolder, Location> {
            public LocationAdapter(Comparator<Location> comparator) {
                super();
                // The callbacks forward SortedList changes to RecyclerView notifications, so rows
                // animate as replaceAll inserts and removes items.
                mSortedList = new SortedList<>(Location.class, new SortedList.Callback<Location>() {
                    @Override
                    public int compare(Location o1, Location o2) { return comparator.compare(o1, o2);}
                    @Override public void onChanged(int position, int count) { notifyItemRangeInserted(position, count);}
                    @Override
                    public boolean areContentsTheSame(Location oldItem, Location newItem) {
                        // Location does not override equals, so this is identity, the same test as
                        // areItemsTheSame.
                        return oldItem.equals(newItem);
                    }
                    @Override
                    public boolean areItemsTheSame(Location item1, Location item2) {
                        // Identity means rows from an earlier replaceAll never match the freshly
                        // parsed objects, so each refresh removes every old row and inserts the
                        // new ones.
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

            @Override
            public LocationViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.activity_attendance_location_entry, viewGroup, false);
                return new LocationViewHolder(view);
            }

            @Override
            public void onBindViewHolder(LocationViewHolder locationViewHolder, int i) {
                // The adapter position is used directly as the index into the sorted list.
                locationViewHolder.bindData(mSortedList.get(i));
            }

            @Override
            public int getItemCount() {
                return mSortedList.size();
            }

            static class LocationViewHolder extends RecyclerView.ViewHolder {
                private final EntryFieldView entryName;
                private final EntryFieldView entryStatus;

                LocationViewHolder(View itemView) {
                    super(itemView);
                    entryName = itemView.findViewById(R.id.attendance_location_name);
                    entryStatus = itemView.findViewById(R.id.attendance_location_status);
                }

                private void bindData(Location location) {
                    entryName.setValue(location.getName());
                    entryStatus.setValue(location.getStatus());
                }
            }
        }

        /**
         * Holds one parsed row, whose index fixes its place in the sorted list.
         */
        private static class Location {
            private final int index;
            private final String name;
            private final String status;

            private Location(int index, String name, String status) {
                this.index = index;
                this.name = name;
                this.status = status;
            }

            public int getIndex() {
                return this.index;
            }

            String getName() {
                return name;
            }

            String getStatus() {
                return status;
            }
        }

        /**
         * Positions of each value within a split entry, with STATUS read from field 2 and NAME
         * from field 3.
         */
        private enum LocationColumn {
            NAME(3),
            STATUS(2);

            private final int column;

            LocationColumn(int column) {
                this.column = column;

            }

            int getColumn() {
                return column;
            }
        }
    }
}
