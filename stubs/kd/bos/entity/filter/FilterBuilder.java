/* Stand-in for the host platform's API: turns a filter condition into script text and readable text (field captions from the entity's metadata). */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class FilterBuilder {
    private final MainEntityType type;
    private final FilterCondition condition;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.type = type;
        this.condition = condition;
    }

    /** {script, readable text}: rows as "field op value(s)", joined by AND / OR. */
    public String[] buildFilterScript() {
        StringBuilder script = new StringBuilder();
        StringBuilder text = new StringBuilder();
        for (SimpleFilterRow row : condition.getFilterRow()) {
            String join = "1".equals(row.getLogic()) ? " OR " : " AND ";
            if (script.length() > 0) {
                script.append(join);
                text.append(join);
            }
            List<String> values = new ArrayList<>();
            row.getValue().forEach(v -> values.add(String.valueOf(v.getValue())));
            String op = "105".equals(row.getCompareType()) ? "=" : "34".equals(row.getCompareType()) ? "in" : row.getCompareType();
            String value = values.size() == 1 ? values.get(0) : "(" + String.join(",", values) + ")";
            script.append(row.getFieldName()).append(' ').append(op).append(' ').append(value);
            text.append(caption(row.getFieldName())).append(' ').append(op).append(' ').append(value);
        }
        return new String[]{script.toString(), text.toString()};
    }

    private String caption(String field) {
        String head = field == null ? "" : field.split("\\.")[0];
        IDataEntityProperty p = type == null ? null : type.findProperty(head);
        return p == null || p.getDisplayName() == null ? field : p.getDisplayName().toString();
    }
}
