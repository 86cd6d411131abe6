package kd.macc.cad.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost accounts (cal_bd_costaccount).
 */
public class CostAccountHelper {

    public static boolean isEnableMulFactory(Long costAccountId) {
        QFilter filter = new QFilter("id", "=", costAccountId);
        filter.and(new QFilter("enablemulfactory", "=", Boolean.TRUE));
        return QueryServiceHelper.exists("cal_bd_costaccount", new QFilter[]{filter});
    }
}
