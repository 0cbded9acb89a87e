/*
 * Shows a point-of-sale report that lists sales figures grouped by payment type in a scrolling
 * list. The activity hosts a RecyclerFragment subclass, and executeTask takes the raw response
 * text for one page and parses it on a background thread. getPaymentTypeTaskResult parses that
 * text into PaymentTypeItem rows and running totals, and the rows then go to a SortedList-backed
 * adapter on the UI thread. The first page replaces the list and later pages are appended. The
 * fragment's mRecyclerView, mProgressBar and pageCount are shared between the background parse and
 * the UI updates.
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

public class PosPaymentTypeActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so any use of the action during the base class's own
        // setup already sees the payment type report action.
        mTableServerAction = ServerActionHelper.ServerAction.POS_PAYMENT_TYPE;
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the fragment manager restores the fragment under this tag,
        // so the existing instance is reused instead of creating a second one.
        mRecyclerFragment = (RecyclerFragment) fragmentManager
                .findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new PosPaymentTypeFragment();
        }
        // The table server action goes into the fragment's arguments, so the fragment can read
        // which report it serves under the same key the base fragment class defines.
        Bundle fragmentArguments = new Bundle();
        fragmentArguments
                .putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION",
                        mTableServerAction);
        mRecyclerFragment.setArguments(fragmentArguments);
        // The transaction runs only on a fresh start; on recreation the restored fragment is
        // already in R.id.container, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                    .commit();
        }
    }

    /**
     * Fetches one page of payment type rows at a time, parses it off the UI thread and feeds the
     * rows to PaymentTypeAdapter.
     */
    public static class PosPaymentTypeFragment extends RecyclerFragment {

        private PaymentTypeAdapter mAdapter;
        /**
         * Rows are ordered by their position in the parsed response, so the list keeps the order
         * in which the rows arrived.
         */
        private static final Comparator<PaymentTypeItem> INDEX_COMPARATOR = Comparators
                .comparing(PaymentTypeItem::getIndex);

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The adapter is built once per fragment instance, while attaching it to the
            // RecyclerView is left to onResume, when the view exists.
            mAdapter = new PaymentTypeAdapter(INDEX_COMPARATOR);
        }

        @Override
        public void onResume() {
            super.onResume();
            // The adapter is set only when it differs, because setting the same adapter again
            // would make the RecyclerView discard and rebind all its views.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            // A layout manager is created only when none is present, so a resume does not reset
            // the scroll position.
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(final String data) {
            // Each call gets its own single-thread executor with a daemon thread, so a parse still
            // running never keeps the process alive.
            ExecutorService es = Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r);
                thread.setDaemon(true);
                return thread;
            });
            final Runnable getDataTask = () -> {
                // If the fragment is detached, getActivity returns null and the task ends without
                // touching any views.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
                // Get the results from the response
                PaymentTypeTaskResult paymentTypeTaskResult;
                // A non-numeric field throws NumberFormatException, and a row with fewer than nine
                // fields throws ArrayIndexOutOfBoundsException. Either one drops the whole page
                // and only hides the progress bar, leaving the list as it was.
                try {
                    paymentTypeTaskResult = getPaymentTypeTaskResult(data);
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    activity.runOnUiThread(() -> mProgressBar.setVisibility(View.GONE));
                    return;
                }

                // Ui thread updates after waiting for background tasks
                activity.runOnUiThread(() -> {
                    // pageCount is read on the UI thread when this runnable runs, not when the
                    // task was started.
                    if (pageCount == 0) { // First page replaces the list
                        mAdapter.replaceAll(paymentTypeTaskResult.getPaymentTypeItems());
                    }
                    else {
                        mAdapter.addAll(paymentTypeTaskResult.getPaymentTypeItems());
                    }
                    // Hide the progress bar
                    mProgressBar.setVisibility(View.GONE);
                });
            };
            // shutdown lets the queued task run to the end and then lets the thread stop, since no
            // more work is submitted to this executor.
            es.execute(getDataTask);
            es.shutdown();
        }

        /**
         * Splits the response into rows with splitLevel2InputString, then splits each row into
         * fields with splitInputString. Example: a row whose fields are [0]=name, [1]=12.5, [2]=3,
         * [3]=8, [5]=1, [7]=0.5, [8]=3 gives an item with currency-formatted sales, cost, service,
         * tax and profit, and adds 12.5 to the sales total and 3 to the quantity total. Fields 4
         * and 6 are not read.
         */
        private PaymentTypeTaskResult getPaymentTypeTaskResult(String paymentTypeString) {

            List<PaymentTypeItem> paymentTypeItemList = new ArrayList<>();
            float salesTotalFloat = 0.0f;
            float costTotalFloat = 0.0f;
            float serviceChargeTotalFloat = 0.0f;
            float taxTotalFloat = 0.0f;
            float profitTotalFloat = 0.0f;
            int quantityTotalInt = 0;
            String[] paymentTypeItemArray =
                    FormatHelper.splitLevel2InputString(paymentTypeString);
            // The index counts rows from 0 in input order and is what INDEX_COMPARATOR sorts on,
            // so indexes restart at 0 for every page parsed.
            int index = 0;
            for (String s : paymentTypeItemArray) {
                String[] valueArray = FormatHelper.splitInputString(s);
                float salesFloat =
                        Float.parseFloat(valueArray[PaymentTypeItemColumn.SALES.getColumn()]);
                // The quantity is parsed only for the total, while the item keeps the field's
                // original text rather than a formatted number.
                int quantityInt =
                        Integer.parseInt(valueArray[PaymentTypeItemColumn.QUANTITY.getColumn()]);
                float costFloat =
                        Float.parseFloat(valueArray[PaymentTypeItemColumn.COST.getColumn()]);
                float serviceFloat =
                        Float.parseFloat(valueArray[PaymentTypeItemColumn.SERVICE.getColumn()]);
                float taxFloat =
                        Float.parseFloat(valueArray[PaymentTypeItemColumn.TAX.getColumn()]);
                float profitFloat =
                        Float.parseFloat(valueArray[PaymentTypeItemColumn.PROFIT.getColumn()]);
                PaymentTypeItem paymentTypeItem = new PaymentTypeItem(index,
                        valueArray[PaymentTypeItemColumn.PAYMENT_TYPE.getColumn()],
                        FormatHelper.formatCurrency(salesFloat),
                        valueArray[PaymentTypeItemColumn.QUANTITY.getColumn()],
                        FormatHelper.formatCurrency(costFloat),
                        FormatHelper.formatCurrency(serviceFloat),
                        FormatHelper.formatCurrency(taxFloat),
                        FormatHelper.formatCurrency(profitFloat));
                // Totals are summed in float from the parsed values, not from the formatted
                // strings, so rounding from formatCurrency does not build up across rows.
                salesTotalFloat += salesFloat;
                quantityTotalInt += quantityInt;
                costTotalFloat += costFloat;
                serviceChargeTotalFloat += serviceFloat;
                taxTotalFloat += taxFloat;
                profitTotalFloat += profitFloat;
                paymentTypeItemList.add(paymentTypeItem);
                index++;
            }
            return new PaymentTypeTaskResult(paymentTypeItemList,
                    salesTotalFloat,
                    quantityTotalInt,
                    costTotalFloat,
                    serviceChargeTotalFloat,
                    taxTotalFloat,
                    profitTotalFloat);
        }

        /**
         * Shows the payment type rows, sorted by the given comparator
         */
        private static class PaymentTypeAdapter extends SortedListAdapter<PaymentTypeAdapter.PaymentTypeViewHolder, PaymentTypeItem> {

            /**
             * The given comparator decides where each item sits in mSortedList. The callback turns
             * SortedList's changes into RecyclerView change notifications.
             */
            public PaymentTypeAdapter(Comparator<PaymentTypeItem> comparator) {
                super();
                mSortedList = new SortedList<>(PaymentTypeItem.class, new SortedList.Callback<PaymentTypeItem>() {
                    @Override
                    public int compare(PaymentTypeItem o1, PaymentTypeItem o2) {
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(PaymentTypeItem oldItem,
                                                      PaymentTypeItem newItem) {
                        // Contents compare with equals, while identity is handled by the reference
                        // check in areItemsTheSame.
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(PaymentTypeItem item1,
                                                   PaymentTypeItem item2) {
                        // Two items count as the same only when they are the same object, so an
                        // item parsed again from a new response is treated as a different row.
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
            public PaymentTypeViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                // attachToRoot is false because the RecyclerView attaches the row view itself; the
                // parent is passed only so the layout's parameters are resolved.
                View view =
                        LayoutInflater.from(viewGroup.getContext())
                                .inflate(R.layout.activity_pos_payment_type_entry,
                                        viewGroup,
                                        false);
                return new PaymentTypeViewHolder(view);
            }

            @Override
            public void onBindViewHolder(PaymentTypeViewHolder paymentTypeViewHolder, int i) {
                // The position is looked up in mSortedList, whose order comes from the comparator
                // and not from insertion order.
                paymentTypeViewHolder.bindData(mSortedList.get(i));
            }

            /**
             * Caches the row's views once, so binding a recycled row does no findViewById lookups.
             */
            static class PaymentTypeViewHolder extends RecyclerView.ViewHolder {

                private final TextView textPaymentType;
                private final EntryFieldView entrySales;
                private final EntryFieldView entryQuantity;
                private final EntryFieldView entryCost;
                private final EntryFieldView entryService;
                private final EntryFieldView entryTax;
                private final EntryFieldView entryProfit;

                PaymentTypeViewHolder(View itemView) {
                    super(itemView);
                    textPaymentType = itemView.findViewById(R.id.pos_payment_type_payment_type);
                    entrySales = itemView.findViewById(R.id.pos_payment_type_sales);
                    entryQuantity = itemView.findViewById(R.id.pos_payment_type_quantity);
                    entryCost = itemView.findViewById(R.id.pos_payment_type_cost);
                    entryService = itemView.findViewById(R.id.pos_payment_type_service);
                    entryTax = itemView.findViewById(R.id.pos_payment_type_tax);
                    entryProfit = itemView.findViewById(R.id.pos_payment_type_profit);
                }

                /**
                 * All seven fields are set every time, because a recycled holder still shows the
                 * values of the row it showed before.
                 */
                private void bindData(PaymentTypeItem paymentTypeItem) {
                    textPaymentType.setText(paymentTypeItem.getPaymentType());
                    entrySales.setValue(paymentTypeItem.getSales());
                    entryQuantity.setValue(paymentTypeItem.getQuantity());
                    entryCost.setValue(paymentTypeItem.getCost());
                    entryService.setValue(paymentTypeItem.getService());
                    entryTax.setValue(paymentTypeItem.getTax());
                    entryProfit.setValue(paymentTypeItem.getProfit());
                }
            }
        }


        /**
         * Maps each value to its field position in one response row. The positions are not
         * consecutive, and PROFIT at 8 is the highest, so every row needs at least nine fields.
         */
        private enum PaymentTypeItemColumn {
            PAYMENT_TYPE(0),
            SALES(1),
            QUANTITY(2),
            COST(3),
            SERVICE(7),
            TAX(5),
            PROFIT(8);

            private final int column;

            PaymentTypeItemColumn(int column) {
                this.column = column;
            }

            int getColumn() {
                return column;
            }
        }

        /**
         * One display row. The money values are already formatted as currency strings, and index
         * fixes the row's place in the sorted list.
         */
        private static class PaymentTypeItem extends BaseParcelable {
            private final int index;
            private final String paymentType;
            private final String sales;
            private final String quantity;
            private final String cost;
            private final String service;
            private final String tax;
            private final String profit;

            PaymentTypeItem(int index, String paymentType,
                            String sales, String quantity, String cost, String service,
                            String tax, String profit) {
                this.index = index;
                this.paymentType = paymentType;
                this.sales = sales;
                this.quantity = quantity;
                this.cost = cost;
                this.service = service;
                this.tax = tax;
                this.profit = profit;
            }

            /**
             * Reads the fields in exactly the order writeToParcel writes them; changing one side
             * without the other would shift every later value.
             */
            PaymentTypeItem(Parcel in) {
                this.index = in.readInt();
                this.paymentType = in.readString();
                this.sales = in.readString();
                this.quantity = in.readString();
                this.cost = in.readString();
                this.service = in.readString();
                this.tax = in.readString();
                this.profit = in.readString();
            }

            /**
             * Used through the method reference in INDEX_COMPARATOR.
             */
            public int getIndex() {
                return index;
            }

            String getPaymentType() {
                return paymentType;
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

            /**
             * The write order is index first and then the seven strings, and it must match the
             * Parcel constructor.
             */
            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeInt(this.index);
                dest.writeString(this.paymentType);
                dest.writeString(this.sales);
                dest.writeString(this.quantity);
                dest.writeString(this.cost);
                dest.writeString(this.service);
                dest.writeString(this.tax);
                dest.writeString(this.profit);
            }

            /**
             * Used by PaymentTypeTaskResult to rebuild its typed list from a Parcel.
             */
            public static final Parcelable.Creator<PaymentTypeItem> CREATOR =
                    new Parcelable.Creator<PaymentTypeItem>() {
                        @Override
                        public PaymentTypeItem createFromParcel(Parcel source) {
                            return new PaymentTypeItem(source);
                        }

                        @Override
                        public PaymentTypeItem[] newArray(int size) {
                            return new PaymentTypeItem[size];
                        }
                    };
        }

        /**
         * Task Result data to be sent to UI thread to update interface
         */
        private static class PaymentTypeTaskResult extends BaseParcelable {
            /**
             * Holds a reference to the list the parser built, so the adapter receives those same
             * item objects.
             */
            private final List<PaymentTypeItem> paymentTypeItems;
            private final float totalSales;
            private final int totalQuantity;
            private final float totalCost;
            private final float totalService;
            private final float totalTax;
            private final float totalProfit;

            PaymentTypeTaskResult(
                    List<PaymentTypeItem> paymentTypeItems,
                    float totalSales,
                    int totalQuantity,
                    float totalCost,
                    float totalService,
                    float totalTax,
                    float totalProfit) {
                this.paymentTypeItems = paymentTypeItems;
                this.totalSales = totalSales;
                this.totalQuantity = totalQuantity;
                this.totalCost = totalCost;
                this.totalService = totalService;
                this.totalTax = totalTax;
                this.totalProfit = totalProfit;
            }

            /**
             * The typed list comes first, then the totals in the order writeToParcel writes them.
             */
            PaymentTypeTaskResult(Parcel in) {
                this.paymentTypeItems = in.createTypedArrayList(PaymentTypeItem.CREATOR);
                this.totalSales = in.readFloat();
                this.totalQuantity = in.readInt();
                this.totalCost = in.readFloat();
                this.totalService = in.readFloat();
                this.totalTax = in.readFloat();
                this.totalProfit = in.readFloat();
            }

            List<PaymentTypeItem> getPaymentTypeItems() {
                return this.paymentTypeItems;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // writeTypedList writes each item through its own writeToParcel, which
                // PaymentTypeItem.CREATOR reverses on the way back.
                dest.writeTypedList(this.paymentTypeItems);
                dest.writeFloat(this.totalSales);
                dest.writeInt(this.totalQuantity);
                dest.writeFloat(this.totalCost);
                dest.writeFloat(this.totalService);
                dest.writeFloat(this.totalTax);
                dest.writeFloat(this.totalProfit);
            }

            /**
             * Rebuilds a task result through the Parcel constructor, which reads the fields in the
             * order writeToParcel writes them.
             */
            public static Parcelable.Creator<PaymentTypeTaskResult> CREATOR =
                    new Parcelable.Creator<PaymentTypeTaskResult>() {
                        @Override
                        public PaymentTypeTaskResult createFromParcel(Parcel source) {
                            return new PaymentTypeTaskResult(source);
                        }

                        @Override
                        public PaymentTypeTaskResult[] newArray(int size) {
                            return new PaymentTypeTaskResult[size];
                        }
                    };
        }
    }
}
