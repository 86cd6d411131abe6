package kd.macc.cad.business.settle.common;

/**
 * Codes of period-end calculation runs: report status, task status, execution method, how a task
 * is dispatched and how a linked page opens. A running report and a running task share "RUN".
 */
public enum CalcSettleEnum {
    SETTLESTATUS_RUN("RUN"), SETTLESTATUS_SUCC("SUCC"), SETTLESTATUS_ABORT("ABORT"),
    SETTLESUB_WAIT("WAIT"), SETTLESUB_RUN("RUN"), SETTLESUB_SUCC("SUCC"), SETTLESUB_WARN("WARN"),
    SETTLESUB_CONFIRM("CONFIRM"), SETTLESUB_FAIL("FAIL"),
    EXECUTE_SUCCNEXT("SUCCNEXT"),
    SETTLE_INTYPE_NEXT("NEXT"), SETTLE_INTYPE_RUNERREXEC("RUNERREXEC"), SETTLE_INTYPE_CANCELRUN("CANCELRUN"),
    OPTYPE_LIST("list"), OPTYPE_BILL("bill"), OPTYPE_REPORT("report"), OPTYPE_FORM("form");

    private final String value;

    CalcSettleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
