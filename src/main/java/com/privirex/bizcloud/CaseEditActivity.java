/*
 * Loads the list of case types, shows a form for one case, and sends the edited case back to the
 * server. onCreate requests the case types, and onActionComplete stores them as two parallel
 * structures: names for the Case Type spinner and name/UUID pairs for lookup. getParameters builds
 * each form field from profileValues, using the indexes held in CaseItemColumns. When the
 * set-filter menu item is chosen, the chosen customer and case type names are turned back into
 * UUIDs and an UPDATE_CASE request is sent. Its reply shows a toast, closes this screen and opens
 * the case list.
 */
package com.privirex.bizcloud;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import com.privirex.bizcloud.activity.CaseListActivity;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CaseEditActivity extends EditActivity {
    /**
     * Entry i here and caseTypeName[i] come from the same response entry, and both are replaced on
     * every ACTIVITY_CASE_TYPE reply; until one arrives, getParameters hands the Case Type spinner
     * an empty array.
     */
    private List<CaseType> caseTypeList = new ArrayList<>();
    private String[] caseTypeName = {};

    /**
     * Each constant gives the index in profileValues where that field's current value sits;
     * getParameters reads only column, and every type here is STRING.
     */
    private enum CaseItemColumns {
        //fragmentLabel(columnIndex, type)
        CASE_NUMBER(26, Type.STRING),
        SUBJECT(38, Type.STRING),
        CUSTOMER(18, Type.STRING),
        PRIORITY(30, Type.STRING),
        STATUS(58, Type.STRING),
        DATE(40, Type.STRING),
        START_DATE(44, Type.STRING),
        END_DATE(43, Type.STRING),
        CASE_TYPE(31, Type.STRING),
        DESCRIPTION(39, Type.STRING),
        RESOLUTION(45, Type.STRING),
        REMINDER_DATE_1(13, Type.STRING),
        REMINDER_DATE_2(14, Type.STRING),
        REMINDER_DATE_3(15, Type.STRING),
        ;

        final int column;
        final Type type;

        CaseItemColumns(int column, Type type) {
            this.column = column;
            this.type = type;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The reply arrives in onActionComplete, which fills caseTypeList and caseTypeName.
        mServerActionHelper.getAction(ServerActionHelper.ServerAction.ACTIVITY_CASE_TYPE);
        // Records ACTIVITY_CASE_DETAILS as this screen's table action for the inherited code.
        mTableServerAction = ServerActionHelper.ServerAction.ACTIVITY_CASE_DETAILS;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both UUIDs stay empty strings, and are sent that way, when no list entry matches the
        // chosen name.
        String customerUUID = "";
        String caseTypeUUID = "";

        int id = item.getItemId();

        if (id == R.id.action_cancel) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (id == R.id.action_set_filter) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

            //find the customer UUID based on the selection
            for (int i = 0; i < contactList.size(); i++) {
                if (contactList.get(i).getCustomer().equals(getStringValue("Customer"))) {
                    customerUUID = contactList.get(i).getCustomer_uuid();
                    break;
                }
            }

            //find the case type UUID based on the selection
            for (int i = 0; i < caseTypeList.size(); i++) {
                if (caseTypeList.get(i).getCaseTypeName().equals(getStringValue("Case Type"))) {
                    caseTypeUUID = caseTypeList.get(i).getCaseTypeUUID();
                    break;
                }
            }

            // Arguments are positional. Each reminder flag is "1" when its date is non-empty and
            // "0" otherwise, so an empty Reminder Date 2 sends "0" and then "". The admin id falls
            // back to "" when none is saved, and the current time is formatted with
            // SERVER_DATE_FORMAT.
            mServerActionHelper.getAction(
                    ServerActionHelper.ServerAction.UPDATE_CASE,
                    customerUUID,
                    inputValue,
                    getStringValue("Case No."),
                    getStringValue("Priority"),
                    getStringValue("Case Type"), //case type
                    caseTypeUUID, //case type uuid
                    getStringValue("Subject"),
                    getStringValue("Description"),
                    getStringValue("Case Date"),
                    getStringValue("Completion Date"), //completion date
                    getStringValue("Appointment Date"), //appointment date
                    getStringValue("Resolution"),
                    sharedPref.getString(getString(R.string.saved_current_admin_id), ""),
                    FormatHelper.SERVER_DATE_FORMAT.format(Calendar.getInstance().getTime()),
                    getStringValue("Status"),
                    getStringValue("Reminder Date 1").isEmpty() ? "0" : "1",
                    getStringValue("Reminder Date 1"), //reminder date 1
                    getStringValue("Reminder Date 2").isEmpty() ? "0" : "1",
                    getStringValue("Reminder Date 2"), //reminder date 2
                    !getStringValue("Reminder Date 3").isEmpty() ? "1" : "0",
                    getStringValue("Reminder Date 3") //reminder date 3
            );
        }

        // Runs for every menu item, including ones not handled above, before handing on to the
        // superclass.
        this.overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected EditBaseFragment[] getParameters() {
        // Array order is the on-screen order. The labels must match the strings read back through
        // getStringValue in onOptionsItemSelected.
        return new EditBaseFragment[]{
                createStringFragment("Case No.", profileValues[CaseItemColumns.CASE_NUMBER.column], 0),
                createStringFragment("Subject", profileValues[CaseItemColumns.SUBJECT.column], InputType.TYPE_CLASS_TEXT),
                createSpinnerFragmentFrom("Customer", profileValues[CaseItemColumns.CUSTOMER.column], customerName),
                createDateFragment("Case Date", profileValues[CaseItemColumns.DATE.column], ""),
                createDateFragment("Appointment Date", profileValues[CaseItemColumns.START_DATE.column], "weird"),
                createDateFragment("Completion Date", profileValues[CaseItemColumns.END_DATE.column], "weird"),
                createSpinnerFragmentFrom("Case Type", profileValues[CaseItemColumns.CASE_TYPE.column], caseTypeName),
                createStringFragment("Description", profileValues[CaseItemColumns.DESCRIPTION.column], InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE),
                createStringFragment("Resolution", profileValues[CaseItemColumns.RESOLUTION.column], InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE),
                createSpinnerFragment("Priority", profileValues[CaseItemColumns.PRIORITY.column], R.array.spinner_edit_priority),
                createSpinnerFragment("Status", profileValues[CaseItemColumns.STATUS.column], R.array.spinner_edit_case_status),
                createDateFragment("Reminder Date 1", profileValues[CaseItemColumns.REMINDER_DATE_1.column], "weird"),
                createDateFragment("Reminder Date 2", profileValues[CaseItemColumns.REMINDER_DATE_2.column], "weird"),
                createDateFragment("Reminder Date 3", profileValues[CaseItemColumns.REMINDER_DATE_3.column], "weird")
        };
    }

    @Override
    public void onActionComplete(ServerActionHelper.ServerAction serverAction, String result, boolean loaded) {
        String[] inputArray;
        String[] entryArray;

        System.out.println("RETURN HERE CASE EDIT WRONG!!!");
        switch(serverAction) {
            case ACTIVITY_CASE_TYPE:
                caseTypeList = new ArrayList<>();

                // Each entry splits into fields, with field 2 taken as the UUID and field 3 as the
                // name. An entry with fewer than four fields throws
                // ArrayIndexOutOfBoundsException.
                entryArray = FormatHelper.splitLevel2InputString(result);
                caseTypeName = new String[entryArray.length];

                for (int i = 0; i < entryArray.length; i++) {
                    inputArray = FormatHelper.splitInputString(entryArray[i]);

                    // The constructor takes the UUID first and the name second.
                    CaseType currentCase = new CaseType(inputArray[2], inputArray[3]);

                    caseTypeName[i] = inputArray[3];
                    caseTypeList.add(currentCase);
                }
                break;
            case UPDATE_CASE:
                System.out.println("ServerAction Return Update Case Result:: " + result);
                // An empty result from a completed request means the update succeeded, and any
                // other text is shown as the error. In both cases the screen closes and the case
                // list opens.
                if (loaded && TextUtils.isEmpty(result)) {
                    Toast.makeText(this, "Case is updated", Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(this, "Error: " + result, Toast.LENGTH_SHORT).show();
                }

                finish();
                Intent intent = new Intent(this, CaseListActivity.class);
                this.startActivity(intent);
                break;

        }

        // Runs after the local handling for every action, including UPDATE_CASE after finish() has
        // been called.
        super.onActionComplete(serverAction, result, loaded);
    }

    /**
     * Holds one case type's name together with its UUID, so a spinner choice can be matched back
     * to the UUID the update needs.
     */
    private static class CaseType {
        private final String caseTypeName;
        private final String caseTypeUUID;

        CaseType(String uuid, String caseTypeName) {
            this.caseTypeName = caseTypeName;
            this.caseTypeUUID = uuid;
        }

        String getCaseTypeUUID() {
            return caseTypeUUID;
        }

        String getCaseTypeName() {
            return caseTypeName;
        }
    }

    public enum Type {
        STRING, BOOLEAN, LIST, LIST_DAY, TITLE, SELECT
    }
}
