/*
 * Shows point-of-sale profit rows in a scrolling list. The activity sets the server action to
 * POS_PROFIT and hosts a PosProfitFragment, which it finds again by tag when the activity is
 * recreated. The fragment parses the server's delimited reply on a background thread into
 * ProfitItem rows and running totals. On the UI thread it then either replaces the list (pageCount
 * 0) or appends to it. Each row's index orders it in a SortedList-backed adapter, so pages stay in
 * load order. ProfitTaskResult and ProfitItem are Parcelable and write and read their fields in
 * one fixed order.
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

public class PosProfitActivity extends ListActivity {

	/*
	 * (non-Javadoc)
	 * @see
	 * com.privirex.bizcloud.helper.ListActivity#onCreate(android.os.Bundle)
	 */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	// Assigned before super.onCreate so the field already holds POS_PROFIT while the base
    	// class's onCreate runs, and before it is copied into the fragment arguments below.
    	mTableServerAction = ServerActionHelper.ServerAction.POS_PROFIT;
		
    	super.onCreate(savedInstanceState);

        // Logic to find or retain the data Fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        // On recreation the fragment manager has restored the fragment under this tag, so it is
        // reused instead of a second one being created.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");

        // If the Fragment is null, then this is the first creation cycle of this Activity,
        // so create a new Fragment
        if (mRecyclerFragment == null) {
        	mRecyclerFragment = new PosProfitFragment();
        }

        // Pass the server action to the Fragment
        Bundle bundle = new Bundle();
        // The same key and tag strings must match what RecyclerFragment reads and what
        // findFragmentByTag uses above, or the lookup and arguments would miss.
        bundle.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", this.mTableServerAction);
        mRecyclerFragment.setArguments(bundle);

        // Add the Fragment on the first creation cycle
        if (savedInstanceState == null) {
            // Only on a fresh start; after recreation the restored fragment is already attached to
            // R.id.container, and adding again would duplicate it.
            fragmentManager.beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                    .commit();
        }


    }
    
    /**
     * Loads and shows the profit rows; pageCount decides whether a reply replaces or extends the
     * list.
     */
    public static class PosProfitFragment extends RecyclerFragment {
		/**
		 * Orders rows by their parse-time index, which getProfitTaskResult makes continuous across
		 * pages.
		 */
		private static final Comparator<ProfitItem> INDEX_COMPARATOR
				= Comparators.comparing(ProfitItem::getIndex);
        private ProfitAdapter mAdapter;

        /*
         * (non-Javadoc)
         * @see com.privirex.bizcloud.helper.RecyclerFragment#onCreate(android.os.Bundle)
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

			mAdapter = new ProfitAdapter(INDEX_COMPARATOR);
        }

        /*
         * (non-Javadoc)
         * @see com.privirex.bizcloud.helper.RecyclerFragment#onResume()
         */
        @Override
        public void onResume() {
            super.onResume();

            //set adapter
            if (mRecyclerView.getAdapter() != mAdapter) {
                // The identity check avoids resetting the adapter on every resume, which would
                // make the RecyclerView rebind all rows.
                mRecyclerView.setAdapter(mAdapter);
            }

            //set LayoutManager
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        /*
         * (non-Javadoc)
         * @see com.privirex.bizcloud.helper.RecyclerFragment#executeTask(java.lang.String)
         */
		@Override
		protected void executeTask(String data) {
			// A fresh single-thread executor per call; its daemon thread does not keep the process
			// alive, and shutdown below lets the thread end once this one task is done.
			ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
				Thread thread = new Thread(r);
				thread.setDaemon(true);
				return thread;
			});
			
			executor.execute(() -> {
				//set progressbar visible
				FragmentActivity activity = getActivity();
				// The fragment may already be detached, in which case there is no activity to post
				// UI updates to.
				if (activity == null) {
					return;
				}
				activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
				
				ProfitTaskResult profitTaskResult;
				try {
					profitTaskResult = getProfitTaskResult(data);
				} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
					activity.runOnUiThread(() -> mProgressBar.setVisibility(View.GONE));
					return;
				}
				
                activity.runOnUiThread(() -> {
                	//set/add data
                	if (pageCount == 0) {
                		// First page: replaceAll swaps the sorted list's contents. Later pages are
                		// merged by index, so they sort after the rows already shown.
                		mAdapter.replaceAll(profitTaskResult.getProfitItems());
                	} else {
                		mAdapter.addAll(profitTaskResult.getProfitItems());
                	}

                    //set progressbar invisible
                    mProgressBar.setVisibility(View.GONE);
                });
                
			});
			// Submitted work still runs after shutdown; no further tasks are accepted.
			executor.shutdown();
		}

		/**
		 * Splits the reply into records and records into columns, parses five numeric columns,
		 * formats each as currency for display and adds the raw floats to the totals.
		 */
		private ProfitTaskResult getProfitTaskResult(String serverResultString) {
			List<ProfitItem> profitItems = new ArrayList<>();
			float sales = 0f;
			float cost = 0f;
			float service = 0f;
			float tax = 0f;
			float profit = 0f;
			// Position of the record among the loaded pages, starting at 0 on the first page. It
			// becomes the item's index and so sets the display order.
			int i = pageCount == 0 ? 0 : mAdapter.getItemCount();
			
			//Split level 2 string into individual string for each record
			String[] profitEntries = FormatHelper.splitLevel2InputString(serverResultString);
			// Example: with 10 rows shown and pageCount above 0, this page's first record gets
			// index 10, the next 11, and so on.
			for (String recordString : profitEntries) {
				//Split level 1 string into individual string for each data column of the record
				String[] entry = FormatHelper.splitInputString(recordString);

				//extract data from individual string
				float entrySales = Float.parseFloat(entry[ProfitItemColumn.SALES.getColumn()]);
				// Columns 3 and 5 are skipped; the column numbers come from ProfitItemColumn, not
				// from the order of these lines.
				float entryCost = Float.parseFloat(entry[ProfitItemColumn.COST.getColumn()]);
				float entryService = Float.parseFloat(entry[ProfitItemColumn.SERVICE_CHARGE.getColumn()]);
				float entryTax = Float.parseFloat(entry[ProfitItemColumn.TAX.getColumn()]);
				float entryProfit = Float.parseFloat(entry[ProfitItemColumn.PROFIT.getColumn()]);

                //create ProfitItem
                ProfitItem currentItem = new ProfitItem(i
						, entry[ProfitItemColumn.DAY.getColumn()]
						, FormatHelper.formatCurrency(entrySales)
						, FormatHelper.formatCurrency(entryCost)
                        , FormatHelper.formatCurrency(entryService)
                        , FormatHelper.formatCurrency(entryTax)
						, FormatHelper.formatCurrency(entryProfit));

                //add their values to respective totals
				sales += entrySales;
				// Totals are summed from the parsed floats, not the formatted strings, so currency
				// formatting does not affect them.
				cost += entryCost;
				service += entryService;
				tax += entryTax;
				profit += entryProfit;

                //add current item to list
                profitItems.add(currentItem);

                // Incremented only after a record parses successfully, though any failure discards
                // the whole list anyway.
                i++;
			}
			
			// The totals travel with the rows, but executeTask reads only the rows.
			return new ProfitTaskResult(profitItems, sales,cost,service,tax,profit);
		}

		/**
		 * Enum to denote the column numbers of a profit entry string
		 */
		private enum ProfitItemColumn {
			/**
			 * Positions within one split record; the columns are not consecutive, so
			 * SERVICE_CHARGE reads column 6 and TAX reads column 4.
			 */
			DAY(0),
			SALES(1),
			COST(2),
            SERVICE_CHARGE(6),
            TAX(4),
			PROFIT(7);
			
			private final int column;
			
			ProfitItemColumn(int pColumn) {
				this.column = pColumn;
			}
			
			int getColumn() {
				return this.column;
			}
		}

		/**
		 * A class to encapsulate the result of the task which gets the pos profit details to display.
		 */
		private static class ProfitTaskResult extends BaseParcelable {
			/**
			 * Rebuilds a result through the Parcel constructor, which must read in the order
			 * writeToParcel writes.
			 */
			public static Parcelable.Creator<ProfitTaskResult> CREATOR = new Parcelable.Creator<ProfitTaskResult>() {
				@Override
				public ProfitTaskResult createFromParcel(Parcel in) {
					return new ProfitTaskResult(in);
				}
				
				@Override
				public ProfitTaskResult[] newArray(int size) {
					return new ProfitTaskResult[size];
				}
			};
			
			private final List<ProfitItem> profitItems;
			private final float totalSales;
            private final float totalCost;
            private final float totalService;
            private final float totalTax;
			private final float totalProfit;
			
			ProfitTaskResult(List<ProfitItem> pProfitItems
                    , float pTotalSales
                    , float pTotalCost
                    , float pTotalService
                    , float pTotalTax
                    , float pTotalProfit) {
				this.profitItems = pProfitItems;
				this.totalSales = pTotalSales;
                this.totalCost = pTotalCost;
                this.totalService = pTotalService;
                this.totalTax = pTotalTax;
				this.totalProfit = pTotalProfit;
			}
			
			ProfitTaskResult(Parcel in) {
				// Read order must mirror writeToParcel: the typed list first, then sales, cost,
				// service, tax and profit.
				this.profitItems = in.createTypedArrayList(ProfitItem.CREATOR);
				this.totalSales = in.readFloat();
                this.totalCost = in.readFloat();
                this.totalService = in.readFloat();
                this.totalTax = in.readFloat();
				this.totalProfit = in.readFloat();
			}
			
			List<ProfitItem> getProfitItems() {
				return this.profitItems;
			}
			
			@Override
			public int describeContents() {
				return 0;
			}

			/*
			 * (non-Javadoc)
			 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
			 */
			@Override
			public void writeToParcel(Parcel dest, int flags) {
				// The list is written first, so the Parcel constructor must read it first with
				// ProfitItem.CREATOR.
				dest.writeTypedList(this.profitItems);
				dest.writeFloat(this.totalSales);
                dest.writeFloat(this.totalCost);
                dest.writeFloat(this.totalService);
                dest.writeFloat(this.totalTax);
				dest.writeFloat(this.totalProfit);
			}
		}
		
		/**
		 * Keeps rows in a SortedList and maps each SortedList change onto the matching
		 * RecyclerView notification.
		 */
		private static class ProfitAdapter extends SortedListAdapter<ProfitAdapter.ProfitViewHolder, ProfitItem> {

			public ProfitAdapter(Comparator<ProfitItem> pComparator) {
				super();
				
				// The callback ties the SortedList to this adapter, so every change to mSortedList
				// animates the list.
				mSortedList = new SortedList<>(ProfitItem.class, new SortedList.Callback<ProfitItem>() {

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
					public int compare(ProfitItem o1, ProfitItem o2) {
						// Delegates to the comparator passed in, which here orders by ProfitItem
						// index.
						return pComparator.compare(o1, o2);
					}

					@Override
					public void onChanged(int position, int count) {
						notifyItemRangeInserted(position, count);
					}

					@Override
					public boolean areContentsTheSame(ProfitItem oldItem, ProfitItem newItem) {
						return oldItem.equals(newItem);
					}

					@Override
					public boolean areItemsTheSame(ProfitItem item1, ProfitItem item2) {
						// Reference identity: rows parsed from a new reply are new objects, so
						// they never match rows already held.
						return item1 == item2;
					}
				});
			}
			
			@Override
			public ProfitViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	            // create a new view
	            View itemLayoutView = LayoutInflater.from(parent.getContext())
	                    .inflate(R.layout.activity_pos_profit_entry, parent, false);
	            return new ProfitViewHolder(itemLayoutView);
			}

			@Override
			public void onBindViewHolder(ProfitViewHolder holder, int position) {
				// Reads from the sorted list, so adapter positions follow index order, not arrival
				// order.
				holder.bindData(mSortedList.get(position));
			}
			
			/**
			 * Looks up the row's child views once, so binding only sets text and values.
			 */
			static class ProfitViewHolder extends RecyclerView.ViewHolder {
				private final TextView textDay;
				private final EntryFieldView entrySales;
				private final EntryFieldView entryCost;
				private final EntryFieldView entryServiceCharge;
				private final EntryFieldView entryTax;
				private final EntryFieldView entryProfit;

				/**
				 * Constructor
				 * 
				 * @param itemView
				 *            the itemView of this entry
				 */
				ProfitViewHolder(View itemView) {
					super(itemView);

					// Get an instance reference of the child layout elements of
					// the entry layout
					textDay = itemView.findViewById(R.id.pos_profit_day);
					entrySales = itemView.findViewById(R.id.pos_profit_sales);
                    entryCost = itemView.findViewById(R.id.pos_profit_cost);
                    entryServiceCharge = itemView.findViewById(R.id.pos_profit_service);
                    entryTax = itemView.findViewById(R.id.pos_profit_tax);
					entryProfit = itemView.findViewById(R.id.pos_profit_profit);
				}
				
				/**
				 * Bind the data of the entry to the views
				 * 
				 * @param pItemProfit the ProfitItem containing the data of this entry
				 */
				private void bindData(ProfitItem pItemProfit) {
					// Values are the currency strings built during parsing; nothing is formatted
					// here.
					textDay.setText(pItemProfit.getDay());
					entrySales.setValue(pItemProfit.getSales());
					entryCost.setValue(pItemProfit.getCost());
                    entryServiceCharge.setValue(pItemProfit.getServiceCharge());
                    entryTax.setValue(pItemProfit.getTax());
					entryProfit.setValue(pItemProfit.getProfit());
				}
			}
		}
		
		/**
		 * One display row: the index used for ordering plus the day and currency-formatted
		 * amounts.
		 */
		private static class ProfitItem extends BaseParcelable {
	        public static final Parcelable.Creator<ProfitItem> CREATOR = new Parcelable.Creator<ProfitItem>() {
	            @Override
	            public ProfitItem createFromParcel(Parcel in) {
	                return new ProfitItem(in);
	            }

	            @Override
	            public ProfitItem[] newArray(int size) {
	                return new ProfitItem[size];
	            }
	        };
			/**
			 * Set from the parse counter; the adapter sorts on it, so it must be unique and
			 * increasing across pages to keep load order.
			 */
			private final int index;
			private final String day;
			private final String sales;
			private final String cost;
            private final String serviceCharge;
            private final String tax;
			private final String profit;

			ProfitItem(int pIndex, String pDay, String pSales, String pCost, String pServiceCharge, String pTax, String pProfit) {
				this.index = pIndex;
				this.day = pDay;
				this.sales = pSales;
				this.cost = pCost;
                this.serviceCharge = pServiceCharge;
                this.tax = pTax;
				this.profit = pProfit;
			}

	        ProfitItem(Parcel in) {
	        	// Field order must match writeToParcel: index, day, sales, cost, service charge,
	        	// tax, profit.
	        	this.index = in.readInt();
	            this.day = in.readString();
	            this.sales = in.readString();
	            this.cost = in.readString();
                this.serviceCharge = in.readString();
                this.tax = in.readString();
	            this.profit = in.readString();
	        }

	        public int getIndex() {
	        	return this.index;
	        }

			String getDay() {
				return this.day;
			}

			String getSales() {
				return this.sales;
			}

			String getCost() {
				return cost;
			}

            String getServiceCharge() {
                return serviceCharge;
            }

            String getTax() {
                return tax;
            }

			String getProfit() {
				return this.profit;
			}

			@Override
	        public int describeContents() {
	            return 0;
	        }

	        @Override
	        public void writeToParcel(Parcel dest, int flags) {
	        	// Written in the same order the Parcel constructor reads back.
	        	dest.writeInt(this.index);
	        	dest.writeString(this.day);
                dest.writeString(this.sales);
                dest.writeString(this.cost);
                dest.writeString(this.serviceCharge);
                dest.writeString(this.tax);
                dest.writeString(this.profit);
	        }
		}
    }
}
