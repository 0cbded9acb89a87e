/*
 * Builds a case form by returning a list of field descriptors for the base form class. The list
 * holds two text fields, a customer spinner backed by an empty list and an adapter, and a date
 * button whose picker opens on mCalendarCaseDate. The same list is also kept in the inherited
 * formParameters field.
 */
package com.privirex.bizcloud.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.BaseFormActivity;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class NewCaseActivity2 extends BaseFormActivity implements DatePickerDialog.OnDateSetListener {

    private Calendar mCalendarCaseDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The date button reads this calendar only when it is clicked, so it can be set here after
        // super.onCreate; it starts at the current date and time.
        mCalendarCaseDate = Calendar.getInstance();
    }

    @Override
    public List<FormParameter> populateFormParameters() {
        List<FormParameter> formParameters = new ArrayList<>();

        formParameters.add(new FormParameter(getString(R.string.case_no_), "", FormParameterType.EDIT_TEXT));
        formParameters.add(new FormParameter(getString(R.string.subject), FormParameterType.EDIT_TEXT));
        formParameters.add(new FormSpinnerParameter(getString(R.string.customer), "", new ArrayList<String>(),
            new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, android.R.id.text1)));
        formParameters.add(new FormButtonParameter(getString(R.string.case_date), v -> {
            // Calendar.MONTH is zero-based and goes to the picker unchanged, so no adjustment is
            // needed.
            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(NewCaseActivity2.this,
                mCalendarCaseDate.get(Calendar.YEAR), mCalendarCaseDate.get(Calendar.MONTH), mCalendarCaseDate.get(Calendar.DATE));
            datePickerDialog.show(getSupportFragmentManager(), "");
        }));

        this.formParameters = formParameters;

        return formParameters;
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

    }
}
