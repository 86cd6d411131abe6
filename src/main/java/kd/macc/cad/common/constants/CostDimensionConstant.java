package kd.macc.cad.common.constants;

/**
 * Ids of the preset cost-calculation dimensions (cad_costcalcdimension), one per calculation method.
 */
public class CostDimensionConstant {
    public static final Long RO_ID = 1001L;
    public static final Long SO_ID = 1002L;
    public static final Long PZ_FL_ID = 1003L;
    public static final Long SW_ID = 1004L;
    public static final Long SP_ID = 1005L;
}
