/* Stand-in for the host platform's API: the rows picked in a lookup (F7), and the entry row it was opened on. */
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final int currentRowIndex;
    private final ListSelectedRowCollection listSelectedRowCollection;

    public AfterF7SelectEvent(Object source, int currentRowIndex, ListSelectedRowCollection rows) {
        super(source);
        this.currentRowIndex = currentRowIndex;
        this.listSelectedRowCollection = rows;
    }

    public int getCurrentRowIndex() {
        return currentRowIndex;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }
}
