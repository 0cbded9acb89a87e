/*
 * Shows the POS service-by-detail report as a scrolling list. The activity hosts one
 * RecyclerFragment, whose executeTask receives the report text, parses it on a background thread
 * into display rows and running totals, and then hands the rows to a sorted adapter on the main
 * thread. Each row is a ServiceByDetailItem that holds already-formatted strings plus an index
 * giving its position across loaded pages. The adapter's SortedList orders rows only by that
 * index, so display order follows arrival order. When pageCount is 0 the list is replaced;
 * otherwise new rows are appended, with indexes continuing from the current item count.
 */
package com.privirex.bizcloud.pos.posreport;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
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

public class PosServiceByDetailActivity extends ListActivity {

	/***********************************************************************************************
	 * OnCreate Method
	 **********************************************************************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned first; the same value is then packed into the fragment's arguments bundle
		// below.
		mTableServerAction = ServerActionHelper.ServerAction.POS_SERVICE_BY_DETAIL;
		super.onCreate(savedInstanceState);
		FragmentManager fragmentManager = getSupportFragmentManager();
		// After a configuration change the fragment manager has already restored the fragment
		// under this tag, so that instance is reused; a new fragment is built only when none is
		// found.
		mRecyclerFragment = (RecyclerFragment) fragmentManager
				.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
		if (mRecyclerFragment == null) {
			mRecyclerFragment = new PosServiceByDetailFragment();
		}
		// The arguments are set on whichever instance is in use, whether it was found or just
		// created, so the fragment always carries the current server action.
		Bundle bundle = new Bundle();
		bundle.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION",
				mTableServerAction);
		mRecyclerFragment.setArguments(bundle);
		// The fragment is added only on a fresh start. When state is restored, the fragment
		// manager re-adds the fragment itself, and adding it here as well would put a second copy
		// in the container.
		if (savedInstanceState == null) {
			fragmentManager.beginTransaction()
					.add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
					.commit();
		}
	}

	/***********************************************************************************************
	 * Fragment
	 **********************************************************************************************/

	public static class PosServiceByDetailFragment extends RecyclerFragment {

		/*******************************************************************************************
		 * Constants
		 ******************************************************************************************/

		private static final Comparator<ServiceByDetailItem> INDEX_COMPARATOR =
				Comparators.comparing(ServiceByDetailItem::getIndex);

		/*******************************************************************************************
		 * Properties
		 ******************************************************************************************/

		private ServiceByDetailAdapter mAdapter;

		/*******************************************************************************************
		 * Lifecycle Methods
		 ******************************************************************************************/

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The adapter is built once per fragment instance, in onCreate rather than with the
			// view, so loaded rows stay in it while views are recreated; onResume attaches it to
			// the current RecyclerView.
			mAdapter = new ServiceByDetailAdapter(INDEX_COMPARATOR);
		}

		@Override
		public void onResume() {
			super.onResume();
			// The adapter is set only when a different one is attached, so an ordinary resume does
			// not reset the list. The layout manager is likewise created only once per
			// RecyclerView, which lays out no rows without one.
			if (mRecyclerView.getAdapter() != mAdapter) {
				mRecyclerView.setAdapter(mAdapter);
			}
			if (mRecyclerView.getLayoutManager() == null) {
				mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
			}
		}

		/*******************************************************************************************
		 * Methods
		 ******************************************************************************************/

		@Override
		protected void executeTask(String data) {
			// Each call builds its own single-thread executor whose worker is a daemon thread, so
			// a running parse never keeps the VM from exiting.
			ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
				Thread thread = new Thread(runnable);
				thread.setDaemon(true);
				return thread;
			});
			executor.execute(() -> {
				// Views may only be touched on the main thread, so progress changes are posted
				// there. The task stops if the fragment is no longer attached by then.
				FragmentActivity activity = getActivity();
				if (activity == null) {
					return;
				}
				activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
				ServiceByDetailTaskResult serviceByDetailTaskResult;
				try {
					// One bad row aborts the whole batch, so none of this batch's rows reach the
					// adapter, not even those parsed before the failure.
					serviceByDetailTaskResult = getServiceByDetailTaskResult(data);
				} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
					activity.runOnUiThread(() -> mProgressBar.setVisibility(View.GONE));
					return;
				}
				activity.runOnUiThread(() -> {
					// pageCount is read here on the main thread when the result is applied. A
					// value of 0 means a first page, so earlier rows are replaced; any other value
					// appends the batch after the existing rows.
					if (pageCount == 0) {
						mAdapter.replaceAll(serviceByDetailTaskResult.getServiceByDetailItems());
					} else {
						mAdapter.addAll(serviceByDetailTaskResult.getServiceByDetailItems());
					}
					mProgressBar.setVisibility(View.GONE);
				});
			});
			// shutdown lets the one submitted task run to its end and then lets the thread finish.
			// It does not wait, so executeTask returns at once.
			executor.shutdown();
		}

		/**
		 * Splits the report into rows and each row into fields, then parses the numeric fields and
		 * builds one item per row with currency-formatted strings, adding each number into a
		 * running total. For example, two rows with sales 10.5 and 4.5 and quantities 2 and 3 end
		 * with salesTotalFloat at 15.0 and quantityTotalInt at 5. If the split yields no rows, the
		 * list is empty and every total stays 0.
		 */
		private ServiceByDetailTaskResult getServiceByDetailTaskResult(String serviceByDetailString) {
			List<ServiceByDetailItem> serviceByDetailItemList = new ArrayList<>();
			float salesTotalFloat = 0;
			float costTotalFloat = 0;
			float serviceChargeTotalFloat = 0;
			float taxTotalFloat = 0;
			float profitTotalFloat = 0;
			int quantityTotalInt = 0;
			String[] serviceByDetailItemArray = FormatHelper.splitLevel2InputString(serviceByDetailString);
			// Index is the row's position among the loaded pages, and it is the only key the
			// adapter sorts by. It starts at 0 on the first page.
			int index = pageCount == 0 ? 0 : mAdapter.getItemCount();
			// With pageCount above 0 and 20 items already in the adapter, this batch's rows get
			// indexes 20, 21, 22 and so on, so they sort after every existing row.
			for (String s : serviceByDetailItemArray) {
				String[] valueArray = FormatHelper.splitInputString(s);
				// A row with fewer than ten fields throws ArrayIndexOutOfBoundsException, and a
				// non-numeric value throws NumberFormatException. Either one ends the background
				// task with the progress bar hidden and the list left as it was.
				float salesFloat = Float.parseFloat(valueArray[ServiceByDetailItemColumn.SALES.getColumn()]);
				// Quantity must be an integer: a field such as "2.0" throws NumberFormatException
				// here even though Float.parseFloat would accept it.
				int quantityInt = Integer.parseInt(valueArray[ServiceByDetailItemColumn.QUANTITY.getColumn()]);
				float costFloat = Float.parseFloat(valueArray[ServiceByDetailItemColumn.COST.getColumn()]);
				float serviceFloat = Float.parseFloat(valueArray[ServiceByDetailItemColumn.SERVICE.getColumn()]);
				float taxFloat = Float.parseFloat(valueArray[ServiceByDetailItemColumn.TAX.getColumn()]);
				float profitFloat = Float.parseFloat(valueArray[ServiceByDetailItemColumn.PROFIT.getColumn()]);
				// The item keeps quantity as the raw field text, while the money fields are passed
				// through formatCurrency before being stored.
				ServiceByDetailItem serviceByDetailItem = new ServiceByDetailItem(index,
						valueArray[ServiceByDetailItemColumn.ITEM_CODE.getColumn()],
						valueArray[ServiceByDetailItemColumn.SERVICE_BY.getColumn()],
						FormatHelper.formatCurrency(salesFloat),
						valueArray[ServiceByDetailItemColumn.QUANTITY.getColumn()],
						FormatHelper.formatCurrency(costFloat),
						FormatHelper.formatCurrency(serviceFloat),
						FormatHelper.formatCurrency(taxFloat),
						FormatHelper.formatCurrency(profitFloat));
				// The totals add the parsed numbers, not the formatted strings, so they do not
				// depend on how formatCurrency renders each value.
				salesTotalFloat += salesFloat;
				quantityTotalInt += quantityInt;
				costTotalFloat += costFloat;
				serviceChargeTotalFloat += serviceFloat;
				taxTotalFloat += taxFloat;
				profitTotalFloat += profitFloat;
				serviceByDetailItemList.add(serviceByDetailItem);
				++index;
			}
			// The totals cover only this batch, not earlier pages, and they travel with the rows
			// in the result; executeTask reads only the row list from it.
			return new ServiceByDetailTaskResult(serviceByDetailItemList, salesTotalFloat, quantityTotalInt,
					costTotalFloat, serviceChargeTotalFloat, taxTotalFloat, profitTotalFloat);
		}

		/*******************************************************************************************
		 * Adapter
		 ******************************************************************************************/

		private static class ServiceByDetailAdapter extends SortedListAdapter<ServiceByDetailAdapter.ServiceByDetailViewHolder, ServiceByDetailItem> {

			/*******************************************************************************************
			 * Constructor
			 ******************************************************************************************/

			public ServiceByDetailAdapter(Comparator<ServiceByDetailItem> comparator) {
				// The SortedList keeps rows ordered by the comparator passed in, which is
				// INDEX_COMPARATOR here, and this callback turns each insertion, removal and move
				// made on the list into the matching RecyclerView notification.
				this.mSortedList = new SortedList<>(ServiceByDetailItem.class, new SortedList.Callback<ServiceByDetailItem>() {
					@Override
					public int compare(ServiceByDetailItem o1, ServiceByDetailItem o2) {
						return comparator.compare(o1, o2);
					}

					@Override
					public void onChanged(int position, int count) {
						notifyItemRangeInserted(position, count);
					}

					@Override
					public boolean areContentsTheSame(ServiceByDetailItem oldItem, ServiceByDetailItem newItem) {
						return oldItem.equals(newItem);
					}

					// Items count as the same only when they are the same object, so a fresh parse
					// of identical data yields all-new items rather than matches with the rows
					// already shown.
					@Override
					public boolean areItemsTheSame(ServiceByDetailItem item1, ServiceByDetailItem item2) {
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

			/*******************************************************************************************
			 * Methods
			 ******************************************************************************************/

			@Override
			public ServiceByDetailViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
				// attachToRoot is false because RecyclerView adds the row view to itself; the
				// parent is still passed so that the layout's parameters resolve against it.
				View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_pos_service_by_detail_entry, viewGroup, false);
				return new ServiceByDetailViewHolder(view);
			}

			@Override
			public void onBindViewHolder(ServiceByDetailViewHolder serviceByDetailViewHolder, int i) {
				// Position i indexes the sorted list, so on-screen row i is the item with the i-th
				// smallest index.
				serviceByDetailViewHolder.bindData(this.mSortedList.get(i));
			}

			/*******************************************************************************************
			 * Inner Classes
			 ******************************************************************************************/

			static class ServiceByDetailViewHolder extends RecyclerView.ViewHolder {

				private final TextView textItemCode;
				private final TextView textServiceBy;
				private final EntryFieldView entrySales;
				private final EntryFieldView entryQuantity;
				private final EntryFieldView entryCost;
				private final EntryFieldView entryService;
				private final EntryFieldView entryTax;
				private final EntryFieldView entryProfit;

				/**
				 * The views are looked up once per holder here, so binding a recycled holder only
				 * sets values.
				 */
				ServiceByDetailViewHolder(View itemView) {
					super(itemView);
					textItemCode = itemView.findViewById(R.id.pos_service_by_detail_item_code);
					textServiceBy = itemView.findViewById(R.id.pos_service_by_detail_service_by);
					entrySales = itemView.findViewById(R.id.pos_service_by_detail_sales);
					entryQuantity = itemView.findViewById(R.id.pos_service_by_detail_quantity);
					entryCost = itemView.findViewById(R.id.pos_service_by_detail_cost);
					entryService = itemView.findViewById(R.id.pos_service_by_detail_service);
					entryTax = itemView.findViewById(R.id.pos_service_by_detail_tax);
					entryProfit = itemView.findViewById(R.id.pos_service_by_detail_profit);
				}

				private void bindData(ServiceByDetailItem serviceByDetailItem) {
					// Every value is already a string, formatted during parsing, so binding does
					// no number handling and runs no parsing on the main thread.
					textItemCode.setText(serviceByDetailItem.getItemCode());
					textServiceBy.setText(serviceByDetailItem.getServiceBy());
					entrySales.setValue(serviceByDetailItem.getSales());
					entryQuantity.setValue(serviceByDetailItem.getQuantity());
					entryCost.setValue(serviceByDetailItem.getCost());
					entryService.setValue(serviceByDetailItem.getService());
					entryTax.setValue(serviceByDetailItem.getTax());
					entryProfit.setValue(serviceByDetailItem.getProfit());
				}
			}
		}

		/*******************************************************************************************
		 * Inner Classes
		 ******************************************************************************************/

		private enum ServiceByDetailItemColumn {

			/*******************************************************************************************
			 * Constants
			 ******************************************************************************************/

			ITEM_CODE(0),
			SERVICE_BY(1),
			SALES(2),
			QUANTITY(3),
			COST(4),
			/**
			 * Positions 5 and 7 of a row are never read; SERVICE comes from position 8, which lies
			 * after TAX at 6.
			 */
			SERVICE(8),
			TAX(6),
			PROFIT(9);

			/*******************************************************************************************
			 * Properties
			 ******************************************************************************************/

			private final int column;

			/*******************************************************************************************
			 * Constructor
			 ******************************************************************************************/

			ServiceByDetailItemColumn(int column) {
				this.column = column;
			}

			/*******************************************************************************************
			 * Getters & Setters
			 ******************************************************************************************/

			int getColumn() {
				return column;
			}
		}

		/**
		 * One display row made of an ordering index plus display strings; all fields are final, so
		 * an item never changes after it is built.
		 */
		private static class ServiceByDetailItem extends BaseParcelable {

			/*******************************************************************************************
			 * Creator
			 ******************************************************************************************/

			public static final Parcelable.Creator<ServiceByDetailItem> CREATOR = new Parcelable.Creator<ServiceByDetailItem>() {
				@Override
				public ServiceByDetailItem createFromParcel(Parcel source) {
					return new ServiceByDetailItem(source);
				}

				@Override
				public ServiceByDetailItem[] newArray(int size) {
					return new ServiceByDetailItem[size];
				}
			};

			/*******************************************************************************************
			 * Constructor
			 ******************************************************************************************/

			ServiceByDetailItem(int index, String itemCode, String serviceBy, String sales, String quantity, String cost, String service, String tax, String profit) {
				this.index = index;
				this.itemCode = itemCode;
				this.serviceBy = serviceBy;
				this.sales = sales;
				this.quantity = quantity;
				this.cost = cost;
				this.service = service;
				this.tax = tax;
				this.profit = profit;
			}

			/**
			 * Fields are read in exactly the order writeToParcel writes them. Changing one order
			 * without the other shifts every later field into the wrong property.
			 */
			ServiceByDetailItem(Parcel parcel) {
				index = parcel.readInt();
				itemCode = parcel.readString();
				serviceBy = parcel.readString();
				sales = parcel.readString();
				quantity = parcel.readString();
				cost = parcel.readString();
				service = parcel.readString();
				tax = parcel.readString();
				profit = parcel.readString();
			}

			/*******************************************************************************************
			 * Properties
			 ******************************************************************************************/

			private final int index;
			private final String itemCode;
			private final String serviceBy;
			private final String sales;
			private final String quantity;
			private final String cost;
			private final String service;
			private final String tax;
			private final String profit;

			/*******************************************************************************************
			 * Getters & Setters
			 ******************************************************************************************/

			public int getIndex() {
				return index;
			}

			String getItemCode() {
				return itemCode;
			}

			String getServiceBy() {
				return serviceBy;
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

			/*******************************************************************************************
			 * Methods
			 ******************************************************************************************/

			@Override
			public int describeContents() {
				return 0;
			}

			@Override
			public void writeToParcel(Parcel dest, int flags) {
				// The index goes first as an int and the eight strings follow; the Parcel
				// constructor depends on this exact order.
				dest.writeInt(index);
				dest.writeString(itemCode);
				dest.writeString(serviceBy);
				dest.writeString(sales);
				dest.writeString(quantity);
				dest.writeString(cost);
				dest.writeString(service);
				dest.writeString(tax);
				dest.writeString(profit);
			}
		}

		/**
		 * The result of one parse: the rows of that batch together with totals over those rows
		 * only.
		 */
		private static class ServiceByDetailTaskResult extends BaseParcelable {

			/*******************************************************************************************
			 * Creator
			 ******************************************************************************************/

			public static Parcelable.Creator<ServiceByDetailTaskResult> CREATOR = new Parcelable.Creator<ServiceByDetailTaskResult>() {
				@Override
				public ServiceByDetailTaskResult createFromParcel(Parcel source) {
					return new ServiceByDetailTaskResult(source);
				}

				@Override
				public ServiceByDetailTaskResult[] newArray(int size) {
					return new ServiceByDetailTaskResult[size];
				}
			};

			/*******************************************************************************************
			 * Constructor
			 ******************************************************************************************/

			ServiceByDetailTaskResult(List<ServiceByDetailItem> serviceByDetailItems, float totalSales, int totalQuantity, float totalCost, float totalService, float totalTax, float totalProfit) {
				this.serviceByDetailItems = serviceByDetailItems;
				this.totalSales = totalSales;
				this.totalQuantity = totalQuantity;
				this.totalCost = totalCost;
				this.totalService = totalService;
				this.totalTax = totalTax;
				this.totalProfit = totalProfit;
			}

			ServiceByDetailTaskResult(Parcel parcel) {
				// The typed list written by writeTypedList is rebuilt through
				// ServiceByDetailItem.CREATOR, and the totals are then read back in the order they
				// were written.
				serviceByDetailItems = parcel.createTypedArrayList(ServiceByDetailItem.CREATOR);
				totalSales = parcel.readFloat();
				totalQuantity = parcel.readInt();
				totalCost = parcel.readFloat();
				totalService = parcel.readFloat();
				totalTax = parcel.readFloat();
				totalProfit = parcel.readFloat();
			}

			/*******************************************************************************************
			 * Properties
			 ******************************************************************************************/

			private final List<ServiceByDetailItem> serviceByDetailItems;
			private final float totalSales;
			private final int totalQuantity;
			private final float totalCost;
			private final float totalService;
			private final float totalTax;
			private final float totalProfit;

			/*******************************************************************************************
			 * Getters & Setters
			 ******************************************************************************************/

			List<ServiceByDetailItem> getServiceByDetailItems() {
				return serviceByDetailItems;
			}

			/*******************************************************************************************
			 * Methods
			 ******************************************************************************************/

			@Override
			public int describeContents() {
				return 0;
			}

			@Override
			public void writeToParcel(Parcel dest, int flags) {
				// The list comes first and then the totals in constructor order, float, int,
				// float, float, float, float; the Parcel constructor reads them back in that same
				// sequence.
				dest.writeTypedList(serviceByDetailItems);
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
