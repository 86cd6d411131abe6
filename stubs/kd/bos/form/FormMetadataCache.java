/* Stand-in for the host platform's API: form metadata; a list's filter panel comes from the scenario's metadata ("listFilter"). */
package kd.bos.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import host.Meta;
import kd.bos.lang.Lang;

public class FormMetadataCache {
    /** {"FilterContainer": JSON {"Items": [{"Items": [{"FieldName": ..., "Caption": {<lang>: ...}}]}]}}; empty without a filter. */
    public static Map<String, Object> getFilterMeta(String formId) {
        Map<String, Object> out = new LinkedHashMap<>();
        Map<String, String> fields = Meta.listFilter(formId);
        if (fields.isEmpty()) {
            return out;
        }
        List<Object> items = new ArrayList<>();
        fields.forEach((field, caption) -> items.add(Map.of("FieldName", field, "Caption", Map.of(Lang.get().toString(), caption))));
        out.put("FilterContainer", JSON.toJSONString(Map.of("Items", List.of(Map.of("Items", items)))));
        return out;
    }
}
