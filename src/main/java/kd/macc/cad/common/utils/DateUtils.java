package kd.macc.cad.common.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers.
 */
public class DateUtils {

    /**
     * The last second before the start of the day that lies the given number of days after the
     * date's own day: with 1, the last second (23:59:59) of the date's day.
     */
    public static Date getLastSecond(Date date, int days) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getDayStartTime(date));
        calendar.add(Calendar.DAY_OF_MONTH, days);
        calendar.add(Calendar.SECOND, -1);
        return calendar.getTime();
    }

    public static String formatDate(Date date, String pattern) {
        return kd.macc.cad.algox.function.TimeUtils.formatDate(date, pattern);
    }

    /** The effective date of a record valid from the start. */
    public static Date getDefaultEffectDate() {
        return kd.macc.cad.algox.function.TimeUtils.getDefaultEffectDate();
    }

    /** The expiry date of a record valid until further notice. */
    public static Date getDeFaultExpDate() {
        return kd.macc.cad.algox.function.TimeUtils.getDeFaultExpDate();
    }

    /** Midnight at the start of the date's day. */
    public static Date getDayStartTime(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
