/* Stand-in for the host platform's API: a list control embedded in a form; it prints the filter it is refreshed with. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private FilterParameter clientQueryFilterParameter;

    public void setClientQueryFilterParameter(FilterParameter parameter) {
        this.clientQueryFilterParameter = parameter;
    }

    public void refreshData() {
        List<String> shown = new ArrayList<>();
        if (clientQueryFilterParameter != null) {
            clientQueryFilterParameter.getQFilters().forEach(f -> shown.add(String.valueOf(f)));
        }
        Host.print("list " + getKey() + " filter " + String.join("; ", shown));
    }

    public void clearData() {
        Host.print("list " + getKey() + " cleared");
    }

    /** The rows ticked in the list this control shows (none outside a list). */
    public kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRows() {
        return getView() instanceof IListView ? ((IListView) getView()).getSelectedRows()
                : new kd.bos.entity.datamodel.ListSelectedRowCollection();
    }

    /** Queries the list again. */
    public void refresh() {
        if (getView() instanceof IListView) {
            ((IListView) getView()).refresh();
        }
    }

    public void clearSelection() {
        getSelectedRows().clear();
        Host.print("list " + getKey() + " selection cleared");
    }

    private String entryEntity = "";

    /** The entry the list shows rows of; "" for bill rows. */
    public String getEntryEntity() {
        return entryEntity;
    }

    public void setEntryEntity(String entryEntity) {
        this.entryEntity = entryEntity;
    }

    /** The rows the list shows now (none outside a list). */
    public kd.bos.entity.datamodel.ListSelectedRowCollection getCurrentListAllRowCollection() {
        return getView() instanceof host.HostListView ? ((host.HostListView) getView()).currentRows
                : new kd.bos.entity.datamodel.ListSelectedRowCollection();
    }

    public void setCellFieldValue(String field, int rowKey, Object value) {
        Host.print("cell " + field + "[" + rowKey + "] = " + value);
    }
}
