/*
 * Shows a contact's transaction history as a scrolling list that is loaded from the server in
 * pages. The activity names the server action and hosts one RecyclerFragment subclass under a
 * fixed tag. That fragment parses each response on a background thread into TransactionHistory
 * rows numbered in arrival order. The rows go into a SortedList ordered by that number, which the
 * adapter binds into row views. The first page replaces the list and later pages are appended to
 * it.
 */
package com.privirex.bizcloud.contacts;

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

public class TransactionHistoryActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so the value is already in place when the base class's
		// onCreate runs.
		mTableServerAction = ServerActionHelper.ServerAction.CONTACT_TRANSACTION_HISTORY;

		super.onCreate(savedInstanceState);

		FragmentManager fragmentManager = getSupportFragmentManager();
		// After re-creation the fragment manager has already restored the fragment, so it is found
		// by tag instead of being built again.
		mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");

		if (mRecyclerFragment == null) {
			mRecyclerFragment = new TransactionHistoryFragment();
		}

		// Arguments are attached on both paths and carry the same server action.
		Bundle bundle = new Bundle();
		bundle.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
		mRecyclerFragment.setArguments(bundle);

		// Adding only on first creation keeps a restored fragment from being added a second time.
		if (savedInstanceState == null) {
			fragmentManager.beginTransaction()
					.add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
					.commit();
		}
	}
	public static class TransactionHistoryFragment extends RecyclerFragment {
		/**
		 * Orders rows by their parse-time index, so the list order matches the order in which rows
		 * arrived across pages.
		 */
		private static final Comparator<TransactionHistory> INDEX_COMPARATOR = Comparators.comparing(TransactionHistory::getIndex);

		private TransactionHistoryAdapter mAdapter;

		private enum TransactionHistoryColumn {
			DATE(0),
			ITEM(1),
			CUSTOMER(2),
			CREDITS(3),
			BALANCE(4);

			final int column;

			TransactionHistoryColumn(int column) {
				this.column = column;
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// One adapter per fragment instance, attached to the view in onResume.
			mAdapter = new TransactionHistoryAdapter(INDEX_COMPARATOR);
		}

		@Override
		public void onResume() {
			super.onResume();

			// Adapter and layout manager are attached only when missing, so the scroll position is kept.
			if (mRecyclerView.getAdapter() != mAdapter) {
				mRecyclerView.setAdapter(mAdapter);
			}
			if (mRecyclerView.getLayoutManager() == null) {
				mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
			}
		}

		/**
		 * Creates a single-thread executor for this one response. Calling shutdown right after
		 * submitting lets the worker finish the task and then exit, and the daemon flag keeps the
		 * thread from holding the process open.
		 */
		@Override
		protected void executeTask(String data) {
			// Parse off the UI thread on a daemon worker
			ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
				Thread t = new Thread(r);
				t.setDaemon(true);
				return t;
			});
			executor.execute(() -> {
				// The fragment may already be detached. Without an activity there is no UI thread
				// to post to, so the response is dropped.
				FragmentActivity activity = getActivity();
				if (activity == null) {
					return;
				}
				activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
				// Later pages continue numbering after the rows already in the list.
				final int startIndex = pageCount == 0 ? 0 : mAdapter.getItemCount();

				// For example, with 20 rows shown and pageCount above 0, a five-row page gets
				// indexes 20 to 24 and sorts after the existing rows; on page 0 the numbering
				// restarts at 0.
				List<TransactionHistory> transactionHistoryList = new ArrayList<>();
				String[] transactionHistoryArray = FormatHelper.splitLevel2InputString(data);
				// Counts on from startIndex within this response and becomes the sort key.
				int index = startIndex;
				for (String transactionHistoryString : transactionHistoryArray) {
					// Each row needs at least five columns; a shorter row throws
					// ArrayIndexOutOfBoundsException on the worker thread.
					String[] valueArray = FormatHelper.splitInputString(transactionHistoryString);
					TransactionHistory transactionHistory = new TransactionHistory(index,
							valueArray[TransactionHistoryColumn.DATE.column],
							valueArray[TransactionHistoryColumn.ITEM.column],
							valueArray[TransactionHistoryColumn.CUSTOMER.column],
							FormatHelper.formatCurrency(valueArray[TransactionHistoryColumn.CREDITS.column]),
							FormatHelper.formatCurrency(valueArray[TransactionHistoryColumn.BALANCE.column]));
					transactionHistoryList.add(transactionHistory);
					index++;
				}
				// Checked again because parsing takes time and the fragment may detach in the
				// meantime.
				activity = getActivity();
				if (activity == null) {
					return;
				}
				activity.runOnUiThread(() -> {
					// Page 0 swaps out the whole list, dropping rows from an earlier load; later
					// pages add their rows to the existing ones.
					if (pageCount == 0) {
						mAdapter.replaceAll(transactionHistoryList);
					} else {
						mAdapter.addAll(transactionHistoryList);
					}
					mProgressBar.setVisibility(View.GONE);
				});
			});
			executor.shutdown();
		}

		private static class TransactionHistory {
			private final int index;
			private final String date;
			private final String item;
			private final String customer;
			private final String credits;
			private final String balance;

			TransactionHistory(int index, String date, String item, String customer, String credits, String balance) {
				this.index = index;
				this.date = date;
				this.item = item;
				this.customer = customer;
				this.credits = credits;
				this.balance = balance;
			}

			public int getIndex() {
				return index;
			}

			String getDate() {
				return date;
			}

			String getItem() {
				return item;
			}

			String getCustomer() {
				return customer;
			}

			String getCredits() {
				return credits;
			}

			String getBalance() {
				return balance;
			}
		}

		private static class TransactionHistoryAdapter extends SortedListAdapter<TransactionHistoryAdapter.TransactionHistoryViewHolder, TransactionHistory> {
			public TransactionHistoryAdapter(Comparator<TransactionHistory> comparator) {
				super();

				// The callback forwards SortedList changes to RecyclerView notifications. Two
				// items count as the same item only when they are the same object.
				mSortedList = new SortedList<>(TransactionHistory.class, new SortedList.Callback<TransactionHistory>() {
					@Override
					public int compare(TransactionHistory o1, TransactionHistory o2) {
						return comparator.compare(o1, o2);
					}

					@Override
					public void onChanged(int position, int count) {
						notifyItemRangeInserted(position, count);
					}

					@Override
					public boolean areContentsTheSame(TransactionHistory oldItem, TransactionHistory newItem) {
						return oldItem.equals(newItem);
					}

					@Override
					public boolean areItemsTheSame(TransactionHistory item1, TransactionHistory item2) {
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
			public TransactionHistoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
				View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_contact_transaction_history_entry, viewGroup, false);
				return new TransactionHistoryViewHolder(view);
			}

			@Override
			public void onBindViewHolder(TransactionHistoryViewHolder transactionHistoryViewHolder, int i) {
				// Binds the row at this sorted position, so position i holds the i-th smallest
				// index.
				transactionHistoryViewHolder.bindData(mSortedList.get(i), i);
			}

			static class TransactionHistoryViewHolder extends RecyclerView.ViewHolder {
				private final TextView textDate;
				private final TextView textItem;
				private final TextView textCustomer;
				private final EntryFieldView entryCredits;
				private final EntryFieldView entryBalance;

				TransactionHistoryViewHolder(View itemView) {
					super(itemView);

					textDate = itemView.findViewById(R.id.contact_transaction_history_date);
					textItem = itemView.findViewById(R.id.contact_transaction_history_item);
					textCustomer = itemView.findViewById(R.id.contact_transaction_history_customer);
					entryCredits = itemView.findViewById(R.id.contact_transaction_history_credits);
					entryBalance = itemView.findViewById(R.id.contact_transaction_history_balance);
				}

				/**
				 * Credits and balance arrive already formatted by FormatHelper.formatCurrency
				 * during parsing.
				 */
				private void bindData(TransactionHistory transactionHistory, int position) {
					textDate.setText(transactionHistory.getDate());
					textItem.setText(transactionHistory.getItem());
					textCustomer.setText(transactionHistory.getCustomer());
					entryCredits.setValue(transactionHistory.getCredits());
					entryBalance.setValue(transactionHistory.getBalance());
				}
			}
		}
	}
}
