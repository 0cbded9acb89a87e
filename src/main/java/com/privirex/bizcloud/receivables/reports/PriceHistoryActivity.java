/*
 * Shows a paged history of sold item prices, one row per line, with date, reference, customer,
 * location, item, remark, quantity, unit, price, discount, net unit price and total. The activity
 * sets the price-history server action and finds or creates the fragment, passing that action in
 * its arguments. executeTask parses a raw response on a worker thread, formats quantities and
 * money values while building each PriceHistory, and numbers the rows from the page offset. The
 * rows are then posted to the UI thread, where the first page replaces the list and later pages
 * are appended. The SortedList keeps all rows ordered by that index, and the view holder prefixes
 * money fields with the row's currency.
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

public class PriceHistoryActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the field is already set while the base class's
		// onCreate runs; the same value goes into the fragment's arguments below.
		mTableServerAction = ServerActionHelper.ServerAction.RECEIVABLES_REPORT_PRICE_HISTORY;
		super.onCreate(savedInstanceState);

		FragmentManager fm = getSupportFragmentManager();
		// After recreation the FragmentManager has restored the fragment under this tag, so it is
		// reused; a new PriceHistoryFragment is created only when none exists.
		mRecyclerFragment = (RecyclerFragment) fm.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");

		if (mRecyclerFragment == null) {
			mRecyclerFragment = new PriceHistoryFragment();
		}

		Bundle args = new Bundle();
		args.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
		mRecyclerFragment.setArguments(args);

		// Added only on a fresh start, because a restored fragment is already in the container and
		// adding it again would fail.
		if (savedInstanceState == null) {
			fm.beginTransaction()
					.add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
					.commit();
		}
	}

	/**
	 * Loads and shows one page of price history per executeTask call; mRecyclerView, mProgressBar,
	 * pageCount and getOffset are inherited from RecyclerFragment.
	 */
	public static class PriceHistoryFragment extends RecyclerFragment {

		private PriceHistoryAdapter mAdapter;
		/**
		 * Sorting by the running index keeps server order across pages instead of ordering by
		 * date, customer or price.
		 */
		private final static Comparator<PriceHistory> INDEX_COMPARATOR = Comparators.comparing(PriceHistory::getIndex);

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mAdapter = new PriceHistoryAdapter(INDEX_COMPARATOR);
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
			// A fresh single daemon thread per call, so an unfinished parse never holds the
			// process open; shutdown below lets the submitted task run to the end and then ends
			// the thread.
			ExecutorService service = Executors.newSingleThreadExecutor(r -> {
				Thread t = new Thread(r);
				t.setDaemon(true);
				return t;
			});

			service.execute(() -> {
				// A detached fragment has no activity, so the page is dropped and neither the
				// views nor pageCount change.
				FragmentActivity activity = getActivity();
				if (activity == null) {
					return;
				}
				activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

				List<PriceHistory> list = new ArrayList<>();

				// The level-2 split gives one string per history line, and each is split again
				// into fields read by the positions in PriceHistoryColumn.
				final String[] priceHistoryEntries = FormatHelper.splitLevel2InputString(output);
				// The index continues from the page offset: the second page starts at 51.
				int i = getOffset();
				for (String priceHistoryEntry : priceHistoryEntries) {
					final String[] priceHistoryEntryArray = FormatHelper.splitInputString(priceHistoryEntry);

					// Each line must split into at least 23 fields, since TOTAL reads position 22.
					// Quantity and the four money values are formatted here once, so binding only
					// joins strings. If getOffset() returns 50, the first row of the page gets
					// index 50.
					PriceHistory priceHistory = new PriceHistory(
							i,
							priceHistoryEntryArray[PriceHistoryColumn.DATE.column],
							priceHistoryEntryArray[PriceHistoryColumn.REFERENCE.column],
							priceHistoryEntryArray[PriceHistoryColumn.CUSTOMER.column],
							priceHistoryEntryArray[PriceHistoryColumn.LOCATION.column],
							priceHistoryEntryArray[PriceHistoryColumn.ITEM.column],
							priceHistoryEntryArray[PriceHistoryColumn.REMARK.column],
							FormatHelper.formatQuantity(priceHistoryEntryArray[PriceHistoryColumn.QUANTITY.column]),
							priceHistoryEntryArray[PriceHistoryColumn.UNIT.column],
							FormatHelper.formatCurrency(priceHistoryEntryArray[PriceHistoryColumn.PRICE.column]),
							priceHistoryEntryArray[PriceHistoryColumn.DISCOUNT_TYPE.column],
							FormatHelper.formatCurrency(priceHistoryEntryArray[PriceHistoryColumn.DISCOUNT_AMOUNT.column]),
							FormatHelper.formatCurrency(priceHistoryEntryArray[PriceHistoryColumn.NET_UNIT_PRICE.column]),
							priceHistoryEntryArray[PriceHistoryColumn.CURRENCY.column],
							FormatHelper.formatCurrency(priceHistoryEntryArray[PriceHistoryColumn.TOTAL.column]));
					list.add(priceHistory);
					i++;
				}

				// The adapter and pageCount are changed only on the UI thread. pageCount 0 means
				// the first page, so replaceAll clears any earlier rows, while each later page
				// goes through addAll and is placed after the existing rows by its higher indexes.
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
		 * Connects the SortedList to the RecyclerView by forwarding each SortedList change to a
		 * notify call on the adapter.
		 */
		private static class PriceHistoryAdapter extends SortedListAdapter<PriceHistoryAdapter.PriceHistoryViewHolder, PriceHistory> {

			public PriceHistoryAdapter(Comparator<PriceHistory> comparator) {
				mSortedList = new SortedList<>(PriceHistory.class, new SortedList.Callback<PriceHistory>() {
					@Override
					public int compare(PriceHistory o1, PriceHistory o2) {
						return comparator.compare(o1, o2);
					}

					@Override
					public void onChanged(int position, int count) {
						notifyItemRangeInserted(position, count);
					}

					@Override
					public boolean areContentsTheSame(PriceHistory oldItem, PriceHistory newItem) {
						return oldItem.equals(newItem);
					}

					@Override
					public boolean areItemsTheSame(PriceHistory item1, PriceHistory item2) {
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
			public PriceHistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
				View view = LayoutInflater
						.from(parent.getContext())
						.inflate(R.layout.activity_receivable_report_price_history_entry, parent, false);
				return new PriceHistoryViewHolder(view);
			}

			@Override
			public void onBindViewHolder(@NonNull PriceHistoryViewHolder holder, int position) {
				holder.bindData(mSortedList.get(position));
			}

			/**
			 * Resolves all twelve row views once per inflated row; three are plain TextViews and
			 * the rest are EntryFieldViews set through setValue.
			 */
			static class PriceHistoryViewHolder extends RecyclerView.ViewHolder {
				private final TextView textDate;
				private final TextView textReference;
				private final TextView textItem;
				private final EntryFieldView entryCustomer;
				private final EntryFieldView entryLocation;
				private final EntryFieldView entryRemark;
				private final EntryFieldView entryQuantity;
				private final EntryFieldView entryUnit;
				private final EntryFieldView entryPrice;
				private final EntryFieldView entryDiscount;
				private final EntryFieldView entryNetUnitPrice;
				private final EntryFieldView entryTotal;

				PriceHistoryViewHolder(View itemView) {
					super(itemView);
					textDate = itemView.findViewById(R.id.receivable_report_price_history_date);
					textReference = itemView.findViewById(R.id.receivable_report_price_history_reference);
					textItem = itemView.findViewById(R.id.receivable_report_price_history_item);
					entryCustomer = itemView.findViewById(R.id.receivable_report_price_history_customer);
					entryLocation = itemView.findViewById(R.id.receivable_report_price_history_location);
					entryRemark = itemView.findViewById(R.id.receivable_report_price_history_remark);
					entryQuantity = itemView.findViewById(R.id.receivable_report_price_history_quantity);
					entryUnit = itemView.findViewById(R.id.receivable_report_price_history_unit);
					entryPrice = itemView.findViewById(R.id.receivable_report_price_history_price);
					entryDiscount = itemView.findViewById(R.id.receivable_report_price_history_discount);
					entryNetUnitPrice = itemView.findViewById(R.id.receivable_report_price_history_net_unit_price);
					entryTotal = itemView.findViewById(R.id.receivable_report_price_history_total);
				}

				private void bindData(PriceHistory entry) {
					textDate.setText(entry.getDate());
					textReference.setText(entry.getReference());
					textItem.setText(entry.getItem());
					entryCustomer.setValue(entry.getCustomer());
					entryLocation.setValue(entry.getLocation());
					entryRemark.setValue(entry.getRemark());
					entryQuantity.setValue(entry.getQuantity());
					entryUnit.setValue(entry.getUnit());
					// Money fields are shown as currency then amount with one space, so currency
					// "USD" and price "12.50" display as "USD 12.50".
					entryPrice.setValue(String.format("%s %s", entry.getCurrency(), entry.getPrice()));
					entryDiscount.setValue(entry.getDiscount());
					entryNetUnitPrice.setValue(String.format("%s %s", entry.getCurrency(), entry.getNetUnitPrice()));
					entryTotal.setValue(String.format("%s %s", entry.getCurrency(), entry.getTotal()));
				}
			}
		}

		/**
		 * One parsed history line, immutable, with index as the sort key; the discount type and
		 * amount are combined into one display string and not kept apart.
		 */
		private static class PriceHistory {
			private final int index;
			private final String date;
			private final String reference;
			private final String customer;
			private final String location;
			private final String item;
			private final String remark;
			private final String quantity;
			private final String unit;
			private final String price;
			private final String discount;
			private final String net_unit_price;
			private final String currency;
			private final String total;

			private PriceHistory(int index, String date, String reference, String customer, String location, String item, String remark, String quantity, String unit, String price, String discountType, String discountAmount, String net_unit_price, String currency, String total) {
				this.index = index;
				this.date = date;
				this.reference = reference;
				this.customer = customer;
				this.location = location;
				this.item = item;
				this.remark = remark;
				this.quantity = quantity;
				this.unit = unit;
				this.price = price;
				// The check is exact and case-sensitive. Type "Percentage" with amount "10" gives
				// "10%", while any other type is shown in front of the amount, so type "Fixed"
				// with amount "5.00" gives "Fixed 5.00".
				if (discountType.contentEquals("Percentage"))
					this.discount = String.format("%s%s", discountAmount, "%");
				else
					this.discount = String.format("%s %s", discountType, discountAmount);
				this.net_unit_price = net_unit_price;
				this.currency = currency;
				this.total = total;
			}

			public int getIndex() {
				return index;
			}

			String getDate() {
				return date;
			}

			String getReference() {
				return reference;
			}

			String getCustomer() {
				return customer;
			}

			String getLocation() {
				return location;
			}

			String getItem() {
				return item;
			}

			String getRemark() {
				return remark;
			}

			String getQuantity() {
				return quantity;
			}

			String getUnit() {
				return unit;
			}

			String getPrice() {
				return price;
			}

			String getDiscount() {
				return discount;
			}

			String getNetUnitPrice() {
				return net_unit_price;
			}

			String getCurrency() {
				return currency;
			}

			String getTotal() {
				return total;
			}
		}

		/**
		 * Maps each displayed field to its position in a split line; positions 1, 3, 5, 6, 10 and
		 * 14 to 17 are not read.
		 */
		private enum PriceHistoryColumn {
			DATE(2),
			REFERENCE(0),
			CUSTOMER(21),
			LOCATION(20),
			ITEM(4),
			REMARK(9),
			QUANTITY(7),
			UNIT(11),
			PRICE(8),
			DISCOUNT_TYPE(12),
			DISCOUNT_AMOUNT(13),
			NET_UNIT_PRICE(18),
			CURRENCY(19),
			TOTAL(22);

			final int column;

			PriceHistoryColumn(int column) {
				this.column = column;
			}
		}
	}
}
