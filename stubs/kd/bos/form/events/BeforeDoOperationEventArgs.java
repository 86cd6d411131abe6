/* Stand-in for the host platform's API: raised before an operation runs; a cancel stops it. */
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeDoOperationEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    private kd.bos.entity.datamodel.ListSelectedRowCollection listSelectedData =
            new kd.bos.entity.datamodel.ListSelectedRowCollection();

    /** The rows selected in the list the operation runs on (none on a form). */
    public kd.bos.entity.datamodel.ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(kd.bos.entity.datamodel.ListSelectedRowCollection rows) {
        this.listSelectedData = rows;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
