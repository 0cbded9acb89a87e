/*
 * Shows one receipt's line items in an expandable list, with a grand total rounded by a cent-digit
 * rule. On creation it requests the receipt rows plus two side responses. onActionComplete decodes
 * the side responses into four per-row lists: extra, voucher and coupon discounts, and a
 * tax-inclusive flag. executeTask decodes the main Base64 compressed payload on a worker thread,
 * and populateAdapter turns each row into a ReceiptItem, reading the side lists by row position.
 * Back on the UI thread it replaces the adapter contents and writes the total, the rounding
 * adjustment and the adjusted total.
 */
package com.privirex.bizcloud;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.privirex.bizcloud.helper.EntryFieldView;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.RecyclerDetailFragment;
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.privirex.bizcloud.helper.SortedListAdapter;
import com.privirex.bizcloud.helper.ViewAnimation;
import com.privirex.bizcloud.parcelable.BaseParcelable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReceiptDetailFragment extends RecyclerDetailFragment {

    public static final String TITLE = "Transaction Detail";
    /**
     * Orders rows by the position they had in the server payload. Indexes come from a loop counter
     * starting at 0, so the subtraction stays small and cannot overflow.
     */
    private static final Comparator<ReceiptItem> INDEX_COMPARATOR = (item1, item2) -> item1.getIndex() - item2.getIndex();
    /**
     * The four side lists are appended to only in onActionComplete and read only in
     * populateAdapter, where entry i belongs to row i. Nothing clears them, so they grow with
     * every side response this instance receives.
     */
    private final List<String> extraDiscountList = new ArrayList<>();
    private final List<String> voucherDiscountList = new ArrayList<>();
    private final List<String> couponDiscountList = new ArrayList<>();
    /**
     * Holds the raw flag strings; populateAdapter treats a row as tax-inclusive only when its
     * string contains "true".
     */
    private final List<String> isTaxInclusiveList = new ArrayList<>();
    /**
     * The three summary fields are looked up in onCreateView and written only from the UI-thread
     * part of populateAdapter.
     */
    private EntryFieldView mEntryAfterRoundingAdjustment;
    private EntryFieldView mEntryRoundingAdjustment;
    private EntryFieldView mEntryTotal;
    /**
     * Created in onCreate, before any view exists, so it survives view recreation; onResume
     * attaches it to whichever RecyclerView is current.
     */
    private ReceiptDetailAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Names the action for the main table. The two fetches below use their own actions, whose
        // results are handled by the matching cases in onActionComplete.
        mTableServerAction = ServerActionHelper.ServerAction.RECEIPT_DETAILS;
        mAdapter = new ReceiptDetailAdapter(INDEX_COMPARATOR);

        // Both extra fetches run on every creation, for the receipt the intent names, since a
        // recreated fragment starts with empty side lists. Their results fill the side lists by
        // row position.
        String posUUID = requireActivity().getIntent().getStringExtra(INPUT_KEY);
        mServerActionHelper.getAction(ServerActionHelper.ServerAction.RECEIPT_PAYMENT, posUUID);
        mServerActionHelper.getAction(ServerActionHelper.ServerAction.RECEIPT_DETAILS_EXT, posUUID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class may return no view, in which case the three summary fields stay unset.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            mEntryAfterRoundingAdjustment = view.findViewById(R.id.receipt_detail_after_rounding_adjustment);
            mEntryRoundingAdjustment = view.findViewById(R.id.receipt_detail_rounding_adjustment);
            mEntryTotal = view.findViewById(R.id.receipt_detail_total);
        }
        return view;
   }

    @Override
    public void onResume() {
        super.onResume();
        // Attached again on resume when the RecyclerView belongs to a newly inflated view.
        if (mRecyclerView.getAdapter() != mAdapter) {
            mRecyclerView.setAdapter(mAdapter);
        }
        // A layout manager is added only when the RecyclerView has none yet, so a resume does not
        // replace an existing one.
        if (mRecyclerView.getLayoutManager() == null) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_activity_receipt_detail;
    }

    @Override
    protected void executeTask(String data) {
        // Each call builds its own single-thread executor. The thread is a daemon, so a parse
        // still running does not keep the process alive.
        ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });
        // All decoding and row parsing run here, off the UI thread. Only view updates are posted
        // back with runOnUiThread.
        executor.execute(() -> {
            FragmentActivity activity = getActivity();
            // If the fragment lost its activity before the task started, nothing is parsed and the
            // progress bar is never shown.
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
            String dataString;
            try {
                // The payload is Base64 text of compressed bytes. It is decoded first, then
                // decompressed into the delimited row string.
                byte[] compressed = Base64.decode(data, Base64.DEFAULT);
                dataString = ServerActionHelper.decompress(compressed);
            } catch (IOException e) {
                // A decompression failure is rethrown unchecked on the worker thread, so
                // populateAdapter is not reached for this payload.
                throw new RuntimeException(e);
            }
            populateAdapter(dataString);
        });
        // shutdown accepts no further tasks but lets the one already submitted run to completion,
        // after which the thread ends.
        executor.shutdown();
    }

    /**
     * Runs on the worker thread. It builds every ReceiptItem and the float total first, then hands
     * both to the UI thread in one runnable, so the list and the totals appear together.
     */
    private void populateAdapter(String dataString) {
        float total = 0f;
        List<ReceiptItem> receiptItemList = new ArrayList<>();

        // An empty or null payload yields no rows and a total of 0, so the adapter is emptied and
        // all three summary fields show zero.
        if (!TextUtils.isEmpty(dataString)) {
            String[] receiptItemArray = FormatHelper.splitLevel2InputString(dataString);
            // The loop counter i serves as the row's sort index and as the position into each side
            // list.
            for (int i = 0; i < receiptItemArray.length; i++) {

                String value = receiptItemArray[i];
                String[] valueArray = FormatHelper.splitInputString(value);
                float extraDiscount = 0f;
                float voucherDiscount = 0f;
                float couponDiscount = 0f;
                float serviceCharge = 0f;
                float taxableAmount = 0f;
                float subtotal = 0f;
                String isTax = "No";
                String item = null;
                String desc = null;
                float taxValue = 0f;

                // A side list is used only when non-empty, and then it must hold an entry at
                // position i for every row. A side response that has not arrived yet leaves that
                // discount or flag at its default of 0 or "No".
                if (!extraDiscountList.isEmpty())
                    extraDiscount = Float.parseFloat(extraDiscountList.get(i));
                if (!voucherDiscountList.isEmpty())
                    voucherDiscount = Float.parseFloat(voucherDiscountList.get(i));
                if (!couponDiscountList.isEmpty())
                    couponDiscount = Float.parseFloat(couponDiscountList.get(i));
                // Service charge is optional and stays 0 when its column is empty.
                if (!TextUtils.isEmpty(valueArray[ReceiptItemColumn.SERVICE_CHARGE.getColumn()]))
                    serviceCharge = Float.parseFloat(valueArray[ReceiptItemColumn.SERVICE_CHARGE.getColumn()]);

                // Amount and discount are parsed without an empty check, so a blank value throws
                // NumberFormatException. Example: amount 100, discount 10, extra 2, voucher 3,
                // coupon 0 and service 5 give 100 - 10 - 2 - 3 - 0 + 5 = 90.
                taxableAmount = (Float.parseFloat(valueArray[ReceiptItemColumn.AMOUNT.getColumn()]) - Float.parseFloat(valueArray[ReceiptItemColumn.DISCOUNT.getColumn()]))
                        - extraDiscount - voucherDiscount - couponDiscount + serviceCharge;

                if (!TextUtils.isEmpty(valueArray[ReceiptItemColumn.TAX_VALUE.getColumn()]))
                    taxValue = Float.parseFloat(valueArray[ReceiptItemColumn.TAX_VALUE.getColumn()]);
                if (!isTaxInclusiveList.isEmpty())
                    isTax = isTaxInclusiveList.get(i);
                // The default "No" never contains "true", so without ext data the tax is always
                // treated as added on top.
                if (isTax.contains("true"))
                    taxableAmount = taxableAmount - taxValue;
                // The subtotal is taken after the tax-inclusive step, so an amount that already
                // includes the tax counts it once: 81.78 + 5.22 gives 87, and 87 + 5.22 gives
                // 92.22 when the tax is added on top.
                subtotal = taxableAmount + taxValue;

                item = valueArray[ReceiptItemColumn.ITEM.getColumn()];
                desc = valueArray[ReceiptItemColumn.DESC.getColumn()];

                String quantity = FormatHelper.formatQuantity(valueArray[ReceiptItemColumn.QUANTITY.getColumn()]);
                // A blank unit price shows as "0" and a blank amount as "0.00". Only non-empty
                // strings reach formatCurrency.
                String unitPrice = TextUtils.isEmpty(valueArray[ReceiptItemColumn.UNIT_PRICE.getColumn()]) ? "0" : FormatHelper.formatCurrency(valueArray[ReceiptItemColumn.UNIT_PRICE.getColumn()]);
                String option = valueArray[ReceiptItemColumn.OPTION.getColumn()];
                String amount = TextUtils.isEmpty(valueArray[ReceiptItemColumn.AMOUNT.getColumn()]) ? "0.00" : FormatHelper.formatCurrency(valueArray[ReceiptItemColumn.AMOUNT.getColumn()]);
                // String.valueOf on a zero float gives "0.0", which is the exact text bindData
                // tests to hide the three discount entries.
                String extraDisc = String.valueOf(extraDiscount);
                String voucherDisc = String.valueOf(voucherDiscount);
                String couponDisc = String.valueOf(couponDiscount);
                String serisalNo = valueArray[ReceiptItemColumn.SERIAL_NUMBER.getColumn()];
                String remark = valueArray[ReceiptItemColumn.REMARK.getColumn()];
                String servicedBy = valueArray[ReceiptItemColumn.SERVICED_BY.getColumn()];
                String servicedCharged = valueArray[ReceiptItemColumn.SERVICE_CHARGE.getColumn()];
                // The taxable amount is shown as the raw float string, not passed through
                // formatCurrency like the other money fields.
                String taxableAmount1 = String.valueOf(taxableAmount);
                String taxRate = "0.00%";
                String taxValue1 = "0.00";
                String discount = "0.00";
                String percent = "0.00%";
                String subtotal1;

                // Tax rate and percent go through formatCurrency and then get a "%" suffix. A
                // blank column keeps the "0.00%" default.
                if (!TextUtils.isEmpty(valueArray[ReceiptItemColumn.TAX_RATE.getColumn()]))
                    taxRate = FormatHelper.formatCurrency(valueArray[ReceiptItemColumn.TAX_RATE.getColumn()]) + "%";
                if (!TextUtils.isEmpty(valueArray[ReceiptItemColumn.TAX_VALUE.getColumn()]))
                    taxValue1 = FormatHelper.formatCurrency(valueArray[ReceiptItemColumn.TAX_VALUE.getColumn()]);
                if (!TextUtils.isEmpty(valueArray[ReceiptItemColumn.DISCOUNT.getColumn()]))
                    discount = FormatHelper.formatCurrency(valueArray[ReceiptItemColumn.DISCOUNT.getColumn()]);
                if (!TextUtils.isEmpty(valueArray[ReceiptItemColumn.PERCENT.getColumn()]))
                    percent = FormatHelper.formatCurrency(valueArray[ReceiptItemColumn.PERCENT.getColumn()]) + "%";

                // Only the displayed subtotal is formatted. The running total below adds the
                // unformatted float.
                subtotal1 = FormatHelper.formatCurrency(subtotal);
                ReceiptItem receiptItem = new ReceiptItem(i, item, desc, quantity, unitPrice, option, amount, extraDisc, voucherDisc, couponDisc, serisalNo, remark,
                        servicedBy, servicedCharged, taxableAmount1, isTax, taxRate, taxValue1, discount, percent, subtotal1);

                // The grand total is the float sum of per-row subtotals, so it includes each row's
                // discounts, service charge and tax.
                total += subtotal;
                receiptItemList.add(receiptItem);
            }
        }

        // Copied into an effectively final local so the UI-thread lambda can capture it.
        float finalTotal = total;
        // If the activity is gone by now, the parsed rows are dropped and the progress bar is left
        // as it is.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            // Swaps the whole list in one call, so rows from an earlier payload do not stay mixed
            // with the new ones.
            mAdapter.replaceAll(receiptItemList);

            double receiptAdjustment = 0;
            int centDigit = 0;
            // The cast truncates toward zero, leaving the fractional part of the total. That
            // fraction goes through formatCurrency and is parsed back to a double, and
            // String.valueOf then yields text such as "0.37" whose characters are inspected below.
            double adjWithoutTotal = Double.parseDouble(FormatHelper.formatCurrency(finalTotal - (int) finalTotal));
            String value = String.valueOf(adjWithoutTotal);

            // The second decimal digit of the fractional part decides the rounding adjustment
            if (value.length() > 4)
                centDigit = Integer.parseInt(value.substring(3, 4));
            else if (value.length() > 3)
                centDigit = Integer.parseInt(value.substring((Math.max(value.length() - 1, 1))));

            // Tracing the branches: "0.37" has length 4, so substring(3) gives "7". "0.375" takes
            // substring(3,4), also "7". "0.5" has length 3 and leaves the digit at 0. The mapping
            // moves the total to the nearest multiple of 0.05: 45.37 gets -0.02 to 45.35, 45.38
            // gets +0.02 to 45.40, 45.34 gets +0.01 to 45.35, and 45.36 gets -0.01 to 45.35.
            switch (centDigit) {
                case 1:
                case 6:
                    receiptAdjustment = -0.01;
                    break;
                case 2:
                case 7:
                    receiptAdjustment = -0.02;
                    break;
                case 3:
                case 8:
                    receiptAdjustment = 0.02;
                    break;
                case 4:
                case 9:
                    receiptAdjustment = 0.01;
                    break;
                case 5:
                case 0:
                default:
                    receiptAdjustment = 0;
                    break;
            }

            // If the fragment was detached while parsing ran, the summary fields and the progress
            // bar are left untouched.
            if (isDetached()) {
                return;
            }
            if (getActivity() != null) {
                // The first field gets the unadjusted sum, the second the adjustment, and the
                // third their sum. Example: 45.37, -0.02 and 45.35.
                mEntryAfterRoundingAdjustment.setValue(FormatHelper.formatCurrency(finalTotal));
                mEntryRoundingAdjustment.setValue(FormatHelper.formatCurrency(receiptAdjustment));
                mEntryTotal.setValue(FormatHelper.formatCurrency(finalTotal + receiptAdjustment));
            }

            // This is the only place the progress bar is hidden, so each early return above leaves
            // it visible.
            mProgressBar.setVisibility(View.GONE);
        });
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    public void onActionComplete(ServerActionHelper.ServerAction serverAction, final String result, boolean success) {
        super.onActionComplete(serverAction, result, success);
        switch (serverAction) {
            case RECEIPT_PAYMENT:
                try {
                    byte[] compressed = Base64.decode(result, Base64.DEFAULT);
                    String dataString = ServerActionHelper.decompress(compressed);
                    System.out.println("receipt detail for payment: " + dataString);
                    if (!TextUtils.isEmpty(dataString)) {
                        String[] receiptItemArray = FormatHelper.splitLevel2InputString(dataString);
                        // Appends one extra-discount entry per payment row, in the same order
                        // populateAdapter reads by index.
                        for (String value : receiptItemArray) {
                            String[] valueArray = FormatHelper.splitInputString(value);
                            extraDiscountList.add(valueArray[ReceiptItemColumn.EXTRA_DISC.getColumn()]);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;

            case RECEIPT_DETAILS_EXT:
                try {
                    byte[] compressed = Base64.decode(result, Base64.DEFAULT);
                    String dataString = ServerActionHelper.decompress(compressed);
                    System.out.println("receipt detail for ext : " + dataString);

                    if (!TextUtils.isEmpty(dataString)) {
                        String[] receiptItemArray = FormatHelper.splitLevel2InputString(dataString);
                        // Each ext row adds one entry to each of the three lists, so they always
                        // grow together and stay the same length.
                        for (String value : receiptItemArray) {
                            String[] valueArray = FormatHelper.splitInputString(value);
                            voucherDiscountList.add(valueArray[ReceiptItemColumn.VOUCHER_DISC.getColumn()]);
                            couponDiscountList.add(valueArray[ReceiptItemColumn.COUPON_DISC.getColumn()]);
                            isTaxInclusiveList.add(valueArray[ReceiptItemColumn.IS_TAX_INCLUSIVE.getColumn()]);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Gives each field's position in a row array split by FormatHelper.splitInputString; positions
     * do not follow declaration order. The four names using column 3 are read only from rows of
     * the two side responses in onActionComplete, not from the main detail rows.
     */
    private enum ReceiptItemColumn {
        ITEM(0),
        DESC(13),
        QUANTITY(2),
        UNIT_PRICE(1),
        OPTION(9),
        AMOUNT(4),
        PERCENT(6),
        DISCOUNT(5),
        EXTRA_DISC(3),
        VOUCHER_DISC(3),
        COUPON_DISC(3),
        SERIAL_NUMBER(11),
        REMARK(12),
        SERVICED_BY(10),
        SERVICE_CHARGE(14),
        IS_TAX_INCLUSIVE(3),
        TAX_RATE(8),
        TAX_VALUE(15);

        private final int column;

        ReceiptItemColumn(int column) {
            this.column = column;
        }

        int getColumn() {
            return column;
        }
    }

    /**
     * Keeps ReceiptItems in a SortedList ordered by the comparator passed in, and forwards the
     * list's change callbacks to RecyclerView notifications.
     */
    private static class ReceiptDetailAdapter extends SortedListAdapter<ReceiptDetailAdapter.ReceiptDetailViewHolder, ReceiptItem> {

        public ReceiptDetailAdapter(Comparator<ReceiptItem> comparator) {
            super();
            mSortedList = new SortedList<>(ReceiptItem.class, new SortedList.Callback<ReceiptItem>() {
                @Override
                public int compare(ReceiptItem o1, ReceiptItem o2) {
                    return comparator.compare(o1, o2);
                }

                @Override
                public void onChanged(int position, int count) {
                    notifyItemRangeInserted(position, count);
                }

                @Override
                public boolean areContentsTheSame(ReceiptItem oldItem, ReceiptItem newItem) {
                    return oldItem.equals(newItem);
                }

                @Override
                public boolean areItemsTheSame(ReceiptItem item1, ReceiptItem item2) {
                    // Two entries count as the same row only when they are the same object, so
                    // items rebuilt from a new payload are all treated as new rows.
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
        public ReceiptDetailViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Inflated with attachToRoot false, because the RecyclerView attaches row views
            // itself.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_activity_receipt_detail_entry, viewGroup, false);
            return new ReceiptDetailViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ReceiptDetailViewHolder receiptDetailViewHolder, int i) {
            // The lambda looks the row up again through getBindingAdapterPosition when it runs,
            // rather than capturing i, which can be stale after inserts, removals or moves.
            receiptDetailViewHolder.bindData(mSortedList.get(i), view -> {
                int position = receiptDetailViewHolder.getBindingAdapterPosition();
                ReceiptItem receiptItem = mSortedList.get(position);
                receiptItem.toggleExpanded();
                notifyItemChanged(position);
            });
        }

        /**
         * Looks up every view of a row layout once, when the row is inflated, so binding only sets
         * values.
         */
        static class ReceiptDetailViewHolder extends RecyclerView.ViewHolder {
            private final TextView textItem;
            private final TextView textItemDescription;
            private final ImageButton buttonExpand;
            private final View viewExtra;
            private final EntryFieldView entryQuantity;
            private final EntryFieldView entryUnitPrice;
            private final EntryFieldView entryOption;
            private final EntryFieldView entryAmount;
            private final EntryFieldView entryPercent;
            private final EntryFieldView entryDiscount;
            private final EntryFieldView entryExtraDiscount;
            private final EntryFieldView entryVoucherDiscount;
            private final EntryFieldView entryCouponDiscount;
            private final EntryFieldView entrySerialNumber;
            private final EntryFieldView entryRemark;
            private final EntryFieldView entryServicedBy;
            private final EntryFieldView entryServiceCharge;
            private final EntryFieldView entryTaxableAmount;
            private final EntryFieldView entryIsTaxInclusive;
            private final EntryFieldView entryTaxRate;
            private final EntryFieldView entryTaxValue;
            private final EntryFieldView entrySubtotal;

            ReceiptDetailViewHolder(View itemView) {
                super(itemView);
                textItem = itemView.findViewById(R.id.receipt_detail_item);
                textItemDescription = itemView.findViewById(R.id.receipt_detail_item_desc);
                buttonExpand = itemView.findViewById(R.id.receipt_detail_expand);
                viewExtra = itemView.findViewById(R.id.receipt_detail_extra);
                entryQuantity = itemView.findViewById(R.id.receipt_detail_quantity);
                entryUnitPrice = itemView.findViewById(R.id.receipt_detail_unit_price);
                entryOption = itemView.findViewById(R.id.receipt_detail_option);
                entryAmount = itemView.findViewById(R.id.receipt_detail_amount);
                entryPercent = itemView.findViewById(R.id.receipt_detail_percent);
                entryDiscount = itemView.findViewById(R.id.receipt_detail_discount);
                entryExtraDiscount = itemView.findViewById(R.id.receipt_detail_extra_discount);
                entryVoucherDiscount = itemView.findViewById(R.id.receipt_detail_voucher_discount);
                entryCouponDiscount = itemView.findViewById(R.id.receipt_detail_coupon_discount);
                entrySerialNumber = itemView.findViewById(R.id.receipt_detail_serial_number);
                entryRemark = itemView.findViewById(R.id.receipt_detail_remark);
                entryServicedBy = itemView.findViewById(R.id.receipt_detail_serviced_by);
                entryServiceCharge = itemView.findViewById(R.id.receipt_detail_service_charge);
                entryTaxableAmount = itemView.findViewById(R.id.receipt_detail_taxable_amount);
                entryIsTaxInclusive = itemView.findViewById(R.id.receipt_detail_is_tax_inclusive);
                entryTaxRate = itemView.findViewById(R.id.receipt_detail_tax_rate);
                entryTaxValue = itemView.findViewById(R.id.receipt_detail_tax);
                entrySubtotal = itemView.findViewById(R.id.receipt_detail_subtotal);
            }

            /**
             * Every field is reset on each bind because holders are reused across rows. An empty
             * description hides its line rather than leaving a blank gap.
             */
            private void bindData(ReceiptItem receiptItem, View.OnClickListener clickListener) {

                this.textItem.setText(receiptItem.getItem());
                this.textItemDescription.setText(receiptItem.getItemDescription());
                this.textItemDescription.setVisibility(TextUtils.isEmpty(this.textItemDescription.getText()) ? View.GONE : View.VISIBLE);

                // The expand button animates the extra section directly; the arrow's current
                // rotation decides whether it opens or closes.
                buttonExpand.setOnClickListener(view -> {
                    toggleSectionDisplay(buttonExpand, viewExtra);
                });

                // Arrow angle and section visibility are restored from the item's stored state, so
                // a recycled holder does not carry over another row's expansion.
                buttonExpand.setRotation(receiptItem.isExpanded ? 180f : 0f);
                viewExtra.setVisibility(receiptItem.isExpanded() ? View.VISIBLE : View.GONE);

                this.entryQuantity.setValue(receiptItem.getQuantity());
                this.entryUnitPrice.setValue(receiptItem.getUnitPrice());
                this.entryOption.setValue(receiptItem.getOption());
                this.entryAmount.setValue(receiptItem.getAmount());
                this.entryPercent.setValue(receiptItem.getPercent());
                this.entryDiscount.setValue(receiptItem.getDiscount());
                this.entryExtraDiscount.setValue(receiptItem.getExtraDiscount());
                // Hidden when the text is exactly "0.0", the form String.valueOf gives for a zero
                // float in populateAdapter.
                this.entryExtraDiscount.setVisibility(receiptItem.getExtraDiscount().contentEquals("0.0") ? View.GONE : View.VISIBLE);

                this.entryVoucherDiscount.setValue(receiptItem.getVoucherDiscount());
                this.entryVoucherDiscount.setVisibility(receiptItem.getVoucherDiscount().contentEquals("0.0") ? View.GONE : View.VISIBLE);

                this.entryCouponDiscount.setValue(receiptItem.getCouponDiscount());
                this.entryCouponDiscount.setVisibility(receiptItem.getCouponDiscount().contentEquals("0.0") ? View.GONE : View.VISIBLE);

                this.entrySerialNumber.setValue(receiptItem.getSerialNumber());
                // Serial number and remark are hidden when empty; the other entries always show.
                this.entrySerialNumber.setVisibility(TextUtils.isEmpty(receiptItem.getSerialNumber()) ? View.GONE : View.VISIBLE);

                this.entryRemark.setValue(receiptItem.getRemark());
                this.entryRemark.setVisibility(TextUtils.isEmpty(receiptItem.getRemark()) ? View.GONE : View.VISIBLE);

                this.entryServicedBy.setValue(receiptItem.getServicedBy());
                this.entryServiceCharge.setValue(receiptItem.getServiceCharge());
                this.entryTaxableAmount.setValue(receiptItem.getTaxableAmount());
                this.entryIsTaxInclusive.setValue(receiptItem.getIsTaxInclusive());
                this.entryTaxRate.setValue(receiptItem.getTaxRate());
                this.entryTaxValue.setValue(receiptItem.getTaxValue());
                this.entrySubtotal.setValue(receiptItem.getSubtotal());

            }

            /**
             * Flips the arrow first and uses its result to choose between expanding and collapsing
             * the section.
             */
            protected void toggleSectionDisplay(View view, View origin) {
                boolean expand = toggleArrow(view);
                if (expand) {
                    ViewAnimation.expand(origin);
                } else {
                    ViewAnimation.collapse(origin);
                }
            }

            /*
             * Rotates the arrow and returns true if it now points to the expanded position
             */
            private boolean toggleArrow(View view) {
                // Only an angle of exactly 0 counts as collapsed. A tap during the 200 ms opening
                // rotation reads a non-zero angle and starts a collapse.
                if (view.getRotation() == 0f) {
                    view.animate().setDuration(200).rotation(180f);
                    return true;
                } else {
                    view.animate().setDuration(200).rotation(0f);
                    return false;
                }
            }

        }
    }

    /**
     * Holds one row's ready-to-display strings plus a mutable expanded flag. Its parcel form
     * writes and reads the fields in one fixed order.
     */
    private static class ReceiptItem extends BaseParcelable {
        public static final Parcelable.Creator<ReceiptItem> CREATOR = new Parcelable.Creator<ReceiptItem>() {
            @Override
            public ReceiptItem createFromParcel(Parcel source) {
                return new ReceiptItem(source);
            }

            @Override
            public ReceiptItem[] newArray(int size) {
                return new ReceiptItem[size];
            }
        };

        /**
         * The row's position in the server payload, used as the only sort key by INDEX_COMPARATOR.
         */
        private final int index;
        private final String item;
        private final String description;
        private final String quantity;
        private final String unitPrice;
        private final String option;
        private final String amount;
        private final String percent;
        private final String discount;
        private final String extraDiscount;
        private final String voucherDiscount;
        private final String couponDiscount;
        private final String serialNumber;
        private final String remark;
        private final String servicedBy;
        private final String serviceCharge;
        private final String taxableAmount;
        private final String isTaxInclusive;
        private final String taxRate;
        private final String taxValue;
        private final String subtotal;
        /**
         * The only mutable field. It starts false and changes only through toggleExpanded.
         */
        private boolean isExpanded;

        ReceiptItem(int index, String item, String description, String quantity, String unitPrice, String option, String amount, String extraDisc, String voucherDisc, String couponDisc, String serisalNo, String remark,
                    String servicedBy, String servicedCharged, String taxableAmount, String isTaxInclusive, String taxRate, String taxValue, String discount, String percent, String subtotal) {
            this.index = index;
            this.item = item;
            this.description = description;
            this.quantity = quantity;
            this.unitPrice = unitPrice;
            this.option = option;
            this.amount = amount;
            this.percent = percent;
            this.discount = discount;
            this.extraDiscount = extraDisc;
            this.voucherDiscount = voucherDisc;
            this.couponDiscount = couponDisc;
            this.serialNumber = serisalNo;
            this.remark = remark;
            this.servicedBy = servicedBy;
            this.serviceCharge = servicedCharged;
            this.taxableAmount = taxableAmount;
            this.isTaxInclusive = isTaxInclusive;
            this.taxRate = taxRate;
            this.taxValue = taxValue;
            this.subtotal = subtotal;
            this.isExpanded = false;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them. Reordering either side
         * shifts every later value into the wrong field.
         */
        ReceiptItem(Parcel in) {
            this.index = in.readInt();
            this.item = in.readString();
            this.description = in.readString();
            this.quantity = in.readString();
            this.unitPrice = in.readString();
            this.option = in.readString();
            this.amount = in.readString();
            this.percent = in.readString();
            this.discount = in.readString();
            this.extraDiscount = in.readString();
            this.voucherDiscount = in.readString();
            this.couponDiscount = in.readString();
            this.serialNumber = in.readString();
            this.remark = in.readString();
            this.servicedBy = in.readString();
            this.serviceCharge = in.readString();
            this.taxableAmount = in.readString();
            this.isTaxInclusive = in.readString();
            this.taxRate = in.readString();
            this.taxValue = in.readString();
            this.subtotal = in.readString();
            // The expanded flag travels as an int, where 1 is true and anything else is false.
            this.isExpanded = in.readInt() == 1;
        }

        public int getIndex() {
            return index;
        }

        String getItem() {
            return item;
        }

        String getItemDescription() {
            return description;
        }

        String getQuantity() {
            return quantity;
        }

        String getUnitPrice() {
            return unitPrice;
        }

        String getOption() {
            return option;
        }

        String getAmount() {
            return amount;
        }

        String getPercent() { return percent; }

        String getDiscount() {
            return this.discount;
        }

        String getExtraDiscount() { return this.extraDiscount; }

        String getVoucherDiscount() { return this.voucherDiscount; }

        String getCouponDiscount() { return this.couponDiscount; }

        String getSerialNumber() { return this.serialNumber; }

        String getRemark() { return this.remark; }

        String getServicedBy() { return this.servicedBy; }

        String getServiceCharge() { return this.serviceCharge; }

        String getTaxableAmount() { return this.taxableAmount; }

        String getIsTaxInclusive() { return this.isTaxInclusive; }

        String getTaxRate() {
            return this.taxRate;
        }

        String getTaxValue() {
            return this.taxValue;
        }

        String getSubtotal() {
            return this.subtotal;
        }

        /**
         * Flips the stored state only. Callers must notify the adapter for the row to rebind and
         * show the change.
         */
        public void toggleExpanded() {
            this.isExpanded = !this.isExpanded;
        }

        public boolean isExpanded() {
            return this.isExpanded;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.index);
            dest.writeString(this.item);
            dest.writeString(this.description);
            dest.writeString(this.quantity);
            dest.writeString(this.unitPrice);
            dest.writeString(this.option);
            dest.writeString(this.amount);
            dest.writeString(this.percent);
            dest.writeString(this.discount);
            dest.writeString(this.extraDiscount);
            dest.writeString(this.voucherDiscount);
            dest.writeString(this.couponDiscount);
            dest.writeString(this.serialNumber);
            dest.writeString(this.remark);
            dest.writeString(this.servicedBy);
            dest.writeString(this.serviceCharge);
            dest.writeString(this.taxableAmount);
            dest.writeString(this.isTaxInclusive);
            dest.writeString(this.taxRate);
            dest.writeString(this.taxValue);
            dest.writeString(this.subtotal);
            dest.writeInt(this.isExpanded ? 1 : 0);
        }
    }

    private static class TaskResult extends BaseParcelable {
        public static Parcelable.Creator<TaskResult> CREATOR = new Parcelable.Creator<TaskResult>() {
            @Override
            public TaskResult createFromParcel(Parcel source) {
                return new TaskResult(source);
            }

            @Override
            public TaskResult[] newArray(int size) {
                return new TaskResult[size];
            }
        };

        private final List<ReceiptItem> receiptItems;
        private final float total;

        TaskResult(List<ReceiptItem> receiptItems, float total) {
            this.receiptItems = receiptItems;
            this.total = total;
        }

        TaskResult(Parcel in) {
            this.receiptItems = in.createTypedArrayList(ReceiptItem.CREATOR);
            this.total = in.readFloat();
        }

        List<ReceiptItem> getReceiptItems() {
            return receiptItems;
        }

        float getTotal() {
            return total;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeTypedList(this.receiptItems);
            dest.writeFloat(this.total);
        }
    }
}
