package kd.macc.cad.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Closing of accounts (cad_closeaccount): a record with isclose set closes the org, production
 * org and cost account for the period.
 */
public class CostCloseAccountHelper {

    public static boolean checkIsCloseAccount(Long orgId, Long manuOrgId, Long costAccountId, Long periodId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("manuorg", "=", manuOrgId));
        filter.and(new QFilter("costaccount", "=", costAccountId));
        filter.and(new QFilter("period", "=", periodId));
        filter.and(new QFilter("isclose", "=", Boolean.TRUE));
        return QueryServiceHelper.exists("cad_closeaccount", new QFilter[]{filter});
    }
}
