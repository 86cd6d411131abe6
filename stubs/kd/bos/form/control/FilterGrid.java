/* Stand-in for the host platform's API: a filter grid: the entity and columns it offers and the condition it holds (printed when set). */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.Host;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    private final FilterGridState state = new FilterGridState();

    public FilterGridState getFilterGridState() {
        return state;
    }

    public void setEntityNumber(String entityNumber) {
    }

    public void setFilterColumns(List<Map<String, Object>> columns) {
        List<Object> names = new ArrayList<>();
        columns.forEach(c -> names.add(c.get("fieldName")));
        Host.print("filtercolumns " + getKey() + " " + names);
    }

    public void SetValue(FilterCondition condition) {
        state.condition = condition;
        Host.print("filtergrid " + getKey() + " = " + SerializationUtils.toJsonString(condition));
    }

    /** What the grid holds on the client. */
    public static class FilterGridState {
        private FilterCondition condition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return condition;
        }

        public void setState(FilterCondition condition) {
            this.condition = condition;
        }
    }
}
