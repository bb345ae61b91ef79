/*
 * Builds date and time format patterns from the device's locale and user settings, appending them
 * to a caller-supplied StringBuilder rather than returning new strings.
 */
package jp.solvinor.wifireconnect;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public final class DateTimeUtils {
    private DateTimeUtils() {
    }

    /**
     * @param suppress trueの場合、1桁表示のとき0で埋めない
     */
    public static void getMonthDateNumericPattern(@NotNull Context context, boolean suppress, @NotNull StringBuilder buf) {
        char[] format;
        try {
            // getDateFormatOrder can throw when the user's date format cannot be read; the
            // fallback then gives day-first order.
            format = DateFormat.getDateFormatOrder(context);
        } catch (Exception e) {
            format = new char[]{'d', 'M', 'y'};
        }
        for (char c : format) {
            // Only month and day are kept; each separator depends on buf, so a non-empty buf also
            // gets a leading '/'. With order d,M,y and suppress false on an empty buf, the result
            // is "dd/MM".
            if (c == 'y') continue;
            if (buf.length() > 0) {
                buf.append('/');
            }
            buf.append(c);
            if (!suppress) {
                buf.append(c);
            }
        }
    }

    /**
     * @param suppress trueの場合、1桁表示のとき0で埋めない
     */
    public static void getHourMinuteSecondPattern(@NotNull Context context, boolean suppress, @NotNull StringBuilder buf) {
        Locale loc = context.getResources().getConfiguration().locale;
        // The user's 24-hour setting wins over the locale; a 12-hour Japanese locale puts the
        // am/pm marker first and uses K, hours 0 to 11.
        if (DateFormat.is24HourFormat(context)) {
            buf.append(suppress ? "H:mm:ss" : "HH:mm:ss");
        } else if (loc.getLanguage().equals("ja")) {
            buf.append(suppress ? "aK:mm:ss" : "aKK:mm:ss");
        } else {
            buf.append(suppress ? "h:mm:ss a" : "hh:mm:ss a");
        }
    }
}
