package kd.macc.cad.algox.calc;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.input.StandCostCalcParam;

/**
 * Follows a run on a worker thread: the progress of its task record (the check task's for a check
 * run) goes to the page cache of the run's form as "stdCalc_progress", until it reaches 100 (for
 * at most ten minutes).
 */
public class ProgressTask implements Runnable {
    private final RequestContext context;
    private final String pageId;
    private final StandCostCalcParam param;

    public ProgressTask(RequestContext context, String pageId, StandCostCalcParam param) {
        this.context = context;
        this.pageId = pageId;
        this.param = param;
    }

    @Override
    public void run() {
        RequestContext.copyAndSet(context);
        PageCache cache = new PageCache(pageId);
        Long taskId = param.getCheckType() == 2 ? param.getCheckTaskId() : param.getTaskId();
        long end = System.currentTimeMillis() + 600000L;
        while (System.currentTimeMillis() < end) {
            DynamicObject task = QueryServiceHelper.queryOne("cad_calctaskrecord", "progress",
                    new QFilter[]{new QFilter("id", "=", taskId)});
            int progress = task == null ? 0 : task.getInt("progress");
            cache.put("stdCalc_progress", String.valueOf(progress));
            if (progress >= 100) {
                return;
            }
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
