package kd.macc.cad.common.constants;

/**
 * Ids of preset records.
 */
public class CommonConstant {
    /** The preset cost type of the actual-costing app (aca). */
    public static final Long ACA_COST_TYPE_ID = 1001L;
}
