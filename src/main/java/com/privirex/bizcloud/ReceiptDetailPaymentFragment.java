/*
 * Shows the payment rows of a receipt in a sorted list, with paid, tendered and service totals
 * below it. onCreate picks the table action and asks the server for two lookup tables, and
 * onActionComplete fills the payment-name and employee-name maps from those replies. executeTask
 * decodes the table reply on a background thread, builds a ReceiptItem for each row with names
 * taken from the maps, sums three amounts, and posts the items and totals back to the UI thread.
 * Names resolve only if the lookup replies were handled before the table data is parsed, because
 * parsing reads the maps as they are at that moment.
 */
package com.privirex.bizcloud;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.privirex.bizcloud.helper.EntryFieldView;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.RecyclerDetailFragment;
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.privirex.bizcloud.helper.SortedListAdapter;
import com.privirex.bizcloud.parcelable.BaseParcelable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java9.util.Comparators;

/**
 * mRecyclerView, mProgressBar, mServerActionHelper and mTableServerAction used below are inherited
 * from RecyclerDetailFragment.
 */
public class ReceiptDetailPaymentFragment extends RecyclerDetailFragment
{

	/**
	 * Title of the fragment
	 */
	public static final String TITLE = "Payment Detail";
	
	/**
	 * {@link ReceiptItem} comparator that takes note of the indexes for correct sorting
	 */
	private static final Comparator<ReceiptItem> INDEX_COMPARATOR = Comparators.comparing(ReceiptItem::getIndex);
			
	/**
	 * Reference to the {@link ReceiptPaymentDetailAdapter} for easy retrieval
	 */
	private ReceiptPaymentDetailAdapter mAdapter;
	
	/** List of payment method */
	private final Map<String, String> paymentNameByCode = new HashMap<String, String>();
	
	/**
	 * Employee display names keyed by field 9 of each employee record, filled from the
	 * PICK_EMPLOYEE_SPINNER reply and read by executeTask for the INSERT_BY column.
	 */
	private final Map<String, String> employeeNameById = new HashMap<>();
	
	/**
	 * Enum to differentiate which column does which value
	 */
	private enum ReceiptPaymentColumn
	{
		/**
		 * Each constant holds a position in the array that FormatHelper.splitInputString makes
		 * from one row; only the numbers matter, not the order of constants. A row needs at least
		 * 34 fields because SERVICE reads index 33, and a shorter row throws
		 * ArrayIndexOutOfBoundsException, which the IOException catch in executeTask does not
		 * handle.
		 */
		TRANS_NUM(2), 
		PAYMENT_TYPE(6), 
		PAID_AMOUNT(8), 
		TENDERED_AMOUNT(27), 
		TRANS_DESC(26), 
		SERVICE(33), 
		INSERT_BY(18), 
		DATE(19);
		
		/** The column index */
		private final int column;
		
		private ReceiptPaymentColumn(final int column)
		{
			this.column = column;
		}
		
		/**
		 * Get the column index for this column
		 *
		 * @return The column
		 */
		int getColumn()
		{
			return column;
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Selects the table this fragment shows; the positions in ReceiptPaymentColumn are read
        // from rows of this reply.
        mTableServerAction = ServerActionHelper.ServerAction.RECEIPT_PAYMENT_MORE_INFO;
        // The adapter is created once per fragment instance, so its list outlives view recreation,
        // and onResume attaches it to whichever RecyclerView is current.
        mAdapter = new ReceiptPaymentDetailAdapter(INDEX_COMPARATOR);

        // The lookups are requested on every creation, since a recreated fragment starts with
        // empty maps.
        mServerActionHelper.getAction(ServerActionHelper.ServerAction.PAYMENT_TYPE);
        mServerActionHelper.getAction(ServerActionHelper.ServerAction.PICK_EMPLOYEE_SPINNER);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Attaching only when the adapter differs avoids resetting the RecyclerView and rebinding
        // every row on each resume.
        if (mRecyclerView.getAdapter() != mAdapter)
        {
            mRecyclerView.setAdapter(mAdapter);
        }
        // Added once; a RecyclerView with no layout manager lays out no rows.
        if (mRecyclerView.getLayoutManager() == null)
        {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        }
    }

    @Override
    protected int getLayout()
    {
        return R.layout.fragment_activity_receipt_detail_payment;
    }

    @Override
    protected void executeTask(final String data)
    {
        // Each call builds its own single-thread executor whose thread is a daemon, so it does not
        // keep the process alive. Two calls can therefore parse at the same time, and whichever
        // posts last sets the list and totals.
        final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
            final Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        });

        executor.execute(() -> {
            // Show the progress bar
            Activity activity = getActivity();
            // The fragment may already be detached when the task starts; with no activity there is
            // no UI thread to post to, so the task ends before parsing.
            if (activity == null)
            {
                return;
            }
            activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

            // index counts rows in input order and becomes ReceiptItem.index, which
            // INDEX_COMPARATOR sorts on, so the first row gets 0, the next 1, and the list keeps
            // the reply's order.
            final List<ReceiptItem> receiptItemList = new ArrayList<>();
            int index = 0;
            // These names are reset for each row, so a row whose code is not found shows "".
            String paymentName = "";
            String employeeName = "";
            float paidAmountTotal = 0.0f;
            float tenderedAmountTotal = 0.0f;
            float serviceTotal = 0.0f;

            try
            {
                // The reply is Base64 text of compressed bytes. An IOException from decompress
                // skips every row, but the empty list and zero totals below are still posted.
                final byte[] compressed = Base64.decode(data, Base64.DEFAULT);
                final String decompress = ServerActionHelper.decompress(compressed);
				System.out.println("receipt detail payment: " + decompress);

                if (!TextUtils.isEmpty(decompress))
                {
                    // splitLevel2InputString cuts the reply into rows, and splitInputString then
                    // cuts each row into fields.
                    final String[] receiptItemArray = FormatHelper.splitLevel2InputString(decompress);
                    for (final String s : receiptItemArray)
					{
                    	// Split the strings into a block of usable input for UI
                    	final String[] valueArray = FormatHelper.splitInputString(s);
						paymentName = "";
						employeeName = "";

						// The lookup runs only when the map holds at least one entry. With none,
						// every row shows an empty name.
						if(paymentNameByCode.size() > 0)
						{
							// The loop body does not use i, so each pass repeats the same
							// containsKey check and the first pass decides; the result equals one
							// map lookup, and a missing code leaves paymentName empty.
							String paymentCode = valueArray[ReceiptPaymentColumn.PAYMENT_TYPE.getColumn()];

							for(int i = 0; i < paymentNameByCode.size(); i++)
							{
								if(paymentNameByCode.containsKey(paymentCode))
								{
									paymentName = paymentNameByCode.get(paymentCode);
									break;
								}
							}
						}

						// Uses the same rule as the payment lookup: the map needs at least one
						// entry, otherwise the name stays empty.
						if(employeeNameById.size() > 0)
						{
							// INSERT_BY holds the id looked up in employeeNameById, resolved the
							// same way as the payment code.
							String employee = valueArray[ReceiptPaymentColumn.INSERT_BY.getColumn()];

							for(int i = 0; i < employeeNameById.size(); i++)
							{
								if(employeeNameById.containsKey(employee))
								{
									employeeName = employeeNameById.get(employee);
									break;
								}
							}
						}
                    	
                    	// Construct the receipt item
                        final ReceiptItem receiptPaymentItem = new ReceiptItem(index, 
                        		valueArray[ReceiptPaymentColumn.TRANS_NUM.getColumn()], 
                        		paymentName, 
                        		FormatHelper.formatCurrency(valueArray[ReceiptPaymentColumn.PAID_AMOUNT.getColumn()]), 
                        		FormatHelper.formatCurrency(valueArray[ReceiptPaymentColumn.TENDERED_AMOUNT.getColumn()]), 
                        		valueArray[ReceiptPaymentColumn.TRANS_DESC.getColumn()], 
                        		FormatHelper.formatCurrency(valueArray[ReceiptPaymentColumn.SERVICE.getColumn()]), 
                        		employeeName, 
                        		valueArray[ReceiptPaymentColumn.DATE.getColumn()]);

						// Add the incremented total to their grand total
						paidAmountTotal += Float.parseFloat(FormatHelper.formatCurrency(valueArray[ReceiptPaymentColumn.PAID_AMOUNT.getColumn()]).replace(",", ""));
						// Totals are summed as floats from the same formatted strings the row
						// displays, without their thousands separators. For example, 1,000.50 and
						// 4.25 give a paid total of 1,004.75.
						tenderedAmountTotal += Float.parseFloat(FormatHelper.formatCurrency(valueArray[ReceiptPaymentColumn.TENDERED_AMOUNT.getColumn()]).replace(",", ""));
						// All three totals cover exactly the rows added to the list, using the
						// same formatted values the rows display.
						serviceTotal += Float.parseFloat(FormatHelper.formatCurrency(valueArray[ReceiptPaymentColumn.SERVICE.getColumn()]).replace(",", ""));

                        // Add the item to the list
                        receiptItemList.add(receiptPaymentItem);
                        index = index + 1;
                    }
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            // The lambda posted to the UI thread can capture only effectively final variables, and
            // the running sums are reassigned in the loop, so they are copied here.
            final float finalPaidAmountTotal = paidAmountTotal;
            final float finalTenderedAmountTotal = tenderedAmountTotal;
            final float finalServiceTotal = serviceTotal;
            // Return back to ui thread
            activity = getActivity();
            if (activity == null)
            {
                return;
            }
            activity.runOnUiThread(() -> {
                // Because areItemsTheSame compares references, no new item matches an old one, so
                // replaceAll removes every old row and inserts every new one.
                mAdapter.replaceAll(receiptItemList);

                // Add totals to summary
                if(getActivity() != null)
				{
					EntryFieldView entryFieldView;
					// The total views are found on the activity, not in a row, so they must be in
					// the activity's current layout; a null result here would throw on setValue.
					entryFieldView = getActivity().findViewById(R.id.receipt_detail_payment_paid_amount_total);
					entryFieldView.setValue(FormatHelper.formatCurrency(finalPaidAmountTotal));

					entryFieldView = getActivity().findViewById(R.id.receipt_detail_payment_tendered_amount_total);
					entryFieldView.setValue(FormatHelper.formatCurrency(finalTenderedAmountTotal));

					entryFieldView = getActivity().findViewById(R.id.receipt_detail_payment_service_total);
					entryFieldView.setValue(FormatHelper.formatCurrency(finalServiceTotal));
				}

                mProgressBar.setVisibility(View.GONE);
            });
        });
        // shutdown lets the one queued task finish and then lets the thread end; this executor
        // takes no further tasks.
        executor.shutdown();
    }
	
	@Override
	public String getTitle()
	{
		return TITLE;
	}

	@Override
	public void onActionComplete(ServerActionHelper.ServerAction serverAction, String result, boolean isSuccess)
	{
		// The base handling runs first; the switch then fills the two lookup maps and ignores
		// every other action.
		super.onActionComplete(serverAction, result, isSuccess);

		switch(serverAction)
		{
			case PAYMENT_TYPE:
				// Clearing first makes each reply replace the whole map; an empty reply leaves it
				// empty, and later rows show no payment name.
				paymentNameByCode.clear();

				if(!TextUtils.isEmpty(result))
				{
					// data consists of only one line where all the info is joined together. First split by x number of delimiter
					String[] paymentTypeArray = result .split("\\(\\^\\|\\^\\)");

					for(final String values : paymentTypeArray)
					{
						// This will split the combined values into an array of strings
						final String[] valueArray = FormatHelper.splitInputString(values);
						// The code in field 0 maps to the name in field 1; a repeated code keeps
						// the last name, and a record with fewer than two fields throws
						// ArrayIndexOutOfBoundsException.
						paymentNameByCode.put(valueArray[0], valueArray[1]);
					}
				}
				break;
			case PICK_EMPLOYEE_SPINNER:
				// This map is not cleared first, so ids from earlier replies stay and a repeated
				// id takes the newer name.
				if(!TextUtils.isEmpty(result))
				{
					// data consists of only one line where all the info is joined together. First split by x number of delimiter
					String[] employeeArray = result .split("\\(\\^\\|\\^\\)");

					for(final String values : employeeArray)
					{
						// This will split the combined values into an array of strings
						final String[] valueArray = FormatHelper.splitInputString(values);
						// Each record needs at least ten fields, since the key is read from index
						// 9.
						employeeNameById.put(valueArray[9], valueArray[1]);
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Adapter class
	 */
	private static class ReceiptPaymentDetailAdapter extends SortedListAdapter<ReceiptPaymentDetailAdapter.ReceiptPaymentDetailViewHolder, ReceiptItem>
	{

		/**
		 * ViewHolder for the row
		 */
		static class ReceiptPaymentDetailViewHolder extends RecyclerView.ViewHolder
		{
			/** Reference to view objects */
			private final TextView textTransactionNumber;
			private final TextView textDate;
			private final EntryFieldView entryPaymentType;
			private final EntryFieldView entryPaidAmount;
			private final EntryFieldView entryTenderedAmount;
			private final EntryFieldView entryTransactionDescription;
			private final EntryFieldView entryService;
			private final EntryFieldView entryInsertBy;

			/**
			 * Views are looked up once per holder, so binding only sets values.
			 */
			ReceiptPaymentDetailViewHolder(View itemView)
			{
				super(itemView);

				// Grab references
				textTransactionNumber = itemView.findViewById(R.id.receipt_detail_payment_transaction_number);
				textDate = itemView.findViewById(R.id.receipt_detail_payment_date);
				entryPaymentType = itemView.findViewById(R.id.receipt_detail_payment_payment_type);
				entryPaidAmount = itemView.findViewById(R.id.receipt_detail_payment_paid_amount);
				entryTenderedAmount = itemView.findViewById(R.id.receipt_detail_payment_tendered_amount);
				entryTransactionDescription = itemView.findViewById(R.id.receipt_detail_payment_transaction_description);
				entryService = itemView.findViewById(R.id.receipt_detail_payment_service);
				entryInsertBy = itemView.findViewById(R.id.receipt_detail_payment_insert_by);
			}

			/**
			 * Method used to bind data to the row
			 * 
			 * @param receiptItem The receipt item
			 */
			private void bindData(final ReceiptItem receiptItem, int position)
			{
				// Every value is already a formatted string in ReceiptItem, so binding does no
				// parsing.
				textTransactionNumber.setText(receiptItem.getTransactionNumber());
				textDate.setText(receiptItem.getDate());
				entryPaymentType.setValue(receiptItem.getPaymentType());
				entryPaidAmount.setValue(receiptItem.getPaidAmount());
				entryTenderedAmount.setValue(receiptItem.getTenderedAmount());
				entryTransactionDescription.setValue(receiptItem.getTransactionDescription());
				entryService.setValue(receiptItem.getService());
				entryInsertBy.setValue(receiptItem.getInsertBy());
			}
		}

		/**
		 * Constructor to create the sorted list
		 * 
		 * @param comparator The comparator to base order off of
		 */
		public ReceiptPaymentDetailAdapter(Comparator<ReceiptItem> comparator)
		{
			super();

			// The sorted list's change callbacks are turned into RecyclerView notifications, so
			// rows update as items are inserted, removed or moved.
			this.mSortedList = new SortedList<>(ReceiptItem.class, new SortedList.Callback<ReceiptItem>() {
				@Override
				public int compare(ReceiptItem o1, ReceiptItem o2) {
					// Order comes entirely from the given comparator; with INDEX_COMPARATOR, rows
					// sort by their parse index.
					return comparator.compare(o1, o2);
				}

				@Override
				public void onChanged(int position, int count) {
					notifyItemRangeInserted(position, count);
				}

				@Override
				public boolean areContentsTheSame(ReceiptItem oldItem, ReceiptItem newItem) {
					return oldItem.equals(newItem);
				}

				@Override
				public boolean areItemsTheSame(ReceiptItem item1, ReceiptItem item2) {
					// Items count as the same only when they are one object, so rows with equal
					// values from different replies are treated as different items.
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
		public ReceiptPaymentDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// attachToRoot is false because RecyclerView attaches each row itself.
			final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_activity_receipt_detail_payment_entry, parent, false);
			return new ReceiptPaymentDetailViewHolder(view);
		}

		@Override
		public void onBindViewHolder(final ReceiptPaymentDetailViewHolder holder, final int position)
		{
			// position indexes the sorted list, so rows appear in comparator order rather than
			// insertion order.
			holder.bindData(this.mSortedList.get(position), position);
		}
	}

	/**
	 * Simple data class
	 */
	private static class ReceiptItem extends BaseParcelable
	{
		/**
		 * Android rebuilds a ReceiptItem from a Parcel through CREATOR, which calls the Parcel
		 * constructor.
		 */
		public static final Parcelable.Creator<ReceiptItem> CREATOR = new Parcelable.Creator<ReceiptItem>()
		{
			@Override
			public ReceiptItem createFromParcel(Parcel source)
			{
				return new ReceiptItem(source);
			}
			
			@Override
			public ReceiptItem[] newArray(int size)
			{
				return new ReceiptItem[size];
			}
		};

		/** The data columns */
		private final int index;
		private final String transactionNumber;
		private final String paymentType;
		private final String paidAmount;
		private final String tenderedAmount;
		private final String transactionDescription;
		private final String service;
		private final String insertBy;
		private final String date;

		ReceiptItem(
				int index, 
				String transactionNumber, 
				String paymentType, 
				String paidAmount,
				String tenderedAmount, 
				String transactionDescription, 
				String service, 
				String insertBy, 
				String date)
		{
			this.index = index;
			this.transactionNumber = transactionNumber;
			this.paymentType = paymentType;
			this.paidAmount = paidAmount;
			this.tenderedAmount = tenderedAmount;
			this.transactionDescription = transactionDescription;
			this.service = service;
			this.insertBy = insertBy;
			this.date = date;
		}
		
		/**
		 * Constructor from the parcel
		 * 
		 * @param parcel The parcel
		 */
		ReceiptItem(final Parcel parcel)
		{
			// Fields are read in the same order writeToParcel writes them; changing one order
			// without the other mixes up the values.
			this.index = parcel.readInt();
			this.transactionNumber = parcel.readString();
			this.paymentType = parcel.readString();
			this.paidAmount = parcel.readString();
			this.tenderedAmount = parcel.readString();
			this.transactionDescription = parcel.readString();
			this.service = parcel.readString();
			this.insertBy = parcel.readString();
			this.date = parcel.readString();
		}

		public int getIndex()
		{
			return index;
		}

		String getTransactionNumber()
		{
			return transactionNumber;
		}

		String getPaymentType()
		{
			return paymentType;
		}
		
		String getPaidAmount()
		{
			return paidAmount;
		}

		String getTenderedAmount()
		{
			return tenderedAmount;
		}

		String getTransactionDescription()
		{
			return transactionDescription;
		}

		String getService()
		{
			return service;
		}

		String getInsertBy()
		{
			return insertBy;
		}

		String getDate()
		{
			return date;
		}

		@Override
		public int describeContents()
		{
			// No file descriptors are held, so no content flags are reported.
			return 0;
		}

		@Override
		public void writeToParcel(final Parcel dest, final int flags)
		{
			// Write order must match the read order in the Parcel constructor.
			dest.writeInt(index);
			dest.writeString(transactionNumber);
			dest.writeString(paymentType);
			dest.writeString(paidAmount);
			dest.writeString(tenderedAmount);
			dest.writeString(transactionDescription);
			dest.writeString(service);
			dest.writeString(insertBy);
			dest.writeString(date);
		}
	}
}
