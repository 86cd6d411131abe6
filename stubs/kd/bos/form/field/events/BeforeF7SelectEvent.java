/* Stand-in for the host platform's API: raised before a lookup (F7) list opens for a field. */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private final int row;
    private final ListShowParameter formShowParameter = new ListShowParameter();
    private List<QFilter> customQFilters = new ArrayList<>();
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, String fieldName, int row) {
        super(source);
        this.fieldName = fieldName;
        this.row = row;
        formShowParameter.setLookUp(true);
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRow() {
        return row;
    }

    public ListShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void setCustomQFilters(List<QFilter> filters) {
        this.customQFilters = filters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /**
     * This stub gives a property that knows only the field name, unlike the platform, which gives
     * the field's full property metadata.
     */
    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        return () -> fieldName;
    }
}
