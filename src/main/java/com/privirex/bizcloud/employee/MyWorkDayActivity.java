/*
 * Shows the user's own work days as a list grouped by date, with a placeholder row for each
 * calendar day missing between dated server rows. The activity installs one list fragment under a
 * fixed tag, so that the same fragment is reused after the activity is recreated. The fragment
 * gets the server response through executeTask and parses it on a background thread. Each entry
 * gets a running index, and the finished list goes to the adapter on the UI thread. The adapter
 * keeps the entries sorted by that index and also serves the section and year decorations, which
 * it decides by comparing each entry's date with the one before it.
 */
package com.privirex.bizcloud.employee;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ListActivity;
import com.privirex.bizcloud.helper.RecyclerFragment;
import com.privirex.bizcloud.helper.RecyclerLockAdapter;
import com.privirex.bizcloud.helper.SectionItemDecoration;
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.privirex.bizcloud.helper.YearItemDecoration;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java9.util.Comparators;

public class MyWorkDayActivity extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the table action is already in place while the base class
        // initialises.
        mTableServerAction = ServerActionHelper.ServerAction.MY_WORK_DAY;

        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        // After the activity is recreated, the fragment manager has already restored the fragment
        // under this tag, so it is reused rather than built again.
        mRecyclerFragment = (RecyclerFragment) fm.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new MyWorkDayFragment();
        }
        // The arguments are set both on a newly built fragment and on a restored one, so either
        // carries the table action.
        Bundle args = new Bundle();
        args.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(args);
        // The fragment is added only on a fresh start. After recreation the manager reattaches it
        // itself, and adding it again would put a second copy in the container.
        if (savedInstanceState == null) {
            fm.beginTransaction().add(R.id.container, mRecyclerFragment,
                    "com.privirex.bizcloud.helper.RecyclerFragment.TAG").commit();
        }
    }

    public static class MyWorkDayFragment extends RecyclerFragment {
        /**
         * Each constant's ordinal is the cell position in a server row, so the order of the
         * constants must match the column order. Every row needs at least eight cells, or the
         * lookups in executeTask throw ArrayIndexOutOfBoundsException.
         */
        private enum MyWorkDayColumn {
            NUMBER,
            EMPLOYEE_NAME,
            EMPLOYEE_TYPE,
            WORK_PATTERN,
            WORK_DAY,
            DATE,
            DAY_OF_WEEK,
            REMARK
        }

        /**
         * Orders entries by ascending index only, so the list keeps the order in which executeTask
         * built the entries rather than sorting them by date.
         */
        private static final Comparator<WorkDayEntry> INDEX_COMPARATOR =
                Comparators.comparing(WorkDayEntry::getIndex);


        boolean isNew;
        private MyWorkDayFragment.WorkDayAdapter mAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            isNew = true;
            // The adapter is made once for each fragment instance, so it outlives view recreation.
            // onResume reattaches it to whatever list view exists.
            mAdapter = new MyWorkDayFragment.WorkDayAdapter(INDEX_COMPARATOR);
        }

        @Override
        public void onResume() {
            super.onResume();
            // The adapter is set only when it differs, so a plain resume does not reset the list
            // and its scroll position.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }

            // Height value passed to the section decoration. It is 80 by default and 30 only when
            // the screen layout size is exactly LARGE; every other size class, XLARGE included,
            // keeps 80.
            int fontHeight = 80;
            int mask = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
            if ((mask == Configuration.SCREENLAYOUT_SIZE_LARGE)) {
                fontHeight = 30;
            }
            // Added once per list view: onResume runs again after every pause, and decorations added
            // again would stack the header offsets.
            if (mRecyclerView.getItemDecorationCount() == 0) {
                SectionItemDecoration sectionItemDecoration = new SectionItemDecoration(fontHeight, false, mAdapter);
                mRecyclerView.addItemDecoration(sectionItemDecoration);

                YearItemDecoration yearItemDecoration = new YearItemDecoration(mAdapter);
                mRecyclerView.addItemDecoration(yearItemDecoration);
            }

            isNew = false;
        }

        @Override
        protected void executeTask(String result) {
            // A new single-thread executor is made on every call. Its thread is a daemon, so
            // pending parsing does not keep the process alive.
            ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            });

            // All parsing runs off the UI thread. The progress bar is changed only through
            // runOnUiThread, because views may be touched only on the UI thread.
            executor.execute(() -> {
                FragmentActivity activity = getActivity();
                if (activity == null)
                    return;
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

                List<WorkDayEntry> data = new ArrayList<>();

                // The response is split into rows with splitLevel2InputString, and each row into
                // cells with splitInputString.
                String[] level1 = FormatHelper.splitLevel2InputString(result);

                // id is the running sort index shared by filler and server entries. lastDate is
                // the latest date reached so far.
                int id = 0;
                Date lastDate = null;
                for (String row : level1) {
                    String[] dataCell = FormatHelper.splitInputString(row);

                    Date rowDate = null;
                    try {
                        // If the date fails to parse, rowDate stays null. The row is still added,
                        // but no filler days are generated for it and lastDate is left unchanged.
                        rowDate = FormatHelper.DATE_SERVER_DATE.parse(dataCell[MyWorkDayColumn.DATE.ordinal()]);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    Calendar cal = Calendar.getInstance();
                    // The first parsable date only seeds lastDate, so no filler days come before the
                    // first row.
                    if (lastDate == null)
                        lastDate = rowDate;
                    // Only a later date triggers filling. Rows with the same or an earlier date
                    // leave lastDate where it was.
                    if (rowDate != null && rowDate.after(lastDate)) { // add default days
                        // Worked example: lastDate is day 1 and rowDate is day 4. The loop adds
                        // filler entries for day 2 and day 3, then reaches day 4, which is not
                        // before rowDate, so it adds nothing and the loop stops.
                        cal.setTime(lastDate);
                        do {
                            cal.add(Calendar.DATE, 1);
                            if (cal.getTime().before(rowDate)) {
                                data.add(new WorkDayEntry(id,
                                        FormatHelper.DATE_SERVER_DATE.format(cal.getTime())));
                            }
                            // id also advances on the final pass that reaches rowDate, so one
                            // index is skipped before the row itself. Only the relative order of
                            // the indices matters to the comparator.
                            id++;
                        } while (cal.getTime().before(rowDate));
                        lastDate = rowDate;
                    }

                    if (lastDate != null)
                        cal.setTime(lastDate);

                    // Made after the days before it, so its index sorts it after them.
                    WorkDayEntry workDayEntry = new WorkDayEntry(
                            id++,
                            dataCell[MyWorkDayColumn.NUMBER.ordinal()],
                            dataCell[MyWorkDayColumn.EMPLOYEE_NAME.ordinal()],
                            dataCell[MyWorkDayColumn.EMPLOYEE_TYPE.ordinal()],
                            dataCell[MyWorkDayColumn.WORK_PATTERN.ordinal()],
                            dataCell[MyWorkDayColumn.WORK_DAY.ordinal()],
                            dataCell[MyWorkDayColumn.DATE.ordinal()],
                            dataCell[MyWorkDayColumn.DAY_OF_WEEK.ordinal()],
                            dataCell[MyWorkDayColumn.REMARK.ordinal()]
                    );

                    // An empty response or a response with no rows leaves data empty, and
                    // replaceAll then just clears the list.
                    data.add(workDayEntry);
                }

                // The activity is read again because the fragment may have been detached while
                // parsing. In that case the parsed list is dropped and the adapter is left
                // unchanged.
                activity = getActivity();
                if (activity != null)
                    activity.runOnUiThread(() -> {
                        mAdapter.replaceAll(data);
                        mProgressBar.setVisibility(View.GONE);
                    });
            });
            // shutdown accepts no further tasks but lets the already queued parse finish, after
            // which the thread ends.
            executor.shutdown();
        }


        private static class WorkDayAdapter
                extends RecyclerLockAdapter<MyWorkDayFragment.WorkDayAdapter.MyWorkDayViewHolder>
                implements SectionItemDecoration.SectionCallback, YearItemDecoration.YearCallback {
            private final SortedList<WorkDayEntry> mSortedList;
            private final Comparator<WorkDayEntry> mComparator;

            public WorkDayAdapter(Comparator<WorkDayEntry> comp) {
                super();
                // compare reads mComparator only when it is called. The field is assigned later in
                // this constructor, but no item is compared before the constructor returns.
                mSortedList = new SortedList<>(WorkDayEntry.class, new SortedList.Callback<WorkDayEntry>() {
                    @Override
                    public int compare(WorkDayEntry a, WorkDayEntry b) {
                        return mComparator.compare(a, b);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    // WorkDayEntry does not override equals, so both this check and
                    // areItemsTheSame come down to reference identity. An entry from a new parse
                    // always counts as a different item.
                    @Override
                    public boolean areContentsTheSame(WorkDayEntry oldItem, WorkDayEntry newItem) {
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(WorkDayEntry item1, WorkDayEntry item2) {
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
                mComparator = comp;
            }

            /**
             * The clear and the add are done in one batch, so the SortedList merges their change
             * notifications before the view hears of them. addAll sorts the given entries with the
             * comparator.
             */
            public void replaceAll(@NonNull List<WorkDayEntry> mWorkDayEntries) {
                mSortedList.beginBatchedUpdates();
                mSortedList.clear();
                mSortedList.addAll(mWorkDayEntries);
                mSortedList.endBatchedUpdates();
            }

            @NonNull
            @Override
            public MyWorkDayViewHolder
            onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
                final View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.activity_attendance_my_work_day_entry, parent, false);
                return new MyWorkDayFragment.WorkDayAdapter.MyWorkDayViewHolder(view);
            }

            @Override
            public void onBindViewHolder(@NonNull final MyWorkDayViewHolder holder, final int position) {
                holder.bindData(mSortedList.get(position));
            }

            @Override
            public int getItemCount() {
                return mSortedList.size();
            }

            /**
             * A new section starts at position 0 and wherever the raw date string differs from the
             * previous entry's. Filler and server entries on the same day therefore share one
             * header, and server rows out of date order each open a new one.
             */
            @Override
            public boolean isSection(int position) {
                return position == 0
                        || !mSortedList.get(position).getDate().contentEquals(mSortedList.get(position - 1).getDate());
            }

            /**
             * Returns an empty header when the date fails to parse with DATE_SERVER_DATE.
             */
            @Override
            public CharSequence getSectionHeader(int position) {
                try {
                    Date date = FormatHelper.DATE_SERVER_DATE.parse(mSortedList.get(position).getDate());
                    if (date != null)
                        return FormatHelper.CALENDAR_DISPLAY.format(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return "";
            }

            /**
             * Same lookup as getSectionHeader, formatted with DATE_DAY. It falls back to an empty
             * string on a parse failure.
             */
            @Override
            public CharSequence getSectionDay(int position) {
                try {
                    Date date = FormatHelper.DATE_SERVER_DATE.parse(mSortedList.get(position).getDate());
                    if (date != null)
                        return FormatHelper.DATE_DAY.format(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return "";
            }

            /**
             * Position 0 always counts as a new year. Otherwise a year marker appears only when
             * the entry's year is strictly greater than the previous entry's year. For example,
             * year Y after year Y-1 gives true, while an equal year, an earlier year or a parse
             * failure gives false.
             */
            @Override
            public boolean isNewYear(int position) {
                boolean isNewYear = false;

                if (position == 0)
                    isNewYear = true;
                else
                    try {
                        Calendar cal = Calendar.getInstance();

                        cal.setTime(FormatHelper.INPUT_DATE_FORMAT.parse(mSortedList.get(position).getDate()));
                        int year0 = cal.get(Calendar.YEAR);

                        cal.setTime(FormatHelper.INPUT_DATE_FORMAT.parse(mSortedList.get(position - 1).getDate()));
                        int year1 = cal.get(Calendar.YEAR);

                        isNewYear = year0 > year1;
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                return isNewYear;
            }

            /**
             * If the date fails to parse, cal keeps the current time, so the current year is
             * returned.
             */
            @Override
            public CharSequence getYear(int position) {
                Calendar cal = Calendar.getInstance();
                try {
                    cal.setTime(FormatHelper.INPUT_DATE_FORMAT.parse(mSortedList.get(position).getDate()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return String.format("%s", cal.get(Calendar.YEAR));
            }


            static class MyWorkDayViewHolder extends RecyclerView.ViewHolder {
                private final CardView cardView;
                private final TextView textRemark;

                public MyWorkDayViewHolder(@NonNull final View itemView) {
                    super(itemView);
                    cardView = itemView.findViewById(R.id.my_work_day_card);
                    textRemark = itemView.findViewById(R.id.my_work_day_remark);
                }

                /**
                 * Filler entries have an empty remark, so they always get the gray background.
                 * Only remarks containing "Work Day" get the list_card colour.
                 */
                private void bindData(WorkDayEntry entry) {
                    textRemark.setText(entry.getRemark());
                    if (entry.getRemark().contains("Work Day"))
                        cardView.setCardBackgroundColor(ContextCompat.getColor(cardView.getContext(),
                                R.color.list_card));
                    else
                        cardView.setCardBackgroundColor(ContextCompat.getColor(cardView.getContext(),
                                R.color.gray));
                }
            }
        }

        /**
         * An immutable row of the list. index is the only sort key, and within one executeTask run
         * each entry gets a different one.
         */
        private static class WorkDayEntry {
            private final int index;

            private final String number;
            private final String employeeName;
            private final String employeeType;
            private final String workPattern;
            private final String workDay;
            private final String date;
            private final String dayOfWeek;
            private final String remark;

            public WorkDayEntry(int index,
                                String number, String employeeName, String employeeType,
                                String workPattern, String workDay, String date, String dayOfWeek,
                                String remark) {
                super();

                this.index = index;

                this.number = number;
                this.employeeName = employeeName;
                this.employeeType = employeeType;
                this.workPattern = workPattern;
                this.workDay = workDay;
                this.date = date;
                this.dayOfWeek = dayOfWeek;
                this.remark = remark;
            }

            /**
             * Builds a filler day that carries only its index and date. The other fields are empty
             * strings, so bindData can call contains on the remark without a null check.
             */
            public WorkDayEntry(int index, String date) {
                this(index, "", "", "", "", "", date, "", "");
            }

            public int getIndex() {
                return index;
            }

            public String getNumber() {
                return number;
            }

            public String getEmployeeName() {
                return employeeName;
            }

            public String getEmployeeType() {
                return employeeType;
            }

            public String getWorkPattern() {
                return workPattern;
            }

            public String getWorkDay() {
                return workDay;
            }

            public String getDate() {
                return date;
            }

            public String getDayOfWeek() {
                return dayOfWeek;
            }

            public String getRemark() {
                return remark;
            }
        }
    }
}
