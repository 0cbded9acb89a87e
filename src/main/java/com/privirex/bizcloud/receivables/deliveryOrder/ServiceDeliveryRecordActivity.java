/*
 * Shows a paged list of service delivery records. The activity sets its server action, then reuses
 * or creates one ServiceDeliveryRecordFragment, passes the action in its arguments and adds it to
 * the container only on a fresh start. Each page reaches executeTask as a delimited string, which
 * is parsed off the UI thread into ServiceDeliveryRecord objects holding eight text fields each.
 * These are posted to a SortedListAdapter on the UI thread and sorted by an index that begins at
 * the page offset. The first page replaces the list, later pages are appended, and each row shows
 * four fields as text and four through EntryFieldView.
 */
package com.privirex.bizcloud.receivables.deliveryOrder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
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

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java9.util.Comparators;

public class ServiceDeliveryRecordActivity extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the field is assigned while the base class's onCreate runs,
        // and so it can be copied into the fragment arguments below.
        mTableServerAction = ServerActionHelper.ServerAction.RECEIVABLES_DELIVERY_ORDER_SERVICE_DELIVERY_RECORD;

        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // A fragment restored by the fragment manager after recreation is found by this tag and
        // reused; only when none exists is a new one made.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new ServiceDeliveryRecordFragment();
        }
        // The action is put into a new arguments bundle as a Serializable for both a found and a
        // newly created fragment.
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(bundle);

        // On recreation the restored fragment is already in the container, so it is added only
        // when there is no saved state; otherwise two would be shown.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG").commit();
        }
    }

    /**
     * Parses each page of record data and feeds the rows to a sorted adapter that the recycler
     * view displays.
     */
    public static class ServiceDeliveryRecordFragment extends RecyclerFragment {
        /**
         * Sorts by ascending index, which reflects fetch order across pages, not any column value.
         */
        private static final Comparator<ServiceDeliveryRecord> INDEX_COMPARATOR = Comparators.comparing(ServiceDeliveryRecord::getIndex);

        private ServiceDeliveryRecordAdapter mAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // One adapter per fragment instance keeps the accumulated rows across pages and across
            // view recreation.
            mAdapter = new ServiceDeliveryRecordAdapter(INDEX_COMPARATOR);
        }

        @Override
        public void onResume() {
            super.onResume();

            // Sets the adapter and a vertical linear layout only when missing, so resuming again
            // does not replace them.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(String data) {
            // A fresh single-thread executor is created per call. Its daemon thread keeps parsing
            // off the UI thread and does not hold the JVM open.
            final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                return thread;
            });
            executor.execute(() -> {
                // This lambda runs off the main thread, so every view change is posted to the UI
                // thread. Nothing is posted if the fragment is no longer attached when this runs.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

                final List<ServiceDeliveryRecord> serviceDeliveryRecordList = new ArrayList<>();

                // Splits the page into row strings; each row is split into values below.
                final String[] serviceDeliveryRecordArray = FormatHelper.splitLevel2InputString(data);
                // The index continues from the page offset, so later pages sort after earlier ones.
                int index = getOffset();
                // Indices continue from the offset. With an offset of 40 and two rows, the rows
                // get 40 and 41. An empty page adds no rows but still reaches the UI update.
                for (String s : serviceDeliveryRecordArray) {
                    final String[] valueArray = FormatHelper.splitInputString(s);
                    // Values are picked by the positions in ServiceDeliveryRecordColumn. The
                    // highest position is 8, so each row needs at least nine values or indexing
                    // throws. All eight values, quantity included, are stored as received without
                    // formatting.
                    final ServiceDeliveryRecord serviceDeliveryRecord = new ServiceDeliveryRecord(index,
                            valueArray[ServiceDeliveryRecordColumn.DELIVERY_ORDER_NUMBER.column],
                            valueArray[ServiceDeliveryRecordColumn.CUSTOMER.column],
                            valueArray[ServiceDeliveryRecordColumn.ITEM_CODE.column],
                            valueArray[ServiceDeliveryRecordColumn.ITEM_DESCRIPTION.column],
                            valueArray[ServiceDeliveryRecordColumn.SERVICE_QUANTITY.column],
                            valueArray[ServiceDeliveryRecordColumn.SERVICE_DATE.column],
                            valueArray[ServiceDeliveryRecordColumn.BRANCH.column],
                            valueArray[ServiceDeliveryRecordColumn.SERVICE_PERSON.column]);
                    serviceDeliveryRecordList.add(serviceDeliveryRecord);

                    index++;
                }

                // pageCount is read and incremented only on the UI thread. While it is 0 the page
                // replaces any existing rows, and each later page is added to them.
                activity.runOnUiThread(() -> {
                    if (pageCount == 0) {
                        mAdapter.replaceAll(serviceDeliveryRecordList);
                    } else {
                        mAdapter.addAll(serviceDeliveryRecordList);
                    }
                    pageCount++;

                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // shutdown lets the submitted task run to completion and then lets the thread end; no
            // further tasks are accepted.
            executor.shutdown();
        }

        /**
         * Holds rows in a SortedList ordered by the given comparator and forwards its callbacks as
         * RecyclerView change notifications.
         */
        private static class ServiceDeliveryRecordAdapter extends SortedListAdapter<ServiceDeliveryRecordAdapter.ServiceDeliveryRecordViewHolder, ServiceDeliveryRecord> {
            public ServiceDeliveryRecordAdapter(Comparator<ServiceDeliveryRecord> comparator) {
                super();
                mSortedList = new SortedList<>(ServiceDeliveryRecord.class, new SortedList.Callback<ServiceDeliveryRecord>() {
                    @Override
                    public int compare(ServiceDeliveryRecord o1, ServiceDeliveryRecord o2) {
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    // ServiceDeliveryRecord does not override equals, so both identity and
                    // contents checks compare references, and equal values from a later fetch
                    // count as a new item.
                    @Override
                    public boolean areContentsTheSame(ServiceDeliveryRecord oldItem, ServiceDeliveryRecord newItem) {
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(ServiceDeliveryRecord item1, ServiceDeliveryRecord item2) {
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

            @NonNull
            @Override
            public ServiceDeliveryRecordViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
                // Inflated using the parent's layout params but not attached, because RecyclerView
                // attaches item views itself.
                final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_receivable_do_service_delivery_record_entry, viewGroup, false);

                return new ServiceDeliveryRecordViewHolder(view);
            }

            @Override
            public void onBindViewHolder(@NonNull ServiceDeliveryRecordViewHolder serviceDeliveryRecordViewHolder, int i) {
                // Position i is looked up in the SortedList, giving the i-th row in ascending
                // index order.
                serviceDeliveryRecordViewHolder.bindData(mSortedList.get(i));
            }

            /**
             * Caches the row's eight views once per holder, so binding only sets values.
             */
            static class ServiceDeliveryRecordViewHolder extends RecyclerView.ViewHolder {
                private final TextView textDeliveryOrderNumber;
                private final TextView textCustomer;
                private final TextView textItemCode;
                private final TextView textItemDescription;
                /**
                 * These four fields are shown through EntryFieldView.setValue, while the other
                 * four are plain TextViews set with setText.
                 */
                private final EntryFieldView entryServiceQuantity;
                private final EntryFieldView entryServiceDate;
                private final EntryFieldView entryBranch;
                private final EntryFieldView entryServicePerson;

                ServiceDeliveryRecordViewHolder(@NonNull View itemView) {
                    super(itemView);

                    textDeliveryOrderNumber = itemView.findViewById(R.id.receivable_do_service_delivery_order_delivery_order_number);
                    textCustomer = itemView.findViewById(R.id.receivable_do_service_delivery_order_customer);
                    textItemCode = itemView.findViewById(R.id.receivable_do_service_delivery_order_item_code);
                    textItemDescription = itemView.findViewById(R.id.receivable_do_service_delivery_order_item_description);
                    entryServiceQuantity = itemView.findViewById(R.id.receivable_do_service_delivery_order_service_quantity);
                    entryServiceDate = itemView.findViewById(R.id.receivable_do_service_delivery_order_service_date);
                    entryBranch = itemView.findViewById(R.id.receivable_do_service_delivery_order_branch);
                    entryServicePerson = itemView.findViewById(R.id.receivable_do_service_delivery_order_service_person);
                }

                /**
                 * Copies each of the record's eight fields into its view, so a recycled holder
                 * shows nothing left over from the row it held before.
                 */
                private void bindData(ServiceDeliveryRecord serviceDeliveryRecord) {
                    textDeliveryOrderNumber.setText(serviceDeliveryRecord.getDeliveryOrderNumber());
                    textCustomer.setText(serviceDeliveryRecord.getCustomer());
                    textItemCode.setText(serviceDeliveryRecord.getItemCode());
                    textItemDescription.setText(serviceDeliveryRecord.getItemDescription());
                    entryServiceQuantity.setValue(serviceDeliveryRecord.getServiceQuantity());
                    entryServiceDate.setValue(serviceDeliveryRecord.getServiceDate());
                    entryBranch.setValue(serviceDeliveryRecord.getBranch());
                    entryServicePerson.setValue(serviceDeliveryRecord.getServicePerson());
                }
            }
        }

        /**
         * Immutable record row. The index fixes its sort position, and the eight strings are shown
         * in the row unchanged.
         */
        private static class ServiceDeliveryRecord {
            private final int index;
            private final String deliveryOrderNumber;
            private final String customer;
            private final String itemCode;
            private final String itemDescription;
            private final String serviceQuantity;
            private final String serviceDate;
            private final String branch;
            private final String servicePerson;

            private ServiceDeliveryRecord(int index, String deliveryOrderNumber, String customer, String itemCode, String itemDescription, String serviceQuantity, String serviceDate, String branch, String servicePerson) {
                this.index = index;
                this.deliveryOrderNumber = deliveryOrderNumber;
                this.customer = customer;
                this.itemCode = itemCode;
                this.itemDescription = itemDescription;
                this.serviceQuantity = serviceQuantity;
                this.serviceDate = serviceDate;
                this.branch = branch;
                this.servicePerson = servicePerson;
            }

            public int getIndex() {
                return index;
            }

            String getDeliveryOrderNumber() {
                return deliveryOrderNumber;
            }

            String getCustomer() {
                return customer;
            }

            String getItemCode() {
                return itemCode;
            }

            String getItemDescription() {
                return itemDescription;
            }

            String getServiceQuantity() {
                return serviceQuantity;
            }

            String getServiceDate() {
                return serviceDate;
            }

            String getBranch() {
                return branch;
            }

            String getServicePerson() {
                return servicePerson;
            }
        }

        /**
         * Maps each record field to its position in a parsed row. For a row split into nine values
         * v0 to v8, v0 becomes the delivery order number, v7 the customer, v2 the service date and
         * v8 the service quantity. v1 is never read.
         */
        private enum ServiceDeliveryRecordColumn {
            DELIVERY_ORDER_NUMBER(0),
            CUSTOMER(7),
            ITEM_CODE(4),
            ITEM_DESCRIPTION(5),
            SERVICE_QUANTITY(8),
            SERVICE_DATE(2),
            BRANCH(6),
            SERVICE_PERSON(3);

            final int column;

            ServiceDeliveryRecordColumn(int column) {
                this.column = column;
            }
        }
    }
}
