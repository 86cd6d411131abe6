package kd.macc.cad.business.feealloc;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;

/**
 * Non-production allocation (cad_nonprodalloc): fee bills of allocation type A.
 */
public class MfgFeeNonProdAllocService extends AbstractMfgFeeAllocService {

    /** Deletes the scope's non-production bills and, when asked, the downstream bills too. */
    public void deleteNonProdAndRelaBills(MfgFeeAllocImportParam param, boolean withDownstream) {
        delete(param, "cad_nonprodalloc");
        if (withDownstream) {
            delete(param, "cad_auxprodalloc", "cad_basicalloc", "cad_mfgfeeallocco");
        }
    }

    /** Imports the scope's fee bills; releases the "nonImport" lock. */
    public ExecuteResult feeAllocNonProdImport(MfgFeeAllocImportParam param, String progressId) {
        try {
            return createBills(param, "cad_nonprodalloc", feeBills(param, "A"), false, "srcbillentry");
        } finally {
            SimpleMutexHelper.releaseXMutex("nonImport", param.getCostaccount() + "nonImport");
        }
    }

    /** Imports the fee bills of the param's period (one of several); the result carries the period name. */
    public ExecuteResult feeAllocNonProdImport(MfgFeeAllocImportParam param, String progressId, String periodName, int index) {
        ExecuteResult result = createBills(param, "cad_nonprodalloc", feeBills(param, "A"), false, "srcbillentry");
        result.setPeriodName(periodName);
        return result;
    }

    /** The bills' ids and periods. */
    public DataSet getNonProdBillByDs(List<Long> ids, String entity) {
        return QueryServiceHelper.queryDataSet(getClass().getName(), entity, "id,period", new QFilter[]{new QFilter("id", "in", ids)}, null);
    }

    /** Allocates plan bills (isPlan) or actual ones; the caller holds and releases the lock. */
    public MfgAllocResult doAllocByPlanPeriod(List<Long> ids, String appId, String progressId, boolean isPlan, long planSchemeId) {
        return allocate(ids, isPlan ? "cad_plannonprodalloc" : "cad_nonprodalloc", appId, isPlan ? "5" : "1");
    }

    public MfgAllocResult doConfirmByPlanPeriod(Map<Long, List<Long>> periodBills, String appId, String progressId, boolean isPlan) {
        return confirmByPeriod(periodBills, isPlan ? "cad_plannonprodalloc" : "cad_nonprodalloc", true);
    }

    public MfgAllocResult doUnConfirmByPlanPeriod(Map<Long, List<Long>> periodBills, String appId, String progressId, boolean isPlan) {
        return confirmByPeriod(periodBills, isPlan ? "cad_plannonprodalloc" : "cad_nonprodalloc", false);
    }

    /** Allocates the bills; a run with a progress id releases the "nonAlloc" lock. */
    public MfgAllocResult doAlloc(List<Long> ids, String appId, String progressId, boolean isPlan, Long planSchemeId) {
        return allocate(ids, isPlan ? "cad_plannonprodalloc" : "cad_nonprodalloc", appId, isPlan ? "5" : "1", progressId, "nonAlloc");
    }
}
