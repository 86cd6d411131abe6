package kd.macc.cad.common.check;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import net.sf.json.JSONObject;

/**
 * The records a legality check of the sca/aca calculations starts with: its check report
 * (cad_calccheckreport: `type` "1" period-end, "2" finished products, "3" differences, "4" cost
 * reduction; `name`, `param` the calculation's JSON, `checktime`, `status` "0") and its task
 * record (cad_calctaskrecord).
 */
public class CalcCheckHelper {

    public static Long initFinWipCalcCheckReport(JSONObject param, String type, Date checkTime) {
        return initReport(type, null, param, checkTime);
    }

    public static Long initDiffCalcCheckReport(JSONObject param, String name, Date checkTime) {
        return initReport("3", name, param, checkTime);
    }

    public static Long initReductCalcCheckReport(JSONObject param, Date checkTime) {
        return initReport("4", null, param, checkTime);
    }

    /** A running task record of the check: `taskname`, `caltype`, `appnum`, `checkitems` (the ids, comma separated). */
    public static Long initTaskRecord(String name, List<Long> checkItemIds, String calType, String appId) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("cad_calctaskrecord");
        task.set("taskname", name);
        task.set("caltype", calType);
        task.set("appnum", appId);
        task.set("checkitems", checkItemIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
        task.set("starttime", TimeServiceHelper.now());
        task.set("executor", RequestContext.get().getCurrUserId());
        task.set("progress", 0);
        task.set("status", "0");
        SaveServiceHelper.save(new DynamicObject[]{task});
        return (Long) task.getPkValue();
    }

    private static Long initReport(String type, String name, JSONObject param, Date checkTime) {
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("cad_calccheckreport");
        report.set("type", type);
        report.set("name", name);
        report.set("param", param.toString());
        report.set("checktime", checkTime);
        report.set("status", "0");
        SaveServiceHelper.save(new DynamicObject[]{report});
        return (Long) report.getPkValue();
    }
}
