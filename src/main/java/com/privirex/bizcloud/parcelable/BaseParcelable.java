/*
 * Base for these Parcelable types; maps a Date to its millisecond long for parcels and back, using
 * -1 to stand for a null Date.
 */
package com.privirex.bizcloud.parcelable;

import android.os.Parcelable;

import java.util.Date;

public abstract class BaseParcelable implements Parcelable {

    public static long convertFromDate(Date date) {
        return date == null ? -1 : date.getTime();
    }

    public static Date convertToDate(long timestamp) {
        return timestamp == -1 ? null : new Date(timestamp);
    }

}
