/*
 * Shows the account list: the activity puts one list fragment in its container, and the fragment
 * turns each page of server text into Account rows in a sorted RecyclerView. Each server result
 * reaches executeTask, which parses it on a new daemon thread and then moves back to the UI thread
 * to change the adapter. The first page (pageCount 0) replaces the whole list and later pages are
 * appended. Rows are sorted by a running index that starts at getOffset(), so pages stay in the
 * order they arrived. The progress bar is shown while a page is parsed and hidden once the adapter
 * is updated.
 */
package com.privirex.bizcloud;

import android.annotation.SuppressLint;
import android.content.Context;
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

public class AccountListActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the value is already in place while ListActivity's own
		// onCreate runs; it is also passed to the fragment below.
		mTableServerAction = ServerActionHelper.ServerAction.ACCOUNT_LIST;
		super.onCreate(savedInstanceState);
		FragmentManager manager = getSupportFragmentManager();
		// After recreation the fragment manager has restored the earlier fragment under this tag,
		// so that instance is reused instead of building a second one.
		mRecyclerFragment = (RecyclerFragment) manager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
		if (mRecyclerFragment == null) {
			mRecyclerFragment = new AccountListFragment();
		}
		Bundle args = new Bundle();
		args.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
		mRecyclerFragment.setArguments(args);
		// Only a fresh start adds the fragment; on recreation it is already attached to
		// R.id.container, and adding it again would stack a duplicate.
		if (savedInstanceState == null) {
			manager.beginTransaction().add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG").commit();
		}
	}

	public static class AccountListFragment extends RecyclerFragment {

		/**
		 * Orders rows by their running index, so the sorted list shows them in parse order across
		 * all pages.
		 */
		private static final Comparator<Account> INDEX_COMPARATOR = Comparators.comparingInt(Account::getIndex);
		private AccountAdapter mAdapter;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mAdapter = new AccountAdapter(INDEX_COMPARATOR);
		}

		@Override
		public void onResume() {
			super.onResume();
			// onResume runs on every return to the screen, so the adapter and layout manager are
			// set only when not already in place, which keeps the loaded rows.
			if (mRecyclerView.getAdapter() != mAdapter) {
				mRecyclerView.setAdapter(mAdapter);
			}
			if (mRecyclerView.getLayoutManager() == null) {
				mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
			}
		}

		@Override
		protected void executeTask(String result) {
			// Rows are parsed on a background daemon thread; the adapter is updated on the UI thread
			ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
				Thread t = new Thread(r);
				t.setDaemon(true);
				return t;
			});
			executor.execute(() -> {
				FragmentActivity activity = getActivity();
				// The fragment may have been detached by the time the thread runs; then nothing is
				// parsed and the UI is left alone.
				if (activity == null) {
					return;
				}
				activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
				List<Account> data = new ArrayList<>();
				String[] strArrLevel2 = FormatHelper.splitLevel2InputString(result);
				// Indexes continue from the page offset: with an offset of 20 and three rows, the
				// rows get 20, 21 and 22.
				int i = getOffset();
				for (String strLevel2 : strArrLevel2) {
					String[] strArr = FormatHelper.splitInputString(strLevel2);
					// Each row needs at least 11 fields, since the highest column read is 10; a
					// shorter row throws ArrayIndexOutOfBoundsException on this background thread.
					Account listItem = new Account(i, strArr[AccountColumn.PARENT_CODE.getColumn()], strArr[AccountColumn.ACCOUNT_CODE.getColumn()], strArr[AccountColumn.DESCRIPTION.getColumn()], strArr[AccountColumn.ACCOUNT_TYPE.getColumn()], strArr[AccountColumn.GROUP.getColumn()]);
					data.add(listItem);
					i++;
				}
				activity.runOnUiThread(() -> {
					// pageCount is read and incremented only on the UI thread, so the first result
					// replaces any old rows and every later one is appended.
					if (pageCount == 0) {
						mAdapter.replaceAll(data);
					} else {
						mAdapter.addAll(data);
					}
					pageCount++;
					mProgressBar.setVisibility(View.GONE);
				});
			});
			// shutdown lets the queued task run to its end and then lets the thread stop; a new
			// executor is created for each result.
			executor.shutdown();
		}

		// Column positions of the fields within a server row
		private enum AccountColumn {
			/**
			 * Zero-based positions into the fields of one row as split by
			 * FormatHelper.splitInputString.
			 */
			PARENT_CODE(9),
			ACCOUNT_CODE(3),
			DESCRIPTION(4),
			ACCOUNT_TYPE(7),
			GROUP(10);

			private final int column;

			AccountColumn(int column) {
				this.column = column;
			}

			int getColumn() {
				return column;
			}
		}

		private static class AccountAdapter extends SortedListAdapter<AccountAdapter.AccountViewHolder, Account> {

			public AccountAdapter(Comparator<Account> comparator) {
				// Each SortedList change is forwarded to the matching RecyclerView notify call, so
				// replaceAll and addAll animate only the rows that change.
				mSortedList = new SortedList<>(Account.class, new SortedList.Callback<Account>() {
					@Override
					public int compare(Account a, Account b) {
						return comparator.compare(a, b);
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
						notifyItemRangeChanged(position, count);
					}

					@Override
					public boolean areContentsTheSame(Account oldItem, Account newItem) {
						// Account keeps Object's equals, so this is the same reference check as
						// areItemsTheSame, and a freshly parsed row never matches an old one.
						return oldItem.equals(newItem);
					}

					@Override
					public boolean areItemsTheSame(Account item1, Account item2) {
						return item1 == item2;
					}
				});
			}

			@NonNull
			@Override
			public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				Context context = parent.getContext();
				View view = LayoutInflater.from(context).inflate(R.layout.activity_account_list_entry, parent, false);
				return new AccountViewHolder(view);
			}

			@Override
			public void onBindViewHolder(AccountViewHolder holder, int position) {
				Account account = mSortedList.get(position);
				holder.bindData(account);
			}

			static class AccountViewHolder extends RecyclerView.ViewHolder {

				private final TextView textIndex;
				private final TextView textAccountCode;
				private final TextView textDescription;
				private final EntryFieldView entryParentCode;
				private final EntryFieldView entryAccountType;
				private final EntryFieldView entryGroup;

				AccountViewHolder(View itemView) {
					super(itemView);
					textIndex = itemView.findViewById(R.id.account_list_index);
					textAccountCode = itemView.findViewById(R.id.account_list_account_code);
					textDescription = itemView.findViewById(R.id.account_list_description);
					entryParentCode = itemView.findViewById(R.id.account_list_parent_code);
					entryAccountType = itemView.findViewById(R.id.account_list_account_type);
					entryGroup = itemView.findViewById(R.id.account_list_group);
				}

				@SuppressLint("DefaultLocale")
				private void bindData(Account item) {
					// Shows the running index with a trailing dot, for example 21 as "21.".
					textIndex.setText(String.format("%s.", item.getIndex()));
					textAccountCode.setText(item.getAccountCode());
					textDescription.setText(item.getDescription());
					entryParentCode.setValue(item.getParentCode());
					entryAccountType.setValue(item.getAccountType());
					entryGroup.setValue(item.getGroup());
				}
			}
		}

		private static class Account {

			private final int index;
			private final String parentCode;
			private final String accountCode;
			private final String description;
			private final String accountType;
			private final String group;

			Account(int index, String parentCode, String accountCode, String description, String accountType, String group) {
				this.index = index;
				this.parentCode = parentCode;
				this.accountCode = accountCode;
				this.description = description;
				this.accountType = accountType;
				this.group = group;
			}

			public int getIndex() {
				return index;
			}

			String getParentCode() {
				return parentCode;
			}

			String getAccountCode() {
				return accountCode;
			}

			String getDescription() {
				return description;
			}

			String getAccountType() {
				return accountType;
			}

			String getGroup() {
				return group;
			}
		}
	}
}
