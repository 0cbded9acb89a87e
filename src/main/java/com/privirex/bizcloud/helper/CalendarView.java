/*
 * Compound view that shows one month as a 42-cell grid, starting on the Sunday on or before the
 * 1st, under a title formatted with a configurable pattern. mCurrentMonth is the shared state. The
 * previous and next buttons and horizontal flings move it by one month, updateCalendar rebuilds
 * the cells and adapter from it, and the adapter reads it to grey out days from neighbouring
 * months. Events passed in are drawn as backgrounds on their days. Taps and month changes are
 * forwarded to the EventHandler, which must be set before the user interacts, because the handlers
 * call it directly.
 */
package com.privirex.bizcloud.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.privirex.bizcloud.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class CalendarView extends LinearLayout {

    /**
     * Six rows of seven days is enough for any month. For example, a 31-day month whose 1st is a
     * Saturday needs 6 leading cells plus 31, which is 37.
     */
    private final static int DAYS_COUNT = 42;
    /**
     * Used when the layout gives no java_date_format attribute; the pattern gives the full month
     * name and a four-digit year.
     */
    private final static String DATE_FORMAT  = "MMMM yyyy";

    private String mDateFormat;
    /**
     * Only its month and year affect the grid. The adapter reads this same field when it draws
     * each cell.
     */
    private Calendar mCurrentMonth = Calendar.getInstance();
    private ImageView buttonPrevious;
    private ImageView buttonNext;
    private TextView textDate;
    private TextView textSunday;
    private TextView textMonday;
    private TextView textTuesday;
    private TextView textWednesday;
    private TextView textThursday;
    private TextView textFriday;
    private TextView textSaturday;
    private GridView gridDate;
    private GestureDetector mGestureDetector;
    private EventHandler mEventHandler;
    /**
     * May be null, in which case no event backgrounds are drawn.
     */
    private HashSet<Event> mEvents;

    /**
     * Like the other two constructors, this one inflates the layout and looks up the child views,
     * using the default title format.
     */
    public CalendarView(Context context) {
        super(context);
        initControl(context, null);
    }

    public CalendarView(@NonNull Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initControl(context, attributeSet);
    }

    public CalendarView(@NonNull Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        initControl(context, attributeSet);
    }

    // Initialize view

    private void initControl(@NonNull Context context, AttributeSet attributeSet) {
        // Inflating must come first, because findViewById searches the inflated children.
        // updateCalendar runs last, because it needs gridDate and textDate.
        LayoutInflater.from(context).inflate(R.layout.view_calendar, this);
        mGestureDetector = new GestureDetector(getContext(), new FlingListener());
        loadDateFormat(attributeSet);
        assignUIElements();
        assignClickHandlers();
        updateCalendar();
    }

    /**
     * With no attributes or no java_date_format value, getString returns null and the default
     * pattern is used.
     */
    private void loadDateFormat(AttributeSet attributeSet) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet, R.styleable.CalendarView);

        try {
            mDateFormat = typedArray.getString(R.styleable.CalendarView_java_date_format);
            if (mDateFormat == null) {
                mDateFormat = DATE_FORMAT;
            }
        }finally{
            // Done in finally so the TypedArray is recycled even if reading it throws.
            typedArray.recycle();
        }
    }

    private void assignUIElements() {
        buttonPrevious = findViewById(R.id.calendar_previous);
        buttonNext = findViewById(R.id.calendar_next);
        textDate = findViewById(R.id.calendar_date);

        textSunday = findViewById(R.id.calendar_sunday);
        textMonday = findViewById(R.id.calendar_monday);
        textTuesday = findViewById(R.id.calendar_tuesday);
        textWednesday = findViewById(R.id.calendar_wednesday);
        textThursday = findViewById(R.id.calendar_thursday);
        textFriday = findViewById(R.id.calendar_friday);
        textSaturday = findViewById(R.id.calendar_saturday);

        gridDate = findViewById(R.id.calendar_grid);

        // Returns the detector's result, so touches it does not consume still reach the grid for
        // item clicks.
        gridDate.setOnTouchListener((view, motionEvent) -> mGestureDetector.onTouchEvent(motionEvent));
    }

    private void assignClickHandlers() {
        buttonPrevious.setOnClickListener(view -> showPreviousMonth());
        textDate.setOnClickListener(views -> mEventHandler.onDateClick());
        buttonNext.setOnClickListener(view -> showNextMonth());

        // The item is that cell's own cloned Calendar, which may fall in the previous or next
        // month.
        gridDate.setOnItemClickListener((adapterView, view, i, l) -> mEventHandler.onDayClick((Calendar) adapterView.getItemAtPosition(i)));
    }

    /**
     * Calendar.add rolls the year, so December plus one becomes January of the next year. The
     * handler gets the live mCurrentMonth instance, not a copy.
     */
    private void showNextMonth() {
        mCurrentMonth.add(Calendar.MONTH, 1);
        updateCalendar();
        mEventHandler.onNextClick(mCurrentMonth);
    }

    private void showPreviousMonth() {
        mCurrentMonth.add(Calendar.MONTH, -1);
        updateCalendar();
        mEventHandler.onPreviousClick(mCurrentMonth);
    }

    /**
     * Returns the live instance; changing it does not redraw until updateCalendar is called.
     */
    public Calendar getCurrentMonth() {
        return mCurrentMonth;
    }

    /**
     * Keeps the caller's instance, so later navigation changes the caller's Calendar too.
     */
    public void setCurrentMonth(Calendar calendar){
        mCurrentMonth = calendar;
        updateCalendar();
    }

    /**
     * Only stores the set; nothing is redrawn until the next updateCalendar.
     */
    public void setEvents(HashSet<Event> events) {
        mEvents = events;
    }

    private void updateCalendar() {
        updateCalendar(mEvents);
    }

    /**
     * DAY_OF_WEEK counts Sunday as 1, so column 0 is always Sunday. For example, if the 1st is a
     * Wednesday (4), monthBeginningCell is 3 and the grid starts three days earlier on Sunday.
     * Each cell is a clone, so stepping the cursor does not change cells already added.
     */
    public void updateCalendar(HashSet<Event> events) {
        mEvents = events;
        ArrayList<Calendar> cells = new ArrayList<>();
        // Cloned so that setting day 1 and stepping forward leave mCurrentMonth untouched.
        Calendar calendar = (Calendar) mCurrentMonth.clone();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        int monthBeginningCell = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        calendar.add(Calendar.DAY_OF_MONTH, -monthBeginningCell);

        while (cells.size() < DAYS_COUNT) {
            cells.add((Calendar) calendar.clone());
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        gridDate.setAdapter(new CalendarAdapter(getContext(), cells, events));

        // Locale.US keeps month names in English whatever the device language.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(mDateFormat, Locale.US);
        textDate.setText(simpleDateFormat.format(mCurrentMonth.getTime()));
    }

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    public interface EventHandler {
        void onDayClick(Calendar calendar);
        void onDateClick();
        void onNextClick(Calendar calendar);
        void onPreviousClick(Calendar calendar);
    }

    /**
     * Each cell is inflated from view_calendar_day and cast to a TextView, so that layout's root
     * must be a TextView.
     */
    private class CalendarAdapter extends ArrayAdapter<Calendar> {

        private final LayoutInflater layoutInflater;
        private HashSet<Event> events;

        CalendarAdapter(@NonNull Context context, ArrayList<Calendar> days, HashSet<Event> events) {
            super(context, R.layout.view_calendar_day, days);

            // A null set leaves the field null, and the event loop is then skipped.
            if (events != null) {
                this.events = events;
            }

            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public @NonNull View getView(int i, View view, @NonNull ViewGroup viewGroup) {
            // Fallbacks used only if getItem returns null.
            int day = 0;
            int month = 0;
            int year = 1970;
            Calendar calendar = getItem(i);
            if (calendar != null) {
                day = calendar.get(Calendar.DAY_OF_MONTH);
                month = calendar.get(Calendar.MONTH);
                year = calendar.get(Calendar.YEAR);
            }

            Calendar currentMonth = mCurrentMonth;

            Calendar today = Calendar.getInstance();

            if (view == null) {
                view = layoutInflater.inflate(R.layout.view_calendar_day, viewGroup, false);
            }

            // The today check comes first, so an event dated today is only remembered and never
            // drawn by the else branch. Scanning stops at the first other event matching this
            // cell's date, so only one event background is shown per day.
            Event todayEvent = null;
            if (events != null) {
                for (Event event : events) {
                    Calendar eventCalendar = event.getCalendar();

                    if (eventCalendar.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH) && eventCalendar.get(Calendar.MONTH) == today.get(Calendar.MONTH ) && eventCalendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
                        todayEvent = event;
                    } else if (eventCalendar.get(Calendar.DAY_OF_MONTH) == day && eventCalendar.get(Calendar.MONTH) == month && eventCalendar.get(Calendar.YEAR) == year) {
                        StateListDrawable drawable = getEventDrawable(view, event);
                        view.setBackground(drawable);
                        break;
                    }
                }
            }

            TextView textView = (TextView)view;
            // Typeface and colour are reset on every call because views are recycled between
            // cells.
            textView.setTypeface(null, Typeface.NORMAL);
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.calendarDate));

            // Today's cell gets the today drawable only when some event falls on today.
            if (day == today.get(Calendar.DAY_OF_MONTH) && month == today.get(Calendar.MONTH) && year == today.get(Calendar.YEAR) && todayEvent != null) {
                view.setBackground(getTodayDrawable(view, todayEvent.getEventText()));
            }

            // Days outside the displayed month and year get the inactive colour.
            if (month == currentMonth.get(Calendar.MONTH) && year == currentMonth.get(Calendar.YEAR)) {
                if (day == currentMonth.get(Calendar.DATE) && month == today.get(Calendar.MONTH)) {
                    today.get(Calendar.YEAR);
                }

            } else {
                textView.setTextColor(ContextCompat.getColor(getContext(), R.color.calendarDateInactive));
            }

            if(calendar != null) {
                textView.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
            }

            return view;
        }

        /**
         * The pressed state is added before the wildcard because StateListDrawable uses the first
         * matching state. The two drawables differ only in the first colour.
         */
        private StateListDrawable getEventDrawable(@NonNull View view, Event event) {
            Drawable drawable = new EventDrawable(view, 20, ContextCompat.getColor(getContext(), R.color.calendarCircle), ContextCompat.getColor(getContext(), R.color.calendarCircle), event.getEventText());
            Drawable drawablePressed = new EventDrawable(view, 20, ContextCompat.getColor(getContext(), R.color.colorAccent), ContextCompat.getColor(getContext(), R.color.calendarCircle), event.getEventText());

            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, drawablePressed);
            stateListDrawable.addState(StateSet.WILD_CARD, drawable);
            return stateListDrawable;
        }

        /**
         * Same state order as the event drawable. The pressed version changes only its first
         * colour to the accent colour.
         */
        private StateListDrawable getTodayDrawable(@NonNull View view, String text) {
            Drawable drawable = new TodayDrawable(view, 20, ContextCompat.getColor(getContext(), R.color.calendarBackground), ContextCompat.getColor(getContext(), R.color.colorAccent), Color.WHITE, text);
            Drawable drawablePressed = new TodayDrawable(view, 20, ContextCompat.getColor(getContext(), R.color.colorAccent), ContextCompat.getColor(getContext(), R.color.colorAccent), Color.WHITE, text);

            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, drawablePressed);
            stateListDrawable.addState(StateSet.WILD_CARD, drawable);
            return stateListDrawable;
        }
    }

    /**
     * Velocity is in pixels per second. A fling to the right above 1000 goes to the previous
     * month, and one to the left below -1000 goes to the next. Slower flings and vertical velocity
     * change nothing.
     */
    class FlingListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (velocityX > 1000) {
                showPreviousMonth();
            }
            else if (velocityX < -1000) {
                showNextMonth();
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }
}
