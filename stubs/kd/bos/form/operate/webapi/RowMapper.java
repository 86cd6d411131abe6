/* Stand-in for the host platform's API: one row being imported: its source values by field (a reference as a map of id/number). */
package kd.bos.form.operate.webapi;

import java.util.Map;

public class RowMapper {
    private final Map<String, Object> sourceObj;

    public RowMapper(Map<String, Object> sourceObj) {
        this.sourceObj = sourceObj;
    }

    public Map<String, Object> getSourceObj() {
        return sourceObj;
    }
}
