package kd.macc.cad.common.enums;

/**
 * The property of a cost type (cad_costtype `type`): "0" calculating (accounting) costs, "1"
 * simulated (standard) costs.
 */
public enum CostTypePtyEnum {
    CALCULATING("0"),
    SIMULATED("1");

    private final String value;

    CostTypePtyEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
