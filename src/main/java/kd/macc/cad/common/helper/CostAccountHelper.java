package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost accounts (cal_bd_costaccount).
 */
public class CostAccountHelper {

    /** The org's enabled cost accounts (calorg, enable). */
    static List<Long> getEnabledCostAccountIds(Long orgId) {
        List<Long> ids = new ArrayList<>();
        QFilter filter = new QFilter("calorg", "=", orgId).and(new QFilter("enable", "=", Boolean.TRUE));
        for (DynamicObject account : QueryServiceHelper.query("cal_bd_costaccount", "id", new QFilter[]{filter})) {
            ids.add(account.getLong("id"));
        }
        return ids;
    }

    public static boolean isEnableMulFactory(Long costAccountId) {
        QFilter filter = new QFilter("id", "=", costAccountId);
        filter.and(new QFilter("enablemulfactory", "=", Boolean.TRUE));
        return QueryServiceHelper.exists("cal_bd_costaccount", new QFilter[]{filter});
    }

    /** The org's enabled main cost account; null when it has none. */
    public static Long getMainCostAccount(long orgId, String appNum) {
        return OrgHelper.getCostAccountByOrg(orgId, appNum);
    }

    /** Whether the org runs several factories (one of its enabled cost accounts has multi-factory on). */
    public static boolean isOrgEnableMulFactory(long orgId, String appNum) {
        return OrgHelper.isOrgEnableMultiFactory(orgId);
    }
}
