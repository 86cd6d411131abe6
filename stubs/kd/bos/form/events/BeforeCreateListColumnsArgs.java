/* Stand-in for the host platform's API: raised before a list builds its columns. */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) {
        super(source);
        this.listColumns = listColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    /** The column of the field; null when the list has none. */
    public kd.bos.list.IListColumn getListColumn(String fieldKey) {
        for (kd.bos.list.IListColumn c : listColumns) {
            if (c.getListFieldKey().equals(fieldKey)) {
                return c;
            }
        }
        return null;
    }

    public void setListColumns(List<IListColumn> listColumns) {
        this.listColumns = listColumns;
    }
}
