/*
 * Builds a new quotation and sends it to the server. Header fields come from server-filled
 * spinners and text boxes; item rows live in quotationItemList behind a list adapter. Picking an
 * item code requests LOCATION, and its response appends a template row. Editing a row calls
 * updateAfterSurcharged, which recalculates that row; updateSurcharge and updatedTaxedValue then
 * refresh every visible row, and updateTotalAmountWithSurcharges sums all rows, applies rounding
 * and copies the row back through updateValue. The row view fields, mPosition and mCurrentView are
 * scratch state that each pass reassigns. Saving gzips and Base64-encodes a key=value string; two
 * nested fragments bind a similar form.
 */
package com.privirex.bizcloud.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.BaseActivity;
import com.privirex.bizcloud.helper.DayFragment;
import com.privirex.bizcloud.helper.FormEditView;
import com.privirex.bizcloud.helper.FormSpinnerHelper;
import com.privirex.bizcloud.helper.FormSpinnerView;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.SectionFragment;
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.privirex.bizcloud.helper.SpinnerHelper;
import com.privirex.bizcloud.parcelable.FormSpinnerParcelable;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

/**
 * Registers itself as the date picker's listener, so a picked quotation date comes back through
 * onDateSet. Server replies for every request made here arrive in onActionComplete, which
 * dispatches on the action.
 */
public class QuotationNewActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener {

    /**
     * Used only to turn the Base64 bytes into the string that addNewQuotation sends.
     */
    private static final String CHARSET = "UTF-8";

    private Button mButtonQuotationDate;
    private Calendar mCalendarQuotationDate;
    private EditText mEditQuotationNumber;
    private EditText mEditAttn;
    private EditText mEditTitle;
    private EditText mEditNote;
    private EditText mEditHiddenNote;
    private EditText mEditShipTo;
    private EditText mEditDisc;
    private EditText mEditDisc2;
    private EditText mEditDisc3;
    private EditText mEditTax;
    private EditText mEditSurcharge;
    private EditText mEditQty;
    private EditText mEditUnitPrice;
    private EditText mEditItemDesc;
    private SpinnerHelper mSpinnerBranch;
    private SpinnerHelper mSpinnerParentQuotation;
    private SpinnerHelper mSpinnerRelatedInvoice;
    private SpinnerHelper mSpinnerHeaderTitle;
    private SpinnerHelper mSpinnerCurrency;
    private SpinnerHelper mSpinnerSalesPerson;
    private SpinnerHelper mSpinnerStatus;
    private SpinnerHelper mSpinnerDeliverFrom;
    private SpinnerHelper mSpinnerItemCode;
    /**
     * Raw spinners taken from their SpinnerHelper wrappers, so this activity can attach its own
     * selection listeners to them.
     */
    private Spinner mSpinnerCurrencySpinner;
    private Spinner mSpinnerDeliverFromSpinner;
    private Spinner mSpinnerItemCodeSpinner;
    /**
     * Filled directly from contactList rather than through a SpinnerHelper, so its positions match
     * contactList indexes one to one.
     */
    private Spinner mSpinnerCustomer;

    private RadioGroup mRadioGroup;
    private RadioButton mRadioButton;

    /**
     * Looked up again each time the currency changes. The rate text is later trimmed and read from
     * its seventh character on, so the label "Rate" and its two spaces must keep their width.
     */
    private TextView mTextCurrency;
    private TextView mTextRate;
    private ListView sListView;

    /**
     * The first three are rebound to whichever item row is being read. The last three are header
     * spinners found once in onCreate.
     */
    private Spinner mSpinnerUnit, mSpinnerDisc, mSpinnerTax, mSpinnerRelatedToType, mSpinnerRelatedToTypeCaseName, mSpinnerDecimalPoint;

    /**
     * Position and row view of the row that updateValue writes back: the row last edited, or each
     * row in turn after a surcharge change.
     */
    private int mPosition = 0;
    /**
     * These row view fields do not belong to one fixed row: getView, updateAfterSurcharged,
     * updatedTaxedValue and updateValue each rebind them to the row they are working on. They hold
     * the last row touched.
     */
    private TextView mTextItemCode;
    private TextView mTextUnitNet;
    private TextView mTextSubTotal;
    private TextView mTextTotalWithoutTaxesSurcharges;
    private TextView mTextAfterSurcharged;
    private TextView mTextTaxedValue;
    private LinearLayout mQuotationRelatedToCaseLayout;
    private FloatingActionButton mButtonAdd;
    private CheckBox mCheckBoxRounding;
    private CheckBox mCheckBoxReminderEmail;
    private CheckBox mCheckBoxReminderSMS;

    /**
     * Set by updateAfterSurcharged and by the surcharge watcher, and cleared to null by a row
     * delete. While it is null, updateValue stores nothing.
     */
    private View mCurrentView;
    /**
     * Stays null until the ACTIVITY_CASE_LIST reply arrives. Its order matches the case spinner's
     * entries, so a spinner position indexes straight into it.
     */
    private List<QuotationCaseEntry> quotationCaseEntryList;
    private QuotationItemArrayAdapter quotationItemArrayAdapter;

    private int count = 0;

    /**
     * Empty until the customer spinner reports a selection. It is sent as customeruuid.
     */
    private String customer_UUID = "";
    /**
     * Set from the case spinner's selection and left empty if no case is chosen.
     */
    private String quotation_case_UUID = "";
    /**
     * Holds the chosen item text between the pick and the LOCATION reply that turns it into a row.
     */
    private String mPickedItem = "";

    /**
     * net, rounding, surcharge_amount and tax are the latest figures from
     * updateTotalAmountWithSurcharges. addNewQuotation sends these stored values rather than
     * recomputing them.
     */
    private double net, total_excluding_tax,rounding,surcharge_amount,tax;

    /**
     * The list both adapters wrap, so adapter.add and remove change it directly. Each item's index
     * is its row position. The field is final, so adapters rebuilt in onResume and on LOCATION
     * still see the same rows.
     */
    private final List<QuotationDetailsItem> quotationItemList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_quotation);
        sListView = findViewById(android.R.id.list);
        // When the list has no rows, the layout's empty view is shown in its place.
        sListView.setEmptyView(findViewById(android.R.id.empty));

        // Defaults to the current date until the picker changes it.
        mCalendarQuotationDate  = Calendar.getInstance();

        // Found before the currency listener is installed, because that listener and the rounding
        // checkbox both read the surcharge text.
        mEditSurcharge = findViewById(R.id.quotation_list_item_surcharge);

        mEditQuotationNumber = findViewById(R.id.quotation_number);
        mSpinnerBranch = new SpinnerHelper(this, (Spinner) findViewById(R.id.quotation_branch), ServerActionHelper.ServerAction.PICK_BRANCH_SPINNER);

        mSpinnerCustomer = (Spinner) findViewById(R.id.quotation_customer);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, android.R.id.text1);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerCustomer.setAdapter(spinnerAdapter);
        // One entry per contact, in contactList order, which the selection listener below relies
        // on.
        for(int i = 0; i < contactList.size(); i++) {
            spinnerAdapter.add(contactList.get(i).getCustomer());
        }
        mSpinnerCustomer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Spinner position i is contactList index i. Choosing a customer also overwrites
                // the ship-to text with that contact's address.
                customer_UUID = contactList.get(i).getCustomer_uuid();
                mEditShipTo.setText(contactList.get(i).getAddress());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        mEditAttn= findViewById(R.id.quotation_attn);

        mSpinnerParentQuotation = new SpinnerHelper(this, (Spinner) findViewById(R.id.parent_quotation), ServerActionHelper.ServerAction.ACTIVITY_QUOTATION_LIST_SPINNER);

        mButtonQuotationDate = (Button) findViewById(R.id.quotation_date);
        // The picker opens on the date currently held, and its result is delivered to onDateSet.
        mButtonQuotationDate.setOnClickListener( view -> {
                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this, mCalendarQuotationDate.get(Calendar.YEAR), mCalendarQuotationDate.get(Calendar.MONTH), mCalendarQuotationDate.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });
        // Shows the initial date on the button before the user picks one.
        updateDate();

        mEditTitle = findViewById(R.id.quotation_title);
        mSpinnerRelatedInvoice = new SpinnerHelper(this, (Spinner) findViewById(R.id.quotation_related_invoice), ServerActionHelper.ServerAction.PICK_QUOTATION_RELATED_INVOICE);

        mSpinnerHeaderTitle = new SpinnerHelper(this, (Spinner) findViewById(R.id.quotation_header_title), ServerActionHelper.ServerAction.PICK_QUOTATION_HEADER);
        mSpinnerCurrency = new SpinnerHelper(this, (Spinner) findViewById(R.id.quotation_currency), ServerActionHelper.ServerAction.PICK_CURRENCY);

        mSpinnerCurrencySpinner = mSpinnerCurrency.getSpinner();
        // Starts the currency spinner on its second entry.
        mSpinnerCurrencySpinner.setSelection(1);
        mSpinnerCurrencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                mTextCurrency = findViewById(R.id.quotation_list_item_currency);
                mTextRate = findViewById(R.id.quotation_list_item_rate);
                // Only the exact text MYR gets rate 1.00. Any other selection shows USD and a
                // fixed rate of 3.60, and the totals are then recomputed with that rate.
                if(mSpinnerCurrencySpinner.getSelectedItem().toString().equals("MYR"))
                {
                    mTextCurrency.setText("                        Currency  MYR");
                    mTextRate.setText("                                Rate  1.00");
                } else
                {
                    mTextCurrency.setText("                        Currency  USD");
                    mTextRate.setText("                                Rate  3.60");
                }
                // Totals are redone with the current surcharge percent, with empty text counting
                // as 0, so the local net picks up the new rate.
                updateTotalAmountWithSurcharges(mEditSurcharge.getText().toString().isEmpty() ? 0 : Double.parseDouble(mEditSurcharge.getText().toString()));

            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        mSpinnerSalesPerson = new SpinnerHelper(this, (Spinner) findViewById(R.id.quotation_sales_person), ServerActionHelper.ServerAction.PICK_EMPLOYEE_SPINNER);
        mSpinnerStatus = new SpinnerHelper(this, (Spinner) findViewById(R.id.quotation_status), ServerActionHelper.ServerAction.PICK_QUOTATION_STATUS);
        // Starts on the second entry; its selected text is sent as decimal_point.
        mSpinnerDecimalPoint = findViewById(R.id.quotation_decimal_point);
        mSpinnerDecimalPoint.setSelection(1);

        // The text of the checked radio button is sent as disc_type.
        mRadioGroup = findViewById(R.id.radio_quotation);
        mSpinnerRelatedToType = findViewById(R.id.quotation_related_to);
        mQuotationRelatedToCaseLayout = findViewById(R.id.quotation_related_to_case_layout);
        mSpinnerRelatedToTypeCaseName = findViewById(R.id.quotation_related_to_case);
        // Hidden until the related-to spinner's text is exactly Case.
        mQuotationRelatedToCaseLayout.setVisibility(View.GONE);
        mSpinnerRelatedToType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Matches on the displayed text, so the layout is shown only while the selected
                // entry reads Case.
                if(mSpinnerRelatedToType.getSelectedItem().toString().equals("Case")) {
                    mQuotationRelatedToCaseLayout.setVisibility(View.VISIBLE);
                }
                else {
                    mQuotationRelatedToCaseLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        mEditNote = findViewById(R.id.quotation_note);
        mEditHiddenNote = findViewById(R.id.quotation_hidden_note);
        mEditShipTo = findViewById(R.id.quotation_ship_to);
        mSpinnerDeliverFrom = new SpinnerHelper(this, (Spinner) findViewById(R.id.quotation_deliver_from), ServerActionHelper.ServerAction.LOCATION);
        mSpinnerDeliverFromSpinner = mSpinnerDeliverFrom.getSpinner();
        mSpinnerDeliverFromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Any deliver-from entry whose text lacks Select counts as a real location and
                // enables item picking. The placeholder entry disables it again.
                if(!mSpinnerDeliverFromSpinner.getSelectedItem().toString().contains("Select"))
                {
                    mSpinnerItemCodeSpinner.setEnabled(true);
                    Toast.makeText(QuotationNewActivity.this, "OK here", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    mSpinnerItemCodeSpinner.setEnabled(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        mSpinnerItemCode = new SpinnerHelper(this, (Spinner) findViewById(R.id.quotation_item_code), ServerActionHelper.ServerAction.PICK_ITEM);
        mSpinnerItemCodeSpinner = mSpinnerItemCode.getSpinner();

        // The selection listener is installed only when the user touches the spinner, so
        // selections made in code before that (such as the initial one) do not add rows. Each
        // touch replaces the previous listener. Returning false lets the spinner still open
        // normally.
        mSpinnerItemCodeSpinner.setOnTouchListener((view, motionEvent) -> {
            view.performClick();
                mSpinnerItemCodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // Once a real item is picked it is kept, the spinner goes back to its first
                        // entry and LOCATION is requested. The LOCATION response in
                        // onActionComplete is what adds the new row for the picked item.
                        if(!mSpinnerItemCodeSpinner.getSelectedItem().toString().contains("Select"))
                        {
                            mPickedItem = mSpinnerItemCodeSpinner.getSelectedItem().toString();
                            mSpinnerItemCodeSpinner.setSelection(0);
                            // The reset to entry 0 fires this listener again. It does nothing then
                            // only if that entry's text contains Select.
                            mServerActionHelper.getAction(ServerActionHelper.ServerAction.LOCATION);
                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            return false;
        });



        mButtonAdd = findViewById(R.id.quotation_add);

        // The save path needs an active network, then validateField, then addNewQuotation, in that
        // order; failing either check shows a message and sends nothing.
        mButtonAdd.setOnClickListener(view -> {
            if (!isConnected()) {
                Snackbar.make(view, "Please connect to the internet to proceed.", Snackbar.LENGTH_LONG).show();
                return;
            }

            if(validateField()) {
                try {
                    addNewQuotation();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

        });

        // Both replies arrive later in onActionComplete: the case list fills the case spinner, and
        // the number goes into the quotation number field.
        mServerActionHelper.getAction(ServerActionHelper.ServerAction.ACTIVITY_CASE_LIST);
        mServerActionHelper.getAction(ServerActionHelper.ServerAction.GET_QUOTATION_NO);

        mEditSurcharge.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {


            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Empty text counts as a 0 percent surcharge.
                if(editable.toString().isEmpty())
                {
                    updateSurcharge(0);
                }
                else
                {
                    updateSurcharge(Double.parseDouble(editable.toString()));
                }
                // The surcharge changes every line's figures, so each line is written back.
                for(int i = 0; i < sListView.getChildCount(); i++)
                {
                    // Uses the child index as the list position. This matches the item index only
                    // while the list is scrolled to its top.
                    mPosition = i;
                    mCurrentView = sListView.getChildAt(i);
                    updateValue();
                }
            }
        });

        // Toggling rounding recomputes the totals, which decides whether the rounding adjustment
        // is added to the displayed net.
        mCheckBoxRounding = findViewById(R.id.quotation_list_item_rounding_checkbox);
        mCheckBoxRounding.setOnCheckedChangeListener((compoundButton, b) -> updateTotalAmountWithSurcharges(mEditSurcharge.getText().toString().isEmpty() ? 0 : Double.parseDouble(mEditSurcharge.getText().toString())));

    }


    /**
     * Recalculates one row's unit net and subtotal from its quantity, unit price and three
     * discounts, writes them into the row, then runs updateSurcharge. That in turn refreshes every
     * visible row, their taxes and all totals. Each row's text watchers and discount and tax
     * spinners call it with the row's list position.
     */
    private void updateAfterSurcharged(int position)
    {
        mPosition = position;

        System.out.println("update after surcharged is executed ");
        // The position is turned into a child index by subtracting the first visible position.
        // With first visible 2 and position 4, child 2 is read.
        View currentListVIew = sListView.getChildAt(position - sListView.getFirstVisiblePosition());
        mCurrentView = currentListVIew;
        mEditQty = currentListVIew.findViewById(R.id.quotation_list_qty);
        mEditUnitPrice = currentListVIew.findViewById(R.id.quotation_list_unit_price);
        mEditDisc = currentListVIew.findViewById(R.id.quotation_list_disc);
        mEditDisc2 = currentListVIew.findViewById(R.id.quotation_list_disc_2);
        mEditDisc3 = currentListVIew.findViewById(R.id.quotation_list_disc_3);

        // Any empty field counts as 0.
        double qty_value = 0;
        double unit_price_value = 0;
        double disc_value = 0;
        double disc_value_2 = 0;
        double disc_value_3 = 0;
        double subTotal = 0;
        double unitNet = 0;

        if(!mEditQty.getText().toString().isEmpty()) qty_value = Double.parseDouble(mEditQty.getText().toString());
        if(!mEditUnitPrice.getText().toString().isEmpty()) unit_price_value = Double.parseDouble(mEditUnitPrice.getText().toString());
        if(!mEditDisc.getText().toString().isEmpty()) disc_value = Double.parseDouble(mEditDisc.getText().toString());
        if(!mEditDisc2.getText().toString().isEmpty()) disc_value_2 = Double.parseDouble(mEditDisc2.getText().toString());
        if(!mEditDisc3.getText().toString().isEmpty()) disc_value_3 = Double.parseDouble(mEditDisc3.getText().toString());

        Spinner spinnerDiscountChoice = currentListVIew.findViewById(R.id.quotation_list_disc_spinner);
        // Percentage discounts compound. Price 100 with discounts 10, 20 and 0 gives 100 × 0.90 =
        // 90, then 90 × 0.80 = 72, then 72 × 1 = 72; with quantity 2 the subtotal is 144.
        if(spinnerDiscountChoice.getSelectedItem().toString().equals("Percentage"))
        {
            double unit_net = unit_price_value * ((100 - disc_value)/100);
            // A discount above 100 makes the net negative. The offending discount is reset to 0.00
            // and the method stops; that reset fires the field's watcher, which recalculates the
            // row.
            if(unit_net < 0) {
                System.out.println("calculating.... " + unit_net);
                Toast.makeText(this, "Error. ", Toast.LENGTH_SHORT).show();
                mEditDisc.setText("0.00");
                return;
            } else
            {
                unit_net = ((100 - disc_value_2)/100) * unit_net;
                if(unit_net < 0) {
                    Toast.makeText(this, "Error. ", Toast.LENGTH_SHORT).show();
                    mEditDisc2.setText("0.00");
                    return;
                } else
                {
                    unit_net = ((100 - disc_value_3)/100) * unit_net;
                    if(unit_net < 0) {
                        Toast.makeText(this, "Error. ", Toast.LENGTH_SHORT).show();
                        mEditDisc3.setText("0.00");
                        return;
                    }
                    else {
                        unitNet = unit_net;
                        subTotal = qty_value * unitNet;
                    }
                }

            }


        }
        else
        {
            // Amount discounts are taken off the line total. Price 50 × quantity 3 = 150, minus
            // discounts 10 + 5 + 0 gives 135, so unit net is 45 and subtotal 135.
            double final_price = unit_price_value * qty_value - (disc_value + disc_value_2 + disc_value_3);
            if(final_price >= 0)
            {
                // A quantity of 0 gives a unit net of 0 instead of dividing by zero.
                unitNet = qty_value == 0 ? 0 : final_price / qty_value;
                subTotal = qty_value * unitNet;
            } else {
                // When the discounts exceed the line total, all three are reset to 0.00, and the
                // message names the line total they may not exceed.
                Toast.makeText(QuotationNewActivity.this, "Error. The discount amount should not be greater than " + (unit_price_value * qty_value), Toast.LENGTH_LONG).show();
                mEditDisc.setText("0.00");
                mEditDisc2.setText("0.00");
                mEditDisc3.setText("0.00");
                return;
            }
        }


        System.out.println("update after surcharged :: unitNet " + unitNet + " subtotal " + subTotal );
        mTextUnitNet = currentListVIew.findViewById(R.id.quotation_list_unit_net);
        mTextSubTotal = currentListVIew.findViewById(R.id.quotation_list_sub_total);
        mTextTotalWithoutTaxesSurcharges = currentListVIew.findViewById(R.id.quotation_list_taxes_surcharges);

        mTextUnitNet.setText(String.format(Locale.ENGLISH,"%.2f", unitNet));
        mTextSubTotal.setText(String.format(Locale.ENGLISH,"%.2f", subTotal));
        // The pre-surcharge, pre-tax base starts out equal to the subtotal. updateSurcharge reads
        // it back from this text view.
        mTextTotalWithoutTaxesSurcharges.setText(String.format(Locale.ENGLISH,"%.2f", subTotal));

        // The surcharge pass runs on every row's edit, because a row's base changes the totals
        // that all rows feed.
        if(mEditSurcharge.getText().toString().isEmpty())
        {
            updateSurcharge(0);
        }
        else
        {
            updateSurcharge(Double.parseDouble(mEditSurcharge.getText().toString()));
        }
    }

    /**
     * For each visible row, the after-surcharge value is base × (100 + percent) / 100. Base 200 at
     * 5 percent gives 210.00, which then feeds that row's tax. The totals are recomputed once
     * after the loop. Rows outside the visible views are not refreshed here.
     */
    private void updateSurcharge(double surcharged_value)
    {
        for(int i = 0; i < sListView.getChildCount(); i++)
        {
            View currentListView = sListView.getChildAt(i);
            TextView taxes_surcharges = currentListView.findViewById(R.id.quotation_list_taxes_surcharges);
            TextView after_surcharged = currentListView.findViewById(R.id.quotation_list_after_surcharged);
            // The text was written with Locale.ENGLISH and %.2f, so it always parses with a dot
            // decimal.
            double taxes_surcharges_value = Double.parseDouble(taxes_surcharges.getText().toString());
            double after_surcharged_value = ((100 + surcharged_value)/100) * taxes_surcharges_value;

            after_surcharged.setText(String.format(Locale.ENGLISH, "%.2f", after_surcharged_value));
            updatedTaxedValue(currentListView,after_surcharged_value);

        }
        updateTotalAmountWithSurcharges(surcharged_value);

    }

    /**
     * Sums every item in quotationItemList into the base, tax, surcharge, rounding, net and local
     * net labels, and stores net, tax, rounding and surcharge_amount for saving. A visible row is
     * read from its views; a row without a view is read from its stored item. It finishes by
     * calling updateValue.
     */
    private void updateTotalAmountWithSurcharges(double surcharged_value)
    {
        double local_net = 0;
        double total_value_before_surcharge_and_taxes = 0;
        double final_tax = 0;
        double surcharge_amount_value = 0;
        double rounding_value = 0;
        double final_net_amount = 0;


        System.out.println("list view count 2 : " + sListView.getChildCount());
        int firstVisible = sListView.getFirstVisiblePosition();
        for(int i = 0; i < quotationItemList.size(); i++)
        {
            // The list index is turned into a child index. An index above or below the visible
            // range gives a null view.
            View currentListView = sListView.getChildAt(i - firstVisible);
            if(currentListView == null)
            {
                // A row off screen has no view, so its last stored figures are used.
                QuotationDetailsItem storedItem = quotationItemList.get(i);
                final_tax = final_tax + Double.parseDouble(storedItem.getTaxedValue());
                total_value_before_surcharge_and_taxes = total_value_before_surcharge_and_taxes + Double.parseDouble(storedItem.getTotalWithoutTaxesSurcharges());
                final_net_amount = total_value_before_surcharge_and_taxes + final_tax + surcharge_amount_value;
                continue;
            }
            TextView taxes_surcharges = currentListView.findViewById(R.id.quotation_list_taxes_surcharges);
            TextView taxedValue = currentListView.findViewById(R.id.quotation_list_taxed_value);
            final_tax = final_tax + Double.parseDouble(taxedValue.getText().toString());

            Spinner spinnerTax = currentListView.findViewById(R.id.quotation_list_tax_spinner);
            String selectedTaxValue = spinnerTax.getSelectedItem().toString();

            // For inclusive taxes the tax sits inside the subtotal, so the base is taken back out.
            // Subtotal 110 and tax 10 at 10 percent surcharge give (110 − 10) / 1.10 = 90.91,
            // which is also written back to the row.
            if(selectedTaxValue.equals("Inclusive Amount") || selectedTaxValue.equals("Inclusive Percentage"))
            {
                mTextSubTotal = currentListView.findViewById(R.id.quotation_list_sub_total);
                double taxed_value = Double.parseDouble(taxedValue.getText().toString());
                double current_total_without_surcharge_tax = (Double.parseDouble(mTextSubTotal.getText().toString()) - taxed_value)/((100 + surcharged_value)/100);
                total_value_before_surcharge_and_taxes = total_value_before_surcharge_and_taxes + current_total_without_surcharge_tax;
                taxes_surcharges.setText(String.format(Locale.ENGLISH, "%.2f", current_total_without_surcharge_tax));
            } else
            {
                total_value_before_surcharge_and_taxes = total_value_before_surcharge_and_taxes + Double.parseDouble(taxes_surcharges.getText().toString());
            }

            // The surcharge amount is still 0 inside the loop, so this is only the running base
            // plus tax. The surcharge is added after the loop.
            final_net_amount = total_value_before_surcharge_and_taxes + final_tax + surcharge_amount_value;
        }
        TextView mTextTotalExcludingTax = findViewById(R.id.quotation_list_item_total_excluding_tax);
        mTextTotalExcludingTax.setText(String.format(Locale.ENGLISH, "%s  %.2f", "Total ( Excluding Tax )", total_value_before_surcharge_and_taxes));
        System.out.println("update total amount here " + total_value_before_surcharge_and_taxes);
        // The format keeps at most two decimals, so surcharge and rounding figures are cut to
        // cents before use. A 5 percent surcharge on 135.00 gives 6.75.
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        surcharge_amount_value = surcharged_value/100 * total_value_before_surcharge_and_taxes;
        surcharge_amount_value = Double.parseDouble(twoDForm.format(surcharge_amount_value));
        TextView mTextSurchargeAmount = findViewById(R.id.quotation_list_item_surcharge_amount);
        mTextSurchargeAmount.setText(String.format(Locale.ENGLISH, "      %s  %.2f", "Surcharge Amount", surcharge_amount_value));

        surcharge_amount = surcharge_amount_value;

        System.out.println("surcharge value " + surcharged_value + " surcharge amount " + surcharge_amount_value);

        TextView mTextTax = findViewById(R.id.quotation_list_item_tax);
        mTextTax.setText(String.format(Locale.ENGLISH, "                                 %s  %.2f", "Tax", final_tax));

        tax = final_tax;


        this.tax = final_tax;
        // Rounding is still 0 here, so the net gets only the surcharge amount added. The stored
        // net therefore never includes the rounding adjustment, which is sent separately.
        final_net_amount = final_net_amount + surcharge_amount_value + rounding_value;
        this.net = final_net_amount;
        TextView mTextRounding = findViewById(R.id.quotation_list_item_rounding);

        System.out.println("roundingValue net " + final_net_amount + " int (net) " + (int) final_net_amount);

        // Takes the cents of the net, kept to two decimals. For 145.63 the text is 0.63, so the
        // second branch below reads its last digit 3; a text like 0.6 (length 3) leaves the digit
        // at 0.
        rounding_value = Double.parseDouble(twoDForm.format((final_net_amount - (int) final_net_amount)));
        System.out.println("roundingValue ori " + rounding_value);
        int roundingDigit = 0;
        String roundingValueString = String.valueOf(rounding_value);
        // A text longer than four characters takes its fourth character as the digit instead of
        // the last one.
        if(roundingValueString.length() > 4)
        {
            roundingDigit = Integer.parseInt(roundingValueString.substring(3,4));
        }
        else if(roundingValueString.length() > 3) {
            roundingDigit = Integer.parseInt(roundingValueString.substring(roundingValueString.length() - 1));
        }


        System.out.println("roundingValue 0.0" + roundingDigit);

        // Adjustment that brings the last cent digit to 0 or 5.
        switch (roundingDigit) {
            case 0:
            case 5:
                rounding_value = 0;
                break;
            case 1:
            case 6:
                rounding_value = -0.01;
                break;
            case 2:
            case 7:
                rounding_value = -0.02;
                break;
            case 3:
            case 8:
                // Digit 3 rises to 5 and digit 8 rises to the next 0, so 145.63 becomes 145.65.
                rounding_value = 0.02;
                break;
            case 4:
            case 9:
                rounding_value = 0.01;
                break;
        }

        // The adjustment is always shown and stored, but it changes the displayed net only while
        // the rounding box is ticked.
        mTextRounding.setText(" " + rounding_value);
        this.rounding = rounding_value;

        TextView mTextNet = findViewById(R.id.quotation_list_item_net);
        if(mCheckBoxRounding.isChecked()) final_net_amount +=rounding_value;
        String text = String.format(Locale.ENGLISH, "                                 %s  %.2f", "Net", final_net_amount);
        SpannableString spannableString1 = new SpannableString(text);
        spannableString1.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), 0);
        mTextNet.setText(spannableString1);

        // Trimming leaves text such as "Rate  3.60", and the part from its seventh character on is
        // the rate. A net of 100.00 at that rate shows a local net of 360.00.
        double local_currency_rate = Double.parseDouble(mTextRate.getText().toString().trim().substring(6));
        local_net = final_net_amount * local_currency_rate;
        TextView mTextLocalNet = findViewById(R.id.quotation_list_item_local_net);
        text = String.format(Locale.ENGLISH, "                      %s  %.2f", "Local Net", local_net);
        spannableString1 = new SpannableString(text);
        spannableString1.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), 0);
        mTextLocalNet.setText(spannableString1);

        // This runs last, so the row stored for mPosition holds the figures just written above.
        updateValue();



    }

    /**
     * Replaces the list item at mPosition with a new item built from every field of mCurrentView,
     * numbered mPosition + 1. Without this copy, rows rebuilt by getView would show their old
     * stored figures. It stores nothing when there is no current view or the position is outside
     * the list.
     */
    private void updateValue()
    {
        if(mCurrentView == null) return;

        mTextItemCode = mCurrentView.findViewById(R.id.quotation_list_item);
        mEditItemDesc = mCurrentView.findViewById(R.id.quotation_list_item_desc);
        mEditQty = mCurrentView.findViewById(R.id.quotation_list_qty);
        mEditUnitPrice = mCurrentView.findViewById(R.id.quotation_list_unit_price);
        mEditDisc = mCurrentView.findViewById(R.id.quotation_list_disc);
        mEditDisc2 = mCurrentView.findViewById(R.id.quotation_list_disc_2);
        mEditDisc3 = mCurrentView.findViewById(R.id.quotation_list_disc_3);
        mEditTax = mCurrentView.findViewById(R.id.quotation_list_tax);
        mTextTaxedValue = mCurrentView.findViewById(R.id.quotation_list_taxed_value);
        mTextUnitNet = mCurrentView.findViewById(R.id.quotation_list_unit_net);
        mTextSubTotal = mCurrentView.findViewById(R.id.quotation_list_sub_total);
        mTextTotalWithoutTaxesSurcharges = mCurrentView.findViewById(R.id.quotation_list_taxes_surcharges);
        mTextAfterSurcharged = mCurrentView.findViewById(R.id.quotation_list_after_surcharged);
        mSpinnerUnit = mCurrentView.findViewById(R.id.quotation_list_unit);
        mSpinnerDisc = mCurrentView.findViewById(R.id.quotation_list_disc_spinner);
        mSpinnerTax = mCurrentView.findViewById(R.id.quotation_list_tax_spinner);

        if(quotationItemList.size() > mPosition)
        {
            QuotationDetailsItem quotationItem;
            quotationItemList.set(mPosition, quotationItem = new QuotationDetailsItem(String.valueOf(mPosition + 1), mTextItemCode.getText().toString(), mEditItemDesc.getText().toString(), mEditQty.getText().toString(), mSpinnerUnit.getSelectedItem().toString(), mEditUnitPrice.getText().toString(), mSpinnerDisc.getSelectedItem().toString(), mEditDisc.getText().toString(), mTextUnitNet.getText().toString(), mTextSubTotal.getText().toString(), mTextTotalWithoutTaxesSurcharges.getText().toString(), mTextAfterSurcharged.getText().toString(), mEditTax.getText().toString(), mSpinnerTax.getSelectedItem().toString(), mTextTaxedValue.getText().toString(), ""));

            // The constructor has no slots for the second and third discounts, so they are set
            // afterwards.
            quotationItem.setDiscValues(mEditDisc2.getText().toString(), mEditDisc3.getText().toString());
        }


    }

    /**
     * Renumbers every item 1, 2, 3… in list order after an add or delete, then redraws the list so
     * the index labels match.
     */
    private void updateEntry()
    {
        for(int i = 0; i < quotationItemList.size() ; i++) {
            quotationItemList.get(i).setEntry(String.valueOf(i + 1));

        }

        quotationItemArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Computes one row's tax from its tax spinner and writes it to the row's taxed-value field.
     * Any other spinner text leaves the tax at 0.
     */
    private void updatedTaxedValue(View currentListView, double afterSurchargedValue)
    {
        mEditTax = currentListView.findViewById(R.id.quotation_list_tax);
        double tax_value = 0;
        // The row's tax field (a rate or an amount, depending on the tax spinner). Empty counts
        // as 0.
        if(!mEditTax.getText().toString().isEmpty()) tax_value = Double.parseDouble(mEditTax.getText().toString());
        double taxedValue = 0;

        Spinner spinnerTax = currentListView.findViewById(R.id.quotation_list_tax_spinner);
        String selectedTax = spinnerTax.getSelectedItem().toString();

        mEditQty = currentListView.findViewById(R.id.quotation_list_qty);
        mTextSubTotal = currentListView.findViewById(R.id.quotation_list_sub_total);
        mTextTotalWithoutTaxesSurcharges = currentListView.findViewById(R.id.quotation_list_taxes_surcharges);
        mTextAfterSurcharged = currentListView.findViewById(R.id.quotation_list_after_surcharged);

        double amount_excluding_tax, subtotal, current_total_without_surcharge_tax;

        // Percentage taxes the after-surcharge value: 210 at 6 percent is 12.60. Amount is a
        // per-unit tax: 2 per unit × quantity 3 is 6.00.
        switch (selectedTax) {
            case "Percentage":
                taxedValue = afterSurchargedValue * tax_value / 100;
                break;
            case "Amount":
                double qty = mEditQty.getText().toString().isEmpty() ? 0 : Double.parseDouble(mEditQty.getText().toString());
                taxedValue = tax_value * qty;
                break;
            case "Inclusive Percentage":
                subtotal = Double.parseDouble(mTextSubTotal.getText().toString());
                // With a rate of 10 and a subtotal of 110: 110 / 110 × 100 = 100, the tax is 100 × 0.10 =
                // 10.00, and the base becomes 100.00.
                amount_excluding_tax = subtotal / (100 + tax_value) * 100;
                taxedValue = amount_excluding_tax * (tax_value / 100);
                current_total_without_surcharge_tax = subtotal - taxedValue;
                // Inclusive cases overwrite both the row's base and its after-surcharge value with
                // the tax-free amount, so the surcharge for that row is not applied on top.
                mTextTotalWithoutTaxesSurcharges.setText(String.format(Locale.ENGLISH, "%.2f", current_total_without_surcharge_tax));
                mTextAfterSurcharged.setText(String.format(Locale.ENGLISH, "%.2f", current_total_without_surcharge_tax));

                System.out.println("update inclusive % taxed value :: " + taxedValue + " afterSurcharge " + afterSurchargedValue + " tax " + tax_value);
                break;
            // The tax is per unit and inside the subtotal: subtotal 100 with 2 per unit × quantity
            // 3 gives tax 6.00 and base 94.00.
            case "Inclusive Amount":
                qty = Double.parseDouble(mEditQty.getText().toString());
                taxedValue = tax_value * qty;
                subtotal = Double.parseDouble(mTextSubTotal.getText().toString());
                current_total_without_surcharge_tax = subtotal - taxedValue;
                mTextTotalWithoutTaxesSurcharges.setText(String.format(Locale.ENGLISH, "%.2f", current_total_without_surcharge_tax));
                mTextAfterSurcharged.setText(String.format(Locale.ENGLISH, "%.2f", current_total_without_surcharge_tax));

                System.out.print("update taxed value ::  subtotal " + subtotal + " taxes+surcharged " + current_total_without_surcharge_tax);
                break;
        }

        TextView mTextTaxedValue = currentListView.findViewById(R.id.quotation_list_taxed_value);
        mTextTaxedValue.setText(String.format(Locale.ENGLISH, "%.2f", taxedValue));
    }

    /**
     * Called at start-up and after each date pick, so the button always shows the held date.
     */
    private void updateDate() {
        mButtonQuotationDate.setText(FormatHelper.DATE_DISPLAY.format(mCalendarQuotationDate.getTime()));

    }

    /**
     * Builds a new adapter over the same list on every resume, so the rows are redrawn from the
     * stored items. The case listener is attached only if the case list has already arrived;
     * otherwise the ACTIVITY_CASE_LIST reply attaches it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        quotationItemArrayAdapter = new QuotationItemArrayAdapter(this, quotationItemList);
        sListView.setAdapter(quotationItemArrayAdapter);

        if(quotationCaseEntryList != null){
            mSpinnerRelatedToTypeCaseName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    quotation_case_UUID = quotationCaseEntryList.get(i).getQuotationCaseUUID();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }


    }

    /**
     * Collects the header fields and stored totals, joins them as name=value pairs separated by
     * "~~" and ended by "(^|^)", then gzips and Base64-encodes the string and sends it with
     * ADD_QUOTATION. Each call makes a new random quotation UUID.
     */
    private void addNewQuotation() throws UnsupportedEncodingException {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The saved API key, or empty if none has been stored.
        String apikey = sharedPref.getString(getString(R.string.saved_api_key), "");


        String quoteuuid = UUID.randomUUID().toString();
        int selectedId = mRadioGroup.getCheckedRadioButtonId();
        // With no button checked the id is View.NO_ID, the lookup finds no view, and disc_type is
        // sent as empty text.
        mRadioButton = findViewById(selectedId);
        String quotationTitle = mEditTitle.getText().toString();
        String quoteno = mEditQuotationNumber.getText().toString();
        String quotedate = FormatHelper.INPUT_DATE_FORMAT.format(mCalendarQuotationDate.getTime());
        String customeruuid = customer_UUID;
        String remark = mEditNote.getText().toString();
        String hidden_remark = mEditHiddenNote.getText().toString();
        String parent_quote = mSpinnerParentQuotation.getId();
        String attn = mEditAttn.getText().toString();
        // Doubles are formatted through %s, so 145.6 is sent as "145.6" rather than with two fixed
        // decimals.
        Double totalamount = net;
        String datecreation = FormatHelper.SERVER_DATE_FORMAT.format(Calendar.getInstance().getTime());
        String insertby = sharedPref.getString(getString(R.string.saved_current_admin_id), "");
        CharSequence disc_type = mRadioButton == null ? "" : mRadioButton.getText();
        Boolean rounding_enable = mCheckBoxRounding.isChecked();
        Double rounding_value = this.rounding;
        Double tax = this.tax;
        Double surcharge_value = this.surcharge_amount;
        String surcharge_percent = mEditSurcharge.getText().toString();
        String decimal_point = mSpinnerDecimalPoint.getSelectedItem().toString();
        String personid = mSpinnerSalesPerson.getId();
        String statusid = mSpinnerStatus.getId();
        String currenciesuuid = mSpinnerCurrency.getId();
        String custaddruuid = mEditShipTo.getText().toString().isEmpty() ? "" : mEditShipTo.getText().toString();
        String headeruuid = mSpinnerHeaderTitle.getId();
        String branch_id = mSpinnerBranch.getId();
        String invoice_uuid = mSpinnerRelatedInvoice.getId();

        String data = String.format(
                "%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s(^|^)",
                "key", apikey,
                "quoteuuid",quoteuuid,
                "quotationtitle", quotationTitle,
                "quoteno", quoteno,
                "quotedate",quotedate,
                "customeruuid",customeruuid,
                "note",remark,
                "hidden_remark",hidden_remark,
                "parent_quote",parent_quote,
                "attn",attn,
                "totalamount",totalamount,
                "datecreation",datecreation,
                "insertby",insertby,
                "disc_type ",disc_type,
                "rounding_enable",rounding_enable,
                "rounding_value",rounding_value,
                "tax",tax,
                "surcharge_value",surcharge_value,
                "surcharge_percent",surcharge_percent,
                "decimal_point", decimal_point,
                "personid",personid,
                "statusid",statusid,
                "currenciesuuid",currenciesuuid,
                "custaddruuid",custaddruuid,
                "headeruuid",headeruuid,
                "branch_id",branch_id,
                "invoice_uuid",invoice_uuid);

        // If compression fails, the empty array is encoded and an empty string is sent.
        byte[] compressedBytes = new byte[0];
        try {
            compressedBytes = compress(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] encoded = Base64.encode(compressedBytes, Base64.NO_WRAP);

        String encodedString = new String(encoded, CHARSET);

        mServerActionHelper.getAction(ServerActionHelper.ServerAction.ADD_QUOTATION, encodedString);

    }

    /**
     * Gzips the string's bytes in the platform default charset. The stream must be closed before
     * toByteArray, because closing writes the rest of the compressed data and the gzip trailer.
     * The starting buffer size is only an initial capacity.
     */
    private static byte[] compress(String str) throws IOException {
        ByteArrayOutputStream obj=new ByteArrayOutputStream(str.length());
        GZIPOutputStream gzip = new GZIPOutputStream(obj);
        gzip.write(str.getBytes());
        gzip.close();
        byte[] compressed = obj.toByteArray();
        obj.close();
        return compressed;
    }

    /**
     * Recomputes the totals first, so the stored net, tax, rounding and surcharge match the screen
     * when saving. The title is the only field that must be filled; if it is empty, a dialog is
     * shown and false is returned.
     */
    private boolean validateField()
    {
        // Recalculate the totals before saving.
        String surcharge = mEditSurcharge.getText().toString();
        updateTotalAmountWithSurcharges(surcharge.isEmpty() ? 0 : Double.parseDouble(surcharge));

        if (TextUtils.isEmpty(mEditTitle.getText())) {
            new AlertDialog.Builder(this)
                    .setTitle("Title field is empty.")
                    .setPositiveButton(android.R.string.ok, null)

                    .show();
            return false;
        }
        return true;
    }

    /**
     * Reports only whether any network is active, not whether the server can be reached.
     */
    private boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * The month is zero-based, as Calendar expects.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int month, int day) {
        mCalendarQuotationDate.set(year, month, day);
        updateDate();
    }

    @Override
    public void onActionComplete(ServerActionHelper.ServerAction action, String output, boolean isSuccess) {
        super.onActionComplete(action, output, isSuccess);
        System.out.println("New Quotation Activity "+action.name() + " Result: " + output);
        switch (action) {
            // The reply text is used as the quotation number as it is.
            case GET_QUOTATION_NO:
                mEditQuotationNumber.setText(output);
                break;
            case ADD_QUOTATION:
                Toast.makeText(this, "Result " + output, Toast.LENGTH_SHORT).show();
                // A reply containing "INSERT INTO" shows a success message and keeps this screen;
                // any other reply finishes it. In both cases the quotation list is opened.
                if(output.contains("INSERT INTO")) {
                    Toast.makeText(this, "New quotation added", Toast.LENGTH_SHORT).show();
                } else {
                    finish();
                }

                Intent intent = new Intent(this, QuotationListActivity.class);
                startActivity(intent);
                break;

            case ACTIVITY_CASE_LIST:

                // Replaced as a whole on each reply, so a repeated request does not duplicate
                // cases.
                quotationCaseEntryList = new ArrayList<>();
                String[] quotationCases = FormatHelper.splitLevel2InputString(output);
                for (String quotationCase : quotationCases) {
                    String[] values = FormatHelper.splitInputString(quotationCase);
                    // Fields 19, 23 and 33 are taken as UUID, number and name; a record with fewer
                    // than 34 fields (error text) is skipped.
                    if (values.length < 34) continue;
                    QuotationCaseEntry quotationCaseEntry = new QuotationCaseEntry(values[19], values[23], values[33]);
                    quotationCaseEntryList.add(quotationCaseEntry);
                }


                // Spinner entries are added in the same order as quotationCaseEntryList, so
                // position i names case i.
                ArrayAdapter<String> spinnerAdapter2 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, android.R.id.text1);
                spinnerAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mSpinnerRelatedToTypeCaseName.setAdapter(spinnerAdapter2);
                for(int i = 0; i < quotationCaseEntryList.size(); i++) {
                    spinnerAdapter2.add(String.format("%s - %s", quotationCaseEntryList.get(i).getQuotationCaseNumber(),quotationCaseEntryList.get(i).getQuotationCaseName()));
                }
                // Listens on the new adapter so that choosing a case records its UUID for the case
                // just shown.
                mSpinnerRelatedToTypeCaseName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        quotation_case_UUID = quotationCaseEntryList.get(i).getQuotationCaseUUID();
                    }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

                break;

            case LOCATION:
                // count numbers the template entry built on the next line, which becomes the row
                // of the picked item, its figures filled in once the row is edited.
                count++;
                QuotationDetailsItem main = new QuotationDetailsItem("0", mPickedItem, "Item Long Description Here....\nItem Long Description Here....", "1.00", "","0.00","", "0.00","0.00","0.00","0.00","0.00","0.00","","0.00","0.00");
                System.out.println("over here inside for");

                // The adapter holds quotationItemList itself, so this adds the row to the list.
                quotationItemArrayAdapter.add(main);
                // A fresh adapter is set over the same list, and updateEntry then renumbers the
                // new row from "0" to its position plus one.
                quotationItemArrayAdapter = new QuotationItemArrayAdapter(this, quotationItemList);
                sListView.setAdapter(quotationItemArrayAdapter);
                updateEntry();

                break;
            default:
                break;
        }
    }

    /**
     * Pairs each item column with a fixed integer, read back through getColumn.
     */
    private enum QuotationDetailsItemColumn {
        ITEM(2),
        DESC(9),
        QTY(5),
        UNIT(0),
        UNIT_PRICE(5),
        UNIT_PRICE_SPINNER(5),
        DISC_VALUE(5),
        TAX(1),
        TAX_SPINNER(1),
        OTHER(1);

        private final int column;

        QuotationDetailsItemColumn(int column) {
            this.column = column;
        }

        int getColumn() {
            return column;
        }
    }


    /**
     * Shows quotationItemList as editable rows. Each getView inflates a new row without reusing
     * convertView, so each call attaches new listeners to new views. Every watcher and spinner
     * listener passes the row's list position to updateAfterSurcharged or recomputes the totals.
     * It also leaves the activity's row view fields on the last row built.
     */
    class QuotationItemArrayAdapter extends ArrayAdapter<QuotationDetailsItem> {
        private final List<QuotationDetailsItem> values;
        private final LayoutInflater inflater;


        QuotationItemArrayAdapter(Context context, List<QuotationDetailsItem> values) {
            super(context, R.layout.activity_add_quotation_details_entry, values);
            this.values = values;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Appends an item and redraws; the position argument is not read.
         */
        private void addQuotation(QuotationDetailsItem quotationItem, int position) {
            values.add(quotationItem);
            notifyDataSetChanged();
        }



        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            QuotationDetailsItem quotationItem = values.get(position);
            // A new row every time, so listeners from earlier calls stay on views that are no
            // longer shown.
            View rowView = inflater.inflate(R.layout.activity_add_quotation_details_entry, parent, false);

            TextView textView = rowView.findViewById(R.id.index);
            textView.setText(quotationItem.getEntry());

            mTextItemCode = rowView.findViewById(R.id.quotation_list_item);
            mTextItemCode.setText(quotationItem.getItem());
            mEditItemDesc = rowView.findViewById(R.id.quotation_list_item_desc);
            mEditItemDesc.setText(quotationItem.getDesc());
            mEditItemDesc.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    updateAfterSurcharged(position);
                }
            });

            mEditQty = rowView.findViewById(R.id.quotation_list_qty);
            // Text is set before the watcher is added, so filling the row does not start a
            // recalculation. The same order is kept for each field below.
            mEditQty.setText(quotationItem.getQty());
            mEditQty.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {


                }

                @Override
                public void afterTextChanged(Editable editable) {
                    updateAfterSurcharged(position);
                }
            });

            mSpinnerUnit = rowView.findViewById(R.id.quotation_list_unit);
            // The stored unit text is matched against the unit array; text not in the array gives
            // index -1.
            mSpinnerUnit.setSelection(Arrays.asList(getResources().getStringArray(R.array.spinner_edit_quotation_unit)).indexOf(quotationItem.getUnit()));

            mSpinnerUnit.setOnTouchListener((view, motionEvent) -> {
                view.performClick();
                    // The lookup by the spinner's own id returns the touched spinner itself.
                    mSpinnerUnit = view.findViewById(R.id.quotation_list_unit);
                    mSpinnerUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            // A unit change recomputes only the totals; the row's own figures stay
                            // as they are.
                            updateTotalAmountWithSurcharges(mEditSurcharge.getText().toString().isEmpty() ? 0 : Double.parseDouble(mEditSurcharge.getText().toString()));
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                return false;
            });

            mEditUnitPrice = rowView.findViewById(R.id.quotation_list_unit_price);
            mEditUnitPrice.setText(quotationItem.getUnitPrice());
            mEditUnitPrice.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {


                }

                @Override
                public void afterTextChanged(Editable editable) {
                    updateAfterSurcharged(position);
                }
            });

            mSpinnerDisc = rowView.findViewById(R.id.quotation_list_disc_spinner);
            mSpinnerDisc.setSelection(Arrays.asList(getResources().getStringArray(R.array.spinner_edit_quotation_disc)).indexOf(quotationItem.getDiscSpinner()));

            mSpinnerDisc.setOnTouchListener((view, motionEvent) -> {
                view.performClick();
                    mSpinnerDisc = view.findViewById(R.id.quotation_list_disc_spinner);
                    mSpinnerDisc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            // Switching between percentage and amount discounts recalculates the
                            // row with the same discount numbers.
                            updateAfterSurcharged(position);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                return false;
            });

            mEditDisc = rowView.findViewById(R.id.quotation_list_disc);
            mEditDisc.setText(quotationItem.getDiscValue());
            mEditDisc.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {


                }

                @Override
                public void afterTextChanged(Editable editable) {
                    updateAfterSurcharged(position);
                }
            });

            mEditDisc2 = rowView.findViewById(R.id.quotation_list_disc_2);
            mEditDisc2.setText(quotationItem.getDiscValue2());
            mEditDisc2.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {


                }

                @Override
                public void afterTextChanged(Editable editable) {
                    updateAfterSurcharged(position);
                }
            });

            mEditDisc3 = rowView.findViewById(R.id.quotation_list_disc_3);
            mEditDisc3.setText(quotationItem.getDiscValue3());
            mEditDisc3.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {


                }

                @Override
                public void afterTextChanged(Editable editable) {
                    updateAfterSurcharged(position);
                }
            });

            mTextUnitNet = rowView.findViewById(R.id.quotation_list_unit_net);
            mTextUnitNet.setText(quotationItem.getUnitNet());

            mTextSubTotal = rowView.findViewById(R.id.quotation_list_sub_total);
            mTextSubTotal.setText(quotationItem.getSubTotal());

            mTextTotalWithoutTaxesSurcharges = rowView.findViewById(R.id.quotation_list_taxes_surcharges);
            mTextTotalWithoutTaxesSurcharges.setText(quotationItem.getTotalWithoutTaxesSurcharges());

            mTextAfterSurcharged = rowView.findViewById(R.id.quotation_list_after_surcharged);
            mTextAfterSurcharged.setText(quotationItem.getAfterSurcharges());

            mEditTax = rowView.findViewById(R.id.quotation_list_tax);
            mEditTax.setText(quotationItem.getTax());
            mEditTax.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {


                }

                @Override
                public void afterTextChanged(Editable editable) {
                    updateAfterSurcharged(position);
                }
            });

            mSpinnerTax = rowView.findViewById(R.id.quotation_list_tax_spinner);
            mSpinnerTax.setSelection(Arrays.asList(getResources().getStringArray(R.array.spinner_edit_quotation_tax)).indexOf(quotationItem.getTaxSpinner()));

            mSpinnerTax.setOnTouchListener((view, motionEvent) -> {
                view.performClick();
                mSpinnerTax = view.findViewById(R.id.quotation_list_tax_spinner);
                mSpinnerTax.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // A new tax type recalculates the row, and through updateSurcharge its tax
                        // and the totals.
                        updateAfterSurcharged(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
                return false;
            });

            mTextTaxedValue = rowView.findViewById(R.id.quotation_list_taxed_value);
            mTextTaxedValue.setText(quotationItem.getTaxedValue());

            ImageView mButtonDelete = rowView.findViewById(R.id.quotation_details_delete);
            mButtonDelete.setOnClickListener(view -> {
                // Removes by the position captured when the row was built.
                quotationItemList.remove(position);
                // The row views no longer match the list, so none is written back until a row is edited again.
                mCurrentView = null;
                notifyDataSetChanged();

                System.out.println("list view count after delete " + sListView.getChildCount());
                // Recalculated once the rows are laid out again without the deleted one.
                sListView.post(() -> updateSurcharge(mEditSurcharge.getText().toString().isEmpty() ? 0 : Double.parseDouble(mEditSurcharge.getText().toString())));
                // Renumbering runs right away; the surcharge pass waits for the posted layout.
                updateEntry();
            });

            return rowView;
        }
    }

    /**
     * Snapshot of one row as display text. Only the entry number and the second and third
     * discounts can change afterwards; any other change replaces the whole item through
     * updateValue. The totals parse taxedValue and totalWithoutTaxesSurcharges, so those two must
     * stay numeric text.
     */
    private static class QuotationDetailsItem {
        private String entry;
        private final String item;
        private final String desc;
        private final String qty;
        private final String unit;
        private final String unitPrice;
        private final String discSpinner;
        private final String discValue;
        private final String unitNet;
        private final String subTotal;
        private final String totalWithoutTaxesSurcharges;
        private final String afterSurcharges;
        private final String tax;
        private final String taxSpinner;
        private final String taxedValue;
        private final String others;
        /**
         * Defaults to 0.00 because the constructor does not take the second and third discounts.
         */
        private String discValue2 = "0.00";
        private String discValue3 = "0.00";

        QuotationDetailsItem(String entry, String item, String desc, String qty, String unit, String unitPrice, String discSpinner, String discValue, String unitNet, String subTotal, String totalWithoutTaxesSurcharges, String afterSurcharges, String tax, String taxSpinner, String taxedValue, String others) {
            this.entry = entry;
            this.item = item;
            this.desc = desc;
            this.qty = qty;
            this.unit = unit;
            this.unitPrice = unitPrice;
            this.discSpinner = discSpinner;
            this.discValue = discValue;
            this.unitNet = unitNet;
            this.subTotal = subTotal;
            this.totalWithoutTaxesSurcharges = totalWithoutTaxesSurcharges;
            this.afterSurcharges = afterSurcharges;
            this.tax = tax;
            this.taxSpinner = taxSpinner;
            this.taxedValue = taxedValue;
            this.others = others;
        }

        void setEntry(String entry) {
            this.entry = entry;
        }

        void setDiscValues(String discValue2, String discValue3) {
            this.discValue2 = discValue2;
            this.discValue3 = discValue3;
        }

        String getDiscValue2() {
            return discValue2;
        }

        String getDiscValue3() {
            return discValue3;
        }

        String getEntry() {
            return entry;
        }

        String getItem() {
            return item;
        }

        String getDesc() {
            return desc;
        }

        String getQty() {
            return qty;
        }

        String getUnit() {
            return unit;
        }

        String getUnitPrice() {
            return unitPrice;
        }

        String getDiscSpinner() {
            return discSpinner;
        }

        String getDiscValue() {
            return discValue;
        }

        String getUnitNet() {
            return unitNet;
        }

        String getSubTotal() {
            return subTotal;
        }

        String getTotalWithoutTaxesSurcharges() {
            return totalWithoutTaxesSurcharges;
        }

        String getAfterSurcharges() {
            return afterSurcharges;
        }

        String getTax() {
            return tax;
        }

        String getTaxSpinner() {
            return taxSpinner;
        }

        String getTaxedValue() {
            return taxedValue;
        }

        public String getOthers() {
            return others;
        }
    }

    /**
     * One case from the case list reply: the UUID that is stored on selection, plus the number and
     * name shown in the spinner.
     */
    private static class QuotationCaseEntry {
        private final String quotationCaseUUID;
        private final String quotationCaseNumber;
        private final String quotationCaseName;

        QuotationCaseEntry(String uuid, String quotationCaseNumber, String quotationCaseName) {

            quotationCaseUUID = uuid;
            this.quotationCaseNumber = quotationCaseNumber;
            this.quotationCaseName = quotationCaseName;
        }

        String getQuotationCaseUUID() {
            return quotationCaseUUID;
        }
        String getQuotationCaseNumber() {
            return quotationCaseNumber;
        }
        String getQuotationCaseName() {
            return quotationCaseName;
        }
    }

    /**
     * Collapsible general section of the form, built from FormEditView and FormSpinnerView
     * widgets. Each server-filled spinner gets a FormSpinnerHelper the first time the fragment
     * resumes, and the null checks keep those helpers across later resumes. isExpanded is never
     * set here, so the section starts collapsed.
     */
    public static class GeneralFragment extends SectionFragment {

        public static final String TAG = "com.privirex.bizcloud.activity.QuotationNewActivity.GeneralFragment.TAG";

        private Calendar mCalendarQuotationDate;

        private FormEditView mFormQuotationNumber;
        private FormEditView mFormQuotationTitle;
        private FormEditView mFormAttn;
        private FormEditView mFormNote;
        private FormEditView mFormHiddenNote;
        private FormEditView mFormShipTo;

        private FormSpinnerView mFormBranch;
        private FormSpinnerView mFormCustomer;
        private FormSpinnerView mFormParentQuotation;
        private FormSpinnerView mFormRelatedInvoice;
        private FormSpinnerView mFormHeaderTitle;
        private FormSpinnerView mFormCurrency;
        private FormSpinnerView mFormSalesperson;
        private FormSpinnerView mFormStatus;
        private FormSpinnerView mFormDecimalPoint;
        private FormSpinnerView mFormDiscountType;
        private FormSpinnerView mFormRelatedToType;
        private FormSpinnerView mFormRelatedToCase;

        private FormSpinnerHelper mFormSpinnerBranch;
        private FormSpinnerHelper mFormSpinnerCustomer;
        private FormSpinnerHelper mFormSpinnerParentQuotation;
        private FormSpinnerHelper mFormSpinnerRelatedInvoice;
        private FormSpinnerHelper mFormSpinnerHeaderTitle;
        private FormSpinnerHelper mFormSpinnerCurrency;

        private FormSpinnerHelper mFormSpinnerSalesperson;
        private FormSpinnerHelper mFormSpinnerStatus;
        private FormSpinnerHelper mFormSpinnerRelatedToCase;

        private DayFragment mFragmentQuotationDate;

        private ImageButton mButtonExpand;
        private View mViewGeneral;
        private boolean isExpanded;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mCalendarQuotationDate = Calendar.getInstance();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View mainView = inflater.inflate(R.layout.fragment_add_quotation_general, container, false);

            mButtonExpand = mainView.findViewById(R.id.quotation_general_expand);
            // The lambda reads mViewGeneral when clicked, by which point the next lines have
            // assigned it.
            mButtonExpand.setOnClickListener(view -> toggleSectionDisplay(mButtonExpand, mViewGeneral));
            // The arrow is turned 180 degrees while the section is open.
            mButtonExpand.setRotation(isExpanded ? 180 : 0);

            mViewGeneral = mainView.findViewById(R.id.quotation_general);

            mViewGeneral.setVisibility(isExpanded ? View.VISIBLE : View.GONE);

            mFormQuotationNumber = mainView.findViewById(R.id.quotation_quotation_number);

            mFormBranch = mainView.findViewById(R.id.quotation_branch);
            mFormCustomer = mainView.findViewById(R.id.quotation_customer);
            mFormAttn = mainView.findViewById(R.id.quotation_attn);
            mFormParentQuotation = mainView.findViewById(R.id.quotation_parent_quotation);
            mFormQuotationNumber = mainView.findViewById(R.id.quotation_quotation_number);
            mFormRelatedInvoice = mainView.findViewById(R.id.quotation_related_invoice);
            mFormHeaderTitle = mainView.findViewById(R.id.quotation_header_title);
            mFormCurrency = mainView.findViewById(R.id.quotation_currency);
            mFormSalesperson = mainView.findViewById(R.id.quotation_salesperson);
            mFormStatus = mainView.findViewById(R.id.quotation_status);
            mFormDecimalPoint = mainView.findViewById(R.id.quotation_decimal_point);
            mFormDecimalPoint.setSelectedItemPosition(1);
            mFormDiscountType = mainView.findViewById(R.id.quotation_discount_type);

            mFormRelatedToType = mainView.findViewById(R.id.quotation_related_to_type);
            // Position 0 hides the case picker and any other position shows it. The case view is
            // looked up below; the listener uses the field only when a selection is made.
            mFormRelatedToType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    if(position == 0) {
                        mFormRelatedToCase.setVisibility(View.GONE);
                    }
                    else {
                        mFormRelatedToCase.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            mFormRelatedToCase = mainView.findViewById(R.id.quotation_related_to_case);

            mFormNote = mainView.findViewById(R.id.quotation_note);
            mFormHiddenNote = mainView.findViewById(R.id.quotation_hidden_note);
            mFormShipTo = mainView.findViewById(R.id.quotation_ship_to);

            return mainView;
        }

        @Override
        public void onResume() {
            super.onResume();

            // Fresh holders are made on every resume but are only used when a helper is still
            // null.
            FormSpinnerParcelable branchData = new FormSpinnerParcelable();
            FormSpinnerParcelable customerData = new FormSpinnerParcelable();
            FormSpinnerParcelable parentQuotationData = new FormSpinnerParcelable();
            FormSpinnerParcelable relatedInvoiceData = new FormSpinnerParcelable();
            FormSpinnerParcelable headerTitleData = new FormSpinnerParcelable();
            FormSpinnerParcelable currencyData = new FormSpinnerParcelable();
            FormSpinnerParcelable salespersonData = new FormSpinnerParcelable();
            FormSpinnerParcelable statusData = new FormSpinnerParcelable();
            FormSpinnerParcelable relatedToCaseData = new FormSpinnerParcelable();

            if (mFormSpinnerBranch == null) {
                mFormSpinnerBranch = new FormSpinnerHelper(getContext(), branchData, ServerActionHelper.ServerAction.PICK_BRANCH_SPINNER, mFormBranch);
            }
            if (mFormSpinnerCustomer == null) {
                mFormSpinnerCustomer = new FormSpinnerHelper(getContext(), customerData, ServerActionHelper.ServerAction.CONTACT_LIST, mFormCustomer, new FormSpinnerHelper.FormSpinnerHelperListener() {
                    @Override
                    public void onSpinnerLoaded(String data) {

                    }

                    @Override
                    public void onSpinnerItemSelected(boolean restore) {
                        int position = mFormSpinnerCustomer.getFormSpinnerView().getSelectedItemPosition();
                        // Position p uses contact p − 1, so spinner position 0 is not a contact
                        // and fills no address.
                        if(position > 0) {
                            mFormShipTo.setValue(contactList.get(position - 1).getAddress());
                        }
                    }
                });
            }
            if (mFormSpinnerParentQuotation == null) {
                mFormSpinnerParentQuotation = new FormSpinnerHelper(getContext(), parentQuotationData, ServerActionHelper.ServerAction.ACTIVITY_QUOTATION_LIST_SPINNER, mFormParentQuotation);
            }
            if (mFormSpinnerRelatedInvoice == null) {
                mFormSpinnerRelatedInvoice = new FormSpinnerHelper(getContext(), relatedInvoiceData, ServerActionHelper.ServerAction.PICK_QUOTATION_RELATED_INVOICE, mFormRelatedInvoice);
            }
            if (mFormSpinnerHeaderTitle == null) {
                mFormSpinnerHeaderTitle = new FormSpinnerHelper(getContext(), headerTitleData, ServerActionHelper.ServerAction.PICK_QUOTATION_HEADER, mFormHeaderTitle);
            }
            if (mFormSpinnerCurrency == null) {
                mFormSpinnerCurrency = new FormSpinnerHelper(getContext(), currencyData, ServerActionHelper.ServerAction.PICK_CURRENCY, mFormCurrency, new FormSpinnerHelper.FormSpinnerHelperListener() {
                    @Override
                    public void onSpinnerLoaded(String data) {

                    }

                    @Override
                    public void onSpinnerItemSelected(boolean restore) {
                        mFormSpinnerCurrency.getName().contains("MYR");
                    }
                });
            }
            if (mFormSpinnerSalesperson == null) {
                mFormSpinnerSalesperson = new FormSpinnerHelper(getContext(), salespersonData, ServerActionHelper.ServerAction.PICK_EMPLOYEE, mFormSalesperson);
            }
            if (mFormSpinnerStatus == null) {
                mFormSpinnerStatus = new FormSpinnerHelper(getContext(), statusData, ServerActionHelper.ServerAction.PICK_QUOTATION_STATUS, mFormStatus);
            }
            if (mFormSpinnerRelatedToCase == null) {
                mFormSpinnerRelatedToCase = new FormSpinnerHelper(getContext(), relatedToCaseData, ServerActionHelper.ServerAction.ACTIVITY_CASE_LIST, mFormRelatedToCase);
            }

            // The day view starts on the held date, and each pick is written back into the
            // calendar.
            mFragmentQuotationDate = createDayView(R.id.quotation_quotation_date, R.string.quotation_date, mCalendarQuotationDate.getTime(), date -> mCalendarQuotationDate.setTime(date));

        }
    }

    /**
     * Collapsible item section holding a deliver-from spinner and an item-code spinner, each bound
     * to a FormSpinnerHelper created once on first resume. Choosing a real location enables the
     * item-code picker, and choosing a real item resets that picker and requests LOCATION.
     */
    public static class ItemFragment extends SectionFragment {

        public static final String TAG = "com.privirex.bizcloud.activity.QuotationNewActivity.ItemFragment.TAG";

        private FormSpinnerView mFormDeliverFrom;
        private FormSpinnerView mFormItemCode;

        private FormSpinnerHelper mFormSpinnerDeliverFrom;
        private FormSpinnerHelper mFormSpinnerItemCode;

        private View mViewItem;
        private ImageButton mButtonExpand;
        private boolean isExpanded;

        /**
         * The arguments bundle is empty; it is attached only so the fragment has one.
         */
        public static ItemFragment newInstance() {

            Bundle args = new Bundle();

            ItemFragment fragment = new ItemFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Starts expanded on first creation. When recreated from saved state, isExpanded keeps
            // its default false.
            if(savedInstanceState == null) {
                isExpanded = true;
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View mainView = inflater.inflate(R.layout.fragment_add_quotation_item, container, false);

            mButtonExpand = mainView.findViewById(R.id.quotation_item_expand);
            mButtonExpand.setOnClickListener(view -> toggleSectionDisplay(mButtonExpand, mViewItem));
            mButtonExpand.setRotation(isExpanded ? 180 : 0);

            mViewItem = mainView.findViewById(R.id.quotation_item);
            mViewItem.setVisibility(isExpanded ? View.VISIBLE : View.GONE);

            mFormDeliverFrom = mainView.findViewById(R.id.quotation_deliver_from);
            mFormItemCode = mainView.findViewById(R.id.quotation_item_code);
            return mainView;
        }

        @Override
        public void onResume() {
            super.onResume();

            FormSpinnerParcelable deliverFromData = new FormSpinnerParcelable();
            FormSpinnerParcelable itemCodeData = new FormSpinnerParcelable();

            if (mFormSpinnerDeliverFrom == null) {
                mFormSpinnerDeliverFrom = new FormSpinnerHelper(getContext(), deliverFromData, ServerActionHelper.ServerAction.LOCATION, mFormDeliverFrom, new FormSpinnerHelper.FormSpinnerHelperListener() {
                    @Override
                    public void onSpinnerLoaded(String data) {

                    }

                    @Override
                    public void onSpinnerItemSelected(boolean restore) {
                        Log.e("DELIVER FROM", mFormSpinnerDeliverFrom.getFormSpinnerView().getSelectedValue());
                        // As in the activity, any value not containing Select counts as a real
                        // location.
                        if(!mFormSpinnerDeliverFrom.getFormSpinnerView().getSelectedValue().contains("Select")) {
                            mFormItemCode.setEnabled(true);
                            Toast.makeText(getContext(), "Ok here", Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            mFormItemCode.setEnabled(false);
                        }
                    }
                });
            }
            if (mFormSpinnerItemCode == null) {
                mFormSpinnerItemCode = new FormSpinnerHelper(getContext(), itemCodeData, ServerActionHelper.ServerAction.PICK_ITEM, mFormItemCode, new FormSpinnerHelper.FormSpinnerHelperListener() {
                    @Override
                    public void onSpinnerLoaded(String data) {

                    }

                    @Override
                    public void onSpinnerItemSelected(boolean restore) {
                        if(!mFormSpinnerItemCode.getFormSpinnerView().getSelectedValue().contains("Select"))
                        {
                            // Goes back to entry 0 and requests LOCATION. Unlike the activity, it
                            // does not keep the picked item text first.
                            mFormItemCode.setSelectedItemPosition(0);
                            mServerActionHelper.getAction(ServerActionHelper.ServerAction.LOCATION);
                        }

                    }
                });
            }

        }
    }
}
