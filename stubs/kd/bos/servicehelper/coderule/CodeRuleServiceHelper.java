/* Stand-in for the host platform's API: bill numbers from the code rules stored as "bos_coderule" records (billformid, prefix, next); none gives null. */
package kd.bos.servicehelper.coderule;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    public static synchronized String getNumber(String entity, DynamicObject data, String orgId) {
        for (DynamicObject rule : Store.table("bos_coderule")) {
            if (entity.equals(rule.getString("billformid"))) {
                long next = Math.max(1L, rule.getLong("next"));
                rule.set("next", next + 1);
                return rule.getString("prefix") + next;
            }
        }
        return null;
    }

    public static synchronized String[] getBatchNumber(String entity, DynamicObject data, String orgId, int count) {
        String[] out = new String[count];
        for (int i = 0; i < count; i++) {
            out[i] = getNumber(entity, data, orgId);
            if (out[i] == null) {
                return null;
            }
        }
        return out;
    }

    /** A number for each object, in order; null when the entity has no code rule. */
    public static synchronized java.util.List<String> getNumbers(String entity, java.util.List<DynamicObject> data) {
        String[] numbers = getBatchNumber(entity, data.isEmpty() ? null : data.get(0), "", data.size());
        return numbers == null ? null : java.util.Arrays.asList(numbers);
    }
}
