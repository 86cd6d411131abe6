package kd.macc.cad.common.thread;

/**
 * The thread pools of the product: a cost update runs in its own pool, the work it hands off
 * (checks, exports, pre-updates) in another.
 */
public enum TaskType {
    CAD_COSTUPDATE, CAD_COSTUPDATE_PROCESS
}
