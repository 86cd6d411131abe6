/* Stand-in for the host platform's API: the view of one open list: its filter panel, columns and rows. */
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListColumn;
import kd.bos.list.IListModel;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * Simulates an open bill list. refresh turns the filter-panel values into QFilters: a pair of
 * dates becomes a range, and the main-org field is held apart as the main-org filter. It adds a
 * tree plug-in's node filter, read by reflection, and lets each list plug-in's setFilter change
 * them. It then queries Store for the visible columns and prints the filter, the order and each
 * row. The list's operations open a bill through beforeShowBill, refresh the rows, or write audit
 * status and deletes straight to Store.
 */
public class HostListView extends HostView implements IListView {
    private final MainEntityType type;
    public final List<FilterColumn> filterColumns = new ArrayList<>();
    public BeforeCreateListColumnsArgs columnsArgs;
    /** The values of the filter panel: one map per field, as the host submits them. */
    public List<Map<String, List<Object>>> filterValues = new ArrayList<>();
    public Object selectedPk;
    /** The filter panel field of the list's main org (the scenario's "mainorg"): its filter is the main-org filter. */
    public String mainOrgField;
    /** The rows the user has ticked (the "select" step). */
    public final kd.bos.entity.datamodel.ListSelectedRowCollection selectedRows =
            new kd.bos.entity.datamodel.ListSelectedRowCollection();

    @Override
    public kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The rows the last query showed. */
    public final kd.bos.entity.datamodel.ListSelectedRowCollection currentRows =
            new kd.bos.entity.datamodel.ListSelectedRowCollection();

    /** A row of the list: its key is its place among the rows shown, its status the record's billstatus. */
    public kd.bos.entity.datamodel.ListSelectedRow row(Object pk) {
        kd.bos.entity.datamodel.ListSelectedRow row = new kd.bos.entity.datamodel.ListSelectedRow(pk);
        for (kd.bos.entity.datamodel.ListSelectedRow shown : currentRows) {
            if (Values.same(shown.getPrimaryKeyValue(), pk)) {
                row.setRowKey(currentRows.indexOf(shown));
            }
        }
        kd.bos.dataentity.entity.DynamicObject record = Store.find(type.getName(), pk);
        row.setBillStatus(record == null ? null : record.getString("billstatus"));
        row.setBillNo(record == null ? null : record.getString("billno"));
        return row;
    }

    public HostListView(ListShowParameter parameter, String entity) {
        super(parameter);
        this.type = new MainEntityType(entity);
    }

    @Override
    public IListModel getListModel() {
        return () -> type;
    }

    @Override
    public String getEntityId() {
        return type.getName();
    }

    public List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> out = new ArrayList<>();
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                out.add((AbstractListPlugin) p);
            }
        }
        return out;
    }

    /** Updating the list's rows control queries the list again. */
    @Override
    public void updateView(String key) {
        if ("billlistap".equals(key)) {
            refresh();
        }
    }

    /** Queries the list: filters from the filter panel, then the plug-ins' setFilter. */
    @Override
    public void refresh() {
        List<QFilter> filters = new ArrayList<>();
        QFilter mainOrg = null;
        for (Map<String, List<Object>> f : filterValues) {
            List<Object> values = f.get("Value");
            if (values == null || values.isEmpty() || values.size() == 1 && "".equals(values.get(0))) {
                continue;
            }
            String field = idField(String.valueOf(f.get("FieldName").get(0)));
            if (values.size() == 2 && isDate(values.get(0)) && isDate(values.get(1))) {
                filters.add(new QFilter(field, ">=", Values.toDate(values.get(0)))
                        .and(new QFilter(field, "<=", Values.toDate(values.get(1)))));
                continue;
            }
            QFilter filter = values.size() == 1 ? new QFilter(field, "=", values.get(0)) : new QFilter(field, "in", values);
            if (field.equals(mainOrgField)) {
                mainOrg = filter;
            } else {
                filters.add(filter);
            }
        }
        for (AbstractListPlugin p : listPlugins()) {
            if (p instanceof kd.bos.list.plugin.StandardTreeListPlugin) {
                try {
                    java.lang.reflect.Method m = kd.bos.list.plugin.StandardTreeListPlugin.class.getDeclaredMethod("nodeClickFilter");
                    m.setAccessible(true);
                    QFilter node = (QFilter) m.invoke(p);
                    if (node != null) {
                        filters.add(node);
                    }
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }
        Object list = controlTypes.containsKey("billlistap") ? getControl("billlistap") : this;
        SetFilterEvent e = new SetFilterEvent(list, filters, null);
        e.setMainOrgQFilter(mainOrg);
        for (AbstractListPlugin p : listPlugins()) {
            p.setFilter(e);
        }
        if (e.getMainOrgQFilter() != null) {
            e.getQFilters().add(0, e.getMainOrgQFilter());
        }
        Host.print("filter " + Printer.filters(e.getQFilters()));
        Host.print("order " + (e.getOrderBy() == null ? "" : e.getOrderBy()));
        List<String> fields = new ArrayList<>(Arrays.asList("id"));
        if (columnsArgs != null) {
            for (IListColumn c : columnsArgs.getListColumns()) {
                if (c.getVisible() != 0 && !fields.contains(c.getListFieldKey())) {
                    fields.add(c.getListFieldKey());
                }
            }
        }
        List<Map<String, Object>> rows = Store.query(type.getName(), String.join(",", fields),
                e.getQFilters().toArray(new QFilter[0]), e.getOrderBy(), -1);
        Host.print("rows " + rows.size());
        currentRows.clear();
        for (Map<String, Object> row : rows) {
            Host.print("row " + Printer.json(row));
            kd.bos.entity.datamodel.ListSelectedRow listed = row(row.get("id"));
            row.forEach((k, v) -> {
                if (k.endsWith(".id") && Store.table(type.getName()).stream()
                        .anyMatch(r -> r.values().get(k.substring(0, k.length() - 3)) instanceof kd.bos.dataentity.entity.DynamicObjectCollection)) {
                    listed.setEntryPrimaryKeyValue(v);
                }
            });
            listed.setRowKey(currentRows.size());
            currentRows.add(listed);
        }
    }

    /** A reference's name or number column that offers the references as options (by id) filters on their ids. */
    private String idField(String field) {
        if (field.endsWith(".name") || field.endsWith(".number")) {
            for (FilterColumn c : filterColumns) {
                if (field.equals(c.getFieldName()) && c instanceof kd.bos.filter.CommonFilterColumn
                        && !((kd.bos.filter.CommonFilterColumn) c).getComboItems().isEmpty()) {
                    return field.substring(0, field.lastIndexOf('.')) + ".id";
                }
            }
        }
        return field;
    }

    private static boolean isDate(Object v) {
        return v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}.*") && Values.toDate(v) != null;
    }

    /** Opens a bill of this list: new, or the stored one with the given id. */
    public void showBill(Object pk) {
        ListShowParameter lp = (ListShowParameter) parameter;
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(lp.getBillFormId() == null ? type.getName() : lp.getBillFormId());
        bill.setAppId(parameter.getAppId());
        bill.setPkId(pk);
        bill.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, bill);
        for (AbstractListPlugin p : listPlugins()) {
            p.beforeShowBill(e);
        }
        if (e.isCancel()) {
            Host.print("cancelled open " + bill.getFormId());
            return;
        }
        showForm(bill);
    }

    @Override
    protected void execute(String operateKey, OperationResult result) {
        switch (operateKey) {
            case "new":
                showBill(null);
                break;
            case "modify":
                showBill(selectedPk);
                break;
            case "refresh":
                refresh();
                break;
            case "audit":
            case "unaudit":
                for (kd.bos.entity.datamodel.ListSelectedRow row : selectedRows) {
                    kd.bos.dataentity.entity.DynamicObject record = Store.find(type.getName(), row.getPrimaryKeyValue());
                    if (record != null) {
                        // In this stub, audit and unaudit only set the status to C or A and count
                        // every row found as a success; the platform's operation would also run
                        // its validators and operation plug-ins.
                        record.set(statusField(record), "audit".equals(operateKey) ? "C" : "A");
                        result.getSuccessPkIds().add(record.getPkValue());
                        Host.print("saved " + type.getName() + " " + record.getPkValue() + " " + Printer.json(record));
                    }
                }
                break;
            case "delete":
                if (selectedPk != null) {
                    Store.delete(type.getName(), Arrays.asList(selectedPk));
                    result.getSuccessPkIds().add(selectedPk);
                    Host.print("deleted " + type.getName() + " [" + selectedPk + "]");
                }
                break;
            default:
                Host.print("op " + operateKey);
        }
    }
}
