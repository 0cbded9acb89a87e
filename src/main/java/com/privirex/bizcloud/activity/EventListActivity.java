/*
 * Shows a paged list of events fetched from the server and opens a detail screen when a row is
 * tapped. The activity sets its server action, then reuses or creates the list fragment and passes
 * that action to it as an argument. Each server response reaches executeTask, which parses the
 * rows on a background thread into Event objects, numbering them by list position, and hands them
 * to the UI thread. The adapter keeps the events in a SortedList ordered by that number, so rows
 * appear in the order received. The first page replaces the list and later pages append to it.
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

public class EventListActivity extends ListActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the field already holds the event-list action while
		// the base onCreate runs.
		mTableServerAction = ServerActionHelper.ServerAction.ACTIVITY_EVENT_LIST;
		
		super.onCreate(savedInstanceState);

		FragmentManager fm = getSupportFragmentManager();

		// After a configuration change the fragment manager has already restored the fragment
		// under this tag, so it is reused rather than recreated.
		mRecyclerFragment = (RecyclerFragment) fm.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
		
	    if (mRecyclerFragment == null) {
	    	mRecyclerFragment = new EventListFragment();
		}
	    // The arguments carry the server action to the fragment under the key the base fragment
	    // class is given here.
	    Bundle args = new Bundle();
        args.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(args);
	    
		// The fragment is added only on first creation; on recreation the restored fragment is
		// already in the container, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			fm.beginTransaction()
					.add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
					.commit();
		}
    }
	
    public static class EventListFragment extends RecyclerFragment {

    	private EventAdapter mAdapter;
    	
    	/**
    	 * Sorting by the index assigned during parsing keeps rows in arrival order, not in any
    	 * order taken from the field values.
    	 */
    	private static final Comparator<Event> INDEX_COMPARATOR = Comparators.comparing(Event::getIndex);

        public EventListFragment() {
        }


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            
            // Created in onCreate rather than in a view callback, so the adapter and its sorted
            // data outlive view recreation while the fragment is retained.
            mAdapter = new EventAdapter(INDEX_COMPARATOR);
            
            // The detail screen is keyed by the event's uuid, the only field passed on.
            mAdapter.setOnEventListClickListener((view, event) -> {
				Intent nextScreen = new Intent(getContext(), EventDetailActivity.class);
				nextScreen.putExtra("com.privirex.bizcloud.DetailFragment.INPUT_KEY", event.getUuid());
				startActivity(nextScreen);
				requireActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
			});
        }

        @Override
        public void onResume() {
            super.onResume();

            // Adapter and layout manager are set only when missing, so the scroll position is kept;
            // the data survives because the adapter is kept by the fragment.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
    	protected void executeTask(String response) {
    		// Read on the calling thread before the background work starts. Example: with 20 rows
    		// shown and pageCount not 0, the new rows are numbered 20, 21 and so on, and sort
    		// after the existing ones.
    		final int startIndex = pageCount == 0 ? 0 : mAdapter.getItemCount();
    		// Each call gets its own single daemon thread, so pending parsing never keeps the
    		// process alive.
    		ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
                Thread result = new Thread(runnable);
                result.setDaemon(true);
                return result;
            });
    		
    		executor.execute(() -> {

                // The fragment may have been detached by the time the task runs; without an
                // activity there is no UI thread to post to, so the work is dropped.
                FragmentActivity activity = getActivity();
                if (activity == null)
                    return;
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
    			
    			List<Event> events = new ArrayList<>();
    			
    			// The response is split first into rows and then each row into fields; the field
    			// positions come from EventColumn.
    			String inputData[] = FormatHelper.splitLevel2InputString(response);
    			
    			// The index starts at 0 for page 0 and after the rows already shown for later pages,
    			// and records a row's position in the list.
    			int index = startIndex;
    			for (String inputRow : inputData) {
    				String inputRowData[] = FormatHelper.splitInputString(inputRow);
    				// Every row must have at least 26 fields, because UUID is read from position
    				// 25; a shorter row throws ArrayIndexOutOfBoundsException on the background
    				// thread and the remaining rows are not shown.
    				Event event = new Event(
    						index,
							inputRowData[EventColumn.ASSIGNED.getColumn()],
							inputRowData[EventColumn.TITLE.getColumn()],
							inputRowData[EventColumn.CUSTOMER.getColumn()],
							inputRowData[EventColumn.STATUS.getColumn()],
                            inputRowData[EventColumn.FROM.getColumn()],
                            inputRowData[EventColumn.TO.getColumn()],
                            inputRowData[EventColumn.ENTRY.getColumn()],
                            inputRowData[EventColumn.UUID.getColumn()]
                    );
    				events.add(event);
    				
    				index++;
    			}
    			
    			// Checked again because parsing may take long enough for the fragment to be
    			// detached in the meantime.
    			activity = getActivity();
    			if (activity == null)
    			    return;
    			// The SortedList and the progress bar are changed only on the UI thread. Page 0
    			// replaces the whole list; later pages add to it.
    			activity.runOnUiThread(() -> {
                    if (pageCount == 0)
                        mAdapter.replaceAll(events);
                    else
                        mAdapter.addAll(events);
                    mProgressBar.setVisibility(View.GONE);
                });
    		});
    		// Shutdown lets the thread end once the task already submitted has run; it does not
    		// cancel that task.
    		executor.shutdown();
    	}

        private static class EventAdapter extends SortedListAdapter<EventAdapter.EventViewHolder, Event> implements View.OnClickListener {

            interface OnEventClickListener { void onEventClick(View v, Event data); }

            private OnEventClickListener onEventListClickListener;

            public EventAdapter(Comparator<Event> comparator) {
                // The callback forwards each SortedList change to the matching RecyclerView
                // notification, so the adapter never needs a full refresh.
                mSortedList = new SortedList<>(Event.class, new SortedList.Callback<Event>() {
					@Override
					public int compare(Event o1, Event o2) {
						return comparator.compare(o1, o2);
					}

					@Override
					public void onChanged(int position, int count) {
						EventAdapter.this.notifyItemRangeInserted(position, count);	
					}

					@Override
					public boolean areContentsTheSame(Event oldItem, Event newItem) {
						// Event does not override equals, so this compares identity, the same as
						// areItemsTheSame.
						return oldItem.equals(newItem);
					}

					@Override
					public boolean areItemsTheSame(Event item1, Event item2) {
						// Identity decides sameness, so a freshly parsed event never matches an
						// existing one, even with equal fields; replaceAll therefore removes the
						// old rows and inserts the new ones.
						return item1 == item2;
					}

					@Override
					public void onInserted(int position, int count) {
						EventAdapter.this.notifyItemRangeInserted(position, count);
					}

					@Override
					public void onRemoved(int position, int count) {
						EventAdapter.this.notifyItemRangeRemoved(position, count);
					}

					@Override
					public void onMoved(int fromPosition, int toPosition) {
						EventAdapter.this.notifyItemMoved(fromPosition, toPosition);
					}
				});
            }

            void setOnEventListClickListener(OnEventClickListener onEventListClickListener) {
                this.onEventListClickListener = onEventListClickListener;
            }

            @NonNull
            @Override
            public EventViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
                final View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.activity_activity_event_list_entry, viewGroup, false);
                // One adapter instance handles clicks for every row, so no per-row listener is
                // created when binding.
                view.setOnClickListener(this);
                return new EventViewHolder(view);
            }

            @Override
            public void onBindViewHolder(@NonNull EventViewHolder eventViewHolder, int i) {
                eventViewHolder.bindData(mSortedList.get(i));
            }

            @Override
            public void onClick(View v) {
                if (onEventListClickListener != null) {
                    // The position is looked up at click time from the parent RecyclerView, so it
                    // stays correct after rows are inserted or moved.
                    final RecyclerView recyclerView = (RecyclerView) v.getParent();
                    final int position = recyclerView.getChildLayoutPosition(v);
                    // NO_POSITION occurs, for example, for a view that is being removed; such
                    // clicks are ignored.
                    if (position != RecyclerView.NO_POSITION) {
                        onEventListClickListener.onEventClick(v, mSortedList.get(position));
                    }
                }
            }

            /**
             * Looks up the row's child views once per inflated row, so binding only sets values.
             */
            static class EventViewHolder extends RecyclerView.ViewHolder {

                private final TextView textTitle;
                private final TextView textStatus;
                private final EntryFieldView entryAssigned;
                private final EntryFieldView entryCustomer;
                private final EntryFieldView entryFrom;
                private final EntryFieldView entryTo;
                private final EntryFieldView entryEntry;

                EventViewHolder(View itemView) {
                    super(itemView);

                    textTitle = itemView.findViewById(R.id.event_list_title);
                    textStatus = itemView.findViewById(R.id.event_list_status);
                    entryAssigned = itemView.findViewById(R.id.event_list_assigned);
                    entryCustomer = itemView.findViewById(R.id.event_list_customer);
                    entryFrom = itemView.findViewById(R.id.event_list_from);
                    entryTo = itemView.findViewById(R.id.event_list_to);
                    entryEntry = itemView.findViewById(R.id.event_list_entry);
                }

                private void bindData(Event data) {
                    textTitle.setText(data.getTitle());
                    textStatus.setText(data.getStatus());
                    entryAssigned.setValue(data.getAssigned());
                    entryCustomer .setValue(data.getCustomer());
                    entryFrom .setValue(data.getFrom());
                    entryTo .setValue(data.getTo());
                    entryEntry.setValue(data.getEntry());

                }

            }

        }

        /**
         * Immutable row model; index is the sort key and uuid identifies the event for the detail
         * screen.
         */
        private static class Event {

            private final int index;
            private final String assigned;
            private final String title;
            private final String customer;
            private final String status;
            private final String from;
            private final String to;
            private final String entry;
            private final String uuid;

            Event(int index, String assigned, String title, String customer,
				  String status, String from, String to, String entry,
				  String uuid) {
                this.index = index;
                this.assigned = assigned;
            	this.title = title;
            	this.customer = customer;
            	this.status = status;
            	this.from = from;
            	this.to = to;
            	this.entry = entry;
            	this.uuid = uuid;
            }

			public int getIndex() {
				return index;
			}

			String getAssigned() {
            	return assigned;
            }

            String getTitle() {
            	return title;
            }

			String getCustomer() {
				return customer;
			}

            String getStatus() {
            	return status;
            }
            
            String getFrom() {
            	return from;
            }

            String getTo() {
            	return to;
            }

            String getEntry() {
            	return entry;
            }

            String getUuid() {
                return uuid;
            }

        }

        /**
         * Maps each field to its position in a parsed row; only the number passed to each constant
         * is used, so the declaration order does not matter.
         */
        private enum EventColumn {

        	ASSIGNED(6),
        	TITLE(0),
			CUSTOMER(1),
			STATUS(2),
			DATE(3),
			FROM(4),
			TO(5),
			ENTRY(7),
			UUID(25);

            private final int column;

            EventColumn (int column) {
                this.column = column;
            }

            int getColumn() {
                return column;
            }

        }

    }
	
}
