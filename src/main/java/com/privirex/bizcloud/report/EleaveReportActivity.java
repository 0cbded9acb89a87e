/*
 * Displays an Eleave report as a table. The activity selects the server action, passes it to a
 * report fragment through its arguments, and hosts that fragment in R.id.container. The fragment's
 * executeTask receives the report as one delimited string and parses it on a background thread
 * into immutable records numbered in arrival order. The first record is bound directly into a
 * header view. The rest go to a SortedList-backed adapter ordered by that number. Every view
 * change is posted back to the UI thread, and the adapter and list views are fields shared with
 * the RecyclerFragment base class.
 */
package com.privirex.bizcloud.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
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
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.privirex.bizcloud.helper.SortedListAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java9.util.Comparators;

/**
 * Hosts the report fragment. mTableServerAction and mRecyclerFragment are fields inherited from
 * ListActivity and are set here before the fragment is attached.
 */
public class EleaveReportActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already in place while ListActivity's
        // own setup runs. The same value is then handed to the fragment below.
        mTableServerAction = ServerActionHelper.ServerAction.REPORT_ELEAVE_REPORT;
        super.onCreate(savedInstanceState);

        final FragmentManager fragmentManager = getSupportFragmentManager();

        // After a configuration change, the FragmentManager has already restored the fragment
        // under this tag. It is reused here rather than a second instance being created.
        mRecyclerFragment = (RecyclerFragment) fragmentManager
                .findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");

        if (mRecyclerFragment == null) {
            mRecyclerFragment = new EleaveReportActivity.EleaveReportFragment();
        }

        // The arguments bundle is rebuilt on every onCreate. It carries the server action as a
        // Serializable under the RecyclerFragment argument key.
        final Bundle bundle = new Bundle();
        bundle.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION",
                mTableServerAction);
        mRecyclerFragment.setArguments(bundle);

        // The fragment is added only on a first launch. On recreation the restored fragment is
        // already attached to the container, and adding it again would place a second copy there.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.container, mRecyclerFragment,
                            "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                    .commit();
        }

    }

    /**
     * The list screen for the report. It owns the adapter, parses incoming report text in
     * executeTask, and binds the header row separately from the list rows.
     */
    public static class EleaveReportFragment extends RecyclerFragment {

        /**
         * Orders records by their parse-time index, so rows keep the order they had in the input
         * text. The record parsed with index 1 comes before index 2, and so on, whatever the
         * usernames or leave values are.
         */
        private static final Comparator<EleaveReport> INDEX_COMPARATOR
                = Comparators.comparing(EleaveReport::getIndex);

        /**
         * Created once per fragment instance in onCreate rather than in onCreateView. The adapter
         * and its rows therefore outlive a destroyed and rebuilt view, and onResume attaches the
         * same adapter to the new RecyclerView.
         */
        private EleaveReportAdapter mAdapter;

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mAdapter = new EleaveReportAdapter(INDEX_COMPARATOR);
        }

        @Override
        public View onCreateView(final LayoutInflater inflater,
                                 final ViewGroup container,
                                 final Bundle savedInstanceState) {
            // mProgressBar and mRecyclerView are inherited fields. They are reassigned on every
            // inflation, so onResume and executeTask always work with the views of the current
            // layout.
            final View root = inflater.inflate(R.layout.activity_eleave_report, container, false);
            mProgressBar = root.findViewById(R.id.progress_bar);
            mRecyclerView = root.findViewById(android.R.id.list);
            return root;
        }

        @Override
        public void onResume() {
            // Runs after onCreateView, so mRecyclerView has been found. The identity check skips a
            // redundant setAdapter when the same view is resumed again.
            super.onResume();
            // The adapter and a layout manager are set when missing.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }

        }

        /**
         * Parses the report text and shows it. Rows come from FormatHelper.splitLevel2InputString,
         * and the values within a row from FormatHelper.splitInputString. Each call creates its
         * own single-thread executor to do the parsing off the UI thread.
         */
        @Override
        protected void executeTask(String data) {
            // The worker thread is marked daemon, so a parse still running does not keep the
            // process's JVM alive on its own.
            final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
                final Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                return thread;
            });
            executor.execute(() -> {
                // The fragment may already be detached when the task starts. With no activity
                // there is nowhere to post UI work, so the task returns before parsing anything.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // Views may be touched only on the UI thread. Each visibility change and each bind
                // is therefore posted through runOnUiThread instead of being done on this worker
                // thread.
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

                // Filled only on this worker thread and handed over once the loop ends. The
                // adapter never sees a list that is still being built.
                List<EleaveReport> eleaveReports = new ArrayList<>();

                String[] eleaveReportArray = FormatHelper.splitLevel2InputString(data);

                // The first row holds the column headers
                boolean isHeader = true;

                // A counter shared by every row, header included. It becomes the record's index in
                // place of the INDEX column of the input, which is never read.
                int index = 0;

                for (String s : eleaveReportArray) {
                    // Each row is split into its values independently, so rows may differ in
                    // length as long as each reaches the last column read below.
                    String[] valueArray = FormatHelper.splitInputString(s);

                    for (String s1 : valueArray) {
                        System.out.println(s1);
                    }

                    // Values are picked by enum ordinal. USERNAME is ordinal 1, and LEAVE_1 to
                    // LEAVE_23 are ordinals 2 to 24, so each row needs at least 25 values and
                    // anything past position 24 is ignored. A shorter row throws
                    // ArrayIndexOutOfBoundsException on this worker thread, and the posted
                    // replaceAll below is never reached.
                    EleaveReport eleaveReport = new EleaveReport(index,
                            valueArray[EleaveReportColumn.USERNAME.ordinal()],
                            valueArray[EleaveReportColumn.LEAVE_1.ordinal()],
                            valueArray[EleaveReportColumn.LEAVE_2.ordinal()],
                            valueArray[EleaveReportColumn.LEAVE_3.ordinal()],
                            valueArray[EleaveReportColumn.LEAVE_4.ordinal()],
                            valueArray[EleaveReportColumn.LEAVE_5.ordinal()],
                            valueArray[EleaveReportColumn.LEAVE_6.ordinal()],
                            valueArray[EleaveReportColumn.LEAVE_7.ordinal()],
                            valueArray[EleaveReportColumn.LEAVE_8.ordinal()],
                            valueArray[EleaveReportColumn.LEAVE_9.ordinal()],
                            valueArray[EleaveReportColumn.LEAVE_10.ordinal()],
                            valueArray[EleaveReportColumn.LEAVE_11.ordinal()],
                            valueArray[EleaveReportColumn.LEAVE_12.ordinal()],
                            valueArray[EleaveReportColumn.LEAVE_13.ordinal()],
                            valueArray[EleaveReportColumn.LEAVE_14.ordinal()],
                            valueArray[EleaveReportColumn.LEAVE_15.ordinal()],
                            valueArray[EleaveReportColumn.LEAVE_16.ordinal()],
                            valueArray[EleaveReportColumn.LEAVE_17.ordinal()],
                            valueArray[EleaveReportColumn.LEAVE_18.ordinal()],
                            valueArray[EleaveReportColumn.LEAVE_19.ordinal()],
                            valueArray[EleaveReportColumn.LEAVE_20.ordinal()],
                            valueArray[EleaveReportColumn.LEAVE_21.ordinal()],
                            valueArray[EleaveReportColumn.LEAVE_22.ordinal()],
                            valueArray[EleaveReportColumn.LEAVE_23.ordinal()]

                    );

                    // Incremented for the header too. With one header and three data rows, the
                    // records get 0, 1, 2 and 3, and INDEX_COMPARATOR later restores exactly that
                    // order.
                    index++;

                    if (isHeader) {

                        // The header is not part of the adapter. A holder is built around the
                        // activity's eleave_report_header view with isHeader true, so it gets
                        // neither index text nor cell colours. That view must contain the same
                        // child ids the holder constructor looks up.
                        EleaveReportAdapter.EleaveReportViewHolder headerHolder =
                                new EleaveReportAdapter.EleaveReportViewHolder(
                                        activity.findViewById(R.id.eleave_report_header),
                                        true);

                        // eleaveReport and headerHolder are effectively final within this
                        // iteration. The posted lambda therefore binds this header record even
                        // though the loop has moved on by the time it runs.
                        activity.runOnUiThread(() -> headerHolder.bindData(eleaveReport));

                        isHeader = false;

                    } else {

                        // Only non-header rows reach the adapter. Input with a single row yields
                        // an empty list and shows only the header.
                        eleaveReports.add(eleaveReport);
                    }

                }

                // Posted after the header bind from the same thread, so it runs after it on the UI
                // thread. replaceAll swaps the whole data set in one batch. Empty input still
                // reaches this point with an empty list, and the progress bar is hidden either
                // way.
                activity.runOnUiThread(() -> {
                    mAdapter.replaceAll(eleaveReports);
                    mProgressBar.setVisibility(View.GONE);
                });


            });
            // Shutting down right after execute still lets the queued task run to the end. After
            // that the thread can exit, and no further task is accepted.
            executor.shutdown();

        }

        /**
         * The list adapter. It keeps records in the inherited mSortedList and turns each
         * SortedList change into the matching RecyclerView notification.
         */
        private static class EleaveReportAdapter
                extends SortedListAdapter<EleaveReportAdapter.EleaveReportViewHolder, EleaveReport> {

            public EleaveReportAdapter(final Comparator<EleaveReport> comparator) {
                super();
                // The callback is how SortedList reports inserts, removals and moves to the
                // adapter. The comparator passed in decides the row order.
                mSortedList = new SortedList<>(EleaveReport.class,
                        new SortedList.Callback<EleaveReport>() {

                            @Override
                            public int compare(final EleaveReport o1, final EleaveReport o2) {
                                // Delegates to the supplied comparator, which here is
                                // INDEX_COMPARATOR, so the sort key is the parse-time index.
                                return comparator.compare(o1, o2);
                            }

                            @Override
                            public void onChanged(final int position, final int count) {
                                notifyItemRangeInserted(position, count);
                            }

                            @Override
                            public boolean areContentsTheSame(final EleaveReport oldItem,
                                                              final EleaveReport newItem) {
                                // EleaveReport does not override equals, so this is an identity
                                // check, the same as areItemsTheSame.
                                return oldItem.equals(newItem);
                            }

                            @Override
                            public boolean areItemsTheSame(final EleaveReport item1,
                                                           final EleaveReport item2) {
                                // Identity comparison. Each parse creates new record objects, so
                                // during replaceAll no old record matches a new one. Every old row
                                // is removed and every new one inserted.
                                return item1 == item2;
                            }

                            @Override
                            public void onInserted(final int position,
                                                   final int count) {
                                notifyItemRangeInserted(position, count);
                            }

                            @Override
                            public void onRemoved(final int position,
                                                  final int count) {
                                notifyItemRangeRemoved(position, count);
                            }

                            @Override
                            public void onMoved(final int fromPosition,
                                                final int toPosition) {
                                notifyItemMoved(fromPosition, toPosition);
                            }
                        });
            }

            @NonNull
            @Override
            public EleaveReportViewHolder onCreateViewHolder(@NonNull final ViewGroup parent,
                                                             final int viewType) {
                // Adapter rows use the entry layout and the one-argument constructor, so isHeader
                // is false for every row the adapter creates.
                final View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.activity_eleave_report_entry, parent, false);
                return new EleaveReportViewHolder(view);
            }

            @Override
            public void onBindViewHolder(@NonNull final EleaveReportViewHolder holder,
                                         final int position) {
                // position indexes the SortedList directly, so rows appear in INDEX_COMPARATOR
                // order.
                holder.bindData(mSortedList.get(position));
            }

            /**
             * Used both for recycled list rows (isHeader false) and for the single header view
             * (isHeader true). isHeader controls whether cells are coloured and the index is written.
             */
            static class EleaveReportViewHolder extends RecyclerView.ViewHolder {
                /**
                 * Used by onCreateViewHolder. Any holder made this way is a normal list row, not
                 * the header.
                 */
                EleaveReportViewHolder(View itemView) {
                    this(itemView, false);
                }

                /**
                 * Looks up the index cell, the username cell and, for each of the 23 leave
                 * columns, a divider view and a text cell. Both the entry layout and the header
                 * view must supply all of these ids.
                 */
                public EleaveReportViewHolder(@NonNull View itemView, boolean isHeader) {
                    super(itemView);
                    textIndex = itemView.findViewById(R.id.eleave_report_index);
                    textUsername = itemView.findViewById(R.id.eleave_report_username);

                    line1 = itemView.findViewById(R.id.eleave_report_line_1);
                    textLeave1 = itemView.findViewById(R.id.eleave_report_1);

                    line2 = itemView.findViewById(R.id.eleave_report_line_2);
                    textLeave2 = itemView.findViewById(R.id.eleave_report_2);

                    line3 = itemView.findViewById(R.id.eleave_report_line_3);
                    textLeave3 = itemView.findViewById(R.id.eleave_report_3);

                    line4 = itemView.findViewById(R.id.eleave_report_line_4);
                    textLeave4 = itemView.findViewById(R.id.eleave_report_4);

                    line5 = itemView.findViewById(R.id.eleave_report_line_5);
                    textLeave5 = itemView.findViewById(R.id.eleave_report_5);

                    line6 = itemView.findViewById(R.id.eleave_report_line_6);
                    textLeave6 = itemView.findViewById(R.id.eleave_report_6);

                    line7 = itemView.findViewById(R.id.eleave_report_line_7);
                    textLeave7 = itemView.findViewById(R.id.eleave_report_7);

                    line8 = itemView.findViewById(R.id.eleave_report_line_8);
                    textLeave8 = itemView.findViewById(R.id.eleave_report_8);

                    line9 = itemView.findViewById(R.id.eleave_report_line_9);
                    textLeave9 = itemView.findViewById(R.id.eleave_report_9);

                    line10 = itemView.findViewById(R.id.eleave_report_line_10);
                    textLeave10 = itemView.findViewById(R.id.eleave_report_10);

                    line11 = itemView.findViewById(R.id.eleave_report_line_11);
                    textLeave11 = itemView.findViewById(R.id.eleave_report_11);

                    line12 = itemView.findViewById(R.id.eleave_report_line_12);
                    textLeave12 = itemView.findViewById(R.id.eleave_report_12);

                    line13 = itemView.findViewById(R.id.eleave_report_line_13);
                    textLeave13 = itemView.findViewById(R.id.eleave_report_13);

                    line14 = itemView.findViewById(R.id.eleave_report_line_14);
                    textLeave14 = itemView.findViewById(R.id.eleave_report_14);

                    line15 = itemView.findViewById(R.id.eleave_report_line_15);
                    textLeave15 = itemView.findViewById(R.id.eleave_report_15);

                    line16 = itemView.findViewById(R.id.eleave_report_line_16);
                    textLeave16 = itemView.findViewById(R.id.eleave_report_16);

                    line17 = itemView.findViewById(R.id.eleave_report_line_17);
                    textLeave17 = itemView.findViewById(R.id.eleave_report_17);

                    line18 = itemView.findViewById(R.id.eleave_report_line_18);
                    textLeave18 = itemView.findViewById(R.id.eleave_report_18);

                    line19 = itemView.findViewById(R.id.eleave_report_line_19);
                    textLeave19 = itemView.findViewById(R.id.eleave_report_19);

                    line20 = itemView.findViewById(R.id.eleave_report_line_20);
                    textLeave20 = itemView.findViewById(R.id.eleave_report_20);

                    line21 = itemView.findViewById(R.id.eleave_report_line_21);
                    textLeave21 = itemView.findViewById(R.id.eleave_report_21);

                    line22 = itemView.findViewById(R.id.eleave_report_line_22);
                    textLeave22 = itemView.findViewById(R.id.eleave_report_22);

                    line23 = itemView.findViewById(R.id.eleave_report_line_23);
                    textLeave23 = itemView.findViewById(R.id.eleave_report_23);

                    this.isHeader = isHeader;
                }

                private final TextView textIndex;
                private final TextView textUsername;

                /**
                 * line1 to line23 are divider views, each paired with the textLeave field of the
                 * same number. bindLeaveField always shows or hides a pair together.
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
                 * Fixed at construction. It decides whether bindData writes the index and whether
                 * bindLeaveField sets background colours.
                 */
                private final boolean isHeader;

                /**
                 * Binds one record into this holder. Every leave pair is rebound on each call, so
                 * a recycled holder shows nothing left over from the record it held before.
                 */
                private void bindData(@NonNull EleaveReport eleaveReport) {

                    // The header row takes index 0, so the user rows are numbered from 1; the
                    // header keeps its own index cell.
                    if (!isHeader) {
                        // String.format with %s renders the int as plain text, so index 7 is shown
                        // as "7".
                        textIndex.setText(String.format("%s", eleaveReport.getIndex()));
                    }
                    textUsername.setText(eleaveReport.getUsername());

                    // Leave values are bound in column order 1 to 23, each into the divider and
                    // cell pair of the same number found in the constructor.
                    bindLeaveField(line1, textLeave1, eleaveReport.getLeave1());

                    bindLeaveField(line2, textLeave2, eleaveReport.getLeave2());

                    bindLeaveField(line3, textLeave3, eleaveReport.getLeave3());

                    bindLeaveField(line4, textLeave4, eleaveReport.getLeave4());

                    bindLeaveField(line5, textLeave5, eleaveReport.getLeave5());

                    bindLeaveField(line6, textLeave6, eleaveReport.getLeave6());

                    bindLeaveField(line7, textLeave7, eleaveReport.getLeave7());

                    bindLeaveField(line8, textLeave8, eleaveReport.getLeave8());

                    bindLeaveField(line9, textLeave9, eleaveReport.getLeave9());

                    bindLeaveField(line10, textLeave10, eleaveReport.getLeave10());

                    bindLeaveField(line11, textLeave11, eleaveReport.getLeave11());

                    bindLeaveField(line12, textLeave12, eleaveReport.getLeave12());

                    bindLeaveField(line13, textLeave13, eleaveReport.getLeave13());

                    bindLeaveField(line14, textLeave14, eleaveReport.getLeave14());

                    bindLeaveField(line15, textLeave15, eleaveReport.getLeave15());

                    bindLeaveField(line16, textLeave16, eleaveReport.getLeave16());

                    bindLeaveField(line17, textLeave17, eleaveReport.getLeave17());

                    bindLeaveField(line18, textLeave18, eleaveReport.getLeave18());

                    bindLeaveField(line19, textLeave19, eleaveReport.getLeave19());

                    bindLeaveField(line20, textLeave20, eleaveReport.getLeave20());

                    bindLeaveField(line21, textLeave21, eleaveReport.getLeave21());

                    bindLeaveField(line22, textLeave22, eleaveReport.getLeave22());

                    bindLeaveField(line23, textLeave23, eleaveReport.getLeave23());

                }

                /**
                 * Shows or hides one column cell together with its divider, then sets its text
                 * and, for list rows, its background. text must not be null.
                 */
                private void bindLeaveField(View lineView, TextView textView, String text) {
                    // An empty value sets both the divider and the cell to GONE, so the column
                    // takes no space in this row. The decision is made per cell, so the header and
                    // each row hide only their own empty cells.
                    if (text.isEmpty()) {
                        lineView.setVisibility(View.GONE);
                        textView.setVisibility(View.GONE);
                    } else {
                        // Visibility is set back to VISIBLE explicitly because a recycled holder
                        // may have had this cell hidden for an earlier record.
                        lineView.setVisibility(View.VISIBLE);
                        textView.setVisibility(View.VISIBLE);
                        textView.setText(text);
                        // Header cells get no colour here and keep whatever background their
                        // layout gives them.
                        if (!isHeader) {
                            // The match is exact. Only "0" gets white, while any other non-empty
                            // value, such as "1", "0.5" or "00", gets holo_green_light.
                            if (text.contentEquals("0")) {
                                // Both branches set a colour. Without that, a recycled row would
                                // keep the green background of the record it showed before.
                                textView.setBackgroundColor(
                                        ContextCompat.getColor(
                                                textView.getContext(), android.R.color.white));
                            } else {
                                textView.setBackgroundColor(
                                        ContextCompat.getColor(
                                                textView.getContext(), android.R.color.holo_green_light));
                            }
                        }
                    }
                }


            }
        }


        /**
         * An immutable record of one parsed row: the parse-time index, the username, and the 23
         * leave values as the raw strings split from the input. No value is converted or checked.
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

            /**
             * Takes all 25 values positionally. The order of leave1 to leave23 must match the
             * LEAVE_1 to LEAVE_23 lookups in executeTask.
             */
            public EleaveReport(int index, String username, String leave1,
                                String leave2, String leave3, String leave4,
                                String leave5, String leave6, String leave7,
                                String leave8, String leave9, String leave10,
                                String leave11, String leave12, String leave13,
                                String leave14, String leave15, String leave16,
                                String leave17, String leave18, String leave19,
                                String leave20, String leave21, String leave22,
                                String leave23) {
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

            /**
             * The sort key read by INDEX_COMPARATOR. The header is 0 and data rows start at 1.
             */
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
         * Column positions within a split row, used only through ordinal(). Reordering or
         * inserting constants changes which input value each record field receives. INDEX holds
         * position 0, which executeTask skips.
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
