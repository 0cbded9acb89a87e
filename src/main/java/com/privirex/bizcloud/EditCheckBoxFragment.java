/*
 * Edits a multi-valued field as a list of spinner rows, each with a Del link, and with an Add More
 * link on the last row. onCreate builds employeeList from the entry names and the UUID strings
 * passed in the arguments. onCreateView builds one row for each comma-separated initial value, or
 * one blank row. Every selection change, addition or deletion calls updateFinalList, which
 * rebuilds the value from the rows and passes it to the base class. Deleting a pre-filled row
 * sends UPDATE_SERVICE_RECORD_SERVICE_BY with code "3" through this fragment's own helper.
 */
package com.privirex.bizcloud;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.ArrayList;
import java.util.List;

public class EditCheckBoxFragment extends EditBaseFragment {
    public static final String KEY_CHECK_BOX_ENTRIES = "com.privirex.bizcloud.EditCheckBoxFragment.KEY_CHECK_BOX_ENTRIES";

    private String[] mCheckBoxEntries;
    /**
     * Local copy of the field value. updateFinalList rewrites it as
     * "name~~employeeUUID~~serviceUUID" entries joined by commas.
     */
    private String value;
    /**
     * Each child is a horizontal LinearLayout row whose first child, while present, is that row's
     * Spinner.
     */
    private LinearLayout checkBocContainer;
    /**
     * Created in onCreate from the host activity and used only for the delete request.
     */
    private ServerActionHelper mServerActionHelper;
    /**
     * Lookup table from an entry's display name to its two UUIDs, used both to build the value and
     * to delete a row.
     */
    private final List<Employee> employeeList = new ArrayList<>();
    /** Every row's spinner rebuilds the value when its selection changes. */
    private final AdapterView.OnItemSelectedListener mUpdateOnSelect = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            updateFinalList();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * One choosable entry: its display name plus the employee and service UUIDs found in the
     * arguments.
     */
    private static class Employee {

        private final String service_uuid;
        private final String employee_uuid;
        private final String employee;
        Employee(String service_uuid, String uuid,String employee){
            this.service_uuid = service_uuid;
            this.employee_uuid = uuid;
            this.employee = employee;
        }
        String getService_uuid() {
            return service_uuid;
        }
        String getEmployee_uuid() {
            return employee_uuid;
        }
        String getEmployee() {
            return employee;
        }

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            value = getArguments().getString(EditBaseFragment.KEY_VALUE);
            mCheckBoxEntries = getArguments().getStringArray(EditCheckBoxFragment.KEY_CHECK_BOX_ENTRIES);

        }
        // A missing entries array becomes an empty one, so the loops below run without a null
        // check and produce no choices.
        if (mCheckBoxEntries == null) {
            mCheckBoxEntries = new String[0];
        }

        if(getArguments()!=null) {
            for (String s : mCheckBoxEntries) {
                // Entries containing "Select" get no Employee, so choosing one adds nothing to the
                // value.
                if (!s.contains("Select")){
                    // The employee UUID is stored under the bare entry name and the service UUID
                    // under the name plus "UUID", matching how createCheckBoxFragment copies its
                    // map. Either can be null if that key was not supplied.
                    String employeeUuid = getArguments().getString(s);

                   String serviceUuid = getArguments().getString(s + "UUID");
                    employeeList.add(new Employee(serviceUuid, employeeUuid, s));
                }
            }


        }
        mServerActionHelper = new ServerActionHelper(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_edit_check_box, container, false);
        checkBocContainer = root.findViewById(R.id.checkbox_container);
        String initial=value;
        System.out.println("SERVICE BY initial value original  "+initial);

        // One element per row. A null or empty value gives [""], and "Ann~~1~~s,Bob~~2~~t" gives
        // two elements.
        String splitValue[] = new String[1];
        if (initial != null && !initial.isEmpty()) {
            if(initial.contains(","))
                splitValue = initial.split(",");
            else
                splitValue[0] = initial;
        } else {
            // A blank value builds its single row here. The loop below then runs once for the
            // empty element, but it breaks after adding the first entry, before reaching the
            // row-building branch, so no second row appears.
            splitValue[0] = "";
            ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(),
                    android.R.layout.simple_spinner_item, android.R.id.text1);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            final Spinner mSpinner = new Spinner(getContext());
            mSpinner.setAdapter(adapter);
            mSpinner.setOnItemSelectedListener(mUpdateOnSelect);
            for (String s : mCheckBoxEntries) {
                adapter.add(s);
            }

            final LinearLayout Layout2 = new LinearLayout(getContext());
            checkBocContainer.addView(Layout2);
            Layout2.setOrientation(LinearLayout.HORIZONTAL);

            final TextView mTextView = new TextView(getContext());
            String myString = "Del";

            SpannableString content = new SpannableString(myString);
            content.setSpan(new UnderlineSpan(), 0, myString.length(), 0);

            mTextView.setText(content);

            Layout2.addView(mSpinner);
            Layout2.addView(mTextView);

            final TextView mTextView2 = new TextView(getContext());
            String mystring2 = "  Add More";
            SpannableString content2 = new SpannableString(mystring2);
            content2.setSpan(new UnderlineSpan(), 2, mystring2.length(), 0);
            content2.setSpan(new StyleSpan(Typeface.BOLD), 0, mystring2.length(), 0);

            mTextView2.setText(content2);
            mTextView2.setTextColor(getResources().getColor(android.R.color.black));
            Layout2.addView(mTextView2);

            // Del on this blank row removes the spinner and the link at once, with no confirmation
            // and no server call.
            mTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Layout2.removeView(mSpinner);
                    Layout2.removeView(mTextView);
                }
            });
            mTextView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addMore(Layout2, mTextView2);

                }
            });

        }

        // Rows are built for every element. "A,B,C" gives rows for A, B and C, and k ==
        // length - 1 puts Add More on the C row.
        for (int k = 0; k < splitValue.length; k++) {

            Spinner spinner = new Spinner(getActivity());
            ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(),
                    android.R.layout.simple_spinner_item, android.R.id.text1);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(mUpdateOnSelect);

            // Every entry is added before the row is attached, which happens only on the last
            // pass, when j equals length - 1. With no entries at all, no row is built.
            for (int j = 0; j < mCheckBoxEntries.length; j++) {
                adapter.add(mCheckBoxEntries[j]);
                // The empty element from a blank value stops the loop after the first entry, so
                // that spinner is never attached.
                if (splitValue[k].isEmpty())
                    break;
                if (j == mCheckBoxEntries.length - 1) {

                    final LinearLayout Layout2 = new LinearLayout(getContext());
                    checkBocContainer.addView(Layout2);
                    Layout2.setOrientation(LinearLayout.HORIZONTAL);

                    final TextView mTextView = new TextView(getContext());
                    TextView mTextView2 = new TextView(getContext());

                    String myString = "Del";

                    SpannableString content = new SpannableString(myString);
                    content.setSpan(new UnderlineSpan(), 0, myString.length(), 0);

                    mTextView.setText(content);

                    Layout2.addView(spinner);

                    Layout2.addView(mTextView);

                    // Only the last row gets Add More. Earlier rows keep just their spinner and
                    // Del, so they have two children.
                    if (k == splitValue.length - 1) {
                        String mystring2 = "  Add More";
                        SpannableString content2 = new SpannableString(mystring2);
                        content2.setSpan(new UnderlineSpan(), 2, mystring2.length(), 0);
                        content2.setSpan(new StyleSpan(Typeface.BOLD), 0, mystring2.length(), 0);
                        mTextView2.setText(content2);
                        mTextView2.setTextColor(getResources().getColor(android.R.color.black));
                        Layout2.addView(mTextView2);
                    }

                    mTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Deleting a pre-filled row asks for confirmation first, because the
                            // Yes branch also sends a server request.
                            new AlertDialog.Builder(getContext())
                                    .setTitle("Are you sure you want to delete this record?")
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The row's views are removed before the request is
                                            // attempted, so the row stays gone even when the Error
                                            // toast shows.
                                            Layout2.removeView(spinner);
                                            Layout2.removeView(mTextView);
                                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                                            // A row emptied here has zero children, or one if it
                                            // still holds Add More; updateFinalList skips it
                                            // either way, so the value no longer includes this
                                            // entry.
                                            updateFinalList();
                                            String employee_uuid="";
                                            String service_uuid="";
                                            // The record being edited is read from default shared
                                            // preferences under the service_record_key string
                                            // resource; it is "" if the key is not set.
                                            String inputValue=sharedPref.getString(getString(R.string.service_record_key),"");
                                            for(int i=0;i<employeeList.size(); i++) {
                                                // The detached spinner still holds its selection,
                                                // which is matched by display name to find the
                                                // UUIDs. Without a match, both stay "".
                                                if (employeeList.get(i).getEmployee().equals(spinner.getSelectedItem().toString())) {
                                                    employee_uuid=employeeList.get(i).getEmployee_uuid();
                                                    service_uuid= employeeList.get(i).getService_uuid();
                                                    break;
                                                }
                                            }

                                            System.out.println("service by record delete "+employee_uuid+"  "+spinner.getSelectedItem().toString());
                                            // The service UUID for the request is read from
                                            // preferences under the name plus "UUIDservice"; if it
                                            // is empty, no request is sent.
                                            String serviceUUID=sharedPref.getString(spinner.getSelectedItem().toString()+"UUID"+"service","");
                                            if(!TextUtils.isEmpty(serviceUUID)) {
                                                mServerActionHelper.getAction(ServerActionHelper.ServerAction.UPDATE_SERVICE_RECORD_SERVICE_BY, serviceUUID, inputValue, employee_uuid,service_uuid,"3");
                                            }
                                            else
                                            {
                                                Toast.makeText(getContext(),"Error.",Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    })
                                    .setNegativeButton("No", null).show();



                        }
                    });
                    mTextView2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            addMore(Layout2, mTextView2);

                        }
                    });
                    // Selects the first entry whose text appears inside the element. For example,
                    // with entries ["Select","Ann","Bob"], the element "Bob~~2~~t" selects index
                    // 2. If "Ann" comes before "Anna", the element "Anna~~3~~u" selects "Ann".
                    for (int i = 0; i < mCheckBoxEntries.length; i++) {
                        if (splitValue[k].contains(mCheckBoxEntries[i])) {
                            spinner.setSelection(i);
                            break;
                        }
                    }
                }
            }
        }

        // Builds the value from the selections set above, so the base class holds the same
        // encoding before the user changes anything.
        updateFinalList();
        System.out.println("SERVICE BY initial update "+value);
    updateValue(value);
    return root;
}

    /**
     * Appends a new row and moves the Add More link to it. The link is removed from the clicked
     * row and the new row gets its own. Every row updates the value when its selection changes.
     */
    private void addMore(LinearLayout LayoutInput, TextView mTextViewInput) {


        // The clicked row keeps its spinner and Del, so the only Add More link is always on the
        // newest row.
        LayoutInput.removeView(mTextViewInput);

        System.out.println("SERVICE BY final update ON addMore  " + value);
        // Passes the current value on unchanged; the new row adds nothing to the value until its
        // spinner reports a selection.
        updateValue(value);


        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_item, android.R.id.text1);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner mSpinner = new Spinner(getContext());
        mSpinner.setAdapter(adapter);
        mSpinner.setOnItemSelectedListener(mUpdateOnSelect);
        for (String s : mCheckBoxEntries) {
            adapter.add(s);
        }
        final LinearLayout Layout2 = new LinearLayout(getContext());
        checkBocContainer.addView(Layout2);

        Layout2.setOrientation(LinearLayout.HORIZONTAL);
        final TextView mTextView = new TextView(getContext());

        String mystring = "Del";
        SpannableString content = new SpannableString(mystring);
        content.setSpan(new UnderlineSpan(), 0,mystring.length(), 0);
        mTextView.setText(content);

        Layout2.addView(mSpinner);
        Layout2.addView(mTextView);

        final TextView mTextView2 = new TextView(getContext());
        String mystring2 = "  Add More";
        SpannableString content2 = new SpannableString(mystring2);
        content2.setSpan(new UnderlineSpan(), 2, mystring2.length(), 0);
        content2.setSpan(new StyleSpan(Typeface.BOLD), 0, mystring2.length(), 0);
        mTextView2.setText(content2);
        mTextView2.setTextColor(getResources().getColor(android.R.color.black));
        Layout2.addView(mTextView2);

        // Del on an added row removes it locally, with no confirmation or server call, and then
        // rebuilds the value.
        mTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    Layout2.removeView(mSpinner);
                    Layout2.removeView(mTextView);

                updateFinalList();

            }




        });
        mTextView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addMore(Layout2, mTextView2);

            }
        });
    }

    // Rebuilds the value as comma separated "employee~~employeeUUID~~serviceUUID" entries from the selected spinners.
    private void updateFinalList() {

        value = "";
            // Rows are read in display order, so entries in the value follow the order of the rows
            // on screen.
            for (int i = 0; i < checkBocContainer.getChildCount(); i++) {
                final LinearLayout child = (LinearLayout) checkBocContainer.getChildAt(i);
                // A row left with one child, such as a deleted row that still holds its Add More
                // link, is skipped.
                if(child.getChildCount()==1)
                    continue;
                final Spinner spinner1 = (Spinner) child.getChildAt(0);

                for(int k=0;k<employeeList.size();k++){
                    // The selected text is matched by display name against employeeList. A row
                    // showing a "Select" placeholder finds no match and adds nothing. For example,
                    // rows "Ann" and "Select", with Ann mapped to e1 and s1, give "Ann~~e1~~s1".
                    if(spinner1!=null&&spinner1.getSelectedItem()!=null&&employeeList.get(k).getEmployee().equals(spinner1.getSelectedItem().toString())){
                        // Commas go only between entries, so one entry has no comma and no rows
                        // give "".
                        if (value.isEmpty()) {
                            value = employeeList.get(k).getEmployee() + "~~" +employeeList.get(k).getEmployee_uuid() +"~~" +employeeList.get(k).getService_uuid();
                        } else {
                            value = value.concat(",").concat(employeeList.get(k).getEmployee() + "~~" +employeeList.get(k).getEmployee_uuid() +"~~" +employeeList.get(k).getService_uuid());
                        }
                        // Only the first Employee with a matching name is used, even if names
                        // repeat.
                        break;
                    }
                }
            }

        System.out.println("SERVICE BY final update xxx   "+ value);
        // Passes the rebuilt value to the base class, where EditActivity.getStringValue reads it
        // through getValue.
        updateValue(value);


    }

    }
