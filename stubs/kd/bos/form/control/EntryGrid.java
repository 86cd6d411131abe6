/* Stand-in for the host platform's API: the grid of an entry: its row click listeners, the field in focus on the form, column properties (printed). */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends AbstractGrid {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    /** Selects a row (-1: none); the client then reports a click on the selected row, after this reply. */
    public void selectRows(int row) {
        getView().getModel().setEntryCurrentRowIndex(getKey(), row);
        Host.print("select " + getKey() + " " + row);
        if (row >= 0) {
            kd.bos.form.control.events.RowClickEvent e = new kd.bos.form.control.events.RowClickEvent(this, row);
            ((host.HostView) getView()).later(() -> new ArrayList<>(rowClickListeners).forEach(l -> l.entryRowClick(e)));
        }
    }

    /** Selects the rows; the focus is the index of the row that gets the focus. */
    public void selectRows(int[] rows, int focus) {
        selectRows(rows.length == 0 ? -1 : focus);
    }

    private final List<kd.bos.form.events.PackageDataListener> packageDataListeners = new ArrayList<>();

    public void addPackageDataListener(kd.bos.form.events.PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public List<kd.bos.form.events.PackageDataListener> getPackageDataListeners() {
        return packageDataListeners;
    }

    public String getEntryKey() {
        return getKey();
    }

    /** The selected rows: the row the user is on, if any. */
    public int[] getSelectRows() {
        int row = getView().getModel().getEntryCurrentRowIndex(getKey());
        return row < 0 ? new int[0] : new int[]{row};
    }

    /** The sum of a decimal field over the entry's rows. */
    public java.math.BigDecimal getSum(String field) {
        java.math.BigDecimal sum = java.math.BigDecimal.ZERO;
        for (kd.bos.dataentity.entity.DynamicObject row : getView().getModel().getEntryEntity(getKey())) {
            sum = sum.add(row.getBigDecimal(field));
        }
        return sum;
    }

    public EntryState getEntryState() {
        return new EntryState((host.HostView) getView());
    }

    public void setColumnProperty(String column, String property, Object value) {
        Host.print("column " + getKey() + "." + column + " " + property + " = " + value);
    }

    /** The state of the grid on the client: the field that has the focus. */
    public static class EntryState {
        private final host.HostView view;

        EntryState(host.HostView view) {
            this.view = view;
        }

        public String getFocusField() {
            return view.focusField;
        }
    }

    private final List<kd.bos.form.events.HyperLinkClickListener> hyperListeners = new ArrayList<>();

    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public List<kd.bos.form.events.HyperLinkClickListener> getHyperClickListeners() {
        return hyperListeners;
    }

    public void setCollapse(boolean collapse) {
        Host.print("collapse " + getKey() + " = " + collapse);
    }
}
