/*
 * Shows the client receipts table as a sortable RecyclerView list that is filled from server
 * results. The activity sets its server action to RECEIPT before the superclass's onCreate runs,
 * then reuses or creates a ReceiptFragment and passes that action to it in the arguments. The
 * fragment requests the receipt and location data. Each raw receipt result is split into rows and
 * columns on a daemon background thread and turned into Receipt objects, which are posted back to
 * the UI thread into a SortedList-backed adapter ordered by parse index. Filter, sort and spinner
 * state live in static fields, so every fragment instance shares them, and they outlive a single
 * instance. Tapping a row opens ReceiptDetailActivity with that receipt's POS UUID.
 */
package com.privirex.bizcloud;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.privirex.bizcloud.helper.EntryFieldView;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ListActivity;
import com.privirex.bizcloud.helper.RecyclerFragment;
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.privirex.bizcloud.helper.SortedListAdapter;
import com.privirex.bizcloud.helper.TableDisplayHelper;
import com.privirex.bizcloud.parcelable.BaseParcelable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java9.util.Comparators;

/**
 * Activity that displays all the client receipts
 *
 * @see RecyclerFragment
 * @see ServerActionHelper
 */

public class ReceiptActivity extends ListActivity {

    /**
     * Builds the fragment setup: find the fragment already registered under the shared tag or make
     * a new ReceiptFragment, give it the RECEIPT action in its arguments, and add it to the
     * container only on a fresh launch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mTableServerAction = ServerActionHelper.ServerAction.RECEIPT;
        super.onCreate(savedInstanceState);

        FragmentManager mFragmentManager = getSupportFragmentManager();
        // After a configuration change the FragmentManager has already restored the fragment under
        // this tag. On a first launch the lookup returns null and a new instance is made.
        mRecyclerFragment = (RecyclerFragment) mFragmentManager.findFragmentByTag(
                "com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new ReceiptFragment();
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION",
                mTableServerAction);
        mRecyclerFragment.setArguments(bundle);

        // On recreation the FragmentManager re-attaches the restored fragment itself, so adding it
        // again here would put a second copy in the container.
        if (savedInstanceState == null) {
            mFragmentManager.beginTransaction().add(R.id.container,
                    mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG").commit();
        }
    }

    /**
     * Receipt list fragment. It parses server results into Receipt rows, tracks spinner selections
     * through OnItemSelectedListener, and builds the payment type and location lists from their
     * own server actions.
     */
    public static class ReceiptFragment extends RecyclerFragment implements AdapterView.OnItemSelectedListener {

        /**
         * Orders rows by the index assigned while parsing, so the list keeps the server's row
         * order and later pages follow earlier ones.
         */
        private static final Comparator<Receipt> INDEX_COMPARATOR = Comparators.comparing(Receipt::getIndex);
        private static final int TO_TIME_DEFAULT = 24;

        /**
         * Both calendars are reset to the current time only when the fragment is created without
         * saved state.
         */
        private static Calendar fromDateCalendar, toDateCalendar;

        private static boolean isFiltered;
        private static int itemPosition;

        private static TableDisplayHelper.SortBy sortBy;

        private static ArrayAdapter<String> paymentTypeAdapter;

        /**
         * Spinner positions written by onItemSelected, one field per spinner id it handles.
         */
        private static int paymentTypePosition, voidPosition, paidInFullPosition, branchPosition;

        /**
         * Day-month-year followed by a bracketed 12-hour time and AM/PM marker. US locale keeps
         * the marker text fixed. SimpleDateFormat is not thread-safe, so every parse is done while
         * synchronized on this shared instance.
         */
        private static final DateFormat receiptDateFormat = new SimpleDateFormat("dd-MM-yyyy [hh:mmaa]", Locale.US);

        private ReceiptAdapter mAdapter;

        /**
         * Makes the adapter and its click handler, then resets the static sort and filter state
         * only on a fresh creation, so restored state is kept. It fetches receipts only while no
         * filter is active, and fetches locations every time.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mAdapter = new ReceiptAdapter(INDEX_COMPARATOR);
            // The detail screen gets the receipt's POS UUID under the DetailFragment input key.
            mAdapter.setOnReceiptClickListener(receipt -> {
                Intent intent = new Intent(getContext(), ReceiptDetailActivity.class);
                intent.putExtra("com.privirex.bizcloud.DetailFragment.INPUT_KEY", receipt.getPosUUID());
                startActivity(intent);
            });

            if (savedInstanceState == null) {
                // Setup defaults for start and end date
                fromDateCalendar = Calendar.getInstance();
                toDateCalendar = Calendar.getInstance();
            }

            if (savedInstanceState == null) {
                // Set default sort value if data not restored
                sortBy = TableDisplayHelper.SortBy.TRANSACTION_NO;
            }

            if (savedInstanceState == null) {
                // Fill in singleton values if data not restored
                isFiltered = false;
            }

            // While isFiltered is true, the unfiltered receipt fetch is skipped.
            if (!isFiltered) {
                mServerActionHelper.getAction(ServerActionHelper.ServerAction.RECEIPT);
            }

            // The location result is handled by the LOCATION case of onActionComplete.
            mServerActionHelper.getAction(ServerActionHelper.ServerAction.LOCATION);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Set when missing, so a recreated RecyclerView is bound to the same adapter and its
            // rows.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            // A layout manager is attached only if none exists, so one already set is not
            // replaced.
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        /**
         * Stores the chosen position for the payment type, void or branch spinner, keyed by view
         * id. Other ids are ignored. With a null view nothing is recorded.
         */
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
            if (view == null)
                return;

            switch (adapterView.getId()) {
                case R.id.receipt_payment_type:
                    paymentTypePosition = position;
                    break;
                case R.id.receipt_void:
                    voidPosition = position;
                    break;
                case R.id.receipt_branch:
                    branchPosition = position;
                    break;
            }
        }

        /**
         * Clearing a selection leaves the stored positions unchanged.
         */
        @Override
        public void onNothingSelected(AdapterView<?> adapterView) { }

        /**
         * Create a new thread for parsing the data
         * and show progress bar while the thread is
         * working
         *
         * @param inputString the retrieved receipt table from
         *                    the server
         */
        @Override
        protected void executeTask(final String inputString) {
            // Later pages continue numbering after the rows already in the adapter.
            final int startIndex = pageCount == 0 ? 0 : mAdapter.getItemCount();

            // A daemon thread does not keep the process alive. Each call gets its own
            // single-thread executor for one parsing task.
            ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
                Thread th = new Thread(r);
                th.setDaemon(true);
                return th;
            });

            executor.execute(() -> {
                // UI changes must be posted to the main thread; nothing is posted once the fragment
                // is detached.
                final FragmentActivity host = getActivity();
                if (host == null) {
                    return;
                }
                host.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

                List<Receipt> receiptList = new ArrayList<>();

                // Index restarts at 0 on the first page and continues after existing rows on later
                // pages. It is the key INDEX_COMPARATOR sorts by.
                int i = startIndex;

                // Each entry is one receipt row, and splitInputString gives its column values,
                // read by ReceiptColumn index.
                for (String entry : FormatHelper.splitLevel2InputString(inputString)) {
                    String[] values = FormatHelper.splitInputString(entry);

                    // A row with a non-numeric or missing PAID or SALES value is skipped.
                    float paidFloat, salesFloat;
                    try {
                        paidFloat = Float.parseFloat(values[ReceiptColumn.PAID.getColumn()]);
                        salesFloat = Float.parseFloat(values[ReceiptColumn.SALES.getColumn()]);
                    } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                        continue;
                    }

                    // SALES at index 20 is the highest column read. A row that got past the try
                    // has at least 21 values, so every lookup here is in range.
                    Receipt receipt = new Receipt(i,
                            values[ReceiptColumn.POS_UUID.getColumn()],
                            values[ReceiptColumn.TRANSACTION_NUMBER.getColumn()],
                            values[ReceiptColumn.DATE.getColumn()],
                            values[ReceiptColumn.PERSON_IN_CHARGE.getColumn()],
                            values[ReceiptColumn.CUSTOMER.getColumn()],
                            values[ReceiptColumn.BRANCH.getColumn()],
                            values[ReceiptColumn.PAYMENT_TYPE.getColumn()],
                            values[ReceiptColumn.PAYMENT_NUMBER.getColumn()],
                            values[ReceiptColumn.VOID.getColumn()],
                            FormatHelper.formatCurrency(paidFloat),
                            FormatHelper.formatCurrency(salesFloat));

                    receiptList.add(receipt);
                    // i only advances for kept rows, so indexes stay contiguous. For example,
                    // startIndex 10 with five rows where the second is skipped gives indexes 10,
                    // 11, 12, 13.
                    i++;
                }

                // Checked again because the fragment can detach while the rows are being parsed.
                final FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    // pageCount 0 means the first page, whose rows replace the whole list. Later
                    // pages are appended, and their indexes sort them after the existing rows.
                    if (pageCount == 0) {
                        mAdapter.replaceAll(receiptList);
                    } else {
                        mAdapter.addAll(receiptList);
                    }

                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // shutdown lets the already submitted task finish, then lets the thread end.
            executor.shutdown();
        }

        /**
         * After the base handling, builds spinner data from LOCATION and PAYMENT_TYPE results.
         * Other server actions get no extra handling here.
         */
        @Override
        public void onActionComplete(ServerActionHelper.ServerAction serverAction, final String result, boolean success) {
            super.onActionComplete(serverAction, result, success);
            switch (serverAction) {
                case LOCATION:
                    if (TextUtils.isEmpty(result)) {
                        Toast.makeText(requireContext(), getString(R.string.no_locations_available), Toast.LENGTH_LONG).show();
                    } else {
                        List<String> locationList = new ArrayList<>();

                        // Rows are separated by the literal "(^|^)". The regex escapes each of its
                        // special characters.
                        for (String entry : result.split("\\(\\^\\|\\^\\)")) {
                            String[] values = FormatHelper.splitInputString(entry);

                            // Only the branch UUID column of each location row is kept.
                            String branchUUID = values[ServerActionHelper.LocationResult.BRANCHUUID.getIndex()];
                            locationList.add(branchUUID);
                        }

                        ArrayAdapter<String> locationAdapter = new ArrayAdapter<>(
                                requireContext(),
                                android.R.layout.simple_spinner_item,
                                locationList
                        );
                    }
                    break;
                case PAYMENT_TYPE:
                    List<String> paymentTypeList = new ArrayList<>();
                    // The prompt string takes position 0, so server payment types start at
                    // position 1 in the spinner and in paymentTypePosition.
                    paymentTypeList.add(getString(R.string.payment_type));
                    System.out.println("payment type: " + result);
                    if (TextUtils.isEmpty(result)) {
                        Toast.makeText(requireContext(), "Please login to continue.", Toast.LENGTH_LONG).show();
                    }else {
                        for (String entry : result.split("\\(\\^\\|\\^\\)")) {
                            String[] values = FormatHelper.splitInputString(entry);

                            String payment = values[1];
                            paymentTypeList.add(payment);
                        }
                    }

                    // Built even for an empty result, in which case it holds only the prompt.
                    paymentTypeAdapter = new ArrayAdapter<>(
                            requireContext(),
                            android.R.layout.simple_spinner_item,
                            paymentTypeList
                    );
                    break;
            }
        }

        /**
         * Adapter backed by a SortedList whose callback turns each insert, remove, move or change
         * into the matching RecyclerView notification. One click listener instance serves every
         * row.
         */
        private static class ReceiptAdapter extends SortedListAdapter<ReceiptAdapter.ReceiptViewHolder,
                Receipt> implements View.OnClickListener {

            private OnReceiptClickListener onReceiptClickListener;

            public ReceiptAdapter(Comparator<Receipt> comparator) {
                mSortedList = new SortedList<>(Receipt.class, new SortedList.Callback<Receipt>() {
                    @Override
                    public int compare(Receipt o1, Receipt o2) {
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeChanged(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(Receipt oldItem, Receipt newItem) {
                        return oldItem.equals(newItem);
                    }

                    // Identity comparison means a newly parsed Receipt never matches an old one.
                    // replaceAll therefore removes old rows and inserts new ones instead of
                    // reporting changes.
                    @Override
                    public boolean areItemsTheSame(Receipt item1, Receipt item2) {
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
             * A null listener makes row clicks do nothing.
             */
            void setOnReceiptClickListener(OnReceiptClickListener onReceiptClickListener) {
                this.onReceiptClickListener = onReceiptClickListener;
            }

            @Override
            public ReceiptViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                // The click listener is set on each row root, and onClick finds the row's position
                // from it.
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_receipt_entry, viewGroup, false);
                view.setOnClickListener(this);
                return new ReceiptViewHolder(view);
            }

            @Override
            public void onBindViewHolder(ReceiptViewHolder receiptViewHolder, int i) {
                receiptViewHolder.bindData(mSortedList.get(i));
            }

            @Override
            public void onClick(View v) {
                if (onReceiptClickListener != null) {
                    // The row root is inflated as the item view, so its parent is the
                    // RecyclerView.
                    RecyclerView recyclerView = (RecyclerView) v.getParent();
                    int position = recyclerView.getChildLayoutPosition(v);

                    // NO_POSITION occurs for a view that is not currently laid out, such as one
                    // being removed, and such clicks are dropped.
                    if (position != RecyclerView.NO_POSITION) {
                        onReceiptClickListener.onReceiptClick(mSortedList.get(position));
                    }
                }
            }

            interface OnReceiptClickListener {
                void onReceiptClick(Receipt receipt);
            }

            /**
             * Looks up every field view once per holder, so rebinding only sets text.
             */
            static class ReceiptViewHolder extends RecyclerView.ViewHolder {

                private final TextView textTransactionNumber, textDate;
                private final EntryFieldView entryPersonInCharge, entryCustomer, entryBranch,
                        entryPaymentType, entryVoid, entryPaid, entrySales;

                ReceiptViewHolder(View itemView) {
                    super(itemView);
                    textTransactionNumber = itemView.findViewById(R.id.receipt_transaction_number);
                    textDate = itemView.findViewById(R.id.receipt_date);

                    entryPersonInCharge = itemView.findViewById(R.id.receipt_person_in_charge);
                    entryCustomer = itemView.findViewById(R.id.receipt_customer);
                    entryBranch = itemView.findViewById(R.id.receipt_branch);
                    entryPaymentType = itemView.findViewById(R.id.receipt_payment_type);
                    entryVoid = itemView.findViewById(R.id.receipt_void);
                    entryPaid = itemView.findViewById(R.id.receipt_paid);
                    entrySales = itemView.findViewById(R.id.receipt_sales);
                }

                /**
                 * Receipts carry preformatted strings, so binding does no formatting.
                 */
                private void bindData(Receipt receipt) {
                    textTransactionNumber.setText(receipt.getTransactionNumber());
                    textDate.setText(receipt.getDate());

                    entryPersonInCharge.setValue(receipt.getPersonInCharge());
                    entryCustomer.setValue(receipt.getCustomer());
                    entryBranch.setValue(receipt.getBranch());
                    entryPaymentType.setValue(receipt.getPaymentType());
                    entryVoid.setValue(receipt.getReceiptVoid());
                    entryPaid.setValue(receipt.getPaid());
                    entrySales.setValue(receipt.getSales());
                }
            }
        }

        /**
         * Position of each field in a split server row. Columns 0 to 8 hold the visible fields,
         * POS_UUID is column 9 and SALES is column 20. Columns 10 to 19 are not read here.
         */
        private enum ReceiptColumn {
            POS_UUID(9),
            TRANSACTION_NUMBER(0), DATE(1), PERSON_IN_CHARGE(2), CUSTOMER(3), BRANCH(4),
            PAYMENT_TYPE(5), PAYMENT_NUMBER(6), VOID(7), PAID(8), SALES(20);

            private final int column;

            ReceiptColumn(int column) {
                this.column = column;
            }

            int getColumn() {
                return column;
            }
        }

        /**
         * Parcelable receipt row. index is the sort key, the strings are display values, and
         * dateValue is the parsed date in epoch milliseconds.
         */
        private static class Receipt extends BaseParcelable {

            private final int index;

            // Table display columns
            private final String posUUID, transactionNumber, date, personInCharge, customer, branch,
                    paymentType, paymentNumber, receiptVoid, paid, sales;

            // Sort values
            private Long dateValue;

            /**
             * Rebuilds receipts through the Parcel constructor.
             */
            public static final Parcelable.Creator<Receipt> CREATOR = new Parcelable.Creator<Receipt>() {
                @Override
                public Receipt createFromParcel(Parcel in) {
                    return new Receipt(in);
                }

                @Override
                public Receipt[] newArray(int size) {
                    return new Receipt[size];
                }
            };

            /**
             * Stores the display strings as given and derives dateValue from date.
             */
            Receipt(int index, String posUUID, String transactionNumber, String date,
                    String personInCharge, String customer, String branch, String paymentType,
                    String paymentNumber, String receiptVoid, String paid, String sales) {

                this.index = index;

                // Table display columns
                this.posUUID = posUUID;
                this.transactionNumber = transactionNumber;
                this.date = date;
                this.personInCharge = personInCharge;
                this.customer = customer;
                this.branch = branch;
                this.paymentType = paymentType;
                this.paymentNumber = paymentNumber;
                this.receiptVoid = receiptVoid;
                this.paid = paid;
                this.sales = sales;

                // Sort values
                this.dateValue = 0L;

                try {
                    // Receipts are built on executor threads, so the shared formatter is locked
                    // for each parse.
                    synchronized (receiptDateFormat) {
                        Date d = receiptDateFormat.parse(date);
                        if (d != null)
                            this.dateValue = d.getTime();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (ArrayIndexOutOfBoundsException e){
                    Log.e("AAA", this.date);
                    Log.e("Message AAA", e.getMessage());
                    Log.e("RECEIPT DATE STRING AAA", date);

                }
            }

            /**
             * Reads fields in exactly the order writeToParcel writes them, with dateValue placed
             * between date and personInCharge. Changing one order without the other shifts every
             * later field.
             */
            @SuppressWarnings("ConstantConditions")
            Receipt(Parcel in) {
                this.index = in.readInt();

                // Table display columns
                this.posUUID = in.readString();
                this.transactionNumber = in.readString();
                this.date = in.readString();

                // Sort values
                this.dateValue = in.readLong();

                this.personInCharge = in.readString();
                this.customer = in.readString();
                this.branch = in.readString();
                this.paymentType = in.readString();
                this.paymentNumber = in.readString();
                this.receiptVoid = in.readString();
                this.paid = in.readString();
                this.sales = in.readString();
            }

            /**
             * Key used by INDEX_COMPARATOR.
             */
            public int getIndex() {
                return index;
            }

            String getPosUUID() {
                return posUUID;
            }
            String getTransactionNumber() {
                return transactionNumber;
            }

            String getDate() {
                return date;
            }

            /**
             * Epoch milliseconds of date, or 0 when it failed to parse.
             */
            Long getDateValue() {
                return dateValue;
            }

            String getPersonInCharge() {
                return personInCharge;
            }

            String getCustomer() {
                return customer;
            }

            String getBranch() {
                return branch;
            }

            String getPaymentType() {
                return paymentType;
            }

            public String getPaymentNumber() {
                return paymentNumber;
            }

            String getReceiptVoid() {
                return receiptVoid;
            }

            String getPaid() {
                return paid;
            }

            String getSales() {
                return sales;
            }

            @Override
            public int describeContents() {
                // No file descriptors are written, so there are no special content flags.
                return 0;
            }

            /**
             * Write order must match the read order in the Parcel constructor.
             */
            @Override
            public void writeToParcel(Parcel parcel, int i) {
                parcel.writeInt(index);

                // Table display columns
                parcel.writeString(posUUID);
                parcel.writeString(transactionNumber);
                parcel.writeString(date);

                // Sort values
                parcel.writeLong(dateValue);

                parcel.writeString(personInCharge);
                parcel.writeString(customer);
                parcel.writeString(branch);
                parcel.writeString(paymentType);
                parcel.writeString(paymentNumber);
                parcel.writeString(receiptVoid);
                parcel.writeString(paid);
                parcel.writeString(sales);

            }
        }
    }

}
