package kd.macc.cad.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The track number cost settings (cad_tracknumber_setting): one per accounting org.
 */
public class TrackNumberSettingHelper {

    /** Another setting than the one with id selfId exists for the org. */
    public static boolean isHasTrackNumberSetting(long orgId, Long selfId) {
        QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("id", "!=", selfId));
        return QueryServiceHelper.exists("cad_tracknumber_setting", new QFilter[]{filter});
    }
}
