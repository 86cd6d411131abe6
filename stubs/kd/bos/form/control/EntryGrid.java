/* Stand-in for the host platform's API: the grid of an entry: its row click listeners, the field in focus on the form, column properties (printed). */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public String getEntryKey() {
        return getKey();
    }

    /** The selected rows: the row the user is on, if any. */
    public int[] getSelectRows() {
        int row = getView().getModel().getEntryCurrentRowIndex(getKey());
        return row < 0 ? new int[0] : new int[]{row};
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
