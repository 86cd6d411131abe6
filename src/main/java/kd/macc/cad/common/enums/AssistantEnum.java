package kd.macc.cad.common.enums;

/**
 * Methods of allocating auxiliary production costs.
 */
public enum AssistantEnum {
    DIVIDE_DIRECT("direct", "Direct allocation"),
    DIVIDE_MUTUAL("mutual", "Reciprocal allocation"),
    DIVIDE_ALGEBRA("algebra", "Algebraic allocation");

    private final String value;
    private final String name;

    AssistantEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /** The name of a method value; null when none has it. */
    public static String getName(String value) {
        for (AssistantEnum e : values()) {
            if (e.value.equals(value)) {
                return e.name;
            }
        }
        return null;
    }
}
