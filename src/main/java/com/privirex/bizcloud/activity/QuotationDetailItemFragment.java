/*
 * Shows a quotation's line items as a numbered list with a currency-prefixed total in a footer.
 * executeTask splits the data into rows and each row into fields on a one-off daemon worker
 * thread. It builds one immutable item per row, indexed by row position, and sums the row
 * subtotals. It then posts the items to the adapter and the total to the footer view on the UI
 * thread. The adapter keeps items in a SortedList ordered by that index, so the list follows the
 * server's row order. onResume attaches the adapter and a layout manager to the inherited
 * mRecyclerView.
 */
package com.privirex.bizcloud.activity;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.EntryFieldView;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.RecyclerDetailFragment;
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.privirex.bizcloud.helper.SortedListAdapter;
import com.privirex.bizcloud.parcelable.BaseParcelable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import java9.util.Comparators;

public class QuotationDetailItemFragment extends RecyclerDetailFragment {
    private static final String TITLE = "Details";
    /**
     * Sorting by the row index assigned during parsing keeps the display order equal to the order
     * rows arrive, whatever their content; rows 0, 1, 2 show as 1., 2., 3.
     */
    private static final Comparator<QuotationDetailItem> INDEX_COMPARATOR = Comparators.comparing(QuotationDetailItem::getIndex);
    private QuotationDetailAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTableServerAction = ServerActionHelper.ServerAction.ACTIVITY_QUOTATION_ITEM_DETAILS;
        // Created in onCreate rather than onResume, so the same adapter and its sorted contents
        // are what onResume reattaches each time.
        mAdapter = new QuotationDetailAdapter(INDEX_COMPARATOR);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The identity check means a resume with this adapter already attached does not set it
        // again; it is attached only when none or a different one is present.
        if (mRecyclerView.getAdapter() != mAdapter) {
            mRecyclerView.setAdapter(mAdapter);
        }
        // A RecyclerView lays out nothing without a layout manager; one is created only when the
        // view has none yet.
        if (mRecyclerView.getLayoutManager() == null) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_activity_quotation_item;
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    /**
     * Parses the rows off the main thread, then posts the list and the footer total back to it.
     * The worker stops if the fragment has been detached by the time it posts.
     */
    @Override
    protected void executeTask(final String data) {
        // Daemon threads do not keep the JVM from exiting, so a worker still running never holds
        // the process open.
        ThreadFactory threadFactory = runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        };
        // Each call builds its own single-thread executor, so two calls run on separate threads
        // and their UI posts may arrive in either order.
        ExecutorService executor = Executors.newSingleThreadExecutor(threadFactory);
        executor.execute(() -> {
            // The activity is read once on the worker; if the fragment is not attached, the task
            // returns before touching the progress bar or the list.
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            // Views may only be changed on the UI thread, so every visibility or content change
            // from the worker is posted through the activity.
            activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
            List<QuotationDetailItem> quotationDetailItemList = new ArrayList<>();
            float netFloat = 0, localNetFloat = 0;
            // Two-level split: splitLevel2InputString yields rows, then splitInputString yields
            // one row's fields. Each row needs at least 18 fields, since the highest column read
            // is CURRENCY at 17.
            String[] quotationDetailItemArray = FormatHelper.splitLevel2InputString(data);
            String currency = "", rate = "";
            for (int i = 0; i < quotationDetailItemArray.length; i++) {
                String s = quotationDetailItemArray[i];
                String[] valueArray = FormatHelper.splitInputString(s);
                // Currency and rate come from the first row whose value is non-empty, and later
                // rows never replace them. If the first row's currency is empty and the second's
                // is set, the second's value is used.
                if (TextUtils.isEmpty(currency)) {
                    currency = valueArray[QuotationDetailItemColumn.CURRENCY.column];
                }
                if (TextUtils.isEmpty(rate)) {
                    rate = valueArray[QuotationDetailItemColumn.RATE.column];
                }
                // Parsed from the raw field before formatting. Float.parseFloat throws
                // NumberFormatException on non-numeric text, which ends the worker task before
                // anything is posted.
                float subTotal = Float.parseFloat(valueArray[QuotationDetailItemColumn.SUBTOTAL.column]);
                // The loop counter becomes the item's index and sort key. Quantity, prices,
                // discounts and subtotal pass through formatCurrency, while item code,
                // description, location, unit, currency and discount type are stored as received.
                QuotationDetailItem quotationDetailItem = new QuotationDetailItem(
                        i,
                        valueArray[QuotationDetailItemColumn.ITEM_CODE.column],
                        valueArray[QuotationDetailItemColumn.ITEM_CODE_DESCRIPTION.column],
                        FormatHelper.formatCurrency(valueArray[QuotationDetailItemColumn.QUANTITY.column]),
                        valueArray[QuotationDetailItemColumn.ITEM_CODE_LOCATION.column],
                        valueArray[QuotationDetailItemColumn.QUANTITY_UNIT.column],
                        valueArray[QuotationDetailItemColumn.CURRENCY.column],
                        FormatHelper.formatCurrency(valueArray[QuotationDetailItemColumn.PRICE_UNIT_PRICE.column]),
                        FormatHelper.formatCurrency(valueArray[QuotationDetailItemColumn.PRICE_TOTAL.column]),
                        FormatHelper.formatCurrency(valueArray[QuotationDetailItemColumn.DISCOUNT_1.column]),
                        FormatHelper.formatCurrency(valueArray[QuotationDetailItemColumn.DISCOUNT_2.column]),
                        FormatHelper.formatCurrency(valueArray[QuotationDetailItemColumn.DISCOUNT_3.column]),
                        valueArray[QuotationDetailItemColumn.DISCOUNT_TYPE.column],
                        FormatHelper.formatCurrency(valueArray[QuotationDetailItemColumn.SUBTOTAL.column]));
                netFloat += subTotal;
                // The footer shows this running sum. For example, subtotals 10.5 and 4.5 give
                // 15.0, formatted and prefixed with the first non-empty currency.
                localNetFloat += subTotal;
                quotationDetailItemList.add(quotationDetailItem);
            }
            // Copied into final locals so the UI-thread lambda can capture them, since the loop
            // variables are reassigned.
            final String finalCurrency = currency;
            final float finalLocalNetFloat = localNetFloat;
            activity.runOnUiThread(() -> {
                // replaceAll makes the sorted list hold exactly these items and reports inserts,
                // removals and changes through the callback set up in the adapter.
                mAdapter.replaceAll(quotationDetailItemList);
                // Looked up through the activity's view hierarchy, which includes this fragment's
                // layout, instead of through the fragment's own root view.
                EntryFieldView entryFieldView = requireActivity().findViewById(R.id.quotation_detail_item_footer_total);
                entryFieldView.setValue(String.format("%s %s", finalCurrency, FormatHelper.formatCurrency(Float.valueOf(finalLocalNetFloat))));
                // Hidden only after the list and footer are updated, so the progress bar covers
                // the whole refresh.
                mProgressBar.setVisibility(View.GONE);
            });
        });
        // shutdown accepts no further tasks but lets the already submitted one run to the end,
        // after which the thread can finish.
        executor.shutdown();
    }

    /**
     * Each column is the zero-based field position in a row produced by splitInputString.
     * Declaration order has no meaning; only the numbers are used.
     */
    private enum QuotationDetailItemColumn {
        ITEM_CODE_LOCATION(15),
        ITEM_CODE(0),
        ITEM_CODE_DESCRIPTION(9),
        QUANTITY(1),
        QUANTITY_UNIT(4),
        PRICE_UNIT_PRICE(2),
        PRICE_TOTAL(14),
        DISCOUNT_TYPE(8),
        DISCOUNT_1(5),
        DISCOUNT_2(6),
        DISCOUNT_3(7),
        SUBTOTAL(3),
        CURRENCY(17),
        RATE(16);

        final int column;

        QuotationDetailItemColumn(int column) {
            this.column = column;
        }
    }

    /**
     * RecyclerView adapter backed by a SortedList whose order comes entirely from the comparator
     * handed in, and whose change callbacks drive the adapter's notifications.
     */
    private static class QuotationDetailAdapter extends SortedListAdapter<QuotationDetailAdapter.QuotationDetailViewHolder, QuotationDetailItem> {
        public QuotationDetailAdapter(final Comparator<QuotationDetailItem> comparator) {
            mSortedList = new SortedList<>(QuotationDetailItem.class, new SortedList.Callback<QuotationDetailItem>() {
                // sort
                @Override
                public int compare(QuotationDetailItem o1, QuotationDetailItem o2) {
                    // Delegates to the injected comparator, in practice INDEX_COMPARATOR, so items
                    // sort by row index.
                    return comparator.compare(o1, o2);
                }

                @Override
                public void onChanged(int position, int count) {
                    notifyItemRangeInserted(position, count);
                }

                @Override
                public boolean areContentsTheSame(QuotationDetailItem oldItem, QuotationDetailItem newItem) {
                    // Consulted for items already judged the same, to decide whether that row
                    // needs rebinding.
                    return oldItem.equals(newItem);
                }

                @Override
                public boolean areItemsTheSame(QuotationDetailItem item1, QuotationDetailItem item2) {
                    // Identity comparison counts two items as the same entry only if they are the
                    // same object. A reparse produces new objects, so replaceAll treats every old
                    // row as removed and every new one as inserted.
                    return item1 == item2;
                }

                @Override
                public void onInserted(int position, int count) {
                    // Inserts, removals and moves are forwarded one-to-one to the RecyclerView
                    // notifications so it animates and rebinds only the affected rows.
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
        public QuotationDetailViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // attachToRoot is false because the RecyclerView adds the row view itself; attaching
            // here would add it twice.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_activity_quotation_item_entry, viewGroup, false);
            return new QuotationDetailViewHolder(view);
        }

        @Override
        public void onBindViewHolder(QuotationDetailViewHolder quotationDetailViewHolder, int i) {
            // The list position is passed along so the displayed number follows the current sorted
            // position, not a stored value.
            quotationDetailViewHolder.bindData(mSortedList.get(i), i);
        }

        static class QuotationDetailViewHolder extends RecyclerView.ViewHolder {
            private final TextView textIndex;
            private final TextView textItemCode;
            private final TextView textDescription;
            private final TextView textQuantity;
            private final EntryFieldView entryPrice;
            private final EntryFieldView entryPriceTotal;
            private final EntryFieldView entryDiscount1;
            private final EntryFieldView entryDiscount2;
            private final EntryFieldView entryDiscount3;
            private final EntryFieldView entryDiscountUnit;
            private final EntryFieldView entrySubtotal;

            QuotationDetailViewHolder(View itemView) {
                super(itemView);
                // Child views are looked up once per holder and reused each time the holder is
                // rebound to another item.
                textIndex = itemView.findViewById(R.id.quotation_detail_item_index);
                textItemCode = itemView.findViewById(R.id.quotation_detail_item_item_code);
                textDescription = itemView.findViewById(R.id.quotation_detail_item_description);
                textQuantity = itemView.findViewById(R.id.quotation_detail_item_quantity);
                entryPrice = itemView.findViewById(R.id.quotation_detail_item_price);
                entryPriceTotal = itemView.findViewById(R.id.quotation_detail_item_price_total);
                entryDiscount1 = itemView.findViewById(R.id.quotation_detail_item_discount_1);
                entryDiscount2 = itemView.findViewById(R.id.quotation_detail_item_discount_2);
                entryDiscount3 = itemView.findViewById(R.id.quotation_detail_item_discount_3);
                entryDiscountUnit = itemView.findViewById(R.id.quotation_detail_item_discount_unit);
                entrySubtotal = itemView.findViewById(R.id.quotation_detail_item_subtotal);
            }

            private void bindData(QuotationDetailItem quotationDetailItem, int position) {
                // Numbering is one-based: position 0 shows "1. ". Locale.US keeps the digits the
                // same whatever the device locale is.
                textIndex.setText(String.format(Locale.US, "%s. ", position + 1));
                textItemCode.setText(quotationDetailItem.getItemCode());
                textDescription.setText(quotationDetailItem.getDescription());
                // Quantity and unit are joined with a single space into one text line.
                textQuantity.setText(String.format("%s %s", quotationDetailItem.getQuantity(), quotationDetailItem.getUnit()));
                // Each money field is shown as the item's currency, a space, then the value
                // formatCurrency produced during parsing.
                entryPrice.setValue(String.format("%s %s", quotationDetailItem.getCurrency(), quotationDetailItem.getPrice()));
                entryPriceTotal.setValue(String.format("%s %s", quotationDetailItem.getCurrency(), quotationDetailItem.getPriceTotal()));
                entryDiscount1.setValue(String.format("%s %s", quotationDetailItem.getCurrency(), quotationDetailItem.getDiscount1()));
                entryDiscount2.setValue(String.format("%s %s", quotationDetailItem.getCurrency(), quotationDetailItem.getDiscount2()));
                entryDiscount3.setValue(String.format("%s %s", quotationDetailItem.getCurrency(), quotationDetailItem.getDiscount3()));
                // The discount type is shown on its own, without the currency prefix the other
                // entries get.
                entryDiscountUnit.setValue(quotationDetailItem.getDiscountUnit());
                entrySubtotal.setValue(String.format("%s %s", quotationDetailItem.getCurrency(), quotationDetailItem.getSubtotal()));
            }
        }
    }

    /**
     * One parsed quotation row held as final strings that are already formatted for display, plus
     * the row index used for sorting.
     */
    private static class QuotationDetailItem extends BaseParcelable {
        /**
         * Parcelable requires this CREATOR to rebuild items and arrays of items from a Parcel.
         */
        public static final Parcelable.Creator<QuotationDetailItem> CREATOR = new Parcelable.Creator<QuotationDetailItem>() {
            @Override
            public QuotationDetailItem createFromParcel(Parcel source) {
                return new QuotationDetailItem(source);
            }

            @Override
            public QuotationDetailItem[] newArray(int size) {
                return new QuotationDetailItem[size];
            }
        };
        private final int index;
        private final String itemCode;
        private final String description;
        private final String quantity;
        private final String location;
        private final String unit;
        private final String currency;
        private final String price;
        private final String priceTotal;
        private final String discount1;
        private final String discount2;
        private final String discount3;
        private final String discountUnit;
        private final String subtotal;

        public QuotationDetailItem(int index, String itemCode, String description, String quantity, String location, String unit, String currency, String price, String priceTotal, String discount1, String discount2, String discount3, String discountUnit, String subtotal) {
            this.index = index;
            this.itemCode = itemCode;
            this.description = description;
            this.quantity = quantity;
            this.location = location;
            this.unit = unit;
            this.currency = currency;
            this.price = price;
            this.priceTotal = priceTotal;
            this.discount1 = discount1;
            this.discount2 = discount2;
            this.discount3 = discount3;
            this.discountUnit = discountUnit;
            this.subtotal = subtotal;
        }

        /**
         * Fields must be read in exactly the order writeToParcel writes them; moving one read
         * shifts every later value into the wrong field.
         */
        QuotationDetailItem(Parcel parcel) {
            index = parcel.readInt();
            itemCode = parcel.readString();
            description = parcel.readString();
            quantity = parcel.readString();
            location = parcel.readString();
            unit = parcel.readString();
            currency = parcel.readString();
            price = parcel.readString();
            priceTotal = parcel.readString();
            discount1 = parcel.readString();
            discount2 = parcel.readString();
            discount3 = parcel.readString();
            discountUnit = parcel.readString();
            subtotal = parcel.readString();
        }

        /**
         * Sort key read by INDEX_COMPARATOR; it is the row's position in the parsed data.
         */
        public int getIndex() {
            return index;
        }

        public String getItemCode() {
            return itemCode;
        }

        public String getDescription() {
            return description;
        }

        public String getQuantity() {
            return quantity;
        }

        public String getLocation() {
            return location;
        }

        public String getUnit() {
            return unit;
        }

        public String getCurrency() {
            return currency;
        }

        public String getPrice() {
            return price;
        }

        public String getPriceTotal() {
            return priceTotal;
        }

        public String getDiscount1() {
            return discount1;
        }

        public String getDiscount2() {
            return discount2;
        }

        public String getDiscount3() {
            return discount3;
        }

        public String getDiscountUnit() {
            return discountUnit;
        }

        public String getSubtotal() {
            return subtotal;
        }

        @Override
        public int describeContents() {
            // Zero means the parcel holds no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Write order mirrors the Parcel constructor field by field, starting with the index
            // as an int, then the strings.
            dest.writeInt(index);
            dest.writeString(itemCode);
            dest.writeString(description);
            dest.writeString(quantity);
            dest.writeString(location);
            dest.writeString(unit);
            dest.writeString(currency);
            dest.writeString(price);
            dest.writeString(priceTotal);
            dest.writeString(discount1);
            dest.writeString(discount2);
            dest.writeString(discount3);
            dest.writeString(discountUnit);
            dest.writeString(subtotal);
        }
    }
}
