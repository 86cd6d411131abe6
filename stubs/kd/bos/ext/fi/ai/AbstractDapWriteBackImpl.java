/* Stand-in for the host platform's API: the base of a bill's voucher write-back, which the voucher service checks and calls for its bills. */
package kd.bos.ext.fi.ai;

import java.util.Map;

import kd.bos.db.DBRoute;

public abstract class AbstractDapWriteBackImpl {
    public abstract void writeBack(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch);

    public abstract Map<Long, String> validate(VoucherOperation operation, String billEntityNumber,
                                               Map<Long, Voucher> billToVch);

    protected abstract DBRoute getDBRoute();

    protected abstract String getVchStatusField();

    protected abstract Object getVchEnableStatus();

    protected abstract Object getVchDisableStatus();
}
