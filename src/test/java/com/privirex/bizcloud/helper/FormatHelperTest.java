/*
 * Checks the split helpers of the two-level string format. Rows split on (^|^) and fields on ~~. A
 * trailing row delimiter adds no empty row, a trailing field delimiter keeps an empty field, and
 * empty input gives no rows.
 */
package com.privirex.bizcloud.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormatHelperTest {

    @Test
    public void rowsSplitOnRowDelimiterAndFieldsKeepTrailingEmpties() {
        String[] rows = FormatHelper.splitLevel2InputString("a~~b(^|^)c~~(^|^)");
        assertArrayEquals(new String[]{"a~~b", "c~~"}, rows);
        assertArrayEquals(new String[]{"c", ""}, FormatHelper.splitInputString(rows[1]));
        assertEquals(0, FormatHelper.splitLevel2InputString("").length);
        assertArrayEquals(new String[]{"a", "b"}, FormatHelper.splitSingleton("a~~b(^|^)"));
    }
}
