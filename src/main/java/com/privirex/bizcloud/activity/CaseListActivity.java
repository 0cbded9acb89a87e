/*
 * Shows the list of cases. The activity reuses the fragment the fragment manager already holds, or
 * creates a CaseListFragment, and passes it ACTIVITY_CASE_LIST through its arguments. It adds the
 * fragment to the container only the first time the activity is created. The fragment parses each
 * server reply on a background thread into CaseItem rows, then on the UI thread replaces the
 * adapter's rows when pageCount is 0 and adds to them otherwise. The adapter keeps the rows in a
 * SortedList with the newest dateCreated first, and a tap on a row opens CaseDetailActivity with
 * that case's UUID.
 */
package com.privirex.bizcloud.activity;

import android.content.Intent;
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

public class CaseListActivity extends ListActivity {

    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        // This is set before super.onCreate so the value is already there while the base class
        // runs its own creation; it is also handed to the fragment below.
        mTableServerAction = ServerActionHelper.ServerAction.ACTIVITY_CASE_LIST;

        super.onCreate( savedInstanceState );

        FragmentManager fragmentManager = getSupportFragmentManager();

        // After a configuration change the fragment manager still holds the fragment under this
        // tag, so the existing one is found and reused instead of creating a second one.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag(
                "com.privirex.bizcloud.helper.RecyclerFragment.TAG"
        );

        if ( mRecyclerFragment == null ) {
            mRecyclerFragment = new CaseListFragment();
        }

        Bundle bundle = new Bundle();
        // The table action goes into the fragment's arguments as a Serializable enum under the
        // RecyclerFragment argument key.
        bundle.putSerializable( "com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION",
                mTableServerAction );
        mRecyclerFragment.setArguments( bundle );

        // If the saved instance state is null, that means it is the first time
        // the activity is created. So, add the fragment to the container
        if ( savedInstanceState == null ) {
            fragmentManager
                    .beginTransaction()
                    .add( R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG" )
                    .commit();
        }
    }

    /**
     * Turns the server's case-list text into sorted rows and opens the detail screen when a row is
     * tapped.
     */
    public static class CaseListFragment extends RecyclerFragment {

        /**
         * Compares the dateCreated strings by character order. The result is chronological only if
         * the server's date format sorts that way, as year-first formats do.
         */
        private static final Comparator<CaseItem> DATE_COMPARATOR =
                Comparators.comparing( CaseItem::getDateCreated );

        private CaseItemAdapter mAdapter;

        @Override
        public void onCreate( Bundle savedInstanceState ) {

            super.onCreate( savedInstanceState );

            // The adapter is created once for each fragment instance. Its rows therefore outlive a
            // recreated view, and onResume only has to reattach it.
            mAdapter = new CaseItemAdapter(DATE_COMPARATOR);
            mAdapter.setOnCaseListClickListener(( view, caseItem ) -> {
                Intent intent = new Intent( getContext(), CaseDetailActivity.class );
                intent.putExtra( "com.privirex.bizcloud.BaseActivity.INPUT_KEY", caseItem.getUuid() );
                // Both extras carry the same case UUID, one for the activity key and one for the
                // detail fragment key.
                intent.putExtra( "com.privirex.bizcloud.DetailFragment.INPUT_KEY", caseItem.getUuid() );
                startActivity( intent );
                requireActivity().overridePendingTransition( R.anim.slide_in_bottom, R.anim.slide_out_top );
                });
        }

        /**
         * Reattaching only what is missing keeps the rows already held by the adapter and the
         * scroll position, for example when returning from the detail screen.
         */
        @Override
        public void onResume() {
            super.onResume();

            // Set the adapter for the recycler view
            if ( mRecyclerView.getAdapter() != mAdapter ) {
                mRecyclerView.setAdapter( mAdapter );
            }

            // Set the layout manager for the recycler view
            if ( mRecyclerView.getLayoutManager() == null ) {
                mRecyclerView.setLayoutManager( new LinearLayoutManager( getContext() ) );
            }

        }

        @Override
        protected void executeTask( final String data ) {
            // Each call makes its own single-thread executor on a daemon thread, so a pending
            // parse does not keep the process alive. Calling shutdown right after execute still
            // lets the queued task finish.
            ExecutorService executor = Executors.newSingleThreadExecutor(
                    runnable -> {
                        Thread thread = new Thread( runnable );
                        thread.setDaemon( true );
                        return thread;
                    }
            );

            executor.execute( () -> {
                // The fragment may be detached by the time the task runs. In that case the reply
                // is dropped before the progress bar is shown.
                FragmentActivity activity = getActivity();
                if ( activity == null ) {
                    return;
                }
                activity.runOnUiThread(() -> mProgressBar.setVisibility( View.VISIBLE ));

                List<CaseItem> caseItemList = new ArrayList<>();

                // index counts rows within this reply only, so it starts again at 0 for every
                // page.
                int index = 0;
                for ( String caseItemLine : FormatHelper.splitLevel2InputString( data ) ) {
                    // Each field is taken by a CaseItemColumn position. A row with fewer fields
                    // than the highest position, 70 for DATE, throws
                    // ArrayIndexOutOfBoundsException on this thread.
                    String[] valueArray = FormatHelper.splitInputString( caseItemLine );

                    CaseItem caseItem = new CaseItem(
                            index,
                            valueArray[ CaseItemColumn.CASE_NUMBER.getColumn() ],
                            valueArray[ CaseItemColumn.DATE.getColumn() ],
                            valueArray[ CaseItemColumn.CUSTOMER.getColumn() ],
                            valueArray[ CaseItemColumn.PRIORITY.getColumn() ],
                            valueArray[ CaseItemColumn.ASSIGNED.getColumn() ],
                            valueArray[ CaseItemColumn.STATUS.getColumn() ],
                            valueArray[ CaseItemColumn.ENTRY.getColumn() ],
                            valueArray[ CaseItemColumn.DATE_CREATED.getColumn() ],
                            valueArray[ CaseItemColumn.UUID.getColumn() ]
                    );

                    caseItemList.add( caseItem );
                    index++;
                }

                // Checked again because the fragment can be detached while the rows are parsed. If
                // it is, the parsed list is discarded and the progress bar, already shown, is not
                // hidden.
                activity = getActivity();
                if ( activity == null ) {
                    return;
                }
                // Adapter updates must happen on the UI thread, so the replace or add step and the
                // hiding of the progress bar are posted there together.
                activity.runOnUiThread(() -> {
                    if ( pageCount == 0 ) {
                        mAdapter.replaceAll( caseItemList );
                    } else {
                        mAdapter.addAll( caseItemList );
                    }

                    mProgressBar.setVisibility( View.GONE );
                });
            } );
            executor.shutdown();
        }

        private static class CaseItemAdapter extends
                SortedListAdapter<CaseItemAdapter.CaseItemViewHolder, CaseItem>
                implements View.OnClickListener {

            /**
             * The comparator is applied with its arguments swapped, so the list runs in descending
             * order of its key. With DATE_COMPARATOR the latest dateCreated comes first.
             */
            public CaseItemAdapter( Comparator<CaseItem> comparator ) {
                mSortedList = new SortedList<>(CaseItem.class, new SortedList.Callback<CaseItem>() {

                    @Override
                    public int compare( CaseItem o1, CaseItem o2 ) {
                        return comparator.compare(o2, o1); // Reverse
                    }

                    @Override
                    public void onChanged( int position, int count ) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame( CaseItem oldItem, CaseItem newItem ) {
                        // CaseItem does not override equals, so this check and areItemsTheSame
                        // both compare object identity. A row the server sends again arrives as a
                        // new object and counts as a different item.
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame( CaseItem item1, CaseItem item2 ) {
                        return item1 == item2;
                    }

                    @Override
                    public void onInserted( int position, int count ) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public void onRemoved( int position, int count ) {
                        notifyItemRangeRemoved(position, count);
                    }

                    @Override
                    public void onMoved( int fromPosition, int toPosition ) {
                        notifyItemMoved(fromPosition, toPosition);
                    }
                });
            }

            /**
             * Gives the caller the tapped row view and its CaseItem, looked up from the sorted
             * list.
             */
            interface OnCaseListClickListener {
                void onCaseListClick( View view, CaseItem caseItem );
            }

            private OnCaseListClickListener onCaseListClickListener;

            void setOnCaseListClickListener( OnCaseListClickListener onCaseListClickListener ) {
                this.onCaseListClickListener = onCaseListClickListener;
            }

            @NonNull
            @Override
            public CaseItemViewHolder onCreateViewHolder( @NonNull ViewGroup viewGroup, int i ) {
                View view = LayoutInflater.from( viewGroup.getContext() )
                        .inflate(
                                R.layout.activity_case_list_entry,
                                viewGroup,
                                false );
                // This one adapter is the click listener for every row, and onClick works out
                // which row was tapped.
                view.setOnClickListener( this );

                return new CaseItemViewHolder( view );
            }

            @Override
            public void onBindViewHolder (
                    @NonNull CaseItemViewHolder caseItemViewHolder, int i ) {
                caseItemViewHolder.bindData( mSortedList.get( i ) );
            }

            @Override
            public void onClick( final View v ) {

                if ( onCaseListClickListener != null ) {
                    // The cast holds because rows are inflated into, and attached to, the
                    // RecyclerView passed to onCreateViewHolder.
                    final RecyclerView recyclerView = (RecyclerView) v.getParent();

                    int position = recyclerView.getChildLayoutPosition( v );

                    // getChildLayoutPosition returns NO_POSITION when the view has no layout
                    // position, for example while it is being removed, and then the tap is
                    // ignored.
                    if ( position != RecyclerView.NO_POSITION ) {
                        onCaseListClickListener.onCaseListClick( v, mSortedList.get( position ) );
                    }
                }
            }

            /**
             * Looks up each row's views once, when the holder is created, so rebinding a recycled
             * row only sets text.
             */
            static class CaseItemViewHolder extends RecyclerView.ViewHolder {

                private final TextView textCaseNumber;
                private final TextView textStatus;
                private final EntryFieldView entryDate;
                private final EntryFieldView entryCustomer;
                private final EntryFieldView entryPriority;
                private final EntryFieldView entryAssigned;
                private final EntryFieldView entryEntry;

                CaseItemViewHolder( View itemView ) {
                    super( itemView );

                    textCaseNumber = itemView.findViewById( R.id.case_list_case_number );
                    textStatus = itemView.findViewById( R.id.case_list_status );
                    entryDate = itemView.findViewById( R.id.case_list_date );
                    entryCustomer = itemView.findViewById( R.id.case_list_customer );
                    entryPriority = itemView.findViewById( R.id.case_list_priority );
                    entryAssigned = itemView.findViewById( R.id.case_list_assigned );
                    entryEntry = itemView.findViewById( R.id.case_list_entry );
                }

                /**
                 * Case number and status go into plain TextViews; the other fields are passed as
                 * values to EntryFieldView rows.
                 */
                private void bindData( CaseItem caseItem ) {
                    textCaseNumber.setText( caseItem.getCaseNumber() );
                    textStatus.setText( caseItem.getStatus() );
                    entryDate.setValue( caseItem.getDate() );
                    entryCustomer.setValue( caseItem.getCustomer() );
                    entryPriority.setValue( caseItem.getPriority() );
                    entryAssigned.setValue( caseItem.getAssigned() );
                    entryEntry.setValue( caseItem.getEntry() );
                }
            }
        }

        /**
         * One parsed list row. uuid is the value passed to the detail screen, dateCreated sets the
         * sort order, and index is the row's position within its own reply.
         */
        private static class CaseItem {
            private final int index;

            private final String caseNumber;
            private final String date;
            private final String customer;
            private final String priority;
            private final String assigned;
            private final String status;
            private final String entry;
            private final String dateCreated;
            private final String uuid;

            public CaseItem(
                    int index,
                    String caseNumber,
                    String date,
                    String customer,
                    String priority,
                    String assigned,
                    String status,
                    String entry,
                    String dateCreated,
                    String uuid
            ) {
                this.index = index;
                this.caseNumber = caseNumber;
                this.date = date;
                this.customer = customer;
                this.priority = priority;
                this.assigned = assigned;
                this.status = status;
                this.entry = entry;
                this.dateCreated = dateCreated;
                this.uuid = uuid;
            }

            public int getIndex() {
                return index;
            }

            String getCaseNumber() {
                return caseNumber;
            }

            String getDate() {
                return date;
            }

            String getCustomer() {
                return customer;
            }

            String getPriority() {
                return priority;
            }

            String getAssigned() {
                return assigned;
            }

            String getStatus() {
                return status;
            }

            String getEntry() {
                return entry;
            }

            public String getDateCreated() {
                return dateCreated;
            }

            String getUuid() {
                return uuid;
            }
        }

        /**
         * Positions of each field within a split case-list row. They are separate from the column
         * numbers the edit screen uses for its own row.
         */
        private enum CaseItemColumn {
            CASE_NUMBER( 23 ),
            DATE( 70 ),
            CUSTOMER( 4 ),
            PRIORITY( 27 ),
            ASSIGNED( 9 ),
            STATUS( 21 ),
            ENTRY( 6 ),
            DATE_CREATED( 47 ),
            UUID( 19 );

            private final int column;

            CaseItemColumn( int column ) {
                this.column = column;
            }

            int getColumn() {
                return column;
            }
        }
    }
}
