/*
 * Edits an existing service record by sending server requests for the record details and for the
 * customer, service case, item, status, employee and currency pick lists; each reply comes back
 * through onActionComplete, which parses it into name arrays and name-to-ID maps. The form
 * fragments are built once, by addFragmentsWhenReady, and only after the details and every list it
 * checks have arrived. The contact reply sends the service-by request, and that reply wires
 * listeners on the first two table rows, so picking a customer reloads its service cases and
 * picking a case sets the case ID. Saving from the menu turns the shown names back into IDs and
 * sends one record update plus one service-by update per listed employee; the record-update reply
 * closes the screen.
 */
package com.privirex.bizcloud;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.privirex.bizcloud.activity.ServiceRecordListActivity;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceRecordEditActivity extends EditActivity {
    /**
     * Counts customer-spinner selections plus the one direct load in updateServiceCaseSpinner;
     * PICK_SERVICE_CASE_2 replies replace the service case spinner's adapter only once this
     * reaches 2, so the reply to onCreate's request (0) and to the direct load (1) leave the
     * spinner as built.
     */
    private int refresh = 0;
    private ArrayAdapter<String> mArrayAdapter;
    /**
     * Filled from CONTACT_LIST in reply order and searched linearly by display name to find a
     * customer UUID, so with duplicate names the first entry wins.
     */
    private List<ServiceRecordCustomer> serviceRecordCustomerList;
    private String customerNameSelected;
    /**
     * Customer UUID sent with the update; it is set from the customer spinner selection and keeps
     * its previous value when no list entry matches the selected name.
     */
    private String customerUUID = "";
    private SharedPreferences sharedPref;
    private String serviceRecordItemUUID;
    private String serviceRecordStatusUUID;
    private final String serviceRecordEmployeeID = "";
    /**
     * Service case ID sent with the update; set by the service case spinner listeners or by
     * matching the current "Service Case" value in the service-by reply.
     */
    private String serviceRecordServiceCaseUUID = "";
    private String serviceRecordCurrencyID;
    /**
     * Each pick-list map pairs a shown name with its server ID, and each list's placeholder entry
     * maps to an empty string, so choosing the placeholder sends an empty ID.
     */
    private final Map<String,String> nameServiceCaseToIdMap = new HashMap<>();
    private final Map<String,String> nameItemToIdMap = new HashMap<>();
    private final Map<String,String> nameStatusToIdMap = new HashMap<>();
    private final Map<String,String> nameEmployeeToIdMap = new HashMap<>();
    private final Map<String,String> nameCurrencyToIdMap = new HashMap<>();
    /**
     * Besides name to ID, holds name+"UUID" and name+"UUIDservice" keys from the service-by reply;
     * the save path reads the "UUIDservice" key.
     */
    private final Map<String,String> nameServiceByToIdMap = new HashMap<>();
    private String[] namesServiceCase;
    private String[] namesServiceBy;
    private String[] namesItem;
    private String[] namesStatus;
    private String[] namesEmployee;
    private String[] namesCurrency;
    private TableLayout tableLayout;
    /**
     * Set once a non-empty details reply has been parsed into profileValues; one of the conditions
     * addFragmentsWhenReady waits for.
     */
    private boolean detailsLoaded;


    /**
     * The pick-list requests are all sent here and may reply in any order; the first service case
     * request uses the customer UUID saved in preferences under "service_record_customer_uuid",
     * and setting mTableServerAction lets onActionComplete tell the details reply apart from the
     * list replies.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tableLayout = findViewById(R.id.edit_table);
        customerUUID = "";

        mServerActionHelper.getAction(ServerActionHelper.ServerAction.CONTACT_LIST);
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        mServerActionHelper.getAction(ServerActionHelper.ServerAction.PICK_SERVICE_CASE_2, sharedPref.getString("service_record_customer_uuid", ""));
        mServerActionHelper.getAction(ServerActionHelper.ServerAction.PICK_ITEM);
        mServerActionHelper.getAction(ServerActionHelper.ServerAction.PICK_SERVICE_RECORD_STATUS);
        mServerActionHelper.getAction(ServerActionHelper.ServerAction.PICK_EMPLOYEE_SPINNER);
        mServerActionHelper.getAction(ServerActionHelper.ServerAction.PICK_CURRENCY);

        mTableServerAction = ServerActionHelper.ServerAction.ACTIVITY_SERVICE_RECORD_DETAILS;
    }

    /**
     * Attaches a listener to the customer spinner (third child of table row 0, the first fragment
     * in getParameters) that looks up the chosen customer's UUID and requests that customer's
     * service cases on each selection, then does the same lookup and request once right away for
     * the current selection. It is called only from the service-by reply, which is requested after
     * the contact list is stored, so serviceRecordCustomerList is set by then.
     */
    private void updateServiceCaseSpinner() {

        // A one-element array so the anonymous listener can write it; the listener has not yet run
        // when it is checked below, so the direct load runs on each call.
        final Boolean[] access = {true};

        System.out.println("testing spinner value run update.....");


        final TableRow tableRow = (TableRow) tableLayout.getChildAt(0);
        final Spinner spinner = (Spinner) tableRow.getChildAt(2);

        if (spinner != null) {
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> a, View v, int position, long id) {

                    // Each selection raises refresh, so after the direct load (refresh 1) the next
                    // selection takes it to 2 and the case replies from then on rebuild the case
                    // spinner.
                    refresh += 1;

                    access[0] = false;

                    customerNameSelected = spinner.getSelectedItem().toString();

                    System.out.println("testing spinner value " + customerNameSelected);

                    for (int j = 0; j < serviceRecordCustomerList.size(); j++) {

                        if (serviceRecordCustomerList.get(j).getCustomer().equals(customerNameSelected)) {

                            customerUUID = serviceRecordCustomerList.get(j).getCustomer_uuid();

                            System.out.println("testing spinner value customeruuid " + customerUUID);

                            break;
                        }
                    }

                    // If no customer name matches, customerUUID keeps its previous value and that
                    // is what is sent.
                    mServerActionHelper.getAction(ServerActionHelper.ServerAction.PICK_SERVICE_CASE_2, customerUUID);
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });


            if (access[0]) {
                access[0] = false;
                refresh += 1;

            // With no selected item the name stays empty, no customer matches, and the request
            // uses whatever customerUUID already holds.
            customerNameSelected = "";

            if (spinner.getSelectedItem() != null)
                customerNameSelected = spinner.getSelectedItem().toString();

            System.out.println("testing spinner value outside " + customerNameSelected);

            for (int j = 0; j < serviceRecordCustomerList.size(); j++) {

                if (serviceRecordCustomerList.get(j).getCustomer().equals(customerNameSelected)) {
                    customerUUID = serviceRecordCustomerList.get(j).getCustomer_uuid();
                    System.out.println("testing spinner value outside customeruuid " + customerUUID);
                    break;
                }
            }
            mServerActionHelper.getAction(ServerActionHelper.ServerAction.PICK_SERVICE_CASE_2, customerUUID);

            }
        }
    }


    /**
     * Every menu item ends with the slide transition and the superclass handler; cancel finishes
     * with RESULT_CANCELED, and action_set_filter sends the updates.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.action_cancel) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (itemId == R.id.action_set_filter) {
            // The loop body does not depend on i, so this is one lookup: if the shown item name is
            // a key its ID is taken, and if the name is unknown or the map is empty
            // serviceRecordItemUUID keeps its earlier value, which starts as null.
            for (int i = 0; i < nameItemToIdMap.size(); i++) {
                if (nameItemToIdMap.containsKey(getStringValue("Item"))) {
                    serviceRecordItemUUID = nameItemToIdMap.get(getStringValue("Item"));
                    break;
                }
            }

            // Same single lookup for the status ID, and below for the currency ID; an unmatched
            // name leaves the earlier ID in place.
            for (int i = 0; i < nameStatusToIdMap.size(); i++) {
                if (nameStatusToIdMap.containsKey(getStringValue("Status"))) {
                    serviceRecordStatusUUID = nameStatusToIdMap.get(getStringValue("Status"));
                    break;
                }
            }

            for (int i = 0; i < nameCurrencyToIdMap.size(); i++) {
                if (nameCurrencyToIdMap.containsKey(getStringValue("Currency"))) {
                    serviceRecordCurrencyID = nameCurrencyToIdMap.get(getStringValue("Currency"));
                    break;
                }
            }

            // The arguments are positional, so their order must hold: record key inputValue,
            // customer and item IDs, text and date fields, nine fixed "No" flags, status,
            // currency, amount and other fields, the admin ID from preferences, the service case
            // ID, location, the current time in FormatHelper.SERVER_DATE_FORMAT, the admin ID
            // again and the status ID again.
            mServerActionHelper.getAction(ServerActionHelper.ServerAction.UPDATE_SERVICE_RECORD,
                    inputValue,
                    customerUUID,
                    serviceRecordItemUUID,
                    getStringValue("Description"),
                    getStringValue("Reminder Date"),
                    "No", "No", "No", "No", "No", "No", "No", "No", "No",
                    serviceRecordStatusUUID, serviceRecordCurrencyID, getStringValue("Amount"), getStringValue("Detail"),
                    getStringValue("Remark"),
                    getStringValue("Service Date"),
                    sharedPref.getString(getString(R.string.saved_current_admin_id), ""), serviceRecordServiceCaseUUID, "", getStringValue("Location"), FormatHelper.SERVER_DATE_FORMAT.format(Calendar.getInstance().getTime()), sharedPref.getString(getString(R.string.saved_current_admin_id), ""), serviceRecordStatusUUID, "");

            // The "Service By" value is read as comma-separated entries of the form
            // name~~ID~~UUID; for example "Tech A~~7~~u1,Tech B~~9~~u2" sends two service-by
            // updates, one with ID 7 and UUID u1, one with ID 9 and UUID u2. An entry with fewer
            // than three parts makes values[2] throw.
            if (!getStringValue("Service By").isEmpty()) {
                System.out.println("testing service record updated service by:: " + getStringValue("Service By"));
                String[] result = getStringValue("Service By").split(",");
                String servicebyuuid = "";
                String serviceByID = "";
                String serviceby = "";

                for (String aResult : result) {
                    String[] values = aResult.split("~~");
                    servicebyuuid = values[2];
                    serviceByID = values[1];
                    serviceby = values[0];
                    String serviceuuid = "";
                    // The existing service-by row ID comes from the "UUIDservice" key stored by
                    // the GET_SERVICE_RECORD_SERVICE_BY reply; a name not found there sends an
                    // empty string.
                    if (nameServiceByToIdMap.containsKey(serviceby + "UUIDservice")) {
                        serviceuuid = nameServiceByToIdMap.get(serviceby + "UUIDservice");
                    }
                    mServerActionHelper.getAction(ServerActionHelper.ServerAction.UPDATE_SERVICE_RECORD_SERVICE_BY,
                            serviceuuid,
                            inputValue,
                            serviceByID,
                            servicebyuuid, "2");
                }
            }
    }
        // Runs for every menu item, cancel included, after finish() has been called.
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
        return super.onOptionsItemSelected(item);
    }
    /**
     * The fragment order sets the table rows: Customer is row 0 and Service Case row 1, which
     * updateServiceCaseSpinner and the service case listeners reach by index, so a field inserted
     * above them moves those lookups. Each value comes from profileValues at its
     * ServiceRecordItemColumns index.
     */
    @Override
    protected EditBaseFragment[] getParameters() {
        return new EditBaseFragment[] {
                createSpinnerFragmentFrom("Customer", profileValues[ServiceRecordItemColumns.CUSTOMER.column], customerName),
                createSpinnerFragmentFrom("Service Case", profileValues[ServiceRecordItemColumns.SERVICE_CASE.column], 	namesServiceCase),
                createSpinnerFragmentFrom("Item", profileValues[ServiceRecordItemColumns.ITEM.column],  namesItem),
                createStringFragment("Description", profileValues[ServiceRecordItemColumns.DESCRIPTION.column], InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE),
                createStringFragment("Location", profileValues[ServiceRecordItemColumns.LOCATION.column], InputType.TYPE_CLASS_TEXT),
                createDateFragment("Service Date", profileValues[ServiceRecordItemColumns.SERVICE_DATE.column].isEmpty() ? "" : profileValues[ServiceRecordItemColumns.SERVICE_DATE.column].substring(0,16), "weird"),
                createDateFragment("Reminder Date", !profileValues[ServiceRecordItemColumns.REMINDER_DATE.column].isEmpty() ? profileValues[ServiceRecordItemColumns.REMINDER_DATE.column].substring(0, 16) : "", "weird"),
                createSpinnerFragmentFrom("Status", profileValues[ServiceRecordItemColumns.STATUS.column], namesStatus),
                createCheckBoxFragment("Service By", profileValues[ServiceRecordItemColumns.SERVICE_BY.column], namesEmployee, nameEmployeeToIdMap),
                createSpinnerFragmentFrom("Currency", profileValues[ServiceRecordItemColumns.CURRENCY.column], namesCurrency),
                createStringFragment("Amount", profileValues[ServiceRecordItemColumns.AMOUNT.column], InputType.TYPE_CLASS_TEXT),
                createStringFragment("Detail", profileValues[ServiceRecordItemColumns.DETAIL.column], InputType.TYPE_CLASS_TEXT),
                createStringFragment("Remark", profileValues[ServiceRecordItemColumns.REMARK.column], InputType.TYPE_CLASS_TEXT),

        };
    }

    /**
     * Pairs a customer's UUID with its shown name so the customer spinner's selected name can be
     * mapped back to a UUID.
     */
    private static class ServiceRecordCustomer {

        private final String customer_uuid;
        private final String customer;

        /**
         * CONTACT_LIST passes field 5 of each contact row as the customer UUID.
         */
        ServiceRecordCustomer(String customer_uuid, String customer) {
            this.customer_uuid = customer_uuid;
            this.customer = customer;
        }

        String getCustomer_uuid() {
            return customer_uuid;
        }

        String getCustomer() {
            return customer;
        }
    }

    /**
     * Builds the form at most once: count is raised after the commit, so later calls return at
     * once, and until then it returns unless the details and the customer, service case, item,
     * status, employee and currency lists are all present; the service-by list is not among the
     * conditions. Each fragment is recorded in parameterList under the name in its KEY_PARAMETER
     * argument.
     */
    private void addFragmentsWhenReady() {
        if (count != 0 || !detailsLoaded || serviceRecordCustomerList == null || namesServiceCase == null || namesItem == null
                || namesStatus == null || namesEmployee == null || namesCurrency == null) {
            return;
        }
        parameterList = new ArrayList<>();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        for (final EditBaseFragment parameter:getParameters()) {
            fragmentTransaction.add(R.id.edit_table, parameter, null);
            parameterList.add(new Entry(parameter.getArguments()
                    .getString("com.privirex.bizcloud.EditBaseFragment.KEY_PARAMETER"), parameter));
        }
        fragmentTransaction.commit();
        count++;
    }

    /**
     * The details reply is matched against mTableServerAction first; every other reply is handled
     * by its action in the switch.
     */
    @Override
    public void onActionComplete(final ServerActionHelper.ServerAction serverAction, final String result, final boolean status) {
        System.out.println("RETURN HERE SERVICE RECORD EDIT WRONG!!!");
        if (serverAction == mTableServerAction) {
            System.out.println("ServerAction Return Service Case Result:: " + result);
            // An empty details reply shows an error and closes the screen.
            if (!TextUtils.isEmpty(result)) {
                profileValues = FormatHelper.splitTrimInputString(result);
                // Fragments are added once, after the details and all pick lists have arrived.
                // Later replies only replace profileValues.
                detailsLoaded = true;
                addFragmentsWhenReady();
                System.out.println(result);
            } else {
                Toast.makeText(this,"Error Occurred", Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            switch (serverAction) {
                // Each contact row gives the customer UUID at field 5 and the display name at
                // field 3; the names also fill customerName, the Customer spinner's entries, in
                // the same order as serviceRecordCustomerList.
                case CONTACT_LIST: {
                    System.out.println("TESTING contact list!!!:: "+result);
                    serviceRecordCustomerList = new ArrayList<>();

                    String[] contactArray = FormatHelper.splitLevel2InputString(result);

                    customerName = new String[contactArray.length];

                    for (int i = 0; i < contactArray.length; i++) {

                        String[] valueArray = FormatHelper.splitInputString(contactArray[i]);

                        ServiceRecordCustomer serviceRecordCustomer = new ServiceRecordCustomer(valueArray[5], valueArray[3]);
                        customerName[i] = valueArray[3];

                        serviceRecordCustomerList.add(serviceRecordCustomer);
                        System.out.println("TESTING customer id:: " + valueArray[5]);
                        System.out.println("TESTING contact list hh!!!:: "+customerName[i]);

                    }

                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editor = sharedPref.edit();

                    // The record key is saved to preferences under "servicerecordkey" before the
                    // service-by request for the same key is sent.
                    editor.putString("servicerecordkey", inputValue);
                    editor.apply();


                    // Sending this only after the customer list is stored means the service-by
                    // reply, which calls updateServiceCaseSpinner, finds serviceRecordCustomerList
                    // set.
                    mServerActionHelper.getAction(ServerActionHelper.ServerAction.GET_SERVICE_RECORD_SERVICE_BY, inputValue);
                    addFragmentsWhenReady();

                    break;
                }
                // Each case row gives its ID at field 0 and name at field 1; the array always
                // starts with the " -- Case -- " placeholder, so an empty reply leaves one entry
                // and a reply with two cases gives three.
                case PICK_SERVICE_CASE_2: {
                    namesServiceCase = new String[1];
                    namesServiceCase[0] = " -- Case -- ";
                    nameServiceCaseToIdMap.put(namesServiceCase[0], "");
                    if (!TextUtils.isEmpty(result)) {
                        String[] dataPairs = FormatHelper.splitLevel2InputString(result);
                        namesServiceCase = new String[dataPairs.length + 1];
                        namesServiceCase[0] = " -- Case -- ";
                        nameServiceCaseToIdMap.put(namesServiceCase[0], "");
                        for (int i = 0; i < dataPairs.length; i++) {
                            String[] values = FormatHelper.splitInputString(dataPairs[i]);
                            nameServiceCaseToIdMap.put(values[1], values[0]);
                            namesServiceCase[i + 1] = values[1];
                        }
                    }
                    addFragmentsWhenReady();
                    // Only after a customer selection has raised refresh to 2 does the case
                    // spinner on row 1 get a new adapter and a listener that sets
                    // serviceRecordServiceCaseUUID from the chosen name; earlier replies only feed
                    // the first form build.
                    if (refresh >= 2) {
                        mArrayAdapter = new ArrayAdapter<>(this,
                                R.layout.spinner_item, namesServiceCase);
                        mArrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

                        //change this to the appropriate row and child of that row for different spinner
                        final TableRow tableRow = (TableRow) tableLayout.getChildAt(1);
                        final Spinner spinner = (Spinner) tableRow.getChildAt(2);


                        if (spinner != null) {
                            spinner.setAdapter(mArrayAdapter);
                        }

                        if (spinner != null) {
                            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    if (nameServiceCaseToIdMap.containsKey(spinner.getSelectedItem().toString())) {
                                        serviceRecordServiceCaseUUID = nameServiceCaseToIdMap.get(spinner.getSelectedItem().toString());
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });
                        }
                    }
                    break;
                }
                // Item rows give the shown name at field 0 and the ID at field 2, the reverse of
                // most other lists.
                case PICK_ITEM: {
                    System.out.println("SERVICE BY: " + result);
                    namesItem = new String[1];
                    namesItem[0] = " -- Select -- ";
                    nameItemToIdMap.put(namesItem[0], "");
                    if (!TextUtils.isEmpty(result)) {
                        String[] dataPairs = FormatHelper.splitLevel2InputString(result);
                        namesItem = new String[dataPairs.length + 1];
                        namesItem[0] = " -- Select -- ";
                        nameItemToIdMap.put(namesItem[0], "");
                        for (int i = 0; i < dataPairs.length; i++) {
                            String[] values = FormatHelper.splitInputString(dataPairs[i]);
                            nameItemToIdMap.put(values[0], values[2]);
                            namesItem[i + 1] = values[0];
                        }
                    }
                    addFragmentsWhenReady();
                    break;
                }
                // Status rows give the ID at field 0 and the name at field 1.
                case PICK_SERVICE_RECORD_STATUS: {
                    namesStatus = new String[1];
                    namesStatus[0] = " -- Select -- ";
                    nameStatusToIdMap.put(namesStatus[0], "");
                    if (!TextUtils.isEmpty(result)) {
                        String[] dataPairs = FormatHelper.splitLevel2InputString(result);
                        namesStatus = new String[dataPairs.length + 1];
                        namesStatus[0] = " -- Select -- ";
                        nameStatusToIdMap.put(namesStatus[0], "");
                        for (int i = 0; i < dataPairs.length; i++) {
                            String[] values = FormatHelper.splitInputString(dataPairs[i]);
                            nameStatusToIdMap.put(values[1], values[0]);
                            namesStatus[i + 1] = values[1];
                        }
                    }
                    addFragmentsWhenReady();
                    break;
                }
                // Employee rows give the name at field 1, an ID at field 9 and a UUID at field 2,
                // the UUID stored under name+"UUID"; this list and map back the Service By
                // checkbox fragment.
                case PICK_EMPLOYEE_SPINNER: {
                    namesEmployee = new String[1];
                    namesEmployee[0] = " -- Select -- ";
                    nameEmployeeToIdMap.put(namesEmployee[0], "");
                    if (!TextUtils.isEmpty(result)) {
                        String[] dataPairs = FormatHelper.splitLevel2InputString(result);
                        namesEmployee = new String[dataPairs.length + 1];
                        namesEmployee[0] = " -- Select -- ";
                        nameEmployeeToIdMap.put(namesEmployee[0], "");
                        for (int i = 0; i < dataPairs.length; i++) {
                            String[] values = FormatHelper.splitInputString(dataPairs[i]);
                            nameEmployeeToIdMap.put(values[1], values[9]);
                            namesEmployee[i + 1] = values[1];
                            nameEmployeeToIdMap.put(namesEmployee[i + 1] + "UUID", values[2]);
                        }
                    }
                    addFragmentsWhenReady();
                    break;
                }
                // Currency rows give the ID at field 0 and the name at field 1.
                case PICK_CURRENCY: {
                    namesCurrency = new String[1];
                    namesCurrency[0] = " -- Select -- ";
                    nameCurrencyToIdMap.put(namesCurrency[0], "");
                    if (!TextUtils.isEmpty(result)) {
                        String[] dataPairs = FormatHelper.splitLevel2InputString(result);
                        namesCurrency = new String[dataPairs.length + 1];
                        namesCurrency[0] = " -- Select -- ";
                        nameCurrencyToIdMap.put(namesCurrency[0], "");
                        for (int i = 0; i < dataPairs.length; i++) {
                            String[] values = FormatHelper.splitInputString(dataPairs[i]);
                            nameCurrencyToIdMap.put(values[1], values[0]);
                            namesCurrency[i + 1] = values[1];
                        }
                    }
                    addFragmentsWhenReady();
                    break;
                }
                // Each service-by row is keyed by field 9 as its name, with field 4 under the
                // name, field 5 under name+"UUID" and field 2 under name+"UUIDservice", the last
                // also saved to preferences under the same key; the save path reads that key to
                // address an existing row.
                case GET_SERVICE_RECORD_SERVICE_BY: {
                    System.out.println("SERVICE BY: " + result);
                    namesServiceBy = new String[1];
                    namesServiceBy[0] = " -- Select -- ";
                    nameServiceByToIdMap.put(namesServiceBy[0], "");
                    if (!TextUtils.isEmpty(result)) {

                        String[] dataPairs = FormatHelper.splitLevel2InputString(result);
                        namesServiceBy = new String[dataPairs.length + 1];
                        namesServiceBy[0] = " -- Select -- ";
                        nameServiceByToIdMap.put(namesServiceBy[0], "");
                        for (int i = 0; i < dataPairs.length; i++) {
                            String[] values = FormatHelper.splitInputString(dataPairs[i]);
                            nameServiceByToIdMap.put(values[9], values[4]);
                            namesServiceBy[i + 1] = values[9];
                            nameServiceByToIdMap.put(namesServiceBy[i + 1] + "UUID", values[5]);
                            nameServiceByToIdMap.put(namesServiceBy[i + 1] + "UUIDservice", values[2]);
                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString(namesServiceBy[i + 1] + "UUIDservice", values[2]);
                            editor.apply();

                        }
                    }

                    // Single lookup again: if the current "Service Case" value is a known case
                    // name, its ID becomes serviceRecordServiceCaseUUID, so saving without
                    // touching the case spinner keeps the shown case.
                    for (int i = 0; i < nameServiceCaseToIdMap.size(); i++) {
                        if (nameServiceCaseToIdMap.containsKey(getStringValue("Service Case"))) {
                                serviceRecordServiceCaseUUID = nameServiceCaseToIdMap.get(getStringValue("Service Case"));
                            System.out.println("system print empty service case result :: " + serviceRecordServiceCaseUUID);
                            break;
                        }
                    }

                    // Row 1 is the Service Case fragment; its listener updates
                    // serviceRecordServiceCaseUUID on each selection, and is set before
                    // updateServiceCaseSpinner wires the customer spinner.
                    final TableRow tableRow = (TableRow) tableLayout.getChildAt(1);
                    final Spinner spinner = (Spinner) tableRow.getChildAt(2);
                    if (spinner != null) {
                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                if (nameServiceCaseToIdMap.containsKey(spinner.getSelectedItem().toString())) {
                                    serviceRecordServiceCaseUUID = nameServiceCaseToIdMap.get(spinner.getSelectedItem().toString());
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                    }
                    updateServiceCaseSpinner();


                    break;
                }
                case UPDATE_SERVICE_RECORD: {
                    System.out.println("ServerAction Return Update Service Record Result:: " + result);
                    // Success is judged only by the reply containing "UPDATE"; either way the
                    // screen finishes and opens the service record list.
                    if (result.contains("UPDATE")) {
                        Toast.makeText(this, "Service Record is updated", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "Error: " + result, Toast.LENGTH_SHORT).show();
                    }
                    finish();

                    Intent intent = new Intent(this, ServiceRecordListActivity.class);
                    startActivity(intent);

                    break;
                }
                // Service-by update replies are only logged.
                case UPDATE_SERVICE_RECORD_SERVICE_BY: {

                    System.out.println("ServerAction Return Update ServiceBY Record Result:: " + result);

                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Maps each form field to its index in profileValues, the split details reply, together with
     * the value's type.
     */
    private enum ServiceRecordItemColumns {
        SERVICE_RECORD_NUMBER(1, Type.STRING),
        CUSTOMER(36, Type.STRING),
        SERVICE_CASE(43, Type.STRING),
        ITEM(46, Type.STRING),
        DESCRIPTION(5, Type.STRING),
        LOCATION(16, Type.STRING),
        SERVICE_DATE(23, Type.STRING),
        REMINDER_DATE(7, Type.STRING),
        STATUS(42, Type.STRING),
        SERVICE_BY(45, Type.STRING),
        CURRENCY(44, Type.STRING),
        AMOUNT(20, Type.STRING),
        DETAIL(21, Type.STRING),
        REMARK(22, Type.STRING),
        ENTRY_BY(40, Type.STRING),
        CALENDAR_DISPLAY(12, Type.BOOLEAN),
        REMINDER_EMAIL(8, Type.BOOLEAN),
        REMIND_CUSTOMER(10, Type.BOOLEAN);

        final int column;
        final Type type;

        ServiceRecordItemColumns(final int column, final Type type) {
            this.column = column;
            this.type = type;
        }
    }

    public enum Type {
        STRING,
        BOOLEAN,
        LIST,
        LIST_DAY,
        TITLE,
        SELECT
    }
}
