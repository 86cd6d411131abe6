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
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;

/**
 * Creates cost objects (cad_costobject) from the source bills of the collection configurations,
 * by the cost-object rules of the cost centers, and records the run as a collection report
 * (cad_colreport).
 */
public class CostObjectServiceHelper {

    /**
     * Returns "type" (confirm when objects were made, else success), "msg" and "colReportId". A
     * source entry that already has a cost object (probill) makes none.
     */
    public static Map<String, String> importCostObject(Object periodId, Long orgId, List<Long> costCenterIds,
                                                       List<Long> manuOrgIds, String appNum, String progressId) {
        Map<String, DynamicObject> rules = CostObjectHelper.getCostObjectRulesMap(orgId, costCenterIds);
        CollectReport report = new CollectReport();
        TransferResult result = CollConfigEngine.buildEngine(orgId, null, null,
                manuOrgIds.isEmpty() ? null : manuOrgIds.toArray(new Long[0]), costCenterIds.toArray(new Long[0]),
                "cad_costobject", rules, appNum).getTargetDynamicObject(report, null, null);
        List<DynamicObject> costObjects = new ArrayList<>();
        result.getConfigSrcAndTargetBillMap().forEach((config, rows) -> rows.forEach((src, target) -> {
            DynamicObject rule = rules.get(String.valueOf(target.get("costcenter")));
            if (rule == null || QueryServiceHelper.exists("cad_costobject",
                    new QFilter[]{new QFilter("probill", "=", src.getLong("entryId"))})) {
                return;
            }
            target.set("costcenter", BusinessDataServiceHelper.loadSingle(target.get("costcenter"), "bos_costcenter"));
            target.set("material", BusinessDataServiceHelper.loadSingle(target.get("material"), "bd_material"));
            target.set("probill", src.getLong("entryId"));
            target.set("srcbilltype", config.getString("sourcebill.id"));
            target.set("srcbillnumber", src.getString("billno"));
            target.set("costobjectrule", rule.getPkValue());
            target.set("biztype", rule.getString("biztype"));
            target.set("sotype", rule.getString("sotype"));
            target.set("appnum", appNum);
            target.set("bizstatus", "A");
            target.set("billstatus", "C");
            String[] names = CostObjectHelper.getCostObjectName(target, rule.getString("rulenumberext"));
            target.set("billno", names[0]);
            target.set("name", names[1]);
            costObjects.add(target);
        }));
        Map<String, String> info = new HashMap<>(4);
        if (costObjects.isEmpty()) {
            info.put("type", "success");
            info.put("msg", ResManager.loadKDString("No source data to create cost objects from.", "CostObjectServiceHelper_0", "macc-cad-business"));
            return info;
        }
        SaveServiceHelper.save(costObjects.toArray(new DynamicObject[0]));
        DynamicObject colReport = BusinessDataServiceHelper.newDynamicObject("cad_colreport");
        colReport.set("org", orgId);
        colReport.set("colobj", CollectObjectEnum.COST_OBJECT.getObj());
        colReport.set("appnum", appNum);
        colReport.set("coldate", new Date());
        colReport.set("srccount", report.getSourceCount());
        colReport.set("targetcount", costObjects.size());
        SaveServiceHelper.save(new DynamicObject[]{colReport});
        info.put("type", "confirm");
        info.put("msg", String.format(ResManager.loadKDString("%s cost objects created. View the collection report?",
                "CostObjectServiceHelper_1", "macc-cad-business"), costObjects.size()));
        info.put("colReportId", String.valueOf(colReport.getPkValue()));
        return info;
    }
}
