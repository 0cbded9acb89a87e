/*
 * Lists income entries as RecyclerView rows. The activity stores its server action, reuses or
 * creates the list fragment and passes it that action in the arguments. When executeTask receives
 * a data string, a worker thread splits it into records and fields and builds one Income per
 * record with a running index. The batch is then posted to the main thread, where the first page
 * replaces the rows and later pages add to them. A SortedList ordered by that index keeps the rows
 * in parse order for binding.
 */
package com.privirex.bizcloud.hr;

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

public class IncomeListActivity extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so it is already in place while the base class runs, and later
        // copied into the fragment's arguments.
        mTableServerAction = ServerActionHelper.ServerAction.HR_INCOME_LIST;

        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();

        // Reuses the fragment the FragmentManager restored under this tag after recreation, rather
        // than building a duplicate list.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");

        if (mRecyclerFragment == null) {
            mRecyclerFragment = new IncomeListFragment();
        }

        Bundle fragmentBundle = new Bundle();

        // Applied to both new and restored fragments, so the fragment always holds this activity's
        // server action.
        fragmentBundle.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(fragmentBundle);

        // A restored fragment is re-attached by the FragmentManager, so the list is added by hand
        // only on a first launch.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG").commit();
        }
    }

    public static class IncomeListFragment extends RecyclerFragment {
        private IncomeAdapter mAdapter;
        /**
         * Rows sort by parse index alone; records parsed as 0, 1 and 2 appear in exactly that
         * order.
         */
        private static final Comparator<Income> INDEX_COMPARATOR = Comparators.comparing(Income::getIndex);

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // One adapter per fragment instance, so rows already loaded outlast onResume and view
            // reattachment.
            mAdapter = new IncomeAdapter(INDEX_COMPARATOR);
        }

        @Override
        public void onResume() {
            super.onResume();

            // Attaching the adapter only when it is missing keeps the scroll position, and because
            // the adapter is reused, its rows show again without a new parse.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(String data) {
            // A fresh single daemon thread per call, so a pending parse never keeps the JVM alive.
            ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);

                return t;
            });

            executor.execute(() -> {
                // UI changes must run on the main thread. Nothing is shown if the fragment is
                // detached by then.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

                // Page 0 starts numbering at 0; later pages continue after the rows already shown.
                // For example, with 10 rows present, the next page starts at 10.
                int index = pageCount == 0 ? 0 : mAdapter.getItemCount();
                List<Income> incomeList = new ArrayList<>();
                // Data is split into records and then into fields; if there are no records, an
                // empty batch is still posted.
                String[] incomeArray = FormatHelper.splitLevel2InputString(data);
                String[] valueArray;

                for (String s : incomeArray) {
                    valueArray = FormatHelper.splitInputString(s);

                    // The positional reads need at least five fields per record, because
                    // CALCULATION reads position 4. Note that the constructor's parameter order is
                    // type, rate, calculation, which differs from the column positions 3, 1 and 4.
                    Income income = new Income(index,
                                               valueArray[IncomeColumn.INCOME_TYPE.column],
                                               valueArray[IncomeColumn.RATE.column], valueArray[IncomeColumn.CALCULATION.column]);

                    incomeList.add(income);
                    // Keeps sort keys distinct within this batch, so no two rows compare as equal.
                    index++;
                }

                // The batch and the hiding of the progress bar are applied together in one
                // main-thread post.
                activity.runOnUiThread(() -> {
                    // replaceAll for page 0 and addAll for later pages, which matches how the
                    // starting index was chosen.
                    if (pageCount == 0) {
                        mAdapter.replaceAll(incomeList);
                    } else {
                        mAdapter.addAll(incomeList);
                    }

                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // Lets the submitted task finish, then lets the worker thread end; no further tasks
            // are accepted.
            executor.shutdown();
        }

        /**
         * Field positions within a split record; only positions 1, 3 and 4 are read, so any other
         * fields are ignored.
         */
        private enum IncomeColumn {
            INCOME_TYPE(3),
            RATE(1),
            CALCULATION(4);

            final int column;

            IncomeColumn(int column) {
                this.column = column;
            }
        }

        /**
         * Keeps rows in a SortedList whose callback turns list changes into RecyclerView
         * notifications.
         */
        private static class IncomeAdapter
                extends SortedListAdapter<IncomeAdapter.IncomeViewHolder, Income> {
            public IncomeAdapter(Comparator<Income> comparator) {
                super();

                mSortedList = new SortedList<>(Income.class, new SortedList.Callback<Income>() {
                    @Override
                    public int compare(Income o1, Income o2) {
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    // Income does not override equals, so this check and areItemsTheSame both
                    // compare identity, and equal-looking rows from separate parses stay distinct.
                    @Override
                    public boolean areContentsTheSame(Income oldItem, Income newItem) {
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(Income item1, Income item2) {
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
            public IncomeViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                // Not attached here, because the RecyclerView adds the row view itself.
                View view = LayoutInflater.from(viewGroup.getContext())
                                          .inflate(R.layout.activity_hr_income_entry, viewGroup, false);

                return new IncomeViewHolder(view);
            }

            @Override
            public void onBindViewHolder(IncomeViewHolder incomeViewHolder, int i) {
                // Binds the income at sorted position i, meaning the one with the i-th smallest
                // index.
                incomeViewHolder.bindData(mSortedList.get(i));
            }

            /**
             * Looks up the three child views once per inflated row, so rebinding skips the view
             * search.
             */
            static class IncomeViewHolder extends RecyclerView.ViewHolder {
                private final TextView textIncomeType;
                private final TextView textCalculation;
                private final EntryFieldView entryRate;

                IncomeViewHolder(View itemView) {
                    super(itemView);

                    textIncomeType = itemView.findViewById(R.id.income_income_type);
                    textCalculation = itemView.findViewById(R.id.income_calculation);
                    entryRate = itemView.findViewById(R.id.income_rate);
                }

                /**
                 * Type and calculation go into TextViews, while the rate goes through
                 * EntryFieldView.setValue.
                 */
                private void bindData(Income income) {
                    textIncomeType.setText(income.getIncomeType());
                    textCalculation.setText(income.getCalculation());

                    entryRate.setValue(income.getRate());
                }
            }
        }

        /**
         * Immutable holder for one parsed income; index serves only as the sort key and is not
         * shown.
         */
        private static class Income {
            private final int index;
            private final String incomeType;
            private final String rate;
            private final String calculation;

            Income(int index, String incomeType, String rate, String calculation) {
                this.index = index;
                this.incomeType = incomeType;
                this.rate = rate;
                this.calculation = calculation;
            }

            public int getIndex() {
                return index;
            }

            String getIncomeType() {
                return incomeType;
            }

            String getRate() {
                return rate;
            }

            String getCalculation() {
                return calculation;
            }
        }
    }
}
