/*
 * Lists service records fetched from the server, newest creation date first, and opens a detail
 * screen when a row is tapped. The activity sets its server action and attaches
 * ServiceRecordListFragment, passing that action in the fragment's arguments. When the fragment's
 * executeTask receives a response string, a background thread splits it into rows and turns each
 * row with a non-empty uuid into a ServiceRecordItem. Back on the UI thread, pageCount decides
 * whether the batch replaces or extends the adapter's contents. The adapter keeps items in a
 * SortedList, binds them to row views and routes row taps to a listener that starts
 * ServiceRecordDetailActivity with the item's uuid.
 */
package com.privirex.bizcloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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

public class ServiceRecordListActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the field already holds this action while the base
        // class's onCreate runs; the same value is put into the fragment arguments below.
        mTableServerAction = ServerActionHelper.ServerAction.ACTIVITY_SERVICE_RECORD_LIST;

        super.onCreate(savedInstanceState);


        // Initialize the Fragments
        FragmentManager fragmentManager = this.getSupportFragmentManager();

        // Find existing Fragment from {@link FragmentManager}
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");

        // After a configuration change the FragmentManager restores the earlier fragment under
        // this tag, so a new fragment is created only when the lookup finds nothing.
        if (mRecyclerFragment == null) {

            mRecyclerFragment = new ServiceRecordListFragment();
        }


        // Initialize Arguments of {@code RecyclerFragment} so we can know what features are available in the list.
        Bundle arguments = new Bundle();
        // The fragment receives the server action through its arguments bundle under this key; the
        // tag used for the lookup above and for the add below must stay identical so a restored
        // fragment is found again.
        arguments.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(arguments);

        // On recreation the restored fragment is already in the container, and adding it again
        // would put a second copy in the layout, so the transaction runs only on a fresh start.
        if (savedInstanceState == null) {

            fragmentManager.beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                    .commit();
        }
    }

    /**
     * Fetches nothing itself: it parses server text handed to executeTask into ServiceRecordItems
     * and shows them through a ServiceRecordAdapter built in onCreate and attached to the
     * inherited RecyclerView in onResume.
     */
    public static class ServiceRecordListFragment extends RecyclerFragment{

        private ServiceRecordAdapter mAdapter;

        /**
         * Compares b's create-date string against a's, reversing plain String order, so the larger
         * string comes first: for create dates "A" and "B", compare(A, B) is "B".compareTo("A") >
         * 0, which puts B before A. This is newest-first only when the date strings sort
         * chronologically.
         */
        private static final Comparator<ServiceRecordItem> DATE_COMPARATOR = (a, b) -> b.getCreateDate().compareTo(a.getCreateDate());


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The adapter is built once per fragment instance; onResume only attaches it, so its
            // contents survive pauses and resumes.
            mAdapter = new ServiceRecordAdapter(DATE_COMPARATOR);

            // Set ServiceRecordClick listener for ServiceRecordItem
            mAdapter.setOnServiceRecordClickListener((view, serviceRecordItem) -> {

                // Go to ServiceRecord Detail Activity
                Intent intent = new Intent(getContext(),
                        ServiceRecordDetailActivity.class);
                // The tapped item's uuid is passed under both extra keys, so either key yields the
                // same record identifier.
                intent.putExtra("com.privirex.bizcloud.BaseActivity.INPUT_KEY", serviceRecordItem.getUuid());
                intent.putExtra("com.privirex.bizcloud.DetailFragment.INPUT_KEY", serviceRecordItem.getUuid());

                startActivity(intent);
                requireActivity().overridePendingTransition(R.anim.slide_in_bottom,
                        R.anim.slide_out_top);
            });
        }

        @Override
        public void onResume() {
            super.onResume();

            // Set Adapter and LayoutManager in mRecyclerView.
            if (mRecyclerView.getAdapter() != mAdapter) {
                // Attaching only when a different adapter is present avoids resetting the view,
                // which would rebind every row on each resume; the layout manager is likewise set
                // only when none exists.
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        /**
         * Parses one server response and loads it into the adapter; pageCount decides whether the
         * result replaces the list (0) or is added to it.
         */
        @Override
        protected void executeTask(String serverString) {

            // A new single-thread executor is created for each call; its daemon thread does not
            // keep the process alive on its own.
            ExecutorService executorService = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            });

            executorService.execute(() -> {

                // The fragment may already be detached when the task starts; getActivity then
                // returns null and the task quits before touching any views.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

                // Consume response and convert server return into {@code ServiceRecordItem}s.
                final List<ServiceRecordItem> serviceRecordItemList = new ArrayList<>();

                // The response is split into one string per record; each is then split into its
                // fields by splitInputString.
                String[] serviceRecordArray = FormatHelper.splitLevel2InputString(serverString);

                // counter numbers only the rows that are kept, so skipped rows leave no gap: if
                // the second of three rows has an empty uuid, the first and third get indexes 0
                // and 1. It restarts at 0 for each response, so indexes are unique only within one
                // batch.
                int counter = 0;
                for (String anInputString : serviceRecordArray) {

                    String[] tmpStringArray = FormatHelper.splitInputString(anInputString);

                    // Do not consume row withe empty uuid
                    if (!TextUtils.isEmpty(tmpStringArray[ServiceRecordItemColumn.UUID.getColumn()])) {
                        // Every column index must be below the row's field count, or the array
                        // read throws and ends the task. A non-empty update date is cut to its
                        // first 16 characters, so a non-empty value shorter than 16 makes
                        // substring throw StringIndexOutOfBoundsException.
                        ServiceRecordItem serviceRecordItem = new ServiceRecordItem(
                                counter,
                                tmpStringArray[ ServiceRecordItemColumn.SRV_NO.getColumn()],
                                tmpStringArray[ ServiceRecordItemColumn.CREATE_DATE.getColumn()],
                                tmpStringArray[ ServiceRecordItemColumn.PARENT_SRV_RECORD.getColumn()],
                                tmpStringArray[ ServiceRecordItemColumn.SRV_CASE.getColumn()],
                                tmpStringArray[ ServiceRecordItemColumn.CUSTOMER.getColumn()],
                                tmpStringArray[ ServiceRecordItemColumn.CUSTOMER_TYPE.getColumn()],
                                tmpStringArray[ ServiceRecordItemColumn.EMAIL.getColumn()],
                                tmpStringArray[ ServiceRecordItemColumn.STATUS.getColumn()],
                                tmpStringArray[ ServiceRecordItemColumn.ENTRY.getColumn()],
                                tmpStringArray[ ServiceRecordItemColumn.SERVICE_BY.getColumn()],
                                tmpStringArray[ ServiceRecordItemColumn.QUOTATION_NO.getColumn()],
                                tmpStringArray[ ServiceRecordItemColumn.UPDATE_DATE.getColumn()].isEmpty() ? "" :
                                        tmpStringArray[ ServiceRecordItemColumn.UPDATE_DATE.getColumn()].substring(0,16),
                                tmpStringArray[ ServiceRecordItemColumn.UUID.getColumn()]
                        );

                        serviceRecordItemList.add(serviceRecordItem);

                        counter++;
                    }
                }

                // Set Items to the SortedList as this an Async process so must run on UI thread.
                activity = getActivity();
                // Checked again because the fragment can detach while parsing runs; in that case
                // the parsed batch is dropped instead of being posted.
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {

                    // Set Items to the SortedList
                    if (pageCount == 0) {
                        // With pageCount 0 the batch replaces whatever the adapter showed before.
                        mAdapter.replaceAll(serviceRecordItemList);

                    } else {
                        // Any later page is added to the items already shown, and the adapter's
                        // SortedList places each one by comparator order.
                        mAdapter.addAll(serviceRecordItemList);
                    }

                    mProgressBar.setVisibility(View.GONE);

                });

            });
            // shutdown accepts no new tasks but does not cancel the one already submitted, so the
            // thread ends once parsing and posting are done.
            executorService.shutdown();
        }

        /**
         * Immutable row model; each field holds the text read from the response, except
         * update_date, which may have been cut to 16 characters. The comparator and bindData read
         * it only through the getters.
         */
        private static class ServiceRecordItem {

            /**
             * Position of the row among the kept rows of its response batch, as assigned by
             * counter.
             */
            private final int index;
            private final String service_no;
            private final String create_date;
            private final String parent_srv_record;
            private final String srv_case;
            private final String customer;
            private final String customer_type;
            private final String email;
            private final String status;
            private final String entry;
            private final String service_by;
            private final String quotation_no;
            private final String update_date;
            private final String uuid;

            public ServiceRecordItem(int index,
                                     String service_no,
                                     String create_date,
                                     String parent_srv_record,
                                     String srv_case,
                                     String customer,
                                     String customer_type,
                                     String email,
                                     String status,
                                     String entry,
                                     String service_by,
                                     String quotation_no,
                                     String update_date,
                                     String uuid) {
                this.index = index;
                this.service_no = service_no;
                this.create_date = create_date;
                this.parent_srv_record = parent_srv_record;
                this.srv_case = srv_case;
                this.customer = customer;
                this.customer_type = customer_type;
                this.email = email;
                this.status = status;
                this.entry = entry;
                this.service_by = service_by;
                this.quotation_no = quotation_no;
                this.update_date = update_date;
                this.uuid = uuid;
            }

            public int getIndex() {
                return index;
            }

            String getSrvNo() {
                return service_no;
            }

            String getCreateDate() {
                return create_date;
            }

            String getParentSrvRecord() {
                return parent_srv_record;
            }

            String getServiceCase() {
                return srv_case;
            }

            String getCustomer() {
                return customer;
            }

            String getCustomerType() {
                return customer_type;
            }

            String getEmail() {
                return email;
            }

            String getStatus() {
                return status;
            }

            String getEntry() {
                return entry;
            }

            String getServiceBy() {
                return service_by;
            }

            String getQuotationNo() {
                return quotation_no;
            }

            String getUpdateDate() {
                return update_date;
            }

            String getUuid() {
                return uuid;
            }
        }

        /**
         * Maps each displayed field to its zero-based position in a record's split field array;
         * UUID is read from position 1. Changing a number changes which server field appears under
         * that label.
         */
        private enum ServiceRecordItemColumn {

            SRV_NO(34),
            CREATE_DATE(23),
            PARENT_SRV_RECORD(42),
            SRV_CASE(43),
            CUSTOMER(36),
            CUSTOMER_TYPE(38),
            EMAIL(39),
            STATUS(42),
            ENTRY(40),
            SERVICE_BY(45),
            QUOTATION_NO(41),
            UPDATE_DATE(29),
            UUID(1);

            private final int column;

            ServiceRecordItemColumn(int column) {
                this.column = column;
            }

            int getColumn() {
                return column;
            }
        }

        /**
         * Keeps items in a SortedList ordered by the comparator given to the constructor and turns
         * list changes into RecyclerView notifications, so rows are updated in place instead of
         * with a full refresh.
         */
        private static class ServiceRecordAdapter extends SortedListAdapter<ServiceRecordAdapter.ServiceRecordViewHolder, ServiceRecordItem> implements View.OnClickListener {

            public ServiceRecordAdapter(Comparator<ServiceRecordItem> comparator) {
                super();

                // The SortedList reports its own changes through this callback; inserts, removals
                // and moves go straight to the matching notifyItem methods.
                mSortedList = new SortedList<>(ServiceRecordItem.class, new SortedList.Callback<ServiceRecordItem>() {

                    @Override
                    public int compare(ServiceRecordItem o1, ServiceRecordItem o2) {
                        // Delegates to the comparator passed in, which for this fragment's adapter
                        // is DATE_COMPARATOR.
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(ServiceRecordItem oldItem, ServiceRecordItem newItem) {
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(ServiceRecordItem item1, ServiceRecordItem item2) {
                        // Items count as the same only when they are the same object; because each
                        // response builds new objects, a reloaded record never matches its earlier
                        // copy.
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

            /**
             * Null until setOnServiceRecordClickListener is called; onClick ignores taps while it
             * is null.
             */
            private OnServiceRecordClickListener onServiceRecordClickListener;

            void setOnServiceRecordClickListener(OnServiceRecordClickListener onServiceRecordClickListener) {
                this.onServiceRecordClickListener = onServiceRecordClickListener;
            }

            interface OnServiceRecordClickListener {
                void onServiceRecordClick(View view, ServiceRecordItem serviceRecordItem);
            }

            // Provide a reference to the type of views that you are using
            // (custom ViewHolder).
            static class ServiceRecordViewHolder extends RecyclerView.ViewHolder {

                private final TextView textServiceNumber;
                private final TextView textStatus;
                private final EntryFieldView entryCreatedDate;
                private final EntryFieldView entryParentServiceRecord;
                private final EntryFieldView entryServiceCase;
                private final EntryFieldView entryCustomer;
                private final EntryFieldView entryCustomerType;
                private final EntryFieldView entryEmail;
                private final EntryFieldView entryEntry;
                private final EntryFieldView entryServiceBy;
                private final EntryFieldView entryQuotationNumber;
                private final EntryFieldView entryUpdateDate;

                /**
                 * Looks up every row view once when the holder is created, so bindData can refill
                 * a recycled row without further findViewById calls.
                 */
                ServiceRecordViewHolder(View itemView) {
                    super(itemView);

                    // Get references to the views present in custom view
                    textServiceNumber = itemView.findViewById(R.id.service_record_list_service_number);
                    textStatus = itemView.findViewById(R.id.service_record_list_status);

                    entryCreatedDate = itemView.findViewById(R.id.service_record_list_created_date);
                    entryParentServiceRecord = itemView.findViewById(R.id.service_record_list_parent_service_record);
                    entryServiceCase = itemView.findViewById(R.id.service_record_list_service_case);
                    entryCustomer = itemView.findViewById(R.id.service_record_list_customer);
                    entryCustomerType = itemView.findViewById(R.id.service_record_list_customer_type);
                    entryEmail = itemView.findViewById(R.id.service_record_list_email);
                    entryEntry = itemView.findViewById(R.id.service_record_list_entry_by);
                    entryServiceBy = itemView.findViewById(R.id.service_record_list_service_by);
                    entryQuotationNumber = itemView.findViewById(R.id.service_record_list_quotation_number);
                    entryUpdateDate = itemView.findViewById(R.id.service_record_list_updated_date);
                }

                /**
                 * Overwrites every view in the row, so nothing from an item previously shown in a
                 * recycled row remains.
                 */
                private void bindData(final ServiceRecordItem serviceRecordItem) {

                    textServiceNumber.setText(serviceRecordItem.getSrvNo());
                    textStatus.setText(serviceRecordItem.getStatus());
                    entryCreatedDate.setValue(serviceRecordItem.getCreateDate());
                    entryParentServiceRecord.setValue(serviceRecordItem.getParentSrvRecord());
                    entryServiceCase.setValue(serviceRecordItem.getServiceCase());
                    entryCustomer.setValue(serviceRecordItem.getCustomer());
                    entryCustomerType.setValue(serviceRecordItem.getCustomerType());
                    entryEmail.setValue(serviceRecordItem.getEmail());
                    entryEntry.setValue(serviceRecordItem.getEntry());
                    entryServiceBy.setValue(serviceRecordItem.getServiceBy());
                    entryQuotationNumber.setValue(serviceRecordItem.getQuotationNo());
                    entryUpdateDate.setValue(serviceRecordItem.getUpdateDate());

                }
            }

            // Create new views (invoked by the layout manager)
            @NonNull
            @Override
            public ServiceRecordViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

                // create a new view
                View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.activity_service_record_list_entry, viewGroup, false);

                // The adapter itself handles clicks for every row; the tapped item is resolved
                // from the view's position at click time, which stays correct after the list
                // re-sorts.
                view.setOnClickListener(this);

                return new ServiceRecordViewHolder(view);
            }

            // Replace the contents of a view (invoked by the layout manager)
            @Override
            public void onBindViewHolder(@NonNull ServiceRecordViewHolder serviceRecordViewHolder, int i) {
                // Position i indexes the SortedList, so rows appear in comparator order.
                serviceRecordViewHolder.bindData(mSortedList.get(i));
            }

            @Override
            public void onClick(View v) {
                if (onServiceRecordClickListener != null) {
                    // Row views are direct children of the RecyclerView, so the parent is the list
                    // itself and can report the row's layout position.
                    RecyclerView mRecyclerView = (RecyclerView) v.getParent();
                    int position = mRecyclerView.getChildLayoutPosition(v);
                    // A view with no current layout position reports NO_POSITION; such taps are
                    // dropped instead of reading a wrong item.
                    if (position != RecyclerView.NO_POSITION) {
                        onServiceRecordClickListener.onServiceRecordClick(v, mSortedList.get(position));
                    }
                }
            }
        }
    }
}
