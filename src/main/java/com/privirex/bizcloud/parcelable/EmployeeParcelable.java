/*
 * Wraps an employee string and an admin id so they can be passed between Android components as a
 * Parcelable. Both strings are written in order and read back in the same order through CREATOR.
 */
package com.privirex.bizcloud.parcelable;

import android.os.Parcel;

public class EmployeeParcelable extends BaseParcelable {

    private String employee;
    private String adminUUID;

    public EmployeeParcelable(String employee, String adminUUID) {
        this.employee = employee;
        this.adminUUID = adminUUID;
    }

    /**
     * Public, unlike the Parcel constructors of the other classes here; it reads employee first
     * and then adminUUID, matching writeToParcel.
     */
    public EmployeeParcelable(Parcel in) {
        this.employee = in.readString();
        this.adminUUID = in.readString();
    }

    public String getEmployee() {
        return employee;
    }

    public void setEmployee(String employee) {
        this.employee = employee;
    }

    public String getAdminUUID() {
        return adminUUID;
    }

    public void setAdminUUID(String adminUUID) {
        this.adminUUID = adminUUID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.employee);
        dest.writeString(this.adminUUID);
    }


    /**
     * Android looks up this field to recreate instances from a parcel.
     */
    public static final Creator<EmployeeParcelable> CREATOR = new Creator<EmployeeParcelable>() {
        @Override
        public EmployeeParcelable createFromParcel(Parcel source) {
            return new EmployeeParcelable(source);
        }

        @Override
        public EmployeeParcelable[] newArray(int size) {
            return new EmployeeParcelable[size];
        }
    };
}
