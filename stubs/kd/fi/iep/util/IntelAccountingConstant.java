/* Stand-in for the intelligent-accounting module's API (kd.fi.iep): its constant texts. */
package kd.fi.iep.util;

public class IntelAccountingConstant {
    public static String getGENVOUCHER() {
        return "生成凭证";
    }
}
