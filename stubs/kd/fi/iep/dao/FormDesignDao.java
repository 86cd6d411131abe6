/* Stand-in for the intelligent-accounting module's API (kd.fi.iep): reads form designs; an operation's caption is the "name" of its bos_entityoperate record. */
package kd.fi.iep.dao;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;

public class FormDesignDao {
    public static Map<String, String> getFormOperMap(String formId) {
        Map<String, String> out = new LinkedHashMap<>();
        for (Map<String, Object> op : EntityMetadataCache.getDataEntityOperate(formId)) {
            if (op.get("name") != null) {
                out.put(String.valueOf(op.get("key")), String.valueOf(op.get("name")));
            }
        }
        return out;
    }
}
