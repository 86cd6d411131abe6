/*
 * Pairs each cost object code with its caption, grouped by prefix into calculation methods, rules,
 * source object types, number and name rule parts, and a sequence part. Lookups scan the constants
 * in declaration order, so a code shared by several groups resolves to the earliest, and an
 * unknown code yields null.
 */
package kd.macc.cad.common.enums;

/**
 * Codes of cost objects and their rules (cad_costobjectrule): calculation methods (biztype),
 * rules, source/stock object types (sotype), number and name rule parts and their extensions.
 */
public enum CostObjectEnum {
    /**
     * Declaration order decides lookups: the BIZTYPE_ constants come first, so
     * getEnumByValue("SW") returns BIZTYPE_SW and never RULE_SW or SOTYPE_SW.
     */
    BIZTYPE_RO("RO", "Production order"),
    BIZTYPE_SO("SO", "Production batch"),
    BIZTYPE_PZ("PZ", "Product variety"),
    BIZTYPE_FL("FL", "Product category"),
    BIZTYPE_SW("SW", "Service work"),
    BIZTYPE_SP("SP", "Service project"),
    BIZTYPE_CU("CU", "Custom"),
    RULE_SN("SN", "Source bill number"),
    RULE_PN("PN", "Production number"),
    RULE_CP("CP", "Product"),
    RULE_SW("SW", "Service work"),
    RULE_SP("SP", "Service project"),
    RULE_CU("CU", "Custom"),
    SOTYPE_PB("PB", "Production bill"),
    SOTYPE_SB("SB", "Stock batch"),
    SOTYPE_SW("SW", "Service work"),
    SOTYPE_SP("SP", "Service project"),
    CODE_RULE_SRC("CR_SRC", "Source bill number-row"),
    CODE_RULE_PRO("CR_PRO", "Product number-production number"),
    CODE_RULE_CP("CR_CP", "Product number"),
    CODE_RULE_COP("CR_COP", "Project number"),
    CODE_RULE_CPBM("CR_CPBM", "Material number"),
    CODE_RULE_GGXH("CR_GGXH", "Model"),
    CODE_RULE_XMH("CR_XMH", "Project number"),
    CODE_CENTER_NU("CR_CEN", "Cost center number"),
    CODE_RULE_NAME_SRC("CRN_SRC", "Method-source bill number-row"),
    CODE_RULE_NAME_PRO("CRN_PRO", "Product name-production number"),
    CODE_RULE_NAME_CP("CRN_CP", "Product name"),
    CODE_RULE_NAME_COP("CRN_COP", "Project name"),
    CODE_RULE_NAME_CPMC("CRN_CPMC", "Material name"),
    CODE_RULE_NAME_GGXH("CRN_GGXH", "Model"),
    CODE_RULE_NAME_XMH("CRN_XMH", "Project number"),
    CODE_RULE_NAME_CEN("CRN_CEN", "Cost center name"),
    PNO_RULE_NO("NO", "Sequence number");

    private final String value;
    private final String name;

    CostObjectEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /**
     * The caption, not the built-in name(): BIZTYPE_RO.getName() is "Production order" while
     * name() is "BIZTYPE_RO".
     */
    public String getName() {
        return name;
    }

    /** The first code with this value (calculation methods before rules and types); null when none. */
    public static CostObjectEnum getEnumByValue(String value) {
        for (CostObjectEnum e : values()) {
            // Compares the constant's value to the argument, so null matches nothing and returns
            // null instead of throwing; matching is case-sensitive.
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }

    /**
     * getName("CU") gives "Custom" from BIZTYPE_CU; an unknown or null code gives null.
     */
    public static String getName(String value) {
        CostObjectEnum e = getEnumByValue(value);
        return e == null ? null : e.name;
    }
}
