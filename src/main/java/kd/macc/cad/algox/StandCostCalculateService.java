package kd.macc.cad.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.Data.Material;
import kd.macc.cad.algox.input.StandCostCalcParam;

/**
 * Stand-in for the standard cost rollup engine: it checks that the cost type can be rolled up and
 * records the run (cost type, scope, materials and rules) on the task record of the run's task id
 * (a new one when there is none yet); it computes no costs.
 */
public class StandCostCalculateService {

    public void calculate(StandCostCalcParam param) {
        DynamicObject costType = BusinessDataServiceHelper.loadSingle(param.getCostTypeId(), "cad_costtype");
        if (costType == null || !costType.getBoolean("enable")) {
            throw new KDBizException(ResManager.loadKDString("成本类型不可用，不能卷算。", "StandCostCalculateService_0",
                    "macc-cad-algox"));
        }
        List<String> materials = new ArrayList<>();
        if (param.getMatids() != null) {
            param.getMatids().forEach(id -> materials.add(String.valueOf(id)));
        }
        if (param.getMaterials() != null) {
            for (Material m : param.getMaterials()) {
                materials.add((m.getKeycol() == null ? String.valueOf(m.getMaterialId()) : m.getKeycol()) + (Boolean.TRUE.equals(m.getPurPrice()) ? "@pur" : ""));
            }
        }
        if (param.getMatEntryInfos() != null) {
            materials.addAll(param.getMatEntryInfos());
        }
        DynamicObject task = BusinessDataServiceHelper.loadSingle(param.getTaskId(), "cad_calctaskrecord");
        if (task == null) {
            task = BusinessDataServiceHelper.newDynamicObject("cad_calctaskrecord");
            task.set("id", param.getTaskId());
            task.set("taskname", "stdcalc");
            task.set("costtype", param.getCostTypeId());
            task.set("starttime", TimeServiceHelper.now());
            task.set("scopetype", param.getScopetype());
        }
        task.set("bomrule", param.getBomRuleSetting());
        task.set("routerule", param.getRouteRuleSetting());
        task.set("priceruleplan", param.getPriceRuleScheme());
        task.set("materials", String.join(",", materials));
        SaveServiceHelper.save(new DynamicObject[]{task});
    }
}
