/*
 * Shows a per-branch item sales report as a scrolling list, with a totals row on top. The activity
 * sets the server action and places a list fragment in its container, and passes the action to the
 * fragment as an argument. The fragment receives the report as one delimited string in executeTask
 * and parses it on a background thread into branch rows and running totals. It then posts both to
 * the UI thread, where the adapter shows the totals at position 0 and the rows, ordered by input
 * position, below it. BranchItem and BranchSummary are immutable Parcelable models that the two
 * view holder types bind to their views.
 */
package com.privirex.bizcloud.pos.posreport;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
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
import com.privirex.bizcloud.parcelable.BaseParcelable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java9.util.Comparators;

/**
 * Activity that hosts a single PosBranchItemSalesFragment under the shared RecyclerFragment tag
 * and tells it which server action supplies the report data.
 */
public class PosBranchItemSalesActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the field already holds this action during the base
        // class's own setup and is the value later packed into the fragment arguments.
        mTableServerAction = ServerActionHelper.ServerAction.POS_BRANCH_ITEM_SALES;

        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();

        // After a configuration change the FragmentManager restores the fragment it held, so the
        // tag lookup finds it and no second instance is built.
        mRecyclerFragment = (RecyclerFragment)
                fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");

        // A new fragment is created only when the tag lookup returns nothing, which is the case on
        // first launch.
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new PosBranchItemSalesFragment();
        }

        // The arguments are rebuilt on every onCreate and carry the server action under the same
        // key the RecyclerFragment base class uses for it.
        Bundle args = new Bundle();
        args.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION",
                mTableServerAction);

        mRecyclerFragment.setArguments(args);

        // The add transaction runs only on a fresh start; on recreation the restored fragment is
        // already in the container, and adding it again would put a second copy on screen.
        if (savedInstanceState == null) {
            fragmentManager
                    .beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                    .commit();
        }
    }

    /**
     * List fragment that turns the report string into branch rows plus a totals row and shows them
     * through BranchAdapter.
     */
    public static class PosBranchItemSalesFragment extends RecyclerFragment {

        /**
         * Orders rows by the position they had in the input string, so the sorted list shows
         * branches in the order the server sent them, not by name or value.
         */
        private static final Comparator<BranchItem> INDEX_COMPARATOR =
                Comparators.comparing(BranchItem::getIndex);

        private BranchAdapter mAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The adapter is created once per fragment instance in onCreate, so it and its rows
            // outlive a recreated view and are attached again in onResume.
            mAdapter = new BranchAdapter(INDEX_COMPARATOR);
        }

        @Override
        public void onResume() {
            super.onResume();

            // The adapter is set only when a different one is attached, because setting it again
            // would throw away all bound rows and rebind them on every resume.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            // A layout manager is set only if none is present, so one already in place is kept
            // across resumes.
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        /**
         * Parses the report on a fresh single-thread executor per call and posts the result to the
         * UI thread. The executor is shut down right after the task is queued; the queued task
         * still runs, and the thread ends once it finishes.
         */
        @Override
        protected void executeTask(String data) {
            ExecutorService executor =
                    Executors.newSingleThreadExecutor(r -> {
                        Thread t = new Thread(r);
                        // A daemon thread does not keep the process alive on its own, so an
                        // unfinished parse never holds up exit.
                        t.setDaemon(true);
                        return t;
                    });

            executor.execute(() -> {
                // View changes must happen on the UI thread, so they are posted back to it.
                // The task stops if the fragment is no longer attached when this runs.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // The progress bar shows for the whole parse; every later path, success or parse
                // failure, posts a runnable that hides it again.
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

                // Per-call accumulators: each branch row adds its parsed numbers to these totals,
                // which later become the BranchSummary on the totals row.
                List<BranchItem> branchItemList = new ArrayList<>();
                int index = 0;
                float salesTotalFloat = 0;
                float costTotalFloat = 0;
                float serviceChargeTotalFloat = 0;
                float taxTotalFloat = 0;
                float profitTotalFloat = 0;
                int quantityTotalInt = 0;

                // Each element of the result is handled as one branch row, and each row is split
                // again into column fields read by BranchColumn ordinal.
                String[] levelTwoArray = FormatHelper.splitLevel2InputString(data);

                try {
                    for (String levelTwoString : levelTwoArray) {
                        String[] inputArray = FormatHelper.splitInputString(levelTwoString);

                        float salesFloat = 0;
                        // An empty field counts as zero, so a row with a blank sales column adds
                        // nothing to the total and shows as a formatted zero.
                        if (!TextUtils.isEmpty(inputArray[BranchColumn.SALES.ordinal()])) {
                            salesFloat = Float.parseFloat(inputArray[BranchColumn.SALES.ordinal()]);
                        }

                        int quantityInt = 0;
                        if (!TextUtils.isEmpty(inputArray[BranchColumn.QUANTITY.ordinal()])) {
                            // Quantity is parsed as a double and truncated toward zero, so text
                            // such as "2.7" adds 2 to the total while the row itself shows the raw
                            // text "2.7". With rows "2.5" and "1.5" the totals row reads 3, not 4.
                            quantityInt = (int) Double.parseDouble(inputArray[BranchColumn.QUANTITY.ordinal()]);
                        }

                        float costFloat = 0;
                        if (!TextUtils.isEmpty(inputArray[BranchColumn.COST.ordinal()])) {
                            costFloat = Float.parseFloat(inputArray[BranchColumn.COST.ordinal()]);
                        }

                        float serviceFloat = 0;
                        if (!TextUtils.isEmpty(inputArray[BranchColumn.SERVICE_CHARGE.ordinal()])) {
                            serviceFloat = Float.parseFloat(inputArray[BranchColumn.SERVICE_CHARGE.ordinal()]);
                        }

                        float taxFloat = 0;
                        if (!TextUtils.isEmpty(inputArray[BranchColumn.TAX.ordinal()])) {
                            taxFloat = Float.parseFloat(inputArray[BranchColumn.TAX.ordinal()]);
                        }

                        float profitFloat = 0;
                        if (!TextUtils.isEmpty(inputArray[BranchColumn.PROFIT.ordinal()])) {
                            profitFloat = Float.parseFloat(inputArray[BranchColumn.PROFIT.ordinal()]);
                        }

                        // The item keeps the raw quantity text and the money columns as already
                        // formatted currency strings, so the view holder needs no further
                        // formatting; index records the input order used by the comparator.
                        BranchItem item = new BranchItem(
                                index,
                                inputArray[BranchColumn.BRANCH_NAME.ordinal()],
                                inputArray[BranchColumn.QUANTITY.ordinal()],
                                FormatHelper.formatCurrency(salesFloat),
                                FormatHelper.formatCurrency(costFloat),
                                FormatHelper.formatCurrency(serviceFloat),
                                FormatHelper.formatCurrency(taxFloat),
                                FormatHelper.formatCurrency(profitFloat));

                        // Totals are summed from the parsed numbers, not from the formatted
                        // strings, so rounding done for display never feeds into them.
                        quantityTotalInt += quantityInt;
                        salesTotalFloat += salesFloat;
                        costTotalFloat += costFloat;
                        serviceChargeTotalFloat += serviceFloat;
                        taxTotalFloat += taxFloat;
                        profitTotalFloat += profitFloat;

                        branchItemList.add(item);

                        index++;
                    }
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    // A non-numeric field, or a row with fewer fields than BranchColumn has
                    // constants, ends the whole parse here: nothing is handed to the adapter, so
                    // earlier rows and totals stay on screen, and only the progress bar is hidden.
                    activity.runOnUiThread(() -> mProgressBar.setVisibility(View.GONE));
                    return;
                }

                // Built only after every row has parsed, so the totals row always matches the full
                // list passed to the adapter below.
                BranchSummary branchSummary = new BranchSummary(
                        quantityTotalInt,
                        salesTotalFloat,
                        costTotalFloat,
                        serviceChargeTotalFloat,
                        taxTotalFloat,
                        profitTotalFloat);

                // Both updates run in one UI-thread runnable: the rows are replaced first and
                // setBranchSummary then calls notifyDataSetChanged, so the totals row and every
                // entry are rebound together.
                activity.runOnUiThread(() -> {
                    mAdapter.replaceAll(branchItemList);
                    mAdapter.setBranchSummary(branchSummary);

                    mProgressBar.setVisibility(View.GONE);
                });
            });
            executor.shutdown();
        }

        private BranchTaskResult getBranchTaskResult(String inputString) {
            List<BranchItem> branchItemList = new ArrayList<>();
            int index = 0;
            float salesTotalFloat = 0;
            float costTotalFloat = 0;
            float serviceChargeTotalFloat = 0;
            float taxTotalFloat = 0;
            float profitTotalFloat = 0;
            int quantityTotalInt = 0;

            String[] levelTwoArray = FormatHelper.splitLevel2InputString(inputString);

            for (String levelTwoString : levelTwoArray) {
                String[] inputArray = FormatHelper.splitInputString(levelTwoString);

                float salesFloat = 0;
                if (!TextUtils.isEmpty(inputArray[BranchColumn.SALES.ordinal()])) {
                    salesFloat = Float.parseFloat(inputArray[BranchColumn.SALES.ordinal()]);
                }

                int quantityInt = 0;
                if (!TextUtils.isEmpty(inputArray[BranchColumn.QUANTITY.ordinal()])) {
                    quantityInt = (int) Double.parseDouble(inputArray[BranchColumn.QUANTITY.ordinal()]);
                }

                float costFloat = 0;
                if (!TextUtils.isEmpty(inputArray[BranchColumn.COST.ordinal()])) {
                    costFloat = Float.parseFloat(inputArray[BranchColumn.COST.ordinal()]);
                }

                float serviceFloat = 0;
                if (!TextUtils.isEmpty(inputArray[BranchColumn.SERVICE_CHARGE.ordinal()])) {
                    serviceFloat = Float.parseFloat(inputArray[BranchColumn.SERVICE_CHARGE.ordinal()]);
                }

                float taxFloat = 0;
                if (!TextUtils.isEmpty(inputArray[BranchColumn.TAX.ordinal()])) {
                    taxFloat = Float.parseFloat(inputArray[BranchColumn.TAX.ordinal()]);
                }

                float profitFloat = 0;
                if (!TextUtils.isEmpty(inputArray[BranchColumn.PROFIT.ordinal()])) {
                    profitFloat = Float.parseFloat(inputArray[BranchColumn.PROFIT.ordinal()]);
                }

                BranchItem item = new BranchItem(
                        index,
                        inputArray[BranchColumn.BRANCH_NAME.ordinal()],
                        inputArray[BranchColumn.QUANTITY.ordinal()],
                        FormatHelper.formatCurrency(salesFloat),
                        FormatHelper.formatCurrency(costFloat),
                        FormatHelper.formatCurrency(serviceFloat),
                        FormatHelper.formatCurrency(taxFloat),
                        FormatHelper.formatCurrency(profitFloat));

                quantityTotalInt += quantityInt;
                salesTotalFloat += salesFloat;
                costTotalFloat += costFloat;
                serviceChargeTotalFloat += serviceFloat;
                taxTotalFloat += taxFloat;
                profitTotalFloat += profitFloat;

                branchItemList.add(item);

                index++;
            }

            return new BranchTaskResult(
                    branchItemList,
                    quantityTotalInt,
                    salesTotalFloat,
                    costTotalFloat,
                    serviceChargeTotalFloat,
                    taxTotalFloat,
                    profitTotalFloat);
        }

        /**
         * The ordinal of each constant is the field's position within a row, for example SALES is
         * 2 and so reads the third field. Reordering or inserting constants changes which field
         * each column reads.
         */
        private enum BranchColumn {
            BRANCH_NAME,
            QUANTITY,
            SALES,
            COST,
            SERVICE_CHARGE,
            TAX,
            PROFIT
        }

        /**
         * Adapter with one extra row: position 0 is always the totals row, and sorted entry n sits
         * at adapter position n + 1.
         */
        private static class BranchAdapter extends SortedListAdapter<BranchAdapter.BaseViewHolder, BranchItem> {

            /**
             * View type codes from getItemViewType; onCreateViewHolder inflates the entry layout
             * for VIEW_ENTRY and the summary layout for any other value.
             */
            private static final int VIEW_SUMMARY = 0;
            private static final int VIEW_ENTRY = 1;

            /**
             * Totals bound to row 0; it starts as an all-zero summary, so the totals row can bind
             * before any data arrives.
             */
            private BranchSummary branchSummary;

            public BranchAdapter(Comparator<BranchItem> comparator) {
                super();

                // The SortedList orders its entries with the comparator passed in, which is
                // INDEX_COMPARATOR here, and reports its changes back to this adapter through the
                // callback.
                mSortedList = new SortedList<>(BranchItem.class, new SortedList.Callback<BranchItem>() {

                    @Override
                    public int compare(BranchItem item1, BranchItem item2) {
                        // Delegating to the injected comparator lets the sort order be chosen by
                        // the fragment rather than fixed in the adapter.
                        return comparator.compare(item1, item2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(BranchItem oldItem, BranchItem newItem) {
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(BranchItem item1, BranchItem item2) {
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

                // An empty list and a zero summary give the adapter one totals row from the moment
                // it is constructed.
                branchSummary = new BranchSummary();
            }

            /**
             * Replaces the totals and rebinds every row (the summary row on top and the entries
             * below it).
             */
            public void setBranchSummary(BranchSummary branchSummary) {
                this.branchSummary = branchSummary;
                notifyDataSetChanged();
            }

            @Override
            public int getItemViewType(int position) {
                // Only the first position is the totals row; every later position is a branch
                // entry.
                if (position == 0) {
                    return VIEW_SUMMARY;
                } else {
                    return VIEW_ENTRY;
                }
            }

            @Override
            public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // The entry layout backs BranchViewHolder and the summary layout backs
                // SummaryViewHolder, matching the casts each holder makes in bindData.
                if (viewType == VIEW_ENTRY) {
                    View view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.activity_pos_branch_item_sales_entry, parent, false);

                    return new BranchViewHolder(view);
                } else {
                    View view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.activity_pos_branch_item_sales_summary, parent, false);

                    return new SummaryViewHolder(view);
                }
            }

            @Override
            public void onBindViewHolder(BaseViewHolder holder, int position) {
                // Position 0 is the summary row; entries follow it
                holder.bindData(position == 0 ? branchSummary : (BaseParcelable) mSortedList.get(position - 1));
            }

            @Override
            public int getItemCount() {
                // One more than the number of entries because of the totals row, so an empty
                // report still shows a single row of zero totals.
                return mSortedList.size() + 1;
            }

            /**
             * View holder for one branch row; it copies the item's ready-made strings into the
             * seven EntryFieldViews without any formatting of its own.
             */
            static class BranchViewHolder extends BaseViewHolder {

                private final EntryFieldView textBranchName;
                private final EntryFieldView textQuantity;
                private final EntryFieldView textSales;
                private final EntryFieldView textCost;
                private final EntryFieldView textService;
                private final EntryFieldView textTax;
                private final EntryFieldView textProfit;

                public BranchViewHolder(View itemView) {
                    super(itemView);

                    textBranchName =
                            itemView.findViewById(R.id.pos_branch_item_sales_branch_name);
                    textQuantity =
                            itemView.findViewById(R.id.pos_branch_item_sales_quantity);
                    textSales =
                            itemView.findViewById(R.id.pos_branch_item_sales_sales);
                    textCost =
                            itemView.findViewById(R.id.pos_branch_item_sales_cost);
                    textService =
                            itemView.findViewById(R.id.pos_branch_item_sales_service);
                    textTax =
                            itemView.findViewById(R.id.pos_branch_item_sales_tax);
                    textProfit =
                            itemView.findViewById(R.id.pos_branch_item_sales_profit);
                }

                @Override
                <E extends BaseParcelable> void bindData(E baseParcelable) {
                    // The cast holds because this holder is created only for VIEW_ENTRY, and
                    // onBindViewHolder passes a list entry for every position other than 0.
                    BranchItem item = (BranchItem) baseParcelable;

                    textBranchName.setValue(item.getBranchName());
                    textQuantity.setValue(item.getQuantity());
                    textSales.setValue(item.getSales());
                    textCost.setValue(item.getCost());
                    textService.setValue(item.getService());
                    textTax.setValue(item.getTax());
                    textProfit.setValue(item.getProfit());
                }
            }

            /**
             * View holder for the totals row; it formats the summary's numbers into text each time
             * it is bound.
             */
            static class SummaryViewHolder extends BaseViewHolder {

                private final TextView textTotalQuantity;
                private final TextView textTotalSales;
                private final TextView textTotalCost;
                private final TextView textTotalService;
                private final TextView textTotalTax;
                private final TextView textTotalProfit;

                public SummaryViewHolder(View itemView) {
                    super(itemView);

                    textTotalQuantity =
                            itemView.findViewById(R.id.pos_branch_item_sales_quantity_total);
                    textTotalSales =
                            itemView.findViewById(R.id.pos_branch_item_sales_sales_total);
                    textTotalCost =
                            itemView.findViewById(R.id.pos_branch_item_sales_cost_total);
                    textTotalService =
                            itemView.findViewById(R.id.pos_branch_item_sales_service_total);
                    textTotalTax =
                            itemView.findViewById(R.id.pos_branch_item_sales_tax_total);
                    textTotalProfit =
                            itemView.findViewById(R.id.pos_branch_item_sales_profit_total);
                }

                @Override
                <E extends BaseParcelable> void bindData(E baseParcelable) {
                    // Only position 0 gets this holder, and onBindViewHolder always passes the
                    // adapter's BranchSummary there, so the cast holds.
                    BranchSummary branchSummary = (BranchSummary) baseParcelable;

                    // The integer total is shown plainly, for example 12 becomes "12", while each
                    // money total goes through the same currency formatter as the row values.
                    textTotalQuantity.setText(String.format(
                            "%s", branchSummary.getTotalQuantity()));
                    textTotalSales.setText(FormatHelper.formatCurrency(
                            branchSummary.getTotalSales()));
                    textTotalCost.setText(FormatHelper.formatCurrency(
                            branchSummary.getTotalCost()));
                    textTotalService.setText(FormatHelper.formatCurrency(
                            branchSummary.getTotalService()));
                    textTotalTax.setText(FormatHelper.formatCurrency(
                            branchSummary.getTotalTax()));
                    textTotalProfit.setText(FormatHelper.formatCurrency(
                            branchSummary.getTotalProfit()));
                }
            }

            /**
             * Common holder type, so the adapter can hand either model to bindData and let each
             * subclass cast to the type it shows.
             */
            abstract static class BaseViewHolder extends RecyclerView.ViewHolder {

                public BaseViewHolder(View itemView) {
                    super(itemView);
                }

                abstract <E extends BaseParcelable> void bindData(E baseParcelable);
            }
        }

        /**
         * Immutable branch row: an input-order index plus display strings for the name, the raw
         * quantity and five formatted money values.
         */
        private static class BranchItem extends BaseParcelable {

            private final int index;
            private final String branchName;
            private final String quantity;
            private final String sales;
            private final String cost;
            private final String service;
            private final String tax;
            private final String profit;

            public BranchItem(int index, String branchName,
                              String quantity, String sales, String cost, String service,
                              String tax, String profit) {
                this.index = index;
                this.branchName = branchName;
                this.quantity = quantity;
                this.sales = sales;
                this.cost = cost;
                this.service = service;
                this.tax = tax;
                this.profit = profit;
            }

            /**
             * Fields are read in exactly the order writeToParcel writes them; changing the order
             * or count in one method without the other would shift every value read.
             */
            BranchItem(Parcel in) {
                this.index = in.readInt();
                this.branchName = in.readString();
                this.quantity = in.readString();
                this.sales = in.readString();
                this.cost = in.readString();
                this.service = in.readString();
                this.tax = in.readString();
                this.profit = in.readString();
            }

            /**
             * Lets Parcel rebuild BranchItem instances, singly through the Parcel constructor or
             * as typed arrays.
             */
            public static final Parcelable.Creator<BranchItem> CREATOR = new Parcelable.Creator<BranchItem>() {
                @Override
                public BranchItem createFromParcel(Parcel source) {
                    return new BranchItem(source);
                }

                @Override
                public BranchItem[] newArray(int size) {
                    return new BranchItem[size];
                }
            };

            /**
             * Input position of the row, read by INDEX_COMPARATOR to order the sorted list.
             */
            public int getIndex() {
                return index;
            }

            public String getBranchName() {
                return branchName;
            }

            public String getQuantity() {
                return quantity;
            }

            public String getSales() {
                return sales;
            }

            public String getCost() {
                return cost;
            }

            public String getService() {
                return service;
            }

            public String getTax() {
                return tax;
            }

            public String getProfit() {
                return profit;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // Write order must mirror the Parcel constructor's read order: the int index
                // first, then the seven strings.
                dest.writeInt(this.index);
                dest.writeString(this.branchName);
                dest.writeString(this.quantity);
                dest.writeString(this.sales);
                dest.writeString(this.cost);
                dest.writeString(this.service);
                dest.writeString(this.tax);
                dest.writeString(this.profit);
            }
        }

        private static class BranchTaskResult extends BaseParcelable {

            private final List<BranchItem> branchItems;
            private final int totalQuantity;
            private final float totalSales;
            private final float totalCost;
            private final float totalService;
            private final float totalTax;
            private final float totalProfit;

            public BranchTaskResult(List<BranchItem> branchItems, int totalQuantity,
                                    float totalSales, float totalCost, float totalService,
                                    float totalTax, float totalProfit) {
                this.branchItems = branchItems;
                this.totalQuantity = totalQuantity;
                this.totalSales = totalSales;
                this.totalCost = totalCost;
                this.totalService = totalService;
                this.totalTax = totalTax;
                this.totalProfit = totalProfit;
            }

            BranchTaskResult(Parcel in) {
                this.branchItems = in.createTypedArrayList(BranchItem.CREATOR);
                this.totalQuantity = in.readInt();
                this.totalSales = in.readFloat();
                this.totalCost = in.readFloat();
                this.totalService = in.readFloat();
                this.totalTax = in.readFloat();
                this.totalProfit = in.readFloat();
            }

            public final Parcelable.Creator<BranchTaskResult> CREATOR = new Parcelable.Creator<BranchTaskResult>() {
                @Override
                public BranchTaskResult createFromParcel(Parcel source) {
                    return new BranchTaskResult(source);
                }

                @Override
                public BranchTaskResult[] newArray(int size) {
                    return new BranchTaskResult[size];
                }
            };

            public List<BranchItem> getBranchItems() {
                return branchItems;
            }

            public int getTotalQuantity() {
                return totalQuantity;
            }

            public float getTotalSales() {
                return totalSales;
            }

            public float getTotalCost() {
                return totalCost;
            }

            public float getTotalService() {
                return totalService;
            }

            public float getTotalTax() {
                return totalTax;
            }

            public float getTotalProfit() {
                return totalProfit;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeTypedList(this.branchItems);
                dest.writeInt(this.totalQuantity);
                dest.writeFloat(this.totalSales);
                dest.writeFloat(this.totalCost);
                dest.writeFloat(this.totalService);
                dest.writeFloat(this.totalTax);
                dest.writeFloat(this.totalProfit);
            }
        }

        /**
         * Immutable report totals kept as numbers, so they are formatted only when the totals row
         * is bound.
         */
        private static class BranchSummary extends BaseParcelable {

            private final int totalQuantity;
            private final float totalSales;
            private final float totalCost;
            private final float totalService;
            private final float totalTax;
            private final float totalProfit;

            public BranchSummary(int totalQuantity, float totalSales,
                                 float totalCost, float totalService,
                                 float totalTax, float totalProfit) {
                this.totalQuantity = totalQuantity;
                this.totalSales = totalSales;
                this.totalCost = totalCost;
                this.totalService = totalService;
                this.totalTax = totalTax;
                this.totalProfit = totalProfit;
            }

            /**
             * All-zero totals, used as the adapter's initial summary before any report has loaded.
             */
            public BranchSummary() {
                this(0, 0f, 0f, 0f, 0f, 0f);
            }

            /**
             * Reads the int quantity and then five floats, in the same order writeToParcel writes
             * them.
             */
            public BranchSummary(Parcel in) {
                this.totalQuantity = in.readInt();
                this.totalSales = in.readFloat();
                this.totalCost = in.readFloat();
                this.totalService = in.readFloat();
                this.totalTax = in.readFloat();
                this.totalProfit = in.readFloat();
            }

            /**
             * Lets Parcel rebuild BranchSummary instances through the Parcel constructor.
             */
            public static final Parcelable.Creator<BranchSummary> CREATOR = new Parcelable.Creator<BranchSummary>() {
                @Override
                public BranchSummary createFromParcel(Parcel source) {
                    return new BranchSummary(source);
                }

                @Override
                public BranchSummary[] newArray(int size) {
                    return new BranchSummary[size];
                }
            };

            public int getTotalQuantity() {
                return totalQuantity;
            }

            public float getTotalSales() {
                return totalSales;
            }

            public float getTotalCost() {
                return totalCost;
            }

            public float getTotalService() {
                return totalService;
            }

            public float getTotalTax() {
                return totalTax;
            }

            public float getTotalProfit() {
                return totalProfit;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // Write order must match the Parcel constructor: quantity as an int first, then
                // sales, cost, service, tax and profit as floats.
                dest.writeInt(this.totalQuantity);
                dest.writeFloat(this.totalSales);
                dest.writeFloat(this.totalCost);
                dest.writeFloat(this.totalService);
                dest.writeFloat(this.totalTax);
                dest.writeFloat(this.totalProfit);
            }
        }
    }
}
