/*
 * Immutable Parcelable record of one leave entry: every field is final, set once by the public
 * constructor or the private Parcel constructor, and exposed only through getters. Every value
 * except the index is a string stored exactly as given, with no parsing, and the base class date
 * helpers are not used. writeToParcel emits the index as an int followed by nine strings, and the
 * Parcel constructor reads them back in that same order through CREATOR.
 */
package com.privirex.bizcloud.parcelable;

import android.os.Parcel;

public class LeaveHistoryParcelable extends BaseParcelable {

    private final int index;
    private final String userName;
    private final String day;
    private final String type;
    private final String from;
    private final String to;
    private final String resume;
    private final String status;
    private final String createdOn;
    private final String groupEventID;

    public LeaveHistoryParcelable(int index, String userName, String day, String type, String from, String to,
                                  String resume, String status, String createdOn, String groupEventID) {
        this.index = index;
        this.userName = userName;
        this.day = day;
        this.type = type;
        this.from = from;
        this.to = to;
        this.resume = resume;
        this.status = status;
        this.createdOn = createdOn;
        this.groupEventID = groupEventID;
    }

    /**
     * The order must match writeToParcel exactly: index first, then userName through groupEventID.
     * A mismatch silently shifts each string into the wrong field.
     */
    private LeaveHistoryParcelable(Parcel in) {
        this.index = in.readInt();
        this.userName = in.readString();
        this.day = in.readString();
        this.type = in.readString();
        this.from = in.readString();
        this.to = in.readString();
        this.resume = in.readString();
        this.status = in.readString();
        this.createdOn = in.readString();
        this.groupEventID = in.readString();
    }

    public int getIndex() {
        return index;
    }

    public String getUserName() {
        return userName;
    }

    public String getDay() {
        return day;
    }

    public String getType() {
        return type;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getResume() {
        return resume;
    }

    public String getStatus() {
        return status;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public String getGroupEventID() {
        return groupEventID;
    }

    /**
     * Returns 0 because only an int and strings are written, with no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.index);
        dest.writeString(this.userName);
        dest.writeString(this.day);
        dest.writeString(this.type);
        dest.writeString(this.from);
        dest.writeString(this.to);
        dest.writeString(this.resume);
        dest.writeString(this.status);
        dest.writeString(this.createdOn);
        dest.writeString(this.groupEventID);
    }


    /**
     * Framework entry point for rebuilding records from a parcel; newArray only allocates an array
     * of the requested size, with every element null.
     */
    public static final Creator<LeaveHistoryParcelable> CREATOR = new Creator<LeaveHistoryParcelable>() {
        @Override
        public LeaveHistoryParcelable createFromParcel(Parcel source) {
            return new LeaveHistoryParcelable(source);
        }

        @Override
        public LeaveHistoryParcelable[] newArray(int size) {
            return new LeaveHistoryParcelable[size];
        }
    };

}
