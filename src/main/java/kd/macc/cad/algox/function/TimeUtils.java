package kd.macc.cad.algox.function;

import java.util.Calendar;
import java.util.Date;

/**
 * Dates of validity periods.
 */
public class TimeUtils {

    /** The expiry date of a record valid until further notice: 2999-12-31. */
    public static Date getDeFaultExpDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2999, Calendar.DECEMBER, 31);
        return calendar.getTime();
    }

    /** The effective date of a record valid from the start: 1900-01-01. */
    public static Date getDefaultEffectDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(1900, Calendar.JANUARY, 1);
        return calendar.getTime();
    }

    public static String formatDate(Date date, String pattern) {
        return date == null ? null : new java.text.SimpleDateFormat(pattern).format(date);
    }
}
