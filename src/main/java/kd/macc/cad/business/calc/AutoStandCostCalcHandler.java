/*
 * Drives automatic standard cost rollups from change records. getCostTypeCalcChangeMap groups the
 * records matching a filter by cost type into CalcChangedInfo objects. doCalc runs one rollup for
 * a group over its changed material dimensions. updateStatus writes a status such as "C" or "D"
 * onto records by id, for instance the ids a group collected. The methods share no state; each
 * takes what it needs as arguments.
 */
package kd.macc.cad.business.calc;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.StandCostCalculateService;
import kd.macc.cad.algox.input.StandCostCalcParam;

/**
 * Rollups of the material dimensions that change records (cad_calchangerecord: `billno`,
 * `costtype`, `material`, `keycol`, `keycolid`, `status` "C" done / "D" failed) report changed.
 */
public class AutoStandCostCalcHandler {

    /** The change records meeting the filter, per cost type. */
    public static Map<Long, CalcChangedInfo> getCostTypeCalcChangeMap(QFilter filter) {
        // The linked map keeps cost types in the order in which their first record was returned.
        Map<Long, CalcChangedInfo> infos = new LinkedHashMap<>();
        for (DynamicObject record : QueryServiceHelper.query("cad_calchangerecord",
                "id,costtype,costtype.name costtypename,material,keycol", new QFilter[]{filter})) {
            // The cost type name is taken only from a cost type's first record; later records just
            // add their id and material dimension to the existing group.
            infos.computeIfAbsent(record.getLong("costtype"), id -> new CalcChangedInfo(id, record.getString("costtypename")))
                    .add(record.getLong("id"), record.getLong("material"), record.getString("keycol"));
        }
        return infos;
    }

    /** Rolls the cost type up now for the changed material dimensions; throws when it cannot. */
    public static void doCalc(CalcChangedInfo info) {
        DynamicObject costType = BusinessDataServiceHelper.loadSingle(info.getCostTypeId(), "cad_costtype");
        StandCostCalcParam param = new StandCostCalcParam();
        // Each rollup gets a freshly generated global id as its task id.
        param.setTaskId(DBServiceHelper.genGlobalLongId());
        param.setCostTypeId(String.valueOf(info.getCostTypeId()));
        param.setCalcDate(TimeServiceHelper.now());
        // A cost type that cannot be loaded gives price precision 0 instead of failing here.
        param.setPriceprecision(costType == null ? 0 : costType.getInt("currency.priceprecision"));
        param.setScopetype(1);
        param.setMaterials(info.getMaterials());
        new StandCostCalculateService().calculate(param);
    }

    public static void updateStatus(Set<Long> ids, String status) {
        // An empty id set returns at once, so no load or save is issued.
        if (ids.isEmpty()) {
            return;
        }
        DynamicObject[] records = BusinessDataServiceHelper.load("cad_calchangerecord", "status",
                new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject record : records) {
            record.set("status", status);
        }
        SaveServiceHelper.save(records);
    }
}
