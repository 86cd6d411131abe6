/* Stand-in for the host platform's API: the layout of an export: the fields of the columns (dotted paths; "entryentity.x" reads the entry rows) and their captions. */
package kd.bos.web.actions.export;

import java.util.ArrayList;
import java.util.List;

public class ExportWriterFormat {
    private List<String> fields = new ArrayList<>();
    private List<String> captions = new ArrayList<>();

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public List<String> getCaptions() {
        return captions;
    }

    public void setCaptions(List<String> captions) {
        this.captions = captions;
    }
}
