/*
 * Shows a form of search filters, chosen by the ServerAction passed in the fragment arguments, and
 * hands the chosen values back to the host activity. onCreate reads the filter list, restores or
 * seeds two parallel string lists (filterValues with the value to send, filterDisplay with the
 * text the user sees), and registers result launchers for the branch, employee and contact
 * pickers. onCreateView adds one button row for each filter except FROM_ENTRY and TO_ENTRY. Each
 * row opens a date picker, a text dialog, a spinner dialog or a picker activity, which writes both
 * lists at the filter's position and updates the button text. The menu's search item passes both
 * lists to OnSearchListener.onSearch, and its cancel item calls onCancel.
 */
package com.privirex.bizcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;

import com.privirex.bizcloud.filter.PickBranchActivity;
import com.privirex.bizcloud.filter.PickContactActivity;
import com.privirex.bizcloud.filter.PickEmployeeIDActivity;
import com.privirex.bizcloud.helper.BaseFragment;
import com.privirex.bizcloud.helper.DatePickerFragment;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Reads filter values by list position: a row at position i in filters reads and writes slot i of
 * filterValues and filterDisplay, so both lists must line up with filters.
 */
public class SearchFragment extends BaseFragment {
    public static final String TAG =
            "com.privirex.bizcloud.SearchFragment.TAG";

    /**
     * Argument key for the serialized ServerAction whose getSearchFilters() decides which rows
     * appear; onCreate uses requireArguments, so a fragment created without arguments throws
     * there.
     */
    public static final String ARG_ACTION_SEARCH =
            "com.privirex.bizcloud.SearchFragment.ARG_ACTION_SEARCH";

    // Marks the button whose value is being picked in another activity
    private static final String TAG_VIEW =
            "com.privirex.bizcloud.SearchFragment.TAG_VIEW";

    /**
     * Bundle key under which filterValues is saved and restored across recreation.
     */
    private static final String SAVED_FILTERS =
            "com.privirex.bizcloud.SearchFragment.SAVED_FILTERS";
    /**
     * Bundle key for filterDisplay, kept apart from the values because picker rows show a name
     * while sending an ID.
     */
    private static final String SAVED_DISPLAY =
            "com.privirex.bizcloud.SearchFragment.SAVED_DISPLAY";
    /**
     * Bundle key for selectedIndex, so a picker result that arrives after recreation still targets
     * the row that launched it.
     */
    private static final String SAVED_INDEX =
            "com.privirex.bizcloud.SearchFragment.SAVED_INDEX";

    /**
     * Each constant pairs the key posted to the server with the label shown on its row and in its
     * dialog title; several keys and labels repeat, e.g. "month" for MONTH and
     * INCOME_STATEMENT_MONTH, "status" for ITEM_SERIAL_NUMBER_STATUS and CASE_STATUS.
     */
    public enum SearchFilter {
        /**
         * Created with the one-argument constructor, so its label is the empty string; onCreate
         * adds no value for it and onCreateView builds no row for it.
         */
        FROM_ENTRY("limitFr"),
        TO_ENTRY("limitTo"),
        FROM_DATE("dateFr", "From Date"),
        TO_DATE("dateTo", "To Date"),
        ATTENDANCE_SUMMARY_DATE("dtin", "Date"),
        NAME("nm", "Name"),
        COMNAME("comname", "Name"),
        LEAVE_TYPE("lt", "Leave Type"),
        BRANCH("branchuuid", "Branch"),
        YEAR("year", "Year"),
        MONTH("month", "Month"),
        SALES_SUMMARY_REPORT_TYPE("rptype", "Report Type"),
        USER_ID("user_id", "Employee"),
        EMPLOYEE_ID_ELEAVE_TRANSACTION("empid", "Employee"),
        ITEM_SERIAL_NUMBER_STATUS("status", "Status"),
        EMPLOYEE("userid", "Employee"),
        INCOME_STATEMENT_TO("to", "To Date"),
        INCOME_STATEMENT_FORMAT("format", "Format"),
        INCOME_STATEMENT_MONTH("month", "Months/Years"),
        ITEM_CODE("itemcode", "Item Name"),
        ENTRY_BY("admin_id", "Entry By"),
        CASE_NUMBER("caseno", "Case Number"),
        CASE_STATUS("status", "Status"),
        QUOTATION_NUMBER("quoteno_search", "Quotation No."),
        ASSIGN("assignedto", "Assign"),
        CONTACT("custuuid", "Contact");

        /**
         * Server parameter name; not read inside this fragment.
         */
        private final String postParameter;
        /**
         * Label used as the row caption, the text-dialog hint and the dialog title.
         */
        private final String searchParameter;

        /**
         * Constructor for filters that have no visible label; delegates with an empty label.
         */
        SearchFilter(String postParameter) {
            this (postParameter, "");
        }

        SearchFilter(String postParameter, String searchParameter) {
            this.postParameter = postParameter;
            this.searchParameter = searchParameter;
        }

        public String getPostParameter() {
            return postParameter;
        }

        public String getSearchParameter() {
            return searchParameter;
        }
    }

    /**
     * Host activity cast in onAttach; receives the search or cancel action from the menu.
     */
    private OnSearchListener mListener;
    /**
     * Container from fragment_search into which every filter row is added, and where tagPickTarget
     * searches for the tagged button.
     */
    private LinearLayout mLayout;
    /**
     * Filters in display order; each row's position in this list is the index into both value
     * lists.
     */
    private List<SearchFilter> filters;
    private ServerActionHelper.ServerAction mSearchAction;

    /**
     * Value sent for each filter, aligned with filters: a date string, typed text, a spinner
     * entry, or the ID returned by a picker.
     */
    private ArrayList<String> filterValues;
    /**
     * Text shown on each row's button; equals the value except for picker rows (name vs ID) and
     * the income statement format (full text vs "y"/"m").
     */
    private ArrayList<String> filterDisplay;

    /**
     * Position of the row whose picker activity is open; the three launcher callbacks write to
     * this slot.
     */
    private int selectedIndex;

    /**
     * Each launcher is registered in onCreate, before the fragment is started, as
     * registerForActivityResult requires; registering later, e.g. in a click listener, would
     * throw.
     */
    private ActivityResultLauncher<Intent> pickBranchLauncher;
    private ActivityResultLauncher<Intent> pickEmployeeIdLauncher;
    private ActivityResultLauncher<Intent> pickContactUuidLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Branch picker result: stores the branch UUID as the value and the branch name as the
        // display text at selectedIndex.
        pickBranchLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled pick or a result without data leaves the row unchanged.
                    if (result.getResultCode() == Activity.RESULT_CANCELED ||
                            result.getData() == null) {
                        return;
                    }
                    // Both extras must be present, so the value and display lists are never left
                    // with only one of them updated.
                    if (result.getData().hasExtra("com.privirex.bizcloud.PickBranchActivity.BRANCH_NAME") &&
                            result.getData().hasExtra("com.privirex.bizcloud.PickBranchActivity.BRANCH_UUID")) {
                        filterValues.set(selectedIndex,
                                result.getData().getStringExtra("com.privirex.bizcloud.PickBranchActivity.BRANCH_UUID"));
                        filterDisplay.set(selectedIndex,
                                result.getData().getStringExtra("com.privirex.bizcloud.PickBranchActivity.BRANCH_NAME"));

                        // The launching button was tagged with TAG_VIEW by tagPickTarget, so it is
                        // found again here rather than held in a field.
                        Button searchValue = requireView().findViewWithTag(TAG_VIEW);
                        searchValue.setText(filterDisplay.get(selectedIndex));
                    }
                }
        );

        // Employee picker result, shared by ENTRY_BY, USER_ID, EMPLOYEE_ID_ELEAVE_TRANSACTION,
        // EMPLOYEE and ASSIGN rows: stores the employee ID as the value and the employee text as
        // the display.
        pickEmployeeIdLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_CANCELED ||
                            result.getData() == null) {
                        return;
                    }
                    // Requires both the ID and the display extra, as for branches; a result
                    // carrying only one is ignored.
                    if (result.getData().hasExtra("com.privirex.bizcloud.PickEmployeeIDActivity.EMPLOYEE_ID") &&
                            result.getData().hasExtra("com.privirex.bizcloud.PickEmployeeIDActivity.EMPLOYEE")) {
                        filterValues.set(selectedIndex,
                                result.getData().getStringExtra("com.privirex.bizcloud.PickEmployeeIDActivity.EMPLOYEE_ID"));
                        filterDisplay.set(selectedIndex,
                                result.getData().getStringExtra("com.privirex.bizcloud.PickEmployeeIDActivity.EMPLOYEE"));

                        Button searchValue = requireView().findViewWithTag(TAG_VIEW);
                        searchValue.setText(filterDisplay.get(selectedIndex));
                    }
                }
        );

        // Contact picker result for the CONTACT row: the contact UUID is the value and the contact
        // name is the display text.
        pickContactUuidLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_CANCELED ||
                            result.getData() == null) {
                        return;
                    }
                    if (result.getData().hasExtra("com.privirex.bizcloud.filter.PickContactActivity.CONTACT_UUID") &&
                            result.getData().hasExtra("com.privirex.bizcloud.filter.PickContactActivity.CONTACT_NAME")) {
                        filterValues.set(selectedIndex,
                                result.getData().getStringExtra("com.privirex.bizcloud.filter.PickContactActivity.CONTACT_UUID"));
                        filterDisplay.set(selectedIndex,
                                result.getData().getStringExtra("com.privirex.bizcloud.filter.PickContactActivity.CONTACT_NAME"));

                        Button searchValue = requireView().findViewWithTag(TAG_VIEW);
                        searchValue.setText(filterDisplay.get(selectedIndex));
                    }
                }
        );

        // The action decides the filter set; its filters are read before the lists are seeded,
        // because seeding walks this list.
        mSearchAction = (ServerActionHelper.ServerAction) requireArguments()
                .getSerializable(ARG_ACTION_SEARCH);

        if (mSearchAction != null) {
            if (mSearchAction.getSearchFilters() != null) {
                // Arrays.asList gives a fixed-size list backed by the action's array; it is only
                // read here.
                filters = Arrays.asList(mSearchAction.getSearchFilters());
            } else {
                // A null filter array is treated as no filters: no rows and no seeded values.
                filters = new ArrayList<>();
            }
        }

        // On a fresh start, lists set earlier through setFilterValues and setFilterDisplay are
        // kept, and only missing ones are created.
        if (savedInstanceState == null) {
            if (filterValues == null) {
                filterValues = new ArrayList<>();
            }
            if (filterDisplay == null) {
                filterDisplay = new ArrayList<>();
            }
        } else {
            // After recreation the saved lists and picker index replace any current ones.
            filterValues = savedInstanceState.getStringArrayList(SAVED_FILTERS);
            filterDisplay = savedInstanceState.getStringArrayList(SAVED_DISPLAY);
            selectedIndex = savedInstanceState.getInt(SAVED_INDEX);
        }

        // Defaults are seeded only when either list is empty, so values restored or preset from a
        // previous search survive.
        if (filterValues.isEmpty() || filterDisplay.isEmpty()) {
            for (SearchFilter searchFilter : filters) {
                switch (searchFilter) {
                    // FROM_ENTRY and TO_ENTRY add no slot, unlike every other filter.
                    case FROM_ENTRY:
                        break;
                    case TO_ENTRY:
                        break;
                    // Default start date is the first day of the current month.
                    case FROM_DATE: {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        filterValues.add(FormatHelper.formatInputDate(calendar.getTime()));
                        break;
                    }
                    // Default end date is the last day of the current month; getActualMaximum
                    // returns 28 to 31 by month and year, e.g. 30 for a 30-day month.
                    case TO_DATE: {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.DAY_OF_MONTH,
                                calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                        filterValues.add(FormatHelper.formatInputDate(calendar.getTime()));
                        break;
                    }
                    // Defaults to today's date.
                    case ATTENDANCE_SUMMARY_DATE: {
                        Calendar calendar = Calendar.getInstance();
                        filterValues.add(FormatHelper.formatInputDate(calendar.getTime()));
                        break;
                    }
                    // Text, spinner and picker filters start empty, so their buttons initially
                    // show blank text.
                    case NAME: {
                        filterValues.add("");
                        break;
                    }
                    case COMNAME: {
                        filterValues.add("");
                        break;
                    }
                    case LEAVE_TYPE: {
                        filterValues.add("");
                        break;
                    }
                    case BRANCH: {
                        filterValues.add("");
                        break;
                    }
                    case YEAR: {
                        filterValues.add("");
                        break;
                    }
                    case MONTH: {
                        filterValues.add("");
                        break;
                    }
                    case SALES_SUMMARY_REPORT_TYPE: {
                        filterValues.add("");
                        break;
                    }
                    case USER_ID: {
                        filterValues.add("");
                        break;
                    }
                    case ITEM_SERIAL_NUMBER_STATUS: {
                        filterValues.add("");
                        break;
                    }
                    case EMPLOYEE: {
                        filterValues.add("");
                        break;
                    }
                    // Defaults to today's date, like ATTENDANCE_SUMMARY_DATE.
                    case INCOME_STATEMENT_TO: {
                        Calendar calendar = Calendar.getInstance();
                        filterValues.add(FormatHelper.formatInputDate(calendar.getTime()));
                        break;
                    }
                    case INCOME_STATEMENT_FORMAT: {
                        filterValues.add("");
                        break;
                    }
                    case INCOME_STATEMENT_MONTH: {
                        filterValues.add("");
                        break;
                    }
                    case EMPLOYEE_ID_ELEAVE_TRANSACTION: {
                        filterValues.add("");
                        break;
                    }
                    case ITEM_CODE: {
                        filterValues.add("");
                        break;
                    }
                    case ENTRY_BY: {
                        filterValues.add("");
                        break;
                    }
                    case CASE_NUMBER: {
                        filterValues.add("");
                        break;
                    }
                    case CASE_STATUS: {
                        filterValues.add("");
                        break;
                    }
                    case QUOTATION_NUMBER: {
                        filterValues.add("");
                        break;
                    }
                    case ASSIGN: {
                        filterValues.add("");
                        break;
                    }
                    case CONTACT: {
                        filterValues.add("");
                        break;
                    }
                }
            }

            // Display starts as a copy of the values, e.g. the first-of-month date string shows as
            // itself, and a picker row starts blank in both lists.
            filterDisplay = new ArrayList<>(filterValues);
        }
    }

    /**
     * Builds one row for each filter except FROM_ENTRY and TO_ENTRY, using the same row layout for
     * all: a caption with the filter label and a button showing filterDisplay at the filter's
     * position.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_search, container, false);
        mLayout = root.findViewById(R.id.search_layout);

        for (int i = 0; i < filters.size(); i++) {
            // Copied into a final local so each click listener and dialog callback captures its
            // own row position.
            final int index = i;
            final SearchFilter filter = filters.get(index);
            switch (filter) {
                case FROM_ENTRY: {
                    break;
                }
                case TO_ENTRY: {
                    break;
                }
                // Date rows open a DatePickerFragment preset to the stored date; the FROM_DATE,
                // TO_DATE and ATTENDANCE_SUMMARY_DATE/INCOME_STATEMENT_TO branches run the same
                // steps.
                case FROM_DATE: {
                    View searchFieldView = inflater.inflate(R.layout.fragment_search_button,
                            container, false);

                    TextView searchField = searchFieldView.findViewById(R.id.search_parameter);
                    searchField.setText(filter.getSearchParameter());
                    final Button searchValue = searchFieldView.findViewById(R.id.search_value);
                    searchValue.setText(filterDisplay.get(index));
                    searchValue.setOnClickListener(view -> {
                        final Calendar calendar = Calendar.getInstance();
                        // The stored value is parsed back each time the button is clicked, so the
                        // picker opens on the date currently chosen, not on the default.
                        calendar.setTime(FormatHelper.parseDateDay(filterValues.get(index)));

                        Bundle args = new Bundle();
                        args.putInt("com.privirex.bizcloud.helper.DatePickerFragment.YEAR", calendar.get(Calendar.YEAR));
                        // Calendar.MONTH is zero-based, so for the third month of the year the
                        // picker receives 2.
                        args.putInt("com.privirex.bizcloud.helper.DatePickerFragment.MONTH", calendar.get(Calendar.MONTH));
                        args.putInt("com.privirex.bizcloud.helper.DatePickerFragment.DAY", calendar.get(Calendar.DAY_OF_MONTH));

                        DatePickerFragment datePickerFragment = new DatePickerFragment();
                        datePickerFragment.setArguments(args);
                        // The picked month is stored in Calendar.MONTH as given, matching the
                        // zero-based value passed in the arguments.
                        datePickerFragment.setOnDateSetListener((v, year, month, day) -> {
                            calendar.set(Calendar.YEAR, year);
                            calendar.set(Calendar.MONTH, month);
                            calendar.set(Calendar.DAY_OF_MONTH, day);

                            // Value and display get the same formatted date, since a date needs no
                            // separate label.
                            String value = FormatHelper.INPUT_DATE_FORMAT.format(calendar.getTime());
                            filterValues.set(index, value);
                            filterDisplay.set(index, value);

                            searchValue.setText(value);
                        });

                        // Shown through the activity's fragment manager with no tag.
                        datePickerFragment.show(requireActivity().getSupportFragmentManager(), null);
                    });

                    mLayout.addView(searchFieldView);
                    break;
                }
                case TO_DATE: {
                    View searchFieldView = inflater.inflate(R.layout.fragment_search_button,
                            container, false);

                    TextView searchField = searchFieldView.findViewById(R.id.search_parameter);
                    searchField.setText(filter.getSearchParameter());
                    final Button searchValue = searchFieldView.findViewById(R.id.search_value);
                    searchValue.setText(filterDisplay.get(index));
                    searchValue.setOnClickListener(view -> {
                        final Calendar calendar = Calendar.getInstance();
                        calendar.setTime(FormatHelper.parseDateDay(filterValues.get(index)));

                        Bundle args = new Bundle();
                        args.putInt("com.privirex.bizcloud.helper.DatePickerFragment.YEAR", calendar.get(Calendar.YEAR));
                        args.putInt("com.privirex.bizcloud.helper.DatePickerFragment.MONTH", calendar.get(Calendar.MONTH));
                        args.putInt("com.privirex.bizcloud.helper.DatePickerFragment.DAY", calendar.get(Calendar.DAY_OF_MONTH));

                        DatePickerFragment datePickerFragment = new DatePickerFragment();
                        datePickerFragment.setArguments(args);
                        datePickerFragment.setOnDateSetListener((v, year, month, day) -> {
                            calendar.set(Calendar.YEAR, year);
                            calendar.set(Calendar.MONTH, month);
                            calendar.set(Calendar.DAY_OF_MONTH, day);

                            String value = FormatHelper.INPUT_DATE_FORMAT.format(calendar.getTime());
                            filterValues.set(index, value);
                            filterDisplay.set(index, value);

                            searchValue.setText(value);
                        });

                        datePickerFragment.show(requireActivity().getSupportFragmentManager(), null);
                    });

                    mLayout.addView(searchFieldView);
                    break;
                }
                // Two filters with different server keys share this date row; only their labels
                // differ.
                case ATTENDANCE_SUMMARY_DATE:
                case INCOME_STATEMENT_TO: {
                    View searchFieldView = inflater.inflate(R.layout.fragment_search_button,
                            container, false);

                    TextView searchField = searchFieldView.findViewById(R.id.search_parameter);
                    searchField.setText(filter.getSearchParameter());
                    final Button searchValue = searchFieldView.findViewById(R.id.search_value);
                    searchValue.setText(filterDisplay.get(index));
                    searchValue.setOnClickListener(view -> {
                        final Calendar calendar = Calendar.getInstance();
                        calendar.setTime(FormatHelper.parseDateDay(filterValues.get(index)));

                        Bundle args = new Bundle();
                        args.putInt("com.privirex.bizcloud.helper.DatePickerFragment.YEAR", calendar.get(Calendar.YEAR));
                        args.putInt("com.privirex.bizcloud.helper.DatePickerFragment.MONTH", calendar.get(Calendar.MONTH));
                        args.putInt("com.privirex.bizcloud.helper.DatePickerFragment.DAY", calendar.get(Calendar.DAY_OF_MONTH));

                        DatePickerFragment datePickerFragment = new DatePickerFragment();
                        datePickerFragment.setArguments(args);
                        datePickerFragment.setOnDateSetListener((v, year, month, day) -> {
                            calendar.set(Calendar.YEAR, year);
                            calendar.set(Calendar.MONTH, month);
                            calendar.set(Calendar.DAY_OF_MONTH, day);

                            String value = FormatHelper.INPUT_DATE_FORMAT.format(calendar.getTime());
                            filterValues.set(index, value);
                            filterDisplay.set(index, value);

                            searchValue.setText(value);
                        });

                        datePickerFragment.show(requireActivity().getSupportFragmentManager(), null);
                    });

                    mLayout.addView(searchFieldView);
                    break;
                }
                // Free-text filters: an OK in the dialog stores the typed text in both lists;
                // Cancel changes nothing.
                case NAME:
                case LEAVE_TYPE:
                case ITEM_CODE:
                case CASE_NUMBER:
                case COMNAME:
                case QUOTATION_NUMBER: {
                    View searchFieldView = inflater.inflate(R.layout.fragment_search_button,
                            container, false);

                    TextView searchField = searchFieldView.findViewById(R.id.search_parameter);
                    searchField.setText(filter.getSearchParameter());
                    final Button searchValue = searchFieldView.findViewById(R.id.search_value);
                    searchValue.setText(filterDisplay.get(index));
                    searchValue.setOnClickListener(view -> {
                        // The dialog layout is inflated with no parent because AlertDialog
                        // attaches it through setView.
                        View dialogView = LayoutInflater.from(getContext()).inflate(
                                R.layout.dialog_edittext, null
                        );
                        final EditText editText = dialogView.findViewById(R.id.dialog_edittext);
                        editText.setHint(filter.getSearchParameter());
                        // The field opens with the current value so the user edits it instead of
                        // retyping; an empty entry is stored as the empty string, the same as the
                        // default.
                        editText.setText(filterValues.get(index));

                        new AlertDialog.Builder(getContext())
                                .setTitle(filter.getSearchParameter())
                                .setView(dialogView)
                                .setNegativeButton(android.R.string.cancel, null)
                                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                    String value = editText.getText().toString();
                                    filterValues.set(index, value);
                                    filterDisplay.set(index, value);

                                    searchValue.setText(value);
                                })
                                .show();
                    });

                    mLayout.addView(searchFieldView);
                    break;
                }
                // Opens the branch picker; the result arrives later in pickBranchLauncher's
                // callback, which needs the tag and index set here.
                case BRANCH: {
                    View searchFieldView = inflater.inflate(R.layout.fragment_search_button,
                            container, false);

                    TextView searchField = searchFieldView.findViewById(R.id.search_parameter);
                    searchField.setText(filter.getSearchParameter());
                    final Button searchValue = searchFieldView.findViewById(R.id.search_value);
                    searchValue.setText(filterDisplay.get(index));
                    searchValue.setOnClickListener(view -> {
                        // Moves the TAG_VIEW tag to this button so the result callback updates
                        // this row's text.
                        tagPickTarget(searchValue);
                        // Records which slot the result must fill; it is also saved across
                        // recreation.
                        selectedIndex = index;

                        Intent intent = new Intent(getActivity(), PickBranchActivity.class);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        pickBranchLauncher.launch(intent);
                        // Applies the slide animations to the picker activity's entrance.
                        requireActivity().overridePendingTransition(
                                R.anim.slide_in_bottom, R.anim.slide_out_top
                        );
                    });

                    mLayout.addView(searchFieldView);
                    break;
                }
                // Fixed-choice filters: each opens a spinner dialog filled from a string-array
                // resource picked by filter below.
                case YEAR:
                case MONTH:
                case SALES_SUMMARY_REPORT_TYPE:
                case ITEM_SERIAL_NUMBER_STATUS:
                case INCOME_STATEMENT_FORMAT:
                case INCOME_STATEMENT_MONTH:
                case CASE_STATUS: {
                    View searchFieldView = inflater.inflate(R.layout.fragment_search_button,
                            container, false);

                    TextView searchField = searchFieldView.findViewById(R.id.search_parameter);
                    searchField.setText(filter.getSearchParameter());
                    final Button searchValue = searchFieldView.findViewById(R.id.search_value);
                    searchValue.setText(filterDisplay.get(index));
                    searchValue.setOnClickListener(view -> {
                        // Every case in this branch sets an array below, so the zero start value
                        // is always replaced.
                        int arrayId = 0;

                        switch (filter) {
                            case YEAR:
                                arrayId = R.array.year_values;
                                break;
                            case MONTH:
                                arrayId = R.array.month_values;
                                break;
                            case SALES_SUMMARY_REPORT_TYPE:
                                arrayId = R.array.spinner_sales_summary_report_type;
                                break;
                            case ITEM_SERIAL_NUMBER_STATUS:
                                arrayId = R.array.spinner_item_serial_number_status;
                                break;
                            case INCOME_STATEMENT_FORMAT:
                                arrayId = R.array.spinner_income_statement_format;
                                break;
                            case INCOME_STATEMENT_MONTH:
                                arrayId = R.array.spinner_income_statement_month;
                                break;
                            case CASE_STATUS:
                                arrayId = R.array.spinner_edit_case_status;
                                break;
                        }

                        View dialogView = LayoutInflater.from(getContext()).inflate(
                                R.layout.dialog_spinner, null
                        );
                        // The spinner is not set to the current value, so the dialog opens on the
                        // array's first entry.
                        final Spinner spinner = dialogView.findViewById(R.id.dialog_spinner);
                        spinner.setAdapter(ArrayAdapter.createFromResource(
                                requireContext(), arrayId, R.layout.spinner_item_new
                        ));

                        new AlertDialog.Builder(getContext())
                                .setTitle(filter.getSearchParameter())
                                .setView(dialogView)
                                .setNegativeButton(android.R.string.cancel, null)
                                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                    // The adapter is built from string resources, so the selected
                                    // item is a String.
                                    String value = (String) spinner.getSelectedItem();

                                    // The income statement format is posted as "y" (compare years) or "m" (months)
                                    if (filter == SearchFilter.INCOME_STATEMENT_FORMAT) {
                                        filterValues.set(index,
                                                value.contentEquals("Compare Year") ? "y" : "m");
                                    } else {
                                        filterValues.set(index, value);
                                    }

                                    // The display keeps the readable entry, e.g. "Compare Year"
                                    // shows on the button while "y" is stored as the value.
                                    filterDisplay.set(index, value);

                                    searchValue.setText(value);
                                })
                                .show();
                    });

                    mLayout.addView(searchFieldView);
                    break;
                }
                // Uses the employee picker and its shared launcher, like the USER_ID group; the
                // chosen ID fills this row's slot.
                case ENTRY_BY: {
                    View searchFieldView = inflater.inflate(R.layout.fragment_search_button,
                            container, false);

                    TextView searchField = searchFieldView.findViewById(R.id.search_parameter);
                    searchField.setText(filter.getSearchParameter());
                    final Button searchValue = searchFieldView.findViewById(R.id.search_value);
                    searchValue.setText(filterDisplay.get(index));
                    searchValue.setOnClickListener(view -> {
                        tagPickTarget(searchValue);
                        selectedIndex = index;

                        Intent intent = new Intent(getActivity(), PickEmployeeIDActivity.class);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        pickEmployeeIdLauncher.launch(intent);
                        requireActivity().overridePendingTransition(
                                R.anim.slide_in_bottom, R.anim.slide_out_top
                        );
                    });

                    mLayout.addView(searchFieldView);
                    break;
                }
                // Four employee-type filters share one row type and the employee picker; their
                // server keys differ.
                case USER_ID:
                case EMPLOYEE_ID_ELEAVE_TRANSACTION:
                case EMPLOYEE:
                case ASSIGN: {
                    View searchFieldView = inflater.inflate(R.layout.fragment_search_button,
                            container, false);

                    TextView searchField = searchFieldView.findViewById(R.id.search_parameter);
                    searchField.setText(filter.getSearchParameter());
                    final Button searchValue = searchFieldView.findViewById(R.id.search_value);
                    searchValue.setText(filterDisplay.get(index));
                    searchValue.setOnClickListener(view -> {
                        tagPickTarget(searchValue);
                        selectedIndex = index;

                        Intent intent = new Intent(getActivity(), PickEmployeeIDActivity.class);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        pickEmployeeIdLauncher.launch(intent);
                        requireActivity().overridePendingTransition(
                                R.anim.slide_in_bottom, R.anim.slide_out_top
                        );
                    });

                    mLayout.addView(searchFieldView);
                    break;
                }
                // Opens the contact picker; pickContactUuidLauncher writes the UUID and name into
                // this row's slot.
                case CONTACT: {
                    View searchFieldView = inflater.inflate(R.layout.fragment_search_button,
                            container, false);

                    TextView searchField = searchFieldView.findViewById(R.id.search_parameter);
                    searchField.setText(filter.getSearchParameter());
                    final Button searchValue = searchFieldView.findViewById(R.id.search_value);
                    searchValue.setText(filterDisplay.get(index));
                    searchValue.setOnClickListener(view -> {
                        tagPickTarget(searchValue);
                        selectedIndex = index;

                        Intent intent = new Intent(getActivity(), PickContactActivity.class);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        pickContactUuidLauncher.launch(intent);
                        requireActivity().overridePendingTransition(
                                R.anim.slide_in_bottom, R.anim.slide_out_top
                        );
                    });

                    mLayout.addView(searchFieldView);
                    break;
                }
            }
        }

        return root;
    }

    /**
     * Adds the search and cancel menu items once the view exists.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Tied to the view lifecycle with RESUMED, so the items appear only while this fragment is
        // resumed and are removed when its view is destroyed.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.fragment_search, menu);
            }

            @Override
            public boolean onMenuItemSelected(MenuItem item) {
                int id = item.getItemId();
                // Both actions call the host listener set in onAttach.
                if (id == R.id.action_cancel) {
                    mListener.onCancel();
                } else if (id == R.id.action_search) {
                    // Passes the live lists, not copies, so later edits in this fragment are
                    // visible to whatever the listener keeps.
                    mListener.onSearch(filterValues, filterDisplay);
                }
                // Reports the item as not consumed, so normal menu handling continues after the
                // listener call.
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    /**
     * The host activity must implement OnSearchListener.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // A host without the interface fails on attach with a message naming the context and
            // the interface, rather than later on the first menu tap.
            mListener = (OnSearchListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    String.format("%s must implement %s",
                            context, OnSearchListener.class.getName())
            );
        }
    }

    /**
     * Saves both lists and the picker index; onCreate reads them back instead of reseeding
     * defaults.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(SAVED_FILTERS, filterValues);
        outState.putStringArrayList(SAVED_DISPLAY, filterDisplay);
        outState.putInt(SAVED_INDEX, selectedIndex);
    }

    /**
     * Callbacks to the host for the two menu actions.
     */
    public interface OnSearchListener {
        void onCancel();
        /**
         * Both lists follow the order of the action's search filters, minus FROM_ENTRY and
         * TO_ENTRY slots, which are never added.
         */
        void onSearch(ArrayList<String> searchValues, ArrayList<String> searchDisplay);
    }

    /**
     * Presets the values before onCreate; a non-empty list stops the defaults from being seeded,
     * so it should line up with the action's filters.
     */
    public void setFilterValues(ArrayList<String> filterValues) {
        this.filterValues = filterValues;
    }

    /**
     * Presets the button texts; must have one entry per value slot, since rows read it by the same
     * position.
     */
    public void setFilterDisplay(ArrayList<String> filterDisplay) {
        this.filterDisplay = filterDisplay;
    }

    /**
     * Keeps at most one view in the layout tagged TAG_VIEW, so the picker callbacks'
     * findViewWithTag finds the button that was clicked last.
     */
    private void tagPickTarget(View target) {
        // Untagging the previous target matters because findViewWithTag returns the first match in
        // the layout, which could be an older button.
        View previous = mLayout.findViewWithTag(TAG_VIEW);
        if (previous != null) {
            previous.setTag(null);
        }
        // The tag lives only on the view and is not saved with the instance state, unlike
        // selectedIndex.
        target.setTag(TAG_VIEW);
    }
}
