package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * System parameters: import period scopes shown against an org's current period, and the
 * parameters of bill types (bos_billtypeparameter).
 */
public class SysParamHelper {

    /**
     * The periods a scope ("previousmonth", "previousonlymonth", "currentmonth", comma-separated)
     * covers for the current period of the org's enabled cost accounts, e.g. "2026-02,2026-03";
     * empty without scope or current period.
     */
    public static String getTimeStrByImportPeriodScope(String scope, long orgId, String appNum) {
        if (scope == null || orgId == 0L) {
            return "";
        }
        List<Long> accountIds = CostAccountHelper.getEnabledCostAccountIds(orgId);
        QFilter filter = new QFilter("entry.costaccount", "in", accountIds).and(new QFilter("entry.isenabled", "=", Boolean.TRUE));
        DynamicObject setting = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod", new QFilter[]{filter});
        DynamicObject current = setting == null ? null : BusinessDataServiceHelper.loadSingleFromCache(setting.get("currentperiod"), "bd_period");
        if (current == null) {
            return "";
        }
        DynamicObject previous = PeriodHelper.getPreviousPeriod(current.getPkValue());
        List<String> texts = new ArrayList<>();
        for (String item : scope.split(",")) {
            if ("currentmonth".equals(item)) {
                texts.add(label(current));
            } else if ("previousonlymonth".equals(item) && previous != null) {
                texts.add(label(previous));
            } else if ("previousmonth".equals(item) && previous != null) {
                texts.add("..." + label(previous));
            }
        }
        return String.join(",", texts);
    }

    private static String label(DynamicObject period) {
        return String.format("%d-%02d", period.getInt("periodyear"), period.getInt("periodnumber"));
    }

    /** The parameter of a bill type of the bill form, with its entry "entryentity"; null when none. */
    public static DynamicObject getBillTypeParameter(String billFormNumber, long billTypeId) {
        QFilter filter = new QFilter("billform", "=", billFormNumber).and(new QFilter("billtype", "=", billTypeId));
        return BusinessDataServiceHelper.loadSingle("bos_billtypeparameter", "entryentity", new QFilter[]{filter});
    }

    /**
     * Whether the org's parameters of the app (cad_sysparam actorg/appnum, multi-value effectcontrol)
     * put the entity under effect control: unaudit and delete then change and expire the original.
     */
    public static boolean getEnableEffectByOrg(long orgId, String appNum, String entity) {
        QFilter filter = new QFilter("actorg", "=", orgId).and(new QFilter("appnum", "=", appNum));
        for (DynamicObject param : QueryServiceHelper.query("cad_sysparam", "effectcontrol", new QFilter[]{filter})) {
            String items = param.getString("effectcontrol");
            if (items != null && ("," + items + ",").contains("," + entity + ",")) {
                return true;
            }
        }
        return false;
    }

    /** Whether the cost account's parameters (cad_sysparam, tab costaccounttabpage) merge allocation bills. */
    public static Boolean isMergeBill(Long orgId, Long costAccountId, String appNum) {
        QFilter filter = new QFilter("tab", "=", "costaccounttabpage").and(new QFilter("org", "=", orgId));
        filter.and(new QFilter("costaccount", "=", costAccountId)).and(new QFilter("appnum", "=", appNum));
        DynamicObject param = QueryServiceHelper.queryOne("cad_sysparam", "ismergebill", new QFilter[]{filter});
        return param != null && param.getBoolean("ismergebill");
    }

    /**
     * The value of a collection parameter (cad_sysparam, tab costaccumultabpage) of the cost center,
     * or of the org's row without cost center; null when none.
     */
    public static String getScaSysParamAddType(String orgId, String costCenterId, String key, String appNum) {
        QFilter filter = new QFilter("tab", "=", "costaccumultabpage").and(new QFilter("appnum", "=", appNum));
        filter.and(new QFilter("accountorg", "=", Long.valueOf(orgId)));
        long centerId = costCenterId == null || costCenterId.isEmpty() ? 0L : Long.parseLong(costCenterId);
        for (long center : new long[]{centerId, 0L}) {
            DynamicObject param = QueryServiceHelper.queryOne("cad_sysparam", key,
                    new QFilter[]{filter, new QFilter("costcenter", "=", center)});
            if (param != null) {
                return param.getString(key);
            }
        }
        return null;
    }
}
