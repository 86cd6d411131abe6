package kd.macc.cad.algox.calc;

import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.StandCostCalculateService;
import kd.macc.cad.algox.calc.helper.CalcMutexHelper;
import kd.macc.cad.algox.calc.helper.TaskServiceHelper;
import kd.macc.cad.algox.input.StandCostCalcParam;

import net.sf.json.JSONObject;

/**
 * The rollup of a run started from the rollup form, on a worker thread: the rollup engine runs on
 * the param; its execution log (cad_taskexecutelog: `task`, `content`, `status` "3" done / "2"
 * failed, `time`, `errlog`, `timestamp`) and its counts (`nextpagepara`: successCount and
 * failMatCount, the rows of the run) go on the run's task record, whose progress then reaches
 * 100. The "stdcalc" lock of the cost type is released where the run took it.
 */
public class CalcTask implements Runnable {
    private final RequestContext context;
    private final StandCostCalcParam param;

    public CalcTask(RequestContext context, String pageId, StandCostCalcParam param) {
        this.context = context;
        this.param = param;
    }

    @Override
    public void run() {
        RequestContext.copyAndSet(context);
        long start = System.currentTimeMillis();
        int rows = param.getMatEntryInfos() == null ? 0 : param.getMatEntryInfos().size();
        String error = null;
        try {
            new StandCostCalculateService().calculate(param);
        } catch (RuntimeException e) {
            error = e.getMessage();
        } finally {
            if (param.getScopetype() == 0 || !param.isCalcCurLevel() && !param.isTrackCalc()) {
                CalcMutexHelper.releaseXMutex("stdcalc", Collections.singleton(param.getCostTypeId()));
            }
        }
        int seconds = (int) ((System.currentTimeMillis() - start) / 1000L);
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("cad_taskexecutelog");
        log.set("task", param.getTaskId());
        log.set("content", ResManager.loadKDString("标准成本卷算", "CalcTask_0", "macc-cad-algox"));
        log.set("status", error == null ? "3" : "2");
        log.set("time", (long) seconds);
        log.set("errlog", error == null ? "" : error);
        log.set("timestamp", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{log});
        JSONObject counts = new JSONObject();
        counts.put("successCount", error == null ? rows : 0);
        counts.put("failMatCount", error == null ? 0 : rows);
        DynamicObject task = BusinessDataServiceHelper.loadSingle(param.getTaskId(), "cad_calctaskrecord");
        task.set("nextpagepara", counts.toString());
        task.set("time", seconds);
        task.set("endtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{task});
        TaskServiceHelper.updateProgress(param.getCostTypeId(), param.getTaskId(), 100, error == null ? 1 : 2);
    }
}
