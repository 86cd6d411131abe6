package kd.macc.cad.business.feealloc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;

/**
 * Auxiliary production allocation (cad_auxprodalloc): fee bills of allocation type B and the
 * confirmed non-production amounts that go to auxiliary (duty 5) cost centers.
 */
public class MfgFeeAuxProdAllocService extends AbstractMfgFeeAllocService {
    private static final String APP = "macc-cad-business";

    public void deleteAuxProdAndRelaBills(MfgFeeAllocImportParam param, boolean withDownstream) {
        delete(param, "cad_auxprodalloc");
        if (withDownstream) {
            delete(param, "cad_basicalloc", "cad_mfgfeeallocco");
        }
    }

    /** Imports the scope's sources; releases the "auxImport" lock. */
    public ExecuteResult feeAllocAuxProdImport(MfgFeeAllocImportParam param, String progressId) {
        try {
            return createBills(param, "cad_auxprodalloc", sources(param), false, "srcbillentry");
        } finally {
            SimpleMutexHelper.releaseXMutex("auxImport", param.getCostaccount() + "auxImport");
        }
    }

    /** Imports the sources of the param's period (one of several); the result carries the period name. */
    public ExecuteResult feeAllocAuxProdImport(MfgFeeAllocImportParam param, String progressId, String periodName, int index) {
        ExecuteResult result = createBills(param, "cad_auxprodalloc", sources(param), false, "srcbillentry");
        result.setPeriodName(periodName);
        return result;
    }

    /** Fee bills of allocation type B and the confirmed non-production amounts of auxiliary (duty 5) cost centers. */
    private List<DynamicObject> sources(MfgFeeAllocImportParam param) {
        List<DynamicObject> sources = feeBills(param, "B");
        sources.addAll(upstreamRows(param, "cad_nonprodalloc", "5"));
        return sources;
    }

    /** The bills' ids and periods. */
    public DynamicObjectCollection getAuxProdBill(List<Long> ids, String entity) {
        return QueryServiceHelper.query(entity, "id,period", new QFilter[]{new QFilter("id", "in", ids)});
    }

    /** Allocates the unconfirmed bills of each scope; releases the "auxAlloc" lock. */
    public MfgAllocResult doAlloc(List<MfgFeeAllocImportParam> params, String progressId, boolean isPlan) {
        String entity = isPlan ? "cad_planauxprodalloc" : "cad_auxprodalloc";
        List<Long> ids = new ArrayList<>();
        for (MfgFeeAllocImportParam param : params) {
            ids.addAll(billIds(param, entity, ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue(), ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue()));
        }
        try {
            return allocate(ids, entity, params.isEmpty() ? null : params.get(0).getAppnum(), isPlan ? "6" : "2");
        } finally {
            params.forEach(p -> SimpleMutexHelper.releaseXMutex("auxAlloc", p.getCostaccount() + "auxAlloc"));
        }
    }

    /** Allocates the bills; a run with a progress id releases the "auxAlloc" lock. */
    public MfgAllocResult doSelectAlloc(List<Long> ids, String appId, String progressId, boolean isPlan) {
        return allocate(ids, isPlan ? "cad_planauxprodalloc" : "cad_auxprodalloc", appId, isPlan ? "6" : "2", progressId, "auxAlloc");
    }

    public List<String> doSelectConfirm(List<Long> ids, String appId, String entity) {
        return changeStatus(ids, entity, ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue(), ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue(),
                ResManager.loadKDString("单据%s不是已分配状态，不能确认。", "MfgFeeAuxProdAllocService_0", APP));
    }

    public List<String> doSelectUnConfirm(List<Long> ids, String appId, String entity) {
        return changeStatus(ids, entity, ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue(), ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue(),
                ResManager.loadKDString("单据%s不是已确认状态，不能反确认。", "MfgFeeAuxProdAllocService_1", APP));
    }
}
