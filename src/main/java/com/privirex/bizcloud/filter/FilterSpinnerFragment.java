/*
 * Shows one filter row as a spinner filled from a string-array resource and keeps the chosen entry
 * in the inherited value field. onCreateView maps the TableFilter argument to a FilterType naming
 * the array, and filter() loads that array and registers this fragment as the selection listener.
 * onItemSelected then turns a position into the stored value: a 1-based number for months, a
 * single letter for the income-statement format, otherwise the entry text. Time, month and year
 * filters also get a starting value in onCreateView.
 */
package com.privirex.bizcloud.filter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.privirex.bizcloud.R;

public class FilterSpinnerFragment extends FilterBaseFragment implements AdapterView.OnItemSelectedListener {
    public static final String TABLE_FILTER = "com.privirex.bizcloud.FilterSpinner.TABLE_FILTER";
    /**
     * Set only in onCreateView; stays null when the TableFilter is missing or not a listed case,
     * and then no adapter or listener is attached.
     */
    private FilterType mFilterType;
    private Spinner spinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FilterActivity.TableFilter tableFilter = (FilterActivity.TableFilter) requireArguments().getSerializable(TABLE_FILTER);

        View rootView = inflater.inflate(R.layout.activity_filter_spinner, container, false);

        TextView textView = rootView.findViewById(R.id.filter_title);
        textView.setText(requireArguments().getString("com.privirex.bizcloud.filter.FilterBase.ARG_PARAMETER"));

        spinner = rootView.findViewById(R.id.filter_spinner);

        if (tableFilter != null) {
            switch (tableFilter) {
                // Start times begin at the first entry and end times at entry 24; value is read
                // from the spinner at once so it holds a time before any selection event.
                case FROM_TIME:
                    mFilterType = FilterType.TIME;
                    filter(0);
                    value = (String) spinner.getSelectedItem();
                    break;
                case TO_TIME:
                    mFilterType = FilterType.TIME;
                    filter(24);
                    value = (String) spinner.getSelectedItem();
                    break;
                // Position 0 is month 1, the same value onItemSelected gives for that position.
                case MONTH:
                    mFilterType = FilterType.MONTH;
                    filter();
                    value = "1";
                    break;
                case YEAR:
                    mFilterType = FilterType.YEAR;
                    filter();
                    value = "2014";
                    break;
                // No starting value is set for these; value is only filled in by onItemSelected.
                case SALES_SUMMARY_REPORT_TYPE:
                    mFilterType = FilterType.SALES_SUMMARY_REPORT_TIME;
                    filter();
                    break;
                case ITEM_SERIAL_NUMBER_STATUS:
                    mFilterType = FilterType.ITEM_SERIAL_NUMBER_STATUS;
                    filter();
                    break;
                case INCOME_STATEMENT_FORMAT:
                    mFilterType = FilterType.INCOME_STATEMENT_FORMAT;
                    filter();
                    break;
                case INCOME_STATEMENT_MONTH:
                    mFilterType = FilterType.INCOME_STATEMENT_MONTH;
                    filter();
                    break;
            }
        }

        return rootView;
    }

    /**
     * mFilterType must be set first, since its array resource fills the adapter.
     */
    private void filter() {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(requireActivity(), mFilterType.resourceId, R.layout.spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
    }

    /**
     * The position must lie inside the array; TO_TIME's 24 needs at least 25 entries.
     */
    private void filter(int selection) {
        filter();
        spinner.setSelection(selection);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Months store position + 1, so the third entry (position 2) gives "3"; the format stores
        // "y" for the first entry and "m" for any other; the rest store the entry text.
        switch (mFilterType) {
            case MONTH: {
                value = Integer.toString((position + 1));
                break;
            }
            case INCOME_STATEMENT_FORMAT: {
                value = (position == 0) ? "y" : "m";
                break;
            }
            default: {
                value = (String) parent.getItemAtPosition(position);
                break;
            }
        }
    }

    /**
     * Leaves the last value in place.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Each constant carries the array resource for the spinner; getValue returns position + 1 for
     * MONTH and the entry text for every other constant.
     */
    private enum FilterType {
        TIME(R.array.time_values) {
            @Override
            public String getValue(AdapterView<?> parent, int position) {
                return (String) parent.getItemAtPosition(position);
            }
        },
        MONTH(R.array.month_values) {
            @Override
            public String getValue(AdapterView<?> parent, int position) {
                return Integer.toString((position + 1));
            }
        },
        YEAR(R.array.year_values) {
            @Override
            public String getValue(AdapterView<?> parent, int position) {
                return (String) parent.getItemAtPosition(position);
            }
        },
        SALES_SUMMARY_REPORT_TIME(R.array.spinner_sales_summary_report_type) {
            @Override
            public String getValue(AdapterView<?> parent, int position) {
                return (String) parent.getItemAtPosition(position);
            }
        },
        ITEM_SERIAL_NUMBER_STATUS(R.array.spinner_item_serial_number_status) {
            @Override
            public String getValue(AdapterView<?> parent, int position) {
                return (String) parent.getItemAtPosition(position);
            }
        },
        INCOME_STATEMENT_FORMAT(R.array.spinner_income_statement_format) {
            @Override
            public String getValue(AdapterView<?> parent, int position) {
                return (String) parent.getItemAtPosition(position);
            }
        },
        INCOME_STATEMENT_MONTH(R.array.spinner_income_statement_month) {
            @Override
            public String getValue(AdapterView<?> parent, int position) {
                return (String) parent.getItemAtPosition(position);
            }
        };

        final int resourceId;

        public abstract String getValue(AdapterView<?> parent, int position);

        FilterType(int resourceId) {
            this.resourceId = resourceId;
        }
    }
}
