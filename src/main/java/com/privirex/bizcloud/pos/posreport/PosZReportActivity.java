/*
 * Shows a point-of-sale Z report for a date range and branch as one scrolling list of headers and
 * label/value rows. A report run is four server requests chained through onActionComplete: each
 * reply appends its rows to the adapter and only then asks for the next section, and the progress
 * bar stays visible from the first request until the last reply. Rows live in a SortedList ordered
 * by an integer index, so the adapter's index counter, read and advanced by every stage, is what
 * fixes display order. The date range and loaded rows go into the instance state bundle, so a
 * recreated screen shows them without asking the server again.
 */
package com.privirex.bizcloud.pos.posreport;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.BaseActivity;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ServerActionHelper.ServerAction;
import com.privirex.bizcloud.helper.SortedListAdapter;
import com.privirex.bizcloud.parcelable.BaseParcelable;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

import java9.util.Comparators;

/**
 * Activity that owns the date range, starts the request chain and turns each server reply into
 * adapter rows.
 */
public class PosZReportActivity extends BaseActivity {

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate; the two date keys hold
     * epoch milliseconds.
     */
    public static final String SAVED_REPORT_DATA = "com.privirex.bizcloud.pos.posreport.PosZReportActivity.SAVED_REPORT_DATA";
    public static final String SAVED_FROM_DATE = "com.privirex.bizcloud.pos.posreport.PosZReportActivity.SAVED_FROM_DATE";
    public static final String SAVED_TO_DATE = "com.privirex.bizcloud.pos.posreport.PosZReportActivity.SAVED_TO_DATE";

    /**
     * Orders items by their index field alone, so the adapter's display order is exactly the order
     * in which indices were handed out.
     */
    private static final Comparator<BaseItem> INDEX_COMPARATOR = Comparators.comparing(BaseItem::getIndex);

    /**
     * Branch identifier sent with every report request; it falls back to an empty string when the
     * preference is missing.
     */
    private String branchUUID;
    private ZReportAdapter mAdapter;
    private Calendar fromDate;
    private Calendar toDate;
    private RecyclerView mRecyclerView;
    /**
     * True only until the first onResume of a fresh start; a restore from saved state clears it so
     * the report is not requested again.
     */
    private boolean isFirstCreate = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pos_z_report);

        mRecyclerView = (RecyclerView) findViewById(android.R.id.list);

        mAdapter = new ZReportAdapter(INDEX_COMPARATOR);
        // These callbacks run only after a row click, by which time fromDate and toDate have been
        // assigned below, so capturing the fields before they are created is harmless.
        mAdapter.setOnParameterClickListener(new ZReportAdapter.OnParameterClickListener() {
            @Override
            public void onFromDateClick() {
                // The picker opens on the current fromDate; picking a day mutates that same
                // Calendar in place, keeping its time of day, and then refreshes the From row.
                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance((view, year, monthOfYear, dayOfMonth) -> {
                    fromDate.set(year, monthOfYear, dayOfMonth);
                    mAdapter.setFromDate(fromDate);
                }, fromDate);
                datePickerDialog.show(getSupportFragmentManager(), "ZReportDatePicker");
            }

            @Override
            public void onToDateClick() {
                // Same flow as the From picker but for toDate and the To row.
                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance((view, year, monthOfYear, dayOfMonth) -> {
                    toDate.set(year, monthOfYear, dayOfMonth);
                    mAdapter.setToDate(toDate);
                }, toDate);
                datePickerDialog.show(getSupportFragmentManager(), "ZReportDatePicker");
            }
        });

        fromDate = Calendar.getInstance();
        toDate = Calendar.getInstance();

        // On restore, the saved rows replace the freshly reset ones and the dates come back from
        // their stored milliseconds.
        if (savedInstanceState != null) {
            mAdapter.replaceAll(savedInstanceState.<BaseItem>getParcelableArrayList(SAVED_REPORT_DATA));
            fromDate.setTimeInMillis(savedInstanceState.getLong(SAVED_FROM_DATE));
            toDate.setTimeInMillis(savedInstanceState.getLong(SAVED_TO_DATE));
            isFirstCreate = false;
        } else {
            // Fresh start defaults to the whole current month: day 1 through the month's last day,
            // for example 1 to 30 in a 30-day month.
            fromDate.set(Calendar.DATE, 1);
            toDate.set(Calendar.DATE, toDate.getActualMaximum(Calendar.DATE));
        }

        branchUUID = mSharedPreferences.getString(getString(R.string.saved_branch), "");

        // Writes both dates into the parameter rows at positions 1 and 2; on restore this also
        // overwrites whatever text the restored rows carried.
        mAdapter.setFromDate(fromDate);
        mAdapter.setToDate(toDate);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Adapter and layout manager are attached only when missing, so later resumes leave the
        // list and its scroll position as they are.
        if (mRecyclerView.getAdapter() != mAdapter) {
            mRecyclerView.setAdapter(mAdapter);
        }
        if (mRecyclerView.getLayoutManager() == null) {
            final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            mRecyclerView.setLayoutManager(layoutManager);
        }

        if (isFirstCreate) {
            isFirstCreate = false;
            requestReport();
        }
    }

    /**
     * Starts the chain with the first section; the remaining three requests are issued from
     * onActionComplete as each reply arrives.
     */
    private void requestReport() {
        mServerActionHelper.getAction(
                ServerAction.POS_Z_REPORT,
                FormatHelper.formatInputDate(fromDate), FormatHelper.formatInputDate(toDate), branchUUID
        );
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pos_z_report, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Submit is ignored while the progress bar is shown, which keeps a second chain from
        // starting while one is still filling the shared index.
        if (item.getItemId() == R.id.action_submit && mProgressBar.getVisibility() == View.GONE) {
            requestReport();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong(SAVED_FROM_DATE, fromDate.getTimeInMillis());
        outState.putLong(SAVED_TO_DATE, toDate.getTimeInMillis());
        // getItems copies the SortedList into an ArrayList in display order, the form the bundle
        // accepts.
        outState.putParcelableArrayList(SAVED_REPORT_DATA, mAdapter.getItems());
        super.onSaveInstanceState(outState);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onActionComplete(ServerAction serverAction, String result, boolean isSuccess) {
        switch (serverAction) {
            // First stage: clears earlier results back to the three parameter items, then lists
            // sales per item category and a total row.
            case POS_Z_REPORT: {
                mAdapter.resetItems();

                // After the reset this is 3, since indices 0 to 2 belong to the Parameters header
                // and the From and To rows.
                int index = mAdapter.getIndex();

                String[] values;
                List<BaseItem> list = new ArrayList<>();
                double quantity = 0;
                double amount = 0;

                // The reply is split into one string per category, and each of those into fields;
                // field 1 is shown as the label, field 9 as quantity and field 2 as amount.
                values = FormatHelper.splitLevel2InputString(result);
                list.add(new Header(index++, "Item Categories"));
                for (String value : values) {
                    final String[] splitValues = FormatHelper.splitInputString(value);
                    list.add(
                            new ReportRow(
                                    index++,
                                    splitValues[1],
                                    FormatHelper.formatQuantity(splitValues[9]),
                                    FormatHelper.formatCurrency(splitValues[2])
                            )
                    );
                    // Running sums for the total row; with quantities 2 and 3 and amounts 10.5 and
                    // 4.5 the total row shows 5 and 15.0. Fields that do not parse as numbers
                    // throw NumberFormatException here.
                    quantity += Double.parseDouble(splitValues[9]);
                    amount += Double.parseDouble(splitValues[2]);
                }
                // With the reset index of 3, the Item Categories header takes 3, two categories
                // take 4 and 5, this total row takes 6, and setIndex stores 7 for the next stage.
                list.add(
                        new ReportRow(
                                index++,
                                "Total Item Sales",
                                FormatHelper.formatQuantity(FormatHelper.formatCurrency(quantity)),
                                FormatHelper.formatCurrency(amount)
                        )
                );

                mAdapter.addAll(list);
                mAdapter.setIndex(index);

                // Requested only after this section's rows are added, so the next stage always
                // finds the counter already advanced.
                mServerActionHelper.getAction(
                        ServerAction.POS_Z_REPORT_RECEIPT_SALES,
                        FormatHelper.formatInputDate(fromDate), FormatHelper.formatInputDate(toDate), branchUUID
                );
                break;
            }
            // Second stage: a header with empty text as a separator, then one Receipt Sales row.
            case POS_Z_REPORT_RECEIPT_SALES: {
                int index = mAdapter.getIndex();
                // The literal marker text is removed before splitting; field 0 is shown
                // unformatted as the count and field 1 as currency.
                String[] values = FormatHelper.splitInputString(result.replace("(^|^)", ""));
                mAdapter.addItem(new Header(index++));
                mAdapter.addItem(
                        new ReportRow(
                                index++,
                                "Receipt Sales",
                                values[0],
                                FormatHelper.formatCurrency(values[1])
                        )
                );
                mAdapter.setIndex(index);

                mServerActionHelper.getAction(
                        ServerAction.POS_Z_REPORT_PAYMENT,
                        FormatHelper.formatInputDate(fromDate), FormatHelper.formatInputDate(toDate), branchUUID
                );
                break;
            }
            // Third stage: a separator header followed by one row per payment record, with fields
            // 0, 1 and 2 as label, middle column and currency amount.
            case POS_Z_REPORT_PAYMENT: {
                int index = mAdapter.getIndex();
                String[] values = FormatHelper.splitLevel2InputString(result);
                List<BaseItem> list = new ArrayList<>();
                list.add(new Header(index++));
                for (String value : values) {
                    final String[] splitValues = FormatHelper.splitInputString(value);
                    list.add(
                            new ReportRow(
                                    index++,
                                    splitValues[0],
                                    splitValues[1],
                                    FormatHelper.formatCurrency(splitValues[2])
                            )
                    );
                }
                mAdapter.addAll(list);
                mAdapter.setIndex(index);

                mServerActionHelper.getAction(
                        ServerAction.POS_Z_REPORT_OTHERS,
                        FormatHelper.formatInputDate(fromDate), FormatHelper.formatInputDate(toDate), branchUUID
                );
                break;
            }
            // Final stage: setOthers appends the remaining sections and advances the adapter's
            // counter by itself, after which the progress bar is hidden and Submit works again.
            case POS_Z_REPORT_OTHERS: {
                String[] values = FormatHelper.splitInputString(result.replace("(^|^)", ""));
                mAdapter.setOthers(values);

                mProgressBar.setVisibility(View.GONE);
                break;
            }
        }
        // The base class still sees every completed action, including the four handled here.
        super.onActionComplete(serverAction, result, isSuccess);
    }

    /**
     * Common parent of list items; index decides sort position and type decides which view holder
     * binds the item.
     */
    private abstract static class BaseItem extends BaseParcelable {

        protected int index;

        /**
         * Never written to a parcel; each subclass's parcel constructor sets it again, so a
         * restored item keeps its kind.
         */
        public Type type;

        @Override
        public int describeContents() {
            return 0;
        }

        public Type getType() {
            return type;
        }

        public int getIndex() {
            return index;
        }

        /**
         * HEADER items get the header layout; every other value is laid out as a report row.
         */
        enum Type {
            HEADER, ROW
        }
    }


    /**
     * Section title row; a blank title makes it a plain separator between sections.
     */
    static class Header extends BaseItem {

        private final String header;

        public Header(int index, String header) {
            this.index = index;
            this.header = header;
            this.type = Type.HEADER;
        }

        /**
         * Reads fields in the same order writeToParcel writes them, index then title; changing one
         * side without the other corrupts restored state.
         */
        public Header(Parcel parcel) {
            this.index = parcel.readInt();
            this.header = parcel.readString();
            this.type = Type.HEADER;
        }

        public Header(int index) {
            this(index, "");
        }

        public String getHeader() {
            return header;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.index);
            dest.writeString(this.header);
        }

        /**
         * Needed for getParcelableArrayList in onCreate to rebuild headers from the saved bundle.
         */
        public static final Parcelable.Creator<Header> CREATOR = new Parcelable.Creator<Header>() {
            @Override
            public Header createFromParcel(Parcel source) {
                return new Header(source);
            }

            @Override
            public Header[] newArray(int size) {
                return new Header[size];
            }
        };
    }

    /**
     * Label row with two value columns: value2 is the middle column, such as a quantity, and value
     * is the right-hand column.
     */
    private static class ReportRow extends BaseItem {

        private final String parameter;
        private final String value2;
        /**
         * Left non-final because the From and To rows are rewritten in place when a date is
         * picked.
         */
        private String value;

        public ReportRow(int index, String parameter, String value2, String value) {
            this.index = index;
            this.parameter = parameter;
            this.value2 = value2;
            this.value = value;
            this.type = Type.ROW;
        }

        /**
         * Field order must match writeToParcel: index, parameter, value2, value.
         */
        public ReportRow(Parcel parcel) {
            this.index = parcel.readInt();
            this.parameter = parcel.readString();
            this.value2 = parcel.readString();
            this.value = parcel.readString();
            this.type = Type.ROW;
        }

        /**
         * For rows without a middle column; value2 becomes an empty string.
         */
        public ReportRow(int index, String parameter, String value) {
            this(index, parameter, "", value);
        }

        public String getParameter() {
            return parameter;
        }

        public String getValue2() {
            return value2;
        }

        public String getValue() {
            return value;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.index);
            dest.writeString(this.parameter);
            dest.writeString(this.value2);
            dest.writeString(this.value);
        }

        public static final Parcelable.Creator<ReportRow> CREATOR = new Parcelable.Creator<ReportRow>() {
            @Override
            public ReportRow createFromParcel(Parcel source) {
                return new ReportRow(source);
            }

            @Override
            public ReportRow[] newArray(int size) {
                return new ReportRow[size];
            }
        };
    }

    /**
     * Adapter over a SortedList of headers and report rows; it also holds the shared index counter
     * and the two parameter rows that show the dates.
     */
    private static class ZReportAdapter
            extends SortedListAdapter<ZReportAdapter.BaseViewHolder, BaseItem>
            implements View.OnClickListener {

        /**
         * View type codes returned by getItemViewType and checked in onCreateViewHolder.
         */
        private final static int VIEW_TYPE_HEADER = 100;
        private final static int VIEW_TYPE_ITEM_CATEGORY = 101;

        private OnParameterClickListener onParameterClickListener;

        /**
         * Next free sort index; each section reads it, hands out consecutive values and stores the
         * value one past the last one used.
         */
        private int index;

        /**
         * The From and To rows are built once and reused by every reset, so they keep sort indices
         * 1 and 2.
         */
        private final ReportRow parameterFrom;
        private final ReportRow parameterTo;

        public ZReportAdapter(final Comparator<BaseItem> comparator) {
            super();
            // Bridges SortedList changes into RecyclerView notifications, sorting with the
            // comparator given to the constructor.
            mSortedList = new SortedList<>(BaseItem.class, new SortedList.Callback<BaseItem>() {
                @Override
                public int compare(BaseItem o1, BaseItem o2) {
                    return comparator.compare(o1, o2);
                }

                @Override
                public void onChanged(int position, int count) {
                    notifyItemRangeInserted(position, count);
                }

                @Override
                public boolean areContentsTheSame(BaseItem oldItem, BaseItem newItem) {
                    return oldItem.equals(newItem);
                }

                // Items count as the same only if they are the same object, not merely equal in
                // content.
                @Override
                public boolean areItemsTheSame(BaseItem item1, BaseItem item2) {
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

            parameterFrom = new ReportRow(1, "From", "", "");
            parameterTo = new ReportRow(2, "To", "", "");

            resetItems();
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(final int index) {
            this.index = index;
        }


        /**
         * Puts back the Parameters header at 0 and the From and To rows at 1 and 2, dropping all
         * report rows, and restarts the counter at 3.
         */
        public void resetItems() {
            index = 3;
            List<BaseItem> list = new ArrayList<>();
            list.add(new Header(0, "Parameters"));
            list.add(parameterFrom);
            list.add(parameterTo);
            mSortedList.replaceAll(list);
        }

        /**
         * Copies items out in sorted order for saving into the bundle.
         */
        public ArrayList<BaseItem> getItems() {
            final ArrayList<BaseItem> list = new ArrayList<>();
            for (int i = 0; i < mSortedList.size(); i++) {
                list.add(mSortedList.get(i));
            }
            return list;
        }

        @Override
        public int getItemViewType(int position) {
            if (mSortedList.get(position).type == BaseItem.Type.HEADER)
                return VIEW_TYPE_HEADER;
            else
                return VIEW_TYPE_ITEM_CATEGORY;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_HEADER) {
                final View view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.activity_pos_z_report_header, parent, false
                );
                return new HeaderViewHolder(view);
            } else {
                final View view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.activity_pos_z_report_item_category_entry, parent, false
                );
                view.setOnClickListener(this);
                return new ReportRowViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            holder.bindData(mSortedList.get(position));
        }


        public void setOnParameterClickListener(final OnParameterClickListener onParameterClickListener) {
            this.onParameterClickListener = onParameterClickListener;
        }

        /**
         * Every report row is clickable, but only the rows laid out at positions 1 and 2, the From
         * and To rows sorted there by their indices, open a date picker.
         */
        @Override
        public void onClick(View v) {
            if (onParameterClickListener != null) {
                // Assumes the clicked view is a direct child of the RecyclerView, which holds for
                // item views created in onCreateViewHolder.
                RecyclerView recyclerView = (RecyclerView) v.getParent();
                int position = recyclerView.getChildLayoutPosition(v);
                if (position == 1)
                    onParameterClickListener.onFromDateClick();
                else if (position == 2)
                    onParameterClickListener.onToDateClick();
            }
        }

        /**
         * Targets whatever row sits at position 1 as well as parameterFrom, so it also reaches
         * the unparcelled row after a state restore, which is a different object.
         */
        public void setFromDate(final Calendar fromDate) {
            ((ReportRow) mSortedList.get(1)).value = parameterFrom.value = FormatHelper.formatInputDate(fromDate);
            // The text was changed on the item itself, which the SortedList cannot detect, so
            // position 1 is rebound explicitly.
            notifyItemChanged(1);
        }

        /**
         * Same as setFromDate for the To row at position 2 and the parameterTo object.
         */
        public void setToDate(final Calendar toDate) {
            ((ReportRow) mSortedList.get(2)).value = parameterTo.value = FormatHelper.formatInputDate(toDate);
            notifyItemChanged(2);
        }

        /**
         * Each constant's ordinal is the position of a field in the final stage's reply; inserting
         * or reordering constants shifts the field read for every later one.
         */
        private enum OtherRow {
                TOTAL_COLLECTED,
                TOTAL_UNCOLLECTED,
                TOTAL_TAX,
                TOTAL_SERVICE_CHARGE,
                TOTAL_COLLECTED_TAX,
                COUPON_VALUE,
                COUPON_THIRD_VOUCHER_VALUE,
                TOTAL_CHARGES,
                ROUNDING,
                QUANTITY_REFUND,
                REFUND_AMOUNT,
                QUANTITY_VOID_ITEM,
                AMOUNT_VOID_ITEM,
                QUANTITY_VOID_TAX,
                AMOUNT_VOID_TAX,
                QUANTITY_VOID_RECEIPT,
                AMOUNT_VOID_RECEIPT,
                TOTAL_CASH_OUT,
                TOTAL_CASH_IN,
                CASH_IN_DRAWER,
                TOTAL_CHANGE,
                TOTAL_FLOAT_BALANCE,
                NET_SALES,
                DISCOUNT_AMOUNT,
                TOTAL_TAX_NET,
                TOTAL_SERVICE,
                GROSS_SALES,
                TOTAL_RECEIPT_NUMBER,
                FIRST_RECEIPT_NUMBER,
                LAST_RECEIPT_NUMBER,
                REPORT_PRINTED_ON
        }

        /**
         * Appends the closing sections in a fixed order, giving each item the next counter value;
         * values must hold at least as many fields as the highest ordinal read, or indexing throws
         * ArrayIndexOutOfBoundsException.
         */
        public void setOthers(String[] values) {
            // Post-increment hands the current counter to this item and advances the field, so
            // after the last row the counter sits one past its index.
            int index = this.index++;
            String details = FormatHelper.formatCurrency(values[OtherRow.TOTAL_COLLECTED.ordinal()]);
            addItem(new ReportRow(index, "Total Collected", details));

            index = this.index++;
            details = FormatHelper.formatCurrency(values[OtherRow.TOTAL_UNCOLLECTED.ordinal()]);
            addItem(new ReportRow(index, "Total Uncollected", details));

            index = this.index++;
            addItem(new Header(index));

            index = this.index++;
            details = FormatHelper.formatCurrency(values[OtherRow.TOTAL_TAX.ordinal()]);
            addItem(new ReportRow(index, "Total Tax", details));

            index = this.index++;
            details = FormatHelper.formatCurrency(values[OtherRow.TOTAL_SERVICE.ordinal()]);
            addItem(new ReportRow(index, "Total Service Tax", details));

            index = this.index++;
            details = FormatHelper.formatCurrency(values[OtherRow.TOTAL_COLLECTED_TAX.ordinal()]);
            addItem(new ReportRow(index, "Total Collected Tax", details));

            index = this.index++;
            addItem(new Header(index));

            index = this.index++;
            // Rounding is shown as received, without currency formatting.
            details = values[OtherRow.ROUNDING.ordinal()];
            addItem(new ReportRow(index, "Rounding", details));

            index = this.index++;
            addItem(new Header(index));

            index = this.index++;
            // Quantities are prefixed with "X " in the middle column, with the currency amount on
            // the right.
            String quantity = String.format("X %s", FormatHelper.formatQuantity(values[OtherRow.QUANTITY_REFUND.ordinal()]));
            details = FormatHelper.formatCurrency(values[OtherRow.REFUND_AMOUNT.ordinal()]);
            addItem(new ReportRow(index, "Refund Total", quantity, details));

            index = this.index++;
            quantity = String.format("X %s", FormatHelper.formatQuantity(values[OtherRow.QUANTITY_VOID_ITEM.ordinal()]));
            details = FormatHelper.formatCurrency(values[OtherRow.AMOUNT_VOID_ITEM.ordinal()]);
            addItem(new ReportRow(index, "Void Items", quantity, details));

            index = this.index++;
            quantity = String.format("X %s", FormatHelper.formatQuantity(values[OtherRow.QUANTITY_VOID_TAX.ordinal()]));
            details = FormatHelper.formatCurrency(values[OtherRow.AMOUNT_VOID_TAX.ordinal()]);
            addItem(new ReportRow(index, "Void Tax", quantity, details));

            index = this.index++;
            quantity = String.format("X %s", FormatHelper.formatQuantity(values[OtherRow.QUANTITY_VOID_RECEIPT.ordinal()]));
            details = FormatHelper.formatCurrency(values[OtherRow.AMOUNT_VOID_RECEIPT.ordinal()]);
            addItem(new ReportRow(index, "Void Receipt", quantity, details));

            index = this.index++;
            addItem(new Header(index));

            index = this.index++;
            details = FormatHelper.formatCurrency(values[OtherRow.TOTAL_CASH_OUT.ordinal()]);
            addItem(new ReportRow(index, "Total Cash Out", details));

            index = this.index++;
            details = FormatHelper.formatCurrency(values[OtherRow.TOTAL_CASH_IN.ordinal()]);
            addItem(new ReportRow(index, "Total Cash In", details));

            index = this.index++;
            details = FormatHelper.formatCurrency(values[OtherRow.CASH_IN_DRAWER.ordinal()]);
            addItem(new ReportRow(index, "Cash In Drawer", details));

            index = this.index++;
            addItem(new Header(index));

            index = this.index++;
            details = FormatHelper.formatCurrency(values[OtherRow.TOTAL_CHANGE.ordinal()]);
            addItem(new ReportRow(index, "Change", details));

            index = this.index++;
            details = FormatHelper.formatCurrency(values[OtherRow.TOTAL_FLOAT_BALANCE.ordinal()]);
            addItem(new ReportRow(index, "Float Balance", details));

            index = this.index++;
            addItem(new Header(index));

            index = this.index++;
            details = FormatHelper.formatCurrency(values[OtherRow.NET_SALES.ordinal()]);
            addItem(new ReportRow(index, "Net Sales", details));

            index = this.index++;
            details = FormatHelper.formatCurrency(values[OtherRow.DISCOUNT_AMOUNT.ordinal()]);
            addItem(new ReportRow(index, "+ Total Item Discount", details));

            index = this.index++;
            // Reads the same TOTAL_TAX field already shown in the tax section above.
            details = FormatHelper.formatCurrency(values[OtherRow.TOTAL_TAX.ordinal()]);
            addItem(new ReportRow(index, "+ Total Tax", details));

            index = this.index++;
            details = FormatHelper.formatCurrency(values[OtherRow.TOTAL_SERVICE_CHARGE.ordinal()]);
            addItem(new ReportRow(index, "+ Total Service Charge", details));

            index = this.index++;
            addItem(new Header(index));

            index = this.index++;
            details = FormatHelper.formatCurrency(values[OtherRow.GROSS_SALES.ordinal()]);
            addItem(new ReportRow(index, "Gross Sales", details));

            index = this.index++;
            addItem(new Header(index));

            index = this.index++;
            // Receipt numbers and the print time are shown unformatted.
            details = values[OtherRow.TOTAL_RECEIPT_NUMBER.ordinal()];
            addItem(new ReportRow(index, "Total No. Receipt", details));

            index = this.index++;
            details = values[OtherRow.FIRST_RECEIPT_NUMBER.ordinal()];
            addItem(new ReportRow(index, "First Receipt No.", details));

            index = this.index++;
            details = values[OtherRow.LAST_RECEIPT_NUMBER.ordinal()];
            addItem(new ReportRow(index, "Last Receipt No.", details));

            index = this.index++;
            addItem(new Header(index));

            index = this.index++;
            details = values[OtherRow.REPORT_PRINTED_ON.ordinal()];
            addItem(new ReportRow(index, "Report Printed On", details));
        }

        /**
         * Implemented by the activity to open the From or To date picker.
         */
        interface OnParameterClickListener {
            void onFromDateClick();

            void onToDateClick();
        }

        static class HeaderViewHolder extends BaseViewHolder {

            private final TextView textHeader;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                textHeader = (TextView) itemView.findViewById(R.id.pos_z_report_header);
            }

            @Override
            public void bindData(BaseItem baseItem) {
                // The cast relies on getItemViewType sending only HEADER items to this holder.
                final Header header = (Header) baseItem;
                textHeader.setText(header.getHeader());
            }
        }

        static class ReportRowViewHolder extends BaseViewHolder {

            private final TextView textParameter;
            private final TextView textValue2;
            private final TextView textValue;

            public ReportRowViewHolder(View itemView) {
                super(itemView);
                textParameter = (TextView) itemView.findViewById(R.id.pos_z_report_parameter);
                textValue2 = (TextView) itemView.findViewById(R.id.pos_z_report_value_2);
                textValue = (TextView) itemView.findViewById(R.id.pos_z_report_value);
            }

            @Override
            public void bindData(BaseItem baseItem) {
                // The cast relies on every non-header item being a ReportRow; three-argument rows
                // leave the middle column empty.
                final ReportRow reportRow = (ReportRow) baseItem;
                textParameter.setText(reportRow.getParameter());
                textValue2.setText(reportRow.getValue2());
                textValue.setText(reportRow.getValue());
            }
        }

        /**
         * Shared holder type so onBindViewHolder can bind either layout through one call.
         */
        abstract static class BaseViewHolder extends RecyclerView.ViewHolder {
            public BaseViewHolder(View itemView) {
                super(itemView);
            }

            public abstract void bindData(BaseItem baseItem);
        }
    }
}
