/*
 * Runs the cost update legality check on a worker thread: run first installs the request context
 * carried by the UpdateParam, then doTask calls CostUpdateEstablishedHelper.doCheck. An exception
 * is logged and the task's progress is set with the arguments 100 and 2.
 */
package kd.macc.cad.formplugin.costestablished;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.calc.helper.TaskServiceHelper;
import kd.macc.cad.business.update.CostUpdateEstablishedHelper;
import kd.macc.cad.common.dto.UpdateParam;

public class CostUpdateCheck implements Runnable {

	private static final Log logger = LogFactory.getLog(CostUpdateCheck.class);

	private UpdateParam updateParam;

	public CostUpdateCheck(UpdateParam updateParam) {
		super();
		this.updateParam = updateParam;
	}

	@Override
	public void run() {
		RequestContext.copyAndSet(this.updateParam.getRc());
		this.doTask();
	}

	private void doTask() {

		Long costTypeId = updateParam.getSrcCostTypeId();
		Long taskId = updateParam.getTaskId();
		try {
			CostUpdateEstablishedHelper.doCheck(updateParam, null);
		} catch (Exception e) {
			logger.error("合法性检查失败：", e);
			TaskServiceHelper.updateProgress(costTypeId, taskId, 100, 2);
			return;
		} finally {
			// Runs whether the check passed or threw, so the task record is reset to zero counts
			// in both cases.
			StdCalculateHelper.updateRecord(taskId, 0L, 0L, 0L, new int[] { 0, 0 });
		}

	}
}
