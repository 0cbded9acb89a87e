/*
 * Shows a point-of-sale report as a list with a totals row on top. The activity sets its server
 * action and hosts a fragment. The fragment's executeTask gets the report as one string, parses it
 * on a background thread into Item rows and running totals, and then hands both to the adapter on
 * the UI thread. The adapter keeps the items in a SortedList ordered by arrival index and puts a
 * DataSummary at position 0, so adapter position p shows item p - 1. Item and DataSummary are
 * Parcelables whose parcel constructors read fields in the order writeToParcel writes them.
 */
package com.privirex.bizcloud.pos.posreport;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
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
import com.privirex.bizcloud.parcelable.BaseParcelable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java9.util.Comparators;

/**
 * Sets the report's server action, then makes sure a PosItemSalesByTypeFragment sits in the
 * container under the shared tag.
 */
public class PosItemSalesByTypeActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the value is already in place while the superclass's
		// onCreate runs.
		mTableServerAction = ServerActionHelper.ServerAction.POS_ITEM_SALES_BY_TYPE;
		
		super.onCreate(savedInstanceState);
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Looking up by tag reuses the fragment the fragment manager restored after recreation,
		// instead of building a second instance.
		mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
		if (mRecyclerFragment == null) {
			mRecyclerFragment = new PosItemSalesByTypeFragment();
		}
		// Arguments are rebuilt on every onCreate, so a reused fragment and a new one both carry
		// the same server action under this key.
		Bundle args = new Bundle();
		args.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
		mRecyclerFragment.setArguments(args);
		
		// Only a fresh start adds the fragment; after recreation the restored instance is already
		// attached to the container.
		if (savedInstanceState == null) {
			fragmentManager.beginTransaction().add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG").commit();
		}
	}

	/**
	 * Turns the raw report string into rows and totals and shows them through DataAdapter.
	 */
	public static class PosItemSalesByTypeFragment extends RecyclerFragment {
		/**
		 * Orders items by the position their row had in the server data, so the list shows rows in
		 * arrival order.
		 */
		private static final Comparator<Item> INDEX_COMPARATOR = Comparators.comparing(Item::getIndex);
		
		private DataAdapter mAdapter;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The adapter is created once per fragment instance, and onResume attaches it to
			// whatever view currently exists.
			mAdapter = new DataAdapter(INDEX_COMPARATOR);
		}
		
		@Override
		public void onResume() {
			super.onResume();
			// The checks let onResume run many times without resetting an adapter or layout
			// manager that is already attached.
			if (mRecyclerView.getAdapter() != mAdapter) {
				mRecyclerView.setAdapter(mAdapter);
			}
			if (mRecyclerView.getLayoutManager() == null) {
				mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
			}
		}

		@Override
		protected void executeTask(String data) {
			// Each call builds its own single-thread executor with daemon threads, so separate
			// calls are not queued behind one another.
			ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
				Thread t = new Thread(runnable);
				t.setDaemon(true);
				return t;
			});

			executor.execute(() -> {
				FragmentActivity activity = getActivity();
				// The activity is captured once here; if the fragment is no longer attached, the
				// task ends without touching any view.
				if (activity == null) {
					return;
				}
				activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
				
				List<Item> itemList = new ArrayList<>();
				
				// Money totals are summed as floats and the quantity as an int, one accumulator
				// per column.
				float salesTotalFloat = 0;
				float costTotalFloat = 0;
				float serviceChargeTotalFloat = 0;
				float taxTotalFloat = 0;
				float profitTotalFloat = 0;
				float discountTotalFloat = 0;
				float beforeDiscountTotalFloat = 0;
				int quantityTotalInt = 0;
				
				// The data is split into row strings, and each row into column values read by
				// DataColumn ordinal.
				String[] dataItemArray = FormatHelper.splitLevel2InputString(data);
				// Counts rows from 0 in arrival order; this value becomes the item's sort key.
				int index = 0;
				// Any malformed number or short row aborts the whole batch in the catch below, so
				// the adapter keeps whatever it showed before.
				try {
					for (String string : dataItemArray) {
						String[] valueArray = FormatHelper.splitInputString(string);
					
						float salesFloat = 0;
						// An empty cell counts as 0; non-empty text must parse as a float or the
						// whole batch is dropped.
						if (!TextUtils.isEmpty(valueArray[DataColumn.SALES.ordinal()])) {
							salesFloat = Float.parseFloat(valueArray[DataColumn.SALES.ordinal()]);
						}
					
						// The quantity may arrive with a decimal part; it is truncated to an int
						int quantityInt = 0;
						if (!TextUtils.isEmpty(valueArray[DataColumn.QUANTITY.ordinal()])) {
							// "5" goes to Integer.parseInt and gives 5. "3.7" goes through
							// Double.parseDouble, and the cast gives 3, while "-2.5" gives -2,
							// because the cast drops the fraction toward zero.
							if (!valueArray[DataColumn.QUANTITY.ordinal()].contains(".")) {
								quantityInt = Integer.parseInt(valueArray[DataColumn.QUANTITY.ordinal()]);
							} else {
								quantityInt = (int) Double.parseDouble(valueArray[DataColumn.QUANTITY.ordinal()]);
							}
						}
					
						float costFloat = 0;
						if (!TextUtils.isEmpty(valueArray[DataColumn.COST.ordinal()])) {
							costFloat = Float.parseFloat(valueArray[DataColumn.COST.ordinal()]);
						}
					
						float serviceFloat = 0;
						if (!TextUtils.isEmpty(valueArray[DataColumn.SERVICE.ordinal()])) {
							serviceFloat = Float.parseFloat(valueArray[DataColumn.SERVICE.ordinal()]);
						}
					
						float taxFloat = 0;
						if (!TextUtils.isEmpty(valueArray[DataColumn.TAX.ordinal()])) {
							taxFloat = Float.parseFloat(valueArray[DataColumn.TAX.ordinal()]);
						}
					
						float profitFloat = 0;
						if (!TextUtils.isEmpty(valueArray[DataColumn.PROFIT.ordinal()])) {
							profitFloat = Float.parseFloat(valueArray[DataColumn.PROFIT.ordinal()]);
						}
					
						float beforeDiscountFloat = 0;
						if (!TextUtils.isEmpty(valueArray[DataColumn.BEFORE_DISCOUNT.ordinal()])) {
							beforeDiscountFloat = Float.parseFloat(valueArray[DataColumn.BEFORE_DISCOUNT.ordinal()]);
						}
					
						float discountFloat = 0;
						if (!TextUtils.isEmpty(valueArray[DataColumn.DISCOUNT.ordinal()])) {
							discountFloat = Float.parseFloat(valueArray[DataColumn.DISCOUNT.ordinal()]);
						}

						// The item code is used as it stands, with no empty check, unlike the
						// numeric columns.
						String itemCodeString = valueArray[DataColumn.ITEM_CODE.ordinal()];
						// Each row's values are formatted here for display, while the raw parsed
						// numbers go to the totals.
						String salesString = FormatHelper.formatCurrency(salesFloat);
						String quantityString = String.format("%s", quantityInt);
						String beforeDiscountString = FormatHelper.formatCurrency(beforeDiscountFloat);
						String discountString = FormatHelper.formatCurrency(discountFloat);
						String costString = FormatHelper.formatCurrency(costFloat);
						String profitString = FormatHelper.formatCurrency(profitFloat);
						String taxString = FormatHelper.formatCurrency(taxFloat);
						String serviceString = FormatHelper.formatCurrency(serviceFloat);

						Item item = new Item(index, itemCodeString, salesString, quantityString, beforeDiscountString,
								discountString, costString, profitString, taxString, serviceString);
					
						// Totals add the parsed numbers, not the formatted strings, so they do not
						// depend on how formatCurrency renders a row; sales of 10.5 and 4.25 give
						// a salesTotalFloat of 14.75.
						salesTotalFloat   += salesFloat;
						quantityTotalInt  += quantityInt;
						beforeDiscountTotalFloat += beforeDiscountFloat;
						discountTotalFloat += discountFloat;
						costTotalFloat    += costFloat;
						profitTotalFloat  += profitFloat;
						taxTotalFloat     += taxFloat;
						serviceChargeTotalFloat += serviceFloat;
					
						itemList.add(item);
					
						// Incremented only after a row is fully parsed and added, so indexes stay
						// gapless from 0.
						++index;
					}
				} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
					// On failure only the progress bar is hidden; the list and the summary are
					// left unchanged.
					activity.runOnUiThread(() -> mProgressBar.setVisibility(View.GONE));
					return;
				}
				
				// Built only after every row has parsed, so the totals always match the items
				// passed to the adapter.
				DataSummary dataSummary = new DataSummary(
						salesTotalFloat,
						quantityTotalInt,
						beforeDiscountTotalFloat,
						discountTotalFloat,
						costTotalFloat,
						profitTotalFloat,
						taxTotalFloat,
						serviceChargeTotalFloat);

				// Adapter changes must run on the UI thread. Items are replaced first, then
				// setDataSummary's notifyDataSetChanged redraws every row, the summary included.
				activity.runOnUiThread(() -> {
					mAdapter.replaceAll(itemList);
					mAdapter.setDataSummary(dataSummary);
					mProgressBar.setVisibility(View.GONE);
				});
			});
			executor.shutdown();
		}
		
		/**
		 * Each constant's ordinal is its column index, ITEM_CODE 0 through SERVICE 8. Reordering
		 * the constants changes which column each value is read from, and every row needs at least
		 * nine values.
		 */
		private enum DataColumn {
			ITEM_CODE,
			SALES,
			QUANTITY,
			BEFORE_DISCOUNT,
			DISCOUNT,
			COST,
			PROFIT,
			TAX,
			SERVICE
		}

		/**
		 * Position 0 holds the totals row and positions 1 to n the n sorted items, so every item
		 * lookup subtracts one.
		 */
		private static class DataAdapter extends SortedListAdapter<DataAdapter.BaseViewHolder, Item> {
			/**
			 * These view types tie getItemViewType to onCreateViewHolder, which picks the layout
			 * for each.
			 */
			private static final int VIEW_SUMMARY = 0;
			private static final int VIEW_ENTRY   = 1;
			
			/**
			 * Starts as an all-zero summary from the constructor and is replaced as a whole by
			 * setDataSummary.
			 */
			private DataSummary dataSummary;
			
			public DataAdapter(Comparator<Item> comparator) {
		        super();

		        // The callback turns SortedList changes into RecyclerView notifications and
		        // delegates ordering to the comparator passed in.
		        this.mSortedList = new SortedList<Item>(Item.class, new SortedList.Callback<Item>() {
		            @Override
		            public int compare(Item o1, Item o2) {
		                // Sort order comes entirely from the supplied comparator; the fragment
		                // passes INDEX_COMPARATOR.
		                return comparator.compare(o1, o2);
		            }

		            @Override
		            public void onChanged(int position, int count) {
		                notifyItemRangeInserted(position, count);
		            }

		            @Override
		            public boolean areContentsTheSame(Item oldObject, Item newObject) {
		                // Content equality is left to the items' equals.
		                return oldObject.equals(newObject);
		            }

		            @Override
		            public boolean areItemsTheSame(Item item1, Item item2) {
		                // Two items count as the same entry only if they are the same instance, so
		                // rows rebuilt from new data are always new entries.
		                return (item1 == item2);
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
		        
		        // A zero summary means the totals row shows zeros before any data has arrived.
		        this.dataSummary = new DataSummary();
		    }
			
			public void setDataSummary(DataSummary dataSummary) {
				this.dataSummary = dataSummary;
				notifyDataSetChanged();
			}
			
			// The first row shows the totals, the rest the entries
			@Override
			public int getItemViewType(int position) {
				if ( position == 0 ) {
					return VIEW_SUMMARY;
				} else {
					return VIEW_ENTRY;
				}
			}

			@Override
			public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
				// Here i is the view type from getItemViewType, not a position.
				if (i == VIEW_SUMMARY) {
					View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_pos_item_sales_by_type_summary, viewGroup, false);
					return new SummaryViewHolder(view);
				} else {
					View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_pos_item_sales_by_type_entry, viewGroup, false);
					return new DataViewHolder(view);
				}
			}
			
			@Override
			public void onBindViewHolder(BaseViewHolder baseViewHolder, int i) {
				// Here i is the adapter position; position 3, for example, binds
				// mSortedList.get(2), the item with the third-lowest index.
				if (i == 0) {
					baseViewHolder.bindData(this.dataSummary);
				} else {
					baseViewHolder.bindData(mSortedList.get(i - 1));
				}
			}

			@Override
			public int getItemCount() {
				// The count is 0 only when setDataSummary has been given null, since the
				// constructor always sets a summary. The summary row comes on top of the entries.
				return dataSummary == null ? 0 : mSortedList.size() + 1;
			}
			
			/**
			 * Gives both row kinds one bind entry point. Each subclass casts the parameter to its
			 * own type, so the summary must reach SummaryViewHolder and items must reach
			 * DataViewHolder, which getItemViewType and onBindViewHolder both fix by position 0.
			 */
			static abstract class BaseViewHolder extends RecyclerView.ViewHolder {

				public BaseViewHolder(View itemView) {
					super(itemView);
				}
				
				abstract <E extends BaseParcelable> void bindData(E param);
				
			}
			
			/**
			 * Holds the views of one entry row, looked up once when the holder is created.
			 */
			static class DataViewHolder extends BaseViewHolder {
				private final EntryFieldView entryItemCode;
				private final EntryFieldView entrySales;
				private final EntryFieldView entryQuantity;
				private final EntryFieldView entryBeforeDiscount;
				private final EntryFieldView entryDiscount;
				private final EntryFieldView entryCost;
				private final EntryFieldView entryProfit;
				private final EntryFieldView entryTax;
				private final EntryFieldView entryService;
				
				DataViewHolder(View itemView) {
					super(itemView);
					
					entryItemCode       = itemView.findViewById(R.id.pos_item_sales_by_type_item_code);
					entrySales          = itemView.findViewById(R.id.pos_item_sales_by_type_sales);
					entryQuantity       = itemView.findViewById(R.id.pos_item_sales_by_type_quantity);
					entryBeforeDiscount = itemView.findViewById(R.id.pos_item_sales_by_type_before_discount);
					entryDiscount       = itemView.findViewById(R.id.pos_item_sales_by_type_discount);
					entryCost           = itemView.findViewById(R.id.pos_item_sales_by_type_cost);
					entryProfit         = itemView.findViewById(R.id.pos_item_sales_by_type_profit);
					entryTax            = itemView.findViewById(R.id.pos_item_sales_by_type_tax);
					entryService        = itemView.findViewById(R.id.pos_item_sales_by_type_service);
				}

				@Override
				<E extends BaseParcelable> void bindData(E param) {
					// The strings are already formatted, so binding only copies them into the
					// fields.
					Item item = (Item)param;
					
					entryItemCode.setValue(item.getItemCode());
					entrySales.setValue(item.getSales());
					entryQuantity.setValue(item.getQuantity());
					entryBeforeDiscount.setValue(item.getBeforeDiscount());
					entryDiscount.setValue(item.getDiscount());
					entryCost.setValue(item.getCost());
					entryProfit.setValue(item.getProfit());
					entryTax.setValue(item.getTax());
					entryService.setValue(item.getService());
				}
			}
			
			/**
			 * Holds the totals row's text views; unlike entries, the totals are kept as numbers
			 * and formatted only at bind time.
			 */
			static class SummaryViewHolder extends BaseViewHolder {
				private final TextView textTotalSales;
				private final TextView textTotalQuantity;
				private final TextView textTotalBeforeDiscount;
				private final TextView textTotalDiscount;
				private final TextView textTotalCost;
				private final TextView textTotalProfit;
				private final TextView textTotalTax;
				private final TextView textTotalService;
				
				public SummaryViewHolder(View itemView) {
					super(itemView);
					
					textTotalSales          = itemView.findViewById(R.id.pos_item_sales_by_type_sales_total);
					textTotalQuantity       = itemView.findViewById(R.id.pos_item_sales_by_type_quantity_total);
					textTotalBeforeDiscount = itemView.findViewById(R.id.pos_item_sales_by_type_before_discount_total);
					textTotalDiscount       = itemView.findViewById(R.id.pos_item_sales_by_type_discount_total);
					textTotalCost           = itemView.findViewById(R.id.pos_item_sales_by_type_cost_total);
					textTotalProfit         = itemView.findViewById(R.id.pos_item_sales_by_type_profit_total);
					textTotalTax            = itemView.findViewById(R.id.pos_item_sales_by_type_tax_total);
					textTotalService        = itemView.findViewById(R.id.pos_item_sales_by_type_service_total);
				}
				
				@Override
				<E extends BaseParcelable> void bindData(E param) {
					DataSummary dataSummary = (DataSummary) param;
					
					textTotalSales.setText(FormatHelper.formatCurrency(dataSummary.getTotalSales()));
					// The int quantity total is printed as plain digits, so 12 shows as "12".
					textTotalQuantity.setText(String.format("%s", dataSummary.getTotalQuantity()));
					textTotalBeforeDiscount.setText(FormatHelper.formatCurrency(dataSummary.getTotalBeforeDiscount()));
					textTotalDiscount.setText(FormatHelper.formatCurrency(dataSummary.getTotalDiscount()));
					textTotalCost.setText(FormatHelper.formatCurrency(dataSummary.getTotalCost()));
					textTotalProfit.setText(FormatHelper.formatCurrency(dataSummary.getTotalProfit()));
					textTotalTax.setText(FormatHelper.formatCurrency(dataSummary.getTotalTax()));
					textTotalService.setText(FormatHelper.formatCurrency(dataSummary.getTotalService()));
				}
			}
		}
			
		/**
		 * One report row, kept as display strings, plus the index used to sort it.
		 */
		private static class Item extends BaseParcelable {
			private final String itemCode;
			private final String sales;
			private final String quantity;
			private final String beforeDiscount;
			private final String discount;
			private final String cost;
			private final String profit;
			private final String tax;
			private final String service;

			public int getIndex() {
				return index;
			}

			/**
			 * Set from the row's arrival position in executeTask and read by INDEX_COMPARATOR.
			 */
			private final int index;

			public Item(int index, String itemCode, String sales, String quantity,
					String beforeDiscount, String discount, String cost, String profit, String tax, String service) {
				this.index = index;
				this.itemCode = itemCode;
				this.sales = sales;
				this.quantity = quantity;
				this.beforeDiscount = beforeDiscount;
				this.discount = discount;
				this.cost = cost;
				this.profit = profit;
				this.tax = tax;
				this.service = service;
			}
			
			/**
			 * Reads fields in exactly the order writeToParcel writes them, index first; changing
			 * one order means changing the other.
			 */
			public Item(Parcel parcel) {
				this.index = parcel.readInt();
				this.itemCode = parcel.readString();
				this.sales = parcel.readString();
				this.quantity = parcel.readString();
				this.beforeDiscount = parcel.readString();
				this.discount = parcel.readString();
				this.cost = parcel.readString();
				this.profit = parcel.readString();
				this.tax = parcel.readString();
				this.service = parcel.readString();
			}
			
			public String getItemCode() {
				return itemCode;
			}
			public String getSales() {
				return sales;
			}
			public String getQuantity() {
				return quantity;
			}
			public String getBeforeDiscount() {
				return beforeDiscount;
			}
			public String getDiscount() {
				return discount;
			}
			public String getCost() {
				return cost;
			}
			public String getProfit() {
				return profit;
			}
			public String getTax() {
				return tax;
			}
			public String getService() {
				return service;
			}
			
			@Override
			public int describeContents() {
				return 0;
			}

			@Override
			public void writeToParcel(Parcel dest, int flags) {
				dest.writeInt(this.index);
				dest.writeString(this.itemCode);
				dest.writeString(this.sales);
				dest.writeString(this.quantity);
				dest.writeString(this.beforeDiscount);
				dest.writeString(this.discount);
				dest.writeString(this.cost);
				dest.writeString(this.profit);
				dest.writeString(this.tax);
				dest.writeString(this.service);
			}
			
			/**
			 * Rebuilds Items through the parcel constructor, so it depends on the same field
			 * order.
			 */
			public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {

				@Override
				public Item createFromParcel(Parcel source) {
					return new Item(source);
				}

				@Override
				public Item[] newArray(int size) {
					return new Item[size];
				}
			};
		}

		/**
		 * Immutable column totals for the summary row, with money kept as floats and quantity as
		 * an int.
		 */
		public static class DataSummary extends BaseParcelable {
			private final float totalSales;
			private final int   totalQuantity;
			private final float totalBeforeDiscount;
			private final float totalDiscount;
			private final float totalCost;
			private final float totalProfit;
			private final float totalTax;
			private final float totalService;
			
			public DataSummary(float totalSales, int totalQuantity,
					float totalBeforeDiscount,
					float totalDiscount,
					float totalCost,
					float totalProfit,
					float totalTax,
					float totalService) {
				this.totalSales = totalSales;
				this.totalQuantity = totalQuantity;
				this.totalBeforeDiscount = totalBeforeDiscount;
				this.totalDiscount = totalDiscount;
				this.totalCost = totalCost;
				this.totalProfit = totalProfit;
				this.totalTax = totalTax;
				this.totalService = totalService;
			}
			
			/**
			 * All-zero totals, used by the adapter before any report has been parsed.
			 */
			public DataSummary() {
				this(0, 0, 0, 0, 0, 0, 0, 0);
			}
			
			/**
			 * Reads a float, then an int, then six floats, mirroring writeToParcel; swapping any
			 * two would shift every later value.
			 */
			DataSummary(Parcel parcel) {
				this.totalSales = parcel.readFloat();
				this.totalQuantity = parcel.readInt();
				this.totalBeforeDiscount = parcel.readFloat();
				this.totalDiscount = parcel.readFloat();
				this.totalCost = parcel.readFloat();
				this.totalProfit = parcel.readFloat();
				this.totalTax = parcel.readFloat();
				this.totalService = parcel.readFloat();
			}
			
			public float getTotalSales() {
				return totalSales;
			}
			public int getTotalQuantity() {
				return totalQuantity;
			}
			public float getTotalBeforeDiscount() {
				return totalBeforeDiscount;
			}
			public float getTotalDiscount() {
				return totalDiscount;
			}
			public float getTotalCost() {
				return totalCost;
			}
			public float getTotalProfit() {
				return totalProfit;
			}
			public float getTotalTax() {
				return totalTax;
			}
			public float getTotalService() {
				return totalService;
			}

			@Override
			public int describeContents() {
				return 0;
			}

			@Override
			public void writeToParcel(Parcel dest, int flags) {
				dest.writeFloat(this.totalSales);
				dest.writeInt(this.totalQuantity);
				dest.writeFloat(this.totalBeforeDiscount);
				dest.writeFloat(this.totalDiscount);
				dest.writeFloat(this.totalCost);
				dest.writeFloat(this.totalProfit);
				dest.writeFloat(this.totalTax);
				dest.writeFloat(this.totalService);
			}
			
			public final Parcelable.Creator<DataSummary> CREATOR = new Parcelable.Creator<DataSummary>() {

				@Override
				public DataSummary createFromParcel(Parcel source) {
					return new DataSummary(source);
				}

				@Override
				public DataSummary[] newArray(int size) {
					return new DataSummary[size];
				}
			};
		}
	}
}
