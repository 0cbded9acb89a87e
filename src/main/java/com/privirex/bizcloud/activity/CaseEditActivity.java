/*
 * Edits one case and saves it to the server. onCreate asks for the list of case types, and when
 * that reply arrives onActionComplete turns it into a list of type names and a parallel list of
 * CaseType objects. getParameters builds the form fields from the inherited profileValues row,
 * picking each value by a CaseItemColumns index. Choosing the filter menu item maps the chosen
 * customer and case type names back to their UUIDs and sends an UPDATE_CASE request with every
 * form value. That reply shows a toast, closes this screen and opens the case list.
 */
package com.privirex.bizcloud.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.privirex.bizcloud.EditActivity;
import com.privirex.bizcloud.EditBaseFragment;
import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CaseEditActivity extends EditActivity {

    /**
     * Display names of the case types, in the same order as caseTypeList. A new array replaces
     * this field when the type reply is parsed, so a spinner built from the earlier empty array
     * keeps that empty array.
     */
    private String[] caseTypeName = {};
    /**
     * Stays null until the ACTIVITY_CASE_TYPE reply is parsed, which is why the type lookup in
     * onOptionsItemSelected checks for null.
     */
    private List<CaseType> caseTypeList;


    @Override
    public void onCreate(Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // The reply to this request is handled in onActionComplete under ACTIVITY_CASE_TYPE.
        mServerActionHelper.getAction( ServerActionHelper.ServerAction.ACTIVITY_CASE_TYPE );

        mTableServerAction = ServerActionHelper.ServerAction.ACTIVITY_CASE_DETAILS;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        int id = item.getItemId();

        // Cancel returns RESULT_CANCELED to the caller and sends nothing to the server.
        if ( id == R.id.action_cancel ) {
            setResult( RESULT_CANCELED );
            finish();
        } else if ( id == R.id.action_set_filter ) {
            // An empty string is sent when no customer or case type matches the selected name.
            String customerUUID = "";
            String caseTypeUUID = "";

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );

            // Takes the first contact whose customer name equals the selected Customer value, so
            // when names repeat the earliest entry wins.
            for ( int i = 0; i < contactList.size(); i++ ) {
                if ( contactList.get( i ).getCustomer().equals( getStringValue( "Customer" ) ) ) {
                    customerUUID = contactList.get( i ).getCustomer_uuid();
                    break;
                }
            }

            for ( int i = 0; caseTypeList != null && i < caseTypeList.size(); i++ ) {
                if ( caseTypeList.get( i ).getCaseTypeName().equals( getStringValue( "Case Type" ) ) ) {
                    caseTypeUUID = caseTypeList.get( i ).getCaseTypeUUID();
                    break;
                }
            }

            // The arguments are positional, so their order must match the UPDATE_CASE request.
            // Each reminder date comes after a flag that is "0" when the date is empty and "1"
            // otherwise; an empty Reminder Date 2 sends "0" and then "". The admin id comes from
            // the default shared preferences and is empty if unset. The current time is formatted
            // with SERVER_DATE_FORMAT.
            mServerActionHelper.getAction( ServerActionHelper.ServerAction.UPDATE_CASE, customerUUID, inputValue,
                    getStringValue( "Case No." ),
                    getStringValue( "Priority" ), getStringValue( "Case Type" ), caseTypeUUID, getStringValue( "Subject" ),
                    getStringValue( "Description" ), getStringValue( "Case Date" ), getStringValue( "Completion Date" ),
                    getStringValue( "Appointment Date" ), getStringValue( "Resolution" ), pref.getString( getString(
                            R.string.saved_current_admin_id ), "" ), FormatHelper.SERVER_DATE_FORMAT.format(
                            Calendar.getInstance().getTime() ),
                    getStringValue( "Status" ), getStringValue( "Reminder Date 1" ).isEmpty() ? "0" : "1",
                    getStringValue( "Reminder Date 1" ),
                    getStringValue( "Reminder Date 2" ).isEmpty() ? "0" : "1",
                    getStringValue( "Reminder Date 2" ),
                    getStringValue( "Reminder Date 3" ).isEmpty() ? "0" : "1",
                    getStringValue( "Reminder Date 3" )
            );
        }

        // This runs for every menu item, including cancel.
        overridePendingTransition( R.anim.slide_in_top, R.anim.slide_out_bottom );

        return super.onOptionsItemSelected( item );
    }



    /**
     * These labels are the same keys that getStringValue reads in onOptionsItemSelected, so
     * renaming a label needs the same change there.
     */
    @Override
    protected EditBaseFragment[] getParameters() {
        // Each fragment takes a label, its current value and either an input type, a date mode or the spinner options
        return new EditBaseFragment[]{
                createStringFragment( "Case No.", profileValues[ CaseItemColumns.CASE_NUMBER.column ], 0 ),
                createStringFragment( "Subject",  profileValues[ CaseItemColumns.SUBJECT.column ], InputType.TYPE_CLASS_TEXT ),
                createSpinnerFragmentFrom( "Customer", profileValues[ CaseItemColumns.CUSTOMER.column ], customerName ),
                createDateFragment( "Case Date", profileValues[ CaseItemColumns.DATE.column ], "" ),
                createDateFragment( "Appointment Date", profileValues[ CaseItemColumns.START_DATE.column ], "weird" ),
                createDateFragment( "Completion Date", profileValues[ CaseItemColumns.END_DATE.column ], "weird" ),
                createSpinnerFragmentFrom( "Case Type", profileValues[ CaseItemColumns.CASE_TYPE.column ], caseTypeName ),
                createStringFragment( "Description", profileValues[ CaseItemColumns.DESCRIPTION.column ], InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE ),
                createStringFragment( "Resolution", profileValues[ CaseItemColumns.RESOLUTION.column ], InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE ),
                createSpinnerFragment( "Priority", profileValues[ CaseItemColumns.PRIORITY.column ], R.array.spinner_edit_priority ),
                createSpinnerFragment( "Status", profileValues[ CaseItemColumns.STATUS.column ], R.array.spinner_edit_case_status ),
                createDateFragment( "Reminder Date 1", profileValues[ CaseItemColumns.REMINDER_DATE_1.column ], "weird" ),
                createDateFragment( "Reminder Date 2", profileValues[ CaseItemColumns.REMINDER_DATE_2.column ], "weird" ),
                createDateFragment( "Reminder Date 3", profileValues[ CaseItemColumns.REMINDER_DATE_3.column ], "weird" ),



        };

    }

    /**
     * Handles this screen's replies first, then passes every action, including these two, on to
     * the base class.
     */
    @Override
    public void onActionComplete( ServerActionHelper.ServerAction serverAction, String result, boolean status ) {
        System.out.println( "RETURN HERE CASE EDIT WRONG!!!" );
        switch ( serverAction ) {

            case ACTIVITY_CASE_TYPE:
                caseTypeList = new ArrayList<>();

                // The reply is split into rows and each row into fields. Field 2 becomes the type
                // UUID and field 3 its display name.
                String[] caseTypeArray = FormatHelper.splitLevel2InputString( result );

                caseTypeName = new String[ caseTypeArray.length ];

                for ( int i = 0; i < caseTypeArray.length; i++ ) {
                    String[] caseType = FormatHelper.splitInputString( caseTypeArray[ i ] );
                    CaseType mCaseType = new CaseType( caseType[ 2 ], caseType[ 3 ] );
                    caseTypeName[ i ] = caseType[ 3 ];
                    caseTypeList.add( mCaseType );
                }

                break;
            case UPDATE_CASE:
                System.out.println( "ServerAction Return Update Case Result:: " + result );

                // An empty reply to a completed request counts as success, and any text is shown
                // as the error. Either way this screen closes and a new case list is started.
                if ( status && TextUtils.isEmpty( result ) ) {
                    Toast.makeText( this, "Case is updated", Toast.LENGTH_SHORT ).show();
                } else {
                    Toast.makeText( this, "Error: " + result, Toast.LENGTH_SHORT ).show();
                }

                // The list screen is started after finish, so the user goes to a new case list
                // rather than back to the editor.
                finish();

                Intent intent = new Intent( this, CaseListActivity.class );
                startActivity( intent );
                break;
            default:
                break;
        }

        super.onActionComplete(serverAction, result, status);

    }

    /**
     * Pairs a case type's UUID with its display name. The constructor takes the UUID first, which
     * is the reverse of the field order.
     */
    private static class CaseType {
        private final String caseTypeName;

        private final String caseTypeUUID;

        CaseType( String caseTypeUUID, String caseTypeName ) {
            this.caseTypeName = caseTypeName;
            this.caseTypeUUID = caseTypeUUID;
        }

        String getCaseTypeUUID() {
            return caseTypeUUID;
        }

        String getCaseTypeName() {
            return caseTypeName;
        }

    }

    /**
     * In this file only STRING is used, as the type of every CaseItemColumns entry.
     */
    public enum Type {
        STRING,
        BOOLEAN,
        LIST,
        LIST_DAY,
        TITLE,
        SELECT
    }

    /**
     * Maps each form field to its position in profileValues. These positions are separate from the
     * ones CaseListActivity uses for its list rows.
     */
    private enum CaseItemColumns {
        CASE_NUMBER( 26, Type.STRING ),
        SUBJECT( 38, Type.STRING ),
        CUSTOMER( 18, Type.STRING ),
        PRIORITY( 30, Type.STRING ),
        STATUS( 58, Type.STRING ),
        DATE( 40, Type.STRING ),
        START_DATE( 44, Type.STRING ),
        END_DATE( 43, Type.STRING ),
        CASE_TYPE( 31, Type.STRING ),
        DESCRIPTION( 39, Type.STRING ),
        RESOLUTION( 45, Type.STRING ),
        REMINDER_DATE_1( 13, Type.STRING ),
        REMINDER_DATE_2( 14, Type.STRING ),
        REMINDER_DATE_3( 15, Type.STRING );

        final int column;

        final Type type;

        CaseItemColumns( int column, Type type ) {
            this.column = column;
            this.type = type;
        }
    }
}
