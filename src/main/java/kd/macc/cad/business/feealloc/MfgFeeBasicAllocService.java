package kd.macc.cad.business.feealloc;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;

/**
 * Basic production allocation (cad_basicalloc): fee bills of allocation type C and the confirmed
 * non-production and auxiliary amounts that go to basic production (duty 4) cost centers.
 */
public class MfgFeeBasicAllocService extends AbstractMfgFeeAllocService {
    private static final String APP = "macc-cad-business";

    /** True when some auxiliary bill of the scope is not confirmed. */
    public boolean getAuxProdBillIsAllConfirm(MfgFeeAllocImportParam param) {
        return hasUnconfirmed(param, "cad_auxprodalloc");
    }

    /**
     * Every cost center with basic fees needs an allocation standard: a missing one adds a detail
     * error; an org without any standard gives a single error text instead.
     */
    public String validateAllocStand(MfgFeeAllocImportParam param, Set<String> errorInfo) {
        return validateAllocStand(param, sources(param), errorInfo);
    }

    private String validateAllocStand(MfgFeeAllocImportParam param, List<DynamicObject> sources, Set<String> errorInfo) {
        if (sources.isEmpty()) {
            return "";
        }
        if (!QueryServiceHelper.exists("cad_allocstd", new QFilter[]{new QFilter("org", "=", param.getOrg())})) {
            return ResManager.loadKDString("当前核算组织未维护分配标准。", "MfgFeeBasicAllocService_0", APP);
        }
        Map<Long, String> centers = new LinkedHashMap<>();
        for (DynamicObject source : sources) {
            centers.put(source.getLong("costcenter"), null);
        }
        for (DynamicObject center : QueryServiceHelper.query("bos_costcenter", "id,name",
                new QFilter[]{new QFilter("id", "in", centers.keySet())})) {
            QFilter filter = new QFilter("org", "=", param.getOrg()).and(new QFilter("costcenter", "=", center.getLong("id")));
            if (!QueryServiceHelper.exists("cad_allocstd", new QFilter[]{filter})) {
                errorInfo.add(String.format(ResManager.loadKDString("成本中心“%s”未维护分配标准。", "MfgFeeBasicAllocService_1", APP),
                        center.getString("name")));
            }
        }
        return "";
    }

    public void delRelateBills(MfgFeeAllocImportParam param, boolean withDownstream) {
        delete(param, "cad_basicalloc");
        if (withDownstream) {
            delete(param, "cad_mfgfeeallocco");
        }
    }

    /** Imports the scope's sources; releases the "basicImport" lock. */
    public ExecuteResult pooBillAndNonProdAndAuxImport(MfgFeeAllocImportParam param, String progressId) {
        try {
            return createBills(param, "cad_basicalloc", sources(param), false, "srcbillentry");
        } finally {
            SimpleMutexHelper.releaseXMutex("basicImport", param.getCostaccount() + "basicImport");
        }
    }

    /** Allocates the bills; a run with a progress id releases the "basicAlloc" lock. */
    public MfgAllocResult doAlloc(List<Long> ids, String appId, String progressId, boolean isPlan, Long planSchemeId) {
        return allocate(ids, isPlan ? "cad_planbasicalloc" : "cad_basicalloc", appId, isPlan ? "7" : "3", progressId, "basicAlloc");
    }

    /** The bills' ids and periods. */
    public DataSet getBasicProdBillByDs(List<Long> ids, String entity) {
        return QueryServiceHelper.queryDataSet(getClass().getName(), entity, "id,period", new QFilter[]{new QFilter("id", "in", ids)}, null);
    }

    /** Allocates plan bills (isPlan) or actual ones; the caller holds and releases the lock. */
    public MfgAllocResult doAllocByPlanPeriod(List<Long> ids, String appId, String progressId, boolean isPlan, long planSchemeId) {
        return allocate(ids, isPlan ? "cad_planbasicalloc" : "cad_basicalloc", appId, isPlan ? "7" : "3");
    }

    public MfgAllocResult doConfirmByPlanPeriod(Map<Long, List<Long>> periodBills, String appId, String progressId, boolean isPlan) {
        return confirmByPeriod(periodBills, isPlan ? "cad_planbasicalloc" : "cad_basicalloc", true);
    }

    public MfgAllocResult doUnConfirmByPlanPeriod(Map<Long, List<Long>> periodBills, String appId, String progressId, boolean isPlan) {
        return confirmByPeriod(periodBills, isPlan ? "cad_planbasicalloc" : "cad_basicalloc", false);
    }

    /**
     * Imports the sources of the param's period (one of several) when their cost centers have
     * allocation standards, else fails with the errors; the result carries the period name.
     */
    public ExecuteResult doImport(MfgFeeAllocImportParam param, String progressId, String periodName, int index) {
        Set<String> errors = new LinkedHashSet<>();
        List<DynamicObject> sources = sources(param);
        String error = validateAllocStand(param, sources, errors);
        ExecuteResult result = new ExecuteResult();
        if (error.isEmpty() && errors.isEmpty()) {
            result = createBills(param, "cad_basicalloc", sources, false, "srcbillentry");
        } else {
            result.getFalseInfo().put("Error", error.isEmpty() ? String.join("\r\n", errors) : error);
            result.setErrorInfo(errors);
        }
        result.setPeriodName(periodName);
        return result;
    }

    private List<DynamicObject> sources(MfgFeeAllocImportParam param) {
        List<DynamicObject> sources = feeBills(param, "C");
        sources.addAll(upstreamRows(param, "cad_nonprodalloc", "4"));
        sources.addAll(upstreamRows(param, "cad_auxprodalloc", "4"));
        return sources;
    }
}
