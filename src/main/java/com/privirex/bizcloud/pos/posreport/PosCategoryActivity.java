/*
 * Shows a point-of-sale report broken down by category. The activity sets its server action and
 * attaches one PosCategoryFragment under a fixed tag. The fragment receives the raw report text
 * through executeTask and parses it on a background thread into CategoryItem rows plus running
 * totals. It then hands the rows to a SortedList-backed adapter on the UI thread, which orders
 * them by input position and binds preformatted strings into a category label and six entry
 * fields. Items and results can be written to and rebuilt from a Parcel, read back in the same
 * field order they were written.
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

public class PosCategoryActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already in place while the base class
        // creates itself. It is also copied into the fragment arguments below.
        mTableServerAction = ServerActionHelper.ServerAction.POS_CATEGORY;

        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();

        // After recreation the fragment manager restores the fragment it holds under this tag.
        // Reusing it means a second copy is not stacked into the container.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");

        if (mRecyclerFragment == null) {
            // A new fragment is made only when none was found under the tag, as on first launch.
            mRecyclerFragment = new PosCategoryFragment();
        }

        Bundle fragmentBundle = new Bundle();

        fragmentBundle.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        // Arguments are set on every create, both for a new fragment and for one found under the
        // tag.
        mRecyclerFragment.setArguments(fragmentBundle);

        // Adding only when there is no saved state keeps a single fragment in the container. On
        // recreation the manager re-adds the restored fragment itself.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                           .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                           .commit();
        }
    }

    public static class PosCategoryFragment extends RecyclerFragment {


        /**
         * Rows sort by parse position, so the list shows categories in the same order the input
         * lists them.
         */
        private static final Comparator<CategoryItem> INDEX_COMPARATOR =
                Comparators.comparing(CategoryItem::getIndex);

        private PosCategoryFragment.CategoryAdapter mAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Created once per fragment instance. onResume attaches it to the RecyclerView, and
            // executeTask fills it.
            mAdapter = new PosCategoryFragment.CategoryAdapter(INDEX_COMPARATOR);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Both checks make onResume repeatable: returning to the screen leaves an already
            // attached adapter and layout manager in place.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }


        /**
         * Each call builds a one-thread executor and submits one parse job to it. It then shuts
         * the executor down at once; the submitted job still runs to completion, after which the
         * thread ends. The thread is a daemon, so a pending parse does not keep the process alive.
         */
        @Override
        protected void executeTask(final String data) {
            ExecutorService executorService = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                return thread;
            });

            executorService.execute(() -> {
                // The progress bar and adapter are view state, so they are changed on the UI
                // thread. The parse runs on the worker between the two posts. The task stops if
                // the fragment is detached by the time the worker reaches it.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
                CategoryTaskResult categoryTaskResult;
                // A non-numeric field or a row with too few columns aborts the whole parse. The
                // progress bar is hidden and the adapter keeps whatever rows it already had.
                try {
                    categoryTaskResult = getCategoryTaskResult(data);
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    activity.runOnUiThread(() -> mProgressBar.setVisibility(View.GONE));
                    return;
                }
                activity.runOnUiThread(() -> {
                    // The whole row set is swapped in one call, so the list never shows a mix of
                    // old and new rows.
                    mAdapter.replaceAll(categoryTaskResult.getCategoryItems());
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            executorService.shutdown();
        }

        /**
         * Splits the input into rows with splitLevel2InputString and each row into columns with
         * splitInputString. It builds one CategoryItem per row while summing the numeric columns
         * into report-wide totals. Empty numeric fields count as zero. itemIndex records each
         * row's position, which the comparator sorts on. If the split yields no rows, the result
         * is an empty list with every total zero.
         */
        private CategoryTaskResult getCategoryTaskResult(String categoryString) {
            List<CategoryItem> categoryItems = new ArrayList<>();
            float sales = 0;
            float cost = 0;
            float service = 0;
            float tax = 0;
            float profit = 0;
            int quantity = 0;

            String[] categoryItemStrings = FormatHelper.splitLevel2InputString(categoryString);

            int itemIndex = 0;

            for (String categoryItemString : categoryItemStrings) {
                String[] categoryItemStringArray = FormatHelper.splitInputString(categoryItemString);

                float categorySales = 0F;

                // Each money column is parsed only when non-empty. An empty field stays 0 and is
                // still shown as a formatted zero.
                if (!TextUtils.isEmpty(categoryItemStringArray[CategoryItemColumn.SALES.getColumn()])) {
                    categorySales = Float.parseFloat(categoryItemStringArray[CategoryItemColumn.SALES.getColumn()]);
                }

                int categoryQuantity = 0;

                if (!TextUtils.isEmpty(categoryItemStringArray[CategoryItemColumn.QUANTITY.getColumn()])) {
                    // Quantity may come as a whole number or with a decimal part. The decimal form
                    // is cast to int, which truncates toward zero, so "2.7" adds 2 to the total
                    // quantity.
                    if (!categoryItemStringArray[CategoryItemColumn.QUANTITY.getColumn()].contains(".")) {
                        categoryQuantity = Integer.parseInt(categoryItemStringArray[CategoryItemColumn.QUANTITY.getColumn()]);
                    } else {
                        categoryQuantity = (int) Double.parseDouble(categoryItemStringArray[CategoryItemColumn.QUANTITY.getColumn()]);
                    }
                }

                float categoryCost = 0F;

                if (!TextUtils.isEmpty(categoryItemStringArray[CategoryItemColumn.COST.getColumn()])) {
                    categoryCost = Float.parseFloat(categoryItemStringArray[CategoryItemColumn.COST.getColumn()]);
                }

                float categoryService = 0F;

                if (!TextUtils.isEmpty(categoryItemStringArray[CategoryItemColumn.SERVICE.getColumn()])) {
                    categoryService = Float.parseFloat(categoryItemStringArray[CategoryItemColumn.SERVICE.getColumn()]);
                }

                float categoryTax = 0F;

                if (!TextUtils.isEmpty(categoryItemStringArray[CategoryItemColumn.TAX.getColumn()])) {
                    categoryTax = Float.parseFloat(categoryItemStringArray[CategoryItemColumn.TAX.getColumn()]);
                }

                float categoryProfit = 0F;

                if (!TextUtils.isEmpty(categoryItemStringArray[CategoryItemColumn.PROFIT.getColumn()])) {
                    categoryProfit = Float.parseFloat(categoryItemStringArray[CategoryItemColumn.PROFIT.getColumn()]);
                }

                // The row shows the quantity text exactly as received, while the total uses the
                // truncated integer. The money columns are shown only after formatCurrency.
                CategoryItem categoryItem = new CategoryItem(
                        itemIndex,
                        categoryItemStringArray[CategoryItemColumn.CATEGORY.getColumn()],
                        FormatHelper.formatCurrency(categorySales),
                        categoryItemStringArray[CategoryItemColumn.QUANTITY.getColumn()],
                        FormatHelper.formatCurrency(categoryCost),
                        FormatHelper.formatCurrency(categoryService),
                        FormatHelper.formatCurrency(categoryTax),
                        FormatHelper.formatCurrency(categoryProfit)
                );

                // Totals accumulate in float, so a long report can drift in its lowest digits; for
                // example, adding 0.1 ten times does not give exactly 1.0.
                sales = sales + categorySales;
                quantity = quantity + categoryQuantity;
                cost = cost + categoryCost;
                service = service + categoryService;
                tax = tax + categoryTax;
                profit = profit + categoryProfit;

                categoryItems.add(categoryItem);

                itemIndex++;
            }
            return new CategoryTaskResult(categoryItems, sales, quantity, cost, service, tax, profit);
        }

        /**
         * Maps each field to its column index within a split row. The indices are not contiguous:
         * columns 4 and 6 are never read. A row needs at least nine columns, or reading PROFIT at
         * index 8 throws ArrayIndexOutOfBoundsException, which executeTask catches.
         */
        private enum CategoryItemColumn {
            CATEGORY(0),
            SALES(1),
            QUANTITY(2),
            COST(3),
            SERVICE(7),
            TAX(5),
            PROFIT(8);

            private final int column;

            CategoryItemColumn(int column) {
                this.column = column;
            }

            int getColumn() {
                return column;
            }
        }


        /**
         * Holds the parsed rows together with the report-wide sums. The totals are kept here as
         * raw numbers, while the rows carry only formatted strings.
         */
        public static class CategoryTaskResult extends BaseParcelable {

            private final List<CategoryItem> categoryItems;
            private final float totalSales;
            private final int totalQuantity;
            private final float totalCost;
            private final float totalService;
            private final float totalTax;
            private final float totalProfit;

            CategoryTaskResult(List<CategoryItem> categoryItems, float totalSales, int totalQuantity, float totalCost, float totalService, float totalTax, float totalProfit) {
                this.categoryItems = categoryItems;
                this.totalSales = totalSales;
                this.totalQuantity = totalQuantity;
                this.totalCost = totalCost;
                this.totalService = totalService;
                this.totalTax = totalTax;
                this.totalProfit = totalProfit;
            }

            /**
             * Reads fields in exactly the order writeToParcel writes them. Changing one side
             * without the other would misalign every field after the change.
             */
            CategoryTaskResult(Parcel in) {
                categoryItems = in.createTypedArrayList(CategoryItem.CREATOR);
                totalSales = in.readFloat();
                totalQuantity = in.readInt();
                totalCost = in.readFloat();
                totalService = in.readFloat();
                totalTax = in.readFloat();
                totalProfit = in.readFloat();
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // The row list goes first, so the Parcel constructor must rebuild it with
                // CategoryItem.CREATOR before reading the floats.
                dest.writeTypedList(categoryItems);
                dest.writeFloat(totalSales);
                dest.writeInt(totalQuantity);
                dest.writeFloat(totalCost);
                dest.writeFloat(totalService);
                dest.writeFloat(totalTax);
                dest.writeFloat(totalProfit);
            }

            public final Parcelable.Creator<CategoryTaskResult> CREATOR = new Parcelable.
                    Creator<CategoryTaskResult>() {

                @Override
                public CategoryTaskResult createFromParcel(Parcel source) {
                    return new CategoryTaskResult(source);
                }

                @Override
                public CategoryTaskResult[] newArray(int size) {
                    return new CategoryTaskResult[size];
                }
            };

            List<CategoryItem> getCategoryItems() {
                return categoryItems;
            }
        }


        /**
         * One display row. Every value except index is already a formatted string, so binding does
         * no formatting. index is the row's position in the parsed input and is the only sort key.
         */
        private static class CategoryItem extends BaseParcelable {

            private final int index;
            private final String category;
            private final String sales;
            private final String quantity;
            private final String cost;
            private final String service;
            private final String tax;
            private final String profit;

            CategoryItem(int index, String category, String sales, String quantity, String cost, String service, String tax, String profit) {
                this.index = index;
                this.category = category;
                this.sales = sales;
                this.quantity = quantity;
                this.cost = cost;
                this.service = service;
                this.tax = tax;
                this.profit = profit;
            }

            /**
             * Mirrors writeToParcel field by field: an int, then seven strings in the same order.
             */
            CategoryItem(Parcel in) {
                index = in.readInt();
                category = in.readString();
                sales = in.readString();
                quantity = in.readString();
                cost = in.readString();
                service = in.readString();
                tax = in.readString();
                profit = in.readString();
            }

            public int getIndex() {
                return index;
            }

            String getCategory() {
                return category;
            }

            String getSales() {
                return sales;
            }

            String getQuantity() {
                return quantity;
            }

            String getCost() {
                return cost;
            }

            String getService() {
                return service;
            }

            String getTax() {
                return tax;
            }

            String getProfit() {
                return profit;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeInt(index);
                dest.writeString(category);
                dest.writeString(sales);
                dest.writeString(quantity);
                dest.writeString(cost);
                dest.writeString(service);
                dest.writeString(tax);
                dest.writeString(profit);
            }

            /**
             * The static CREATOR is what createTypedArrayList in CategoryTaskResult uses to
             * rebuild each item.
             */
            public static final Parcelable.Creator<CategoryItem> CREATOR = new Parcelable
                    .Creator<CategoryItem>() {

                @Override
                public CategoryItem createFromParcel(Parcel source) {
                    return new CategoryItem(source);
                }

                @Override
                public CategoryItem[] newArray(int size) {
                    return new CategoryItem[size];
                }
            };
        }

        /**
         * Keeps rows in a SortedList ordered by the given comparator. SortedList change callbacks
         * are forwarded as RecyclerView range notifications, so replacing the data reports
         * individual inserts, removals and moves instead of a full refresh.
         */
        private static class CategoryAdapter extends SortedListAdapter<PosCategoryFragment.CategoryAdapter.CategoryViewHolder, PosCategoryFragment.CategoryItem> {

            public CategoryAdapter(Comparator<CategoryItem> comparator) {
                super();
                mSortedList = new SortedList<>(
                        PosCategoryFragment.CategoryItem.class,
                        new SortedList.Callback<PosCategoryFragment.CategoryItem>() {
                            @Override
                            public int compare(PosCategoryFragment.CategoryItem o1, PosCategoryFragment.CategoryItem o2) {
                                return comparator.compare(o1, o2);
                            }

                            @Override
                            public void onChanged(int position, int count) {
                                notifyItemRangeInserted(position, count);
                            }

                            @Override
                            public boolean areContentsTheSame(PosCategoryFragment.CategoryItem oldItem, PosCategoryFragment.CategoryItem newItem) {
                                return oldItem.equals(newItem);
                            }

                            @Override
                            public boolean areItemsTheSame(PosCategoryFragment.CategoryItem item1, PosCategoryFragment.CategoryItem item2) {
                                // Items are matched by reference. Rows from a new parse are
                                // therefore never treated as the same items as rows from an
                                // earlier one, even when their text matches.
                                return item1 == item2;
                            }

                            @Override
                            public void onInserted(int position, int count) {
                                // Positions here are already in sorted order, so the notification
                                // matches what onBindViewHolder will read at those positions.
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
            public PosCategoryFragment.CategoryAdapter.CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // The row is inflated without attaching to parent, leaving RecyclerView to add it
                // when it places the holder.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_pos_category_entry, parent, false);
                return new PosCategoryFragment.CategoryAdapter.CategoryViewHolder(view);
            }

            @Override
            public void onBindViewHolder(PosCategoryFragment.CategoryAdapter.CategoryViewHolder holder, int position) {
                // position indexes the sorted order, so position 0 shows the item with the
                // smallest index, i.e. the first row in the input.
                holder.bindData(mSortedList.get(position));
            }


            /**
             * Caches the seven row views so scrolling reuses them instead of repeating view
             * lookups.
             */
            static class CategoryViewHolder extends RecyclerView.ViewHolder {

                private final TextView textCategory;
                private final EntryFieldView entrySales;
                private final EntryFieldView entryQuantity;
                private final EntryFieldView entryCost;
                private final EntryFieldView entryService;
                private final EntryFieldView entryTax;
                private final EntryFieldView entryProfit;

                /**
                 * Each lookup happens once per holder. Later rebinding during scroll only sets new
                 * values on the cached views.
                 */
                CategoryViewHolder(View itemView) {
                    super(itemView);
                    textCategory = itemView.findViewById(R.id.pos_category_category);
                    entrySales = itemView.findViewById(R.id.pos_category_sales);
                    entryQuantity = itemView.findViewById(R.id.pos_category_quantity);
                    entryCost = itemView.findViewById(R.id.pos_category_cost);
                    entryService = itemView.findViewById(R.id.pos_category_service);
                    entryTax = itemView.findViewById(R.id.pos_category_tax);
                    entryProfit = itemView.findViewById(R.id.pos_category_profit);
                }


                /**
                 * Copies each string straight into its view. The category goes to a plain
                 * TextView, and the six figures go to EntryFieldView values.
                 */
                private void bindData(CategoryItem categoryItem) {
                    textCategory.setText(categoryItem.getCategory());
                    entrySales.setValue(categoryItem.getSales());
                    entryQuantity.setValue(categoryItem.getQuantity());
                    entryCost.setValue(categoryItem.getCost());
                    entryService.setValue(categoryItem.getService());
                    entryTax.setValue(categoryItem.getTax());
                    entryProfit.setValue(categoryItem.getProfit());
                }
            }

        }

    }
}
