package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Plan schemes (cad_planscheme) of the plan fee allocation: a scheme belongs to a cost account
 * and is enabled by its "enable" flag. Its period ranges (entryentity: startperiod, endperiod,
 * enabled "1"/"0", close "1" when locked) say for which periods plans are made.
 */
public class PlanFeeAllocHelper {

    public static List<Long> getPlanEnableSchemeList(Long costAccountId) {
        QFilter filter = new QFilter("costaccount", "=", costAccountId).and(new QFilter("enable", "=", Boolean.TRUE));
        List<Long> ids = new ArrayList<>();
        for (DynamicObject scheme : QueryServiceHelper.query("cad_planscheme", "id", new QFilter[]{filter}, "number")) {
            ids.add(scheme.getLong("id"));
        }
        return ids;
    }

    /** Periods of the scheme's enabled ranges that are not locked: the periods plans are made for. */
    public static List<Long> getPlanStartPeriods(Long schemeId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject range : enabledRanges(schemeId)) {
            if (!"1".equals(range.getString("close"))) {
                ids.addAll(periods(range));
            }
        }
        return ids;
    }

    /** Periods of all the scheme's enabled ranges. */
    public static List<Long> getPlanStartAllPeriods(Long schemeId) {
        List<Long> ids = new ArrayList<>();
        enabledRanges(schemeId).forEach(range -> ids.addAll(periods(range)));
        return ids;
    }

    /** Periods of the scheme's last enabled range. */
    public static List<Long> getPlanLastEnablePeriods(Long schemeId) {
        List<DynamicObject> ranges = enabledRanges(schemeId);
        return ranges.isEmpty() ? new ArrayList<>() : periods(ranges.get(ranges.size() - 1));
    }

    /** An error text when the scheme's last enabled range is locked, else "". */
    public static String checkPlanLastEnablePeriodClosed(Long schemeId) {
        List<DynamicObject> ranges = enabledRanges(schemeId);
        if (ranges.isEmpty() || !"1".equals(ranges.get(ranges.size() - 1).getString("close"))) {
            return "";
        }
        return ResManager.loadKDString("计划方案最后启用的期间范围已锁定，不允许操作。", "PlanFeeAllocHelper_0", "macc-cad-common");
    }

    private static List<DynamicObject> enabledRanges(Long schemeId) {
        List<DynamicObject> ranges = new ArrayList<>();
        DynamicObject scheme = schemeId == null ? null : BusinessDataServiceHelper.loadSingle(schemeId, "cad_planscheme");
        if (scheme != null) {
            scheme.getDynamicObjectCollection("entryentity").stream().filter(range -> "1".equals(range.getString("enabled"))).forEach(ranges::add);
        }
        return ranges;
    }

    private static List<Long> periods(DynamicObject range) {
        List<Long> ids = new ArrayList<>();
        for (Object id : PeriodHelper.getStart2EndAllPeriodIds(range.getDynamicObject("startperiod"), range.getDynamicObject("endperiod"))) {
            ids.add((Long) id);
        }
        return ids;
    }
}
