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
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        calendar.add(Calendar.SECOND, -1);
        return calendar.getTime();
    }
}
