/*
 * Shows a paged list of receivable accounts, each with a debtor ledger code, name, phone and
 * balance, inside the shared list screen. The activity sets the server action, finds or creates
 * the fragment, and passes that action in the fragment's arguments. executeTask takes a raw
 * response string, and a worker thread splits it into rows and builds one StatementAccount per
 * row, with an index that continues from the page offset. The rows are then posted back to the UI
 * thread, where the first page replaces the adapter contents and later pages are appended. The
 * SortedList keeps all rows ordered by that index.
 */
package com.privirex.bizcloud.receivables.reports;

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

public class AgingSummaryActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the field is already set while the base class's
		// onCreate runs; it is then copied into the fragment's arguments below.
		mTableServerAction = ServerActionHelper.ServerAction.RECEIVABLES_REPORT_STATEMENT_OF_ACCOUNT;
		super.onCreate(savedInstanceState);

		FragmentManager fm = getSupportFragmentManager();
		// After a configuration change the FragmentManager has restored the fragment under this
		// tag, so it is reused rather than duplicated; a new AgingSummaryFragment is created only
		// when none is found.
		mRecyclerFragment = (RecyclerFragment) fm.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");

		if (mRecyclerFragment == null) {
			mRecyclerFragment = new AgingSummaryFragment();
		}

		Bundle args = new Bundle();
		args.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
		mRecyclerFragment.setArguments(args);

		// Only a fresh start adds the fragment, because on recreation the restored fragment is
		// already in the container and adding it again would fail.
		if (savedInstanceState == null) {
			fm.beginTransaction()
					.add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
					.commit();
		}
	}

	/**
	 * Loads and shows one page of accounts per executeTask call; mRecyclerView, mProgressBar,
	 * pageCount and getOffset come from RecyclerFragment.
	 */
	public static class AgingSummaryFragment extends RecyclerFragment {

		private StatementAccountAdapter mAdapter;
		/**
		 * Orders rows by their running index, so the list shows them in the order they arrived
		 * across pages, not by name or balance.
		 */
		private final static Comparator<AgingSummaryActivity.AgingSummaryFragment.StatementAccount> INDEX_COMPARATOR = Comparators.comparing(AgingSummaryActivity.AgingSummaryFragment.StatementAccount::getIndex);

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mAdapter = new StatementAccountAdapter(INDEX_COMPARATOR);
		}

		@Override
		public void onResume() {
			super.onResume();
			// Adapter and layout manager are attached on resume only when missing. The adapter is
			// created once in onCreate, so its rows survive a pause.
			if (mRecyclerView.getAdapter() != mAdapter) {
				mRecyclerView.setAdapter(mAdapter);
			}
			if (mRecyclerView.getLayoutManager() == null) {
				mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
			}
		}

		@Override
		protected void executeTask(String output) {
			// A fresh single daemon thread per call, so a pending parse never keeps the process
			// alive; shutdown below lets the queued task finish and then ends the thread.
			ExecutorService service = Executors.newSingleThreadExecutor(r -> {
				Thread t = new Thread(r);
				t.setDaemon(true);
				return t;
			});

			service.execute(() -> {
				// If the fragment is detached, getActivity() is null and the page is dropped
				// without touching the views or pageCount.
				FragmentActivity activity = getActivity();
				if (activity == null) {
					return;
				}
				activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

				List<AgingSummaryActivity.AgingSummaryFragment.StatementAccount> list = new ArrayList<>();

				// The level-2 split yields one string per account; each is then split into fields
				// that are read by the positions in StatementAccountColumn.
				final String[] statementAccountArray = FormatHelper.splitLevel2InputString(output);
				// The index continues from the page offset: the second page starts at 51.
				int i = getOffset();
				for (String statementAccountString : statementAccountArray) {
					final String[] valueArray = FormatHelper.splitInputString(statementAccountString);

					// Fields come from fixed positions, so each row must split into at least six
					// fields (highest position 5). If getOffset() returns 50, a page of three rows
					// gets indexes 50, 51 and 52.
					AgingSummaryActivity.AgingSummaryFragment.StatementAccount statementAccount = new AgingSummaryActivity.AgingSummaryFragment.StatementAccount(
							i,
							valueArray[AgingSummaryActivity.AgingSummaryFragment.StatementAccountColumn.DEBTOR_GENERAL_LEDGER.column],
							valueArray[AgingSummaryActivity.AgingSummaryFragment.StatementAccountColumn.NAME.column],
							valueArray[AgingSummaryActivity.AgingSummaryFragment.StatementAccountColumn.PHONE.column],
							valueArray[AgingSummaryActivity.AgingSummaryFragment.StatementAccountColumn.BALANCE.column]);
					list.add(statementAccount);
					i++;
				}

				// The adapter and pageCount are changed only on the UI thread. pageCount 0 marks
				// the first page, so replaceAll discards rows from an earlier load, while any
				// later page is merged in with addAll and placed by index among the existing rows.
				activity.runOnUiThread(() -> {
					if (pageCount == 0)
						mAdapter.replaceAll(list);
					else
						mAdapter.addAll(list);
					pageCount++;

					mProgressBar.setVisibility(View.GONE);
				});
			});
			service.shutdown();
		}

		/**
		 * Connects the SortedList to the RecyclerView: each callback forwards the SortedList's
		 * change to the matching notify call, so only the affected range is redrawn.
		 */
		private static class StatementAccountAdapter extends SortedListAdapter<AgingSummaryActivity.AgingSummaryFragment.StatementAccountAdapter.StatementAccountViewHolder, AgingSummaryActivity.AgingSummaryFragment.StatementAccount> {

			public StatementAccountAdapter(Comparator<AgingSummaryActivity.AgingSummaryFragment.StatementAccount> comparator) {
				mSortedList = new SortedList<>(AgingSummaryActivity.AgingSummaryFragment.StatementAccount.class, new SortedList.Callback<AgingSummaryActivity.AgingSummaryFragment.StatementAccount>() {
					@Override
					public int compare(AgingSummaryActivity.AgingSummaryFragment.StatementAccount o1, AgingSummaryActivity.AgingSummaryFragment.StatementAccount o2) {
						return comparator.compare(o1, o2);
					}

					@Override
					public void onChanged(int position, int count) {
						notifyItemRangeChanged(position, count);
					}

					@Override
					public boolean areContentsTheSame(AgingSummaryActivity.AgingSummaryFragment.StatementAccount oldItem, AgingSummaryActivity.AgingSummaryFragment.StatementAccount newItem) {
						return oldItem.equals(newItem);
					}

					@Override
					public boolean areItemsTheSame(AgingSummaryActivity.AgingSummaryFragment.StatementAccount item1, AgingSummaryActivity.AgingSummaryFragment.StatementAccount item2) {
						// Two rows count as the same item only when they are the same object.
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

			@NonNull
			@Override
			public AgingSummaryActivity.AgingSummaryFragment.StatementAccountAdapter.StatementAccountViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
				View view = LayoutInflater
						.from(parent.getContext())
						.inflate(R.layout.activity_receivable_report_statement_account_entry, parent, false);
				return new AgingSummaryActivity.AgingSummaryFragment.StatementAccountAdapter.StatementAccountViewHolder(view);
			}

			@Override
			public void onBindViewHolder(@NonNull AgingSummaryActivity.AgingSummaryFragment.StatementAccountAdapter.StatementAccountViewHolder holder, int position) {
				holder.bindData(mSortedList.get(position));
			}

			/**
			 * Looks up the row's four views once per inflated row, so rebinding while scrolling
			 * does no view searches.
			 */
			static class StatementAccountViewHolder extends RecyclerView.ViewHolder {
				private final TextView textDebtorGeneralLedger;
				private final TextView textName;
				private final TextView textPhone;
				private final EntryFieldView entryBalance;

				StatementAccountViewHolder(View itemView) {
					super(itemView);
					textDebtorGeneralLedger = itemView.findViewById(R.id.receivable_report_statement_account_debtor_general_ledger);
					textName = itemView.findViewById(R.id.receivable_report_statement_account_name);
					textPhone = itemView.findViewById(R.id.receivable_report_statement_account_phone);
					entryBalance = itemView.findViewById(R.id.receivable_report_statement_account_balance);
				}

				private void bindData(AgingSummaryActivity.AgingSummaryFragment.StatementAccount entry) {
					textDebtorGeneralLedger.setText(entry.getDebtorGeneralLedger());
					textName.setText(entry.getName());
					textPhone.setText(entry.getPhone());
					entryBalance.setValue(entry.getBalance());
				}
			}
		}

		/**
		 * One account row as parsed from the response; immutable, and index is its only sort key.
		 */
		private static class StatementAccount {
			private final int index;
			private final String debtorGeneralLedger;
			private final String name;
			private final String phone;
			private final String balance;

			private StatementAccount(int index, String debtorGeneralLedger, String name, String phone, String balance) {
				this.index = index;
				this.debtorGeneralLedger = debtorGeneralLedger;
				this.name = name;
				this.phone = phone;
				this.balance = balance;
			}

			public int getIndex() {
				return index;
			}

			String getDebtorGeneralLedger() {
				return debtorGeneralLedger;
			}

			String getName() {
				return name;
			}

			String getPhone() {
				return phone;
			}

			String getBalance() {
				return balance;
			}
		}

		/**
		 * Maps each displayed field to its position in a row split by
		 * FormatHelper.splitInputString; positions 0 and 1 are not read.
		 */
		private enum StatementAccountColumn {
			DEBTOR_GENERAL_LEDGER(4),
			NAME(2),
			PHONE(3),
			BALANCE(5);

			final int column;

			StatementAccountColumn(int column) {
				this.column = column;
			}
		}
	}
}
