package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Values shared by the cost reports.
 */
public class CalcRptHelper {

    /** The current costing period of the org's cost account (cal_sysctrlentity); null when none. */
    public static Long getCurrPeriod(Long orgId, Long costAccountId) {
        QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("entry.costaccount", "=", costAccountId))
                .and(new QFilter("entry.isenabled", "=", Boolean.TRUE));
        DynamicObject setting = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod", new QFilter[]{filter});
        return setting == null || setting.getLong("currentperiod") == 0L ? null : setting.getLong("currentperiod");
    }

    /** The currency of the cost account (cal_bd_costaccount `currency`); null when it has none. */
    public static Long getCurrency(DynamicObject costAccount) {
        long currencyId = costAccount == null ? 0L : costAccount.getLong("currency.id");
        return currencyId == 0L ? null : currencyId;
    }
}
