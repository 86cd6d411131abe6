/*
 * Maps each system parameter value to its caption, grouped by prefix: collection types, bill
 * ranges for orders, completion receipts, reports and material issues, cost restore ranges and
 * dimension, the backflush choice, allocation standards and cost drivers, cost bills, and
 * calculation forms. The earlier groups use upper-case codes, while the groups from
 * SCA_PROALLOCSTD on use lower-case values with an app prefix such as sca_ or cad_. getEnumByValue
 * resolves a stored value to its first constant.
 */
package kd.macc.cad.common.enums;

/**
 * Values of the system parameters (cad_sysparam): collection types, bill ranges, cost restore
 * ranges and dimensions, backflush strategy and effect-control items. The name is the caption.
 */
public enum SysParamEnum {
    /**
     * COMPTYPE_SYS_OBJECTRULE and COMPTYPE_OBJECTRULE share both the value OBJECTRULE and the
     * caption, so getEnumByValue("OBJECTRULE") always returns COMPTYPE_SYS_OBJECTRULE, the earlier
     * one; code that needs COMPTYPE_OBJECTRULE must name the constant directly.
     */
    COMPTYPE_SYS_OBJECTRULE("OBJECTRULE", "By cost object rule"),
    COMPTYPE_OBJECTRULE("OBJECTRULE", "By cost object rule"),
    COMPTYPE_EXCEL("EXCEL", "Excel import"),
    COMPTYPE_API("API", "API"),
    COMPTYPE_MANUAL("MANUAL", "Manual entry"),
    COMPTYPE_SYS_INNERSYSIMPORT("INNERSYSIMPORT", "From other systems of the org"),
    COMPTYPE_TPLIMPORT("TPLIMPORT", "Template import"),
    COMPTYPE_APIINTERFACE("APIINTERFACE", "API interface"),
    /**
     * Shares its caption with COMPTYPE_MANUAL but not its value, so the two resolve separately;
     * captions are not unique keys.
     */
    COMPTYPE_MANUALENTER("MANUALENTER", "Manual entry"),
    BILLRANGE_JHSC_SCGD("SCGD", "Production order"),
    BILLRANGE_JHSC_WWGD("WWGD", "Outsourcing order"),
    BILLRANGE_JHSC_WGRK("WGRK", "Completion receipt"),
    BILLRANGE_WGRK_WIPCOMPELETE("WIPCOMPELETE", "Production completion receipt"),
    BILLRANGE_WGRK_WWGRK("WWGRK", "Outsourcing completion receipt"),
    BILLRANGE_WGRK_PRODUCTCOMPELETE("PRODUCTCOMPELETE", "Product receipt"),
    BILLRANGE_ZYHY_PROCESSREPORT("PROCESSREPORT", "Process report"),
    BILLRANGE_ZYHY_PROCESSADJUST("PROCESSADJUST", "Process adjustment"),
    BILLRANGE_ZYHY_MFTORDERREPORT("MFTORDERREPORT", "Production order report"),
    BILLRANGE_ZYHY_WGXHB("WGXHB", "Completion consumption"),
    BILLRANGE_CLHY_PROGET("PRO_GET", "Production issue"),
    BILLRANGE_CLHY_GETOUTSTORAGE("GET_OUTSTORAGE", "Material requisition"),
    BILLRANGE_CLHY_WLL("WLL", "Outsourcing issue"),
    BILLRANGE_CLHY_CBTZ("CBTZ", "Cost adjustment"),
    RESTORECALCRANGE_WIPCOM("WIPCOM", "Completion receipt"),
    RESTORECALCRANGE_TRANSDIRBILL("TRANSDIRBILL", "Transfer bill"),
    RESTORECALCRANGE_PURINBILL("PURINBILL", "Purchase receipt"),
    RESTOREDIMENSION_ORG("ORG", "Accounting org"),
    /**
     * The only backflush strategy value here, so any other stored strategy resolves to null.
     */
    ITEMIZED_REDUCT("ITEMIZED", "Itemized backflush"),
    /**
     * From here on the values are lower-case, and since matching is exact, "SCA_PROALLOCSTD" would
     * not find this constant.
     */
    SCA_PROALLOCSTD("sca_proallocstd", "Product allocation standard"),
    SCA_DIYCOSTDRIVER("sca_diycostdriver", "Custom cost driver"),
    COSTBILL_CAD_COSTOBJECT("cad_costobject", "Cost object"),
    COSTBILL_CAD_PLANNEDOUTPUTBILL("cad_plannedoutputbill", "Planned output"),
    COSTBILL_CAD_FACTNEDOUTPUTBILL("cad_factnedoutputbill", "Completed output"),
    COSTBILL_CAD_MFGFEEBILL("cad_mfgfeebill", "Manufacturing fee"),
    COSTBILL_SCA_RESOURCEUSE("sca_resourceuse", "Resource use"),
    COSTBILL_SCA_MATUSECOLLECT("sca_matusecollect", "Material use collection"),
    COSTBILL_SCA_WORKQTYCOLLEC("sca_workqtycollec", "Work quantity collection"),
    COSTBILL_ACA_MATALLOC("aca_matalloc", "Material allocation"),
    COSTBILL_ACA_MATUSECOLLECT("aca_matusecollect", "Material use collection (actual)"),
    COSTBILL_ECA_WORKHOURSFEE("eca_workhoursfee", "Work hours fee"),
    COSTBILL_ECA_PLANRESOURCE("cad_planresource", "Planned resource"),
    CALTYPE_CAD_STDCALCNEW("cad_stdcalcnew", "Standard cost calculation"),
    CALTYPE_CAD_STDCALCNEW_SALE("cad_stdcalcnew_sale", "Standard cost calculation for sales"),
    CALTYPE_CAD_COSTUPDATENEW("cad_costupdatenew", "Cost update"),
    CALTYPE_SCA_FINISHCALWIZARDS("sca_finishcalwizards", "Completion cost calculation"),
    CALTYPE_SCA_WIPCALWIZARDS("sca_wipcalwizards", "Work-in-process cost calculation"),
    CALTYPE_SCA_DIFFERENCECALCWIZARDS("sca_differencecalcwizards", "Difference calculation"),
    CALTYPE_SCA_FACTCOSTREDUCTION("sca_factcostreduction", "Actual cost restore"),
    CALTYPE_SCA_REALTIMEFINISHCAL("sca_realtimefinishcal", "Real-time completion calculation"),
    CALTYPE_ACA_TERMINALCALWIZARDS("aca_terminalcalwizards", "Period-end cost calculation"),
    CALTYPE_ACA_TERMINALCALWIZARDS_IN("aca_terminalcalwizards_in", "Period-end cost calculation (in-process)");

    private final String value;
    private final String name;

    SysParamEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /**
     * The caption, distinct from the built-in name(): COSTBILL_CAD_COSTOBJECT.getName() is "Cost
     * object".
     */
    public String getName() {
        return name;
    }

    /** The first constant with this value; null when none. */
    public static SysParamEnum getEnumByValue(String value) {
        for (SysParamEnum e : values()) {
            // Exact, case-sensitive match: "itemized" does not find ITEMIZED_REDUCT, and a null
            // argument matches nothing and falls through to null.
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
