package kd.macc.cad.business.strategy;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The custom parameters of the field picker (cad_colstree_select): the field tree as TreeNode JSON
 * (jsonTree) and whether several fields may be checked (multi).
 */
public class SelectParams {
    private String jsonTree;
    private boolean multi;

    public String getJsonTree() {
        return jsonTree;
    }

    public void setJsonTree(String jsonTree) {
        this.jsonTree = jsonTree;
    }

    public boolean isMulti() {
        return multi;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("jsonTree", jsonTree);
        map.put("multi", multi);
        return map;
    }

    public void fillByFormShowParameter(Map<String, Object> params) {
        jsonTree = (String) params.get("jsonTree");
        multi = Boolean.parseBoolean(String.valueOf(params.get("multi")));
    }
}
