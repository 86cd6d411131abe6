package kd.macc.cad.common.enums;

/**
 * Values of the cost driver's resource matching: how resources are matched (`matchpattern`: by
 * resource or by resource type) and which report quantity is taken (`matchreport`).
 */
public enum CostDriverEnum {
    PATTERN_RESOURCE("A"),
    PATTERN_RESOURCETYPE("B"),
    MATCH_TOTAL("A");

    private final String value;

    CostDriverEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
