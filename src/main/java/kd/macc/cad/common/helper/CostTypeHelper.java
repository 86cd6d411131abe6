package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost types (cad_costtype): type "1" standard, "0" actual; `appnum` the app a cost type serves
 * (none: every app); `useorg` the org that may use it (none: every org); `usematversion` whether
 * its costs are kept per material version.
 */
public class CostTypeHelper {

    /** Cost types of the given type (a negative type: every type), ordered by number. */
    public static DynamicObject[] getCostType(int type) {
        QFilter[] filters = type < 0 ? null : new QFilter[]{new QFilter("type", "=", String.valueOf(type))};
        return BusinessDataServiceHelper.load("cad_costtype", "id,number,name,type", filters, "number");
    }

    /** Cost types usable in the view's app and by the current org. */
    public static DynamicObject[] getCostType(IFormView view) {
        QFilter filter = getCostTypeByAppNum(view);
        QFilter ctrl = getCtrlBaseDataFilter();
        return BusinessDataServiceHelper.load("cad_costtype", "id,number,name,type",
                ctrl == null ? new QFilter[]{filter} : new QFilter[]{filter, ctrl}, "number");
    }

    public static QFilter getCostTypeByAppNum(IFormView view) {
        return new QFilter("appnum", "=", AppIdHelper.getCurAppNum(view)).or(QFilter.isNull("appnum"));
    }

    /** Cost types the current org may use; null when no org is signed in. */
    public static QFilter getCtrlBaseDataFilter() {
        long orgId = RequestContext.get().getOrgId();
        return orgId == 0L ? null : new QFilter("useorg", "=", orgId).or(QFilter.isNull("useorg"));
    }

    /** The cost type with the id, its references read from the store; null when there is none. */
    public static DynamicObject getCostType(long id, String fields) {
        return BusinessDataServiceHelper.loadSingle(id, "cad_costtype");
    }

    /** Cost accounts that use the cost types: the active (bizstatus "1") rows of cal_bd_costtypeorg. */
    public static Set<Long> getCostAcctIdSetFromCostType(Set<Long> costTypeIds) {
        QFilter filter = new QFilter("costtype", "in", costTypeIds).and(new QFilter("bizstatus", "=", "1"));
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costtypeorg", "costaccount", new QFilter[]{filter})) {
            ids.add(row.getLong("costaccount"));
        }
        return ids;
    }

    /** Cost types the current user may use: enabled, audited and usable by the current org. */
    public static QFilter getCurrUserUsableCostTypeFilter() {
        QFilter filter = new QFilter("enable", "=", Boolean.TRUE).and(new QFilter("status", "=", "C"));
        return filter.and(getCtrlBaseDataFilter());
    }

    public static boolean isUseMatVersion(long costTypeId) {
        return QueryServiceHelper.exists("cad_costtype",
                new QFilter[]{new QFilter("id", "=", costTypeId), new QFilter("usematversion", "=", Boolean.TRUE)});
    }

    /** Cost types of the standard-cost app (sca), or of every app. */
    public static QFilter getScaCostType() {
        return new QFilter("appnum", "=", "sca").or(QFilter.isNull("appnum"));
    }

    /** Orders cost types by type, standard ("1") before actual ("0"). */
    public static void sortByType(List<DynamicObject> costTypes) {
        costTypes.sort(Comparator.comparing((DynamicObject c) -> String.valueOf(c.getString("type"))).reversed());
    }

    /**
     * Standard cost types linked to the actual ones: their `costtypeentry` rows whose
     * `costtypeattr` is "1".
     */
    public static List<Long> getMnCostByHs(List<Long> costTypeIds) {
        return linked(costTypeIds, "1");
    }

    /** The standard cost types linked to the actual cost type. */
    public static List<Long> getMnCostByHs(Long costTypeId) {
        return linked(java.util.Collections.singletonList(costTypeId), "1");
    }

    /** The accounting cost types linked to the standard cost type (its `costtypeentry` rows whose `costtypeattr` is "0"). */
    public static List<Long> getHsCostByMn(Long costTypeId) {
        return linked(java.util.Collections.singletonList(costTypeId), "0");
    }

    /** The cost types the org uses (cal_bd_costtypeorg). */
    public static List<Long> getCostTypeIdsByOrg(long orgId) {
        QFilter filter = new QFilter("calorg", "=", orgId).and(new QFilter("bizstatus", "=", "1"));
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costtypeorg", "costtype", new QFilter[]{filter})) {
            ids.add(row.getLong("costtype"));
        }
        return new ArrayList<>(ids);
    }

    /**
     * The cost type of the cost account: with several factories the org is a production org and
     * the cost type that of its row of the account (manuorgentry), else the account's own.
     */
    public static Long getCostTypeByOrgAndCostAccount(Long orgId, long costAccountId, boolean multiFactory) {
        DynamicObject account = BusinessDataServiceHelper.loadSingle(costAccountId, "cal_bd_costaccount");
        if (account == null) {
            return null;
        }
        if (multiFactory) {
            for (DynamicObject row : account.getDynamicObjectCollection("manuorgentry")) {
                if (orgId != null && row.getLong("manuorg.id") == orgId) {
                    return row.getLong("costtype.id");
                }
            }
            return null;
        }
        return account.getLong("costtype.id") == 0L ? null : account.getLong("costtype.id");
    }

    private static List<Long> linked(Iterable<Long> costTypeIds, String attr) {
        QFilter filter = new QFilter("id", "in", costTypeIds).and(new QFilter("costtypeentry.costtypeattr", "=", attr));
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_costtype", "costtypeentry.costtype costtype", new QFilter[]{filter})) {
            ids.add(row.getLong("costtype"));
        }
        return new ArrayList<>(ids);
    }

    /** The cost type and, for the sca app, the actual cost types it is linked to ("0" rows). */
    private static Set<Long> withLinked(long costTypeId, String appId) {
        Set<Long> ids = new LinkedHashSet<>();
        ids.add(costTypeId);
        if ("sca".equals(appId)) {
            ids.addAll(linked(ids, "0"));
        }
        return ids;
    }

    /** Accounting orgs that use the cost type or the actual cost types linked to it. */
    public static List<Long> getOrgByCostType(long costTypeId) {
        QFilter filter = new QFilter("costtype", "in", withLinked(costTypeId, "sca")).and(new QFilter("bizstatus", "=", "1"));
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costtypeorg", "calorg", new QFilter[]{filter}, "calorg")) {
            ids.add(row.getLong("calorg"));
        }
        return new ArrayList<>(ids);
    }

    public static Set<Long> getCostAccountIds(long costTypeId, String appId) {
        return getCostAcctIdSetFromCostType(withLinked(costTypeId, appId));
    }

    /**
     * The cost type the cost account (cal_bd_costaccount) uses for the org: that of its production
     * org row (manuorgentry: manuorg, costtype) when one matches, else its own (costtype); null when
     * the account is not the org's or has none.
     */
    public static Long getCostTypeIdByManuOrgIdFromCal(Long costAccountId, Long orgId, Long manuOrgId) {
        QFilter filter = new QFilter("id", "=", costAccountId).and(new QFilter("calorg", "=", orgId));
        DynamicObject account = BusinessDataServiceHelper.loadSingle("cal_bd_costaccount", "costtype,manuorgentry",
                new QFilter[]{filter});
        if (account == null) {
            return null;
        }
        for (DynamicObject row : account.getDynamicObjectCollection("manuorgentry")) {
            if (manuOrgId != null && manuOrgId != 0L && row.getLong("manuorg.id") == manuOrgId) {
                return row.getLong("costtype.id");
            }
        }
        return account.getLong("costtype.id") == 0L ? null : account.getLong("costtype.id");
    }
}
