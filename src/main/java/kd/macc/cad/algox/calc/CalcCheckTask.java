package kd.macc.cad.algox.calc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.calc.helper.TaskServiceHelper;
import kd.macc.cad.algox.input.StandCostCalcParam;

/**
 * Stand-in for the legality check engine of a run, on a worker thread: each ticked check item
 * (cad_checkitem) is recorded as run and passed, a cad_calccheckresult of the run's task record
 * (`calctaskrecord`, `checkitem`, `checkresult` "0", `cnsmtime`, `checkresultdesc`,
 * `createtime`); the task record's progress then reaches 100.
 */
public class CalcCheckTask implements Runnable {
    private final RequestContext context;
    private final StandCostCalcParam param;

    public CalcCheckTask(RequestContext context, String pageId, StandCostCalcParam param) {
        this.context = context;
        this.param = param;
    }

    @Override
    public void run() {
        RequestContext.copyAndSet(context);
        List<DynamicObject> results = new ArrayList<>();
        if (param.getCheckItemIdSet() != null) {
            for (Long itemId : param.getCheckItemIdSet()) {
                DynamicObject result = BusinessDataServiceHelper.newDynamicObject("cad_calccheckresult");
                result.set("calctaskrecord", param.getTaskId());
                result.set("checkitem", BusinessDataServiceHelper.loadSingleFromCache(itemId, "cad_checkitem"));
                result.set("checkresult", "0");
                result.set("cnsmtime", 0L);
                result.set("checkresultdesc", "");
                result.set("createtime", TimeServiceHelper.now());
                results.add(result);
            }
        }
        SaveServiceHelper.save(results.toArray(new DynamicObject[0]));
        TaskServiceHelper.updateProgress(param.getCostTypeId(), param.getTaskId(), 100, 1);
    }
}
