/*
 * Shows a list of attendance locations, each with a name and a status. The activity sets the
 * server action and hosts one `LocationFragment`, reusing the fragment by tag when the activity is
 * recreated. The fragment parses the raw server text on a background thread into `Location` rows
 * and hands them to a `SortedList`-backed adapter on the UI thread. Row order follows the order of
 * entries in the server text, because each row's index is its position there.
 */
package com.privirex.bizcloud.employee;

import android.os.Bundle;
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

import com.privirex.bizcloud.R;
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

        // Assigned before `super.onCreate`, so the value is already set while the base class's
        // `onCreate` runs and can be put into the fragment arguments below.
        mTableServerAction = ServerActionHelper.ServerAction.ATTENDANCE_LOCATION;

        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();

        // After a configuration change the fragment manager restores the fragment under this tag,
        // so the lookup returns it instead of creating a second one.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");

        if (mRecyclerFragment == null) {
            mRecyclerFragment = new LocationFragment();
        }

        // Arguments are set on both the new and the restored fragment, so the fragment always
        // carries the table server action.
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(bundle);

        // The transaction runs only on first creation; on recreation the restored fragment is
        // already attached to `R.id.container`.
        if (savedInstanceState == null) {
            fragmentManager
                    .beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                    .commit();
        }
    }

    /**
     * Fragment that turns the server response into location rows and shows them in the inherited
     * `RecyclerView`.
     */
    public static class LocationFragment extends RecyclerFragment {

        private LocationAdapter mAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);

            // The adapter is created once per fragment instance and reattached in `onResume`, so
            // it keeps its items while the view is rebuilt.
            mAdapter = new LocationAdapter(INDEX_COMPARATOR);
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

        /**
         * Parses `data` off the UI thread and publishes the result back on it. Each call creates
         * its own single-thread executor, and the daemon thread does not keep the process alive.
         */
        @Override
        protected void executeTask(String data) {

            ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                return thread;
            });

            executor.execute(() -> {

                // If the fragment is already detached there is no activity to post UI updates to,
                // so the task ends without parsing.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

                List<Location> locationList = new ArrayList<>();

                // The first split yields one string per location, and the second split yields that
                // location's fields.
                String[] locationArray = FormatHelper.splitLevel2InputString(data);

                // The running index records each entry's position. For example, three entries
                // become indexes 0, 1 and 2, which `INDEX_COMPARATOR` then keeps in that order.
                int index = 0;

                for (String location : locationArray) {

                    String[] valueArray = FormatHelper.splitInputString(location);

                    // The name comes from field 3 and the status from field 2 of each entry, as
                    // given by `LocationColumn`.
                    Location item = new Location(index, valueArray[LocationColumn.NAME.getColumn()], valueArray[LocationColumn.STATUS.getColumn()]);

                    locationList.add(item);

                    index++;
                }

                // The list is swapped in and the spinner hidden together on the UI thread, because
                // the adapter and views may only be touched there.
                activity.runOnUiThread(() -> {
                    mAdapter.replaceAll(locationList);
                    mProgressBar.setVisibility(View.GONE);
                });

            });
            // Shutdown lets the already-submitted task finish and then lets the thread end, so no
            // executor is left running after the call.
            executor.shutdown();

        }

        /**
         * Adapter whose items live in a `SortedList` ordered by the supplied comparator. The
         * list's callbacks turn inserts, removals and moves into `RecyclerView` notifications.
         */
        private static class LocationAdapter extends SortedListAdapter<LocationAdapter.LocationViewHolder, Location> {

            public LocationAdapter(Comparator<Location> comparator) {
                super();

                mSortedList = new SortedList<>(Location.class, new SortedList.Callback<Location>() {

                    @Override
                    public int compare(Location o1, Location o2) {
                        return comparator.compare(o1, o2);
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

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(Location oldItem, Location newItem) {
                        // `Location` does not override `equals`, so this check and
                        // `areItemsTheSame` both compare object identity. Rows from a new parse
                        // therefore never match the previous rows.
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(Location item1, Location item2) {
                        return item1 == item2;
                    }
                });
            }

            @NonNull
            @Override
            public LocationViewHolder onCreateViewHolder(@NonNull final ViewGroup viewGroup, int viewType) {

                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_attendance_location_entry, viewGroup, false);
                return new LocationViewHolder(view);
            }

            @Override
            public void onBindViewHolder(@NonNull final LocationViewHolder vh, final int i) {

                vh.bindData(mSortedList.get(i));
            }

            /**
             * Holds the two text views of one row, looked up once when the row view is inflated.
             */
            static class LocationViewHolder extends RecyclerView.ViewHolder {

                private final TextView textName;
                private final TextView textStatus;

                LocationViewHolder(View view) {
                    super(view);

                    textName = view.findViewById(R.id.attendance_location_name);
                    textStatus = view.findViewById(R.id.attendance_location_status);
                }

                private void bindData(Location location) {

                    textName.setText(location.getName());
                    textStatus.setText(location.getStatus());
                }
            }
        }

        /**
         * Immutable row value. `index` decides the sort position, and `name` and `status` are
         * shown as text.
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
                return index;
            }

            String getName() {
                return name;
            }

            String getStatus() {
                return status;
            }
        }

        /**
         * Sorts rows by ascending index, which reproduces the order of the entries in the server
         * data.
         */
        private static final Comparator<Location> INDEX_COMPARATOR = Comparators.comparing(Location::getIndex);

        /**
         * Maps each displayed value to its field position inside one split location entry.
         */
        private enum LocationColumn {
            NAME (3),
            STATUS (2);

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
