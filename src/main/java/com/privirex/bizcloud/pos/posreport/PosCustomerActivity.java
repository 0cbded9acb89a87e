/*
 * Shows a point-of-sale report with one row per customer, listing sales, quantity, cost, service,
 * tax and profit. The activity hosts a single list fragment and reuses the one the fragment
 * manager restored after recreation. The fragment's executeTask receives a page of delimited text
 * on a background thread. It splits the text into rows and columns and builds display items with
 * currency-formatted amounts, then posts them to the UI thread. There the first page replaces the
 * adapter's contents while later pages are appended, and the sorted list keeps rows in parse order
 * by their running index.
 */
package com.privirex.bizcloud.pos.posreport;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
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

public class PosCustomerActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the server action is already set while the base class
        // runs its own onCreate, and the same value is passed to the fragment below.
        mTableServerAction = ServerActionHelper.ServerAction.POS_CUSTOMER;
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the fragment manager restores the fragment it held under
        // this tag; looking it up here avoids creating a second list fragment alongside it.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");

        if (mRecyclerFragment == null) mRecyclerFragment = new PosCustomerFragment();

        Bundle args = new Bundle();
        // The table action reaches the fragment only through this arguments bundle, under the key
        // the fragment reads it from.
        args.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(args);

        // Only a fresh start adds the fragment; on restore the fragment manager has already
        // re-added it to the container, and adding it again would stack a duplicate.
        if (savedInstanceState == null)
            fragmentManager.beginTransaction().add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG").commit();
    }

    /**
     * Receives raw report text through executeTask and turns it into rows of the adapter;
     * pageCount tells whether a call starts a fresh list or continues the current one.
     */
    public static class PosCustomerFragment extends RecyclerFragment {
        /**
         * Rows keep the order in which they were parsed. A later page's index counts on from
         * the rows already shown, so appended rows follow them.
         */
        private static final Comparator<CustomerItem> INDEX_COMPARATOR = Comparators.comparing(CustomerItem::getIndex);

        private CustomerAdapter mAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The adapter is created once per fragment instance, in onCreate, so it outlives view
            // recreation and keeps its rows when onResume attaches it to a new RecyclerView.
            mAdapter = new CustomerAdapter(INDEX_COMPARATOR);
        }

        @Override
        public void onResume() {
            super.onResume();

            // Setting the adapter again would make the RecyclerView drop and rebind all its views;
            // the check skips that when the same adapter is already attached.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            // A RecyclerView lays out nothing without a layout manager; a vertical linear one is
            // supplied only when none is set yet.
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(String data) {
            // Each call creates its own single-thread executor whose thread is a daemon, so a
            // pending parse does not keep the process from exiting.
            ExecutorService executorService = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            });

            executorService.execute(() -> {
                FragmentActivity activity = getActivity();
                // The fragment may already be detached by the time the task runs; with no activity
                // there is no UI thread to post to, so the page is dropped.
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

                List<CustomerItem> itemList = new ArrayList<>();
                // Totals add up the parsed float values, not the formatted strings, and cover only
                // the rows of this page.
                float totalSales = 0;
                float totalCost = 0;
                float totalService = 0;
                float totalTax = 0;
                float totalProfit = 0;
                int totalQuantity = 0;
                // Example: with 20 rows on screen and pageCount 1, this page's rows get indexes
                // 20, 21 and so on; with pageCount 0 indexes restart at 0 because the list is
                // replaced.
                int index = pageCount == 0 ? 0 : mAdapter.getItemCount();

                // splitLevel2InputString yields one string per row, and splitInputString then
                // yields that row's column values, addressed by the positions in
                // CustomerItemColumn.
                String[] rows = FormatHelper.splitLevel2InputString(data);
                try {
                    for (String row : rows) {
                        String values[] = FormatHelper.splitInputString(row);

                        float sales = Float.parseFloat(values[CustomerItemColumn.SALES.getColumn()]);
                        // Quantity is parsed only for the total; the item keeps the raw column
                        // text, while the money values are shown through formatCurrency.
                        int quantity = Integer.parseInt(values[CustomerItemColumn.QUANTITY.getColumn()]);
                        float cost = Float.parseFloat(values[CustomerItemColumn.COST.getColumn()]);
                        float service = Float.parseFloat(values[CustomerItemColumn.SERVICE.getColumn()]);
                        float tax = Float.parseFloat(values[CustomerItemColumn.TAX.getColumn()]);
                        float profit = Float.parseFloat(values[CustomerItemColumn.PROFIT.getColumn()]);

                        CustomerItem item = new CustomerItem(
                                index,
                                values[CustomerItemColumn.CUSTOMER.getColumn()],
                                FormatHelper.formatCurrency(sales),
                                values[CustomerItemColumn.QUANTITY.getColumn()],
                                FormatHelper.formatCurrency(cost),
                                FormatHelper.formatCurrency(service),
                                FormatHelper.formatCurrency(tax),
                                FormatHelper.formatCurrency(profit));

                        totalSales += sales;
                        totalQuantity += quantity;
                        totalCost += cost;
                        totalService += service;
                        totalTax += tax;
                        totalProfit += profit;

                        itemList.add(item);
                        index++;
                    }
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    activity.runOnUiThread(() -> mProgressBar.setVisibility(View.GONE));
                    return;
                }

                // Adapter changes have to happen on the UI thread, so the finished list is posted
                // there in one step; pageCount 0 replaces everything, and any later page appends
                // to the rows shown.
                activity.runOnUiThread(() -> {
                    if (pageCount == 0) {
                        mAdapter.replaceAll(itemList);
                    } else {
                        mAdapter.addAll(itemList);
                    }
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // shutdown lets the task already submitted finish and then ends the thread; no further
            // tasks are accepted, which is why each call builds a new executor.
            executorService.shutdown();
        }

        /**
         * Wraps a SortedList whose callback forwards each insert, remove, move and change to the
         * matching RecyclerView notification, so only the touched range is redrawn.
         */
        private static class CustomerAdapter extends SortedListAdapter<CustomerAdapter.CustomerViewHolder, CustomerItem> {
            public CustomerAdapter(Comparator<CustomerItem> comparator) {
                super();
                mSortedList = new SortedList<>(CustomerItem.class, new SortedList.Callback<CustomerItem>() {
                    @Override
                    public int compare(CustomerItem o1, CustomerItem o2) {
                        // Delegates ordering to the comparator passed in by the fragment, here
                        // ascending index.
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeChanged(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(CustomerItem oldItem, CustomerItem newItem) {
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(CustomerItem item1, CustomerItem item2) {
                        // Items count as the same only when they are the same object, so a row
                        // parsed again from a later fetch is treated as a new item.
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
            public CustomerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.activity_pos_customer_entry, parent, false);
                return new CustomerViewHolder(view);
            }

            @Override
            public void onBindViewHolder(CustomerViewHolder holder, int position) {
                // Positions come from the sorted list, so position 0 holds the row with the
                // smallest index.
                CustomerItem item = mSortedList.get(position);
                holder.bindData(item);
            }

            /**
             * Looks up each field view once per inflated row, so bindData, which runs on every
             * recycle, only sets values.
             */
            static class CustomerViewHolder extends RecyclerView.ViewHolder {
                private final TextView textCustomer;
                private final EntryFieldView entrySales;
                private final EntryFieldView entryQuantity;
                private final EntryFieldView entryCost;
                private final EntryFieldView entryService;
                private final EntryFieldView entryTax;
                private final EntryFieldView entryProfit;

                CustomerViewHolder(View itemView) {
                    super(itemView);

                    textCustomer = itemView.findViewById(R.id.pos_customer_customer);
                    entrySales = itemView.findViewById(R.id.pos_customer_sales);
                    entryQuantity = itemView.findViewById(R.id.pos_customer_quantity);
                    entryCost = itemView.findViewById(R.id.pos_customer_cost);
                    entryService = itemView.findViewById(R.id.pos_customer_service);
                    entryTax = itemView.findViewById(R.id.pos_customer_tax);
                    entryProfit = itemView.findViewById(R.id.pos_customer_profit);
                }

                /**
                 * Every field is set on each bind, so no value from a recycled row's previous item
                 * stays visible.
                 */
                private void bindData(CustomerItem item) {
                    textCustomer.setText(item.getCustomer());
                    entrySales.setValue(item.getSales());
                    entryQuantity.setValue(item.getQuantity());
                    entryCost.setValue(item.getCost());
                    entryService.setValue(item.getService());
                    entryTax.setValue(item.getTax());
                    entryProfit.setValue(item.getProfit());
                }
            }
        }

        /**
         * Holds one row's values already formatted as text, plus its index, which alone decides
         * the row's position in the list.
         */
        private static class CustomerItem extends BaseParcelable {
            private final int index;
            private final String customer;
            private final String sales;
            private final String quantity;
            private final String cost;
            private final String service;
            private final String tax;
            private final String profit;

            CustomerItem(int index, String customer, String sales, String quantity, String cost,
                         String service, String tax, String profit) {
                this.index = index;
                this.customer = customer;
                this.sales = sales;
                this.quantity = quantity;
                this.cost = cost;
                this.service = service;
                this.tax = tax;
                this.profit = profit;
            }

            /**
             * Reads fields in exactly the order writeToParcel writes them; changing one side
             * without the other would shift every later field.
             */
            CustomerItem(Parcel in) {
                index = in.readInt();
                customer = in.readString();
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

            String getCustomer() {
                return customer;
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

            /**
             * A Parcelable class's static CREATOR is the factory used to rebuild its instances
             * from a Parcel, here through the Parcel constructor.
             */
            public static final Parcelable.Creator<CustomerItem> CREATOR = new Parcelable.Creator<CustomerItem>() {
                @Override
                public CustomerItem createFromParcel(Parcel in) {
                    return new CustomerItem(in);
                }

                @Override
                public CustomerItem[] newArray(int size) {
                    return new CustomerItem[size];
                }
            };

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeInt(index);
                dest.writeString(customer);
                dest.writeString(sales);
                dest.writeString(quantity);
                dest.writeString(cost);
                dest.writeString(service);
                dest.writeString(tax);
                dest.writeString(profit);
            }
        }

        /**
         * Bundles one page's items with their summed totals; the list is written as a typed list
         * of CustomerItem and read back with that class's CREATOR.
         */
        private static class CustomerTaskResult extends BaseParcelable {
            private final List<CustomerItem> customerItems;
            private final float totalSales;
            private final int totalQuantity;
            private final float totalCost;
            private final float totalService;
            private final float totalTax;
            private final float totalProfit;

            CustomerTaskResult(List<CustomerItem> customerItems, float totalSales,
                                  int totalQuantity, float totalCost, float totalService,
                                  float totalTax, float totalProfit) {
                this.customerItems = customerItems;
                this.totalSales = totalSales;
                this.totalQuantity = totalQuantity;
                this.totalCost = totalCost;
                this.totalService = totalService;
                this.totalTax = totalTax;
                this.totalProfit = totalProfit;
            }

            /**
             * Same field order as writeToParcel: the item list first, then the six totals, with
             * quantity as the only int.
             */
            CustomerTaskResult(Parcel in) {
                customerItems = in.createTypedArrayList(CustomerItem.CREATOR);
                totalSales = in.readFloat();
                totalQuantity = in.readInt();
                totalCost = in.readFloat();
                totalService = in.readFloat();
                totalTax = in.readFloat();
                totalProfit = in.readFloat();
            }

            List<CustomerItem> getCustomerItems() {
                return customerItems;
            }

            public final Parcelable.Creator<CustomerTaskResult> CREATOR = new Parcelable.Creator<CustomerTaskResult>() {
                @Override
                public CustomerTaskResult createFromParcel(Parcel in) {
                    return new CustomerTaskResult(in);
                }

                @Override
                public CustomerTaskResult[] newArray(int size) {
                    return new CustomerTaskResult[size];
                }
            };

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeTypedList(customerItems);
                dest.writeFloat(totalSales);
                dest.writeInt(totalQuantity);
                dest.writeFloat(totalCost);
                dest.writeFloat(totalService);
                dest.writeFloat(totalTax);
                dest.writeFloat(totalProfit);
            }
        }

        /**
         * Maps each shown value to its position in a split row. Declaration order differs from
         * column order: the positions read are 0 customer, 1 quantity, 2 cost, 3 sales, 4 profit,
         * 6 tax and 8 service.
         */
        private enum CustomerItemColumn {
            CUSTOMER(0),
            SALES(3),
            QUANTITY(1),
            COST(2),
            SERVICE(8),
            TAX(6),
            PROFIT(4);

            private final int column;

            CustomerItemColumn(int index) {
                column = index;
            }

            int getColumn() {
                return column;
            }
        }
    }
}
