/*
 * Shows a screen of filter rows built from a list of filter tags passed in the launching Intent,
 * and returns the chosen values as Intent extras. Each tag is resolved to a TableFilter constant,
 * and that constant's createFragment builds the matching row fragment with its label, starting
 * value and position in the list. Positions tie three things together: filterList, the parallel
 * filterValues list, and the index each fragment reports through onValueChanged, so entry i of one
 * list belongs to entry i of the other. filterValues is saved across recreation and pushed back
 * into the restored fragments on resume. On the set-filter action, each fragment's current value
 * is put into the result under its filter's tag.
 */
package com.privirex.bizcloud.filter;

import static com.privirex.bizcloud.filter.FilterBaseFragment.ARG_INDEX;
import static com.privirex.bizcloud.filter.FilterBaseFragment.ARG_PARAMETER;
import static com.privirex.bizcloud.filter.FilterBaseFragment.ARG_VALUE;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.privirex.bizcloud.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//Filtering activity. Contains fragments which are added dynamically according to the attributes passed to it.
public class FilterActivity extends AppCompatActivity implements FilterBaseFragment.OnValueChangeListener {

    /**
     * Intent extra key for the caller's list of filter tag strings; a tag must match a TableFilter
     * tag for its row to be built.
     */
    public static final String FILTER_LIST = "com.privirex.bizcloud.FilterActivity.FILTER_LIST";
    /**
     * Intent extra key for the caller's starting values, one string per entry of FILTER_LIST and
     * in the same order; a list of any other length is thrown away in onCreate.
     */
    public static final String FILTER_VALUES = "com.privirex.bizcloud.filter.FilterActivity.FILTER_VALUES";
    /**
     * Lookup from tag to constant, filled by the TableFilter constructor as each constant is
     * created when the enum is first used. Where two constants share a tag, the one declared later
     * overwrites the earlier entry.
     */
    private static final Map<String, TableFilter> tagToFilter = new HashMap<>();
    /**
     * Bundle key under which filterValues survives recreation; only the values are saved, while
     * filterList is rebuilt from the Intent each time.
     */
    private static final String SAVED_FILTER_VALUES = "com.privirex.bizcloud.filter.FilterActivity.SAVED_FILTER_VALUES";
    /**
     * Resolved filters in FILTER_LIST order; an unknown tag leaves a null entry so that every
     * later filter keeps its index.
     */
    private List<TableFilter> filterList;
    /**
     * Current value of each filter by position, written by onValueChanged and saved in
     * onSaveInstanceState.
     */
    private ArrayList<String> filterValues;
    /**
     * True only when onCreate ran without saved state, meaning the fragments were added here
     * rather than restored; onResume reapplies saved values only when this is false.
     */
    boolean isNew;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        // The filter list is rebuilt from the Intent on every creation, including after
        // recreation, because it is not part of the saved state.
        filterList = new ArrayList<>();
        List<String> filterStringList = getIntent().getStringArrayListExtra(FILTER_LIST);
        if (filterStringList != null) {
            for (String filterString : filterStringList) {
                // getFilter returns null for an unknown tag, and that null is still added so
                // indices stay aligned with FILTER_LIST and filterValues.
                filterList.add(TableFilter.getFilter(filterString));
            }
        }
        isNew = (savedInstanceState == null);
        // Fragments are created only on first creation; after recreation the FragmentManager
        // restores the ones it already holds, so adding them again would duplicate the rows.
        if (savedInstanceState == null) {
            filterValues = getIntent().getStringArrayListExtra(FILTER_VALUES);
            // A missing or mismatched value list is replaced by empty strings of the right length,
            // e.g. three filters and no values give "", "", "". An empty value lets each row pick
            // its own default, such as day 1 of the month for FROM_DATE.
            if (filterValues == null || filterValues.size() != filterList.size()) {
                String[] valueArray = new String[filterList.size()];
                Arrays.fill(valueArray, "");
                filterValues = new ArrayList<>(Arrays.asList(valueArray));
            }

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            for (int i = 0; i < filterList.size(); ++i) {
                TableFilter tableFilter = filterList.get(i);
                // Null entries and filters without a row (FROM_ENTRY, TO_ENTRY) get no fragment,
                // so createFragment is never asked for them.
                if (tableFilter == null || !tableFilter.hasFragment)
                    continue;
                String value = "";
                if (filterValues != null && filterValues.size() == filterList.size()) {
                    value = filterValues.get(i);
                }
                // The fragment is tagged with the filter's tag so that onOptionsItemSelected and
                // onResume can find it again. It also gets index i, so its later changes land in
                // filterValues at position i.
                fragmentTransaction.add(R.id.filter_table, tableFilter.createFragment(value, i), tableFilter.tag);
            }
            // All rows go in with a single commit, added to the container in filterList order.
            fragmentTransaction.commit();
        } else
            filterValues = savedInstanceState.getStringArrayList(SAVED_FILTER_VALUES);
    }

    //Inflate menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.filter, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cancel finishes with RESULT_CANCELED and no data. Set-filter reads values from the live
        // fragments rather than from filterValues.
        int itemId = item.getItemId();
        if (itemId == R.id.action_cancel) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (itemId == R.id.action_set_filter) {
            Intent intent = new Intent();
            for (TableFilter tableFilter : filterList) {
                if (tableFilter == null)
                    continue;
                // The lookup is by tag, so a filter with no row, such as FROM_ENTRY, finds nothing
                // and adds no extra.
                FilterBaseFragment filterBaseFragment = (FilterBaseFragment) getSupportFragmentManager().findFragmentByTag(tableFilter.tag);
                if (filterBaseFragment != null) {
                    // Each extra is keyed by the filter's tag, not its post name, and holds the
                    // fragment's current value; for example, a FROM_DATE row adds its formatted
                    // date under the FROM_DATE tag.
                    intent.putExtra(tableFilter.tag, filterBaseFragment.getValue());
                }
            }
            setResult(RESULT_OK, intent);
            finish();
        }
        // The slide transition is applied after whichever branch ran, and also for items that
        // neither branch handles.
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs only after recreation. Restored fragments are rebuilt from their original
        // arguments, so the values chosen before recreation are reapplied from filterValues.
        if (!isNew && filterValues != null) {
            // filterValues was built with one entry per filterList entry and is restored
            // unchanged, so get(i) on both lists refers to the same filter.
            for (int i = 0; i < filterValues.size(); i++) {
                TableFilter tableFilter = filterList.get(i);
                if (tableFilter == null)
                    continue;
                String value = filterValues.get(i);
                FilterBaseFragment filterBaseFragment = (FilterBaseFragment) getSupportFragmentManager().findFragmentByTag(tableFilter.tag);
                // Empty entries are skipped, so a row keeps the default it derived from its
                // arguments. setValue also calls back into onValueChanged, which just writes the
                // same value to the same index.
                if (filterBaseFragment != null && !TextUtils.isEmpty(value))
                    filterBaseFragment.setValue(value);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the value list is saved; filterList comes back from the Intent and the fragments
        // come back from the FragmentManager.
        outState.putStringArrayList(SAVED_FILTER_VALUES, filterValues);
    }

    @Override
    public void onValueChanged(String newValue, int index) {
        // index is the position this activity gave the fragment in createFragment, so it lies
        // within filterValues. set replaces the entry in place and never grows the list.
        filterValues.set(index, newValue);
    }

    /**
     * Each constant pairs a result tag and a request parameter name with the kind of row it shows.
     * Its own createFragment override supplies that row's label and arguments.
     */
    public enum TableFilter {
        //Parameters are tag, post parameter name, has fragment
        FROM_ENTRY("com.privirex.bizcloud.FilterActivity.FROM_ENTRY", "limitFr", false) {
            @Override
            public FilterBaseFragment createFragment(String value, int index) {
                // Not called from onCreate, because hasFragment is false for this constant and it
                // is skipped before a fragment is requested.
                return null;
            }
        },
        TO_ENTRY("com.privirex.bizcloud.FilterActivity.TO_ENTRY", "limitTo", false) {
            @Override
            public FilterBaseFragment createFragment(String value, int index) {
                return null;
            }
        },
        /**
         * When no value is given, FROM_DATE makes the date row start on day 1 of the current
         * month.
         */
        FROM_DATE("com.privirex.bizcloud.FilterActivity.FROM_DATE", "dateFr", true) {
            @Override
            public FilterDateFragment createFragment(String defaultValue, int index) {
                FilterDateFragment filterDate = new FilterDateFragment();
                Bundle arguments = new Bundle();
                arguments.putString(ARG_PARAMETER, "From Date : ");
                arguments.putString(ARG_VALUE, defaultValue);
                arguments.putInt(ARG_INDEX, index);
                // START_OF_MONTH is used only when defaultValue is empty; a non-empty value is
                // parsed and kept as given.
                arguments.putSerializable(FilterDateFragment.ARG_DATE_INITIAL, FilterDateFragment.DateType.START_OF_MONTH);
                filterDate.setArguments(arguments);
                return filterDate;
            }
        },
        TO_DATE("com.privirex.bizcloud.FilterActivity.TO_DATE", "dateTo", true) {
            @Override
            public FilterDateFragment createFragment(String defaultValue, int index) {
                FilterDateFragment filterDate = new FilterDateFragment();
                Bundle arguments = new Bundle();
                arguments.putString(ARG_PARAMETER, "To Date : ");
                arguments.putString(ARG_VALUE, defaultValue);
                arguments.putInt(ARG_INDEX, index);
                // END_OF_MONTH sets the day to the current month's last day, e.g. day 30 in a
                // 30-day month.
                arguments.putSerializable(FilterDateFragment.ARG_DATE_INITIAL, FilterDateFragment.DateType.END_OF_MONTH);
                filterDate.setArguments(arguments);
                return filterDate;
            }
        },
        /**
         * No ARG_DATE_INITIAL is passed, so the date row starts at today's date when defaultValue
         * is empty.
         */
        ATTENDANCE_SUMMARY_DATE("com.privirex.bizcloud.FilterActivity.ATTENDANCE_SUMMARY_DATE", "dtin", true) {
            @Override
            public FilterDateFragment createFragment(String defaultValue, int index) {
                FilterDateFragment filterDate = new FilterDateFragment();
                Bundle arguments = new Bundle();
                arguments.putString(ARG_PARAMETER, "Date : ");
                arguments.putString(ARG_VALUE, defaultValue);
                arguments.putInt(ARG_INDEX, index);
                filterDate.setArguments(arguments);
                return filterDate;
            }
        },
        /**
         * Time rows use the spinner fragment and, unlike the date rows, receive the constant
         * itself in their arguments.
         */
        FROM_TIME("com.privirex.bizcloud.FilterActivity.FROM_TIME", "frTime", true) {
            @Override
            public FilterSpinnerFragment createFragment(String value, int index) {
                FilterSpinnerFragment filterSpinner = new FilterSpinnerFragment();
                Bundle arguments = new Bundle();
                // Enum constants are Serializable, so the constant itself is passed, along with the
                // incoming value and the index.
                arguments.putSerializable("com.privirex.bizcloud.FilterSpinner.TABLE_FILTER", this);
                arguments.putString(ARG_PARAMETER, "From Time : ");
                arguments.putString(ARG_VALUE, value);
                arguments.putInt(ARG_INDEX, index);
                filterSpinner.setArguments(arguments);
                return filterSpinner;
            }
        },
        TO_TIME("com.privirex.bizcloud.FilterActivity.TO_TIME", "toTime", true) {
            @Override
            public FilterSpinnerFragment createFragment(String value, int index) {
                FilterSpinnerFragment filterSpinner = new FilterSpinnerFragment();
                Bundle arguments = new Bundle();
                arguments.putSerializable("com.privirex.bizcloud.FilterSpinner.TABLE_FILTER", this);
                arguments.putString(ARG_PARAMETER, "To Time : ");
                arguments.putString(ARG_VALUE, value);
                arguments.putInt(ARG_INDEX, index);
                filterSpinner.setArguments(arguments);
                return filterSpinner;
            }
        },
        /**
         * MONTH and INCOME_STATEMENT_MONTH send the same post name, month, but have different tags
         * and labels, so each gets its own row and result extra.
         */
        MONTH("com.privirex.bizcloud.FilterActivity.MONTH", "month", true) {
            @Override
            public FilterSpinnerFragment createFragment(String defaultValue, int index) {
                FilterSpinnerFragment filterSpinner = new FilterSpinnerFragment();
                Bundle arguments = new Bundle();
                arguments.putSerializable("com.privirex.bizcloud.FilterSpinner.TABLE_FILTER", this);
                arguments.putString(ARG_PARAMETER, "Month : ");
                arguments.putString(ARG_VALUE, defaultValue);
                arguments.putInt(ARG_INDEX, index);
                filterSpinner.setArguments(arguments);
                return filterSpinner;
            }
        },
        YEAR("com.privirex.bizcloud.FilterActivity.YEAR", "year", true) {
            @Override
            public FilterSpinnerFragment createFragment(String defaultValue, int index) {
                FilterSpinnerFragment filterSpinner = new FilterSpinnerFragment();
                Bundle arguments = new Bundle();
                arguments.putSerializable("com.privirex.bizcloud.FilterSpinner.TABLE_FILTER", this);
                arguments.putString(ARG_PARAMETER, "Year : ");
                arguments.putString(ARG_VALUE, defaultValue);
                arguments.putInt(ARG_INDEX, index);
                filterSpinner.setArguments(arguments);
                return filterSpinner;
            }
        },
        /**
         * EMPLOYEE and EMPLOYEE_ID share the post name userid but have different tags.
         */
        EMPLOYEE("com.privirex.bizcloud.FilterActivity.EMPLOYEE", "userid", true) {
            @Override
            public FilterPickFragment createFragment(String defaultValue, int index) {
                FilterPickFragment filterPick = new FilterPickFragment();
                Bundle arguments = new Bundle();
                arguments.putSerializable("com.privirex.bizcloud.FilterPick.TABLE_FILTER", this);
                arguments.putString(ARG_PARAMETER, "Employee : ");
                arguments.putString(ARG_VALUE, defaultValue);
                arguments.putInt(ARG_INDEX, index);
                filterPick.setArguments(arguments);
                return filterPick;
            }
        },
        /**
         * USER_ID has the same tag string as EMPLOYEE_ID, so tagToFilter maps that tag to
         * EMPLOYEE_ID, the later constant, and getFilter never returns USER_ID.
         */
        USER_ID("com.privirex.bizcloud.FilterActivity.EMPLOYEE_ID", "user_id", true) {
            @Override
            public FilterPickFragment createFragment(String defaultValue, int index) {
                FilterPickFragment filterPick = new FilterPickFragment();
                Bundle arguments = new Bundle();
                arguments.putSerializable("com.privirex.bizcloud.FilterPick.TABLE_FILTER", this);
                arguments.putString(ARG_PARAMETER, "Employee : ");
                arguments.putString(ARG_VALUE, defaultValue);
                arguments.putInt(ARG_INDEX, index);
                filterPick.setArguments(arguments);
                return filterPick;
            }
        },
        EMPLOYEE_ID("com.privirex.bizcloud.FilterActivity.EMPLOYEE_ID", "userid", true) {
            @Override
            public FilterPickFragment createFragment(String defaultValue, int index) {
                FilterPickFragment filterPick = new FilterPickFragment();
                Bundle arguments = new Bundle();
                arguments.putSerializable("com.privirex.bizcloud.FilterPick.TABLE_FILTER", this);
                arguments.putString(ARG_PARAMETER, "Employee : ");
                arguments.putString(ARG_VALUE, defaultValue);
                arguments.putInt(ARG_INDEX, index);
                filterPick.setArguments(arguments);
                return filterPick;
            }
        },
        EMPLOYEE_ID_ELEAVE_TRANSACTION("com.privirex.bizcloud.FilterActivity.EMPLOYEE_ID_LEAVE_TRANSACTION", "empid", true) {
            @Override
            public FilterPickFragment createFragment(String defaultValue, int index) {
                FilterPickFragment filterPick = new FilterPickFragment();
                Bundle arguments = new Bundle();
                arguments.putSerializable("com.privirex.bizcloud.FilterPick.TABLE_FILTER", this);
                arguments.putString(ARG_PARAMETER, "Employee : ");
                arguments.putString(ARG_VALUE, defaultValue);
                arguments.putInt(ARG_INDEX, index);
                filterPick.setArguments(arguments);
                return filterPick;
            }
        },
        /**
         * Pick rows receive the constant under the pick key, which is a different key from the one
         * spinner rows use.
         */
        BRANCH("com.privirex.bizcloud.FilterActivity.BRANCH", "branchuuid", true) {
            @Override
            public FilterPickFragment createFragment(String defaultValue, int index) {
                FilterPickFragment filterPick = new FilterPickFragment();
                Bundle arguments = new Bundle();
                arguments.putSerializable("com.privirex.bizcloud.FilterPick.TABLE_FILTER", this);
                arguments.putString(ARG_PARAMETER, "Branch : ");
                arguments.putString(ARG_VALUE, defaultValue);
                arguments.putInt(ARG_INDEX, index);
                filterPick.setArguments(arguments);
                return filterPick;
            }
        },
        /**
         * Like the other spinner rows, this row stores the constant under the spinner key next to
         * its label, value and index.
         */
        SALES_SUMMARY_REPORT_TYPE("com.privirex.bizcloud.FilterActivity.SALES_SUMMARY_REPORT_TYPE", "rptype", true) {
            @Override
            public FilterSpinnerFragment createFragment(String defaultValue, int index) {
                FilterSpinnerFragment filterSpinner = new FilterSpinnerFragment();
                Bundle arguments = new Bundle();
                arguments.putSerializable("com.privirex.bizcloud.FilterSpinner.TABLE_FILTER", this);
                arguments.putString(ARG_PARAMETER, "Report Type : ");
                arguments.putString(ARG_VALUE, defaultValue);
                arguments.putInt(ARG_INDEX, index);
                filterSpinner.setArguments(arguments);
                return filterSpinner;
            }
        },
        ITEM_SERIAL_NUMBER_STATUS("com.privirex.bizcloud.FilterActivity.ITEM_SERIAL_NUMBER_STATUS", "status", true) {
            @Override
            public FilterSpinnerFragment createFragment(String defaultValue, int index) {
                FilterSpinnerFragment filterSpinner = new FilterSpinnerFragment();
                Bundle arguments = new Bundle();
                arguments.putSerializable("com.privirex.bizcloud.FilterSpinner.TABLE_FILTER", this);
                arguments.putString(ARG_PARAMETER, "Status : ");
                arguments.putString(ARG_VALUE, defaultValue);
                arguments.putInt(ARG_INDEX, index);
                filterSpinner.setArguments(arguments);
                return filterSpinner;
            }
        },
        /**
         * As with ATTENDANCE_SUMMARY_DATE, there is no ARG_DATE_INITIAL, so an empty value starts
         * the row at today.
         */
        INCOME_STATEMENT_TO("com.privirex.bizcloud.FilterActivity.INCOME_STATEMENT_TO", "to", true) {
            @Override
            public FilterDateFragment createFragment(String defaultValue, int index) {
                FilterDateFragment filterDate = new FilterDateFragment();
                Bundle arguments = new Bundle();
                arguments.putString(ARG_PARAMETER, "To Date : ");
                arguments.putString(ARG_VALUE, defaultValue);
                arguments.putInt(ARG_INDEX, index);
                filterDate.setArguments(arguments);
                return filterDate;
            }
        },
        INCOME_STATEMENT_FORMAT("com.privirex.bizcloud.FilterActivity.INCOME_STATEMENT_FORMAT", "format", true) {
            @Override
            public FilterSpinnerFragment createFragment(String defaultValue, int index) {
                FilterSpinnerFragment filterSpinner = new FilterSpinnerFragment();
                Bundle arguments = new Bundle();
                arguments.putSerializable("com.privirex.bizcloud.FilterSpinner.TABLE_FILTER", this);
                arguments.putString(ARG_PARAMETER, "Format : ");
                arguments.putString(ARG_VALUE, defaultValue);
                arguments.putInt(ARG_INDEX, index);
                filterSpinner.setArguments(arguments);
                return filterSpinner;
            }
        },
        INCOME_STATEMENT_MONTH("com.privirex.bizcloud.FilterActivity.INCOME_STATEMENT_MONTH", "month", true) {
            @Override
            public FilterSpinnerFragment createFragment(String defaultValue, int index) {
                FilterSpinnerFragment filterSpinner = new FilterSpinnerFragment();
                Bundle arguments = new Bundle();
                arguments.putSerializable("com.privirex.bizcloud.FilterSpinner.TABLE_FILTER", this);
                arguments.putString(ARG_PARAMETER, "Months/Years : ");
                arguments.putString(ARG_VALUE, defaultValue);
                arguments.putInt(ARG_INDEX, index);
                filterSpinner.setArguments(arguments);
                return filterSpinner;
            }
        },
        /**
         * Text rows, like date rows, get no constant in their arguments, only a label, a value and
         * an index.
         */
        LEAVE_TYPE("com.privirex.bizcloud.FilterActivity.LEAVE_TYPE", "lt", true) {
            @Override
            public FilterTextFragment createFragment(String defaultValue, int index) {
                FilterTextFragment filterText = new FilterTextFragment();
                Bundle arguments = new Bundle();
                // As with NAME, the value and index are passed here.
                arguments.putString(ARG_PARAMETER, "Leave Type");
                arguments.putString(ARG_VALUE, defaultValue);
                arguments.putInt(ARG_INDEX, index);
                filterText.setArguments(arguments);
                return filterText;
            }
        },
        NAME("com.privirex.bizcloud.FilterActivity.NAME", "nm", true) {
            @Override
            public FilterTextFragment createFragment(String defaultValue, int index) {
                FilterTextFragment filterText = new FilterTextFragment();
                Bundle arguments = new Bundle();
                arguments.putString(ARG_PARAMETER, "Name");
                arguments.putString(ARG_VALUE, defaultValue);
                arguments.putInt(ARG_INDEX, index);
                filterText.setArguments(arguments);
                return filterText;
            }
        };

        /**
         * Request parameter name for this filter; several constants share one, such as userid and
         * month.
         */
        public final String post;
        /**
         * Serves both as the fragment's tag in the container and as the name of the result extra.
         */
        public final String tag;
        /**
         * False only for FROM_ENTRY and TO_ENTRY, whose createFragment returns null.
         */
        public final boolean hasFragment;

        /**
         * Each constructor call registers its constant in tagToFilter, and a repeated tag
         * overwrites the earlier entry.
         */
        TableFilter(String id, String post, boolean hasFragment) {
            this.tag = id;
            this.post = post;
            this.hasFragment = hasFragment;
            tagToFilter.put(id, this);
        }

        /**
         * Returns null for any tag that no constant declares.
         */
        static TableFilter getFilter(String tag) {
            return tagToFilter.get(tag);
        }

        //Every TableFilter constant defines how to create the correct fragment
        protected abstract FilterBaseFragment createFragment(String defaultValue, int index);
    }
}
