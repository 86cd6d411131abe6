/*
 * Maps each collection object to the text stored for it, which getObj returns.
 */
package kd.macc.cad.common.enums;

/**
 * What a collection report (cad_colreport.colobj) collected.
 */
public enum CollectObjectEnum {
    COST_OBJECT("costobject"),
    PLAN_OUT("planout"),
    FACTNED_OUT("factnedout"),
    PLAN_RESOURCE("planresource");

    /**
     * Each constant's text is fixed, and this enum has no lookup from a text back to its constant.
     */
    private final String obj;

    CollectObjectEnum(String obj) {
        this.obj = obj;
    }

    public String getObj() {
        return obj;
    }
}
