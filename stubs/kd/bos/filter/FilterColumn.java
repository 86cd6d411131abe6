/* Stand-in for the host platform's API: a column of a list's filter panel. */
package kd.bos.filter;

public class FilterColumn {
    private String fieldName;
    private String key;
    private kd.bos.dataentity.entity.LocaleString caption = new kd.bos.dataentity.entity.LocaleString();
    private boolean mustInput;
    private String type;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public kd.bos.dataentity.entity.LocaleString getCaption() {
        return caption;
    }

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        this.caption = caption;
        // This setter also prints the field name and the new caption, which the platform's setter
        // does not do; it still stores the caption as the platform's does.
        host.Host.print("filter caption " + fieldName + " = " + caption);
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setType(String type) {
        this.type = type;
    }
}
