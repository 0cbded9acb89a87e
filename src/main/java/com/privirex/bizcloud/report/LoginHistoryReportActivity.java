/*
 * Shows the login history report as a numbered list. The activity hosts a
 * LoginHistoryReportFragment under a fixed tag in R.id.container. The fragment receives the raw
 * report text in executeTask and parses it on a daemon worker thread into Entry objects numbered
 * in arrival order. It then hands them back on the UI thread to a ReportAdapter. The adapter keeps
 * entries in a SortedList ordered by that number, so rows appear in the order they arrive in the
 * input, and its view holder fills one row layout per entry.
 */
package com.privirex.bizcloud.report;

import android.os.Bundle;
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

import java9.util.Comparators;

public class LoginHistoryReportActivity extends ListActivity {

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        // Assigned before super.onCreate, so the field already holds the report action while the
        // base class sets itself up.
        mTableServerAction = ServerActionHelper.ServerAction.REPORT_LOGIN_HISTORY;
        super.onCreate( savedInstanceState );

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the FragmentManager restores the fragment it added under
        // this tag, so the lookup returns that instance instead of building a new one.
        mRecyclerFragment = ( RecyclerFragment )
                fragmentManager.findFragmentByTag( "com.privirex.bizcloud.helper.RecyclerFragment.TAG" );

        if( mRecyclerFragment == null )
            mRecyclerFragment = new LoginHistoryReportFragment();

        // The same server action is also handed to the fragment through its arguments bundle,
        // keyed by the argument name the helper fragment uses.
        Bundle bundle = new Bundle();
        bundle.putSerializable( "com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION",
                                mTableServerAction );
        mRecyclerFragment.setArguments( bundle );

        // Only a fresh start adds the fragment; on recreation the restored fragment is already
        // attached to the container.
        if( savedInstanceState == null ) {
            fragmentManager.beginTransaction()
                    .add( R.id.container, mRecyclerFragment,
                          "com.privirex.bizcloud.helper.RecyclerFragment.TAG" )
                    .commit();
        }
    }

    public static class LoginHistoryReportFragment extends RecyclerFragment
    {
        /**
         * Orders entries by their parse position, which keeps the list in the order the rows
         * appear in the input string.
         */
        private static final Comparator< Entry > INDEX_COMPARATOR =
                Comparators.comparing( Entry::getIndex );

        private ReportAdapter mAdapter;

        @Override
        public void onCreate( Bundle savedInstanceState )
        {
            super.onCreate( savedInstanceState );
            mTableServerAction = ServerActionHelper.ServerAction.REPORT_LOGIN_HISTORY;

            // The adapter lives as long as the fragment, so rows loaded earlier stay in it and are
            // reattached to the view in onResume.
            mAdapter = new ReportAdapter( INDEX_COMPARATOR );
        }

        @Override
        public void onResume()
        {
            super.onResume();

            // These checks skip resetting the adapter and layout manager when they are already in
            // place, so returning to the screen does not rebind every row.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter( mAdapter );
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager( new LinearLayoutManager( getContext() ) );
            }
        }

        @Override
        protected void executeTask( String inputString )
        {
            // Each call builds its own single-thread executor; the daemon flag keeps this worker
            // from holding the process open.
            ExecutorService executor = Executors.newSingleThreadExecutor( r -> {
                Thread t = new Thread( r );
                t.setDaemon( true );
                return t;
            } );

            executor.execute( () -> {
                // Read on the worker thread; if the fragment is no longer attached there is
                // nothing to update, so the task ends before touching any view.
                FragmentActivity activity = getActivity();
                if( activity == null ) {
                    return;
                }
                // View changes go through runOnUiThread because this code runs on the worker
                // thread.
                activity.runOnUiThread( () -> mProgressBar.setVisibility( View.VISIBLE ) );

                List< Entry > reportEntries = new ArrayList<>();

                // The level-2 split yields one string per report row, and each row is split again
                // into its columns below.
                String[] entries = FormatHelper.splitLevel2InputString( inputString );

                // The counter starts at 0 and gives each row its place in the input, e.g. the
                // third row gets index 2 and bindData shows it as "3.".
                int index = 0;
                for( String entry : entries ) {
                    String[] entrySummaryArray = FormatHelper.splitInputString( entry );
                    // Column ordinals pick the fields, so USERNAME reads element 1 and ACTION
                    // element 5; a row with fewer than six fields throws
                    // ArrayIndexOutOfBoundsException on the worker thread and no rows are handed
                    // to the adapter.
                    reportEntries.add( new Entry( index,
                                                  entrySummaryArray[ Column.USERNAME.ordinal() ],
                                                  entrySummaryArray[ Column.DATE.ordinal() ],
                                                  entrySummaryArray[ Column.POSITION.ordinal() ],
                                                  entrySummaryArray[ Column.REMOTE_IP.ordinal() ],
                                                  entrySummaryArray[ Column.ACTION.ordinal() ] ) );
                    ++index;
                }

                activity.runOnUiThread( () -> {
                    // The list swap and hiding the progress bar happen together on the UI thread,
                    // only after every row has been parsed.
                    mAdapter.replaceAll( reportEntries );
                    mProgressBar.setVisibility( View.GONE );
                } );
            } );
            // shutdown lets the already submitted task finish, then ends the worker thread; the
            // executor accepts no further tasks.
            executor.shutdown();
        }

        /**
         * Constant order is the column layout of a row: each ordinal is the array position read in
         * executeTask. INDEX is never read, since the index comes from the local counter, and
         * reordering the constants changes which field lands in which Entry property.
         */
        private enum Column {
            INDEX,
            USERNAME,
            DATE,
            POSITION,
            REMOTE_IP,
            ACTION
        }

        /**
         * Immutable report row; index is the row's position in the parsed input and drives both
         * the ordering and the number shown.
         */
        private static class Entry
        {
            private final int index;
            private final String username;
            private final String date;
            private final String position;
            private final String remoteIp;
            private final String action;

            public Entry( int index,
                          String username,
                          String date,
                          String position,
                          String remoteIp,
                          String action )
            {
                this.index = index;
                this.username = username;
                this.date = date;
                this.position = position;
                this.remoteIp = remoteIp;
                this.action = action;
            }

            public int getIndex()
            {
                return index;
            }

            public String getUsername()
            {
                return username;
            }

            public String getDate()
            {
                return date;
            }

            public String getPosition()
            {
                return position;
            }

            public String getRemoteIp()
            {
                return remoteIp;
            }

            public String getAction()
            {
                return action;
            }
        }

        /**
         * Sets the mSortedList inherited from SortedListAdapter and relays each SortedList change
         * to the matching RecyclerView notification.
         */
        private static class ReportAdapter
                extends SortedListAdapter< ReportAdapter.ReportViewHolder, Entry >
        {
            public ReportAdapter( Comparator< Entry > comparator )
            {
                super();

                mSortedList = new SortedList<>( Entry.class, new SortedList.Callback< Entry >() {
                    @Override
                    public int compare( Entry o1, Entry o2 )
                    {
                        // Delegates to the comparator passed in, which for this screen is
                        // INDEX_COMPARATOR.
                        return comparator.compare( o1, o2 );
                    }

                    @Override
                    public void onChanged( int position, int count )
                    {
                        notifyItemRangeInserted( position, count );
                    }

                    @Override
                    public boolean areContentsTheSame( Entry oldItem, Entry newItem )
                    {
                        // Entry does not override equals, so this is an identity check as well.
                        return oldItem.equals( newItem );
                    }

                    @Override
                    public boolean areItemsTheSame( Entry item1, Entry item2 )
                    {
                        // Reference identity: entries built by different loads never count as the
                        // same item, even when every field is equal.
                        return item1 == item2;
                    }

                    @Override
                    public void onInserted( int position, int count )
                    {
                        notifyItemRangeInserted( position, count );
                    }

                    @Override
                    public void onRemoved( int position, int count )
                    {
                        notifyItemRangeRemoved( position, count );
                    }

                    @Override
                    public void onMoved( int fromPosition, int toPosition )
                    {
                        notifyItemMoved( fromPosition, toPosition );
                    }
                } );
            }

            @Override
            public ReportViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
            {
                // attachToRoot is false because the RecyclerView adds the row view to itself.
                View view = LayoutInflater.from( parent.getContext() ).inflate(
                        R.layout.activity_login_history_report_entry,
                        parent,
                        false );

                return new ReportViewHolder( view );
            }

            @Override
            public void onBindViewHolder( ReportViewHolder holder, int position )
            {
                // position is already in sorted order, so it indexes mSortedList directly.
                holder.bindData( mSortedList.get( position ) );
            }

            /**
             * Looks up the six row views once per holder, so bindData only sets values when a row
             * view is reused.
             */
            static class ReportViewHolder extends RecyclerView.ViewHolder
            {
                private final TextView  textIndex;
                private final TextView  textUsername;
                private final TextView  textPosition;
                private final TextView  textAction;
                private final EntryFieldView entryDate;
                private final EntryFieldView entryRemoteIp;

                public ReportViewHolder( View itemView )
                {
                    super( itemView );

                    textIndex = itemView.findViewById(
                            R.id.login_history_report_index );
                    textUsername = itemView.findViewById(
                            R.id.login_history_report_username );
                    textPosition = itemView.findViewById(
                            R.id.login_history_report_position );
                    textAction = itemView.findViewById(
                            R.id.login_history_report_action );
                    entryDate = itemView.findViewById(
                            R.id.login_history_report_date );
                    entryRemoteIp = itemView.findViewById(
                            R.id.login_history_report_remote_ip );
                }

                private void bindData( Entry entry )
                {
                    // The index is zero-based, so the first entry shows as "1.".
                    textIndex.setText( String.format( "%s%s", entry.getIndex() + 1, "." ) );
                    textUsername.setText( entry.getUsername() );
                    textPosition.setText( entry.getPosition() );
                    textAction.setText( entry.getAction() );
                    entryDate.setValue( entry.getDate() );
                    entryRemoteIp.setValue( entry.getRemoteIp() );
                }
            }
        }
    }
}
