/*
 * Creates and updates cad_calctaskrecord rows. createTask saves a new record at progress 0 and
 * returns its id, and updateProgress later overwrites progress and status on that id; ProgressTask
 * polls that progress until it reaches 100.
 */
package kd.macc.cad.algox.calc.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Task records (cad_calctaskrecord) of calculations, updates and checks: `costtype`, `taskname`,
 * `starttime`, `progress`, `status` (0 running, 1 done, 2 failed).
 */
public class TaskServiceHelper {

    public static Long createTask(Long costTypeId, String taskName) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("cad_calctaskrecord");
        task.set("costtype", costTypeId);
        task.set("taskname", taskName);
        task.set("starttime", TimeServiceHelper.now());
        task.set("progress", 0);
        task.set("status", "0");
        SaveServiceHelper.save(new DynamicObject[]{task});
        return (Long) task.getPkValue();
    }

    /**
     * Returns without saving when no record has the id; state is stored as its text, so the 1 or 2
     * a task passes becomes "1" or "2".
     */
    public static void updateProgress(Long costTypeId, Long taskId, int progress, int state) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "cad_calctaskrecord");
        if (task == null) {
            return;
        }
        task.set("progress", progress);
        task.set("status", String.valueOf(state));
        SaveServiceHelper.save(new DynamicObject[]{task});
    }
}
