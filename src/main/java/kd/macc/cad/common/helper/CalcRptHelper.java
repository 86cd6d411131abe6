package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Values shared by the cost reports.
 */
public class CalcRptHelper {

    /** The currency of the cost account (cal_bd_costaccount `currency`); null when it has none. */
    public static Long getCurrency(DynamicObject costAccount) {
        long currencyId = costAccount == null ? 0L : costAccount.getLong("currency.id");
        return currencyId == 0L ? null : currencyId;
    }
}
