package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.field.ComboItem;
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

    /** {begin date, end date} of the period; null when the period does not exist. */
    public static Date[] getPeriodStartAndEndTime(Long periodId) {
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
        return period == null ? null : new Date[]{period.getDate("begindate"), period.getDate("enddate")};
    }

    /** The current period (bd_period) of an enabled cost account; null when none. */
    public static DynamicObject getCurrentPeriod(Long costAccountId) {
        Long periodId = getAccountCurrentPeriod(Collections.singleton(costAccountId)).get(costAccountId);
        return periodId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
    }

    /** Current period id per enabled cost account. */
    public static Map<Long, Long> getAccountCurrentPeriod(Set<Long> costAccountIds) {
        QFilter filter = new QFilter("entry.costaccount", "in", costAccountIds);
        filter.and(new QFilter("entry.isenabled", "=", Boolean.TRUE));
        Map<Long, Long> periods = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_sysctrlentity",
                "entry.costaccount costaccount,entry.currentperiod currentperiod", new QFilter[]{filter})) {
            if (row.getLong("currentperiod") != 0L) {
                periods.putIfAbsent(row.getLong("costaccount"), row.getLong("currentperiod"));
            }
        }
        return periods;
    }

    /**
     * Bills (of the entity, by their cost account) whose voucher (gl_voucher) lies in another period
     * than the cost account's current one, with the error text for each.
     */
    public static Map<Long, String> voucherInCurrentPeriod(String billEntityNumber, Map<Long, Long> billToVoucherId) {
        Map<Long, Long> billAccount = new HashMap<>();
        for (DynamicObject bill : QueryServiceHelper.query(billEntityNumber, "id,costaccount",
                new QFilter[]{new QFilter("id", "in", billToVoucherId.keySet())})) {
            billAccount.put(bill.getLong("id"), bill.getLong("costaccount"));
        }
        Map<Long, Long> voucherPeriod = new HashMap<>();
        for (DynamicObject voucher : QueryServiceHelper.query("gl_voucher", "id,period",
                new QFilter[]{new QFilter("id", "in", billToVoucherId.values())})) {
            voucherPeriod.put(voucher.getLong("id"), voucher.getLong("period"));
        }
        Map<Long, Long> current = getAccountCurrentPeriod(new java.util.HashSet<>(billAccount.values()));
        Map<Long, String> errors = new HashMap<>();
        billToVoucherId.forEach((bill, voucher) -> {
            Long period = current.get(billAccount.get(bill));
            if (period != null && !period.equals(voucherPeriod.get(voucher))) {
                errors.put(bill, "凭证不在成本账簿的当前期间，不能删除。");
            }
        });
        return errors;
    }

    /** The period type (bd_periodtype) of the cost account's current period; null when none. */
    public static DynamicObject getCurrentPeriodType(Long costAccountId) {
        DynamicObject period = getCurrentPeriod(costAccountId);
        return period == null ? null : BusinessDataServiceHelper.loadSingleFromCache(period.getLong("periodtype"), "bd_periodtype");
    }

    /** End date of the cost account's current period; null when none. */
    public static Date getCurrentPeriodenddate(Long costAccountId) {
        DynamicObject period = getCurrentPeriod(costAccountId);
        return period == null ? null : period.getDate("enddate");
    }

    /** Non-adjusting periods of the type as options (value = id, caption = name), oldest first. */
    public static List<ComboItem> getPeriodItems(Long periodTypeId) {
        QFilter filter = new QFilter("periodtype", "=", periodTypeId).and(new QFilter("isadjustperiod", "=", Boolean.FALSE));
        return DynamicObjectHelper.toComboItem(QueryServiceHelper.query("bd_period", "id,name", new QFilter[]{filter},
                "periodyear,periodnumber"));
    }

    /** Orders two periods by year, then number: below 0 when a comes first, 0 when they are the same period. */
    public static int compare2period(DynamicObject a, DynamicObject b) {
        DynamicObject x = BusinessDataServiceHelper.loadSingleFromCache(a.getPkValue(), "bd_period");
        DynamicObject y = BusinessDataServiceHelper.loadSingleFromCache(b.getPkValue(), "bd_period");
        return Integer.compare(x.getInt("periodyear") * 1000 + x.getInt("periodnumber"), y.getInt("periodyear") * 1000 + y.getInt("periodnumber"));
    }

    /** Ids of the non-adjusting periods of the start period's type from start to end, both included, oldest first. */
    public static List<Object> getStart2EndAllPeriodIds(DynamicObject start, DynamicObject end) {
        List<Object> ids = new ArrayList<>();
        DynamicObject from = start == null ? null : BusinessDataServiceHelper.loadSingleFromCache(start.getPkValue(), "bd_period");
        DynamicObject to = end == null ? null : BusinessDataServiceHelper.loadSingleFromCache(end.getPkValue(), "bd_period");
        if (from == null || to == null) {
            return ids;
        }
        int low = from.getInt("periodyear") * 1000 + from.getInt("periodnumber");
        int high = to.getInt("periodyear") * 1000 + to.getInt("periodnumber");
        QFilter filter = new QFilter("periodtype", "=", from.get("periodtype")).and(new QFilter("isadjustperiod", "=", Boolean.FALSE));
        for (DynamicObject period : QueryServiceHelper.query("bd_period", "id,periodyear,periodnumber", new QFilter[]{filter}, "periodyear,periodnumber")) {
            int key = period.getInt("periodyear") * 1000 + period.getInt("periodnumber");
            if (key >= low && key <= high) {
                ids.add(period.get("id"));
            }
        }
        return ids;
    }

    /**
     * The latest current period of the org's enabled cost accounts (cal_bd_costaccount calorg), of
     * the app or of none; null when none.
     */
    public static Long getMaxPeriodByAcctOrg(Long orgId, String appNum) {
        QFilter filter = new QFilter("calorg", "=", orgId).and(new QFilter("enable", "=", Boolean.TRUE));
        filter.and(new QFilter("appnum", "=", appNum).or(QFilter.isNull("appnum")));
        Set<Long> accounts = new HashSet<>();
        for (DynamicObject account : QueryServiceHelper.query("cal_bd_costaccount", "id", new QFilter[]{filter})) {
            accounts.add(account.getLong("id"));
        }
        QFilter periods = new QFilter("id", "in", getAccountCurrentPeriod(accounts).values());
        DynamicObjectCollection latest = QueryServiceHelper.query("bd_period", "id", new QFilter[]{periods},
                "periodyear desc,periodnumber desc", 1);
        return latest.isEmpty() ? null : latest.get(0).getLong("id");
    }

    /** The earliest begin date ("begindate") and latest end date ("enddate") of the periods. */
    public static Map<String, Date> getDateByPeriod(Set<Long> periodIds) {
        Map<String, Date> dates = new HashMap<>(2);
        for (DynamicObject period : QueryServiceHelper.query("bd_period", "begindate,enddate",
                new QFilter[]{new QFilter("id", "in", periodIds)})) {
            dates.merge("begindate", period.getDate("begindate"), (a, b) -> a.before(b) ? a : b);
            dates.merge("enddate", period.getDate("enddate"), (a, b) -> a.after(b) ? a : b);
        }
        return dates;
    }
}
