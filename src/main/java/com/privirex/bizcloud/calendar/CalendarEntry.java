/*
 * An Android Parcelable that holds seventeen string fields describing one calendar event. It can
 * pass through an Intent or Bundle. writeToParcel and the private Parcel constructor must handle
 * the fields in the same order, because a Parcel has no field names. Reading fields in a different
 * order than they were written would silently assign values to the wrong fields. When a field is
 * added or moved, the public constructor, both Parcel methods and the accessors all have to change
 * together. All fields are mutable through plain setters.
 */
package com.privirex.bizcloud.calendar;

import android.os.Parcel;
import android.os.Parcelable;

public class CalendarEntry implements Parcelable {
    /**
     * Each field is stored exactly as received, with no parsing or validation, and may be null;
     * Parcel.writeString and readString carry null through unchanged.
     */
    private String events_uuid;
    private String group_event;
    private String event_type_id;
    private String user_id;
    private String events_date;
    private String events_heading;
    private String events_body;
    private String events_status;
    private String events_time;
    private String event_type_desc;
    private String display;
    private String event_status_desc;
    private String background_color;
    private String custom_event_desc;
    private String event_type_color;
    private String event_type_status;
    private String companyName;

    /**
     * Takes all seventeen values positionally, and all of them are Strings, so swapping two
     * arguments still compiles and stores the values under the wrong fields.
     */
    public CalendarEntry(
            String events_uuid,
            String group_event,
            String event_type_id,
            String user_id,
            String events_date,
            String events_heading,
            String events_body,
            String events_status,
            String events_time,
            String event_type_desc,
            String display,
            String event_status_desc,
            String background_color,
            String custom_event_desc,
            String event_type_color,
            String event_type_status,
            String companyName) {
        this.events_uuid = events_uuid;
        this.group_event = group_event;
        this.event_type_id = event_type_id;
        this.user_id = user_id;
        this.events_date = events_date;
        this.events_heading = events_heading;
        this.events_body = events_body;
        this.events_status = events_status;
        this.events_time = events_time;
        this.event_type_desc = event_type_desc;
        this.display = display;
        this.event_status_desc = event_status_desc;
        this.background_color = background_color;
        this.custom_event_desc = custom_event_desc;
        this.event_type_color = event_type_color;
        this.event_type_status = event_type_status;
        this.companyName = companyName;
    }

    /**
     * Used only by CREATOR; each readString must match the writeString at the same position in
     * writeToParcel.
     */
    private CalendarEntry(Parcel in) {
        this.events_uuid = in.readString();
        this.group_event = in.readString();
        this.event_type_id = in.readString();
        this.user_id = in.readString();
        this.events_date = in.readString();
        this.events_heading = in.readString();
        this.events_body = in.readString();
        this.events_status = in.readString();
        this.events_time = in.readString();
        this.event_type_desc = in.readString();
        this.display = in.readString();
        this.event_status_desc = in.readString();
        this.background_color = in.readString();
        this.custom_event_desc = in.readString();
        this.event_type_color = in.readString();
        this.event_type_status = in.readString();
        this.companyName = in.readString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because the object contains only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.events_uuid);
        parcel.writeString(this.group_event);
        parcel.writeString(this.event_type_id);
        parcel.writeString(this.user_id);
        parcel.writeString(this.events_date);
        parcel.writeString(this.events_heading);
        parcel.writeString(this.events_body);
        parcel.writeString(this.events_status);
        parcel.writeString(this.events_time);
        parcel.writeString(this.event_type_desc);
        parcel.writeString(this.display);
        parcel.writeString(this.event_status_desc);
        parcel.writeString(this.background_color);
        parcel.writeString(this.custom_event_desc);
        parcel.writeString(this.event_type_color);
        parcel.writeString(this.event_type_status);
        parcel.writeString(this.companyName);
    }


    /**
     * Android finds this object by its public static name CREATOR when it rebuilds entries from a
     * Parcel, for example from Intent extras.
     */
    public static final Creator<CalendarEntry> CREATOR = new Creator<CalendarEntry>() {

        @Override
        public CalendarEntry createFromParcel(Parcel parcel) {
            return new CalendarEntry(parcel);
        }

        @Override
        public CalendarEntry[] newArray(int size) {
            // Returns an array of the requested size whose slots are all null, for Parcel to fill.
            return new CalendarEntry[size];
        }
    };

    /**
     * The accessors below return and replace the stored strings as they are, with no copying,
     * trimming or format checks.
     */
    public String getEvents_uuid() {
        return events_uuid;
    }

    public void setEvents_uuid(String events_uuid) {
        this.events_uuid = events_uuid;
    }

    public String getGroup_event() {
        return group_event;
    }

    public void setGroup_event(String group_event) {
        this.group_event = group_event;
    }

    public String getEvent_type_id() {
        return event_type_id;
    }

    public void setEvent_type_id(String event_type_id) {
        this.event_type_id = event_type_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    /**
     * The date is kept as text; nothing in this class parses it or checks its format.
     */
    public String getEvents_date() {
        return events_date;
    }

    public void setEvents_date(String events_date) {
        this.events_date = events_date;
    }

    public String getEvents_heading() {
        return events_heading;
    }

    public void setEvents_heading(String events_heading) {
        this.events_heading = events_heading;
    }

    public String getEvents_body() {
        return events_body;
    }

    public void setEvents_body(String events_body) {
        this.events_body = events_body;
    }

    public String getEvents_status() {
        return events_status;
    }

    public void setEvents_status(String events_status) {
        this.events_status = events_status;
    }

    public String getEvents_time() {
        return events_time;
    }

    public void setEvents_time(String events_time) {
        this.events_time = events_time;
    }

    public String getEvent_type_desc() {
        return event_type_desc;
    }

    public void setEvent_type_desc(String event_type_desc) {
        this.event_type_desc = event_type_desc;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public String getEvent_status_desc() {
        return event_status_desc;
    }

    public void setEvent_status_desc(String event_status_desc) {
        this.event_status_desc = event_status_desc;
    }

    /**
     * The colour values are kept as raw strings; any conversion to a colour happens wherever they
     * are used.
     */
    public String getBackground_color() {
        return background_color;
    }

    public void setBackground_color(String background_color) {
        this.background_color = background_color;
    }

    public String getCustom_event_desc() {
        return custom_event_desc;
    }

    public void setCustom_event_desc(String custom_event_desc) {
        this.custom_event_desc = custom_event_desc;
    }

    public String getEvent_type_color() {
        return event_type_color;
    }

    public void setEvent_type_color(String event_type_color) {
        this.event_type_color = event_type_color;
    }

    public String getEvent_type_status() {
        return event_type_status;
    }

    public void setEvent_type_status(String event_type_status) {
        this.event_type_status = event_type_status;
    }

    /**
     * Like the other setters, this one accepts null and empty values without complaint.
     */
    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

}
