/* Stand-in for the host platform's API: text checks, as in kd.bos.dataentity.utils. */
package kd.bos.orm.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
