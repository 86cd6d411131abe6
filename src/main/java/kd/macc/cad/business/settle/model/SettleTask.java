/*
 * Carries one task of a run as read by CalcSettleEngine.startSettle, which copies its settle item,
 * flags, execution method and parameters onto a task row of the report and uses functype to group
 * consecutive tasks into steps.
 */
package kd.macc.cad.business.settle.model;

/**
 * One task of a period-end calculation run: a settle item of a step with its parameters.
 */
public class SettleTask {
    /**
     * Primitive, so it is 0 when never set; startSettle loads the cad_settleitem with this id.
     */
    private long settleitem;
    /**
     * Neither this nor appnum is copied onto the report by startSettle.
     */
    private String parampage;
    private String appnum;
    private String defaultparam;
    /**
     * False makes startSettle record the task as succeeded, so it counts as finished from the
     * start.
     */
    private boolean execute;
    private String exemethod;
    /**
     * Consecutive tasks with equal functype, compared as strings, share one step of the report.
     */
    private String functype;
    /**
     * Copied as is onto the task row's mannulconfirm field.
     */
    private boolean mannulconfirm;
    private boolean parallel;
    private String calcparam;

    public long getSettleitem() {
        return settleitem;
    }

    public void setSettleitem(long settleitem) {
        this.settleitem = settleitem;
    }

    public String getParampage() {
        return parampage;
    }

    public void setParampage(String parampage) {
        this.parampage = parampage;
    }

    public String getAppnum() {
        return appnum;
    }

    public void setAppnum(String appnum) {
        this.appnum = appnum;
    }

    public String getDefaultparam() {
        return defaultparam;
    }

    public void setDefaultparam(String defaultparam) {
        this.defaultparam = defaultparam;
    }

    public boolean isExecute() {
        return execute;
    }

    public void setExecute(boolean execute) {
        this.execute = execute;
    }

    public String getExemethod() {
        return exemethod;
    }

    public void setExemethod(String exemethod) {
        this.exemethod = exemethod;
    }

    public String getFunctype() {
        return functype;
    }

    public void setFunctype(String functype) {
        this.functype = functype;
    }

    public boolean isMannulconfirm() {
        return mannulconfirm;
    }

    public void setMannulconfirm(boolean mannulconfirm) {
        this.mannulconfirm = mannulconfirm;
    }

    public boolean isParallel() {
        return parallel;
    }

    public void setParallel(boolean parallel) {
        this.parallel = parallel;
    }

    public String getCalcparam() {
        return calcparam;
    }

    public void setCalcparam(String calcparam) {
        this.calcparam = calcparam;
    }
}
