/* Stand-in for the host platform's API: raised when a list's filter panel is set up. */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final FilterContainerInitEvent event;
    private final List<FilterColumn> schemeFilterColumns = new java.util.ArrayList<>();

    public FilterContainerInitArgs(Object source, List<FilterColumn> commonFilterColumns) {
        super(source);
        this.event = new FilterContainerInitEvent(commonFilterColumns);
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return event;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return event.getCommonFilterColumns();
    }

    public FilterColumn getFilterColumn(String fieldName) {
        for (FilterColumn c : event.getCommonFilterColumns()) {
            if (c.getFieldName().equals(fieldName)) {
                return c;
            }
        }
        return null;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }

    /** Adds a column to the common columns, or a scheme column to the scheme's. */
    public void addFilterColumn(FilterColumn column) {
        if (column instanceof kd.bos.filter.SchemeFilterColumn) {
            schemeFilterColumns.add(column);
        } else {
            event.getCommonFilterColumns().add(column);
        }
    }
}
