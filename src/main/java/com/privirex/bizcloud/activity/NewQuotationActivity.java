/*
 * Builds a new quotation from text inputs, server-filled spinners and a ListView of line items
 * whose rows recompute their own figures and the quotation totals on every edit. A row edit runs
 * updateAfterSurcharged, then updateSurcharge, which runs updatedTaxedValue on each visible row
 * and then updateTotalAmountWithSurcharges, which ends in updateValue writing the edited row back
 * into quotationItemList. Many widget fields are reassigned along that chain and point at
 * whichever row was last handled. Server replies arrive in onActionComplete, which fills the
 * quotation number and case list and appends rows. The add button validates and then sends the
 * header as one gzipped, Base64-encoded key-value string.
 */
package com.privirex.bizcloud.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.BaseActivity;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.privirex.bizcloud.helper.SpinnerHelper;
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

import static com.privirex.bizcloud.helper.FormatHelper.DATE_DISPLAY;
import static com.privirex.bizcloud.helper.FormatHelper.INPUT_DATE_FORMAT;
import static com.privirex.bizcloud.helper.FormatHelper.SERVER_DATE_FORMAT;
import static com.privirex.bizcloud.helper.ServerActionHelper.ServerAction.ACTIVITY_CASE_LIST;
import static com.privirex.bizcloud.helper.ServerActionHelper.ServerAction.ACTIVITY_QUOTATION_LIST_SPINNER;
import static com.privirex.bizcloud.helper.ServerActionHelper.ServerAction.ADD_QUOTATION;
import static com.privirex.bizcloud.helper.ServerActionHelper.ServerAction.GET_QUOTATION_NO;
import static com.privirex.bizcloud.helper.ServerActionHelper.ServerAction.LOCATION;
import static com.privirex.bizcloud.helper.ServerActionHelper.ServerAction.PICK_BRANCH_SPINNER;
import static com.privirex.bizcloud.helper.ServerActionHelper.ServerAction.PICK_CURRENCY;
import static com.privirex.bizcloud.helper.ServerActionHelper.ServerAction.PICK_EMPLOYEE_SPINNER;
import static com.privirex.bizcloud.helper.ServerActionHelper.ServerAction.PICK_ITEM;
import static com.privirex.bizcloud.helper.ServerActionHelper.ServerAction.PICK_QUOTATION_HEADER;
import static com.privirex.bizcloud.helper.ServerActionHelper.ServerAction.PICK_QUOTATION_RELATED_INVOICE;
import static com.privirex.bizcloud.helper.ServerActionHelper.ServerAction.PICK_QUOTATION_STATUS;

/**
 * Acts as the date picker's callback through onDateSet, and receives server replies through
 * onActionComplete, overridden near the end.
 */
public class NewQuotationActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener {

    /**
     * Row widget references that getView and the recalculation methods reassign to the widgets of
     * whichever row they are handling, so each use must follow a fresh findViewById on the
     * intended row view.
     */
    private EditText mEditItemDesc, mEditDisc2, mEditDisc3, mEditDisc, mEditQty, mEditAttn, mEditShipTo, mEditNote, mEditHiddenNote, mEditTitle, mEditSurcharge, mEditQuotationNumber;
    private EditText mEditTax, mEditUnitPrice;
    private TextView mTextItemCode, mTextSubTotal, mTextUnitNet, mTextTaxedValue, mTextTotalWithoutTaxesSurcharges, mTextAfterSurcharged;

    private Button mButtonQuotationDate;
    private FloatingActionButton mButtonAdd;
    private Spinner mSpinnerRelatedToType, mSpinnerRelatedToTypeCaseName, mSpinnerItemCodeSpinner, mSpinnerDeliverFromSpinner, mSpinnerUnit, mSpinnerDisc, mSpinnerTax, mSpinnerDecimalPoint, mSpinnerCurrencySpinner;
    /**
     * Spinner wrappers built with a server action each; addNewQuotation sends their getId() values
     * as the ids in the payload.
     */
    private SpinnerHelper mSpinnerSalesPerson, mSpinnerParentQuotation, mSpinnerStatus, mSpinnerItemCode, mSpinnerHeaderTitle, mSpinnerRelatedInvoice, mSpinnerCurrency, mSpinnerDeliverFrom, mSpinnerBranch;
    private Spinner mSpinnerCustomer;

    private LinearLayout mQuotationRelatedToCaseLayout;

    private Calendar mCalendarQuotationDate;
    /**
     * Adapter position of the row last recalculated; updateValue writes that row's snapshot back
     * to this index of quotationItemList.
     */
    private int mPosition = 0;

    private RadioGroup mRadioGroup;
    private RadioButton mRadioButton;

    private List<QuotationCaseEntry> quotationCaseEntryList;
    private ListView sListView;
    /**
     * View of that same row; set to null after a delete so updateValue skips writing a snapshot to
     * an index whose row may have moved.
     */
    private View mCurrentView;
    /**
     * Set by the customer spinner and sent as customeruuid; stays empty until a selection is
     * reported.
     */
    private String customer_UUID = "";
    private String quotation_case_UUID = "";
    /**
     * These fields keep the last surcharge, tax and net from updateTotalAmountWithSurcharges,
     * which addNewQuotation sends, so validateField recomputes them just before sending.
     */
    private double surcharge_amount;
    private double tax;
    private double net;
    private double total_excluding_tax;

    private TextView mTextCurrency;
    /**
     * Assigned only inside the currency listener; updateTotalAmountWithSurcharges parses the rate
     * from this label, so that listener must have run before any totals pass.
     */
    private TextView mTextRate;

    private CheckBox mCheckBoxRounding;
    /**
     * Adjustment from the last totals pass, stored even when the rounding box is unchecked and
     * sent as rounding_value.
     */
    private double rounding;

    private CheckBox mCheckBoxReminderSMS, mCheckBoxReminderEmail;

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // Calendar and the picker both use zero-based months, so monthOfYear is stored as it
        // arrives.
        mCalendarQuotationDate.set(year, monthOfYear, dayOfMonth);
        updateDate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_quotation);

        sListView = findViewById(android.R.id.list);
        sListView.setEmptyView(findViewById(android.R.id.empty));

        // Starts at the current moment; updateDate shows it and addNewQuotation formats it with
        // INPUT_DATE_FORMAT as quotedate.
        mCalendarQuotationDate = Calendar.getInstance();

        mEditSurcharge = findViewById(R.id.quotation_list_item_surcharge);

        mEditQuotationNumber = findViewById(R.id.quotation_number);

        mSpinnerBranch = new SpinnerHelper(NewQuotationActivity.this, (Spinner) findViewById(R.id.quotation_branch), PICK_BRANCH_SPINNER);

        mSpinnerCustomer = findViewById(R.id.quotation_customer);
        // Filled in contactList order, so a spinner position is also an index into contactList,
        // which the listener below relies on.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, android.R.id.text1);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerCustomer.setAdapter(spinnerArrayAdapter);
        for (int i = 0; i < contactList.size(); i++) {
            spinnerArrayAdapter.add(contactList.get(i).getCustomer());
        }
        mSpinnerCustomer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // mEditShipTo is assigned further down in onCreate; the spinner reports its
                // selection after layout, by which time that field is set.
                customer_UUID = contactList.get(position).getCustomer_uuid();
                mEditShipTo.setText(contactList.get(position).getAddress());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        mEditAttn = findViewById(R.id.quotation_attn);

        mSpinnerParentQuotation = new SpinnerHelper(NewQuotationActivity.this, (Spinner) findViewById(R.id.parent_quotation), ACTIVITY_QUOTATION_LIST_SPINNER);

        mButtonQuotationDate = findViewById(R.id.quotation_date);
        mButtonQuotationDate.setOnClickListener(v -> {
            // The picker opens at the date currently held in mCalendarQuotationDate.
            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(NewQuotationActivity.this, mCalendarQuotationDate.get(Calendar.YEAR), mCalendarQuotationDate.get(Calendar.MONTH), mCalendarQuotationDate.get(Calendar.DATE));
            datePickerDialog.show(getSupportFragmentManager(), "SessionDetailDatePicker");
        });
        updateDate();

        mEditTitle = findViewById(R.id.quotation_title);

        mSpinnerRelatedInvoice = new SpinnerHelper(NewQuotationActivity.this, (Spinner) findViewById(R.id.quotation_related_invoice), PICK_QUOTATION_RELATED_INVOICE);

        mSpinnerHeaderTitle = new SpinnerHelper(NewQuotationActivity.this, (Spinner) findViewById(R.id.quotation_header_title), PICK_QUOTATION_HEADER);

        mSpinnerCurrency = new SpinnerHelper(NewQuotationActivity.this, (Spinner) findViewById(R.id.quotation_currency), PICK_CURRENCY);
        mSpinnerCurrencySpinner = mSpinnerCurrency.getSpinner();
        mSpinnerCurrencySpinner.setSelection(1);
        mSpinnerCurrencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                mTextCurrency = findViewById(R.id.quotation_list_item_currency);
                mTextRate = findViewById(R.id.quotation_list_item_rate);
                // Any item other than "MYR" gets the USD label and rate. The rate label is trimmed
                // and read from index 6 later, so "Rate  3.60" yields 3.60 and the text before the
                // number must stay six characters.
                if (mSpinnerCurrencySpinner.getSelectedItem().toString().equals("MYR")) {
                    mTextCurrency.setText("                        Currency  MYR");
                    mTextRate.setText("                                Rate  1.00");
                } else {
                    mTextCurrency.setText("                        Currency  USD");
                    mTextRate.setText("                                Rate  3.60");
                }
                // Totals are recomputed because Local Net is net times this rate.
                updateTotalAmountWithSurcharges(getSurchargeValue());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        mSpinnerSalesPerson = new SpinnerHelper(NewQuotationActivity.this, (Spinner) findViewById(R.id.quotation_sales_person), PICK_EMPLOYEE_SPINNER);

        mSpinnerStatus = new SpinnerHelper(NewQuotationActivity.this, (Spinner) findViewById(R.id.quotation_status), PICK_QUOTATION_STATUS);

        mSpinnerDecimalPoint = findViewById(R.id.quotation_decimal_point);
        mSpinnerDecimalPoint.setSelection(1);

        mRadioGroup = findViewById(R.id.radio_quotation);

        mSpinnerRelatedToType = findViewById(R.id.quotation_related_to);
        mQuotationRelatedToCaseLayout = findViewById(R.id.quotation_related_to_case_layout);
        mSpinnerRelatedToTypeCaseName = findViewById(R.id.quotation_related_to_case);
        // Hidden by default; the listener below shows it only while "Case" is the selected
        // related-to type.
        mQuotationRelatedToCaseLayout.setVisibility(View.GONE);

        mSpinnerRelatedToType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (mSpinnerRelatedToType.getSelectedItem().toString().equals("Case")) {
                    mQuotationRelatedToCaseLayout.setVisibility(View.VISIBLE);
                } else {
                    mQuotationRelatedToCaseLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mEditNote = findViewById(R.id.quotation_note);
        mEditHiddenNote = findViewById(R.id.quotation_hidden_note);
        mEditShipTo = findViewById(R.id.quotation_ship_to);

        mSpinnerDeliverFrom = new SpinnerHelper(NewQuotationActivity.this, (Spinner) findViewById(R.id.quotation_deliver_from), LOCATION);
        mSpinnerDeliverFromSpinner = mSpinnerDeliverFrom.getSpinner();
        mSpinnerDeliverFromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The item code spinner stays disabled while the deliver-from text contains
                // "Select", so items can only be picked after a location is chosen.
                if (!mSpinnerDeliverFromSpinner.getSelectedItem().toString().contains("Select")) {
                    mSpinnerItemCodeSpinner.setEnabled(true);
                    Toast.makeText(NewQuotationActivity.this, "OK here", Toast.LENGTH_SHORT).show();
                } else {
                    mSpinnerItemCodeSpinner.setEnabled(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        mSpinnerItemCode = new SpinnerHelper(NewQuotationActivity.this, (Spinner) findViewById(R.id.quotation_item_code), PICK_ITEM);
        mSpinnerItemCodeSpinner = mSpinnerItemCode.getSpinner();


        // The selection listener is attached only on touch, so selections made while the spinner
        // loads fire nothing; returning false lets the spinner still handle the touch and open.
        mSpinnerItemCodeSpinner.setOnTouchListener((v, event) -> {
            v.performClick();
            mSpinnerItemCodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Picking a real item resets the spinner to index 0 and requests LOCATION; the
                    // reply in onActionComplete appends a new row built from it.
                    if (!mSpinnerItemCodeSpinner.getSelectedItem().toString().contains("Select")) {
                        mSpinnerItemCodeSpinner.setSelection(0);
                        mServerActionHelper.getAction(LOCATION);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            return false;
        });


        mButtonAdd = findViewById(R.id.quotation_add);
        mButtonAdd.setOnClickListener(v -> {
            // Connectivity is checked before validation, so an offline tap only shows the snackbar
            // and recomputes nothing.
            if (!isConnected()) {
                Snackbar.make(v, "Please connect to the internet to proceed.", Snackbar.LENGTH_LONG).show();
            } else {
                if (validateField()) {
                    try {
                        addNewQuotation();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Both replies are handled in onActionComplete: the case list fills the case spinner and
        // the number fills mEditQuotationNumber.
        mServerActionHelper.getAction(ACTIVITY_CASE_LIST);
        mServerActionHelper.getAction(GET_QUOTATION_NO);

        mEditSurcharge.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An empty field counts as 0 percent; a value of 10 scales every row's
                // pre-surcharge total by 1.10.
                if (editable.toString().isEmpty()) {
                    updateSurcharge(0);
                } else {
                    double surcharged_value = Double.parseDouble(editable.toString());
                    updateSurcharge(surcharged_value);
                }
            }
        });

        mCheckBoxRounding = findViewById(R.id.quotation_list_item_rounding_checkbox);
        // Toggling rounding recomputes the totals. An empty surcharge field counts as 0%.
        mCheckBoxRounding.setOnCheckedChangeListener((compoundButton, b) -> updateTotalAmountWithSurcharges(getSurchargeValue()));
    }

    /**
     * Recomputes one row's unit net and subtotal from its widgets, records the row for
     * updateValue, then hands the surcharge percent to updateSurcharge to refresh every visible
     * row and the totals. The row must be on screen: getChildAt is offset by the first visible
     * position and returns null for rows scrolled out of view.
     */
    private void updateAfterSurcharged(int position) {
        mPosition = position;

        System.out.println("update after surcharged is executed ");

        View view = sListView.getChildAt(position - sListView.getFirstVisiblePosition());
        mCurrentView = view;

        mEditQty = view.findViewById(R.id.quotation_list_qty);
        mEditUnitPrice = view.findViewById(R.id.quotation_list_unit_price);
        mEditDisc = view.findViewById(R.id.quotation_list_disc);
        mEditDisc2 = view.findViewById(R.id.quotation_list_disc_2);
        mEditDisc3 = view.findViewById(R.id.quotation_list_disc_3);

        // Empty inputs count as 0.
        double qty = 0.00, unit_price = 0.00, disc = 0.00, disc2 = 0.00, disc3 = 0.00, net_amount = 0.00;
        if (!mEditQty.getText().toString().isEmpty()) {
            qty = Double.parseDouble(mEditQty.getText().toString());
        }
        if (!mEditUnitPrice.getText().toString().isEmpty()) {
            unit_price = Double.parseDouble(mEditUnitPrice.getText().toString());
        }
        if (!mEditDisc.getText().toString().isEmpty()) {
            disc = Double.parseDouble(mEditDisc.getText().toString());
        }
        if (!mEditDisc2.getText().toString().isEmpty()) {
            disc2 = Double.parseDouble(mEditDisc2.getText().toString());
        }
        if (!mEditDisc3.getText().toString().isEmpty()) {
            disc3 = Double.parseDouble(mEditDisc3.getText().toString());
        }

        double unitNet, subTotal;

        // Percentage mode applies the three discounts one after another: price 200 with 10 and 5
        // gives 200 × 0.90 = 180, then 180 × 0.95 = 171.
        Spinner spinnerDisc = view.findViewById(R.id.quotation_list_disc_spinner);
        if (spinnerDisc.getSelectedItem().toString().equals("Percentage")) {
            unitNet = unit_price * ((100 - disc) / 100);
            // A negative result, from a discount above 100, resets that field to 0.00; the field's
            // text watcher then runs this method again with the cleared value.
            if (unitNet < 0) {
                System.out.println("calculating.... " + unitNet);
                Toast.makeText(NewQuotationActivity.this, "Error. ", Toast.LENGTH_SHORT).show();
                mEditDisc.setText("0.00");
                return;
            }
            unitNet = unitNet * ((100 - disc2) / 100);
            if (unitNet < 0) {
                Toast.makeText(NewQuotationActivity.this, "Error. ", Toast.LENGTH_SHORT).show();
                mEditDisc2.setText("0.00");
                return;
            }
            unitNet = unitNet * ((100 - disc3) / 100);
            if (unitNet < 0) {
                Toast.makeText(NewQuotationActivity.this, "Error. ", Toast.LENGTH_SHORT).show();
                mEditDisc3.setText("0.00");
                return;
            }
        } else {
            // Amount mode takes all three discounts off the line total and divides back by qty:
            // price 50, qty 2 and discounts 10 and 5 give 100 − 15 = 85, so a unit net of 42.50.
            net_amount = (unit_price * qty) - (disc + disc2 + disc3);
            // Written as a negated test so NaN also takes the error path; all three discount
            // fields are cleared, and each clearing fires its watcher again.
            if (!(net_amount >= 0)) {
                Toast.makeText(NewQuotationActivity.this, "Error. The discount amount should not be greater than " + unit_price * qty, Toast.LENGTH_LONG).show();
                mEditDisc.setText("0.00");
                mEditDisc2.setText("0.00");
                mEditDisc3.setText("0.00");
                return;
            }
            // A zero qty gives a zero unit net instead of a division by zero.
            unitNet = qty != 0 ? net_amount / qty : 0;
        }
        subTotal = qty * unitNet;

        System.out.println("update after surcharged :: unitNet " + unitNet + " subtotal " + subTotal);


        mTextUnitNet = view.findViewById(R.id.quotation_list_unit_net);
        mTextSubTotal = view.findViewById(R.id.quotation_list_sub_total);
        mTextTotalWithoutTaxesSurcharges = view.findViewById(R.id.quotation_list_taxes_surcharges);

        mTextUnitNet.setText(String.format(Locale.ENGLISH, "%.2f", unitNet));
        mTextSubTotal.setText(String.format(Locale.ENGLISH, "%.2f", subTotal));
        // The pre-tax, pre-surcharge column starts as the subtotal; updatedTaxedValue and the
        // totals pass overwrite it for the inclusive tax modes.
        mTextTotalWithoutTaxesSurcharges.setText(String.format(Locale.ENGLISH, "%.2f", subTotal));

        // Same empty-as-zero rule as the surcharge watcher in onCreate.
        if (mEditSurcharge.getText().toString().isEmpty()) {
            updateSurcharge(0);
        } else {
            double surcharged_value = Double.parseDouble(mEditSurcharge.getText().toString());
            updateSurcharge(surcharged_value);
        }
    }

    /**
     * For each row currently attached to the list, scales its pre-surcharge total by the percent
     * (85 at 10 gives 93.50), writes it and recomputes that row's tax, then refreshes the
     * quotation totals. Only attached child views are visited, so rows scrolled off screen are not
     * recalculated here.
     */
    private void updateSurcharge(double surcharged_value) {

        View view;
        for (int a = 0; a < sListView.getChildCount(); a++) {
            view = sListView.getChildAt(a);
            TextView mTextWithoutTaxesSurcharges = view.findViewById(R.id.quotation_list_taxes_surcharges);
            TextView mTextAfterSurcharged = view.findViewById(R.id.quotation_list_after_surcharged);
            // Parses the displayed text, so this column must always hold a plain number; new rows
            // start at "0.00".
            double taxes_surcharges = Double.parseDouble(mTextWithoutTaxesSurcharges.getText().toString());
            double after_surcharged = taxes_surcharges * ((100 + surcharged_value) / 100);
            mTextAfterSurcharged.setText(String.format(Locale.ENGLISH, "%.2f", after_surcharged));
            updatedTaxedValue(view, after_surcharged);
        }
        updateTotalAmountWithSurcharges(surcharged_value);
    }

    /**
     * Sums tax and pre-tax totals over the visible rows, then derives the surcharge amount, net,
     * cash rounding and local net, shows them in the totals block and ends with updateValue. The
     * locals shadow fields of the same names; the surcharge_amount, tax, net and rounding fields
     * are written from them below for addNewQuotation.
     */
    private void updateTotalAmountWithSurcharges(double surcharged_value) {

        double total_excluding_tax = 0.00;
        double surcharge_amount = 0.00;
        double tax = 0.00;
        double rounding = 0.00;
        double net = 0.00;
        System.out.println("list view count 2 : " + sListView.getChildCount());
        for (int a = 0; a < sListView.getChildCount(); a++) {

            View view = sListView.getChildAt(a);
            TextView mTextTotalWithoutTaxesSurcharges = view.findViewById(R.id.quotation_list_taxes_surcharges);
            TextView mTextTaxedValue = view.findViewById(R.id.quotation_list_taxed_value);
            tax = tax + Double.parseDouble(mTextTaxedValue.getText().toString());

            Spinner mSpinnerVatId = view.findViewById(R.id.quotation_list_tax_spinner);
            String selectedVat = mSpinnerVatId.getSelectedItem().toString();
            // Inclusive modes back the tax and the surcharge out of the subtotal: subtotal 106,
            // taxed 6 and a 10 percent surcharge give 100 / 1.10 = 90.91, which is also written
            // back into the row.
            if (selectedVat.equals("Inclusive Amount") || selectedVat.equals("Inclusive Percentage")) {
                mTextSubTotal = view.findViewById(R.id.quotation_list_sub_total);
                double taxed_value = Double.parseDouble(mTextTaxedValue.getText().toString());
                double total_excluding_tax_individual = (Double.parseDouble(mTextSubTotal.getText().toString()) - taxed_value) / ((100 + surcharged_value) / 100);
                total_excluding_tax = total_excluding_tax + total_excluding_tax_individual;
                mTextTotalWithoutTaxesSurcharges.setText(String.format(Locale.ENGLISH, "%.2f", total_excluding_tax_individual));
            } else {
                total_excluding_tax = total_excluding_tax + Double.parseDouble(mTextTotalWithoutTaxesSurcharges.getText().toString());
            }

            // Inside the loop surcharge_amount is still 0, so after the loop net is the pre-tax
            // total plus tax; with no rows it stays 0.
            net = total_excluding_tax + tax + surcharge_amount;
        }
        TextView mTextTotal = findViewById(R.id.quotation_list_item_total_excluding_tax);
        mTextTotal.setText(String.format(Locale.ENGLISH, "%s  %.2f", "Total ( Excluding Tax )", total_excluding_tax));
        System.out.println("update total amount here " + total_excluding_tax);

        DecimalFormat twoDForm = new DecimalFormat("#.##");
        // Percent of the pre-tax total, cut to at most two decimals through the format: 10 percent
        // of 100 gives 10.0.
        surcharge_amount = Double.parseDouble(twoDForm.format((surcharged_value / 100) * total_excluding_tax));
        TextView mTextSurchargeAmount = findViewById(R.id.quotation_list_item_surcharge_amount);
        mTextSurchargeAmount.setText(String.format(Locale.ENGLISH, "      %s  %.2f", "Surcharge Amount", surcharge_amount));
        this.surcharge_amount = surcharge_amount;
        System.out.println("surcharge value " + surcharged_value + " surcharge amount " + surcharge_amount);

        TextView mTextTax = findViewById(R.id.quotation_list_item_tax);
        mTextTax.setText(String.format(Locale.ENGLISH, "                                 %s  %.2f", "Tax", tax));
        this.tax = tax;
        this.tax = tax;

        // The local rounding is still 0 here, so only the surcharge is added: 100 pre-tax, 6 tax
        // and 10 surcharge give 116.
        net = net + surcharge_amount + rounding;
        this.net = net;

        TextView mTextRounding = findViewById(R.id.quotation_list_item_rounding);

        System.out.println("roundingValue net " + net + " int (net) " + (int) net);

        // Fractional part of net to at most two decimals, such as 0.23 for 116.23.
        double roundingValue = Double.parseDouble(twoDForm.format(net - (int) net));
        System.out.println("roundingValue ori " + roundingValue);

        // Round the net to the nearest 0.05 using its last cent digit
        String str = String.valueOf(roundingValue);
        int roundingDigit = 0;
        // The digit comes from the string form: "0.23" has length 4 and yields its last character,
        // 3; "0.2" has length 3 and leaves 0; a longer string such as "-0.23" yields the character
        // at index 3, here 2.
        if (str.length() > 4) {
            roundingDigit = Integer.parseInt(str.substring(3, 4));
        } else if (str.length() > 3) {
            roundingDigit = Integer.parseInt(str.substring(str.length() - 1));
        }
        System.out.println("roundingValue 0.0" + roundingDigit);

        // Each digit maps to an adjustment: 1 or 6 gives -0.01, 2 or 7 gives -0.02, 3 or 8 gives
        // +0.02, 4 or 9 gives +0.01. So 116.23 becomes 116.25, and 116.27 also becomes 116.25.
        if (roundingDigit == 0 || roundingDigit == 5) {
            roundingValue = 0.00;
        } else if (roundingDigit == 1 || roundingDigit == 6) {
            roundingValue = -0.01;
        } else if (roundingDigit == 2 || roundingDigit == 7) {
            roundingValue = -0.02;
        } else if (roundingDigit == 3 || roundingDigit == 8) {
            roundingValue = 0.02;
        } else if (roundingDigit == 4 || roundingDigit == 9) {
            roundingValue = 0.01;
        }
        mTextRounding.setText(" " + roundingValue);
        // Kept whether or not the box is checked; only the displayed net depends on the box.
        this.rounding = roundingValue;

        TextView mTextNet = findViewById(R.id.quotation_list_item_net);
        if (mCheckBoxRounding.isChecked()) {
            net = net + roundingValue;
        }

        String netString = String.format(Locale.ENGLISH, "                                 %s  %.2f", "Net", net);
        SpannableString ss1 = new SpannableString(netString);
        ss1.setSpan(new StyleSpan(Typeface.BOLD), 0, netString.length(), 0);
        mTextNet.setText(ss1);

        // Trims the padded rate label and reads from index 6: "Rate  1.00" gives 1.00, so Local
        // Net equals Net while MYR is selected.
        double rate = Double.parseDouble(mTextRate.getText().toString().trim().substring(6));
        double localNet = net * rate;
        TextView mTextLocalNet = findViewById(R.id.quotation_list_item_local_net);
        String localNetString = String.format(Locale.ENGLISH, "                      %s  %.2f", "Local Net", localNet);
        SpannableString ss2 = new SpannableString(localNetString);
        ss2.setSpan(new StyleSpan(Typeface.BOLD), 0, localNetString.length(), 0);
        mTextLocalNet.setText(ss2);

        // Keeps the list model in step with the row that was just recalculated.
        updateValue();
    }

    /**
     * Rebuilds a QuotationDetailsItem from the widgets of mCurrentView and stores it at mPosition,
     * so the row keeps its typed values when the adapter binds it again. Returns early when no row
     * is current, as after a delete; the size check skips a position past the end of the list. The
     * others field of the stored item is empty.
     */
    private void updateValue() {
        if (mCurrentView == null) {
            return;
        }
        mTextItemCode = mCurrentView.findViewById(R.id.quotation_list_item);
        mEditItemDesc = mCurrentView.findViewById(R.id.quotation_list_item_desc);
        mEditQty = mCurrentView.findViewById(R.id.quotation_list_qty);
        mEditUnitPrice = mCurrentView.findViewById(R.id.quotation_list_unit_price);
        mEditDisc = mCurrentView.findViewById(R.id.quotation_list_disc);
        mEditTax = mCurrentView.findViewById(R.id.quotation_list_tax);
        mTextTaxedValue = mCurrentView.findViewById(R.id.quotation_list_taxed_value);
        mTextUnitNet = mCurrentView.findViewById(R.id.quotation_list_unit_net);
        mTextSubTotal = mCurrentView.findViewById(R.id.quotation_list_sub_total);
        mTextTotalWithoutTaxesSurcharges = mCurrentView.findViewById(R.id.quotation_list_taxes_surcharges);
        mTextAfterSurcharged = mCurrentView.findViewById(R.id.quotation_list_after_surcharged);
        mEditDisc2 = mCurrentView.findViewById(R.id.quotation_list_disc_2);
        mEditDisc3 = mCurrentView.findViewById(R.id.quotation_list_disc_3);

        mSpinnerUnit = mCurrentView.findViewById(R.id.quotation_list_unit);
        mSpinnerDisc = mCurrentView.findViewById(R.id.quotation_list_disc_spinner);
        mSpinnerTax = mCurrentView.findViewById(R.id.quotation_list_tax_spinner);
        if (quotationItemList.size() > mPosition) {
            QuotationDetailsItem item = new QuotationDetailsItem(String.valueOf(mPosition + 1), mTextItemCode.getText().toString(), mEditItemDesc.getText().toString(), mEditQty.getText().toString(), mSpinnerUnit.getSelectedItem().toString(), mEditUnitPrice.getText().toString(), mSpinnerDisc.getSelectedItem().toString(), mEditDisc.getText().toString(), mTextUnitNet.getText().toString(), mTextSubTotal.getText().toString(), mTextTotalWithoutTaxesSurcharges.getText().toString(), mTextAfterSurcharged.getText().toString(), mEditTax.getText().toString(), mSpinnerTax.getSelectedItem().toString(), mTextTaxedValue.getText().toString(), "");

            item.setDiscs(mEditDisc2.getText().toString(), mEditDisc3.getText().toString());
            quotationItemList.set(mPosition, item);
        }
    }

    /**
     * Renumbers entries from 1 in list order and rebinds the list; run after a row is added or
     * deleted.
     */
    private void updateEntry() {
        for (int i = 0; i < quotationItemList.size(); i++) {
            quotationItemList.get(i).setEntry(String.valueOf(i + 1));
        }
        quotationItemArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Computes one row's tax from its tax field and mode and writes it to the taxed value column;
     * a mode matching no case leaves 0.00. Percentage taxes the surcharged figure: 93.50 at 6
     * gives 5.61. The amount modes multiply a per-unit tax by qty: 1.50 × 2 = 3.00.
     */
    private void updatedTaxedValue(View view, double after_surcharged) {

        double tax_value = 0.00;
        mEditTax = view.findViewById(R.id.quotation_list_tax);
        if (!mEditTax.getText().toString().isEmpty()) {
            tax_value = Double.parseDouble(mEditTax.getText().toString());
        }

        double taxedValue = 0.00;

        Spinner spinnerVat = view.findViewById(R.id.quotation_list_tax_spinner);
        String selectedTax = spinnerVat.getSelectedItem().toString();
        mEditQty = view.findViewById(R.id.quotation_list_qty);
        mTextSubTotal = view.findViewById(R.id.quotation_list_sub_total);
        mTextTotalWithoutTaxesSurcharges = view.findViewById(R.id.quotation_list_taxes_surcharges);
        mTextAfterSurcharged = view.findViewById(R.id.quotation_list_after_surcharged);

        switch (selectedTax) {
            case "Percentage":
                taxedValue = after_surcharged * tax_value / 100;
                break;
            case "Amount":
                double qty2 = mEditQty.getText().toString().isEmpty() ? 0 : Double.parseDouble(mEditQty.getText().toString());
                taxedValue = tax_value * qty2;
                break;
            // Inclusive percentage: subtotal 106 at 6 gives 106 * 6 / 106 = 6.00 taxed. That
            // leaves 100.00 as both the tax-free and the surcharged figure, so no surcharge is
            // applied to this row here.
            case "Inclusive Percentage":
                double subTotal = Double.parseDouble(mTextSubTotal.getText().toString());
                taxedValue = subTotal * tax_value / (100 + tax_value);
                double taxes_surcharges1 = subTotal - taxedValue;
                mTextTotalWithoutTaxesSurcharges.setText(String.format(Locale.ENGLISH, "%.2f", taxes_surcharges1));
                mTextAfterSurcharged.setText(String.format(Locale.ENGLISH, "%.2f", taxes_surcharges1));
                System.out.println("update inclusive % taxed value :: " + taxedValue + " afterSurcharge " + after_surcharged + " tax " + tax_value);
                break;
            // Inclusive amount subtracts tax × qty from the subtotal: 106 − 3 × 2 = 100.00,
            // written to both pre-tax columns.
            case "Inclusive Amount":
                double qty3 = mEditQty.getText().toString().isEmpty() ? 0 : Double.parseDouble(mEditQty.getText().toString());
                taxedValue = tax_value * qty3;
                double subTotal3 = Double.parseDouble(mTextSubTotal.getText().toString());
                double taxes_surcharges2 = subTotal3 - taxedValue;
                mTextTotalWithoutTaxesSurcharges.setText(String.format(Locale.ENGLISH, "%.2f", taxes_surcharges2));
                mTextAfterSurcharged.setText(String.format(Locale.ENGLISH, "%.2f", taxes_surcharges2));
                System.out.print("update taxed value ::  subtotal " + subTotal3 + " taxes+surcharged " + taxes_surcharges2);
                break;
        }

        mTextTaxedValue = view.findViewById(R.id.quotation_list_taxed_value);
        mTextTaxedValue.setText(String.format(Locale.ENGLISH, "%.2f", taxedValue));
    }

    private void updateDate() {
        // Display format only; the submitted date uses INPUT_DATE_FORMAT.
        mButtonQuotationDate.setText(DATE_DISPLAY.format(mCalendarQuotationDate.getTime()));
    }

    /**
     * Empty text reads as 0 percent; any other text goes straight to parseDouble.
     */
    private double getSurchargeValue() {
        String surcharge = mEditSurcharge.getText().toString();
        return surcharge.isEmpty() ? 0 : Double.parseDouble(surcharge);
    }

    /**
     * Backing list of the row adapter; an ArrayAdapter built over a list adds and removes through
     * that same list, and updateValue replaces entries in place.
     */
    private final List<QuotationDetailsItem> quotationItemList = new ArrayList<>();
    private QuotationItemArrayAdapter quotationItemArrayAdapter;

    @Override
    protected void onResume() {
        super.onResume();

        // A fresh adapter over the same list on every resume, so rows added earlier are bound
        // again.
        quotationItemArrayAdapter = new QuotationItemArrayAdapter(this, quotationItemList);
        sListView.setAdapter(quotationItemArrayAdapter);

        // Reattaches the case listener once the case list has already arrived.
        if (quotationCaseEntryList != null) {
            mSpinnerRelatedToTypeCaseName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    quotation_case_UUID = quotationCaseEntryList.get(position).getQuotationCaseUUID();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    /**
     * Sends the quotation header as "name=value" pairs joined by "~~" and closed by "(^|^)",
     * gzipped and Base64-encoded without line breaks, through the ADD_QUOTATION action. Doubles go
     * in through %s, so net prints as its Java text, such as 116.25. The reply is handled in
     * onActionComplete.
     */
    private void addNewQuotation() throws UnsupportedEncodingException {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Both stored preference strings default to empty when nothing is saved.
        String api_key = sharedPref.getString(getString(R.string.saved_api_key), "");

        String quotationUUID = UUID.randomUUID().toString();

        String rounding_enable = String.valueOf(mCheckBoxRounding.isChecked());
        String discountString ;
        int selectedId = mRadioGroup.getCheckedRadioButtonId();
        mRadioButton = findViewById(selectedId);

        // With no radio button checked the id is -1, the lookup returns null and disc_type goes
        // out empty.
        if (mRadioButton == null) {
            discountString = "";
        } else {
            discountString = String.valueOf(mRadioButton.getText());
        }

        String detailString = String.format("%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s~~%s=%s(^|^)",
                "key", api_key,
                "quoteuuid", quotationUUID,
                "quotationtitle", mEditTitle.getText().toString(),
                "quoteno", mEditQuotationNumber.getText().toString(),
                "quotedate", INPUT_DATE_FORMAT.format(mCalendarQuotationDate.getTime()),
                "customeruuid", customer_UUID,
                "note", mEditNote.getText().toString(),
                "hidden_remark", mEditHiddenNote.getText().toString(),
                "parent_quote", mSpinnerParentQuotation.getId(),
                "attn", mEditAttn.getText().toString(),
                "totalamount", net,
                "datecreation", SERVER_DATE_FORMAT.format(Calendar.getInstance().getTime()),
                "insertby", sharedPref.getString(getString(R.string.saved_current_admin_id), ""),
                "disc_type ", discountString,
                "rounding_enable", rounding_enable,
                "rounding_value", rounding,
                "tax", tax,
                "surcharge_value", surcharge_amount,
                "surcharge_percent", mEditSurcharge.getText().toString(),
                "decimal_point", mSpinnerDecimalPoint.getSelectedItem().toString(),
                "personid", mSpinnerSalesPerson.getId(),
                "statusid", mSpinnerStatus.getId(),
                "currenciesuuid", mSpinnerCurrency.getId(),
                "custaddruuid", !mEditShipTo.getText().toString().isEmpty() ? mEditShipTo.getText().toString() : "",
                "headeruuid", mSpinnerHeaderTitle.getId(),
                "branch_id", mSpinnerBranch.getId(),
                "invoice_uuid", mSpinnerRelatedInvoice.getId());
        // If compression throws, this empty array is what gets encoded and sent.
        byte[] bytes = new byte[0];
        try {
            bytes = compress(detailString);
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] data = Base64.encode(bytes, Base64.NO_WRAP);
        // Base64 output is plain ASCII, so reading it as UTF-8 keeps the text unchanged.
        String encodedString = new String(data, CHARSET);
        mServerActionHelper.getAction(ADD_QUOTATION, encodedString);
    }

    private static final String CHARSET = "UTF-8";

    /**
     * Gzips the string's bytes in memory. close() must come before toByteArray() because it writes
     * the last compressed data and the gzip trailer; the initial buffer size is only a capacity
     * hint.
     */
    private static byte[] compress(String str) throws IOException {
        ByteArrayOutputStream obj = new ByteArrayOutputStream(str.length());
        GZIPOutputStream gzip = new GZIPOutputStream(obj);
        gzip.write(str.getBytes());
        gzip.close();
        byte[] res = obj.toByteArray();
        obj.close();
        return res;
    }

    /**
     * Recomputes the totals first so the net, tax, surcharge and rounding fields are current for
     * addNewQuotation; only an empty title blocks submission.
     */
    private boolean validateField() {
        updateTotalAmountWithSurcharges(getSurchargeValue());

        if (TextUtils.isEmpty(mEditTitle.getText())) {
            new AlertDialog.Builder(this).setTitle("Title field is empty.").setPositiveButton(android.R.string.ok, null).show();
            return false;
        }
        return true;
    }

    /**
     * Any active network counts as connected; with no active network the result is false.
     */
    private boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null;
    }

    /**
     * Handles replies to the actions requested in this class, after BaseActivity's own handling of
     * them.
     */
    @Override
    public void onActionComplete(ServerActionHelper.ServerAction action, String returnString, boolean isSuccess) {
        super.onActionComplete(action, returnString, isSuccess);

        System.out.println("New Quotation Activity " + action.name() + " Result: " + returnString);

        switch (action) {
            case GET_QUOTATION_NO:
                mEditQuotationNumber.setText(returnString);
                break;
            case ADD_QUOTATION:
                Toast.makeText(this, "Result " + returnString, Toast.LENGTH_SHORT).show();
                // A reply containing "INSERT INTO" keeps this screen open with a second toast; any
                // other reply finishes it. Either way the quotation list activity is started.
                if (returnString.contains("INSERT INTO")) {
                    Toast.makeText(this, "New quotation added", Toast.LENGTH_SHORT).show();
                } else {
                    finish();
                }
                Intent qIntent = new Intent(this, QuotationListActivity.class);
                startActivity(qIntent);
                break;
            case ACTIVITY_CASE_LIST:
                // Rebuilt on every reply; each record is split into fields, and fields 19, 23 and
                // 33 fill the case's UUID, number and name in constructor order.
                quotationCaseEntryList = new ArrayList<>();
                String[] caseArrayString = FormatHelper.splitLevel2InputString(returnString);
                for (String caseString : caseArrayString) {
                    final String[] caseDetail = FormatHelper.splitInputString(caseString);
                    QuotationCaseEntry quotationCaseEntry = new QuotationCaseEntry(caseDetail[19], caseDetail[23], caseDetail[33]);
                    quotationCaseEntryList.add(quotationCaseEntry);
                }
                // Labels are added in list order, so a spinner position indexes
                // quotationCaseEntryList directly.
                ArrayAdapter<String> spinnerArrayAdapter2 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, android.R.id.text1);
                spinnerArrayAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mSpinnerRelatedToTypeCaseName.setAdapter(spinnerArrayAdapter2);
                for (int i = 0; i < quotationCaseEntryList.size(); i++) {
                    spinnerArrayAdapter2.add(String.format("%s - %s", quotationCaseEntryList.get(i).getQuotationCaseNumber(), quotationCaseEntryList.get(i).getQuotationCaseName()));
                }
                mSpinnerRelatedToTypeCaseName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        quotation_case_UUID = quotationCaseEntryList.get(position).getQuotationCaseUUID();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                break;

            case LOCATION:
                count++;
                String[] quotationDetailArrayString = FormatHelper.splitLevel2InputString(returnString);

                QuotationDetailsItem s1 = new QuotationDetailsItem("0", "Item Code " + count, "Item Long Description Here....\nItem Long Description Here....", "1.00", "", "0.00", "", "0.00", "0.00", "0.00", "0.00", "0.00", "0.00", "", "0.00", "0.00");

                System.out.println("over here inside for");
                // Only the first record of the reply becomes a row; its fields are picked through
                // QuotationDetailsItemColumn and the computed columns start at 0.00.
                final String[] quotationDetailArrayString1 = FormatHelper.splitInputString(quotationDetailArrayString[0]);
                QuotationDetailsItem quotationDetailsItem1 = new QuotationDetailsItem(String.valueOf(1), quotationDetailArrayString1[QuotationDetailsItemColumn.ITEM.getColumn()], quotationDetailArrayString1[QuotationDetailsItemColumn.DESC.getColumn()], quotationDetailArrayString1[QuotationDetailsItemColumn.QTY.getColumn()], quotationDetailArrayString1[QuotationDetailsItemColumn.UNIT.getColumn()], quotationDetailArrayString1[QuotationDetailsItemColumn.UNIT_PRICE.getColumn()], "", quotationDetailArrayString1[QuotationDetailsItemColumn.DISC_VALUE.getColumn()], "0.00", "0.00", "0.00", "0.00", quotationDetailArrayString1[QuotationDetailsItemColumn.TAX.getColumn()], quotationDetailArrayString1[QuotationDetailsItemColumn.TAX_SPINNER.getColumn()], "0.00", quotationDetailArrayString1[QuotationDetailsItemColumn.OTHER.getColumn()]);

                // The adapter was built over quotationItemList, so add() already appends there;
                // contains() compares identity, as equals is not overridden, so this check stops a
                // second copy.
                quotationItemArrayAdapter.add(quotationDetailsItem1);
                if (!quotationItemList.contains(quotationDetailsItem1)) {
                    quotationItemList.add(quotationDetailsItem1);
                }

                // A new adapter makes the list bind every row again before entries are renumbered.
                quotationItemArrayAdapter = new QuotationItemArrayAdapter(this, quotationItemList);
                sListView.setAdapter(quotationItemArrayAdapter);
                updateEntry();
                break;

        }
    }

    private int count=0;

    /**
     * Binds each QuotationDetailsItem to a newly inflated row whose edits feed the activity's
     * recalculation chain. A view is inflated on every call, so the listeners attached here belong
     * to that view alone, and the activity's widget fields end up pointing at the last row bound.
     */
    class QuotationItemArrayAdapter extends ArrayAdapter<QuotationDetailsItem> {
        private final List<QuotationDetailsItem> values;
        private final LayoutInflater inflater;


        QuotationItemArrayAdapter(Context context, List<QuotationDetailsItem> values) {
            super(context, R.layout.activity_add_quotation_details_entry, values);
            this.values = values;
            this.inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        private void addQuotation(QuotationDetailsItem item, int edit_position) {
            values.add(item);
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final QuotationDetailsItem item = values.get(position);

            View quotationDetailsItem = inflater.inflate(R.layout.activity_add_quotation_details_entry, parent, false);

            TextView mTextIndex = quotationDetailsItem.findViewById(R.id.index);
            mTextIndex.setText(item.getEntry());

            mTextItemCode = quotationDetailsItem.findViewById(R.id.quotation_list_item);
            mTextItemCode.setText(item.getItem());

            mEditItemDesc = quotationDetailsItem.findViewById(R.id.quotation_list_item_desc);
            // Text is set before the watcher is attached, so binding a row does not start a
            // recalculation; the same order holds for every field below.
            mEditItemDesc.setText(item.getDesc());
            mEditItemDesc.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Each watcher passes the position captured when this row was bound.
                    updateAfterSurcharged(position);
                }
            });

            mEditQty = quotationDetailsItem.findViewById(R.id.quotation_list_qty);
            mEditQty.setText(item.getQty());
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

            mSpinnerUnit = quotationDetailsItem.findViewById(R.id.quotation_list_unit);

            // Restores the saved unit by its index in the resource array.
            mSpinnerUnit.setSelection(Arrays.asList(getResources().getStringArray(R.array.spinner_edit_quotation_unit)).indexOf(item.getUnit()));
            // As with the item code spinner, the listener is attached only on touch, so selections
            // set while binding fire nothing; returning false lets the spinner open.
            mSpinnerUnit.setOnTouchListener((v, event) -> {
                v.performClick();
                mSpinnerUnit = v.findViewById(R.id.quotation_list_unit);
                mSpinnerUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // A unit change only refreshes the totals; the row's own figures are not
                        // recomputed.
                        updateTotalAmountWithSurcharges(getSurchargeValue());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
                return false;
            });

            mEditUnitPrice = quotationDetailsItem.findViewById(R.id.quotation_list_unit_price);
            mEditUnitPrice.setText(item.getUnitPrice());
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

            mSpinnerDisc = quotationDetailsItem.findViewById(R.id.quotation_list_disc_spinner);

            mSpinnerDisc.setSelection(Arrays.asList(getResources().getStringArray(R.array.spinner_edit_quotation_disc)).indexOf(item.getDiscSpinner()));
            mSpinnerDisc.setOnTouchListener((v, event) -> {
                v.performClick();
                mSpinnerDisc = v.findViewById(R.id.quotation_list_disc_spinner);
                mSpinnerDisc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // A new discount mode reruns the row, switching between the percentage and
                        // amount formulas.
                        updateAfterSurcharged(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
                return false;
            });

            mEditDisc = quotationDetailsItem.findViewById(R.id.quotation_list_disc);
            mEditDisc.setText(item.getDiscValue());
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

            mEditDisc2 = quotationDetailsItem.findViewById(R.id.quotation_list_disc_2);
            mEditDisc2.setText(item.getDisc2());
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

            mEditDisc3 = quotationDetailsItem.findViewById(R.id.quotation_list_disc_3);
            mEditDisc3.setText(item.getDisc3());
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


            mTextUnitNet = quotationDetailsItem.findViewById(R.id.quotation_list_unit_net);
            mTextUnitNet.setText(item.getUnitNet());

            mTextSubTotal = quotationDetailsItem.findViewById(R.id.quotation_list_sub_total);
            mTextSubTotal.setText(item.getSubTotal());

            mTextTotalWithoutTaxesSurcharges = quotationDetailsItem.findViewById(R.id.quotation_list_taxes_surcharges);
            mTextTotalWithoutTaxesSurcharges.setText(item.getTotalWithoutTaxesSurcharges());

            mTextAfterSurcharged = quotationDetailsItem.findViewById(R.id.quotation_list_after_surcharged);
            mTextAfterSurcharged.setText(item.getAfterSurcharges());

            mEditTax = quotationDetailsItem.findViewById(R.id.quotation_list_tax);
            mEditTax.setText(item.getTax());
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

            mSpinnerTax = quotationDetailsItem.findViewById(R.id.quotation_list_tax_spinner);

            mSpinnerTax.setSelection(Arrays.asList(getResources().getStringArray(R.array.spinner_edit_quotation_tax)).indexOf(item.getTaxSpinner()));
            mSpinnerTax.setOnTouchListener((v, event) -> {
                v.performClick();
                mSpinnerTax = v.findViewById(R.id.quotation_list_tax_spinner);
                mSpinnerTax.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // A new tax mode reruns the row so updatedTaxedValue applies it.
                        updateAfterSurcharged(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
                return false;
            });

            mTextTaxedValue = quotationDetailsItem.findViewById(R.id.quotation_list_taxed_value);
            mTextTaxedValue.setText(item.getTaxedValue());

            ImageView imgDelete = quotationDetailsItem.findViewById(R.id.quotation_details_delete);
            imgDelete.setOnClickListener(v -> {
                // Removes by the position bound into this row, then clears mCurrentView so
                // updateValue cannot overwrite the entry that now sits at that index.
                quotationItemList.remove(position);
                mCurrentView = null;
                notifyDataSetChanged();
                System.out.println("list view count after delete " + sListView.getChildCount());
                // Posted instead of called directly, so the sums run after this handler returns
                // and read the list's children then.
                sListView.post(() -> updateSurcharge(getSurchargeValue()));
                updateEntry();
            });

            return quotationDetailsItem;
        }
    }

    /**
     * One case from the ACTIVITY_CASE_LIST reply; the case spinner's listener stores its UUID, and
     * its number and name form the spinner label.
     */
    private static class QuotationCaseEntry {

        private final String quotationCaseUUID, quotationCaseNumber, quotationCaseName;

        QuotationCaseEntry(String quotationCaseUUID, String quotationCaseNumber, String quotationCaseName) {
            this.quotationCaseUUID = quotationCaseUUID;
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
     * A text snapshot of one row as shown on screen. Only entry, when rows are renumbered, and the
     * second and third discounts change after construction.
     */
    private static class QuotationDetailsItem {
        /**
         * Row number as text, starting at 1 and rewritten by updateEntry.
         */
        private String entry;
        /**
         * Start empty; only updateValue fills them, through setDiscs.
         */
        private String disc2 = "", disc3 = "";
        /**
         * The computed columns hold the two-decimal text the recalculation methods last wrote on
         * screen.
         */
        private final String item, desc, qty, unit, unitPrice, discSpinner, discValue, unitNet, subTotal, totalWithoutTaxesSurcharges, afterSurcharges, tax, taxSpinner, taxedValue, others;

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

        void setDiscs(String disc2, String disc3) {
            this.disc2 = disc2;
            this.disc3 = disc3;
        }

        String getDisc2() {
            return disc2;
        }

        String getDisc3() {
            return disc3;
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
     * Maps each row field to an index in one split LOCATION record; fields sharing an index read
     * the same value.
     */
    private enum QuotationDetailsItemColumn {
        ITEM(2), DESC(9), QTY(5), UNIT(0), UNIT_PRICE(5), UNIT_PRICE_SPINNER(5), DISC_VALUE(5), TAX(1), TAX_SPINNER(1), OTHER(1);
        private final int column;

        QuotationDetailsItemColumn(int column) {
            this.column = column;
        }

        int getColumn() {
            return column;
        }
    }
}
