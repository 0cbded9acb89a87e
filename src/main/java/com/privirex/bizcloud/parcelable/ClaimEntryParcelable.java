/*
 * Holds a claim's header (identifier, employee, application date, number, title, remark, project
 * name and project id) and passes it between Android components as a Parcelable. Outside code can
 * create one only through the no-argument constructor and then fills it with setters; the private
 * all-field constructor serves only that default. writeToParcel and the private Parcel constructor
 * must handle the fields in the same order, and the date passes through the base class long
 * conversion.
 */
package com.privirex.bizcloud.parcelable;

import android.os.Parcel;

import java.util.Date;

public class ClaimEntryParcelable extends BaseParcelable {

    private String claimUUID;
    private String employee;
    private Date dateApply;
    private String claimNumber;
    private String title;
    private String remark;
    private String projectName;
    private String projectUuid;

    private ClaimEntryParcelable(String claimUUID, String employee, Date dateApply, String claimNumber, String title, String remark, String projectName, String projectUuid) {
        this.claimUUID = claimUUID;
        this.employee = employee;
        this.dateApply = dateApply;
        this.claimNumber = claimNumber;
        this.title = title;
        this.remark = remark;
        this.projectName = projectName;
        this.projectUuid = projectUuid;
    }

    /**
     * Every string defaults to empty rather than null and the application date to the current
     * time, so the getters return non-null values until a setter stores null.
     */
    public ClaimEntryParcelable() {
        this("", "", new Date(), "", "", "", "", "");
    }

    /**
     * Mirrors writeToParcel: seven strings and one long in the same sequence. A null dateApply is
     * written as -1 and reads back as null.
     */
    private ClaimEntryParcelable(Parcel in) {
        this.claimUUID = in.readString();
        this.employee = in.readString();
        this.dateApply = convertToDate(in.readLong());
        this.claimNumber = in.readString();
        this.title = in.readString();
        this.remark = in.readString();
        this.projectName = in.readString();
        this.projectUuid = in.readString();
    }

    public String getClaimUUID() {
        return this.claimUUID;
    }

    public void setClaimUUID(String claimUUID) {
        this.claimUUID = claimUUID;
    }

    public String getEmployee() {
        return this.employee;
    }

    public void setEmployee(String employee) {
        this.employee = employee;
    }

    public Date getDateApply() {
        return this.dateApply;
    }

    public void setDateApply(Date dateApply) {
        this.dateApply = dateApply;
    }

    public String getClaimNumber() {
        return this.claimNumber;
    }

    public void setClaimNumber(String claimNumber) {
        this.claimNumber = claimNumber;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRemark() {
        return this.remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }


    public String getProjectName() {
        return this.projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getProjectUuid() {
        return this.projectUuid;
    }

    public void setProjectUuid(String projectUuid) {
        this.projectUuid = projectUuid;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here defines the parcel layout; keep it in step with the Parcel constructor
     * whenever fields change.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.claimUUID);
        dest.writeString(this.employee);
        dest.writeLong(convertFromDate(this.dateApply));
        dest.writeString(this.claimNumber);
        dest.writeString(this.title);
        dest.writeString(this.remark);
        dest.writeString(this.projectName);
        dest.writeString(this.projectUuid);
    }


    /**
     * Required by the Android Parcelable contract; createFromParcel goes through the private
     * Parcel constructor.
     */
    public static final Creator<ClaimEntryParcelable> CREATOR = new Creator<ClaimEntryParcelable>() {
        @Override
        public ClaimEntryParcelable createFromParcel(Parcel source) {
            return new ClaimEntryParcelable(source);
        }

        @Override
        public ClaimEntryParcelable[] newArray(int size) {
            return new ClaimEntryParcelable[size];
        }
    };
}
