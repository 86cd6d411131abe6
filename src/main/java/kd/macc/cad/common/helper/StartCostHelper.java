package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost accounts (cal_bd_costaccount) started for costing: their start settings are the enabled
 * entries of cal_sysctrlentity; "isendinit" marks an account whose initialisation is finished.
 */
public class StartCostHelper {

    /** Cost accounts of the org that are enabled and started. */
    public static QFilter getEnableQfilterByOrg(Long orgId, Object costAccountId, String appId) {
        return new QFilter("id", "in", startedAccounts(orgId, false));
    }

    /** Cost accounts of the org that are enabled and started; in the app sca, those enabled in sca_startstdcost. */
    public static QFilter getEnabledCostAccountIdsFilter(Long orgId, String appId) {
        if ("sca".equals(appId)) {
            List<Long> ids = new ArrayList<>();
            getCostAccounts(orgId, null, appId).forEach(row -> ids.add(row.getLong("costaccount")));
            return new QFilter("id", "in", ids);
        }
        return new QFilter("id", "in", startedAccounts(orgId, false));
    }

    /** Periods a plan may be made for under the cost account: from its start period on (none without one). */
    public static QFilter getPlanPeriodFilter(Long costAccountId) {
        QFilter filter = new QFilter("entry.costaccount", "=", costAccountId).and(new QFilter("entry.isenabled", "=", Boolean.TRUE));
        DynamicObject setting = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.startperiod startperiod", new QFilter[]{filter});
        return setting == null ? new QFilter("id", "=", -1L) : new QFilter("id", ">=", setting.getLong("startperiod"));
    }

    /** Cost accounts of the org whose initialisation is finished. */
    public static QFilter getEndInitCostAccountIdsFilter(Long orgId, String appId) {
        return new QFilter("id", "in", startedAccounts(orgId, true));
    }

    /** The enabled and started cost accounts of the org as options ordered by number: value = id, caption = name. */
    public static List<ComboItem> getCostAccountItems(Long orgId, String appNum) {
        QFilter filter = getEnableQfilterByOrg(orgId, null, appNum);
        return DynamicObjectHelper.toComboItem(QueryServiceHelper.query("cal_bd_costaccount", "id,name", new QFilter[]{filter}, "number"));
    }

    private static List<Long> startedAccounts(Long orgId, boolean endInit) {
        List<Long> accountIds = CostAccountHelper.getEnabledCostAccountIds(orgId);
        QFilter filter = new QFilter("entry.costaccount", "in", accountIds).and(new QFilter("entry.isenabled", "=", Boolean.TRUE));
        if (endInit) {
            filter.and(new QFilter("entry.isendinit", "=", Boolean.TRUE));
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_sysctrlentity", "entry.costaccount costaccount", new QFilter[]{filter})) {
            ids.add(row.getLong("costaccount"));
        }
        return ids;
    }

    /** Cost accounts enabled for the orgs in the app (sca_startstdcost entries). */
    public static QFilter getEnabledFilter(List<String> orgIds, String appNum) {
        List<Long> orgs = new ArrayList<>();
        orgIds.forEach(id -> orgs.add(Long.valueOf(id)));
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : startStdCosts(new QFilter("org", "in", orgs), null, appNum)) {
            ids.add(row.getLong("costaccount"));
        }
        return new QFilter("id", "in", ids);
    }

    /** Cost accounts enabled in the app (sca_startstdcost entries), of any org. */
    public static QFilter getEnabledCostAccountFilter(String appNum) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : startStdCosts(new QFilter("appnum", "=", appNum), null, appNum)) {
            ids.add(row.getLong("costaccount"));
        }
        return new QFilter("id", "in", ids);
    }

    /** Rows (costaccount) of the org's cost accounts enabled in the app; init, when given, must match. */
    public static DynamicObjectCollection getCostAccounts(Long orgId, Boolean isInit, String appNum) {
        return startStdCosts(new QFilter("org", "=", orgId), isInit, appNum);
    }

    private static DynamicObjectCollection startStdCosts(QFilter orgFilter, Boolean isInit, String appNum) {
        orgFilter.and(new QFilter("appnum", "=", appNum));
        orgFilter.and(new QFilter("entryentity.isenabled", "=", Boolean.TRUE));
        orgFilter.and(new QFilter("entryentity.costaccount.enable", "=", Boolean.TRUE));
        if (isInit != null) {
            orgFilter.and(new QFilter("entryentity.isinit", "=", isInit));
        }
        return QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount costaccount", new QFilter[]{orgFilter});
    }
}
