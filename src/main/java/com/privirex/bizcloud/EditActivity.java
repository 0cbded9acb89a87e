/*
 * Base for edit screens that build a form from one server record. onResume requests
 * mTableServerAction, with or without an input key from the intent. A reply that contains
 * FormatHelper.DELIMITER_01_STRING is split into profileValues, and only after that is the
 * subclass's getParameters called. On the first such reply, its fragments are added to edit_table
 * and registered in parameterList. getStringValue later reads each field's current value back by
 * parameter name, and the count field makes sure fragments are added only once.
 */
package com.privirex.bizcloud;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.privirex.bizcloud.helper.BaseActivity;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class EditActivity extends BaseActivity {

    /**
     * Null until the first accepted table reply arrives, so getStringValue must not be called
     * before then.
     */
    public List<Entry> parameterList;
    /**
     * Fields of the latest accepted table reply; set before getParameters runs, so subclasses can
     * read it when building their fragments.
     */
    public String[] profileValues;
    /**
     * Zero means the form fragments have not been added yet; any other value stops them from being
     * added again.
     */
    public int count;
    /**
     * Starts empty and is replaced by one name per contact when a CONTACT_LIST reply arrives.
     */
    public String[] customerName = new String[0];

    public String inputValue;
    /**
     * Set only from a GET_CONTACT_DETAILS reply with at least two fields.
     */
    public String glaccUUID;
    /**
     * Pairs a parameter name with the fragment that edits it, so getStringValue can find a field
     * by name.
     */
    public static class Entry {
        private final String parameter;
        private final EditBaseFragment fragment;

        Entry(String parameter, EditBaseFragment fragment) {
            this.parameter = parameter;
            this.fragment = fragment;
        }

        String getParameter() {
            return parameter;
        }

        EditBaseFragment getFragment() {
            return fragment;
        }
    }

    /**
     * Called only inside onActionComplete, after profileValues is set. A returned fragment with
     * arguments is registered under its KEY_PARAMETER value; one without arguments is still added
     * to the layout but cannot be looked up.
     */
    protected abstract EditBaseFragment[] getParameters();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        count=0;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.filter, menu);

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs on every return to the screen, so the table is requested again each time;
        // count keeps later replies from adding a second set of fields.
        inputValue = getIntent().getStringExtra("com.privirex.bizcloud.BaseActivity.INPUT_KEY");
        if (!TextUtils.isEmpty(inputValue)) {
            System.out.println("serverAction name 1: "+mTableServerAction.name()+" inputValue:: "+inputValue);
            mServerActionHelper.getAction(mTableServerAction, inputValue);
        } else {
            mServerActionHelper.getAction(mTableServerAction);
        }
    }

    /**
     * Sets the arguments and keeps the fragment instance across activity recreation. Because the
     * method is generic, callers get back the same concrete subtype they passed in.
     */
    private <T extends EditBaseFragment> T createBaseFragment(T fragment, Bundle bundle) {
        fragment.setArguments(bundle);
        fragment.setRetainInstance(true);
        return fragment;
    }

    public EditStringFragment createStringFragment(String parameter, String value, int inputType) {
        EditStringFragment fragment = new EditStringFragment();
        Bundle bundle = new Bundle();
        bundle.putString(EditBaseFragment.KEY_PARAMETER, parameter);
        bundle.putString(EditBaseFragment.KEY_VALUE, value);
        bundle.putInt("com.privirex.bizcloud.EditStringFragment.KEY_INPUT_TYPE", inputType);
        return createBaseFragment(fragment, bundle);
    }

    /**
     * Each UUIDs entry becomes its own top-level string in the bundle, under its own key. This is
     * how EditCheckBoxFragment finds values by entry name and by entry name plus "UUID". UUIDs
     * must be non-null; an empty map adds nothing.
     */
    public EditCheckBoxFragment createCheckBoxFragment(String parameter, String value, String[] entries,Map<String,String> UUIDs) {
        EditCheckBoxFragment fragment = new EditCheckBoxFragment();
        Bundle bundle = new Bundle();
        bundle.putString(EditBaseFragment.KEY_PARAMETER, parameter);
        bundle.putString(EditBaseFragment.KEY_VALUE, value);
        bundle.putStringArray(EditCheckBoxFragment.KEY_CHECK_BOX_ENTRIES, entries);
        for(String s:UUIDs.keySet()) {
            bundle.putString(s, UUIDs.get(s));
        }
        return createBaseFragment(fragment, bundle);
    }

    public EditSpinnerStaticFragment createSpinnerFragment(String parameter, String value, int entriesArrayResId) {
        EditSpinnerStaticFragment fragment = new EditSpinnerStaticFragment();
        Bundle bundle = new Bundle();
        bundle.putString(EditBaseFragment.KEY_PARAMETER, parameter);
        bundle.putString(EditBaseFragment.KEY_VALUE, value);
        // The entries come from a string-array resource here, while createSpinnerFragmentFrom
        // takes them directly.
        bundle.putStringArray("com.privirex.bizcloud.EditSpinnerFragment.KEY_SPINNER_ENTRIES", getResources().getStringArray(entriesArrayResId));
        return createBaseFragment(fragment, bundle);
    }

    public EditSpinnerStaticFragment createSpinnerFragmentFrom(String parameter, String value, String[] entries) {
        EditSpinnerStaticFragment fragment = new EditSpinnerStaticFragment();
        Bundle bundle = new Bundle();
        bundle.putString(EditBaseFragment.KEY_PARAMETER, parameter);
        bundle.putString(EditBaseFragment.KEY_VALUE, value);
        bundle.putStringArray("com.privirex.bizcloud.EditSpinnerFragment.KEY_SPINNER_ENTRIES", entries);
        return createBaseFragment(fragment, bundle);
    }

    public EditDateFragment createDateFragment(String parameter, String value,String datevalue) {
        EditDateFragment fragment = new EditDateFragment();
        Bundle bundle = new Bundle();
        bundle.putString(EditBaseFragment.KEY_PARAMETER, parameter);
        bundle.putString(EditBaseFragment.KEY_VALUE, value);
        // The date value is stored next to the plain value, under its own key.
        bundle.putString(EditBaseFragment.DATE_VALUE, datevalue);
        return createBaseFragment(fragment, bundle);
    }

    /**
     * Scans parameterList in order and returns the current value of the first fragment with a
     * matching name. An unknown name gives "". parameter must be non-null, and the value returned
     * can be null if the fragment was given arguments without KEY_VALUE.
     */
    public String getStringValue(String parameter) {
        String result = "";
        for (int i = 0; i < parameterList.size(); i++) {
            if (parameter.equals(parameterList.get(i).getParameter())) {
                EditBaseFragment fragment = parameterList.get(i).getFragment();
                return fragment.getValue();
            }
        }
        return result;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Marks the fragments as added, so a table reply that arrives after a configuration change
        // does not add a second set to edit_table.
        count =1;
    }

    @Override
    public void onActionComplete(ServerActionHelper.ServerAction serverAction, String result, boolean isSuccess) {
        System.out.println("RETURN HERE EDIT CORRECT!!!");
        System.out.println("ServerAction:: "+serverAction.name()+"     this server: "+mTableServerAction.name());
        // Only replies to this screen's own table action build the form; CONTACT_LIST is handled
        // below, and all other actions are ignored here.
        if (serverAction == mTableServerAction) {
            System.out.println("ServerAction EditActivity "+mTableServerAction.name() + " Return Result:: " + result );
            // A reply is accepted only if it succeeded, is non-empty and contains the field
            // delimiter; anything else counts as an error.
            if (isSuccess && !TextUtils.isEmpty(result) && result.contains(FormatHelper.DELIMITER_01_STRING)) {
                profileValues = FormatHelper.splitTrimInputString(result);
                if(serverAction==ServerActionHelper.ServerAction.GET_CONTACT_DETAILS){
                    // For contact details the second field becomes glaccUUID, when the reply
                    // has at least two fields.
                    if (profileValues.length > 1) glaccUUID=profileValues[1];
                    System.out.println("ServerAction Return Result glaccuuid:: "+glaccUUID );
                }

                // The first accepted reply builds the form. Later replies still refresh
                // profileValues and glaccUUID but add no fragments.
                if (count == 0) {
                    parameterList = new ArrayList<>();
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    for (EditBaseFragment fragment : getParameters()) {
                        ft.add(R.id.edit_table, fragment, null);
                        if (fragment.getArguments() != null) {
                            parameterList.add(new Entry(fragment.getArguments().getString(EditBaseFragment.KEY_PARAMETER), fragment));
                        }

                    }
                    // The commit is asynchronous, so the fragments' views are created after this
                    // method returns. The fragments themselves are already in parameterList.
                    ft.commit();
                    count++;
                }

            } else {

                // An empty or non-record (error text) table reply closes the screen.
                Toast.makeText(this, "Error Occurred", Toast.LENGTH_SHORT).show();
                // Closing the screen also drops any fields that were already built.
                this.finish();
            }




        }
        else if(serverAction==ServerActionHelper.ServerAction.CONTACT_LIST){
            // Each contact's fourth field is taken as its name; contacts with fewer fields get an
            // empty name. customerName stays an empty array until this reply arrives.
            String[] contactList = FormatHelper.splitLevel2InputString(result);
            // Each CONTACT_LIST reply replaces the array rather than adding to it, and its length
            // equals the number of contacts in the reply.
            customerName=new String[contactList.length];
            String[] oneContact;
            for(int i=0; i<contactList.length; i++){
                oneContact = FormatHelper.splitInputString(contactList[i]);
                customerName[i] = oneContact.length > 3 ? oneContact[3] : "";
            }
        }
    }
}
