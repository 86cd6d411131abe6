package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Accounting periods (bd_period) and the period settings of cost accounts (cal_sysctrlentity).
 */
public class PeriodHelper {

    /**
     * The current and start periods of an enabled cost account, as bd_period objects under
     * "currentperiod" and "startperiod"; null when the account has no enabled setting.
     */
    public static DynamicObject getCurrentPeriodAndEnAblePeriod(Long costAccountId) {
        QFilter filter = new QFilter("entry.costaccount", "=", costAccountId);
        filter.and(new QFilter("entry.isenabled", "=", Boolean.TRUE));
        DynamicObject setting = QueryServiceHelper.queryOne("cal_sysctrlentity",
                "entry.currentperiod currentperiod,entry.startperiod startperiod", new QFilter[]{filter});
        if (setting == null) {
            return null;
        }
        DynamicObject result = new DynamicObject(new DynamicObjectType("cal_sysctrlentity"));
        result.set("currentperiod", BusinessDataServiceHelper.loadSingleFromCache(setting.get("currentperiod"), "bd_period"));
        result.set("startperiod", BusinessDataServiceHelper.loadSingleFromCache(setting.get("startperiod"), "bd_period"));
        return result;
    }

    /** The latest non-adjusting period of the same period type before this one; null when none. */
    public static DynamicObject getPreviousPeriod(Object periodPk) {
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodPk, "bd_period");
        if (period == null) {
            return null;
        }
        int year = period.getInt("periodyear");
        int number = period.getInt("periodnumber");
        QFilter filter = new QFilter("periodtype", "=", period.get("periodtype"));
        filter.and(new QFilter("isadjustperiod", "=", Boolean.FALSE));
        QFilter before = new QFilter("periodyear", "<", year);
        before.or(new QFilter("periodyear", "=", year).and(new QFilter("periodnumber", "<", number)));
        DynamicObjectCollection previous = QueryServiceHelper.query("bd_period", "id,periodyear,periodnumber",
                new QFilter[]{filter, before}, "periodyear desc,periodnumber desc", 1);
        return previous.isEmpty() ? null
                : BusinessDataServiceHelper.loadSingleFromCache(previous.get(0).get("id"), "bd_period");
    }
}
