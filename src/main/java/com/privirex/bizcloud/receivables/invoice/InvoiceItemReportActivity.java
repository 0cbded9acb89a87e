/*
 * Shows a paged report of items and their quantities, fetched by the receivables invoice item
 * report server action. The activity hosts one list fragment and passes it that server action as
 * an argument. For each page, the fragment's executeTask gets the raw result string and splits it
 * into rows and fields on a background thread. It then builds ItemReport rows numbered from the
 * page offset. The rows go to a SortedListAdapter ordered by that number: the first page replaces
 * the list and later pages are appended.
 */
package com.privirex.bizcloud.receivables.invoice;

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

public class InvoiceItemReportActivity extends ListActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Assigned before super.onCreate so the action is already set while the base class runs;
		// the same value is also handed to the fragment below.
		mTableServerAction = ServerActionHelper.ServerAction.RECEIVABLES_INVOICE_ITEM_REPORT;
		super.onCreate(savedInstanceState);
		
		FragmentManager lFragmentManager = getSupportFragmentManager();
		
		// After the activity is recreated, the fragment manager has already restored the fragment
		// under this tag, so that instance is reused and no second one is made.
		mRecyclerFragment = (RecyclerFragment)lFragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
		
		if(mRecyclerFragment == null)
		{
			mRecyclerFragment = new InvoiceItemReportActivity.InvoiceItemReportFragment();
		}
		
		// Arguments are set on a new fragment and on a restored one alike, each time carrying the
		// same server action.
		Bundle lBundleArgument = new Bundle();
		lBundleArgument.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
		mRecyclerFragment.setArguments(lBundleArgument);

		// The fragment is added only on a fresh start. On recreation the manager re-attaches the
		// restored fragment, and adding it again would put a duplicate in the container.
		if(savedInstanceState == null)
		{
			lFragmentManager
				.beginTransaction()
				.add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
				.commit();
		}
	}

	public static class InvoiceItemReportFragment extends RecyclerFragment
	{
		/**
		 * Positions of the fields read from each split result row, so every row must have at least
		 * four fields or the parse throws on the worker thread.
		 */
		private enum ItemReportColumn
		{
			ITEM(0),
			QUANTITY(3);
			
			final int column;
			
			ItemReportColumn(int aColumn)
			{
				column = aColumn;
			}
		}
		
		/**
		 * Orders rows by their running index, so rows appear in the order they were parsed, with
		 * later pages after earlier ones.
		 */
		private static final Comparator<ItemReport> INDEX_COMPARATOR = Comparators.comparing(ItemReport::getIndex);
		private ItemReportAdapter mAdapter;
		
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// Built in onCreate, which runs before onResume, so the adapter is never null when
			// onResume attaches it, and it keeps its rows across pause and resume.
			mAdapter = new ItemReportAdapter(INDEX_COMPARATOR);
		}
		
		@Override
		public void onResume()
		{
			// Runs on every resume; the adapter and a vertical linear layout manager are attached
			// only when they are not already in place, so an already attached list is left as it
			// is.
			super.onResume();
			// Set adapter
			if(mRecyclerView.getAdapter() != mAdapter)
			{
				mRecyclerView.setAdapter(mAdapter);
			}
			if(mRecyclerView.getLayoutManager() == null)
			{
				mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
			}
		}
		
		@Override
		protected void executeTask(String result)
		{
			// Each call makes a fresh single-thread executor whose thread is a daemon, so parsing
			// never keeps the process alive on its own.
			final ExecutorService lExecutorService = Executors.newSingleThreadExecutor
			(
				r ->
				{
					Thread t = new Thread(r);
					t.setDaemon(true);
					return t;
				}
			);

			lExecutorService.execute
			(
				() ->
				{
					// View changes must run on the UI thread. Nothing is posted if the fragment
					// is no longer attached when this runs.
					FragmentActivity lActivity = getActivity();
					if(lActivity == null)
					{
						return;
					}
					lActivity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
					
					List<ItemReport> lItemReports = new ArrayList<>();
					
					// The result is split first into rows, then each row into fields. With
					// getOffset returning 20 and three rows, the rows get indices 20, 21 and 22.
					String[] lResultLevel1Array = FormatHelper.splitLevel2InputString(result);
					// Counts on from the page offset, so each page's rows follow the previous page.
					int lRowIndex = getOffset();
					
					for(String lResultLevel1String : lResultLevel1Array)
					{
						String[] lResultLevel2Array = FormatHelper.splitInputString(lResultLevel1String);
						
						ItemReport lItemReport = new ItemReport
						(
							lRowIndex,
							lResultLevel2Array[ItemReportColumn.ITEM.column],
							FormatHelper.formatQuantity(lResultLevel2Array[ItemReportColumn.QUANTITY.column])
						);
						lItemReports.add(lItemReport);
						lRowIndex++;
					}
					
					// The adapter is changed on the UI thread, as RecyclerView requires, after the
					// whole page has been parsed off it.
					lActivity.runOnUiThread
					(
						() ->
						{
							// A pageCount of 0 marks the first page: replaceAll drops rows from
							// any earlier load. Later pages go through addAll and sort into place
							// by index.
							if(pageCount==0)
								mAdapter.replaceAll(lItemReports);
							else
								mAdapter.addAll(lItemReports);
							
							pageCount++;
							mProgressBar.setVisibility(View.GONE);
						}
					);
				}
			);
			// shutdown refuses new tasks but lets the one already queued finish, after which the
			// thread ends.
			lExecutorService.shutdown();
		}
		
		private static class ItemReportAdapter extends SortedListAdapter<ItemReportAdapter.ItemReportViewHolder, ItemReport>
		{
			public ItemReportAdapter(final Comparator<ItemReport> comparator)
			{
				super();
				// Each SortedList callback forwards to a RecyclerView notify call, and compare
				// delegates to the comparator the fragment passed in.
				mSortedList = new SortedList<ItemReport>
				(
					ItemReport.class,
					new SortedList.Callback<ItemReport>()
					{
						@Override
						public int compare(ItemReport o1, ItemReport o2)
						{
							return comparator.compare(o1, o2);
						}

						@Override
						public void onChanged(int position, int count)
						{
							notifyItemRangeInserted(position, count);
						}

						// ItemReport does not override equals, so this is an identity check, just
						// like areItemsTheSame below.
						@Override
						public boolean areContentsTheSame(ItemReport oldItem, ItemReport newItem)
						{
							return oldItem.equals(newItem);
						}

						@Override
						public boolean areItemsTheSame(ItemReport item1, ItemReport item2)
						{
							return item1 == item2;
						}

						@Override
						public void onInserted(int position, int count)
						{
							notifyItemRangeInserted(position, count);
						}

						@Override
						public void onRemoved(int position, int count)
						{
							notifyItemRangeRemoved(position, count);
						}

						@Override
						public void onMoved(int fromPosition, int toPosition)
						{
							notifyItemMoved(fromPosition, toPosition);
						}
					}
				);
			}
			
			@Override
			public ItemReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
			{
				// Inflate custom layout
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_receivable_item_report_entry, parent, false);
				return new ItemReportViewHolder(view);
			}

			@Override
			public void onBindViewHolder(ItemReportViewHolder holder, int position)
			{
				// The position indexes the sorted list, so the row bound here is the one at that
				// rank by index.
				holder.bindData(mSortedList.get(position));
			}
			
			static class ItemReportViewHolder extends RecyclerView.ViewHolder
			{
				private final TextView textItem;
				private final TextView textQuantity;
				
				ItemReportViewHolder(View view)
				{
					super(view);
					
					textItem=view.findViewById(R.id.receivable_item_report_item);
					textQuantity=view.findViewById(R.id.receivable_item_report_quantity);
				}
				
				private void bindData(ItemReport aItemReport)
				{
					textItem.setText(aItemReport.getItem());
					textQuantity.setText(aItemReport.getQuantity());
				}
			}
		}
		
		/**
		 * Immutable row for one parsed report line. Its index only drives ordering and is never
		 * displayed.
		 */
		private static class ItemReport
		{
			private final int index;
			private final String item;
			private final String quantity;
			
			ItemReport(int aIndex, String aItem, String aQuantity)
			{
				index=aIndex;
				item=aItem;
				quantity=aQuantity;
			}
			
			public int getIndex()
			{
				return index;
			}
			
			String getItem()
			{
				return item;
			}
			
			String getQuantity()
			{
				return quantity;
			}
		}
	}
}
