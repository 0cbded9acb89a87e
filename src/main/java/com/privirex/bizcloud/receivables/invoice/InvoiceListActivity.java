/*
 * Shows a paged list of receivable invoices, fetched by the invoice list server action. The
 * activity hosts one list fragment and passes it that server action. For each page, the fragment's
 * executeTask splits the raw result into rows and fields on a background thread. It picks sixteen
 * fields by fixed position, formats the three money fields and builds Invoice rows numbered from
 * the page offset. Those rows go to a SortedListAdapter ordered by that number, replacing the list
 * on the first page and appending on later ones, and each view holder writes one invoice into text
 * views and entry field views.
 */
package com.privirex.bizcloud.receivables.invoice;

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

public class InvoiceListActivity extends ListActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Assigned before super.onCreate so the action is already set while the base class runs;
		// the same value is also handed to the fragment below.
		mTableServerAction = ServerActionHelper.ServerAction.RECEIVABLES_INVOICE_LIST;
		super.onCreate(savedInstanceState);
		
		FragmentManager lFragmentManager = getSupportFragmentManager();
		
		// After recreation the fragment manager has already restored the fragment under this tag,
		// so that instance is reused and no second one is made.
		mRecyclerFragment = (RecyclerFragment)lFragmentManager
			.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
		
		if(mRecyclerFragment == null)
		{
			mRecyclerFragment = new InvoiceListActivity.InvoiceListFragment();
		}
		
		// Arguments are set on a new fragment and on a restored one alike, each time with the same
		// server action.
		Bundle lBundleArgument = new Bundle();
		lBundleArgument.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
		mRecyclerFragment.setArguments(lBundleArgument);
		
		// The fragment is added only on a fresh start, because on recreation the manager
		// re-attaches the restored fragment itself and adding it again would place a duplicate in
		// the container.
		if(savedInstanceState == null)
		{
			lFragmentManager
				.beginTransaction()
				.add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
				.commit();
		}
	}
	
	public static class InvoiceListFragment extends RecyclerFragment
	{
		/**
		 * Field positions within each split invoice row. They are not in display order, and the
		 * highest, 58, means every row needs at least 59 fields or the parse throws on the worker
		 * thread.
		 */
		private enum InvoiceColumn
		{
			INVOICE_NUMBER(21),
			DATE(17),
			CUSTOMER_NAME(1),
			CUSTOMER_ACCOUNT_NUMBER(7),
			ENTRY_NAME(45),
			ENTRY_BRANCH(5),
			SALES(2),
			PURCHASE_ORDER(28),
			REFERENCED_BY(58),
			CASE(10),
			REMARK(37),
			CURRENCY(4),
			TOTAL(34),
			PAID(33),
			BALANCE(6),
			STATUS(35);
			
			final int column;
			
			InvoiceColumn(int aColumn)
			{
				column = aColumn;
			}
		}
		
		/**
		 * Orders invoices by their running index, so they appear in parse order, with later pages
		 * after earlier ones.
		 */
		private static final Comparator<Invoice> INDEX_COMPARATOR = Comparators.comparing(Invoice::getIndex);
		private InvoiceListFragment.InvoiceAdapter mAdapter;
		
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// Built in onCreate, which runs before onResume, so the adapter exists when onResume
			// attaches it and keeps its rows across pause and resume.
			mAdapter = new InvoiceListFragment.InvoiceAdapter(INDEX_COMPARATOR);
		}
		
		@Override
		public void onResume()
		{
			// Runs on every resume; the adapter and a vertical linear layout manager are attached
			// only when they are missing or different, leaving an already set up list untouched.
			super.onResume();
			// Set adapter
			if(mRecyclerView.getAdapter() != mAdapter)
			{
				mRecyclerView.setAdapter(mAdapter);
			}
			if(mRecyclerView.getLayoutManager() == null)
			{
				mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
			}
		}
		
		@Override
		protected void executeTask(String result)
		{
			// Each call makes a fresh single-thread executor whose thread is a daemon, so parsing
			// never keeps the process alive on its own.
			final ExecutorService lExecutorService = Executors.newSingleThreadExecutor
			(
				r ->
				{
					Thread t = new Thread(r);
					t.setDaemon(true);
					return t;
				}
			);

			lExecutorService.execute
			(
				() ->
				{
					// View changes must run on the UI thread. Nothing is posted if the fragment
					// is no longer attached when this runs.
					FragmentActivity lActivity = getActivity();
					if(lActivity == null)
					{
						return;
					}
					lActivity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
					
					List<InvoiceListActivity.InvoiceListFragment.Invoice> lInvoices = new ArrayList<>();
					
					// The result is split first into rows, then each row into fields. With
					// getOffset returning 40 and two rows, the invoices get indices 40 and 41.
					String[] lResultLevel1Array = FormatHelper.splitLevel2InputString(result);
					// Counts on from the page offset, so each page's invoices follow the previous page.
					int lRowIndex = getOffset();
					
					for(String lResultLevel1String : lResultLevel1Array)
					{
						String[] lResultLevel2Array = FormatHelper.splitInputString(lResultLevel1String);
						
						// Entry name and branch are passed separately and joined by the
						// constructor. Total, paid and balance go through formatCurrency, while
						// the currency code stays raw so the holder can prefix it to each amount.
						InvoiceListActivity.InvoiceListFragment.Invoice lInvoice = new InvoiceListActivity.InvoiceListFragment.Invoice
						(
							lRowIndex,
							lResultLevel2Array[InvoiceColumn.INVOICE_NUMBER.column],
							lResultLevel2Array[InvoiceColumn.DATE.column],
							lResultLevel2Array[InvoiceColumn.CUSTOMER_NAME.column],
							lResultLevel2Array[InvoiceColumn.CUSTOMER_ACCOUNT_NUMBER.column],
							lResultLevel2Array[InvoiceColumn.ENTRY_NAME.column],
							lResultLevel2Array[InvoiceColumn.ENTRY_BRANCH.column],
							lResultLevel2Array[InvoiceColumn.SALES.column],
							lResultLevel2Array[InvoiceColumn.PURCHASE_ORDER.column],
							lResultLevel2Array[InvoiceColumn.REFERENCED_BY.column],
							lResultLevel2Array[InvoiceColumn.CASE.column],
							lResultLevel2Array[InvoiceColumn.REMARK.column],
							lResultLevel2Array[InvoiceColumn.CURRENCY.column],
							FormatHelper.formatCurrency(lResultLevel2Array[InvoiceColumn.TOTAL.column]),
							FormatHelper.formatCurrency(lResultLevel2Array[InvoiceColumn.PAID.column]),
							FormatHelper.formatCurrency(lResultLevel2Array[InvoiceColumn.BALANCE.column]),
							lResultLevel2Array[InvoiceColumn.STATUS.column]
						);
						lInvoices.add(lInvoice);
						lRowIndex++;
					}
					
					// The adapter is changed on the UI thread, as RecyclerView requires, only
					// after the whole page has been built off it.
					lActivity.runOnUiThread
					(
						() ->
						{
							// A pageCount of 0 marks the first page, so replaceAll discards
							// invoices from any earlier load. Later pages go through addAll and
							// sort into place after them by index.
							if(pageCount==0)
								mAdapter.replaceAll(lInvoices);
							else
								mAdapter.addAll(lInvoices);
							
							pageCount++;
							mProgressBar.setVisibility(View.GONE);
						}
					);
				}
			);
			// shutdown refuses new tasks but lets the queued parse finish, after which the thread
			// ends.
			lExecutorService.shutdown();
		}
		
		private static class InvoiceAdapter extends SortedListAdapter<InvoiceAdapter.InvoiceViewHolder, Invoice>
		{
			public InvoiceAdapter(final Comparator<Invoice> comparator)
			{
				super();
				// Each SortedList callback forwards to a RecyclerView notify call, and compare
				// delegates to the comparator given by the fragment.
				mSortedList = new SortedList<>
				(
					Invoice.class,
					new SortedList.Callback<Invoice>()
					{
						@Override
						public int compare(Invoice o1, Invoice o2)
						{
							return comparator.compare(o1, o2);
						}

						@Override
						public void onChanged(int position, int count)
						{
							notifyItemRangeInserted(position, count);
						}

						// Invoice does not override equals, so this compares identity, the same
						// check areItemsTheSame makes below.
						@Override
						public boolean areContentsTheSame(Invoice oldItem, Invoice newItem)
						{
							return oldItem.equals(newItem);
						}

						@Override
						public boolean areItemsTheSame(Invoice item1, Invoice item2)
						{
							return item1 == item2;
						}

						@Override
						public void onInserted(int position, int count)
						{
							notifyItemRangeInserted(position, count);
						}

						@Override
						public void onRemoved(int position, int count)
						{
							notifyItemRangeRemoved(position, count);
						}

						@Override
						public void onMoved(int fromPosition, int toPosition)
						{
							notifyItemMoved(fromPosition, toPosition);
						}
					}
				);
			}
	
			@Override
			public InvoiceAdapter.InvoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
			{
				// Inflate custom layout
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_receivable_inv_invoice_list_entry, parent, false);
				return new InvoiceAdapter.InvoiceViewHolder(view);
			}
	
			@Override
			public void onBindViewHolder(InvoiceAdapter.InvoiceViewHolder holder, int position)
			{
				// The position indexes the sorted list, so the invoice bound is the one at that
				// rank by index.
				holder.bindData(mSortedList.get(position), position);
			}
			
			/**
			 * Holds the views of one list entry. Number, date, customer and account are plain text
			 * views, while the remaining fields are EntryFieldView set through setValue.
			 */
			static class InvoiceViewHolder extends RecyclerView.ViewHolder
			{
				private final TextView textInvoiceNumber;
				private final TextView textDate;
				private final TextView textCustomer;
				private final TextView textCustomerAccountNumber;
				private final EntryFieldView entryEntry;
				private final EntryFieldView entrySales;
				private final EntryFieldView entryPurchaseOrder;
				private final EntryFieldView entryReferenceBy;
				private final EntryFieldView entryCase;
				private final EntryFieldView entryRemark;
				private final EntryFieldView entryTotal;
				private final EntryFieldView entryPaid;
				private final EntryFieldView entryBalance;
				private final EntryFieldView entryStatus;
				
				InvoiceViewHolder(View aView)
				{
					super(aView);
					
					textInvoiceNumber = aView.findViewById(R.id.receivable_invoice_list_invoice_number);
					textDate = aView.findViewById(R.id.receivable_invoice_list_date);
					textCustomer = aView.findViewById(R.id.receivable_invoice_list_customer);
					textCustomerAccountNumber = aView.findViewById(R.id.receivable_invoice_list_customer_account_number);
					entryEntry = aView.findViewById(R.id.receivable_invoice_list_entry);
					entrySales = aView.findViewById(R.id.receivable_invoice_list_sales);
					entryPurchaseOrder = aView.findViewById(R.id.receivable_invoice_list_purchase_order);
					entryReferenceBy = aView.findViewById(R.id.receivable_invoice_list_reference_by);
					entryCase = aView.findViewById(R.id.receivable_invoice_list_case);
					entryRemark = aView.findViewById(R.id.receivable_invoice_list_remark);
					entryTotal = aView.findViewById(R.id.receivable_invoice_list_total);
					entryPaid = aView.findViewById(R.id.receivable_invoice_list_paid);
					entryBalance = aView.findViewById(R.id.receivable_invoice_list_balance);
					entryStatus = aView.findViewById(R.id.receivable_invoice_list_status);
				}
				
				private void bindData(Invoice aInvoice, int aPosition)
				{
					textInvoiceNumber.setText(aInvoice.getInvoiceNumber());
					textDate.setText(aInvoice.getDate());
					textCustomer.setText(aInvoice.getCustomer());
					textCustomerAccountNumber.setText(aInvoice.getCustomerAccountNumber());
					entryEntry.setValue(aInvoice.getEntry());
					entrySales.setValue(aInvoice.getSales());
					entryPurchaseOrder.setValue(aInvoice.getPurchaseOrder());
					entryReferenceBy.setValue(aInvoice.getReferencedBy());
					entryCase.setValue(aInvoice.getCaseColumn());
					entryRemark.setValue(aInvoice.getRemark());
					// The currency code and formatted amount are joined with a space, so a
					// currency of USD and a total formatted as 150.00 show as USD 150.00; paid and
					// balance follow the same pattern.
					entryTotal.setValue(String.format("%s %s", aInvoice.getCurrency(), aInvoice.getTotal()));
					entryPaid.setValue(String.format("%s %s", aInvoice.getCurrency(), aInvoice.getPaid()));
					entryBalance.setValue(String.format("%s %s", aInvoice.getCurrency(), aInvoice.getBalance()));
					entryStatus.setValue(aInvoice.getStatus());
				}
			}
		}
		
		/**
		 * Immutable invoice row. Its index only drives ordering and is never displayed, while
		 * entry and status are stored already composed for display.
		 */
		private static class Invoice
		{
			private final int index;
			private final String invoiceNumber;
			private final String date;
			private final String customer;
			private final String customerAccountNumber;
			private final String entry;
			private final String sales;
			private final String purchaseOrder;
			private final String referencedBy;
			private final String caseColumn;
			private final String remark;
			private final String currency;
			private final String total;
			private final String paid;
			private final String balance;
			private final String status;
	
			Invoice
			(
				int aIndex,
				String aInvoiceNumber,
				String aDate,
				String aCustomerName,
				String aCustomerAccountNumber,
				String aEntryName,
				String aEntryBranch,
				String aSales,
				String aPurchaseOrder,
				String aReferencedBy,
				String aCase,
				String aRemark,
				String aCurrency,
				String aTotal,
				String aPaid,
				String aBalance,
				String aStatus
			)
			{
				index=aIndex;
				invoiceNumber=aInvoiceNumber;
				date=aDate;
				customer=aCustomerName;
				customerAccountNumber=aCustomerAccountNumber;
				// Name and branch are put on separate lines with the platform line separator, so
				// Main and North become Main, a line break, then North.
				entry=String.format("%s%n%s", aEntryName, aEntryBranch);
				sales=aSales;
				purchaseOrder=aPurchaseOrder;
				referencedBy=aReferencedBy;
				caseColumn=aCase;
				remark=aRemark;
				currency=aCurrency;
				total=aTotal;
				paid=aPaid;
				balance=aBalance;
				// The status is stored with its label, so a raw status of 3 is kept and shown as
				// Due : 3.
				status=String.format("Due : %s", aStatus);
			}
			
			public int getIndex()
			{
				return index;
			}
			
			String getInvoiceNumber()
			{
				return invoiceNumber;
			}
			
			String getDate()
			{
				return date;
			}
			
			String getCustomer()
			{
				return customer;
			}
			
			public String getCustomerAccountNumber() { return customerAccountNumber; }
			
			String getEntry()
			{
				return entry;
			}
			
			String getSales()
			{
				return sales;
			}
			
			String getPurchaseOrder()
			{
				return purchaseOrder;
			}
			
			String getReferencedBy()
			{
				return referencedBy;
			}
			
			String getCaseColumn()
			{
				return caseColumn;
			}
	
			String getRemark()
			{
				return remark;
			}
	
			String getCurrency()
			{
				return currency;
			}
	
			String getTotal()
			{
				return total;
			}
	
			String getPaid()
			{
				return paid;
			}
	
			String getBalance()
			{
				return balance;
			}
	
			String getStatus()
			{
				return status;
			}
		}
	}
}
