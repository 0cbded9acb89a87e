/*
 * Shows payroll records for a year picked in a spinner, and opens a detail screen for the record
 * the user taps. The activity hosts one PersonalPayrollFragment under a fixed tag and passes it
 * the PERSONAL_PAYROLL action as an argument. The fragment first requests the year list and fills
 * the spinner from the reply, and each year selection then requests that year's payroll. That
 * reply is parsed on a background thread into PersonalPayroll rows, which replace the adapter's
 * contents on the UI thread. The adapter keeps rows in reply order and draws each one as a bar of
 * net against gross pay, with formatted amounts.
 */
package com.privirex.bizcloud.employee;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.EntryFieldView;
import com.privirex.bizcloud.helper.FormSpinnerView;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ListActivity;
import com.privirex.bizcloud.helper.RecyclerFragment;
import com.privirex.bizcloud.helper.ServerActionHelper.ServerAction;
import com.privirex.bizcloud.helper.SortedListAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java9.util.Comparators;

public class PersonalPayrollActivity extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the action is already in place while ListActivity's
        // onCreate runs; the same value goes into the fragment's arguments below.
        mTableServerAction = ServerAction.PERSONAL_PAYROLL;

        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();

        // After a configuration change the fragment manager has already restored the fragment
        // under this tag, so that instance is reused instead of building a second one.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new PersonalPayrollFragment();
        }

        // Arguments are rebuilt on every creation, so the fragment always carries the table action
        // under the RecyclerFragment argument key.
        Bundle argument = new Bundle();
        argument.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(argument);

        // Only a fresh start adds the fragment; on restore it is already in the container and is
        // not added a second time.
        if (savedInstanceState == null) {
            fragmentManager
                    .beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                    .commit();
        }
    }

    /**
     * Requests the year list first, then the payroll for each selected year, and shows every
     * record as a row.
     */
    public static class PersonalPayrollFragment extends RecyclerFragment {
        /**
         * Rows sort by index, which is the record's position in the reply, so the list keeps the
         * order the server sent.
         */
        private final static Comparator<PersonalPayroll> INDEX_COMPARATOR =
                Comparators.comparing(PersonalPayroll::getIndex);

        private PersonalPayrollAdapter mAdapter;

        private FormSpinnerView mSpinnerYear;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            mAdapter = new PersonalPayrollAdapter(INDEX_COMPARATOR);
            // Tapping a row opens the detail screen for that record's payroll UUID, and the slide
            // transition is applied right after startActivity.
            mAdapter.setOnPayrollClickListener(payroll -> {
                final Intent intent = new Intent(getContext(), PersonalPayrollDetailActivity.class);
                intent.putExtra("com.privirex.bizcloud.employee.PersonalPayrollDetailActivity.PAYROLL_UUID", payroll.getPayrollUUID());
                startActivity(intent);
                requireActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            });
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.activity_personal_payroll, container, false);

            mProgressBar = view.findViewById(R.id.progress_bar);
            mRecyclerView = view.findViewById(android.R.id.list);
            mSpinnerYear = view.findViewById(R.id.personal_payroll_year);
            // Each selection requests PERSONAL_PAYROLL with the selected year string as its
            // parameter; the spinner's strings come from onActionComplete.
            mSpinnerYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View parent, int position, long id) {
                    mServerActionHelper.getAction(mTableServerAction
                            , (String) mSpinnerYear.getItemAtPosition(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            // Only the year list is fetched here; payroll rows are requested once a year is
            // selected in the spinner.
            mServerActionHelper.getAction(ServerAction.PERSONAL_PAYROLL_YEAR);

            return view;
        }

        @Override
        public void onResume() {
            super.onResume();

            // This runs on every resume, so the adapter and layout manager are attached only when
            // missing, and the scroll position is kept when the fragment comes back.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        public void onActionComplete(ServerAction serverAction, String data, boolean isSuccess) {
            // The year reply is split into one string per year, and these become the spinner
            // entries. Every action, this one included, is still passed on to the base class.
            if (serverAction == ServerAction.PERSONAL_PAYROLL_YEAR) {
                String[] array = FormatHelper.splitLevel2InputString(data);
                mSpinnerYear.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_dropdown_item_1line, array));
            }

            super.onActionComplete(serverAction, data, isSuccess);
        }

        @Override
        protected void executeTask(final String data) {
            // Builds a new single-thread executor on each call. Its thread is a daemon, so it
            // never keeps the process alive, and the shutdown call below still lets the queued
            // parse finish before the thread ends.
            final ExecutorService executor = Executors.newSingleThreadExecutor(
                    r -> {
                        final Thread t = new Thread(r);
                        t.setDaemon(true);
                        return t;
                    });
            executor.execute(() -> {
                // Nothing is shown if the fragment is no longer attached when the task runs.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // Parsing runs on the background thread, while every view change is posted to the
                // UI thread.
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

                final List<PersonalPayroll> list = new ArrayList<>();

                // The reply is split into one string per record, and each record into its columns.
                // If an amount is not an integer, Integer.parseInt throws, which ends the task
                // before the adapter is updated.
                String[] payroll = FormatHelper.splitLevel2InputString(data);
                // Counts records in reply order; for example, the third record gets index 2 and
                // sorts third.
                final Integer[] index = new Integer[]{0};
                for (String s : payroll) {
                    String[] values = FormatHelper.splitInputString(s);

                    // Columns: 0 date, 6 payroll UUID, 7 currency, 8 gross pay, 9 deductions, 10 net
                    PersonalPayroll payrollEntry = new PersonalPayroll(
                            index[0],
                            values[6],
                            values[7],
                            Integer.parseInt(values[10]),
                            Integer.parseInt(values[9]),
                            Integer.parseInt(values[8]),
                            values[0]);
                    list.add(payrollEntry);

                    index[0]++;
                }

                // The new rows and the hidden progress bar are applied together in one UI-thread
                // step.
                activity.runOnUiThread(() -> {
                    mAdapter.replaceAll(list);
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            executor.shutdown();
        }

        /**
         * Keeps rows in a SortedList ordered by the given comparator, and serves as the click
         * listener for every row view.
         */
        private static class PersonalPayrollAdapter
                extends SortedListAdapter<PersonalPayrollAdapter.PersonalPayrollViewHolder, PersonalPayroll>
                implements View.OnClickListener {
            private OnPayrollClickListener onPayrollClickListener;

            public PersonalPayrollAdapter(final Comparator<PersonalPayroll> comparator) {
                super();

                // Each SortedList callback is turned into a RecyclerView notification so that the
                // shown rows follow the list.
                mSortedList = new SortedList<>(PersonalPayroll.class,
                        new SortedList.Callback<PersonalPayroll>() {
                            @Override
                            public int compare(PersonalPayroll o1, PersonalPayroll o2) {
                                return comparator.compare(o1, o2);
                            }

                            @Override
                            public void onChanged(int position, int count) {
                                notifyItemRangeInserted(position, count);
                            }

                            @Override
                            public boolean areContentsTheSame(PersonalPayroll oldItem, PersonalPayroll newItem) {
                                return oldItem.equals(newItem);
                            }

                            // Two rows count as the same item only when they are the same object.
                            @Override
                            public boolean areItemsTheSame(PersonalPayroll item1, PersonalPayroll item2) {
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

            public void setOnPayrollClickListener(OnPayrollClickListener onPayrollClickListener) {
                this.onPayrollClickListener = onPayrollClickListener;
            }

            @Override
            public PersonalPayrollViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                final View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.activity_personal_payroll_entry, viewGroup, false);
                // This adapter is the single listener for all rows; onClick works out which row
                // was tapped from the view's position.
                view.setOnClickListener(this);

                return new PersonalPayrollViewHolder(view);
            }

            @Override
            public void onBindViewHolder(PersonalPayrollViewHolder viewHolder, int position) {
                PersonalPayroll currentPayroll = mSortedList.get(position);
                viewHolder.bindData(currentPayroll);
            }

            @Override
            public void onClick(View view) {
                if (onPayrollClickListener != null) {
                    // The row view's parent is the RecyclerView, and its layout position indexes
                    // mSortedList. NO_POSITION is skipped, so get is never called with -1.
                    RecyclerView recyclerView = (RecyclerView) view.getParent();
                    int index = recyclerView.getChildLayoutPosition(view);
                    if (index != RecyclerView.NO_POSITION)
                        onPayrollClickListener.onPayrollClick(mSortedList.get(index));
                }
            }

            private interface OnPayrollClickListener {
                void onPayrollClick(PersonalPayroll payroll);
            }

            /**
             * Looks up one row's views once, at creation, so that bindData only has to set values.
             */
            static class PersonalPayrollViewHolder extends RecyclerView.ViewHolder {
                private final ProgressBar progressNetPay;
                private final EntryFieldView entryTotalNet;
                private final EntryFieldView entryDeductions;
                private final EntryFieldView entryTotalGrossPay;
                private final TextView textDate;

                public PersonalPayrollViewHolder(@NonNull View itemView) {
                    super(itemView);

                    progressNetPay = itemView.findViewById(R.id.personal_payroll_chart_total_net_value);
                    entryTotalNet = itemView.findViewById(R.id.personal_payroll_total_net_value);
                    entryDeductions = itemView.findViewById(R.id.personal_payroll_deductions_value);
                    entryTotalGrossPay = itemView.findViewById(R.id.personal_payroll_total_gross_pay_value);
                    textDate = itemView.findViewById(R.id.personal_payroll_date);
                }

                private void bindData(PersonalPayroll payroll) {
                    // The bar's maximum is the gross pay and its progress is the net pay, both in
                    // hundredths; for example, gross 500000 with net 400000 fills it to 80%.
                    progressNetPay.setMax(payroll.getTotalGrossPayValue());
                    progressNetPay.setProgress(payroll.getTotalNetValue());
                    entryTotalNet.setValue(payroll.getTotalNet());
                    entryDeductions.setValue(payroll.getDeductions());
                    entryTotalGrossPay.setValue(payroll.getTotalGrossPay());
                    textDate.setText(payroll.getDate());
                }
            }
        }

        /**
         * One parsed payroll record; amounts are whole hundredths of the currency unit and are
         * formatted only when read.
         */
        private static class PersonalPayroll {
            private final int index;
            private final String payrollUUID;
            private final String currency;
            private final int totalNetValue;
            private final int deductionsValue;
            private final int totalGrossPayValue;
            private final String date;

            public PersonalPayroll(int index, String payrollUUID, String currency,
                                   int totalNetValue, int deductionsValue,
                                   int totalGrossPayValue, String date) {
                this.index = index;
                this.payrollUUID = payrollUUID;
                this.currency = currency;
                this.totalNetValue = totalNetValue;
                this.deductionsValue = deductionsValue;
                this.totalGrossPayValue = totalGrossPayValue;
                this.date = date;
            }

            public int getIndex() {
                return index;
            }

            public String getPayrollUUID() {
                return payrollUUID;
            }

            public int getTotalNetValue() {
                return totalNetValue;
            }

            public int getTotalGrossPayValue() {
                return totalGrossPayValue;
            }

            /**
             * Divides by 100 before formatting: for example, 123456 is passed to
             * FormatHelper.formatCurrency as 1234.56, and the result is prefixed with the currency
             * and a space.
             */
            public String getTotalNet() {
                return String.format(Locale.US, "%s %s", currency,
                        FormatHelper.formatCurrency((double) totalNetValue / 100));
            }

            /**
             * Same scaling and currency prefix as getTotalNet, applied to the deductions.
             */
            public String getDeductions() {
                return String.format(Locale.US, "%s %s", currency,
                        FormatHelper.formatCurrency((double) deductionsValue / 100));
            }

            /**
             * Same scaling and currency prefix as getTotalNet, applied to the gross pay.
             */
            public String getTotalGrossPay() {
                return String.format(Locale.US, "%s %s", currency,
                        FormatHelper.formatCurrency((double) totalGrossPayValue / 100));
            }

            public String getDate() {
                return date;
            }
        }
    }
}
