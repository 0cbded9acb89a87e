/*
 * Shows receivables sales summaries in one list that switches between a per-month view and a
 * per-item view. getFilteredAction builds each request: a 1-based row range for the current page
 * comes first, followed by any filters. A filter naming a summary type changes both the layout and
 * mTableServerAction. executeTask later parses the reply according to whichever action is current,
 * on a background thread, and installs the matching adapter with the new rows on the UI thread.
 * mTableServerAction is the state the two steps share, so a reply is read in the format of the
 * most recently chosen type.
 */
package com.privirex.bizcloud.receivables;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.RecyclerActivity;
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.privirex.bizcloud.parcelable.BaseParcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SalesSummaryActivity extends RecyclerActivity {
	/**
	 * Filter values that select a summary type. A filter matches only if it equals one of these
	 * exactly, including case, and any listed value other than "Monthly Sales" selects the item
	 * view.
	 */
	private static final String[] salesSummaryTypes = {"Monthly Sales", "Item"};
	/**
	 * Both adapters are created once in onCreate and reused; executeTask swaps between them on the
	 * RecyclerView.
	 */
	private SalesSummaryMonthAdapter mSalesSummaryMonthAdapter;
	private SalesSummaryItemAdapter mSalesSummaryItemAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The month view is the starting view, so its layout and action are set together before
		// any filter has arrived.
		setContentView(R.layout.activity_sales_summary_month);
		mTableServerAction = ServerActionHelper.ServerAction.RECEIVABLES_SALES_SUMMARY_MONTH;
		mSalesSummaryMonthAdapter = new SalesSummaryMonthAdapter();
		mSalesSummaryItemAdapter = new SalesSummaryItemAdapter();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// If the item adapter is attached at resume time, it is replaced by the month adapter,
		// which still holds its last month rows.
		if (mRecyclerView.getAdapter() != mSalesSummaryMonthAdapter) {
			mRecyclerView.setAdapter(mSalesSummaryMonthAdapter);
		}
		if (mRecyclerView.getLayoutManager() == null) {
			mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		}
	}

	@Override
	protected void getFilteredAction(List<String> filters) {
		// The first two parameters give a 1-based, inclusive row range for the current page. For
		// example, with mCurrentPage 2 and a PAGE_SIZE of 20 they are "41" and "60", and page 0
		// starts at "1".
		List<String> params = new ArrayList<>();
		params.add(Integer.toString((mCurrentPage * PAGE_SIZE) + 1));
		params.add(Integer.toString((mCurrentPage * PAGE_SIZE) + PAGE_SIZE));

		if (filters != null) {
			// Filters follow the range in their given order, and a summary-type name among them is
			// sent on as a parameter too.
			params.addAll(filters);
		}

		if (filters != null) {
			// The first filter naming a summary type selects the layout and server action
			for (String filter: filters) {
				if (Arrays.asList(salesSummaryTypes).contains(filter)) {
					// The layout and the action change together, so the request below and the
					// later parse in executeTask both use the chosen type.
					if (filter.contentEquals("Monthly Sales")) {
						setContentView(R.layout.activity_sales_summary_month);
						mTableServerAction = ServerActionHelper.ServerAction.RECEIVABLES_SALES_SUMMARY_MONTH;
					} else {
						setContentView(R.layout.activity_sales_summary_item);
						mTableServerAction = ServerActionHelper.ServerAction.RECEIVABLES_SALES_SUMMARY_ITEM;
					}

					break;
				}
			}
		}

		// The request goes out with whatever action is now set, so a call with no type filter
		// reuses the previous request's type.
		mServerActionHelper.getAction(mTableServerAction, params.toArray(new String[0]));
		// Shown as the request is made; each parse path in executeTask hides it again when it
		// finishes or fails.
		mProgressBar.setVisibility(View.VISIBLE);
	}

	@Override
	protected void executeTask(String data) {
		// The reply is parsed by the action current when it arrives. Any action value other than
		// the two cases below falls through the switch, and nothing is parsed.
		switch (mTableServerAction) {
			case RECEIVABLES_SALES_SUMMARY_MONTH: {
				// A fresh daemon single-thread executor per reply, as in the item case below;
				// shutdown after execute lets the one task finish and then lets the thread end.
				ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
					Thread thread = new Thread(runnable);
					thread.setDaemon(true);
					return thread;
				});

				executor.execute(() -> {
					// Posted to the UI thread because views cannot be changed from this worker
					// thread.
					runOnUiThread(() ->
							mProgressBar.setVisibility(View.VISIBLE));


					// The list is built entirely on the worker thread and only handed to the
					// adapter once every row has parsed.
					List<SalesSummaryMonth> salesSummaryMonthList = new ArrayList<>();
					double totalTotalDouble = 0.0;
					String[] salesSummaryMonthArray = FormatHelper.splitLevel2InputString(data);
					// A non-numeric field or a short row, as when a reply of the other summary
					// type comes in, ends the batch before the UI update, with the progress bar
					// hidden. A double keeps the cents of amounts in the millions.
					try {
						for (String s : salesSummaryMonthArray) {
							String[] valueArray = FormatHelper.splitInputString(s);
							// Each amount is parsed to a double before formatCurrency, so the
							// displayed text comes from the numeric value rather than the raw
							// field.
							double totalDouble = Double.parseDouble(valueArray[SalesSummaryMonthColumn.TOTAL.getColumn()]);
							double paidDouble = Double.parseDouble(valueArray[SalesSummaryMonthColumn.PAID.getColumn()]);
							double outstandingDouble = Double.parseDouble(valueArray[SalesSummaryMonthColumn.OUTSTANDING.getColumn()]);
							SalesSummaryMonth salesSummaryMonth = new SalesSummaryMonth(
									valueArray[SalesSummaryMonthColumn.DATE.getColumn()],
									FormatHelper.formatCurrency(totalDouble),
									FormatHelper.formatCurrency(paidDouble),
									FormatHelper.formatCurrency(outstandingDouble)
							);

							totalTotalDouble += totalDouble;
							salesSummaryMonthList.add(salesSummaryMonth);
						}
					} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
						// Rows parsed before the failure are dropped, and the month adapter keeps
						// the data it had before this reply.
						runOnUiThread(() -> mProgressBar.setVisibility(View.GONE));
						return;
					}

					runOnUiThread(() -> {
						// The matching adapter is attached along with its data, since the list may
						// have been showing the item adapter before the type switched.
						mRecyclerView.setAdapter(mSalesSummaryMonthAdapter);
						mSalesSummaryMonthAdapter.setSalesSummaryMonths(salesSummaryMonthList);
						mSalesSummaryMonthAdapter.notifyDataSetChanged();

						mProgressBar.setVisibility(View.GONE);
					});
				});
				executor.shutdown();

				break;
			}

			case RECEIVABLES_SALES_SUMMARY_ITEM: {
				ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
					Thread thread = new Thread(runnable);
					thread.setDaemon(true);
					return thread;
				});

				executor.execute(() -> {
					runOnUiThread(() ->
							mProgressBar.setVisibility(View.VISIBLE));


					List<SalesSummaryItem> salesSummaryItemList = new ArrayList<>();
					String[] salesSummaryItemArray = FormatHelper.splitLevel2InputString(data);
					try {
						for (String s : salesSummaryItemArray) {
							String[] valueArray = FormatHelper.splitInputString(s);
							double totalDouble = Double.parseDouble(valueArray[SalesSummaryItemColumn.TOTAL.getColumn()]);
							// Quantity is parsed as an int and written back, which normalises it.
							// For example, "007" becomes "7", while "2.5" throws
							// NumberFormatException and ends the batch.
							int quantityInt = Integer.parseInt(valueArray[SalesSummaryItemColumn.QUANTITY.getColumn()]);
							double paidDouble = Double.parseDouble(valueArray[SalesSummaryItemColumn.PAID.getColumn()]);
							double outstandingDouble = Double.parseDouble(valueArray[SalesSummaryItemColumn.OUTSTANDING.getColumn()]);
							SalesSummaryItem salesSummaryItem = new SalesSummaryItem(
									valueArray[SalesSummaryItemColumn.DATE.getColumn()],
									valueArray[SalesSummaryItemColumn.ITEM.getColumn()],
									FormatHelper.formatCurrency(totalDouble),
									Integer.toString(quantityInt),
									FormatHelper.formatCurrency(paidDouble),
									FormatHelper.formatCurrency(outstandingDouble)
							);

							salesSummaryItemList.add(salesSummaryItem);
						}
					} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
						// A bad value in any row, including a fractional quantity, discards every
						// row of this reply and leaves the item adapter's earlier data in place.
						runOnUiThread(() -> mProgressBar.setVisibility(View.GONE));
						return;
					}

					runOnUiThread(() -> {
						// Swaps in the item adapter, since the month adapter may still be attached
						// from the previous view.
						mRecyclerView.setAdapter(mSalesSummaryItemAdapter);
						mSalesSummaryItemAdapter.setSalesSummaryItems(salesSummaryItemList);
						mSalesSummaryItemAdapter.notifyDataSetChanged();

						mProgressBar.setVisibility(View.GONE);
						mProgressBar.setVisibility(View.GONE);
					});
				});
				executor.shutdown();

				break;
			}
		}
	}

	/**
	 * Month reply fields by position; position 0 is never read. A record needs at least five
	 * fields, or the lookup throws ArrayIndexOutOfBoundsException, which the parse loop catches.
	 */
	private enum SalesSummaryMonthColumn {
		DATE(1),
		TOTAL(2),
		PAID(3),
		OUTSTANDING(4);

		private final int column;

		SalesSummaryMonthColumn(int column) {
			this.column = column;
		}

		int getColumn() {
			return column;
		}
	}

	/**
	 * Item reply fields by position, with position 0 again unread. A record needs at least seven
	 * fields, or the lookup throws ArrayIndexOutOfBoundsException, which the parse loop catches.
	 */
	private enum SalesSummaryItemColumn {
		DATE(1),
		ITEM(2),
		TOTAL(3),
		QUANTITY(4),
		PAID(5),
		OUTSTANDING(6);

		private final int column;

		SalesSummaryItemColumn(int column) {
			this.column = column;
		}

		int getColumn() {
			return column;
		}
	}

	/**
	 * Binds parsed item rows to the per-item entry layout.
	 */
	static class SalesSummaryItemAdapter extends RecyclerView.Adapter<SalesSummaryItemAdapter.SalesSummaryItemViewHolder> {
		private List<SalesSummaryItem> salesSummaryItems;

		/**
		 * Keeps the caller's list reference; executeTask follows it with notifyDataSetChanged on
		 * the UI thread.
		 */
		void setSalesSummaryItems(List<SalesSummaryItem> salesSummaryItems) {
			this.salesSummaryItems = salesSummaryItems;
		}

		@NonNull
		@Override
		public SalesSummaryItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_sales_summary_item_entry, viewGroup, false);
			return new SalesSummaryItemViewHolder(view);
		}

		@Override
		public void onBindViewHolder(@NonNull SalesSummaryItemViewHolder salesSummaryItemViewHolder, int i) {
			salesSummaryItemViewHolder.bindData(salesSummaryItems.get(i));
		}

		@Override
		public int getItemCount() {
			// Zero until the first item reply has been parsed, while the list is still null.
			return salesSummaryItems == null ? 0 : salesSummaryItems.size();
		}

		static class SalesSummaryItemViewHolder extends RecyclerView.ViewHolder {
			private final TextView textDate;
			private final TextView textItem;
			private final TextView textTotal;
			private final TextView textPaid;
			private final TextView textOutstanding;

			/**
			 * The five views are looked up once per holder and reused whenever the holder is
			 * recycled for another row.
			 */
			SalesSummaryItemViewHolder(@NonNull View itemView) {
				super(itemView);
				textDate = itemView.findViewById(R.id.sales_summary_date);
				textItem = itemView.findViewById(R.id.sales_summary_item);
				textTotal = itemView.findViewById(R.id.sales_summary_total);
				textPaid = itemView.findViewById(R.id.sales_summary_paid);
				textOutstanding = itemView.findViewById(R.id.sales_summary_outstanding);
			}

			private void bindData(SalesSummaryItem salesSummaryItem) {
				textDate.setText(salesSummaryItem.getDate());
				textItem.setText(salesSummaryItem.getItem());
				textTotal.setText(salesSummaryItem.getTotal());
				textPaid.setText(salesSummaryItem.getPaid());
				textOutstanding.setText(salesSummaryItem.getOutstanding());
			}
		}
	}

	/**
	 * Binds parsed month rows to the per-month entry layout; it is the adapter attached at start
	 * and on resume.
	 */
	static class SalesSummaryMonthAdapter extends RecyclerView.Adapter<SalesSummaryMonthAdapter.SalesSummaryMonthViewHolder> {
		private List<SalesSummaryMonth> salesSummaryMonths;

		void setSalesSummaryMonths(List<SalesSummaryMonth> salesSummaryMonths) {
			this.salesSummaryMonths = salesSummaryMonths;
		}

		@NonNull
		@Override
		public SalesSummaryMonthViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_sales_summary_month_entry, viewGroup, false);
			return new SalesSummaryMonthViewHolder(view);
		}

		@Override
		public void onBindViewHolder(@NonNull SalesSummaryMonthViewHolder salesSummaryMonthViewHolder, int i) {
			salesSummaryMonthViewHolder.bindData(salesSummaryMonths.get(i));
		}

		@Override
		public int getItemCount() {
			// Zero until the first month reply has been parsed, while the list is still null.
			return salesSummaryMonths == null ? 0 : salesSummaryMonths.size();
		}

		static class SalesSummaryMonthViewHolder extends RecyclerView.ViewHolder {
			private final TextView textDate;
			private final TextView textTotal;
			private final TextView textPaid;
			private final TextView textOutstanding;

			SalesSummaryMonthViewHolder(@NonNull View itemView) {
				super(itemView);
				textDate = itemView.findViewById(R.id.sales_summary_date);
				textTotal = itemView.findViewById(R.id.sales_summary_total);
				textPaid = itemView.findViewById(R.id.sales_summary_paid);
				textOutstanding = itemView.findViewById(R.id.sales_summary_outstanding);
			}

			private void bindData(SalesSummaryMonth salesSummaryMonth) {
				textDate.setText(salesSummaryMonth.getDate());
				textTotal.setText(salesSummaryMonth.getTotal());
				textPaid.setText(salesSummaryMonth.getPaid());
				textOutstanding.setText(salesSummaryMonth.getOutstanding());
			}
		}
	}

	/**
	 * Parcelable value for one item row. Parcel strings are read back by position, so
	 * writeToParcel must write in exactly the order the Parcel constructor reads.
	 */
	private static class SalesSummaryItem extends BaseParcelable {
		/**
		 * Android looks up this static field by name to rebuild instances from a Parcel.
		 */
		public static final Parcelable.Creator<SalesSummaryItem> CREATOR = new Parcelable.Creator<SalesSummaryItem>() {
			@Override
			public SalesSummaryItem createFromParcel(Parcel source) {
				return new SalesSummaryItem(source);
			}

			@Override
			public SalesSummaryItem[] newArray(int size) {
				return new SalesSummaryItem[size];
			}
		};
		private final String date;
		private final String item;
		private final String total;
		private final String quantity;
		private final String paid;
		private final String outstanding;

		SalesSummaryItem(String date, String item, String total, String quantity, String paid, String outstanding) {
			this.date = date;
			this.item = item;
			this.total = total;
			this.quantity = quantity;
			this.paid = paid;
			this.outstanding = outstanding;
		}

		/**
		 * Reads the six fields in the same order writeToParcel writes them: date, item, total,
		 * quantity, paid, outstanding.
		 */
		SalesSummaryItem(Parcel parcel) {
			date = parcel.readString();
			item = parcel.readString();
			total = parcel.readString();
			quantity = parcel.readString();
			paid = parcel.readString();
			outstanding = parcel.readString();
		}

		String getDate() {
			return date;
		}

		String getItem() {
			return item;
		}

		String getTotal() {
			return total;
		}

		String getPaid() {
			return paid;
		}

		String getOutstanding() {
			return outstanding;
		}

		@Override
		public int describeContents() {
			// No file descriptors are written, so no content flags are reported.
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(date);
			dest.writeString(item);
			dest.writeString(total);
			dest.writeString(quantity);
			dest.writeString(paid);
			dest.writeString(outstanding);
		}
	}

	/**
	 * Parcelable value for one month row. Its four strings are written and read in the same order:
	 * date, total, paid, outstanding.
	 */
	private static class SalesSummaryMonth extends BaseParcelable {
		public static final Parcelable.Creator<SalesSummaryMonth> CREATOR = new Parcelable.Creator<SalesSummaryMonth>() {
			@Override
			public SalesSummaryMonth createFromParcel(Parcel source) {
				return new SalesSummaryMonth(source);
			}

			@Override
			public SalesSummaryMonth[] newArray(int size) {
				return new SalesSummaryMonth[size];
			}
		};
		private final String date;
		private final String total;
		private final String paid;
		private final String outstanding;

		SalesSummaryMonth(String date, String total, String paid, String outstanding) {
			this.date = date;
			this.total = total;
			this.paid = paid;
			this.outstanding = outstanding;
		}

		/**
		 * Must read fields in the order writeToParcel writes them, or values land in the wrong
		 * fields.
		 */
		SalesSummaryMonth(Parcel parcel) {
			date = parcel.readString();
			total = parcel.readString();
			paid = parcel.readString();
			outstanding = parcel.readString();
		}

		String getDate() {
			return date;
		}

		String getTotal() {
			return total;
		}

		String getPaid() {
			return paid;
		}

		String getOutstanding() {
			return outstanding;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(date);
			dest.writeString(total);
			dest.writeString(paid);
			dest.writeString(outstanding);
		}
	}
}
