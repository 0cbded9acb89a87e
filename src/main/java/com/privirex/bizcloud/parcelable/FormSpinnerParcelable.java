package com.privirex.bizcloud.parcelable;

import android.os.Parcel;

/**
 * State of a FormSpinnerHelper: the selected entry's name and uuid and the raw server reply the
 * spinner was filled from. The no-argument form is the empty state, with "" in every field.
 */
public class FormSpinnerParcelable extends BaseParcelable {

    private final String name;
    private final String uuid;
    private final String dataString;

    public FormSpinnerParcelable() {
        this("", "", "");
    }

    public FormSpinnerParcelable(String name, String uuid, String dataString) {
        this.name = name;
        this.uuid = uuid;
        this.dataString = dataString;
    }

    private FormSpinnerParcelable(Parcel in) {
        this.name = in.readString();
        this.uuid = in.readString();
        this.dataString = in.readString();
    }

    public String getName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    public String getDataString() {
        return dataString;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.uuid);
        dest.writeString(this.dataString);
    }

    public static final Creator<FormSpinnerParcelable> CREATOR = new Creator<FormSpinnerParcelable>() {
        @Override
        public FormSpinnerParcelable createFromParcel(Parcel source) {
            return new FormSpinnerParcelable(source);
        }

        @Override
        public FormSpinnerParcelable[] newArray(int size) {
            return new FormSpinnerParcelable[size];
        }
    };
}
