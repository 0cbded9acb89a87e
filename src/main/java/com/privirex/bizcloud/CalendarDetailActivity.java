/*
 * Shows the calendar entries for one day. The year, month and day arrive as intent extras, and
 * onCreate sends a server request for that day. The reply comes back through onActionComplete, is
 * parsed on a background thread into type-name and name pairs, and is listed in a RecyclerView. A
 * second reply kind splits one record into values, labels them from a Type's parameter list and
 * shows them in a dialog through an ArrayAdapter. The progress bar stays visible from the request
 * until the parsed list is bound.
 */
package com.privirex.bizcloud;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privirex.bizcloud.helper.BaseActivity;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CalendarDetailActivity extends BaseActivity {

    /**
     * Intent extra keys read in onCreate. A missing extra is read as 0 and is sent to the server
     * as the string "0".
     */
    public static final String KEY_YEAR = "com.privirex.bizcloud.CalendarEntryActivity.KEY_YEAR";
    public static final String KEY_MONTH = "com.privirex.bizcloud.CalendarEntryActivity.KEY_MONTH";
    public static final String KEY_DAY = "com.privirex.bizcloud.CalendarEntryActivity.KEY_DAY";
    private CalendarEntryAdapter mAdapter;
    private ProgressBar mProgressBar;
    /**
     * Holds the Type whose labels name the fields of an ACTIVITY_CALENDAR_DETAILS_ENTRY reply. It
     * is reset to null once that reply's dialog has been built.
     */
    private Type pendingType = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_detail);
        mProgressBar = findViewById(R.id.progress_bar);

        RecyclerView mRecyclerView = findViewById(android.R.id.list);
        mAdapter = new CalendarEntryAdapter();
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        int year = getIntent().getIntExtra(KEY_YEAR, 0);
        int month = getIntent().getIntExtra(KEY_MONTH, 0);
        int day = getIntent().getIntExtra(KEY_DAY, 0);
        // The numbers are not padded, so month 5 becomes "5" and not "05", both in the title and
        // in the request.
        String yearStr = Integer.toString(year);
        String monthStr = Integer.toString(month);
        String dayStr = Integer.toString(day);


        setTitle(String.format("%s-%s-%s", dayStr, monthStr, yearStr));
        // The reply arrives later through onActionComplete, so the progress bar is only hidden
        // after that reply has been parsed and bound.
        mServerActionHelper.getAction(ServerActionHelper.ServerAction.ACTIVITY_CALENDAR_DETAILS, yearStr, monthStr, dayStr);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.calendar_entry, menu);
        return true;
    }

    @Override
    public void onActionComplete(ServerActionHelper.ServerAction serverAction, String result, boolean isSuccess) {
        switch (serverAction) {
            case ACTIVITY_CALENDAR_DETAILS: {
                // show popup and do not run code if result is empty or message
                if (TextUtils.isEmpty(result) || result.contentEquals("Your account expired.")) {
                    new AlertDialog.Builder(this).setMessage("Error").setPositiveButton(android.R.string.ok, null).show();
                    break;
                }

                // A single daemon thread parses the reply off the UI thread. Because it is a
                // daemon, it does not hold the process open if the screen goes away mid-parse.
                ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
                    Thread t = new Thread(r);
                    t.setDaemon(true);
                    return t;
                });

                executor.execute(() -> {
                    runOnUiThread(() -> {
                        mProgressBar.setVisibility(View.VISIBLE);
                    });

                    // A fresh list is filled and then handed over whole, so the adapter never sees
                    // a half-built list.
                    List<CalendarEntry> calendarEntryList = new ArrayList<>();

                    // Newlines become spaces before the record split, and each record is then
                    // split into fields. Every record must yield at least two fields: the first is
                    // the type name and the second the name, and any further fields are dropped.
                    String[] calendarEntryArray = FormatHelper.splitLevel2InputString(result.replace("\n", " "));
                    for (String s : calendarEntryArray) {
                        System.out.println(s);

                        String[] valueArray = FormatHelper.splitInputString(s);
                        CalendarEntry calendarEntry = new CalendarEntry(valueArray[0], valueArray[1]);
                        calendarEntryList.add(calendarEntry);
                    }
                    // Adapter and view updates have to run on the UI thread, so the finished list
                    // is posted back there. notifyDataSetChanged then rebinds every row.
                    runOnUiThread(() -> {
                        mAdapter.setCalendarEntries(calendarEntryList);
                        mAdapter.notifyDataSetChanged();
                        mProgressBar.setVisibility(View.GONE);
                    });
                });
                // shutdown accepts no new tasks but lets the queued parse finish, after which the
                // thread ends. A new executor is created for each reply.
                executor.shutdown();
                break;
            }
            case ACTIVITY_CALENDAR_DETAILS_ENTRY: {
                // Each label of pendingType is paired with the value at the same index, so values
                // needs at least as many fields as there are labels. For EVENT that is six fields,
                // and the first row pairs the label "Event" with values[0].
                String[] values = FormatHelper.splitInputString(result);
                List<CalendarEntryRow> calendarEntryRows = new ArrayList<>();
                for (int i = 0; i < pendingType.getParams().length; i++) {
                    calendarEntryRows.add(new CalendarEntryRow(pendingType.getParams()[i], values[i]));
                }
                mProgressBar.setVisibility(View.GONE);
                new AlertDialog.Builder(this)
                        .setAdapter(new CalendarEntryRowArrayAdapter(this, calendarEntryRows), null)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                pendingType = null;
                break;
            }
        }
        // Runs for every action, including the error dialog path, which only breaks out of the
        // switch.
        super.onActionComplete(serverAction, result, isSuccess);
    }

    /**
     * Binds CalendarEntry objects to rows. The list is replaced whole by setCalendarEntries and is
     * null until the first reply, which getItemCount reports as zero rows.
     */
    private static class CalendarEntryAdapter extends RecyclerView.Adapter<CalendarEntryAdapter.CalendarEntryViewHolder> implements View.OnClickListener {
        private List<CalendarEntry> calendarEntries;

        public void setCalendarEntries(List<CalendarEntry> calendarEntries) {
            this.calendarEntries = calendarEntries;
        }

        @NonNull
        @Override
        public CalendarEntryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_calendar_detail_entry, parent, false);
            // The adapter itself is the one click listener shared by every row view.
            view.setOnClickListener(this);
            return new CalendarEntryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull CalendarEntryViewHolder holder, int position) {
            holder.bindData(calendarEntries.get(position));
        }

        @Override
        public int getItemCount() {
            return calendarEntries == null ? 0 : calendarEntries.size();
        }

        @Override
        public void onClick(View v) {
        }

        static class CalendarEntryViewHolder extends RecyclerView.ViewHolder {
            private final TextView textTypeName;
            private final TextView textName;

            public CalendarEntryViewHolder(View itemView) {
                super(itemView);
                textTypeName = itemView.findViewById(R.id.calendar_detail_entry_type);
                textName = itemView.findViewById(R.id.calendar_detail_entry_name);
            }

            private void bindData(CalendarEntry calendarEntry) {
                textTypeName.setText(calendarEntry.getTypeName());
                textName.setText(calendarEntry.getName());
            }

        }
    }

    private static class CalendarEntry {
        private final String typeName;
        private final String name;

        private CalendarEntry(String typeName, String name) {
            this.typeName = typeName;
            this.name = name;
        }

        String getTypeName() {
            return typeName;
        }

        String getName() {
            return name;
        }

    }

    private static class CalendarEntryRow {
        private final String parameter;
        private final String value;

        private CalendarEntryRow(String parameter, String value) {
            this.parameter = parameter;
            this.value = value;
        }

        String getParameter() {
            return parameter;
        }

        String getValue() {
            return value;
        }
    }

    /**
     * The first vararg of each constant is its display name and the rest are field labels.
     * getParams returns all of them, so the display name becomes the label of the first dialog
     * row.
     */
    private enum Type {
        EVENT("Event", "location", "time", "status", "username", "customer name"),
        LEAVE("Leave", "date from", "date to", "status", "username", "day count"),
        SERVICE_HISTORY("Service History", "customer name", "username"),
        SERVICE_REMINDER("Service Reminder", "customer name", "username"),
        CASE("Case", "description", "status", "username", "customer name"),
        TASK("Task", "description", "status", "username", "customer name");

        private final String[] params;

        Type(String... params) {
            this.params = params;
        }

        String[] getParams() {
            return params;
        }
    }

    /**
     * Feeds the detail dialog and reuses the main list's row layout: the type view shows the
     * parameter label and the name view shows its value. A ViewHolder stored as the view's tag
     * means findViewById runs only when a row is first inflated; recycled views are just
     * re-filled.
     */
    static class CalendarEntryRowArrayAdapter extends ArrayAdapter<CalendarEntryRow> {
        private final List<CalendarEntryRow> values;

        CalendarEntryRowArrayAdapter(Context context, List<CalendarEntryRow> values) {
            super(context, R.layout.activity_calendar_detail_entry, values);
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            CalendarEntryRow calendarEntryRow = values.get(position);
            ViewHolder viewHolder;
            if (view == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                view = layoutInflater.inflate(R.layout.activity_calendar_detail_entry, parent, false);
                viewHolder = new ViewHolder();

                viewHolder.textParameter = view.findViewById(R.id.calendar_detail_entry_type);
                viewHolder.textValue = view.findViewById(R.id.calendar_detail_entry_name);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            viewHolder.textParameter.setText(calendarEntryRow.getParameter());
            viewHolder.textValue.setText(calendarEntryRow.getValue());
            return view;
        }

        static class ViewHolder {
            private TextView textParameter;
            private TextView textValue;
        }
    }
}
