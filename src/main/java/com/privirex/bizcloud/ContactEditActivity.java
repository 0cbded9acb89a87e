/*
 * Edits one contact record. The server returns the contact as a delimited string, which is split
 * into profileValues and indexed by the ContactProfileColumns ordinals, and the first such reply
 * builds the form inside R.id.edit_table with one edit fragment per field. The save action reads
 * each field back by the same label strings used in getParameters. It sends them, together with
 * inputValue, the stored admin id and glaccUUID, in one UPDATE_CONTACT request. That reply shows a
 * toast, closes this screen and opens the contact list, so a label changed in one place and not
 * the other breaks the link between form and request.
 */
package com.privirex.bizcloud;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.privirex.bizcloud.contacts.ContactListActivity;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.ArrayList;

public class ContactEditActivity extends EditActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate. onActionComplete compares each reply's action with this value
        // to recognise the contact-details reply.
        mTableServerAction = ServerActionHelper.ServerAction.GET_CONTACT_DETAILS;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Cancel reports RESULT_CANCELED to the caller and closes without sending anything to the
        // server.
        if (id == R.id.action_cancel) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else if (id == R.id.action_set_filter) {
            // The admin id is read from the default shared preferences under the
            // saved_current_admin_id key and is sent as an empty string if it was never stored.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            // The argument order is the request's field order, not the form order or the column
            // order. inputValue comes first, the admin id follows Remark, and glaccUUID, which no
            // form field shows, follows Country. Moving one argument shifts every later value by
            // one position in the request.
            mServerActionHelper.getAction(ServerActionHelper.ServerAction.UPDATE_CONTACT,
                    inputValue,
                    getStringValue("Name"), //ContactProfileColumns.NAME.ordinal()
                    getStringValue("NRIC/Passport/Reg. No."), //ContactProfileColumns.IC_NUMBER.ordinal()
                    getStringValue("Address"), //ContactProfileColumns.ADDRESS.ordinal()
                    getStringValue("City"), //ContactProfileColumns.CITY.ordinal()
                    getStringValue("Postcode"), //ContactProfileColumns.POSTCODE.ordinal()
                    getStringValue("State"), //ContactProfileColumns.STATE.ordinal()
                    getStringValue("E-mail Address"), //ContactProfileColumns.EMAIL.ordinal()
                    getStringValue("Office No"),    //ContactProfileColumns.OFFICE_NO.ordinal()
                    getStringValue("Office No 2"), //ContactProfileColumns.OFFICE_NO_2.ordinal()
                    getStringValue("Office No 3"), //ContactProfileColumns.OFFICE_NO_3.ordinal()
                    getStringValue("Fax Number"), //ContactProfileColumns.FAX_NUMBER.ordinal()
                    getStringValue("Remark"), //ContactProfileColumns.REMARK.ordinal()
                    sharedPref.getString(getString(R.string.saved_current_admin_id), ""),
                    getStringValue("Member No"), //ContactProfileColumns.MEMBER_NO.ordinal()

                    getStringValue("Member Status"), //ContactProfileColumns.MEMBER_STATUS.ordinal()
                    getStringValue("Member Date Elected"), //ContactProfileColumns.MEMBER_DATE_ELECTED.ordinal()
                    getStringValue("Credit Balance"), //ContactProfileColumns.CREDIT_BALANCE.ordinal()
                    getStringValue("Job Position"), //ContactProfileColumns.JOB_POSITION.ordinal()

                    getStringValue("Job Company"), //ContactProfileColumns.JOB_COMPANY.ordinal()
                    getStringValue("Job Field"), //ContactProfileColumns.JOB_FIELD.ordinal()
                    getStringValue("Gender"), //ContactProfileColumns.SEX.ordinal()
                    getStringValue("Country"), //ContactProfileColumns.COUNTRY.ordinal()
                    glaccUUID, //ContactProfileColumns.GLACC_UUID.ordinal()
                    getStringValue("GST Verified On"), //ContactProfileColumns.GST_VERIFIED_ON.ordinal()
                    getStringValue("GST No"), //ContactProfileColumns.GST_NO.ordinal()

                    getStringValue("D.O.B."), //ContactProfileColumns.DATE_OF_BIRTH.ordinal()
                    getStringValue("Bank Name 1"), //ContactProfileColumns.BANK_NAME_1.ordinal()
                    getStringValue("Bank Account Number 1"), //ContactProfileColumns.BANK_ACC_NUMBER_1.ordinal()
                    getStringValue("Bank Account Branch 1"), //ContactProfileColumns.BANK_ACC_BRANCH_1.ordinal()
                    getStringValue("Bank Account Holder 1"), //ContactProfileColumns.BANK_ACC_HOLDER_1.ordinal()
                    getStringValue("Bank Name 2"), //ContactProfileColumns.BANK_NAME_2.ordinal()

                    getStringValue("Bank Account Number 2"), //ContactProfileColumns.BANK_ACC_NUMBER_2.ordinal()
                    getStringValue("Bank Account Branch 2"), //ContactProfileColumns.BANK_ACC_BRANCH_2.ordinal()
                    getStringValue("Bank Account Holder 2"), //ContactProfileColumns.BANK_ACC_HOLDER_2.ordinal()

                    // collection
                    getStringValue("Salutation"), //ContactProfileColumns.SALUTATION.ordinal()
                    getStringValue("Outstanding Amount"), //ContactProfileColumns.OUTSTANDING_AMOUNT.ordinal()
                    getStringValue("Promise Pay Date"), //ContactProfileColumns.PROMISE_PAY_DATE.ordinal()
                    getStringValue("Next Call Date"), //ContactProfileColumns.NEXT_CALL_DATE.ordinal()

                    getStringValue("Race"), //ContactProfileColumns.RACE.ordinal()
                    getStringValue("Nationality")); //ContactProfileColumns.NATIONALITY.ordinal()

        }
        // Runs for whichever item was chosen, cancel included, so the same slide animation plays
        // however the screen is left.
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the form in display order, seeding each fragment from profileValues at its column's
     * ordinal, so profileValues must already hold a parsed reply when this runs. The input types
     * choose the keyboard: phone fields get the phone pad, Postcode gets digits, and Address and
     * Remark allow multiple lines. The first string of each call is the label that the save path
     * later passes to getStringValue.
     */
    @Override
    protected EditBaseFragment[] getParameters() {
        //Fragment values in profileValues array
        return new EditBaseFragment[]{
                createStringFragment("Salutation", profileValues[ContactProfileColumns.SALUTATION.ordinal()], InputType.TYPE_CLASS_TEXT),
                createStringFragment("Name", profileValues[ContactProfileColumns.NAME.ordinal()], InputType.TYPE_CLASS_TEXT),
                createStringFragment("NRIC/Passport/Reg. No.", profileValues[ContactProfileColumns.IC_NUMBER.ordinal()], InputType.TYPE_CLASS_TEXT),
                createDateFragment("D.O.B.", profileValues[ContactProfileColumns.DATE_OF_BIRTH.ordinal()], ""),
                createSpinnerFragment("Gender", profileValues[ContactProfileColumns.SEX.ordinal()], R.array.spinner_edit_gender),
                createSpinnerFragment("Race", profileValues[ContactProfileColumns.RACE.ordinal()], R.array.spinner_edit_customer_race),
                createStringFragment("Nationality", profileValues[ContactProfileColumns.NATIONALITY.ordinal()], InputType.TYPE_CLASS_TEXT),
                createStringFragment("Address", profileValues[ContactProfileColumns.ADDRESS.ordinal()], InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE),
                createStringFragment("City", profileValues[ContactProfileColumns.CITY.ordinal()], InputType.TYPE_CLASS_TEXT),
                createStringFragment("Postcode", profileValues[ContactProfileColumns.POSTCODE.ordinal()], InputType.TYPE_CLASS_NUMBER),
                createStringFragment("State", profileValues[ContactProfileColumns.STATE.ordinal()], InputType.TYPE_CLASS_TEXT),
                createStringFragment("Country", profileValues[ContactProfileColumns.COUNTRY.ordinal()], InputType.TYPE_CLASS_TEXT),
                createStringFragment("E-mail Address", profileValues[ContactProfileColumns.EMAIL.ordinal()], InputType.TYPE_CLASS_TEXT),
                createStringFragment("Office No", profileValues[ContactProfileColumns.OFFICE_NO.ordinal()], InputType.TYPE_CLASS_PHONE),
                createStringFragment("Office No 2", profileValues[ContactProfileColumns.OFFICE_NO_2.ordinal()], InputType.TYPE_CLASS_PHONE),
                createStringFragment("Office No 3", profileValues[ContactProfileColumns.OFFICE_NO_3.ordinal()], InputType.TYPE_CLASS_PHONE),
                createStringFragment("Fax Number", profileValues[ContactProfileColumns.FAX_NUMBER.ordinal()], InputType.TYPE_CLASS_PHONE),
                createStringFragment("Remark", profileValues[ContactProfileColumns.REMARK.ordinal()], InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE),

                //Member information
                createStringFragment("Member No", profileValues[ContactProfileColumns.MEMBER_NO.ordinal()], InputType.TYPE_CLASS_TEXT),
                createStringFragment("Member Status", profileValues[ContactProfileColumns.MEMBER_STATUS.ordinal()], InputType.TYPE_CLASS_TEXT),
                createDateFragment("Member Date Elected", profileValues[ContactProfileColumns.MEMBER_DATE_ELECTED.ordinal()], ""),
                createStringFragment("Credit Balance", profileValues[ContactProfileColumns.CREDIT_BALANCE.ordinal()], InputType.TYPE_NUMBER_FLAG_DECIMAL),
                createStringFragment("Job Position", profileValues[ContactProfileColumns.JOB_POSITION.ordinal()], InputType.TYPE_CLASS_TEXT),
                createStringFragment("Job Company", profileValues[ContactProfileColumns.JOB_COMPANY.ordinal()], InputType.TYPE_CLASS_TEXT),
                createStringFragment("Job Field", profileValues[ContactProfileColumns.JOB_FIELD.ordinal()], InputType.TYPE_CLASS_TEXT),

                //GST no & GST verified info
                createDateFragment("GST Verified On", profileValues[ContactProfileColumns.GST_VERIFIED_ON.ordinal()], ""),
                createStringFragment("GST No", profileValues[ContactProfileColumns.GST_NO.ordinal()], InputType.TYPE_CLASS_TEXT),

                // bank info 1
                createStringFragment("Bank Name 1", profileValues[ContactProfileColumns.BANK_NAME_1.ordinal()], InputType.TYPE_CLASS_TEXT),
                createStringFragment("Bank Account Number 1", profileValues[ContactProfileColumns.BANK_ACC_NUMBER_1.ordinal()], InputType.TYPE_CLASS_TEXT),
                createStringFragment("Bank Account Branch 1", profileValues[ContactProfileColumns.BANK_ACC_BRANCH_1.ordinal()], InputType.TYPE_CLASS_TEXT),
                createStringFragment("Bank Account Holder 1", profileValues[ContactProfileColumns.BANK_ACC_HOLDER_1.ordinal()], InputType.TYPE_CLASS_TEXT),

                // bank info 2
                createStringFragment("Bank Name 2", profileValues[ContactProfileColumns.BANK_NAME_2.ordinal()], InputType.TYPE_CLASS_TEXT),
                createStringFragment("Bank Account Number 2", profileValues[ContactProfileColumns.BANK_ACC_NUMBER_2.ordinal()], InputType.TYPE_CLASS_TEXT),
                createStringFragment("Bank Account Branch 2", profileValues[ContactProfileColumns.BANK_ACC_BRANCH_2.ordinal()], InputType.TYPE_CLASS_TEXT),
                createStringFragment("Bank Account Holder 2", profileValues[ContactProfileColumns.BANK_ACC_HOLDER_2.ordinal()], InputType.TYPE_CLASS_TEXT),

                // collection section
                createStringFragment("Outstanding Amount", profileValues[ContactProfileColumns.OUTSTANDING_AMOUNT.ordinal()], InputType.TYPE_NUMBER_FLAG_DECIMAL),
                createDateFragment("Promise Pay Date", profileValues[ContactProfileColumns.PROMISE_PAY_DATE.ordinal()], ""),
                createDateFragment("Next Call Date", profileValues[ContactProfileColumns.NEXT_CALL_DATE.ordinal()], ""),
        };
    }

    @Override
    public void onActionComplete(ServerActionHelper.ServerAction serverAction, String result, boolean isSuccess) {

        // A details reply loads the form, an UPDATE_CONTACT reply reports the save, and any other
        // action does nothing here.
        if (serverAction == mTableServerAction) {

            System.out.println("ServerAction Return Contact Result:: " + result);

            // An empty details reply shows a short error toast and closes the screen, so an empty
            // form is never shown.
            if (!TextUtils.isEmpty(result)) {
                // This needs at least 2 fields, and building the form needs 56.
                profileValues = FormatHelper.splitTrimInputString(result);
                // glaccUUID is kept outside the form because no field edits it, and the save sends
                // it back unchanged.
                glaccUUID = profileValues[ContactProfileColumns.GLACC_UUID.ordinal()];
                System.out.println("ServerAction Return Result glaccuuid:: " + glaccUUID);

                //Initiate the process only when these values are finally obtained from the network
                if (count == 0) {

                    // count makes the form build happen once. A repeated details reply still
                    // refreshes profileValues and glaccUUID but adds no second set of fragments.
                    // parameterList is rebuilt here to match the fragments being added.
                    parameterList = new ArrayList<>();
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

                    for (EditBaseFragment fragment : getParameters()) {
                        fragmentTransaction.add(R.id.edit_table, fragment, null);

                        // Only fragments that carry arguments are recorded, each paired with the
                        // label stored under its KEY_PARAMETER argument.
                        if (fragment.getArguments() != null)
                            parameterList.add(new Entry(fragment.getArguments().getString(
                                    "com.privirex.bizcloud.EditBaseFragment.KEY_PARAMETER"), fragment));

                    }
                    // The fragments are added to the layout when the transaction is committed, and
                    // count is raised only after that commit.
                    fragmentTransaction.commit();
                    count++;
                }
            } else {
                Toast.makeText(this, "Error Occurred", Toast.LENGTH_SHORT).show();
                finish();
            }

        } else if (serverAction == ServerActionHelper.ServerAction.UPDATE_CONTACT) {

            System.out.println("ServerAction Return Update Contact Result:: " + result);

            // An empty reply to a completed request means success. Any text is shown as the
            // error message.
            if (isSuccess && TextUtils.isEmpty(result)) {
                Toast.makeText(this, "Contact is updated", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Error: " + result, Toast.LENGTH_LONG).show();
            }
            // The screen closes on success and on failure alike, and a new contact list screen is
            // started, so the user lands on the list either way.
            finish();

            Intent intent = new Intent(this, ContactListActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Field positions in the contact-details reply. Each ordinal is an index into profileValues,
     * so the order must match the reply's field order exactly, and inserting, removing or moving a
     * constant shifts every later index. For example, GLACC_UUID is index 1 and NATIONALITY, the
     * last of the 56 constants, is index 55.
     */
    private enum ContactProfileColumns {
        DATE_CREATION,
        GLACC_UUID,
        DATE_UPDATE,
        NAME,
        DATE_OF_BIRTH,
        CUST_UUID,
        STATUS,
        BRANCH_NAME,
        CUST_ID,
        CREDIT_LIMIT,
        USER_NAME,
        POSTCODE,
        STATE,
        COUNTRY,
        MY_CALL_SOURCE,
        CATEGORY_DESC,
        STATUS_NAME,
        EMAIL,
        OFFICE_NO,
        FAX_NUMBER,
        USER_CODE,
        CITY,
        STATE2,
        POSTCODE2,
        COUNTRY2,
        IC_NUMBER,
        ADDRESS,
        OFFICE_NO_2,
        OFFICE_NO_3,
        REMARK,
        INSERT_BY,
        MEMBER_NO,
        CATEGORY_UUID,

        MEMBER_STATUS,
        MEMBER_DATE_ELECTED,
        CREDIT_BALANCE,
        JOB_POSITION,
        JOB_COMPANY,
        JOB_FIELD,

        SEX,

        GST_VERIFIED_ON,
        GST_NO,

        /**
         * Indexes 42 to 49 hold two bank accounts of four fields each, in the order name, number,
         * branch, holder.
         */
        BANK_NAME_1, // bank info 1
        BANK_ACC_NUMBER_1,
        BANK_ACC_BRANCH_1,
        BANK_ACC_HOLDER_1,
        BANK_NAME_2, // bank info 2
        BANK_ACC_NUMBER_2,
        BANK_ACC_BRANCH_2,
        BANK_ACC_HOLDER_2,

        /**
         * SALUTATION is index 50. The collection fields follow it at 51 to 53.
         */
        SALUTATION, // collection section
        OUTSTANDING_AMOUNT,
        PROMISE_PAY_DATE,
        NEXT_CALL_DATE,
        /**
         * RACE and NATIONALITY are indexes 54 and 55. The form places them near the top, while the
         * update request sends them last.
         */
        RACE,
        NATIONALITY
    }

}
