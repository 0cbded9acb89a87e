/*
 * Shows a point-of-sale item report as a scrolling list. The activity attaches one fragment, which
 * parses the server's text response on a background thread into one row per record plus running
 * totals. It then posts the rows to a sorted adapter on the UI thread. Each record's fields are
 * taken by position using the column enum, money values are formatted for display, and rows are
 * ordered by an index assigned while parsing. When pageCount is 0 the list is replaced; otherwise
 * the new page is appended after the rows already shown.
 */
package com.privirex.bizcloud.pos.posreport;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import com.privirex.bizcloud.parcelable.BaseParcelable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java9.util.Comparators;

@SuppressWarnings("unchecked")
public class PosItemActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The server action is assigned before super.onCreate runs and is also passed to the
		// fragment in its arguments bundle below.
		mTableServerAction = ServerActionHelper.ServerAction.POS_ITEM;
		super.onCreate(savedInstanceState);

		FragmentManager fm = getSupportFragmentManager();
		// Looking the fragment up by tag lets a recreated activity reuse the instance the fragment
		// manager restored, instead of building a second one.
		mRecyclerFragment = (RecyclerFragment) fm.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
		if (mRecyclerFragment == null) {

			mRecyclerFragment = new PosItemFragment();

		}

		Bundle args = new Bundle();
		args.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
		mRecyclerFragment.setArguments(args);

		// Only a fresh start adds the fragment; after recreation the fragment manager has already
		// re-attached it under the same tag, so adding it again would put two lists in the
		// container.
		if (savedInstanceState == null) {
			fm.beginTransaction()
					.add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
					.commit();
		}

	}

	public static class PosItemFragment extends RecyclerFragment {

		private ItemAdapter mAdapter;

		/**
		 * Sorting by the parse-time index keeps rows in the order the server sent them, across
		 * pages.
		 */
		private static final Comparator<Item> INDEX_COMPARATOR = Comparators.comparing(Item::getIndex);

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The adapter is created once per fragment instance, so onResume can hand the same one
			// back to the view.
			mAdapter = new ItemAdapter(INDEX_COMPARATOR);
		}

		@Override
		public void onResume() {
			super.onResume();

			// These checks keep a resume from setting the adapter again, which would rebind every
			// row, and from replacing a layout manager that is already in place.
			if (mRecyclerView.getAdapter() != mAdapter) {
				mRecyclerView.setAdapter(mAdapter);
			}
			if (mRecyclerView.getLayoutManager() == null) {
				mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
			}


		}

		@Override
		protected void executeTask(String data) {

			// Each call builds its own one-thread executor. The daemon flag means the worker never
			// keeps the process alive, and shutdown right after submitting lets the thread end
			// once its single task finishes.
			ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
				final Thread thread = new Thread(r);
				thread.setDaemon(true);
				return thread;
			});

			executor.execute(() -> {

				// The fragment may have been detached before the task ran; with no activity there
				// is no UI thread to post to, so the work stops.
				FragmentActivity activity = getActivity();
				if (activity == null) {
					return;
				}
				activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

				final List<Item> items = new ArrayList<>();
				float salesTotalFloat = 0;
				float costTotalFloat = 0;
				float serviceChargeTotalFloat = 0;
				float taxTotalFloat = 0;
				float profitTotalFloat = 0;
				int quantityTotalInt = 0;
				Item item;

				// A first page numbers rows from 0; a later page continues from the current row
				// count. For example, a first page of 20 rows gets 0 to 19 and the next page
				// starts at 20, so index order matches arrival order.
				int i = pageCount == 0 ? 0 : mAdapter.getItemCount();
				try {
					// Each level-2 chunk is one record, and splitting it again yields its fields.
					// Totals are summed from the parsed numbers, not from the formatted strings:
					// sales of 10.5 and 4.5 with quantities 3 and 2 give totals of 15.0 and 5.
					for (String s : FormatHelper.splitLevel2InputString(data)) {
						String[] valueArray = FormatHelper.splitInputString(s);

						float salesFloat = Float.parseFloat(valueArray[ItemColumn.SALES.getColumn()]);
						int quantityInt = Integer.parseInt(valueArray[ItemColumn.QUANTITY.getColumn()]);
						float costFloat = Float.parseFloat(valueArray[ItemColumn.COST.getColumn()]);
						float serviceFloat = Float.parseFloat(valueArray[ItemColumn.SERVICE.getColumn()]);
						float taxFloat = Float.parseFloat(valueArray[ItemColumn.TAX.getColumn()]);
						float profitFloat = Float.parseFloat(valueArray[ItemColumn.PROFIT.getColumn()]);

						// Quantity is kept as the raw text from the record, while the money fields
						// go through currency formatting.
						item = new Item(i, valueArray[ItemColumn.ITEM_CODE.getColumn()],
								FormatHelper.formatCurrency(salesFloat),
								valueArray[ItemColumn.QUANTITY.getColumn()],
								FormatHelper.formatCurrency(costFloat),
								FormatHelper.formatCurrency(serviceFloat),
								FormatHelper.formatCurrency(taxFloat),
								FormatHelper.formatCurrency(profitFloat)
						);

						salesTotalFloat = salesTotalFloat + salesFloat;
						quantityTotalInt = quantityTotalInt + quantityInt;
						costTotalFloat = costTotalFloat + costFloat;
						serviceChargeTotalFloat = serviceChargeTotalFloat + serviceFloat;
						taxTotalFloat = taxTotalFloat + taxFloat;
						profitTotalFloat = profitTotalFloat + profitFloat;

						items.add(item);

						i++;
					}
				} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
					activity.runOnUiThread(() -> mProgressBar.setVisibility(View.GONE));
					return;
				}

				// These totals cover only the records in this call's data, and setItemSummary
				// replaces any earlier summary.
				ItemSummary itemSummary = new ItemSummary(salesTotalFloat, quantityTotalInt, costTotalFloat, serviceChargeTotalFloat, taxTotalFloat, profitTotalFloat);

				// Adapter changes run on the UI thread because the sorted list notifies the
				// RecyclerView directly from its callbacks.
				activity.runOnUiThread(() -> {
					if (pageCount == 0) {
						mAdapter.replaceAll(items);
					} else {
						mAdapter.addAll(items);
					}
					mAdapter.setItemSummary(itemSummary);
					mProgressBar.setVisibility(View.GONE);
				});

			});
			executor.shutdown();
		}

		/**
		 * Wraps a SortedList whose callback forwards each insert, remove, move and change to the
		 * matching RecyclerView notification, so ordering and row updates come from the list
		 * itself.
		 */
		private static class ItemAdapter extends SortedListAdapter<ItemAdapter.ItemViewHolder, Item> {

			private ItemSummary itemSummary;

			public ItemAdapter(Comparator<Item> comparator) {

				super();

				mSortedList = new SortedList<>(Item.class, new SortedList.Callback<Item>() {
					@Override
					public int compare(Item o1, Item o2) {
						// The comparator passed to the constructor decides each item's position in
						// the list.
						return comparator.compare(o1, o2);
					}

					@Override
					public void onChanged(int position, int count) {
						ItemAdapter.this.notifyItemRangeChanged(position, count);
					}

					@Override
					public boolean areContentsTheSame(Item oldItem, Item newItem) {
						return oldItem.equals(newItem);
					}

					@Override
					public boolean areItemsTheSame(Item item1, Item item2) {
						// Identity comparison means a freshly parsed Item is never taken for one
						// already shown, even when all its fields are equal.
						return item1 == item2;
					}

					@Override
					public void onInserted(int position, int count) {
						ItemAdapter.this.notifyItemRangeInserted(position, count);
					}

					@Override
					public void onRemoved(int position, int count) {
						ItemAdapter.this.notifyItemRangeRemoved(position, count);
					}

					@Override
					public void onMoved(int fromPosition, int toPosition) {
						ItemAdapter.this.notifyItemMoved(fromPosition, toPosition);
					}
				});

				// Starts with an all-zero summary so the field is set before the first page
				// arrives.
				itemSummary = new ItemSummary();

			}

			public void setItemSummary(ItemSummary itemSummary) {
				this.itemSummary = itemSummary;
			}

			@NonNull
			@Override
			public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

				View view = LayoutInflater.from(viewGroup.getContext())
						.inflate(R.layout.activity_pos_item_entry, viewGroup, false);

				return new ItemViewHolder(view);
			}

			@Override
			public void onBindViewHolder(@NonNull ItemViewHolder itemViewHolder, int i) {

				// Rows are read from the sorted list, so position i follows comparator order, not
				// the order items were added.
				itemViewHolder.bindData(mSortedList.get(i));

			}

			static class ItemViewHolder extends RecyclerView.ViewHolder {
				private final EntryFieldView entryItemCode;
				private final EntryFieldView entrySales;
				private final EntryFieldView entryQuantity;
				private final EntryFieldView entryCost;
				private final EntryFieldView entryService;
				private final EntryFieldView entryTax;
				private final EntryFieldView entryProfit;

				ItemViewHolder(@NonNull View itemView) {
					super(itemView);

					entryItemCode = itemView.findViewById(R.id.pos_item_item_code);
					entrySales = itemView.findViewById(R.id.pos_item_sales);
					entryQuantity = itemView.findViewById(R.id.pos_item_quantity);
					entryCost = itemView.findViewById(R.id.pos_item_cost);
					entryService = itemView.findViewById(R.id.pos_item_service);
					entryTax = itemView.findViewById(R.id.pos_item_tax);
					entryProfit = itemView.findViewById(R.id.pos_item_profit);

				}

				/**
				 * Every field is set on each bind because holders are recycled and would otherwise
				 * keep a previous row's values.
				 */
				private void bindData(Item item) {
					entryItemCode.setValue(item.getItemCode());
					entrySales.setValue(item.getSales());
					entryQuantity.setValue(item.getQuantity());
					entryCost.setValue(item.getCost());
					entryService.setValue(item.getService());
					entryTax.setValue(item.getTax());
					entryProfit.setValue(item.getProfit());

				}
			}

		}

		private enum ItemColumn {

			/**
			 * Each constant is the zero-based field position inside one split record. Reading a
			 * field means indexing the array with getColumn, so changing a number changes which
			 * field fills that row value.
			 */
			ITEM_CODE(0), SALES(1), QUANTITY(2), COST(3), SERVICE(7), TAX(5),
			PROFIT(8);

			private final int column;

			ItemColumn(final int column) {
				this.column = column;
			}

			int getColumn() {
				return column;
			}
		}

		private static class Item extends BaseParcelable {

			/**
			 * Rebuilds an Item through the parcel constructor.
			 */
			private static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
				@Override
				public Item createFromParcel(Parcel source) {
					return new Item(source);
				}

				@Override
				public Item[] newArray(int size) {
					return new Item[size];
				}
			};
			/**
			 * The index is the record's position across all loaded pages, counted from 0.
			 */
			private final int index;
			private final String itemCode;
			private final String sales;
			private final String quantity;
			private final String cost;
			private final String service;
			private final String tax;
			private final String profit;

			Item(final int index, final String itemCode, final String sales, final String quantity,
			     final String cost,
			     final String service, final String tax, final String profit) {

				this.index = index;
				this.itemCode = itemCode;
				this.sales = sales;
				this.quantity = quantity;
				this.cost = cost;
				this.service = service;
				this.tax = tax;
				this.profit = profit;

			}

			/**
			 * Reads fields in exactly the order writeToParcel writes them; changing one side
			 * without the other shifts every later value.
			 */
			Item(final Parcel parcel) {

				index = parcel.readInt();
				itemCode = parcel.readString();
				sales = parcel.readString();
				quantity = parcel.readString();
				cost = parcel.readString();
				service = parcel.readString();
				tax = parcel.readString();
				profit = parcel.readString();

			}

			public int getIndex() {
				return index;
			}

			String getItemCode() {
				return itemCode;
			}

			String getSales() {
				return sales;
			}

			String getQuantity() {
				return quantity;
			}

			String getCost() {
				return cost;
			}

			String getService() {
				return service;
			}

			String getTax() {
				return tax;
			}

			String getProfit() {
				return profit;
			}

			@Override
			public int describeContents() {
				return 0;
			}

			@Override
			public void writeToParcel(Parcel dest, int flags) {

				dest.writeInt(index);
				dest.writeString(itemCode);
				dest.writeString(sales);
				dest.writeString(quantity);
				dest.writeString(cost);
				dest.writeString(service);
				dest.writeString(tax);
				dest.writeString(profit);

			}

		}

		/**
		 * Holds the unformatted totals for one load, with quantity as an int and the money amounts
		 * as floats.
		 */
		private static class ItemSummary extends BaseParcelable {

			public final Parcelable.Creator<ItemSummary> CREATOR = new Parcelable.Creator<ItemSummary>() {
				@Override
				public ItemSummary createFromParcel(Parcel source) {
					return new ItemSummary(source);
				}

				@Override
				public ItemSummary[] newArray(int size) {
					return new ItemSummary[size];
				}
			};
			private final float totalSales;
			private final int totalQuantity;
			private final float totalCost;
			private final float totalService;
			private final float totalTax;
			private final float totalProfit;

			ItemSummary(float totalSales, int totalQuantity, float totalCost, float totalService, float totalTax, float totalProfit) {
				this.totalSales = totalSales;
				this.totalQuantity = totalQuantity;
				this.totalCost = totalCost;
				this.totalService = totalService;
				this.totalTax = totalTax;
				this.totalProfit = totalProfit;
			}

			/**
			 * Reads in the same order writeToParcel writes: sales, quantity, cost, service, tax,
			 * profit.
			 */
			ItemSummary(Parcel parcel) {
				totalSales = parcel.readFloat();
				totalQuantity = parcel.readInt();
				totalCost = parcel.readFloat();
				totalService = parcel.readFloat();
				totalTax = parcel.readFloat();
				totalProfit = parcel.readFloat();
			}

			/**
			 * All-zero totals, used before any data has been loaded.
			 */
			ItemSummary() {
				this(0, 0, 0, 0, 0, 0);
			}

			@Override
			public int describeContents() {
				return 0;
			}

			@Override
			public void writeToParcel(Parcel dest, int flags) {
				dest.writeFloat(totalSales);
				dest.writeInt(totalQuantity);
				dest.writeFloat(totalCost);
				dest.writeFloat(totalService);
				dest.writeFloat(totalTax);
				dest.writeFloat(totalProfit);
			}
		}

	}

}
