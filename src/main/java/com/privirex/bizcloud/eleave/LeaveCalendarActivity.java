/*
 * Shows leave calendar events as a list of cards grouped under per-day headers and year markers.
 * The activity only hosts LeaveCalendarFragment, and the fragment seeds a filter for the current
 * month. The server result arrives as one string in executeTask, where a background thread turns
 * each row into a LeaveCalendarEntry and adds empty placeholder entries for days with no events.
 * The list then goes to LeaveCalendarAdapter on the UI thread. The adapter also answers the
 * callbacks of the two item decorations, which onResume attaches and onPause removes.
 */
package com.privirex.bizcloud.eleave;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.EntryFieldView;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ListActivity;
import com.privirex.bizcloud.helper.RecyclerFragment;
import com.privirex.bizcloud.helper.RecyclerLockAdapter;
import com.privirex.bizcloud.helper.SectionItemDecoration;
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.privirex.bizcloud.helper.YearItemDecoration;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Hosts one LeaveCalendarFragment in R.id.container under the RecyclerFragment tag string, so a
 * fragment restored after recreation is found again instead of being duplicated.
 */
public class LeaveCalendarActivity extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the field is already set while the base class's
        // onCreate runs; the same value is then passed to the fragment as its table server action
        // argument.
        mTableServerAction = ServerActionHelper.ServerAction.ELEAVE_LEAVE_CALENDAR;
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the FragmentManager has already restored the fragment, so the lookup by
        // tag returns it; a new fragment is made only when nothing carries that tag.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new LeaveCalendarFragment();
        }

        // The arguments bundle is rebuilt and set on every onCreate, on a new fragment and a
        // restored one alike.
        Bundle arguments = new Bundle();
        arguments.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(arguments);
        // Only the first creation adds the fragment; on recreation the restored fragment is
        // already attached, and adding it again would put a second copy in the container.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                    .commit();
        }
    }

    public static class LeaveCalendarFragment extends RecyclerFragment {
        /**
         * Created once per fragment in onCreate and kept across onResume calls, so the same
         * adapter instance is attached each time and keeps its list.
         */
        private LeaveCalendarAdapter mAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mAdapter = new LeaveCalendarAdapter();
            // Only a fresh fragment gets the default filter, so a restored one keeps its existing
            // filter. It is the current month, from its 1st to its last day; for example, a
            // non-leap February gives the 1st to the 28th. The first onResume sends it.
            if (savedInstanceState == null) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                String startDateString = FormatHelper.DATE_SERVER_DATE.format(calendar.getTime());
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                String endDateString = FormatHelper.DATE_SERVER_DATE.format(calendar.getTime());
                setFilterValues(new ArrayList<>(Arrays.asList(startDateString, endDateString)));
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // Both decorations are attached on every resume, and onPause removes them. The adapter
            // and layout manager are attached only when missing, so the scroll position is kept.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
            SectionItemDecoration itemDecoration = new SectionItemDecoration(getResources().getDimensionPixelSize(R.dimen.recycler_section_header_height), false, mAdapter);
            mRecyclerView.addItemDecoration(itemDecoration);
            YearItemDecoration yearItemDecoration = new YearItemDecoration(mAdapter);
            mRecyclerView.addItemDecoration(yearItemDecoration);
        }

        @Override
        public void onPause() {
            super.onPause();
            // Removes by index, higher first: removing index 0 first would shift the year
            // decoration down to index 0 and leave nothing at index 1. This relies on the section
            // and year decorations added in onResume sitting at indexes 0 and 1.
            mRecyclerView.removeItemDecorationAt(1);
            mRecyclerView.removeItemDecorationAt(0);
        }

        @Override
        protected void executeTask(@NonNull String serverActionResult) {
            // The worker gets its own clone of the shared format because a DateFormat instance is
            // not safe to use from several threads, and the shared one is still used on the UI
            // thread by the adapter.
            DateFormat serverDateFormat = (DateFormat) FormatHelper.DATE_SERVER_DATE.clone();
            ExecutorService threadExecutor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                return thread;
            });
            threadExecutor.execute(() -> {
                // If the fragment is already detached, there is no activity to post to, so the
                // task does nothing and the progress bar is left as it was.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
                List<LeaveCalendarEntry> leaveCalenderEntries = new ArrayList<>();

                // Splits the result into rows and each row into fields. Fields are read by the
                // ordinal of their LeaveCalendarColumn constant, so every row needs at least 26
                // fields or the lookup throws.
                String[] inputArray = FormatHelper.splitLevel2InputString(serverActionResult);
                // Date of the last listed entry, used for gap filling; it stays null until a row's
                // date parses.
                Date previousDate = null;

                for (String string : inputArray) {
                    String[] valueArray = FormatHelper.splitInputString(string);
                    LeaveCalendarEntry leaveCalenderEntry = new LeaveCalendarEntry(
                            valueArray[LeaveCalendarColumn.EVENTS_ID.ordinal()],
                            valueArray[LeaveCalendarColumn.EVENTS_UUID.ordinal()],
                            valueArray[LeaveCalendarColumn.GROUP_EVENT.ordinal()],
                            valueArray[LeaveCalendarColumn.EVENT_TYPE_ID.ordinal()],
                            valueArray[LeaveCalendarColumn.USER_ID.ordinal()],
                            valueArray[LeaveCalendarColumn.EVENTS_DATE.ordinal()],
                            valueArray[LeaveCalendarColumn.EVENTS_HEADING.ordinal()],
                            valueArray[LeaveCalendarColumn.EVENTS_STATUS.ordinal()],
                            valueArray[LeaveCalendarColumn.FROM_DATE.ordinal()],
                            valueArray[LeaveCalendarColumn.TO_DATE.ordinal()],
                            valueArray[LeaveCalendarColumn.LEAVE_TYPE_ID.ordinal()],
                            valueArray[LeaveCalendarColumn.NUMBER_OF_LEAVE.ordinal()],
                            valueArray[LeaveCalendarColumn.COMPANY_ID.ordinal()],
                            valueArray[LeaveCalendarColumn.EVENTS_TIME.ordinal()],
                            valueArray[LeaveCalendarColumn.EVENT_TYPE_DESCRIPTION.ordinal()],
                            valueArray[LeaveCalendarColumn.DISPLAY.ordinal()],
                            valueArray[LeaveCalendarColumn.EVENT_STATUS_DESCRIPTION.ordinal()],
                            valueArray[LeaveCalendarColumn.USERNAME.ordinal()],
                            valueArray[LeaveCalendarColumn.LEAVE_APPROVAL_TYPE_ID.ordinal()],
                            valueArray[LeaveCalendarColumn.FULLNAME.ordinal()],
                            valueArray[LeaveCalendarColumn.COMPANY_NAME.ordinal()],
                            valueArray[LeaveCalendarColumn.LEAVE_NUMBER_OF_DAY.ordinal()],
                            valueArray[LeaveCalendarColumn.LEAVE_DAY_PERIOD.ordinal()],
                            valueArray[LeaveCalendarColumn.LEAVE_CODE.ordinal()],
                            valueArray[LeaveCalendarColumn.LEAVE_TYPE.ordinal()],
                            valueArray[LeaveCalendarColumn.COLOR_CODE.ordinal()]
                    );

                    // A row whose date fails to parse is still added but takes no part in gap
                    // filling, and previousDate is left as it was.
                    Date currentDate = null;
                    try {
                        currentDate = serverDateFormat.parse(valueArray[LeaveCalendarColumn.EVENTS_DATE.ordinal()]);
                    } catch (ParseException exception) {
                        exception.printStackTrace();
                    }
                    Calendar calendar = Calendar.getInstance();

                    // The first parsed date becomes the starting point, so no placeholders are
                    // made before the first listed date or after the last one.
                    if (previousDate == null) {
                        previousDate = currentDate;
                    }
                    // For each whole day strictly between the previous and current dates, a
                    // placeholder is added ahead of the current row. With the 3rd and the 6th, the
                    // calendar steps to the 4th and 5th, adding two placeholders, then reaches the
                    // 6th, which is not before the current date, and the loop ends. Equal dates,
                    // or a current date earlier than the previous one, add nothing and leave
                    // previousDate unchanged. Calendar.add rolls over months, so going from the
                    // 31st to the 2nd of the next month adds one placeholder for the 1st.
                    if (currentDate != null && currentDate.after(previousDate)) {
                        calendar.setTime(previousDate);
                        do {
                            calendar.add(Calendar.DAY_OF_MONTH, 1);
                            if (calendar.getTime().before(currentDate)) {
                                // Formatted with the same server format, so placeholders carry
                                // date strings in the same form as real entries, which isSection
                                // compares as text.
                                LeaveCalendarEntry emptyEntry = new LeaveCalendarEntry(serverDateFormat.format(calendar.getTime()));
                                leaveCalenderEntries.add(emptyEntry);
                            }
                        } while (calendar.getTime().before(currentDate));
                        previousDate = currentDate;
                    }

                    if (previousDate != null) {
                        calendar.setTime(previousDate);
                    }

                    leaveCalenderEntries.add(leaveCalenderEntry);
                }

                // Reads the activity again, since the fragment may have been detached while
                // parsing ran; if it was, the parsed list is dropped.
                activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        // The list is replaced and fully rebound on the UI thread only, so the
                        // worker never touches the adapter.
                        mAdapter.setLeaveCalenderEntries(leaveCalenderEntries);
                        mAdapter.notifyDataSetChanged();
                        mProgressBar.setVisibility(View.GONE);
                    });
                }
            });
            threadExecutor.shutdown();
        }

        /**
         * Besides binding cards, answers both decorations: the section callbacks report where a
         * new date begins and its header and day text, and the year callbacks report where a new
         * year begins and its label.
         */
        private static class LeaveCalendarAdapter extends RecyclerLockAdapter<LeaveCalendarAdapter.LeaveCalendarViewHolder>
                implements SectionItemDecoration.SectionCallback, YearItemDecoration.YearCallback {
            /**
             * Null until the first result arrives; getItemCount then reports 0, so no row is bound
             * before then.
             */
            private List<LeaveCalendarEntry> leaveCalenderEntries;
            /**
             * Position of the one expanded row, or -1 for none; storing a single position means
             * expanding one row collapses any other.
             */
            private int mExpandedPosition = -1;

            public void setLeaveCalenderEntries(List<LeaveCalendarEntry> leaveCalenderEntries) {
                this.leaveCalenderEntries = leaveCalenderEntries;
            }

            @NonNull
            @Override
            public LeaveCalendarViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_eleave_leave_calendar_entry, parent, false);
                return new LeaveCalendarViewHolder(view);
            }

            @Override
            public void onBindViewHolder(@NonNull LeaveCalendarViewHolder holder, int position) {
                holder.bindData(leaveCalenderEntries.get(position));
                // Expansion state is applied on every bind because holders are recycled: a holder
                // that showed the expanded row must collapse when it is rebound to another
                // position.
                final boolean isExpanded = (position == mExpandedPosition);
                holder.viewExpansion.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
                // The listener captures this bind's position and isExpanded, and
                // notifyDataSetChanged rebinds every row after each toggle, so the captured values
                // are renewed. Rows without a username, which includes every placeholder, ignore
                // clicks. Tapping the expanded row sets -1 and collapses it.
                holder.itemView.setOnClickListener(view -> {
                    if (!TextUtils.isEmpty(leaveCalenderEntries.get(position).getUsername())) {
                        mExpandedPosition = isExpanded ? -1 : position;
                        notifyDataSetChanged();
                    }
                });
            }

            @Override
            public int getItemCount() {
                return leaveCalenderEntries == null ? 0 : leaveCalenderEntries.size();
            }

            @Override
            public boolean isSection(int position) {
                // A header starts at row 0 and wherever the date string differs from the row
                // above. The comparison is textual, so rows are grouped only when equal dates are
                // adjacent: for dates A, A, B, A the headers fall at rows 0, 2 and 3.
                return position == 0 || !leaveCalenderEntries.get(position).getEventDate().contentEquals(leaveCalenderEntries.get(position - 1).getEventDate());
            }

            @Override
            public CharSequence getSectionHeader(int position) {
                try {
                    // Parses with the shared server format on the UI thread and formats the result
                    // with CALENDAR_DISPLAY; a date that does not parse yields an empty header.
                    Date date = FormatHelper.DATE_SERVER_DATE.parse(leaveCalenderEntries.get(position).getEventDate());
                    if (date != null) {
                        return FormatHelper.CALENDAR_DISPLAY.format(date);
                    }
                } catch (ParseException exception) {
                    exception.printStackTrace();
                }
                return "";
            }

            @Override
            public CharSequence getSectionDay(int position) {
                try {
                    // Same parse as getSectionHeader, but formatted with DATE_DAY; a date that
                    // does not parse yields empty text.
                    Date date = FormatHelper.DATE_SERVER_DATE.parse(leaveCalenderEntries.get(position).getEventDate());
                    if (date != null) {
                        return FormatHelper.DATE_DAY.format(date);
                    }
                } catch (ParseException exception) {
                    exception.printStackTrace();
                }
                return "";
            }

            @Override
            public boolean isNewYear(int position) {
                // Row 0 always gets a year marker. Later rows get one only when their year is
                // greater than the year of the row above, so a drop back to an earlier year shows
                // none, and a parse failure on either row also gives false.
                if (position == 0) {
                    return true;
                } else {
                    try {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(FormatHelper.INPUT_DATE_FORMAT.parse(leaveCalenderEntries.get(position).getEventDate()));
                        int currentYear = calendar.get(Calendar.YEAR);
                        calendar.setTime(FormatHelper.INPUT_DATE_FORMAT.parse(leaveCalenderEntries.get(position - 1).getEventDate()));
                        int previousYear = calendar.get(Calendar.YEAR);
                        return currentYear > previousYear;
                    } catch (ParseException exception) {
                        exception.printStackTrace();
                        return false;
                    }
                }
            }

            @Override
            public CharSequence getYear(int position) {
                // If the date does not parse, the calendar keeps the current time, so the current
                // year is returned.
                Calendar calendar = Calendar.getInstance();
                try {
                    calendar.setTime(FormatHelper.INPUT_DATE_FORMAT.parse(leaveCalenderEntries.get(position).getEventDate()));
                } catch (ParseException exception) {
                    exception.printStackTrace();
                }
                return String.format("%s", calendar.get(Calendar.YEAR));
            }

            /**
             * Holds the views of one card, looked up once when the holder is made and reused on
             * every bind.
             */
            static class LeaveCalendarViewHolder extends RecyclerView.ViewHolder {
                private final CardView cardView;
                private final View cardLayout;
                private final TextView textCompanyName;
                private final TextView textUsername;
                private final View viewExpansion;
                private final EntryFieldView entryFullname;
                private final EntryFieldView entryFromDate;
                private final EntryFieldView entryToDate;
                private final EntryFieldView entryNumberOfDay;
                private final TextView textStatus;

                public LeaveCalendarViewHolder(@NonNull View itemView) {
                    super(itemView);
                    cardView = itemView.findViewById(R.id.leave_calendar_card);
                    cardLayout = itemView.findViewById(R.id.leave_calendar_layout);
                    textCompanyName = itemView.findViewById(R.id.leave_calendar_company_name);
                    textUsername = itemView.findViewById(R.id.leave_calendar_username);
                    viewExpansion = itemView.findViewById(R.id.leave_calendar_expansion);
                    entryFullname = itemView.findViewById(R.id.leave_calendar_fullname);
                    entryFromDate = itemView.findViewById(R.id.leave_calendar_from_date);
                    entryToDate = itemView.findViewById(R.id.leave_calendar_to_date);
                    entryNumberOfDay = itemView.findViewById(R.id.leave_calendar_number_of_day);
                    textStatus = itemView.findViewById(R.id.leave_calendar_status);
                }

                /**
                 * Every branch sets both the on and the off state of its view, because recycled
                 * holders keep whatever the last bound row set.
                 */
                private void bindData(LeaveCalendarEntry leaveCalenderEntry) {
                    if (!TextUtils.isEmpty(leaveCalenderEntry.getColorCode())) {
                        // Color.parseColor accepts forms such as #RRGGBB and throws
                        // IllegalArgumentException on others; an empty code falls back to
                        // R.color.list_card.
                        cardView.setCardBackgroundColor(Color.parseColor(leaveCalenderEntry.getColorCode()));
                    } else {
                        cardView.setCardBackgroundColor(ContextCompat.getColor(cardView.getContext(), R.color.list_card));
                    }
                    // Only rows with an event UUID get the layout drawable; placeholders and other
                    // rows have their background resource cleared.
                    if (!TextUtils.isEmpty(leaveCalenderEntry.getEventUUID())) {
                        cardLayout.setBackground(ContextCompat.getDrawable(cardView.getContext(), R.drawable.leave_calendar_layout));
                    } else {
                        cardLayout.setBackgroundResource(0);
                    }
                    textCompanyName.setText(leaveCalenderEntry.getCompanyName());
                    if (TextUtils.isEmpty(leaveCalenderEntry.getCompanyName())) {
                        textCompanyName.setVisibility(View.GONE);
                    } else {
                        textCompanyName.setVisibility(View.VISIBLE);
                    }
                    if (TextUtils.isEmpty(leaveCalenderEntry.getEventStatusDescription())) {
                        textStatus.setVisibility(View.GONE);
                    } else {
                        textStatus.setVisibility(View.VISIBLE);
                    }
                    if (TextUtils.isEmpty(leaveCalenderEntry.getUsername())) {
                        textUsername.setVisibility(View.GONE);
                    } else {
                        textUsername.setVisibility(View.VISIBLE);
                    }
                    if (!TextUtils.isEmpty(leaveCalenderEntry.getUsername())) {
                        // The username line reads as "username (leaveCode)"; without a username
                        // the text is cleared as well as hidden.
                        textUsername.setText(String.format("%s (%s)", leaveCalenderEntry.getUsername(), leaveCalenderEntry.getLeaveCode()));
                    } else {
                        textUsername.setText("");
                    }
                    entryFullname.setValue(leaveCalenderEntry.getFullname());
                    entryFromDate.setValue(leaveCalenderEntry.getFromDate());
                    entryToDate.setValue(leaveCalenderEntry.getToDate());
                    // A value of 2 shows as "2 day(s)"; the value is inserted as given, so an
                    // empty one gives " day(s)".
                    entryNumberOfDay.setValue(String.format("%s day(s)", leaveCalenderEntry.getLeaveNumberOfDay()));
                    textStatus.setText(leaveCalenderEntry.getEventStatusDescription());
                }
            }
        }

        /**
         * Immutable row of the server result, with one string per LeaveCalendarColumn in the same
         * order as the constructor parameters; dates and numbers are all kept as text.
         */
        private static class LeaveCalendarEntry {
            private final String eventID;
            private final String eventUUID;
            private final String groupEvent;
            private final String eventTypeID;
            private final String userID;
            private final String eventDate;
            private final String eventHeading;
            private final String eventStatus;
            private final String fromDate;
            private final String toDate;
            private final String leaveTypeID;
            private final String numberOfLeave;
            private final String companyID;
            private final String eventTime;
            private final String eventTypeDescription;
            private final String display;
            private final String eventStatusDescription;
            private final String username;
            private final String leaveApprovalTypeID;
            private final String fullname;
            private final String companyName;
            private final String leaveNumberOfDay;
            private final String leaveDayPeriod;
            private final String leaveCode;
            private final String leaveType;
            private final String colorCode;

            public LeaveCalendarEntry(String eventID, String eventUUID, String groupEvent, String eventTypeID, String userID, String eventDate,
                                      String eventHeading, String eventStatus, String fromDate, String toDate, String leaveTypeID, String numberOfLeave,
                                      String companyID, String eventTime, String eventTypeDescription, String display, String eventStatusDescription,
                                      String username, String leaveApprovalTypeID, String fullname, String companyName, String leaveNumberOfDay,
                                      String leaveDayPeriod, String leaveCode, String leaveType, String colorCode) {
                this.eventID = eventID;
                this.eventUUID = eventUUID;
                this.groupEvent = groupEvent;
                this.eventTypeID = eventTypeID;
                this.userID = userID;
                this.eventDate = eventDate;
                this.eventHeading = eventHeading;
                this.eventStatus = eventStatus;
                this.fromDate = fromDate;
                this.toDate = toDate;
                this.leaveTypeID = leaveTypeID;
                this.numberOfLeave = numberOfLeave;
                this.companyID = companyID;
                this.eventTime = eventTime;
                this.eventTypeDescription = eventTypeDescription;
                this.display = display;
                this.eventStatusDescription = eventStatusDescription;
                this.username = username;
                this.leaveApprovalTypeID = leaveApprovalTypeID;
                this.fullname = fullname;
                this.companyName = companyName;
                this.leaveNumberOfDay = leaveNumberOfDay;
                this.leaveDayPeriod = leaveDayPeriod;
                this.leaveCode = leaveCode;
                this.leaveType = leaveType;
                this.colorCode = colorCode;
            }

            /**
             * Placeholder for a day with no events: every field is empty except eventDate. The row
             * therefore gets the default card color and no layout drawable, its name and status
             * lines are hidden, and it cannot expand.
             */
            public LeaveCalendarEntry(String eventDate) {
                this("", "", "", "", "", eventDate, "", "", "", "", "", "", "", "",
                        "", "", "", "", "",
                        "", "", "", "", "", "",
                        "");
            }

            public String getEventID() {
                return eventID;
            }

            public String getEventUUID() {
                return eventUUID;
            }

            public String getGroupEvent() {
                return groupEvent;
            }

            public String getEventTypeID() {
                return eventTypeID;
            }

            public String getUserID() {
                return userID;
            }

            /**
             * Compared as text in isSection and parsed by the section and year callbacks, so it
             * must stay in the server date format.
             */
            public String getEventDate() {
                return eventDate;
            }

            public String getEventHeading() {
                return eventHeading;
            }

            public String getEventStatus() {
                return eventStatus;
            }

            public String getFromDate() {
                return fromDate;
            }

            public String getToDate() {
                return toDate;
            }

            public String getLeaveTypeID() {
                return leaveTypeID;
            }

            public String getNumberOfLeave() {
                return numberOfLeave;
            }

            public String getCompanyID() {
                return companyID;
            }

            public String getEventTime() {
                return eventTime;
            }

            public String getEventTypeDescription() {
                return eventTypeDescription;
            }

            public String getDisplay() {
                return display;
            }

            public String getEventStatusDescription() {
                return eventStatusDescription;
            }

            public String getUsername() {
                return username;
            }

            public String getLeaveApprovalTypeID() {
                return leaveApprovalTypeID;
            }

            public String getFullname() {
                return fullname;
            }

            public String getCompanyName() {
                return companyName;
            }

            public String getLeaveNumberOfDay() {
                return leaveNumberOfDay;
            }

            public String getLeaveDayPeriod() {
                return leaveDayPeriod;
            }

            public String getLeaveCode() {
                return leaveCode;
            }

            public String getLeaveType() {
                return leaveType;
            }

            public String getColorCode() {
                return colorCode;
            }
        }

        /**
         * Position of each field within a server row. ordinal() is used as the array index, so the
         * constants must stay in the server's column order; inserting or moving one shifts every
         * later field.
         */
        private enum LeaveCalendarColumn {
            EVENTS_ID,
            EVENTS_UUID,
            GROUP_EVENT,
            EVENT_TYPE_ID,
            USER_ID,
            /**
             * Read twice: once stored as eventDate, and once parsed with the server date format
             * for gap filling.
             */
            EVENTS_DATE,
            EVENTS_HEADING,
            EVENTS_STATUS,
            FROM_DATE,
            TO_DATE,
            LEAVE_TYPE_ID,
            NUMBER_OF_LEAVE,
            COMPANY_ID,
            EVENTS_TIME,
            EVENT_TYPE_DESCRIPTION,
            DISPLAY,
            EVENT_STATUS_DESCRIPTION,
            USERNAME,
            LEAVE_APPROVAL_TYPE_ID,
            FULLNAME,
            COMPANY_NAME,
            LEAVE_NUMBER_OF_DAY,
            LEAVE_DAY_PERIOD,
            LEAVE_CODE,
            LEAVE_TYPE,
            /**
             * Last constant, with ordinal 25, which is why a row must have 26 fields.
             */
            COLOR_CODE
        }
    }
}
