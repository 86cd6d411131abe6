/*
 * Maps material attribute codes to one-letter codes; "10040" and every unlisted code give "B", and
 * a null argument makes the switch throw.
 */
package kd.macc.cad.formplugin.autocalc;

public class MaterialAttrUtils {

    public static String matAttrTransTo(String attrValue) {
        switch (attrValue) {
            case "10020":
                return "D";
            case "10030":
                return "A";
            case "10040":
                return "B";
            case "10050":
                return "C";
            default:
                return "B";
        }
    }
}
