package kd.macc.cad.common.utils;

import kd.bos.dataentity.resource.ResManager;

/**
 * Durations for display.
 */
public class TimeUtils {

    /** Seconds as hours, minutes and seconds, leading zero units left out: 3725 gives "1小时2分5秒"; null gives "0秒". */
    public static String formatSecondToTime(Integer seconds) {
        int total = seconds == null ? 0 : seconds;
        StringBuilder text = new StringBuilder();
        if (total >= 3600) {
            text.append(total / 3600).append(ResManager.loadKDString("小时", "TimeUtils_0", "macc-cad-common"));
        }
        if (total >= 60) {
            text.append(total % 3600 / 60).append(ResManager.loadKDString("分", "TimeUtils_1", "macc-cad-common"));
        }
        return text.append(total % 60).append(ResManager.loadKDString("秒", "TimeUtils_2", "macc-cad-common")).toString();
    }
}
