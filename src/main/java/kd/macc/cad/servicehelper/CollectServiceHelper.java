package kd.macc.cad.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.business.config.engine.CollConfigEngine;
import kd.macc.cad.business.config.engine.TransferResult;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.PlanFeeAllocHelper;

/**
 * One collection run: the engine makes target bills from the source bills that the collection
 * configurations of the cost centers' rules point at; each is completed by the caller, saved,
 * and the run is recorded as a collection report (cad_colreport).
 */
class CollectServiceHelper {

    /** Completes a target made from a source row with the cost center's rule; false skips it. */
    interface Filler {
        boolean fill(DynamicObject config, DynamicObject src, DynamicObject target, DynamicObject rule);
    }

    /** "type" confirm with "msg" and "colReportId" when bills were made, else success with "msg". */
    static Map<String, String> collect(String entityId, String colObj, Long orgId, List<Long> costCenterIds,
                                       List<Long> manuOrgIds, String appNum, Filler filler) {
        Map<String, DynamicObject> rules = CostObjectHelper.getCostObjectRulesMap(orgId, costCenterIds);
        CollectReport report = new CollectReport();
        TransferResult result = CollConfigEngine.buildEngine(orgId, null, null,
                manuOrgIds == null || manuOrgIds.isEmpty() ? null : manuOrgIds.toArray(new Long[0]),
                costCenterIds.toArray(new Long[0]), entityId, rules, appNum).getTargetDynamicObject(report, null, null);
        List<DynamicObject> targets = new ArrayList<>();
        result.getConfigSrcAndTargetBillMap().forEach((config, rows) -> rows.forEach((src, target) -> {
            DynamicObject rule = rules.get(String.valueOf(target.get("costcenter")));
            target.set("appnum", appNum);
            target.set("srcbilltype", config.getString("sourcebill.id"));
            target.set("collconfig", config.getPkValue());
            if (rule != null && filler.fill(config, src, target, rule)) {
                targets.add(target);
            }
        }));
        Map<String, String> info = new HashMap<>(4);
        if (targets.isEmpty()) {
            info.put("type", "success");
            info.put("msg", ResManager.loadKDString("No new source data to collect.", "CollectServiceHelper_0", "macc-cad-business"));
            return info;
        }
        SaveServiceHelper.save(targets.toArray(new DynamicObject[0]));
        DynamicObject colReport = BusinessDataServiceHelper.newDynamicObject("cad_colreport");
        colReport.set("org", orgId);
        colReport.set("colobj", colObj);
        colReport.set("appnum", appNum);
        colReport.set("coldate", new Date());
        colReport.set("srccount", report.getSourceCount());
        colReport.set("targetcount", targets.size());
        SaveServiceHelper.save(new DynamicObject[]{colReport});
        info.put("type", "confirm");
        info.put("msg", String.format(ResManager.loadKDString("%s bills collected. View the collection report?",
                "CollectServiceHelper_1", "macc-cad-business"), targets.size()));
        info.put("colReportId", String.valueOf(colReport.getPkValue()));
        return info;
    }

    /**
     * Collects plan bills under the cost account and plan scheme, in the first period of the
     * scheme's last enabled range; an entry collected before is skipped.
     */
    static Map<String, String> collectPlanBills(String entityId, String colObj, Long orgId, List<Long> costCenterIds,
                                                List<Long> manuOrgIds, String appNum, Long costAccountId, Long planSchemeId) {
        List<Long> periods = PlanFeeAllocHelper.getPlanLastEnablePeriods(planSchemeId);
        return collect(entityId, colObj, orgId, costCenterIds, manuOrgIds, appNum, (config, src, target, rule) -> {
            target.set("costaccount", costAccountId);
            target.set("planscheme", planSchemeId);
            target.set("period", periods.isEmpty() ? null : periods.get(0));
            target.set("billno", src.getString("billno") + "-" + src.getLong("entryId"));
            target.set("sourcetype", "CONFIG");
            target.set("srcbillid", src.getLong("id"));
            target.set("srcentryid", src.getLong("entryId"));
            return !collected(entityId, "srcentryid", src.getLong("entryId"));
        });
    }

    /** Whether a bill of the entity already came from this source entry. */
    static boolean collected(String entityId, String field, Object sourceId) {
        return QueryServiceHelper.exists(entityId, new QFilter[]{new QFilter(field, "=", sourceId)});
    }
}
