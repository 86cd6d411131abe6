/* Stand-in for the host platform's API: one link of an operation column in a row: its operation, caption and visibility (printed when set). */
package kd.bos.form.operatecol;

import host.Host;
import kd.bos.dataentity.entity.LocaleString;

public class OperationColItem {
    private final String operationKey;

    public OperationColItem(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationName(LocaleString operationName) {
        Host.print("link " + operationKey + " caption " + operationName);
    }

    public void setVisible(boolean visible) {
        Host.print("link " + operationKey + " visible = " + visible);
    }
}
