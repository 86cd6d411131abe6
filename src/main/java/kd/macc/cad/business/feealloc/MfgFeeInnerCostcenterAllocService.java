package kd.macc.cad.business.feealloc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;

/**
 * Allocation inside cost centers (cad_mfgfeeallocco): the confirmed basic production bills, with
 * their fee bills as source rows (srcexpentry), per cost center and expense item, or per cost
 * center in merge-bill mode.
 */
public class MfgFeeInnerCostcenterAllocService extends AbstractMfgFeeAllocService {

    /** Whether some bill of the scope is not confirmed. */
    public boolean isHasNotConfirmBill(MfgFeeAllocImportParam param, String entity) {
        return hasUnconfirmed(param, entity);
    }

    public void deleteInnerCostcenterBills(MfgFeeAllocImportParam param) {
        delete(param, "cad_mfgfeeallocco");
    }

    /** Imports the scope's confirmed basic bills; releases the "coImport" lock. */
    public ExecuteResult feeAllocInnerCostcenterImport(MfgFeeAllocImportParam param, String progressId) {
        try {
            QFilter filter = scope(param).and(new QFilter("allocstatus", "=", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue()));
            List<DynamicObject> sources = new ArrayList<>();
            for (DynamicObject row : QueryServiceHelper.query("cad_basicalloc",
                    "srcbillentry.srcbill id,costcenter,expenseitem,manuorg,srcbillentry.amount amount,srcbillentry.type type",
                    new QFilter[]{filter})) {
                sources.add(row);
            }
            return createBills(param, "cad_mfgfeeallocco", sources, Boolean.TRUE.equals(param.getMergeBill()), "srcexpentry");
        } finally {
            SimpleMutexHelper.releaseXMutex("coImport", param.getCostaccount() + "coImport");
        }
    }

    /** Allocates the bills; a run with a progress id releases the "coImport" lock. */
    public MfgAllocResult doAlloc(List<Long> ids, String appId, String progressId) {
        return allocate(ids, "cad_mfgfeeallocco", appId, "4", progressId, "coImport");
    }
}
