package kd.macc.cad.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The plan cost settings (cad_plancost_setting): one per accounting org.
 */
public class PlanCostSettingHelper {

    /** Another setting than the one with id selfId exists for the org. */
    public static boolean isHasPlnCostSetting(long orgId, Long selfId) {
        QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("id", "!=", selfId));
        return QueryServiceHelper.exists("cad_plancost_setting", new QFilter[]{filter});
    }
}
