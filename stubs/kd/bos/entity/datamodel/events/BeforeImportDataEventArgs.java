/* Stand-in for the host platform's API: raised before one imported record is written: its source values by field. */
package kd.bos.entity.datamodel.events;

import java.util.Map;

public class BeforeImportDataEventArgs {
    private final Map<String, Object> sourceData;

    public BeforeImportDataEventArgs(Map<String, Object> sourceData) {
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    private boolean cancel;
    private String cancelMessage;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
