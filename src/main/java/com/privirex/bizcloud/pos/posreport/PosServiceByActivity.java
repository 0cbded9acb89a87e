/*
 * Shows a point-of-sale report with one row per "service by" entry in a scrolling list. The
 * activity sets the server action and hosts a single list fragment. When the fragment gets the
 * server's reply string, executeTask parses it on a background thread into ServiceByItem rows and
 * per-page totals. Back on the UI thread, it hands the rows to a SortedList-backed adapter that
 * orders them by a running index. Page 0 replaces the list and later pages append to it, so the
 * fragment's pageCount and the adapter's item count together decide each new row's index.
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

public class PosServiceByActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Assigned before super.onCreate so the value is already set when ListActivity's onCreate
        // runs.
        mTableServerAction = ServerActionHelper.ServerAction.POS_SERVICE_BY;

        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the fragment manager restores the fragment under this tag,
        // so the existing instance is reused rather than a second one being created.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag(
                "com.privirex.bizcloud.helper.RecyclerFragment.TAG");

        if (mRecyclerFragment == null) {
            mRecyclerFragment = new PosServiceByFragment();
        }

        // The server action travels in the fragment's arguments, so a restored fragment can read
        // it again without the activity.
        Bundle args = new Bundle();
        args.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION",
                mTableServerAction);
        mRecyclerFragment.setArguments(args);

        // Only a fresh start adds the fragment, because on recreation the fragment manager
        // re-attaches the saved one and a second add would stack two copies in the container.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                    .commit();
        }
    }

    /**
     * Runs on RecyclerFragment's paging: each reply for the current page comes in through
     * executeTask, and pageCount decides whether the rows replace or extend the list.
     */
    public static class PosServiceByFragment extends RecyclerFragment {

        // Sorted list variables
        /*
            INDEX_COMPARATOR - Sorts the rows by their unique index
            mAdapter - The object which contains the sorted data
         */
        private ServiceByAdapter mAdapter;
        private final static Comparator<ServiceByItem> INDEX_COMPARATOR =
                Comparators.comparing(ServiceByItem::getIndex); // The unique row id

        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);

            // The adapter is built once per fragment instance, and rows from every page accumulate
            // in its SortedList.
            mAdapter = new ServiceByAdapter(INDEX_COMPARATOR);
        }

        @Override
        public void onResume() {
            super.onResume();

            // Both checks run on every resume, so returning to the screen neither resets the
            // adapter, which would rebind all rows, nor swaps out the existing layout manager.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(final String input) {

            // This executes only one background operation at a time
            ExecutorService mExecutorService = Executors.newSingleThreadExecutor(runnable -> {

                // The task will be run in a parallel thread
                Thread thread = new Thread(runnable);

                // When the program is exited this thread will be terminated
                thread.setDaemon(true);

                return thread;
            });

            // Parsing runs off the main thread, while every view change is posted back with
            // runOnUiThread because views may only be touched on the main thread.
            mExecutorService.execute(() -> {

                FragmentActivity activity = getActivity();
                // A null activity means the fragment is no longer attached, so the result would
                // have nowhere to go and the task stops before doing any work.
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

                // A NumberFormatException or an ArrayIndexOutOfBoundsException from a malformed
                // row ends this task with the progress bar hidden and the list left as it was.
                final ServiceByTaskResult serviceByTaskResult;
                try {
                    serviceByTaskResult = getServiceByTaskResult(input);
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    activity.runOnUiThread(() -> mProgressBar.setVisibility(View.GONE));
                    return;
                }

                // The parsed result is final and fully built before this runnable is posted, so
                // the UI thread never sees a half-filled list.
                activity.runOnUiThread(() -> {

                    // If on the first page, clear the sorted list otherwise add each item to the sorted list
                    if (pageCount == 0) {

                        mAdapter.replaceAll(serviceByTaskResult.getServiceByItems());
                    } else {

                        mAdapter.addAll(serviceByTaskResult.getServiceByItems());
                    }

                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // shutdown lets the already queued task finish and then lets the executor's single
            // daemon thread end, so every call leaves no idle thread behind.
            mExecutorService.shutdown();
        }

        /**
         * Turns one reply string into display rows plus column totals, splitting it first into
         * rows and then each row into fields. Any field that fails to parse throws out of this
         * method, and executeTask catches that.
         */
        private ServiceByTaskResult getServiceByTaskResult(final String serviceBy) {

            // The totals below are summed from the parsed numbers before they are formatted, so
            // currency formatting cannot alter them.
            final List<ServiceByItem> serviceByItemList = new ArrayList<>();

            float totalSales = 0;
            int totalQuantity = 0;
            float totalCost = 0;
            float totalService = 0;
            float totalTax = 0;
            float totalProfit = 0;

            final String[] serviceByItemArray = FormatHelper.splitLevel2InputString(serviceBy);

            // Starts at 0 on the first page and after the rows already shown on later pages.
            int index = pageCount == 0 ? 0 : mAdapter.getItemCount();

            // Example: with 20 rows already shown and a second page of 3 rows, the new items get
            // indices 20, 21 and 22, so INDEX_COMPARATOR places them after the existing rows in
            // reply order.
            for (final String serviceByString : serviceByItemArray) {

                final String[] serviceByItemValues = FormatHelper.splitInputString(serviceByString);

                final float sales =
                        Float.parseFloat(serviceByItemValues[ServiceByItemColumn.SALES.getColumn()]);
                // Quantity is parsed only to add it to the total and to reject a non-integer
                // value. The row itself displays the raw string from the same column.
                final int quantity =
                        Integer.parseInt(serviceByItemValues[ServiceByItemColumn.QUANTITY.getColumn()]);
                final float cost =
                        Float.parseFloat(serviceByItemValues[ServiceByItemColumn.COST.getColumn()]);
                final float service =
                        Float.parseFloat(serviceByItemValues[ServiceByItemColumn.SERVICE.getColumn()]);
                final float tax =
                        Float.parseFloat(serviceByItemValues[ServiceByItemColumn.TAX.getColumn()]);
                final float profit =
                        Float.parseFloat(serviceByItemValues[ServiceByItemColumn.PROFIT.getColumn()]);


                // Money columns are shown through FormatHelper.formatCurrency, while the employee
                // and quantity text are shown exactly as received.
                final ServiceByItem serviceByItem = new ServiceByItem(
                        index,
                        serviceByItemValues[ServiceByItemColumn.EMPLOYEE.getColumn()],
                        FormatHelper.formatCurrency(sales),
                        serviceByItemValues[ServiceByItemColumn.QUANTITY.getColumn()],
                        FormatHelper.formatCurrency(cost),
                        FormatHelper.formatCurrency(service),
                        FormatHelper.formatCurrency(tax),
                        FormatHelper.formatCurrency(profit)
                );

                totalSales += sales;
                totalQuantity += quantity;
                totalCost += cost;
                totalService += service;
                totalTax += tax;
                totalProfit += profit;

                serviceByItemList.add(serviceByItem);

                // The index rises once per row, so indices within one reply are distinct and
                // follow the order of the input.
                index++;
            }

            return new ServiceByTaskResult(
                    serviceByItemList, totalSales, totalQuantity, totalCost, totalService, totalTax, totalProfit);
        }

        /*
            A custom adapter to populate the custom sorted list data
         */
        private static class ServiceByAdapter
                extends SortedListAdapter<ServiceByAdapter.ServiceByViewHolder, ServiceByItem> {

            public ServiceByAdapter(final Comparator<ServiceByItem> comparator) {

                super();

                // The SortedList needs the item class to create its backing array, and it calls
                // this callback for every comparison and change.
                mSortedList = new SortedList<>(ServiceByItem.class, new SortedList.Callback<ServiceByItem>() {

                    @Override
                    public int compare(final ServiceByItem t1, final ServiceByItem t2) {

                        // With INDEX_COMPARATOR, rows are placed by ascending index, no matter
                        // what order addAll or replaceAll receive them in.
                        return comparator.compare(t1, t2);
                    }

                    @Override
                    public void onChanged(final int position, final int count) {

                        ServiceByAdapter.this.notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(final ServiceByItem oldItem, final ServiceByItem newItem) {

                        return oldItem.equals(newItem);
                    }

                    // Two rows count as the same item only when they are the same object, so a row
                    // rebuilt from a new reply is treated as a different item even if its index
                    // matches.
                    @Override
                    public boolean areItemsTheSame(final ServiceByItem item1, final ServiceByItem item2) {

                        return item1 == item2;
                    }

                    @Override
                    public void onInserted(final int position, final int count) {

                        // Notify the adapter that the data has been inserted
                        ServiceByAdapter.this.notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public void onRemoved(final int position, final int count) {

                        // Notify the adapter that the data has been removed
                        ServiceByAdapter.this.notifyItemRangeRemoved(position, count);
                    }

                    @Override
                    public void onMoved(final int fromPosition, final int toPosition) {

                        // Notify the adapter that the data has been moved
                        ServiceByAdapter.this.notifyItemMoved(fromPosition, toPosition);
                    }
                });
            }

            @Override
            public ServiceByViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int i) {

                final View v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.activity_pos_service_by_entry, viewGroup, false);

                return new ServiceByViewHolder(v);
            }

            @Override
            public void onBindViewHolder(final ServiceByViewHolder serviceByViewHolder, final int position) {

                // Positions here are SortedList positions, which the callback keeps in step with
                // what the RecyclerView has been told.
                serviceByViewHolder.bindData(mSortedList.get(position));
            }

            /**
             * Looks up each field view once when the holder is created, so rebinding a recycled
             * row only sets text and values.
             */
            static class ServiceByViewHolder extends RecyclerView.ViewHolder {

                private final TextView textEmployee;
                private final EntryFieldView entrySales;
                private final EntryFieldView entryQuantity;
                private final EntryFieldView entryCost;
                private final EntryFieldView entryService;
                private final EntryFieldView entryTax;
                private final EntryFieldView entryProfit;

                ServiceByViewHolder(final View itemView) {
                    super(itemView);
                    textEmployee = itemView.findViewById(R.id.pos_service_by_service_by);
                    entrySales = itemView.findViewById(R.id.pos_service_by_sales);
                    entryQuantity = itemView.findViewById(R.id.pos_service_by_quantity);
                    entryCost = itemView.findViewById(R.id.pos_service_by_cost);
                    entryService = itemView.findViewById(R.id.pos_service_by_service);
                    entryTax = itemView.findViewById(R.id.pos_service_by_tax);
                    entryProfit = itemView.findViewById(R.id.pos_service_by_profit);
                }

                /**
                 * Copies the row's already formatted strings into the views, with no further
                 * number handling on the UI thread.
                 */
                private void bindData(final ServiceByItem serviceByItem) {

                    textEmployee.setText(serviceByItem.getEmployee());
                    entrySales.setValue(serviceByItem.getSales());
                    entryQuantity.setValue(serviceByItem.getQuantity());
                    entryCost.setValue(serviceByItem.getCost());
                    entryService.setValue(serviceByItem.getService());
                    entryTax.setValue(serviceByItem.getTax());
                    entryProfit.setValue(serviceByItem.getProfit());
                }
            }
        }

        // These are the columns from the input stream to use to get the data for the service by report
        private enum ServiceByItemColumn {

            EMPLOYEE(0),
            SALES(1),
            QUANTITY(2),
            COST(3),
            /**
             * SERVICE reads field 7 and TAX reads field 5, so the declaration order here is not
             * the order of the fields in the input.
             */
            SERVICE(7),
            TAX(5),
            PROFIT(8);

            private final int column;

            ServiceByItemColumn(int column) {

                this.column = column;
            }

            int getColumn() {

                return column;
            }
        }

        // This class holds the data that will be represented on each row of the sorted list
        private static class ServiceByItem extends BaseParcelable {

            private final int index;
            private final String mEmployee;
            private final String mSales;
            private final String mQuantity;
            private final String mCost;
            private final String mService;
            private final String mTax;
            private final String mProfit;

            ServiceByItem(final int index,
                          final String employee,
                          final String sales,
                          final String quantity,
                          final String cost,
                          final String service,
                          final String tax,
                          final String profit) {

                this.index = index;
                mEmployee = employee;
                mSales = sales;
                mQuantity = quantity;
                mCost = cost;
                mService = service;
                mTax = tax;
                mProfit = profit;
            }

            /**
             * Reads the fields in exactly the order writeToParcel writes them, index first and
             * then the seven strings. Changing one order without the other would shift every value
             * into the wrong field.
             */
            ServiceByItem(final Parcel inParcel) {

                index = inParcel.readInt();
                mEmployee = inParcel.readString();
                mSales = inParcel.readString();
                mQuantity = inParcel.readString();
                mCost = inParcel.readString();
                mService = inParcel.readString();
                mTax = inParcel.readString();
                mProfit = inParcel.readString();
            }

            public int getIndex() {

                return index;
            }

            String getEmployee() {

                return mEmployee;
            }

            String getSales() {

                return mSales;
            }

            String getQuantity() {

                return mQuantity;
            }

            String getCost() {

                return mCost;
            }

            String getService() {

                return mService;
            }

            String getTax() {

                return mTax;
            }

            String getProfit() {

                return mProfit;
            }

            /**
             * Android uses this static CREATOR to rebuild rows from a Parcel, including when
             * ServiceByTaskResult reads its typed list.
             */
            public static final Parcelable.Creator<ServiceByItem> CREATOR = new Parcelable.Creator<ServiceByItem>() {
                @Override
                public ServiceByItem createFromParcel(Parcel in) {
                    return new ServiceByItem(in);
                }

                @Override
                public ServiceByItem[] newArray(int size) {
                    return new ServiceByItem[size];
                }
            };

            /**
             * No field holds a file descriptor, so no special content flags are reported.
             */
            @Override
            public int describeContents() {

                return 0;
            }

            @Override
            public void writeToParcel(final Parcel dest, final int flags) {

                dest.writeInt(index);
                dest.writeString(mEmployee);
                dest.writeString(mSales);
                dest.writeString(mQuantity);
                dest.writeString(mCost);
                dest.writeString(mService);
                dest.writeString(mTax);
                dest.writeString(mProfit);
            }
        }

        // This class holds the results of the background operation
        private static class ServiceByTaskResult extends BaseParcelable {

            private final List<ServiceByItem> serviceByItems;
            private final float totalSales;
            private final int totalQuantity;
            private final float totalCost;
            private final float totalService;
            private final float totalTax;
            private final float totalProfit;

            ServiceByTaskResult(final List<ServiceByItem> serviceByItems,
                                      final float totalSales,
                                      final int totalQuantity,
                                      final float totalCost,
                                      final float totalService,
                                      final float totalTax,
                                      final float totalProfit) {
                this.serviceByItems = serviceByItems;
                this.totalSales = totalSales;
                this.totalQuantity = totalQuantity;
                this.totalCost = totalCost;
                this.totalService = totalService;
                this.totalTax = totalTax;
                this.totalProfit = totalProfit;
            }

            /**
             * Mirrors writeToParcel: the typed row list comes first, then the six totals, with
             * quantity read as an int between sales and cost.
             */
            ServiceByTaskResult(final Parcel parcel) {

                // The list is rebuilt through ServiceByItem.CREATOR, so each row goes through
                // ServiceByItem's own Parcel constructor.
                serviceByItems = parcel.createTypedArrayList(ServiceByItem.CREATOR);
                totalSales = parcel.readFloat();
                totalQuantity = parcel.readInt();
                totalCost = parcel.readFloat();
                totalService = parcel.readFloat();
                totalTax = parcel.readFloat();
                totalProfit = parcel.readFloat();
            }

            List<ServiceByItem> getServiceByItems() {

                return serviceByItems;
            }

            /**
             * The Parcel framework uses this field to rebuild a whole result from a Parcel.
             */
            public static Parcelable.Creator<ServiceByTaskResult> CREATOR = new Parcelable.Creator<ServiceByTaskResult>() {

                @Override
                public ServiceByTaskResult createFromParcel(Parcel in) {
                    return new ServiceByTaskResult(in);
                }

                @Override
                public ServiceByTaskResult[] newArray(int size) {
                    return new ServiceByTaskResult[size];
                }
            };

            @Override
            public int describeContents() {

                return 0;
            }

            @Override
            public void writeToParcel(final Parcel dest, final int flags) {

                // writeTypedList calls each row's writeToParcel, and the totals follow in the same
                // order the Parcel constructor reads them.
                dest.writeTypedList(serviceByItems);
                dest.writeFloat(totalSales);
                dest.writeInt(totalQuantity);
                dest.writeFloat(totalCost);
                dest.writeFloat(totalService);
                dest.writeFloat(totalTax);
                dest.writeFloat(totalProfit);
            }
        }
    }

}
