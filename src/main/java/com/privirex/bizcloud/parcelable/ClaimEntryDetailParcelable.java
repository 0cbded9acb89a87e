/*
 * Carries one claim line item (period, type, overtime flag, description, up to three attachment
 * paths, amount and tax) between Android components as a Parcelable. Values come in through the
 * constructors and setters; writeToParcel then flattens them in a fixed order that the private
 * Parcel constructor, reached through CREATOR, reads back in the same order. Dates pass through
 * the base class long conversion, so a null date comes back as null. The index is set at
 * construction and never changes.
 */
package com.privirex.bizcloud.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class ClaimEntryDetailParcelable extends BaseParcelable {

    /**
     * Fixed for the object's life; the copy constructor carries it over, so a copy keeps the same
     * index.
     */
    private final int index;
    private Date dateFrom;
    private Date dateTo;
    private String claimType;
    private boolean isOT;
    private String description;
    private String attachmentPath1;
    private String attachmentPath2;
    private String attachmentPath3;
    private double amount;
    private double tax;

    public ClaimEntryDetailParcelable(int index, Date dateFrom, Date dateTo, String claimType,
                                      boolean isOT, String description,
                                      String attachmentPath1, String attachmentPath2, String attachmentPath3,
                                      double amount, double tax) {
        this.index = index;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.claimType = claimType;
        this.isOT = isOT;
        this.description = description;
        this.attachmentPath1 = attachmentPath1;
        this.attachmentPath2 = attachmentPath2;
        this.attachmentPath3 = attachmentPath3;
        this.amount = amount;
        this.tax = tax;
    }

    /**
     * Field-by-field copy in which the Date references are shared with the source, so changing a
     * Date in place affects both objects, while a setter on either one only replaces its own
     * field.
     */
    public ClaimEntryDetailParcelable(ClaimEntryDetailParcelable claimEntryDetailParcelable) {
        this.index = claimEntryDetailParcelable.index;
        this.dateFrom = claimEntryDetailParcelable.dateFrom;
        this.dateTo = claimEntryDetailParcelable.dateTo;
        this.claimType = claimEntryDetailParcelable.claimType;
        this.isOT = claimEntryDetailParcelable.isOT;
        this.description = claimEntryDetailParcelable.description;
        this.attachmentPath1 = claimEntryDetailParcelable.attachmentPath1;
        this.attachmentPath2 = claimEntryDetailParcelable.attachmentPath2;
        this.attachmentPath3 = claimEntryDetailParcelable.attachmentPath3;
        this.amount = claimEntryDetailParcelable.amount;
        this.tax = claimEntryDetailParcelable.tax;
    }

    /**
     * Starts a blank entry: both dates set to the current time, empty type and description, no
     * attachments, and zero amount and tax.
     */
    public ClaimEntryDetailParcelable(int index) {
        this(index, new Date(), new Date(), "", false, "", null, null, null, 0, 0);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field in one method without the other misaligns every later read.
     */
    private ClaimEntryDetailParcelable(Parcel in) {
        this.index = in.readInt();
        this.dateFrom = convertToDate(in.readLong());
        this.dateTo = convertToDate(in.readLong());
        this.claimType = in.readString();
        // The overtime flag travels as an int: 1 means true, and any other value means false.
        this.isOT = ((in.readInt() == 1));
        this.description = in.readString();
        this.attachmentPath1 = in.readString();
        this.attachmentPath2 = in.readString();
        this.attachmentPath3 = in.readString();
        this.amount = in.readDouble();
        this.tax = in.readDouble();
    }

    public int getIndex() {
        return index;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(Date dateFrom) {
        this.dateFrom = dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public void setDateTo(Date dateTo) {
        this.dateTo = dateTo;
    }

    public String getClaimType() {
        return claimType;
    }

    public void setClaimType(String claimType) {
        this.claimType = claimType;
    }

    public boolean isOT() {
        return isOT;
    }

    public void setOT(boolean OT) {
        isOT = OT;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAttachmentPath1() {
        return attachmentPath1;
    }

    public void setAttachmentPath1(String attachmentPath1) {
        this.attachmentPath1 = attachmentPath1;
    }

    public String getAttachmentPath2() {
        return attachmentPath2;
    }

    public void setAttachmentPath2(String attachmentPath2) {
        this.attachmentPath2 = attachmentPath2;
    }

    public String getAttachmentPath3() {
        return attachmentPath3;
    }

    public void setAttachmentPath3(String attachmentPath3) {
        this.attachmentPath3 = attachmentPath3;
    }

    public Double getAmount() {
        return amount;
    }

    /**
     * The Double argument is unboxed into the primitive field, so passing null throws
     * NullPointerException; setTax behaves the same way.
     */
    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public Double getTax() {
        return tax;
    }

    public void setTax(Double tax) {
        this.tax = tax;
    }

    /**
     * Computed on each call rather than stored or parcelled; for example, amount 100.0 and tax 6.0
     * give 106.0.
     */
    public Double getTotal() {
        return amount + tax;
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This write order is the parcel layout that the Parcel constructor depends on; the flags
     * argument is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.index);
        dest.writeLong(convertFromDate(this.dateFrom));
        dest.writeLong(convertFromDate(this.dateTo));
        dest.writeString(this.claimType);
        dest.writeInt(this.isOT ? 1 : 0);
        dest.writeString(this.description);
        dest.writeString(this.attachmentPath1);
        dest.writeString(this.attachmentPath2);
        dest.writeString(this.attachmentPath3);
        dest.writeDouble(this.amount);
        dest.writeDouble(this.tax);
    }

    /**
     * Android uses this static field to rebuild entries from a parcel and to allocate arrays of
     * them, so it must stay public static final and be named CREATOR.
     */
    public static final Parcelable.Creator<ClaimEntryDetailParcelable> CREATOR = new Parcelable.Creator<ClaimEntryDetailParcelable>() {
        @Override
        public ClaimEntryDetailParcelable createFromParcel(Parcel source) {
            return new ClaimEntryDetailParcelable(source);
        }

        @Override
        public ClaimEntryDetailParcelable[] newArray(int size) {
            return new ClaimEntryDetailParcelable[size];
        }
    };


}
