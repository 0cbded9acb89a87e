package com.privirex.bizcloud.helper;

import android.database.Cursor;

/**
 * Reads cursor columns by name instead of by position.
 */
public class CursorHelper {

    private CursorHelper() {
    }

    /**
     * Returns the value of the named column in the cursor's current row. The column must be part
     * of the query; getColumnIndexOrThrow fails otherwise.
     */
    public static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }
}
