package kd.macc.cad.common.enums;

/**
 * Allocation status of the fee allocation bills (field allocstatus).
 */
public enum ScaAllocEnum {
    ALLOCSTATUS_UNALLOC("A"),
    ALLOCSTATUS_ALLOC("B"),
    ALLOCSTATUS_CONFIRM("C");

    private final String value;

    ScaAllocEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
