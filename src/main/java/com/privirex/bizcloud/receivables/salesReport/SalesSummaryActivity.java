/*
 * Shows a receivables sales summary as a list, either by month or by item, built from a server
 * result string. The activity reuses or creates one SalesSummaryFragment, gives it the month
 * action in its arguments, and adds it to the container only on a fresh start. The fragment's
 * filter values choose the current action. executeTask then splits the result into rows on a
 * daemon background thread, parses each row's amounts into formatted value objects, and posts the
 * finished list to the matching sorted adapter on the UI thread. Both adapters order rows by the
 * index given during parsing, and both value classes can be written to and rebuilt from a Parcel.
 */
package com.privirex.bizcloud.receivables.salesReport;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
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

public class SalesSummaryActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The month action is the default and is the value passed to the fragment below; it is
        // assigned before the base onCreate runs, so it already holds a value during that call.
        mTableServerAction = ServerActionHelper.ServerAction.RECEIVABLES_SALES_SUMMARY_MONTH;
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the FragmentManager keeps the fragment under this tag, so
        // it is looked up first and a new SalesSummaryFragment is built only when none is found.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new SalesSummaryFragment();
        }

        Bundle args = new Bundle();
        // The action reaches the fragment as a Serializable argument under the fragment's argument
        // key, beside the tag used for lookup above.
        args.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(args);

        // Add the Fragment to the Activity.
        if (savedInstanceState == null) {
            // Runs only on a fresh start: when savedInstanceState is non-null the framework
            // restores the earlier fragment itself, and adding it again would put a second copy in
            // the container.
            fragmentManager.beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                    .commit();
        }
    }

    /**
     * Holds one adapter per report type and points the RecyclerView at whichever one matches
     * mTableServerAction when a parsed result is ready.
     */
    public static class SalesSummaryFragment extends RecyclerFragment {
        /**
         * The item comparator boxes the index through comparing while the month one uses
         * comparingInt; both give ascending index order.
         */
        private static final Comparator<SalesSummaryMonth> INDEX_COMPARATOR_MONTH =
                Comparators.comparingInt(SalesSummaryMonth::getIndex);
        private static final Comparator<SalesSummaryItem> INDEX_COMPARATOR_ITEM =
                Comparators.comparing(SalesSummaryItem::getIndex);
        /**
         * Filter choices for the report type; only the entry at index 1 is matched in
         * setFilterValues, and any other value falls back to the month action.
         */
        private static final String[] salesSummaryTypes =
                {"Monthly Sales", "Item"};

        private SalesSummaryMonthAdapter mSalesSummaryMonthAdapter;
        private SalesSummaryItemAdapter mSalesSummaryItemAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The adapters are built in onCreate rather than onCreateView, so each adapter and the
            // rows it holds last as long as the fragment instance even when its view is torn down
            // and rebuilt.
            mSalesSummaryMonthAdapter = new SalesSummaryMonthAdapter(INDEX_COMPARATOR_MONTH);
            mSalesSummaryItemAdapter = new SalesSummaryItemAdapter(INDEX_COMPARATOR_ITEM);
        }

        /**
         * The Report Type filter (the third value) picks the action: "Item" asks for the item
         * summary, any other type for the summary by month.
         */
        @Override
        public void setFilterValues(ArrayList<String> values) {
            super.setFilterValues(values);
            // Example: values [a, b, "Item"] select the item action, while [a, b, "Monthly Sales"]
            // or a list of only two entries select the month action. The base method runs first
            // with the same list.
            mTableServerAction = values.size() > 2 && salesSummaryTypes[1].equals(values.get(2))
                    ? ServerActionHelper.ServerAction.RECEIVABLES_SALES_SUMMARY_ITEM
                    : ServerActionHelper.ServerAction.RECEIVABLES_SALES_SUMMARY_MONTH;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflated with attachToRoot false because the fragment framework adds the returned
            // view to the container itself. The progress bar and list found here are the views
            // executeTask later updates.
            View view = inflater.inflate(R.layout.activity_sales_summary_month, container, false);
            mProgressBar = view.findViewById(R.id.progress_bar);
            mRecyclerView = view.findViewById(android.R.id.list);
            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Each resume puts the month adapter back if the item adapter, or none, is attached,
            // so a resumed fragment shows month rows until the next result switches it.
            if (mRecyclerView.getAdapter() != mSalesSummaryMonthAdapter) {
                mRecyclerView.setAdapter(mSalesSummaryMonthAdapter);
            }
            // The null check sets the layout manager only once, so a resume does not replace the
            // existing manager and lose its scroll position.
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        /**
         * The branch is picked from mTableServerAction at the time of the call, so the action
         * chosen by setFilterValues must match the row layout of resultStr.
         */
        @Override
        protected void executeTask(String resultStr) {
            // Parse the server result in a background thread and update the list on the UI thread
            switch (mTableServerAction) {
                case RECEIVABLES_SALES_SUMMARY_MONTH: {
                    // A new single-thread executor is made for each call. Its daemon thread does
                    // not hold the JVM open, and the shutdown after execute lets the submitted
                    // task finish before the thread ends rather than cancelling it.
                    ExecutorService executorSalesSummaryMonth =
                            Executors.newSingleThreadExecutor(r -> {
                                Thread t = new Thread(r);
                                t.setDaemon(true);
                                return t;
                            });
                    executorSalesSummaryMonth.execute(() -> {
                        // The fragment may already be detached when the task starts; getActivity
                        // then returns null and the task drops the result without touching any
                        // view. The activity found here is reused for every later UI post in this
                        // task.
                        FragmentActivity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        // Views may only be changed on the UI thread, so each progress bar and
                        // adapter update from this background task is posted through
                        // runOnUiThread.
                        activity.runOnUiThread(() -> {
                            mProgressBar.setVisibility(View.VISIBLE);
                        });
                        double totalDouble;
                        double totalTotal = 0;
                        double totalPaid;
                        double outstandingDouble;
                        SalesSummaryMonth salesSummaryMonth;
                        // splitLevel2InputString gives one string per row and splitInputString
                        // below gives that row's fields; field 0 is never read, because the month
                        // columns start at 1.
                        String[] salesSummaryMonthArray = FormatHelper.splitLevel2InputString(resultStr);
                        List<SalesSummaryMonth> salesSummaryMonthList = new ArrayList<>();
                        int index = 0;
                        // Each row gets the next index, starting at 0, and the index comparator
                        // sorts on it, so the list keeps the server's row order. A malformed
                        // number or a short row ends this task before the UI update, so the
                        // adapter keeps its previous rows and the progress bar is hidden.
                        try {
                            for (String salesSummaryMonthStr : salesSummaryMonthArray) {
                                String[] salesSummaryMonthValue = FormatHelper.splitInputString(salesSummaryMonthStr);
                                // Worked example: a row whose fields 1 to 4 are a date, "120.5",
                                // "100" and "20.5" becomes a SalesSummaryMonth with that date and
                                // the three amounts passed through formatCurrency. A row with
                                // fewer than five fields throws ArrayIndexOutOfBoundsException at
                                // the first column it reads past the end.
                                totalDouble = Double.parseDouble(salesSummaryMonthValue[SalesSummaryMonthColumn.TOTAL.getColumn()]);
                                totalPaid = Double.parseDouble(salesSummaryMonthValue[SalesSummaryMonthColumn.PAID.getColumn()]);
                                outstandingDouble = Double.parseDouble(salesSummaryMonthValue[SalesSummaryMonthColumn.OUTSTANDING.getColumn()]);
                                totalTotal += totalDouble;
                                salesSummaryMonth = new SalesSummaryMonth(index,
                                        salesSummaryMonthValue[SalesSummaryMonthColumn.DATE.getColumn()],
                                        FormatHelper.formatCurrency(totalDouble),
                                        FormatHelper.formatCurrency(totalPaid),
                                        FormatHelper.formatCurrency(outstandingDouble));
                                salesSummaryMonthList.add(salesSummaryMonth);
                                index++;
                            }
                        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                            activity.runOnUiThread(() -> mProgressBar.setVisibility(View.GONE));
                            return;
                        }
                        // The month adapter is set again here because the item branch may have
                        // left the item adapter attached; the parsed list then goes to the adapter
                        // in one replaceAll call before the progress bar is hidden.
                        activity.runOnUiThread(() -> {
                            mRecyclerView.setAdapter(mSalesSummaryMonthAdapter);
                            mSalesSummaryMonthAdapter.replaceAll(salesSummaryMonthList);
                            mProgressBar.setVisibility(View.GONE);
                        });
                    });
                    executorSalesSummaryMonth.shutdown();
                    break;
                }
                case RECEIVABLES_SALES_SUMMARY_ITEM: {
                    // Same per-call daemon executor as the month branch, shut down right after its
                    // single task is submitted.
                    ExecutorService executorSalesSummaryItem =
                            Executors.newSingleThreadExecutor(r -> {
                                Thread t = new Thread(r);
                                t.setDaemon(true);
                                return t;
                            });
                    executorSalesSummaryItem.execute(() -> {
                        FragmentActivity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(() -> {
                            mProgressBar.setVisibility(View.VISIBLE);
                        });
                        double totalDouble;
                        double totalPaid;
                        double outstandingDouble;
                        int totalQuantity;
                        SalesSummaryItem salesSummaryItem;
                        // Item rows are read from fields 1 to 6, so each needs at least seven
                        // fields. The quantity must parse as an int and is turned back into text
                        // with Integer.toString: "3" stays "3", while "3.0" throws
                        // NumberFormatException and ends the task.
                        String[] salesSummaryItemArray = FormatHelper.splitLevel2InputString(resultStr);
                        List<SalesSummaryItem> salesSummaryItemList = new ArrayList<>();
                        int index = 0;
                        try {
                            for (String salesSummaryItemStr : salesSummaryItemArray) {
                                String[] salesSummaryItemValue = FormatHelper.splitInputString(salesSummaryItemStr);
                                totalDouble = Double.parseDouble(salesSummaryItemValue[SalesSummaryItemColumn.TOTAL.getColumn()]);
                                totalQuantity = Integer.parseInt(salesSummaryItemValue[SalesSummaryItemColumn.QUANTITY.getColumn()]);
                                totalPaid = Double.parseDouble(salesSummaryItemValue[SalesSummaryItemColumn.PAID.getColumn()]);
                                outstandingDouble = Double.parseDouble(salesSummaryItemValue[SalesSummaryItemColumn.OUTSTANDING.getColumn()]);
                                // index++ is a post-increment, so the first row gets 0 and the
                                // next 1, the same numbering the month branch uses.
                                salesSummaryItem = new SalesSummaryItem(index++,
                                        salesSummaryItemValue[SalesSummaryItemColumn.DATE.getColumn()],
                                        salesSummaryItemValue[SalesSummaryItemColumn.ITEM.getColumn()],
                                        FormatHelper.formatCurrency(totalDouble),
                                        Integer.toString(totalQuantity),
                                        FormatHelper.formatCurrency(totalPaid),
                                        FormatHelper.formatCurrency(outstandingDouble));
                                salesSummaryItemList.add(salesSummaryItem);
                            }
                        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                            activity.runOnUiThread(() -> mProgressBar.setVisibility(View.GONE));
                            return;
                        }
                        // The RecyclerView is switched to the item adapter before its rows are
                        // replaced; the month adapter keeps its rows and is reattached on the next
                        // resume or month result.
                        activity.runOnUiThread(() -> {
                            mRecyclerView.setAdapter(mSalesSummaryItemAdapter);
                            mSalesSummaryItemAdapter.replaceAll(salesSummaryItemList);
                            mProgressBar.setVisibility(View.GONE);
                        });
                    });
                    executorSalesSummaryItem.shutdown();
                    break;
                }
            }
        }

        /**
         * Wraps a SortedList whose callback forwards inserts, removals and moves to the matching
         * RecyclerView notify calls, so the list view follows the changes the sorted list reports.
         */
        private static class SalesSummaryMonthAdapter extends SortedListAdapter<SalesSummaryMonthAdapter.SalesSummaryMonthViewHolder, SalesSummaryMonth> {
            public SalesSummaryMonthAdapter(Comparator<SalesSummaryMonth> comparator) {
                super();
                mSortedList = new SortedList<>(SalesSummaryMonth.class, new SortedList.Callback<SalesSummaryMonth>() {
                    @Override
                    public int compare(SalesSummaryMonth lhs, SalesSummaryMonth rhs) {
                        // Ordering comes only from the comparator passed to the constructor, which
                        // here sorts on the parse index.
                        return comparator.compare(lhs, rhs);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(SalesSummaryMonth oldItem, SalesSummaryMonth newItem) {
                        // return whether the items' visual representations are the same or not.
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(SalesSummaryMonth item1, SalesSummaryMonth item2) {
                        // This is an identity check: only the same object instance counts as the
                        // same item, so a freshly parsed row never matches a row from an earlier
                        // result, even when all its fields are equal.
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
            public SalesSummaryMonthViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Each month row uses its own entry layout, inflated without attaching because the
                // RecyclerView adds the view itself.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_sales_summary_month_entry, parent, false);
                return new SalesSummaryMonthViewHolder(view);
            }

            @Override
            public void onBindViewHolder(SalesSummaryMonthViewHolder holder, int position) {
                // The position indexes the sorted list, so the row shown at a position is the one
                // at that rank by index.
                holder.bindData(mSortedList.get(position));
            }

            /**
             * Looks up its four views once when the holder is created, so each later bind only
             * sets values.
             */
            static class SalesSummaryMonthViewHolder extends RecyclerView.ViewHolder {
                private final TextView textDate;
                private final EntryFieldView entryTotal;
                private final EntryFieldView entryPaid;
                private final EntryFieldView entryOutstanding;


                SalesSummaryMonthViewHolder(View itemView) {
                    super(itemView);
                    textDate = itemView.findViewById(R.id.sales_summary_date);
                    entryTotal = itemView.findViewById(R.id.sales_summary_total);
                    entryPaid = itemView.findViewById(R.id.sales_summary_paid);
                    entryOutstanding = itemView.findViewById(R.id.sales_summary_outstanding);
                }

                /**
                 * The date goes to a plain TextView and the three amounts to EntryFieldView
                 * values, all as strings already formatted during parsing.
                 */
                private void bindData(SalesSummaryMonth salesSummaryMonth) {
                    textDate.setText(salesSummaryMonth.getDate());
                    entryTotal.setValue(salesSummaryMonth.getTotal());
                    entryPaid.setValue(salesSummaryMonth.getPaid());
                    entryOutstanding.setValue(salesSummaryMonth.getOutstanding());
                }
            }
        }

        /**
         * Same structure as the month adapter, typed for item rows and bound to the item entry
         * layout.
         */
        private static class SalesSummaryItemAdapter extends SortedListAdapter<SalesSummaryItemAdapter.SalesSummaryItemViewHolder, SalesSummaryItem> {
            public SalesSummaryItemAdapter(Comparator<SalesSummaryItem> comparator) {
                super();
                mSortedList = new SortedList<>(SalesSummaryItem.class, new SortedList.Callback<SalesSummaryItem>() {
                    @Override
                    public int compare(SalesSummaryItem lhs, SalesSummaryItem rhs) {
                        return comparator.compare(lhs, rhs);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(SalesSummaryItem oldItem, SalesSummaryItem newItem) {
                        // return whether the items' visual representations are the same or not.
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(SalesSummaryItem item1, SalesSummaryItem item2) {
                        // Identity check, as in the month adapter: rows from separate parses never
                        // count as the same item.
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
            public SalesSummaryItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Item rows use their own entry layout, which carries the extra item field.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_sales_summary_item_entry, parent, false);
                return new SalesSummaryItemViewHolder(view);
            }

            @Override
            public void onBindViewHolder(SalesSummaryItemViewHolder holder, int position) {
                holder.bindData(mSortedList.get(position));
            }

            static class SalesSummaryItemViewHolder extends RecyclerView.ViewHolder {
                private final TextView textDate;
                private final EntryFieldView entryItem;
                private final EntryFieldView entryTotal;
                private final EntryFieldView entryPaid;
                private final EntryFieldView entryOutstanding;


                /**
                 * Finds the five views once; bindData then fills the item name and the amounts.
                 */
                SalesSummaryItemViewHolder(View itemView) {
                    super(itemView);
                    textDate = itemView.findViewById(R.id.sales_summary_date);
                    entryItem = itemView.findViewById(R.id.sales_summary_item);
                    entryTotal = itemView.findViewById(R.id.sales_summary_total);
                    entryPaid = itemView.findViewById(R.id.sales_summary_paid);
                    entryOutstanding = itemView.findViewById(R.id.sales_summary_outstanding);
                }

                private void bindData(SalesSummaryItem salesSummaryItem) {
                    textDate.setText(salesSummaryItem.getDate());
                    entryItem.setValue(salesSummaryItem.getItem());
                    entryTotal.setValue(salesSummaryItem.getTotal());
                    entryPaid.setValue(salesSummaryItem.getPaid());
                    entryOutstanding.setValue(salesSummaryItem.getOutstanding());
                }
            }
        }

        /**
         * Field positions within a split month row. Position 0 is not mapped, so a row needs at
         * least five fields.
         */
        private enum SalesSummaryMonthColumn {
            DATE(1),
            TOTAL(2),
            PAID(3),
            OUTSTANDING(4);

            private final int column;

            SalesSummaryMonthColumn(final int column) {
                this.column = column;
            }

            int getColumn() {
                return column;
            }
        }

        /**
         * Field positions within a split item row, 1 through 6, so a row needs at least seven
         * fields.
         */
        private enum SalesSummaryItemColumn {
            DATE(1),
            ITEM(2),
            TOTAL(3),
            QUANTITY(4),
            PAID(5),
            OUTSTANDING(6);

            private final int column;

            SalesSummaryItemColumn(final int column) {
                this.column = column;
            }

            int getColumn() {
                return column;
            }
        }

        /**
         * Immutable row for the item report: index decides its sort position, and the other fields
         * hold display strings formatted at parse time.
         */
        private static class SalesSummaryItem extends BaseParcelable {
            private final int index;
            private final String date;
            private final String item;
            private final String total;
            private final String quantity;
            private final String paid;
            private final String outstanding;

            SalesSummaryItem(int index, String date, String item, String total, String quantity, String paid, String outstanding) {
                this.index = index;
                this.date = date;
                this.item = item;
                this.total = total;
                this.quantity = quantity;
                this.paid = paid;
                this.outstanding = outstanding;
            }

            /**
             * Reads the fields in exactly the order writeToParcel writes them; adding or
             * reordering a field on one side only would shift every later value.
             */
            SalesSummaryItem(Parcel in) {
                index = in.readInt();
                date = in.readString();
                item = in.readString();
                total = in.readString();
                quantity = in.readString();
                paid = in.readString();
                outstanding = in.readString();
            }

            /**
             * The Parcelable mechanism uses this static CREATOR to rebuild single instances and
             * arrays from a Parcel.
             */
            public static final Parcelable.Creator<SalesSummaryItem> CREATOR = new Parcelable.Creator<SalesSummaryItem>() {
                @Override
                public SalesSummaryItem createFromParcel(Parcel in) {
                    return new SalesSummaryItem(in);
                }

                @Override
                public SalesSummaryItem[] newArray(int size) {
                    return new SalesSummaryItem[size];
                }
            };

            @Override
            public int describeContents() {
                // Returning 0 means the written parcel holds no file descriptors.
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // The write order is index, date, item, total, quantity, paid, outstanding, and
                // the Parcel constructor must read in the same order.
                dest.writeInt(index);
                dest.writeString(date);
                dest.writeString(item);
                dest.writeString(total);
                dest.writeString(quantity);
                dest.writeString(paid);
                dest.writeString(outstanding);
            }

            /**
             * Sort key read by INDEX_COMPARATOR_ITEM.
             */
            public int getIndex() {
                return index;
            }

            String getDate() {
                return date;
            }

            String getItem() {
                return item;
            }

            String getTotal() {
                return total;
            }


            String getPaid() {
                return paid;
            }

            String getOutstanding() {
                return outstanding;
            }
        }

        /**
         * Immutable row for the month report, with the same shape as SalesSummaryItem but without
         * the item and quantity fields.
         */
        private static class SalesSummaryMonth extends BaseParcelable {
            private final int index;
            private final String date;
            private final String total;
            private final String paid;
            private final String outstanding;

            SalesSummaryMonth(int index, String date, String total, String paid, String outstanding) {
                this.index = index;
                this.date = date;
                this.total = total;
                this.paid = paid;
                this.outstanding = outstanding;
            }

            /**
             * Reads in the same order that writeToParcel writes: index, date, total, paid,
             * outstanding.
             */
            SalesSummaryMonth(Parcel in) {
                index = in.readInt();
                date = in.readString();
                total = in.readString();
                paid = in.readString();
                outstanding = in.readString();
            }

            /**
             * Static CREATOR that the Parcelable mechanism uses to rebuild month rows and arrays
             * of them.
             */
            public static final Parcelable.Creator<SalesSummaryMonth> CREATOR = new Parcelable.Creator<SalesSummaryMonth>() {
                @Override
                public SalesSummaryMonth createFromParcel(Parcel in) {
                    return new SalesSummaryMonth(in);
                }

                @Override
                public SalesSummaryMonth[] newArray(int size) {
                    return new SalesSummaryMonth[size];
                }
            };

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // The write order must mirror the Parcel constructor above, or every value after a
                // mismatch lands in the wrong field.
                dest.writeInt(index);
                dest.writeString(date);
                dest.writeString(total);
                dest.writeString(paid);
                dest.writeString(outstanding);
            }

            /**
             * Sort key read by INDEX_COMPARATOR_MONTH; it is the parse position, starting at 0.
             */
            public int getIndex() {
                return index;
            }

            String getDate() {
                return date;
            }


            String getTotal() {
                return total;
            }

            String getPaid() {
                return paid;
            }

            String getOutstanding() {
                return outstanding;
            }
        }
    }
}
