/*
 * Edits one service case through two server replies and a save action. The reply to
 * mTableServerAction is split into profileValues, and getParameters turns fixed indices of that
 * array into edit fragments, which are added to the edit table only on the first such reply. A
 * CONTACT_LIST reply fills customerName and contactList, and getParameters reads customerName at
 * the moment the fragments are built. The save menu item maps the chosen customer name back to its
 * UUID and sends UPDATE_SERVICE_CASE. That reply shows a toast, closes the screen and opens the
 * service case list.
 */
package com.privirex.bizcloud;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.privirex.bizcloud.activity.ServiceCaseListActivity;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ServiceCaseEditActivity extends EditActivity
{
    /**
     * Kinds of input field; in this file they only tag the entries of ServiceCaseItemColumns.
     */
    public static enum Type
    {
        STRING, BOOLEAN, LIST, LIST_DAY, TITLE, SELECT
    }
    /**
     * Pairs each edited field with its index in profileValues and its field kind; getParameters
     * reads the index through column.
     */
    private static enum ServiceCaseItemColumns
    {
        SUBJECT(2, Type.STRING),
        SERVICE_CASE_DATE(32, Type.STRING),
        SERVICE_CASE_START_DATE(33, Type.STRING),
        SERVICE_CASE_END_DATE(34, Type.STRING),
        CALENDAR_DISPLAY(38, Type.BOOLEAN),

        DUE_DATE(35, Type.STRING),
        CUSTOMER(49, Type.STRING),
        SERVICE_CASE_TYPE(36, Type.STRING),
        MILEAGE(37, Type.STRING),
        DESCRIPTION(8, Type.STRING),
        LOCATION(39, Type.STRING),
        TRANSPORT(40, Type.STRING),
        STATUS(9, Type.STRING),
        OTHER_STATUS(56, Type.STRING),

        PRIORITY(10, Type.STRING),
        REMINDER_1(19, Type.STRING),
        REMINDER_2(21, Type.STRING),
        REMINDER_3(23, Type.STRING),
        REMINDER_SMS(25, Type.BOOLEAN),
        REMINDER_EMAIL(26, Type.BOOLEAN),
        REMIND_CUSTOMER(27, Type.BOOLEAN),
        SERVICE_CASE_TASK_NUMBER(47, Type.STRING);
        /**
         * Index into profileValues, the array split from the service case details reply.
         */
        final int column;
        final Type type;

        ServiceCaseItemColumns(final int column, final Type type)
        {
            this.column = column;
            this.type = type;

        }
    }
    String taskCaseUUID;
    /**
     * Set only by the save branch when a contact name matches; with no match it keeps its earlier
     * value, which is null before any match.
     */
    private String customerUUID;
    /**
     * Appended to by each CONTACT_LIST reply and searched by name on save.
     */
    private final List<ServiceCaseCustomer> contactList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Marks which server reply onActionComplete handles as the case details.
        mTableServerAction = ServerActionHelper.ServerAction.ACTIVITY_SERVICE_CASE_DETAILS;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Cancel returns RESULT_CANCELED to the caller without sending anything.
        if(id == R.id.action_cancel){
            setResult(RESULT_CANCELED);
            finish();
        }else if(id == R.id.action_set_filter){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            // Linear search where the first equal name wins, so contacts sharing a name resolve to
            // the earliest UUID in contactList.
            for (int i = 0; i < contactList.size(); i++) {
                if(contactList.get(i).getCustomer().equals(getStringValue("Customer")))
                {
                    customerUUID = contactList.get(i).getCustomer_uuid();
                    break;
                }
            }
            // Each reminder sends its date and then a flag derived from it, for example an empty
            // Reminder Date 2 gives "0" and any non-empty date gives "1". The admin id comes from
            // default preferences and falls back to "" when unset. The timestamp is the current
            // time in SERVER_DATE_FORMAT. The arguments are positional, so their order must match
            // the order getAction expects.
            mServerActionHelper.getAction(ServerActionHelper.ServerAction.UPDATE_SERVICE_CASE,customerUUID, inputValue, getStringValue("Service Case Task Number"), getStringValue("Subject"), getStringValue("Description"), getStringValue("Mileage"), getStringValue("Service Case Date"), getStringValue("Service Case Start Date"), getStringValue("Service Case End Date"), getStringValue("Due Date"),sharedPref.getString(getString(R.string.saved_current_admin_id), ""),FormatHelper.SERVER_DATE_FORMAT.format(Calendar.getInstance().getTime()), getStringValue("Priority"), getStringValue("Status"),getStringValue("Reminder Date 1"),getStringValue("Reminder Date 1").isEmpty()?"0":"1",getStringValue("Reminder Date 2"),getStringValue("Reminder Date 2").isEmpty()?"0":"1",getStringValue("Reminder Date 3"),getStringValue("Reminder Date 3").isEmpty()?"0":"1",getStringValue("Location"),getStringValue("Transport"));
        }
        // Runs for every menu item, including cancel and save.
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected EditBaseFragment[] getParameters()
    {
        // The labels here are the same strings that onOptionsItemSelected passes to
        // getStringValue, so a renamed label must change in both places. The largest index read is
        // CUSTOMER at 49, so the details reply must split into at least 50 values or this array
        // access throws.
        return new EditBaseFragment[] {
                createStringFragment("Subject", profileValues[ServiceCaseItemColumns.SUBJECT.column], InputType.TYPE_CLASS_TEXT),
                createDateFragment("Service Case Date",profileValues[ServiceCaseItemColumns.SERVICE_CASE_DATE.column],""),
                createDateFragment("Service Case Start Date",profileValues[ServiceCaseItemColumns.SERVICE_CASE_START_DATE.column],"weird"),
                createDateFragment("Service Case End Date",profileValues[ServiceCaseItemColumns.SERVICE_CASE_END_DATE.column],"weird"),
                createDateFragment("Due Date",profileValues[ServiceCaseItemColumns.DUE_DATE.column],""),
                createSpinnerFragmentFrom("Customer", profileValues[ServiceCaseItemColumns.CUSTOMER.column], customerName),
                createStringFragment("Mileage",profileValues[ServiceCaseItemColumns.MILEAGE.column],InputType.TYPE_CLASS_TEXT),
                createStringFragment("Description",profileValues[ServiceCaseItemColumns.DESCRIPTION.column],InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE),
                createStringFragment("Location",profileValues[ServiceCaseItemColumns.LOCATION.column],InputType.TYPE_CLASS_TEXT),
                createStringFragment("Transport",profileValues[ServiceCaseItemColumns.TRANSPORT.column], InputType.TYPE_CLASS_TEXT),
                createSpinnerFragment("Status", profileValues[ServiceCaseItemColumns.STATUS.column], R.array.spinner_edit_task_status),
                createSpinnerFragment("Priority", profileValues[ServiceCaseItemColumns.PRIORITY.column], R.array.spinner_edit_task_priority),
                createDateFragment("Reminder Date 1", profileValues[ServiceCaseItemColumns.REMINDER_1.column],"weird"),
                createDateFragment("Reminder Date 2", profileValues[ServiceCaseItemColumns.REMINDER_2.column],"weird"),
                createDateFragment("Reminder Date 3", profileValues[ServiceCaseItemColumns.REMINDER_3.column],"weird"),
        };
    }

    @Override
    public void onActionComplete(ServerActionHelper.ServerAction serverAction, String result, boolean success) {
        System.out.println("RETURN HERE SERVICE CASE EDIT WRONG!!!");
        // Details reply; other actions fall through to the switch below.
        if(serverAction == mTableServerAction) {
            System.out.println("ServerAction Return Service Case Result:: " + result);
            if (!TextUtils.isEmpty(result)) {
                // A non-empty reply replaces profileValues on every call, and an empty one shows
                // an error toast and finishes.
                profileValues = FormatHelper.splitTrimInputString(result);

                // count makes the fragments get built and added only once; later details replies
                // only refresh profileValues.
                if (count == 0) {
                    parameterList = new ArrayList<>();
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    EditBaseFragment[] parameters = getParameters();
                    for (EditBaseFragment parameter : parameters) {
                        transaction.add(R.id.edit_table, parameter, null);
                        // Each fragment is registered under the key stored in its own arguments,
                        // which lets its value be looked up by label later.
                        parameterList.add(new Entry(parameter.getArguments().getString("com.privirex.bizcloud.EditBaseFragment.KEY_PARAMETER"), parameter));
                    }
                    transaction.commit();
                    count++;
                }
            } else {
                Toast.makeText(ServiceCaseEditActivity.this, "Error Occurred", Toast.LENGTH_SHORT).show();
                finish();
            }
        }else{
            switch (serverAction){
                case CONTACT_LIST:
                    // Each record is split again, taking the UUID from field 5 and the display
                    // name from field 3, so every record needs at least six fields.
                    String[] array = FormatHelper.splitLevel2InputString(result);
                    // customerName is replaced on each reply, while contactList keeps growing.
                    customerName = new String[array.length];
                    for (int i = 0; i < array.length; i++) {
                        String[] array2 = FormatHelper.splitInputString(array[i]);
                        ServiceCaseCustomer customer = new ServiceCaseCustomer(array2[5],array2[3]);
                        contactList.add(customer);
                        customerName[i] = array2[3];
                    }
                    break;
                case UPDATE_SERVICE_CASE:
                    System.out.println("ServerAction Return Update Service Case Result:: " + result);
                    // The update counts as successful when the reply contains the text UPDATE
                    // anywhere.
                    if(result.contains("UPDATE"))
                    {
                        Toast.makeText(ServiceCaseEditActivity.this,"Service Case is updated", Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(ServiceCaseEditActivity.this,"Error: "+result,Toast.LENGTH_SHORT).show();
                    }
                    // The screen closes and the list opens whether the update succeeded or not.
                    finish();
                    Intent intent = new Intent(ServiceCaseEditActivity.this, ServiceCaseListActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    }
    /**
     * Holds one contact's UUID with its display name, so the name picked in the spinner can be
     * turned back into the UUID sent on save.
     */
    private static class ServiceCaseCustomer
    {
        private final String customer_uuid;
        private final String customer;
        ServiceCaseCustomer(String customer_uuid, String name)
        {
            this.customer_uuid = customer_uuid;
            this.customer = name;
        }

        public String getCustomer_uuid() {
            return customer_uuid;
        }

        public String getCustomer() {
            return customer;
        }
    }
}
