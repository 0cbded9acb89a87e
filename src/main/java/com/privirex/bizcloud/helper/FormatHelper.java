/*
 * Static helpers that turn the server's text values into display text and back: fixed-pattern date
 * formatters, a currency format, yes/no and day-name mapping, splitters for several
 * multi-character delimiters, and Base64 helpers that include a triple-encoding pair. The class
 * keeps no state beyond these shared constant formatters and patterns, so its methods can be
 * called in any order. The date formats are pinned to Locale.US, while CURRENCY takes its
 * separators from the device's default locale.
 */
package com.privirex.bizcloud.helper;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class FormatHelper {

    public static final String DELIMITER_COMMA_STRING = ",";
    public static final String DELIMITER_01_STRING = "~~";
    public static final String DELIMITER_02_STRING = "(^|^)";
    public static final String DELIMITER_03_STRING = "(^V^)";
    public static final String DELIMITER_04_STRING = "|~|";

    /**
     * Always two decimals with digit grouping, so 1234.5 becomes "1,234.50"; parseCurrency reads
     * this form back by stripping the commas.
     */
    public static final NumberFormat CURRENCY = new DecimalFormat("#,##0.00");
    public static final DateFormat INPUT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public static final DateFormat SERVER_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static final DateFormat SERVER_DATE_FORMAT_2 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    public static final DateFormat DATE_SERVER_DATE = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final DateFormat DATE_SERVER_HOUR = new SimpleDateFormat("HH", Locale.US);
    public static final DateFormat DATE_SERVER_MINUTE = new SimpleDateFormat("mm", Locale.US);

    public static final DateFormat DATE_DISPLAY = new SimpleDateFormat("dd MMM yyyy", Locale.US);
    public static final DateFormat DATE_DISPLAY_2   = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
    public static final DateFormat TIME_DISPLAY = new SimpleDateFormat("hh:mm  a", Locale.US);
    public static final DateFormat DATE_TIME_DISPLAY = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    public static final DateFormat CALENDAR_DISPLAY = new SimpleDateFormat("dd MMM", Locale.US);

    public static final DateFormat DATE_DAY = new SimpleDateFormat("EEEE", Locale.US);


    private static final Pattern DELIMITER_01 = Pattern.compile(DELIMITER_01_STRING);
    private static final Pattern DELIMITER_02 = Pattern.compile("\\(\\^\\|\\^\\)");
    private static final Pattern DELIMITER_03 = Pattern.compile("\\(\\^v\\^\\)");
    private static final Pattern DELIMITER_04 = Pattern.compile("\\|~\\|");
    public static final Pattern DELIMITER_COMMA = Pattern.compile(DELIMITER_COMMA_STRING);

    public static final String DEFAULT_DATETIME = "0000-00-00 00:00";

    /**
     * Exact, case-sensitive match: only "1", "Y" and "Yes" give true, so "yes" or "y" give false;
     * a null argument throws NullPointerException.
     */
    public static boolean convertStringToBoolean(String isTrue) {
        return (isTrue.contentEquals("1") || isTrue.contentEquals("Y") || isTrue.contentEquals("Yes"));
    }

    /**
     * Returns null instead of throwing when the text does not match the format, so callers must
     * check the result.
     */
    public static Date convertStringToDate(String date, DateFormat dateFormat) {
        try {
            return dateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the yyyy-MM-dd server pattern; DateFormat.parse ignores text after the matched date, so
     * a full timestamp string still parses to its day.
     */
    public static Date convertStringToDate(String date) {
        Log.e("Converted Date", date);
        return convertStringToDate(date, DATE_SERVER_DATE);
    }

    /**
     * Keeps the text before the first dot, so "12.50" gives "12" and ".5" gives an empty string;
     * text without a dot comes back whole.
     */
    public static String formatQuantity(String string) {
        // Drop everything after the decimal point
        return string.split("\\.")[0];
    }

    public static String formatBoolean(String isTrue) {
        return formatBoolean(convertStringToBoolean(isTrue));
    }

    public static String formatBoolean(boolean isTrue) {
        if (isTrue) {
            return "Yes";
        } else {
            return "No";
        }
    }

    public static String formatCurrency(Float currency) {
        return CURRENCY.format(currency);
    }

    public static String formatCurrency(Double currency) {
        return CURRENCY.format(currency);
    }

    /**
     * Null or empty text formats as "0.00"; any other text must parse as a float or
     * NumberFormatException is thrown, so "1234.5" gives "1,234.50".
     */
    public static String formatCurrency(String string) {
        return formatCurrency(TextUtils.isEmpty(string) ? 0 : Float.parseFloat(string));
    }

    /**
     * Replaces each digit character on its own, in order from 0 to 7, so "1,3" becomes
     * "Monday,Wednesday" and "10" becomes "MondayNone"; the inserted names hold no digits, so
     * later replacements never touch earlier output.
     */
    public static String formatDay(String string) {
        return string.replace("0","None").replace("1","Monday").replace("2","Tuesday").replace("3","Wednesday")
                .replace("4","Thursday").replace("5","Friday").replace("6","Saturday").replace("7","Sunday");
    }

    public static String formatInputDate(Date date) {
        return INPUT_DATE_FORMAT.format(date);
    }

    public static String formatInputDate(Calendar calendar) {
        return formatInputDate(calendar.getTime());
    }

    /**
     * Unlike convertStringToDate, text that does not parse raises an unchecked RuntimeException
     * wrapping the ParseException instead of returning null.
     */
    public static Date parseDateDay(String dateString) {
        try {
            return DATE_SERVER_DATE.parse(dateString);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    public static String formatList(String string) {
        return string.replaceAll(",", System.lineSeparator());
    }

    /**
     * Null or empty input gives an empty array rather than one empty element; otherwise the
     * default limit drops trailing empty entries.
     */
    public static String[] splitLevel2InputString(String string) {
        if (TextUtils.isEmpty(string))
            return new String[]{};

        return DELIMITER_02.split(string);
    }

    // The -1 limit keeps trailing empty entries when the input ends in a delimiter
    public static String[] splitInputString(String string) {
        return DELIMITER_01.split(string, -1);
    }

    /**
     * Drops the last five characters before splitting, so input shorter than five throws
     * StringIndexOutOfBoundsException; splitSingleton does the same but returns short input
     * unchanged.
     */
    public static String[] splitTrimInputString(String string) {
        return DELIMITER_01.split(string.substring(0, string.length() - 5), -1);
    }

    public static String[] splitString3(String string) {
        return DELIMITER_03.split(string, -1);
    }

    public static String[] splitString4(String string) {
        return DELIMITER_04.split(string, 0);
    }

    public static String[] splitCommaString(String string) {
        return splitCommaString(string, 0);
    }

    public static String[] splitCommaString(String string, int limit) {
        return DELIMITER_COMMA.split(string, limit);
    }

    /**
     * Reads the CURRENCY format back ("1,234.50" gives 1234.5). Non-numeric text yields 0.0 rather
     * than throwing. A null argument is not caught.
     */
    public static Double parseCurrency(String string) {
        try {
        return Double.valueOf(string.replace(",", ""));
        } catch (NumberFormatException e) {
            return 0.00;
        }
    }

    public static String decodeBase64(String byteString) {
        byte[] byteArray = Base64.decode(byteString, Base64.DEFAULT);
        return new String(byteArray, StandardCharsets.UTF_8);
    }

    /**
     * Input shorter than five characters is returned as is; otherwise the last five characters are
     * removed, whatever they are.
     */
    public static String removeTrailingDelimiter(String input) {
        if (input.length() < 5)
            return input;

        return input.substring(0,input.length()-5);
    }

    public static String[] splitSingleton(String input) {
        return splitInputString(removeTrailingDelimiter(input));
    }

    // Appends a fixed suffix and Base64-encodes the result three times
    public static String phpBase64encode(String str) {
        str += "www.app-host.example";


        // String.getBytes uses the platform default charset, which is UTF-8 on Android, and
        // NO_WRAP keeps every layer free of line breaks.
        String firstStr = Base64.encodeToString( str.getBytes(), Base64.NO_WRAP );
        String secondStr= Base64.encodeToString( firstStr.getBytes(), Base64.NO_WRAP );
        String thirdStr = Base64.encodeToString( secondStr.getBytes(), Base64.NO_WRAP );

        return thirdStr.trim();
    }

    // Reverses phpBase64encode: three Base64 decodes, then strips the suffix
    public static String phpBase64decode(String str) {
        byte[] secondStrBytes = Base64.decode(str, Base64.NO_WRAP);
        String secondStr = new String(secondStrBytes);
        byte[] firstStrBytes =  Base64.decode(secondStr, Base64.NO_WRAP);
        String firstStr = new String(firstStrBytes);
        byte[] appendedStrBytes = Base64.decode(firstStr, Base64.NO_WRAP);
        // replace removes every occurrence of the suffix, not only the trailing one, and trim also
        // strips whitespace at either end of the caller's original text.
        return (new String(appendedStrBytes)).replace("www.app-host.example","")
                .trim();
    }
}
