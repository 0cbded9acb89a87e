/*
 * Shows the line items of one sales report as a scrolling list. executeTask takes the server reply
 * string and parses it on a background thread. It splits the reply into records and each record
 * into fields, then builds one display-ready value object per record. The finished list is handed
 * to the adapter on the UI thread, where the progress bar is also shown and hidden. The adapter is
 * created in onCreate, but it is attached to the RecyclerView, along with a layout manager, in
 * onResume.
 */
package com.privirex.bizcloud.receivables;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.RecyclerDetailFragment;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Rows appear on screen in the same order as the records in the reply.
 */
public class SalesReportDetailDetailFragment extends RecyclerDetailFragment {
	private static final String TITLE = "Sales Report Details";
	/**
	 * Created once per fragment instance and kept across resumes; it holds whatever list the last
	 * parsed reply produced.
	 */
	private SalesReportDetailDetailAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Selects the server request whose reply this list is built from.
		mTableServerAction = ServerActionHelper.ServerAction.RECEIVABLES_SALES_REPORT_DETAIL_LIST;
		mAdapter = new SalesReportDetailDetailAdapter();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Comparing first skips setAdapter when this adapter is already attached, so a resume does
		// not reset the rows that are already shown.
		if (mRecyclerView.getAdapter() != mAdapter) {
			mRecyclerView.setAdapter(mAdapter);
		}
		// Set only once, so resuming keeps the existing manager and its scroll state.
		if (mRecyclerView.getLayoutManager() == null) {
			mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		}
	}

	@Override
	protected int getLayout() {
		return R.layout.fragment_receivable_sales_report_detail_detail;
	}

	@Override
	public String getTitle() {
		return TITLE;
	}

	@Override
	protected void executeTask(String data) {
		// Each call makes its own one-thread executor, and the daemon flag keeps a pending parse
		// from holding the runtime open.
		ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
			Thread thread = new Thread(runnable);
			thread.setDaemon(true);
			return thread;
		});

		executor.execute(() -> {
			// Views are touched only on the UI thread. Nothing is shown if the fragment has been
			// detached by the time this runs.
			FragmentActivity activity = getActivity();
			if (activity == null) {
				return;
			}
			activity.runOnUiThread(() ->
					mProgressBar.setVisibility(View.VISIBLE));

			// The list is filled off the UI thread and handed over whole in a single UI-thread
			// step, so the adapter never sees it half built.
			List<SalesReportDetailDetail> salesReportDetailDetailList = new ArrayList<>();
			// Fields are read by position through the column enum, with code, description,
			// quantity and subtotal in positions 0 to 3 of each record.
			String[] salesReportDetailDetailArray = FormatHelper.splitLevel2InputString(data);

			for (String s : salesReportDetailDetailArray) {
				String[] valueArray = FormatHelper.splitInputString(s);
				// Quantity and subtotal are stored already formatted as display strings; code and
				// description pass through as received.
				SalesReportDetailDetail salesReportDetailDetail = new SalesReportDetailDetail(
						valueArray[SalesReportDetailDetailColumn.ITEM_CODE.column],
						valueArray[SalesReportDetailDetailColumn.ITEM_DESCRIPTION.column],
						FormatHelper.formatQuantity(valueArray[SalesReportDetailDetailColumn.QUANTITY.column]),
						FormatHelper.formatCurrency(valueArray[SalesReportDetailDetailColumn.SUBTOTAL.column])
				);

				salesReportDetailDetailList.add(salesReportDetailDetail);
			}

			activity.runOnUiThread(() -> {
				// Replacing the list and calling notifyDataSetChanged in the same UI-thread run
				// keeps the item count the RecyclerView reads in step with the data.
				mAdapter.setSalesReportDetailDetails(salesReportDetailDetailList);
				mAdapter.notifyDataSetChanged();

				mProgressBar.setVisibility(View.GONE);
			});
		});
		// shutdown lets the one queued task run to the end and then lets the thread finish; the
		// executor accepts no further tasks.
		executor.shutdown();
	}

	static class SalesReportDetailDetailAdapter extends RecyclerView.Adapter<SalesReportDetailDetailAdapter.SalesReportDetailDetailViewHolder> {
		private List<SalesReportDetailDetail> salesReportDetailDetails;

		/**
		 * Keeps the caller's list reference as is, so the caller must follow it with
		 * notifyDataSetChanged, as executeTask does.
		 */
		void setSalesReportDetailDetails(List<SalesReportDetailDetail> salesReportDetailDetails) {
			this.salesReportDetailDetails = salesReportDetailDetails;
		}

		@NonNull
		@Override
		public SalesReportDetailDetailViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_receivable_sales_report_detail_detail_entry, viewGroup, false);
			return new SalesReportDetailDetailViewHolder(view);
		}

		@Override
		public void onBindViewHolder(@NonNull SalesReportDetailDetailViewHolder salesReportDetailDetailViewHolder, int i) {
			salesReportDetailDetailViewHolder.bindData(salesReportDetailDetails.get(i));
		}

		@Override
		public int getItemCount() {
			// Reports zero until the first reply has been parsed, while the list is still null.
			return salesReportDetailDetails == null ? 0 : salesReportDetailDetails.size();
		}

		static class SalesReportDetailDetailViewHolder extends RecyclerView.ViewHolder {
			private final TextView textItemCode;
			private final TextView textItemDescription;
			private final TextView textQuantity;
			private final TextView textSubtotal;

			/**
			 * The four views are looked up once per holder and reused each time the holder is
			 * recycled for another row.
			 */
			SalesReportDetailDetailViewHolder(@NonNull View itemView) {
				super(itemView);
				textItemCode = itemView.findViewById(R.id.sales_report_detail_detail_item_code);
				textItemDescription = itemView.findViewById(R.id.sales_report_detail_detail_item_description);
				textQuantity = itemView.findViewById(R.id.sales_report_detail_detail_quantity);
				textSubtotal = itemView.findViewById(R.id.sales_report_detail_detail_subtotal);
			}

			private void bindData(SalesReportDetailDetail salesReportDetailDetail) {
				textItemCode.setText(salesReportDetailDetail.getItemCode());
				textItemDescription.setText(salesReportDetailDetail.getItemDescription());
				textQuantity.setText(salesReportDetailDetail.getQuantity());
				textSubtotal.setText(salesReportDetailDetail.getSubtotal());
			}
		}
	}

	/**
	 * Maps each field to its zero-based position within one record of the reply.
	 */
	private enum SalesReportDetailDetailColumn {
		ITEM_CODE(0),
		ITEM_DESCRIPTION(1),
		QUANTITY(2),
		SUBTOTAL(3);

		final int column;

		SalesReportDetailDetailColumn(int column) {
			this.column = column;
		}
	}

	/**
	 * Immutable, display-ready values for one line item, with quantity and subtotal already
	 * formatted.
	 */
	private static class SalesReportDetailDetail {
		private final String itemCode;
		private final String itemDescription;
		private final String quantity;
		private final String subtotal;

		private SalesReportDetailDetail(String itemCode, String itemDescription, String quantity, String subtotal) {
			this.itemCode = itemCode;
			this.itemDescription = itemDescription;
			this.quantity = quantity;

			this.subtotal = subtotal;
		}

		String getItemCode() {
			return itemCode;
		}

		String getItemDescription() {
			return itemDescription;
		}

		String getQuantity() {
			return quantity;
		}

		String getSubtotal() {
			return subtotal;
		}
	}
}
