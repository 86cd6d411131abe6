package kd.macc.cad.common.constants;

/**
 * Ids of the preset price rules (cad_calcrule), by the bill kind they bind (purchase, self-made
 * resource, outsourced resource, outsourced price) and the price source.
 */
public class PriceRuleConstants {
    /** The preset rule plan (cad_calcruleplan) a rollup uses by default. */
    public static final Long DELRULEPLAN_ID = 2000L;
    public static final Long PUR_MANUALLY_ID = 2001L;
    public static final Long PUR_STDCOST_ID = 2002L;
    public static final Long PUR_RATE_ID = 2003L;
    public static final Long PUR_CONTRACT_ID = 2004L;
    public static final Long PUR_CALBAL_ID = 2005L;
    public static final Long SELFRES_MANUALLY_ID = 2101L;
    public static final Long SELFRES_STDCOST_ID = 2102L;
    public static final Long SELFRES_RATE_ID = 2103L;
    public static final Long SELFRES_PLANRESOURCERATE_ID = 2104L;
    public static final Long OUTRES_MANUALLY_ID = 2201L;
    public static final Long OUTRES_STDCOST_ID = 2202L;
    public static final Long OUTRES_RATE_ID = 2203L;
    public static final Long OUTRES_CONTRACT_ID = 2204L;
    public static final Long OUTRES_ORDER_ID = 2205L;
    public static final Long OUTPRI_MANUALLY_ID = 2301L;
    public static final Long OUTPRI_STDCOST_ID = 2302L;
    public static final Long OUTPRI_RATE_ID = 2303L;
    public static final Long OUTPRI_CONTRACT_ID = 2304L;
    public static final Long OUTPRI_ORDER_ID = 2305L;
}
