/*
 * Loads a leave report from the server and shows it as a table, with the first parsed row as a
 * fixed header and the remaining rows in a RecyclerView ordered by their numeric index. The
 * activity sets the server action, then finds or creates the fragment and passes it that action as
 * an argument. The fragment's executeTask parses the result string on a background daemon thread
 * into EleaveReport values. It binds the first one to the header view and hands the rest to a
 * SortedList-backed adapter on the UI thread. The view holder hides any leave cell, together with
 * its separator line, whose text is empty.
 */
package com.privirex.bizcloud.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.privirex.bizcloud.R;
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

public class EleaveEarnReportActivity extends ListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so any use of the action during the base class's
		// onCreate already sees this report's value.
		mTableServerAction = ServerActionHelper.ServerAction.REPORT_ELEAVE_EARN_REPORT;
		super.onCreate(savedInstanceState);

		FragmentManager fragmentManager = getSupportFragmentManager();
		// After a configuration change the fragment manager restores the fragment under this tag,
		// so the lookup reuses that instance instead of building a second one.
		mRecyclerFragment = (RecyclerFragment)fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");

		// If the list fragment is null create it
		if (mRecyclerFragment == null) {
			mRecyclerFragment = new EleaveEarnReportFragment();
		}

		// Arguments are set on every onCreate, for a new fragment and for a restored one, under
		// the key the fragment reads the server action from.
		Bundle bundle = new Bundle();
		bundle.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
		mRecyclerFragment.setArguments(bundle);

		// ... commit it to the container
		if (savedInstanceState == null) {
			// Only added on a fresh start; on recreation the restored fragment is already in the
			// container, and adding it again would stack a second copy.
			fragmentManager.beginTransaction()
					.add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
					.commit();
		}
	}

	public static class EleaveEarnReportFragment extends RecyclerFragment {
		/**
		 * Orders rows by the integer index column in ascending order; the SortedList uses it to
		 * place every row, so row 3 always shows above row 10.
		 */
		private static final Comparator<EleaveReport> INDEX_COMPARATOR =
				Comparators.comparing(EleaveReport::getIndex);

		/**
		 * Created in onCreate and held for the fragment's lifetime, so it survives each view
		 * rebuilt by onCreateView and is re-attached in onResume.
		 */
		private EleaveReportAdapter mAdapter;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mAdapter = new EleaveReportAdapter(INDEX_COMPARATOR);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The layout must hold the progress bar, the android list id and the header view that
			// executeTask binds; these two fields are shared with the base fragment.
			View rootView = inflater.inflate(R.layout.activity_eleave_earn_report, container, false);
			mProgressBar = rootView.findViewById(R.id.progress_bar);
			mRecyclerView = rootView.findViewById(android.R.id.list);
			return rootView;
		}

		@Override
		public void onResume() {
			super.onResume();
			// The adapter and a layout manager are attached when missing, after
			// onCreateView has found mRecyclerView.
			if (mRecyclerView.getAdapter() != mAdapter) {
				mRecyclerView.setAdapter(mAdapter);
			}
			// Without a layout manager the RecyclerView lays out no rows, so one is supplied the
			// first time a view is resumed.
			if (mRecyclerView.getLayoutManager() == null) {
				mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
			}
		}

		@Override
		protected void executeTask(String result) {
			// A new single-thread executor per call; its daemon thread does not keep the process
			// alive, and the shutdown at the end still lets the submitted task finish.
			ExecutorService executor =
					Executors.newSingleThreadExecutor((Runnable runnable) -> {
						final Thread t = new Thread(runnable);
						t.setDaemon(true);
						return t;
					});

			executor.execute(() -> {
				// The fragment may be detached by the time the task runs; then nothing is parsed
				// or shown.
				FragmentActivity activity = getActivity();
				if (activity == null) {
					return;
				}
				// Views may only be touched on the UI thread, so each view change from this worker
				// is posted with runOnUiThread.
				activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

				List<EleaveReport> eleaveReports = new ArrayList<>();

				// The first row is the header, the rest are report entries
				boolean isFirst = true;
				// The result is split into rows with the level-2 split and each row into columns
				// with splitInputString, using the separators FormatHelper defines.
				final String[] reportArray = FormatHelper.splitLevel2InputString(result);

				for (final String reportString : reportArray) {
					final String[] attributeArray = FormatHelper.splitInputString(reportString);

					for (String attribute : attributeArray) {
						System.out.println(attribute);
					}

					// Column positions come from EleaveReportColumn ordinals, INDEX 0, USERNAME 1,
					// LEAVE_1 2 up to LEAVE_23 24. So every row, the header included, needs at
					// least 25 columns and a first column that parses as an int; otherwise this
					// throws ArrayIndexOutOfBoundsException or NumberFormatException on the worker
					// thread.
					final EleaveReport eleaveReport =
							new EleaveReport(
									Integer.parseInt(attributeArray[EleaveReportColumn.INDEX.ordinal()]),
									attributeArray[EleaveReportColumn.USERNAME.ordinal()],
									attributeArray[EleaveReportColumn.LEAVE_1.ordinal()],
									attributeArray[EleaveReportColumn.LEAVE_2.ordinal()],
									attributeArray[EleaveReportColumn.LEAVE_3.ordinal()],
									attributeArray[EleaveReportColumn.LEAVE_4.ordinal()],
									attributeArray[EleaveReportColumn.LEAVE_5.ordinal()],
									attributeArray[EleaveReportColumn.LEAVE_6.ordinal()],
									attributeArray[EleaveReportColumn.LEAVE_7.ordinal()],
									attributeArray[EleaveReportColumn.LEAVE_8.ordinal()],
									attributeArray[EleaveReportColumn.LEAVE_9.ordinal()],
									attributeArray[EleaveReportColumn.LEAVE_10.ordinal()],
									attributeArray[EleaveReportColumn.LEAVE_11.ordinal()],
									attributeArray[EleaveReportColumn.LEAVE_12.ordinal()],
									attributeArray[EleaveReportColumn.LEAVE_13.ordinal()],
									attributeArray[EleaveReportColumn.LEAVE_14.ordinal()],
									attributeArray[EleaveReportColumn.LEAVE_15.ordinal()],
									attributeArray[EleaveReportColumn.LEAVE_16.ordinal()],
									attributeArray[EleaveReportColumn.LEAVE_17.ordinal()],
									attributeArray[EleaveReportColumn.LEAVE_18.ordinal()],
									attributeArray[EleaveReportColumn.LEAVE_19.ordinal()],
									attributeArray[EleaveReportColumn.LEAVE_20.ordinal()],
									attributeArray[EleaveReportColumn.LEAVE_21.ordinal()],
									attributeArray[EleaveReportColumn.LEAVE_22.ordinal()],
									attributeArray[EleaveReportColumn.LEAVE_23.ordinal()]);

					// The first row never enters the list; a view holder is wrapped around the
					// header view already in the fragment layout just to reuse bindData. getView
					// is null if the view was destroyed before the post ran.
					if (isFirst) {
						activity.runOnUiThread(() -> {
							View view = getView();
							if (view != null)
								new EleaveReportAdapter.EleaveReportViewHolder(view.findViewById(R.id.eleave_earn_report_header), true).bindData(eleaveReport);
						});
						isFirst = false;
					} else {
						eleaveReports.add(eleaveReport);
					}
				}

				// All data rows are handed over in one call after parsing ends, and the progress
				// bar is hidden in the same UI-thread step.
				activity.runOnUiThread(() -> {
					mAdapter.replaceAll(eleaveReports);
					mProgressBar.setVisibility(View.GONE);
				});
			});
			executor.shutdown();
		}

		/**
		 * Keeps report rows in a SortedList and binds them to holders inflated from the entry
		 * layout.
		 */
		private static class EleaveReportAdapter extends SortedListAdapter<EleaveReportAdapter.EleaveReportViewHolder, EleaveReport> {
			public EleaveReportAdapter(Comparator<EleaveReport> eleaveReportComparator) {
				super();
				// The SortedList keeps items in comparator order and reports every change through
				// this callback, which forwards it to the RecyclerView as item notifications.
				mSortedList = new SortedList<>(EleaveReport.class, new SortedList.Callback<EleaveReport>() {
					@Override
					public int compare(EleaveReport eleaveReport, EleaveReport t1) {
						return eleaveReportComparator.compare(eleaveReport, t1);
					}

					@Override
					public void onChanged(int position, int count) {
						notifyItemRangeInserted(position, count);
					}

					@Override
					public boolean areContentsTheSame(EleaveReport oldEleaveReport, EleaveReport newEleaveReport) {
						// return whether the items' visual representations are the same or not.
						return oldEleaveReport.equals(newEleaveReport);
					}

					@Override
					public boolean areItemsTheSame(EleaveReport item1, EleaveReport item2) {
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
			public EleaveReportAdapter.EleaveReportViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
				// Each list row is inflated from the entry layout, which carries the same view ids
				// as the header so one holder class serves both.
				View view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.activity_eleave_earn_report_entry, parent, false);

				return new EleaveReportViewHolder(view);
			}

			@Override
			public void onBindViewHolder(@NonNull EleaveReportAdapter.EleaveReportViewHolder eleaveReportViewHolder, int position) {
				// Positions index into the sorted order, so the row shown at position 0 is the one
				// with the lowest index.
				final EleaveReport eleaveReport = mSortedList.get(position);
				eleaveReportViewHolder.bindData(eleaveReport);
			}

			/**
			 * Holds the index, the username and 23 pairs of separator line and leave cell, used
			 * both for list rows and for the header.
			 */
			static class EleaveReportViewHolder extends RecyclerView.ViewHolder {
				private final TextView textIndex;
				private final TextView textUsername;
				/**
				 * Each separator is shown or hidden together with the leave cell that follows it.
				 */
				private final View line1;
				private final TextView textLeave1;
				private final View line2;
				private final TextView textLeave2;
				private final View line3;
				private final TextView textLeave3;
				private final View line4;
				private final TextView textLeave4;
				private final View line5;
				private final TextView textLeave5;
				private final View line6;
				private final TextView textLeave6;
				private final View line7;
				private final TextView textLeave7;
				private final View line8;
				private final TextView textLeave8;
				private final View line9;
				private final TextView textLeave9;
				private final View line10;
				private final TextView textLeave10;
				private final View line11;
				private final TextView textLeave11;
				private final View line12;
				private final TextView textLeave12;
				private final View line13;
				private final TextView textLeave13;
				private final View line14;
				private final TextView textLeave14;
				private final View line15;
				private final TextView textLeave15;
				private final View line16;
				private final TextView textLeave16;
				private final View line17;
				private final TextView textLeave17;
				private final View line18;
				private final TextView textLeave18;
				private final View line19;
				private final TextView textLeave19;
				private final View line20;
				private final TextView textLeave20;
				private final View line21;
				private final TextView textLeave21;
				private final View line22;
				private final TextView textLeave22;
				private final View line23;
				private final TextView textLeave23;

				/**
				 * All 25 lookups need matching ids in the inflated layout; findViewById returns
				 * null for a missing id, and bindData would then throw.
				 */
				public EleaveReportViewHolder(@NonNull View itemView, boolean isHeader) {
					super(itemView);
					textIndex = itemView.findViewById(R.id.eleave_earn_report_index);
					textUsername = itemView.findViewById(R.id.eleave_earn_report_username);
					line1 = itemView.findViewById(R.id.eleave_earn_report_line_1);
					textLeave1 = itemView.findViewById(R.id.eleave_earn_report_1);
					line2 = itemView.findViewById(R.id.eleave_earn_report_line_2);
					textLeave2 = itemView.findViewById(R.id.eleave_earn_report_2);
					line3 = itemView.findViewById(R.id.eleave_earn_report_line_3);
					textLeave3 = itemView.findViewById(R.id.eleave_earn_report_3);
					line4 = itemView.findViewById(R.id.eleave_earn_report_line_4);
					textLeave4 = itemView.findViewById(R.id.eleave_earn_report_4);
					line5 = itemView.findViewById(R.id.eleave_earn_report_line_5);
					textLeave5 = itemView.findViewById(R.id.eleave_earn_report_5);
					line6 = itemView.findViewById(R.id.eleave_earn_report_line_6);
					textLeave6 = itemView.findViewById(R.id.eleave_earn_report_6);
					line7 = itemView.findViewById(R.id.eleave_earn_report_line_7);
					textLeave7 = itemView.findViewById(R.id.eleave_earn_report_7);
					line8 = itemView.findViewById(R.id.eleave_earn_report_line_8);
					textLeave8 = itemView.findViewById(R.id.eleave_earn_report_8);
					line9 = itemView.findViewById(R.id.eleave_earn_report_line_9);
					textLeave9 = itemView.findViewById(R.id.eleave_earn_report_9);
					line10 = itemView.findViewById(R.id.eleave_earn_report_line_10);
					textLeave10 = itemView.findViewById(R.id.eleave_earn_report_10);
					line11 = itemView.findViewById(R.id.eleave_earn_report_line_11);
					textLeave11 = itemView.findViewById(R.id.eleave_earn_report_11);
					line12 = itemView.findViewById(R.id.eleave_earn_report_line_12);
					textLeave12 = itemView.findViewById(R.id.eleave_earn_report_12);
					line13 = itemView.findViewById(R.id.eleave_earn_report_line_13);
					textLeave13 = itemView.findViewById(R.id.eleave_earn_report_13);
					line14 = itemView.findViewById(R.id.eleave_earn_report_line_14);
					textLeave14 = itemView.findViewById(R.id.eleave_earn_report_14);
					line15 = itemView.findViewById(R.id.eleave_earn_report_line_15);
					textLeave15 = itemView.findViewById(R.id.eleave_earn_report_15);
					line16 = itemView.findViewById(R.id.eleave_earn_report_line_16);
					textLeave16 = itemView.findViewById(R.id.eleave_earn_report_16);
					line17 = itemView.findViewById(R.id.eleave_earn_report_line_17);
					textLeave17 = itemView.findViewById(R.id.eleave_earn_report_17);
					line18 = itemView.findViewById(R.id.eleave_earn_report_line_18);
					textLeave18 = itemView.findViewById(R.id.eleave_earn_report_18);
					line19 = itemView.findViewById(R.id.eleave_earn_report_line_19);
					textLeave19 = itemView.findViewById(R.id.eleave_earn_report_19);
					line20 = itemView.findViewById(R.id.eleave_earn_report_line_20);
					textLeave20 = itemView.findViewById(R.id.eleave_earn_report_20);
					line21 = itemView.findViewById(R.id.eleave_earn_report_line_21);
					textLeave21 = itemView.findViewById(R.id.eleave_earn_report_21);
					line22 = itemView.findViewById(R.id.eleave_earn_report_line_22);
					textLeave22 = itemView.findViewById(R.id.eleave_earn_report_22);
					line23 = itemView.findViewById(R.id.eleave_earn_report_line_23);
					textLeave23 = itemView.findViewById(R.id.eleave_earn_report_23);
				}

				EleaveReportViewHolder(@NonNull View itemView) {
					this(itemView, false);
				}

				private void bindData(EleaveReport eleaveReport) {
					// Formats the int index as text, so 7 is shown as "7".
					this.textIndex.setText(String.format("%s", eleaveReport.getIndex()));
					this.textUsername.setText(eleaveReport.getUsername());
					bindLeaveField(this.line1, this.textLeave1, eleaveReport.getLeave1());
					bindLeaveField(this.line2, this.textLeave2, eleaveReport.getLeave2());
					bindLeaveField(this.line3, this.textLeave3, eleaveReport.getLeave3());
					bindLeaveField(this.line4, this.textLeave4, eleaveReport.getLeave4());
					bindLeaveField(this.line5, this.textLeave5, eleaveReport.getLeave5());
					bindLeaveField(this.line6, this.textLeave6, eleaveReport.getLeave6());
					bindLeaveField(this.line7, this.textLeave7, eleaveReport.getLeave7());
					bindLeaveField(this.line8, this.textLeave8, eleaveReport.getLeave8());
					bindLeaveField(this.line9, this.textLeave9, eleaveReport.getLeave9());

					bindLeaveField(this.line10, this.textLeave10, eleaveReport.getLeave10());
					bindLeaveField(this.line11, this.textLeave11, eleaveReport.getLeave11());
					bindLeaveField(this.line12, this.textLeave12, eleaveReport.getLeave12());
					bindLeaveField(this.line13, this.textLeave13, eleaveReport.getLeave13());
					bindLeaveField(this.line14, this.textLeave14, eleaveReport.getLeave14());
					bindLeaveField(this.line15, this.textLeave15, eleaveReport.getLeave15());
					bindLeaveField(this.line16, this.textLeave16, eleaveReport.getLeave16());
					bindLeaveField(this.line17, this.textLeave17, eleaveReport.getLeave17());
					bindLeaveField(this.line18, this.textLeave18, eleaveReport.getLeave18());
					bindLeaveField(this.line19, this.textLeave19, eleaveReport.getLeave19());

					bindLeaveField(this.line20, this.textLeave20, eleaveReport.getLeave20());
					bindLeaveField(this.line21, this.textLeave21, eleaveReport.getLeave21());
					bindLeaveField(this.line22, this.textLeave22, eleaveReport.getLeave22());
					bindLeaveField(this.line23, this.textLeave23, eleaveReport.getLeave23());
				}

				/**
				 * An empty value hides both the separator and the cell with GONE, so the remaining
				 * columns close up. Visibility is set on both branches because holders are
				 * recycled, and a holder hidden for one row must show again for the next.
				 */
				private void bindLeaveField(View line, TextView textLeave, String leave) {
					if (leave.isEmpty()) {
						line.setVisibility(View.GONE);
						textLeave.setVisibility(View.GONE);
					} else {
						line.setVisibility(View.VISIBLE);
						textLeave.setVisibility(View.VISIBLE);
						textLeave.setText(leave);
					}
				}
			}
		}

		/**
		 * Immutable value for one parsed row, with fields in the same order as the report columns.
		 */
		private static class EleaveReport {
			private final int index;
			private final String username;
			private final String leave1;
			private final String leave2;
			private final String leave3;
			private final String leave4;
			private final String leave5;
			private final String leave6;
			private final String leave7;
			private final String leave8;
			private final String leave9;
			private final String leave10;
			private final String leave11;
			private final String leave12;
			private final String leave13;
			private final String leave14;
			private final String leave15;
			private final String leave16;
			private final String leave17;
			private final String leave18;
			private final String leave19;
			private final String leave20;
			private final String leave21;
			private final String leave22;
			private final String leave23;

			public EleaveReport(int index, String username, String leave1, String leave2, String leave3, String leave4, String leave5, String leave6, String leave7, String leave8, String leave9, String leave10, String leave11, String leave12, String leave13, String leave14, String leave15, String leave16, String leave17, String leave18, String leave19, String leave20, String leave21, String leave22, String leave23) {
				this.index = index;
				this.username = username;
				this.leave1 = leave1;
				this.leave2 = leave2;
				this.leave3 = leave3;
				this.leave4 = leave4;
				this.leave5 = leave5;
				this.leave6 = leave6;
				this.leave7 = leave7;
				this.leave8 = leave8;
				this.leave9 = leave9;
				this.leave10 = leave10;
				this.leave11 = leave11;
				this.leave12 = leave12;
				this.leave13 = leave13;
				this.leave14 = leave14;
				this.leave15 = leave15;
				this.leave16 = leave16;
				this.leave17 = leave17;
				this.leave18 = leave18;
				this.leave19 = leave19;
				this.leave20 = leave20;
				this.leave21 = leave21;
				this.leave22 = leave22;
				this.leave23 = leave23;
			}

			public int getIndex() {
				return index;
			}

			public String getUsername() {
				return username;
			}

			public String getLeave1() {
				return leave1;
			}

			public String getLeave2() {
				return leave2;
			}

			public String getLeave3() {
				return leave3;
			}

			public String getLeave4() {
				return leave4;
			}

			public String getLeave5() {
				return leave5;
			}

			public String getLeave6() {
				return leave6;
			}

			public String getLeave7() {
				return leave7;
			}

			public String getLeave8() {
				return leave8;
			}

			public String getLeave9() {
				return leave9;
			}

			public String getLeave10() {
				return leave10;
			}

			public String getLeave11() {
				return leave11;
			}

			public String getLeave12() {
				return leave12;
			}

			public String getLeave13() {
				return leave13;
			}

			public String getLeave14() {
				return leave14;
			}

			public String getLeave15() {
				return leave15;
			}

			public String getLeave16() {
				return leave16;
			}

			public String getLeave17() {
				return leave17;
			}

			public String getLeave18() {
				return leave18;
			}

			public String getLeave19() {
				return leave19;
			}

			public String getLeave20() {
				return leave20;
			}

			public String getLeave21() {
				return leave21;
			}

			public String getLeave22() {
				return leave22;
			}

			public String getLeave23() {
				return leave23;
			}
		}

		/**
		 * The declaration order fixes the column positions read in executeTask; inserting or
		 * reordering a constant shifts every ordinal after it and so changes which column feeds
		 * each field.
		 */
		private enum EleaveReportColumn {
			INDEX,
			USERNAME,
			LEAVE_1,
			LEAVE_2,
			LEAVE_3,
			LEAVE_4,
			LEAVE_5,
			LEAVE_6,
			LEAVE_7,
			LEAVE_8,
			LEAVE_9,
			LEAVE_10,
			LEAVE_11,
			LEAVE_12,
			LEAVE_13,
			LEAVE_14,
			LEAVE_15,
			LEAVE_16,
			LEAVE_17,
			LEAVE_18,
			LEAVE_19,
			LEAVE_20,
			LEAVE_21,
			LEAVE_22,
			LEAVE_23
		}
	}
}
