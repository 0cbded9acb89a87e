/*
 * Builds a per-item sales report for POS categories. The activity hosts a list fragment. The
 * fragment receives the server response as one string in executeTask, splits it with FormatHelper
 * into records and then fields, and parses them on a background thread into display rows plus
 * running totals. It then hands both to the adapter on the main thread. The adapter keeps rows in
 * a SortedList ordered by parse position and draws a totals header at adapter position 0, so each
 * row sits one position after its list index. Rows and totals are Parcelables whose write order
 * and read order must match field for field.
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
 * Hosts the report fragment and tells it which server action feeds the list.
 */
public class PosCategoryByDetailActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned ahead of super.onCreate, so the field already holds this report's action while
        // the base class's onCreate runs; the same value is passed to the fragment below.
        mTableServerAction = ServerActionHelper.ServerAction.POS_CATEGORY_BY_DETAIL;
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the fragment manager restores the fragment under this tag,
        // so a new fragment is built only when none is found.
        mRecyclerFragment = (RecyclerFragment) fragmentManager
                .findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new PosCategoryByDetailFragment();
        }
        Bundle args = new Bundle();
        // The action travels as a Serializable argument; the key string must match the one the
        // fragment side reads.
        args.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION",
                mTableServerAction);
        mRecyclerFragment.setArguments(args);
        // Only a fresh start adds the fragment. On recreation the restored fragment is already in
        // the container, and adding it again would place a second copy there.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.container, mRecyclerFragment,
                            "com.privirex.bizcloud.helper.RecyclerFragment.TAG").commit();
        }
    }

    /**
     * Turns the raw report string into rows and totals and shows them through CategoryAdapter;
     * executeTask is the entry point for new data.
     */
    public static class PosCategoryByDetailFragment extends RecyclerFragment {

        /**
         * Orders rows by the index assigned in parse order, so rows appear in the order the
         * records arrived; e.g. the third record gets index 2 and sorts after index 1.
         */
        private static final Comparator<CategoryItem> INDEX_COMPARATOR =
                Comparators.comparing(CategoryItem::getIndex);

        /**
         * Created in onCreate rather than with the view, so it keeps its rows when the view is
         * rebuilt, and onResume reattaches it.
         */
        private CategoryAdapter mAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The adapter needs the comparator at construction because its SortedList callback
            // delegates compare to it.
            mAdapter = new CategoryAdapter(INDEX_COMPARATOR);
        }

        @Override
        public void onResume() {
            super.onResume();
            // The adapter is built once in onCreate. It and a layout manager are set only when the
            // view lacks them.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(String data) {
            // Each call gets its own one-thread executor. Its daemon thread does not keep the
            // process's JVM alive on exit.
            ExecutorService executor =
                    Executors.newSingleThreadExecutor(r -> {
                        Thread t = new Thread(r);
                        t.setDaemon(true);
                        return t;
                    });

            executor.execute(() -> {
                // Views may only be touched on the main thread, so the progress bar is switched
                // through runOnUiThread. The task stops if the fragment is detached by the time
                // it runs.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
                // The list and accumulators are local to this task, so overlapping calls do not
                // share partial results.
                List<CategoryItem> categoryItemList = new ArrayList<>();
                float salesTotalFloat = 0;
                float costTotalFloat = 0;
                float serviceChargeTotalFloat = 0;
                float taxTotalFloat = 0;
                float profitTotalFloat = 0;
                float discountTotalFloat = 0;
                float discountExtraTotalFloat = 0;
                int quantityTotalInt = 0;
                // Records come first; each is split into fields below, read by CategoryItemColumn
                // ordinal.
                String[] categoryItemStringArray = FormatHelper.splitLevel2InputString(data);
                // Given to each parsed record and raised only after the record is fully added, so
                // the indices run 0, 1, 2 without gaps.
                int index = 0;
                int quantityInt;
                float salesFloat;
                float costFloat;
                float serviceFloat;
                float taxFloat;
                float profitFloat;
                float discountFloat;
                float discountExtraFloat;
                try {
                    for (String categoryItemString : categoryItemStringArray) {
                        String[] valueArray = FormatHelper.splitInputString(categoryItemString);
                        // Extract item data
                        salesFloat = 0;
                        // An empty field counts as zero instead of failing. A non-empty value that
                        // is not a number throws NumberFormatException, which the catch below
                        // handles.
                        if (!TextUtils.isEmpty(valueArray[CategoryItemColumn.SALES.ordinal()])) {
                            salesFloat = Float
                                    .parseFloat(valueArray[CategoryItemColumn.SALES.ordinal()]);
                        }
                        quantityInt = 0;
                        if (!TextUtils.isEmpty(valueArray[CategoryItemColumn.QUANTITY.ordinal()])) {
                            // Whole numbers go through parseInt. A value with a dot is parsed as a
                            // double and cast, which truncates toward zero: "2.7" becomes 2 and
                            // "-1.5" becomes -1.
                            if (!valueArray[CategoryItemColumn.QUANTITY.ordinal()].contains(".")) {
                                quantityInt = Integer
                                        .parseInt(valueArray[CategoryItemColumn.QUANTITY.ordinal()]);
                            } else {
                                quantityInt = (int) Double
                                        .parseDouble(valueArray[CategoryItemColumn.QUANTITY.ordinal()]);
                            }
                        }
                        costFloat = 0;
                        if (!TextUtils.isEmpty(valueArray[CategoryItemColumn.COST.ordinal()])) {
                            costFloat = Float
                                    .parseFloat(valueArray[CategoryItemColumn.COST.ordinal()]);
                        }
                        serviceFloat = 0;
                        if (!TextUtils.isEmpty(valueArray[CategoryItemColumn.SERVICE.ordinal()])) {
                            serviceFloat = Float
                                    .parseFloat(valueArray[CategoryItemColumn.SERVICE.ordinal()]);
                        }
                        taxFloat = 0;
                        if (!TextUtils.isEmpty(valueArray[CategoryItemColumn.TAX.ordinal()])) {
                            taxFloat = Float
                                    .parseFloat(valueArray[CategoryItemColumn.TAX.ordinal()]);
                        }
                        profitFloat = 0;
                        if (!TextUtils.isEmpty(valueArray[CategoryItemColumn.PROFIT.ordinal()])) {
                            profitFloat = Float
                                    .parseFloat(valueArray[CategoryItemColumn.PROFIT.ordinal()]);
                        }
                        discountFloat = 0;
                        if (!TextUtils.isEmpty(valueArray[CategoryItemColumn.DISCOUNT.ordinal()])) {
                            discountFloat = Float
                                    .parseFloat(valueArray[CategoryItemColumn.DISCOUNT.ordinal()]);
                        }
                        discountExtraFloat = 0;
                        if (!TextUtils.isEmpty(valueArray[CategoryItemColumn.DISCOUNT_EXTRA.ordinal()])) {
                            discountExtraFloat = Float
                                    .parseFloat(valueArray[CategoryItemColumn.DISCOUNT_EXTRA.ordinal()]);
                        }
                        // Money fields on the row are the parsed floats run through
                        // formatCurrency, so an empty sales field shows as formatted zero. Item
                        // code, quantity, before-discount and coupon stay as the raw strings. A
                        // row can therefore show quantity "2.7" while adding only 2 to the
                        // quantity total.
                        CategoryItem item = new CategoryItem(index,
                                valueArray[CategoryItemColumn.ITEM_CODE.ordinal()],
                                valueArray[CategoryItemColumn.QUANTITY.ordinal()],
                                FormatHelper.formatCurrency(salesFloat),
                                valueArray[CategoryItemColumn.BEFORE_DISCOUNT.ordinal()],
                                FormatHelper.formatCurrency(discountFloat),
                                FormatHelper.formatCurrency(discountExtraFloat),
                                valueArray[CategoryItemColumn.COUPON.ordinal()],
                                FormatHelper.formatCurrency(costFloat),
                                FormatHelper.formatCurrency(profitFloat),
                                FormatHelper.formatCurrency(taxFloat),
                                FormatHelper.formatCurrency(serviceFloat)
                        );
                        // Update totals
                        salesTotalFloat += salesFloat;
                        quantityTotalInt += quantityInt;
                        costTotalFloat += costFloat;
                        serviceChargeTotalFloat += serviceFloat;
                        taxTotalFloat += taxFloat;
                        profitTotalFloat += profitFloat;
                        discountTotalFloat += discountFloat;
                        discountExtraTotalFloat = discountExtraTotalFloat + discountExtraFloat;
                        // The item is added only after every field has parsed, so a record that
                        // fails part way never reaches the list.
                        categoryItemList.add(item);
                        index++;
                    }
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    activity.runOnUiThread(() -> mProgressBar.setVisibility(View.GONE));
                    return;
                }
                // If the split yields no records, the loop is skipped and every total is zero.
                CategorySummary categorySummary = new CategorySummary(
                        salesTotalFloat, quantityTotalInt, costTotalFloat, serviceChargeTotalFloat,
                        taxTotalFloat, profitTotalFloat, discountTotalFloat,
                        discountExtraTotalFloat);
                // Adapter changes happen on the main thread, as RecyclerView requires.
                // setCategorySummary comes after replaceAll, and its full refresh rebinds the
                // header and every row.
                activity.runOnUiThread(() -> {
                    mAdapter.replaceAll(categoryItemList);
                    mAdapter.setCategorySummary(categorySummary);
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // Shutting down right after execute stops the executor from taking more work. The task
            // already queued still runs, and then the thread ends.
            executor.shutdown();
        }

        /**
         * Position 0 is the totals header. Position p > 0 shows mSortedList.get(p - 1).
         */
        private static class CategoryAdapter extends
                SortedListAdapter<CategoryAdapter.BaseViewHolder, CategoryItem> {

            /**
             * Only getItemViewType and onCreateViewHolder use these two view types, and both key
             * on position 0 for the header.
             */
            private static final int VIEW_SUMMARY = 0;
            private static final int VIEW_ENTRY = 1;

            /**
             * Never null: it starts as an all-zero summary and is replaced only through
             * setCategorySummary.
             */
            private CategorySummary categorySummary;

            public CategoryAdapter(Comparator<CategoryItem> comparator) {
                // The SortedList callback sorts with the injected comparator and forwards list
                // changes to RecyclerView notifications.
                mSortedList = new SortedList<>(CategoryItem.class, new SortedList.Callback<CategoryItem>() {

                    @Override
                    public int compare(CategoryItem o1, CategoryItem o2) {
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(CategoryItem oldItem, CategoryItem newItem) {
                        // Row equality comes from the equals that CategoryItem inherits from
                        // BaseParcelable.
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(CategoryItem item1, CategoryItem item2) {
                        // Identity check: only the same instance is the same item, so freshly
                        // parsed objects never match earlier rows, even when their fields are
                        // equal.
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
                // Gives the header something to bind before any data has arrived.
                categorySummary = new CategorySummary();
            }

            /**
             * Replaces the totals and refreshes the whole list, since the header alone cannot be
             * targeted without knowing the row positions.
             */
            public void setCategorySummary(CategorySummary categorySummary) {
                this.categorySummary = categorySummary;
                notifyDataSetChanged();
            }

            @Override
            public int getItemViewType(int position) {
                if (position == 0) {
                    return VIEW_SUMMARY;
                }
                return VIEW_ENTRY;
            }

            @Override
            public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                // The header and the rows use separate layouts and holder classes; the view type
                // from getItemViewType picks which one to inflate.
                if (viewType == VIEW_SUMMARY) {
                    View v = LayoutInflater.from(viewGroup.getContext()).inflate(
                            R.layout.activity_pos_category_by_detail_summary, viewGroup, false);
                    return new SummaryViewHolder(v);
                } else {
                    View v = LayoutInflater.from(viewGroup.getContext()).inflate(
                            R.layout.activity_pos_category_by_detail_entry, viewGroup, false);
                    return new CategoryViewHolder(v);
                }
            }

            @Override
            public void onBindViewHolder(BaseViewHolder baseViewHolder, int position) {
                // Mirrors getItemViewType: position 0 must receive the summary, or the holder's
                // cast in bindData fails.
                if (position == 0) {
                    baseViewHolder.bindData(categorySummary);
                } else {
                    baseViewHolder.bindData(mSortedList.get(position - 1));
                }
            }

            @Override
            public int getItemCount() {
                // One extra slot for the header, so an empty report still shows a single row of
                // zero totals.
                return mSortedList.size() + 1;
            }

            /**
             * bindData is generic so one call site can pass either a summary or an item. Each
             * subclass casts to the type it expects, so a mismatch throws ClassCastException.
             */
            abstract static class BaseViewHolder extends RecyclerView.ViewHolder {

                public BaseViewHolder(View itemView) {
                    super(itemView);
                }

                abstract <E extends BaseParcelable> void bindData(E object);
            }

            /**
             * Shows one record's fields in EntryFieldView widgets. Before-discount and coupon
             * values are stored on the item but not bound here.
             */
            static class CategoryViewHolder extends BaseViewHolder {

                private final EntryFieldView entryItemCode;
                private final EntryFieldView entryQuantity;
                private final EntryFieldView entrySales;
                private final EntryFieldView entryDiscount;
                private final EntryFieldView entryDiscountExtra;
                private final EntryFieldView entryCost;
                private final EntryFieldView entryService;
                private final EntryFieldView entryTax;
                private final EntryFieldView entryProfit;

                CategoryViewHolder(View itemView) {
                    super(itemView);
                    entryItemCode = itemView.findViewById(R.id.pos_category_by_detail_item_code);
                    entryQuantity = itemView.findViewById(R.id.pos_category_by_detail_quantity);
                    entrySales = itemView.findViewById(R.id.pos_category_by_detail_sales);
                    entryDiscount = itemView.findViewById(R.id.pos_category_by_detail_discount);
                    entryDiscountExtra = itemView
                            .findViewById(R.id.pos_category_by_detail_discount_extra);
                    entryCost = itemView.findViewById(R.id.pos_category_by_detail_cost);
                    entryService = itemView.findViewById(R.id.pos_category_by_detail_service);
                    entryTax = itemView.findViewById(R.id.pos_category_by_detail_tax);
                    entryProfit = itemView.findViewById(R.id.pos_category_by_detail_profit);
                }

                @Override
                <E extends BaseParcelable> void bindData(E object) {
                    // Safe only because onBindViewHolder never passes the summary to a holder
                    // created for VIEW_ENTRY.
                    CategoryItem categoryItem = (CategoryItem) object;
                    entryItemCode.setValue(categoryItem.getItemCode());
                    entryQuantity.setValue(categoryItem.getQuantity());
                    entrySales.setValue(categoryItem.getSales());
                    entryDiscount.setValue(categoryItem.getDiscount());
                    entryDiscountExtra.setValue(categoryItem.getDiscountExtra());
                    entryCost.setValue(categoryItem.getCost());
                    entryService.setValue(categoryItem.getServiceCharge());
                    entryTax.setValue(categoryItem.getTaxAmount());
                    entryProfit.setValue(categoryItem.getProfit());
                }
            }

            /**
             * Shows the header totals. The totals are kept as numbers and formatted here, unlike
             * rows, which hold strings already formatted.
             */
            static class SummaryViewHolder extends BaseViewHolder {

                private final TextView textTotalQuantity;
                private final TextView textTotalSales;
                private final TextView textTotalDiscount;
                private final TextView textTotalDiscountExtra;
                private final TextView textTotalCost;
                private final TextView textTotalService;
                private final TextView textTotalTax;
                private final TextView textTotalProfit;

                public SummaryViewHolder(View itemView) {
                    super(itemView);
                    textTotalQuantity = itemView
                            .findViewById(R.id.pos_category_by_detail_quantity_total);
                    textTotalSales = itemView.findViewById(R.id.pos_category_by_detail_sales_total);
                    textTotalDiscount = itemView
                            .findViewById(R.id.pos_category_by_detail_discount_total);
                    textTotalDiscountExtra = itemView
                            .findViewById(R.id.pos_category_by_detail_discount_extra_total);
                    textTotalCost = itemView.findViewById(R.id.pos_category_by_detail_cost_total);
                    textTotalService = itemView
                            .findViewById(R.id.pos_category_by_detail_service_total);
                    textTotalTax = itemView.findViewById(R.id.pos_category_by_detail_tax_total);
                    textTotalProfit = itemView.findViewById(R.id.pos_category_by_detail_profit_total);
                }

                @Override
                <E extends BaseParcelable> void bindData(E object) {
                    CategorySummary categorySummary = (CategorySummary) object;
                    // Quantity is an int and is shown as plain digits. Every other total goes
                    // through formatCurrency.
                    textTotalQuantity
                            .setText(String.format("%s", categorySummary.getTotalQuantity()));
                    textTotalSales
                            .setText(FormatHelper.formatCurrency(categorySummary.getTotalSales()));
                    textTotalDiscount
                            .setText(FormatHelper.formatCurrency(categorySummary
                                    .getTotalDiscount()));
                    textTotalDiscountExtra
                            .setText(FormatHelper.formatCurrency(categorySummary
                                    .getTotalDiscountExtra()));
                    textTotalCost
                            .setText(FormatHelper.formatCurrency(categorySummary.getTotalCost()));
                    textTotalService
                            .setText(FormatHelper.formatCurrency(categorySummary.getTotalService()));
                    textTotalTax
                            .setText(FormatHelper.formatCurrency(categorySummary.getTotalTax()));
                    textTotalProfit
                            .setText(FormatHelper.formatCurrency(categorySummary.getTotalProfit()));
                }
            }
        }

        /**
         * Each constant's ordinal is the position of its field within a record; e.g. SALES is
         * ordinal 2, so it reads the third field. Reordering or inserting constants changes which
         * field each value is read from.
         */
        private enum CategoryItemColumn {
            ITEM_CODE,
            QUANTITY,
            SALES,
            BEFORE_DISCOUNT,
            DISCOUNT,
            DISCOUNT_EXTRA,
            COUPON,
            COST,
            PROFIT,
            TAX,
            SERVICE
        }

        /**
         * An immutable display row. Apart from index and the raw text fields, every value is a
         * string already formatted as currency.
         */
        private static class CategoryItem extends BaseParcelable {

            /**
             * Lets Android rebuild rows from a Parcel; createFromParcel goes through the Parcel
             * constructor below.
             */
            public static final Parcelable.Creator<CategoryItem> CREATOR =
                    new Parcelable.Creator<CategoryItem>() {
                        public CategoryItem createFromParcel(Parcel source) {return new CategoryItem(source);}

                        public CategoryItem[] newArray(int size) {return new CategoryItem[size];}
                    };
            /**
             * Sort key for INDEX_COMPARATOR: the record's position in the parsed input.
             */
            private final int index;
            private final String itemCode;
            private final String quantity;
            private final String sales;
            private final String beforeDiscount;
            private final String discount;
            private final String discountExtra;
            private final String coupon;
            private final String cost;
            private final String profit;
            private final String taxAmount;
            private final String serviceCharge;

            public CategoryItem(int index, String itemCode, String quantity, String sales,
                    String beforeDiscount, String discount, String discountExtra, String coupon,
                    String cost, String profit, String taxAmount, String serviceCharge) {
                this.index = index;
                this.itemCode = itemCode;
                this.quantity = quantity;
                this.sales = sales;
                this.beforeDiscount = beforeDiscount;
                this.discount = discount;
                this.discountExtra = discountExtra;
                this.coupon = coupon;
                this.cost = cost;
                this.profit = profit;
                this.taxAmount = taxAmount;
                this.serviceCharge = serviceCharge;
            }

            /**
             * Reads fields in exactly the order writeToParcel writes them: one int, then eleven
             * strings. Any change to one method must be matched in the other.
             */
            public CategoryItem(Parcel parcel) {
                this.index = parcel.readInt();
                this.itemCode = parcel.readString();
                this.quantity = parcel.readString();
                this.sales = parcel.readString();
                this.beforeDiscount = parcel.readString();
                this.discount = parcel.readString();
                this.discountExtra = parcel.readString();
                this.coupon = parcel.readString();
                this.cost = parcel.readString();
                this.profit = parcel.readString();
                this.taxAmount = parcel.readString();
                this.serviceCharge = parcel.readString();
            }

            public int getIndex() {
                return index;
            }

            public String getItemCode() {
                return itemCode;
            }

            public String getQuantity() {
                return quantity;
            }

            public String getSales() {
                return sales;
            }

            public String getBeforeDiscount() {
                return beforeDiscount;
            }

            public String getDiscount() {
                return discount;
            }

            public String getDiscountExtra() {
                return discountExtra;
            }

            public String getCoupon() {
                return coupon;
            }

            public String getCost() {
                return cost;
            }

            public String getProfit() {
                return profit;
            }

            public String getTaxAmount() {
                return taxAmount;
            }

            public String getServiceCharge() {
                return serviceCharge;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // The index is written first as an int; the Parcel constructor reads it back with
                // readInt before the strings.
                dest.writeInt(this.index);
                dest.writeString(this.itemCode);
                dest.writeString(this.quantity);
                dest.writeString(this.sales);
                dest.writeString(this.beforeDiscount);
                dest.writeString(this.discount);
                dest.writeString(this.discountExtra);
                dest.writeString(this.coupon);
                dest.writeString(this.cost);
                dest.writeString(this.profit);
                dest.writeString(this.taxAmount);
                dest.writeString(this.serviceCharge);
            }
        }

        /**
         * Holds the report totals as raw numbers for the header, all zero until a parse succeeds.
         */
        public static class CategorySummary extends BaseParcelable {

            /**
             * Lets Android rebuild the totals from a Parcel through the Parcel constructor below.
             */
            public static final Parcelable.Creator<CategorySummary> CREATOR =
                    new Parcelable.Creator<CategorySummary>() {
                        public CategorySummary createFromParcel(Parcel source) {return new CategorySummary(source);}

                        public CategorySummary[] newArray(int size) {return new CategorySummary[size];}
                    };
            private final float totalSales;
            /**
             * An integer sum of truncated row quantities, so fractional parts are dropped per row
             * before adding; e.g. rows "2.5" and "3" give 5.
             */
            private final int totalQuantity;
            private final float totalCost;
            private final float totalService;
            private final float totalTax;
            private final float totalProfit;
            private final float totalDiscount;
            private final float totalDiscountExtra;

            CategorySummary(float totalSales, int totalQuantity, float totalCost,
                    float totalService, float totalTax, float totalProfit, float totalDiscount,
                    float totalDiscountExtra) {
                this.totalSales = totalSales;
                this.totalQuantity = totalQuantity;
                this.totalCost = totalCost;
                this.totalService = totalService;
                this.totalTax = totalTax;
                this.totalProfit = totalProfit;
                this.totalDiscount = totalDiscount;
                this.totalDiscountExtra = totalDiscountExtra;
            }

            CategorySummary() {
                // Used by the adapter so the header can bind before any data has arrived.
                this(0, 0, 0, 0, 0, 0, 0, 0);
            }

            CategorySummary(Parcel parcel) {
                // The read order matches writeToParcel: floats, except the second value, which is
                // the int quantity; reading it as a float would shift every later field.
                this.totalSales = parcel.readFloat();
                this.totalQuantity = parcel.readInt();
                this.totalCost = parcel.readFloat();
                this.totalService = parcel.readFloat();
                this.totalTax = parcel.readFloat();
                this.totalProfit = parcel.readFloat();
                this.totalDiscount = parcel.readFloat();
                this.totalDiscountExtra = parcel.readFloat();
            }

            public float getTotalSales() {
                return totalSales;
            }

            public int getTotalQuantity() {
                return totalQuantity;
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

            public float getTotalDiscount() {
                return totalDiscount;
            }

            public float getTotalDiscountExtra() {
                return totalDiscountExtra;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // Writes in field order with quantity as the only int, matching the Parcel
                // constructor above.
                dest.writeFloat(this.totalSales);
                dest.writeInt(this.totalQuantity);
                dest.writeFloat(this.totalCost);
                dest.writeFloat(this.totalService);
                dest.writeFloat(this.totalTax);
                dest.writeFloat(this.totalProfit);
                dest.writeFloat(this.totalDiscount);
                dest.writeFloat(this.totalDiscountExtra);
            }
        }
    }
}
