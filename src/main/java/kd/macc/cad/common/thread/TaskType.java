package kd.macc.cad.common.thread;

/**
 * The thread pools of the product: a cost update runs in its own pool, the work it hands off
 * (checks, exports, pre-updates) in another; rollup runs and their progress in a third.
 */
public enum TaskType {
    CAD_COSTUPDATE, CAD_COSTUPDATE_PROCESS, CAD_PROCESS
}
