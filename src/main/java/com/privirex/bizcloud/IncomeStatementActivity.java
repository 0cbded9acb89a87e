/*
 * Shows an income statement as a list of rows. The activity sets the statement action on itself
 * and on a single list fragment, which it looks up by tag or creates. When a reply arrives, the
 * fragment parses it on a background thread into Line objects numbered by row position. On the UI
 * thread those lines replace the adapter's content, and a SortedList ordered by that number keeps
 * server order. Each line is drawn as a description followed by one equal-width column per period,
 * in bold for the heading and for section titles.
 */
package com.privirex.bizcloud;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ListActivity;
import com.privirex.bizcloud.helper.RecyclerFragment;
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.privirex.bizcloud.helper.SortedListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java9.util.Comparators;

/**
 * Income statement up to a date (search: To, Format "Compare Year"/months, Months/Years). The
 * reply is one table: rows "(^|^)", fields "~~". Row 0 is the heading: field 0 a caption, fields
 * 1..n the period labels. Every other row is field 0 a line (account, section or total) and
 * fields 1..n its amount per period; a row with no amounts is a section title.
 */
public class IncomeStatementActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so that the base class already has the action while its own
		// setup runs.
		mTableServerAction = ServerActionHelper.ServerAction.LEDGER_FINANCIAL_STATEMENT_INCOME_STATEMENT;
		super.onCreate(savedInstanceState);
		FragmentManager manager = getSupportFragmentManager();
		// After recreation the fragment manager has already restored the fragment under this tag,
		// so it is reused instead of a second one being created.
		mRecyclerFragment = (RecyclerFragment) manager.findFragmentByTag(RecyclerFragment.TAG);
		if (mRecyclerFragment == null) {
			mRecyclerFragment = new IncomeStatementFragment();
		}
		// The bundle hands the action to the fragment; it is built on every create, whether the
		// fragment is new or restored.
		Bundle args = new Bundle();
		args.putSerializable(RecyclerFragment.ARG_TABLE_SERVER_ACTION, mTableServerAction);
		mRecyclerFragment.setArguments(args);
		// Only a first launch adds the fragment, because a restored one is already attached to the
		// container.
		if (savedInstanceState == null) {
			manager.beginTransaction().add(R.id.container, mRecyclerFragment, RecyclerFragment.TAG).commit();
		}
	}

	public static class IncomeStatementFragment extends RecyclerFragment {

		/**
		 * Line.index is the row's position in the reply, so this ordering reproduces the server's
		 * row order, with the heading at index 0 first.
		 */
		private static final Comparator<Line> INDEX_COMPARATOR = Comparators.comparingInt(Line::getIndex);
		private LineAdapter mAdapter;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Created in onCreate rather than with the view, so the adapter and its lines outlive
			// a recreated view of the same fragment.
			mAdapter = new LineAdapter(INDEX_COMPARATOR);
		}

		@Override
		public void onResume() {
			super.onResume();
			// Each guard sets its part only when missing, so repeated resumes do not reattach the
			// adapter or replace the layout manager.
			if (mRecyclerView.getAdapter() != mAdapter) {
				mRecyclerView.setAdapter(mAdapter);
			}
			if (mRecyclerView.getLayoutManager() == null) {
				mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
			}
		}

		/**
		 * The action has no limits, so each reply is the whole statement and replaces the list;
		 * pageCount stays 0, which keeps scrolling from asking again.
		 */
		@Override
		protected void executeTask(String result) {
			// A new single-thread executor is made for every reply; its thread is marked daemon.
			ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
				Thread t = new Thread(r);
				t.setDaemon(true);
				return t;
			});
			executor.execute(() -> {
				List<Line> data = new ArrayList<>();
				String[] rows = FormatHelper.splitLevel2InputString(result);
				for (int i = 0; i < rows.length; i++) {
					String[] fields = FormatHelper.splitInputString(rows[i]);
					// Fields 1..n become the per-period values, e.g. ["Sales", "1200.5", "980"]
					// gives ["1200.5", "980"]. A row with only a description gives an empty array.
					String[] values = Arrays.copyOfRange(fields, 1, Math.max(1, fields.length));
					boolean amounts = false;
					for (int k = 0; k < values.length; k++) {
						// Row 0 is skipped here, so the heading's period labels are never parsed
						// as numbers and never mark the row as having amounts. Blank cells stay as
						// they came, untrimmed.
						if (i > 0 && !values[k].trim().isEmpty()) {
							amounts = true;
							values[k] = formatAmount(values[k].trim());
						}
					}
					// A row counts as a title when it is the heading or when every amount cell is
					// blank, e.g. a section name followed only by empty fields.
					data.add(new Line(i, fields[0], values, i == 0 || !amounts));
				}
				// If the fragment was detached while parsing ran, getActivity returns null and the
				// parsed lines are dropped.
				FragmentActivity activity = getActivity();
				if (activity == null) {
					return;
				}
				activity.runOnUiThread(() -> {
					mAdapter.replaceAll(data);
					mProgressBar.setVisibility(View.GONE);
				});
			});
			// shutdown still lets the one queued parse run; afterwards the executor takes no more
			// work and its thread can end.
			executor.shutdown();
		}

		/**
		 * Returns the currency form of a numeric cell. Text that Double.parseDouble rejects, such
		 * as a dash, is shown trimmed but otherwise unchanged.
		 */
		private static String formatAmount(String value) {
			try {
				return FormatHelper.formatCurrency(Double.parseDouble(value));
			} catch (NumberFormatException e) {
				return value;
			}
		}

		private static class LineAdapter extends SortedListAdapter<LineAdapter.LineViewHolder, Line> {

			LineAdapter(Comparator<Line> comparator) {
				// Every SortedList change is forwarded to the matching RecyclerView notification,
				// so the rows animate when replaceAll swaps content.
				mSortedList = new SortedList<>(Line.class, new SortedList.Callback<Line>() {
					@Override
					public int compare(Line a, Line b) {
						return comparator.compare(a, b);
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

					@Override
					public void onChanged(int position, int count) {
						notifyItemRangeChanged(position, count);
					}

					@Override
					public boolean areContentsTheSame(Line oldItem, Line newItem) {
						// Line does not override equals, so this is a check for the same object.
						return oldItem.equals(newItem);
					}

					@Override
					public boolean areItemsTheSame(Line item1, Line item2) {
						// Identity means lines from a new reply never match the lines shown, so
						// replaceAll removes the old rows and inserts the new ones.
						return item1 == item2;
					}
				});
			}

			@NonNull
			@Override
			public LineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_income_statement_entry, parent, false);
				return new LineViewHolder(view);
			}

			@Override
			public void onBindViewHolder(LineViewHolder holder, int position) {
				holder.bindData(mSortedList.get(position));
			}

			static class LineViewHolder extends RecyclerView.ViewHolder {

				private final TextView textDescription;
				private final LinearLayout layoutValues;

				LineViewHolder(View itemView) {
					super(itemView);
					textDescription = itemView.findViewById(R.id.income_statement_description);
					layoutValues = itemView.findViewById(R.id.income_statement_values);
				}

				void bindData(Line line) {
					Typeface typeface = line.isTitle() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
					textDescription.setText(line.getDescription());
					textDescription.setTypeface(typeface);
					Context context = itemView.getContext();
					// Holders are recycled, so the previous line's period columns must be removed
					// before new ones are added.
					layoutValues.removeAllViews();
					// One right-aligned column per period, sharing the width equally.
					for (String value : line.getValues()) {
						TextView text = new TextView(context);
						// Zero width with weight 1 splits the row equally, e.g. three periods each
						// take a third of the values area.
						text.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
						text.setGravity(Gravity.END);
						text.setTypeface(typeface);
						text.setText(value);
						layoutValues.addView(text);
					}
				}
			}
		}

		/**
		 * Holds one parsed row: its position in the reply, field 0, the already formatted amounts,
		 * and whether it is drawn as a title.
		 */
		private static class Line {

			private final int index;
			private final String description;
			private final String[] values;
			private final boolean title;

			Line(int index, String description, String[] values, boolean title) {
				this.index = index;
				this.description = description;
				this.values = values;
				this.title = title;
			}

			int getIndex() {
				return index;
			}

			String getDescription() {
				return description;
			}

			String[] getValues() {
				return values;
			}

			boolean isTitle() {
				return title;
			}
		}
	}
}
