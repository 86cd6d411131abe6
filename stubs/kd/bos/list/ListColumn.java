/* Stand-in for the host platform's API: a plain list column. */
package kd.bos.list;

public class ListColumn implements IListColumn {
    private final String listFieldKey;
    private int visible = 1;

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    /** A column with its caption (the scenario's {"<field>": "<caption>"}). */
    public ListColumn(String listFieldKey, kd.bos.dataentity.entity.LocaleString caption) {
        this.listFieldKey = listFieldKey;
        this.caption = caption;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }

    @Override
    public int getVisible() {
        return visible;
    }

    @Override
    public void setFixed(boolean fixed) {
        host.Host.print("fixed " + listFieldKey + " = " + fixed);
    }

    private kd.bos.dataentity.entity.LocaleString caption = new kd.bos.dataentity.entity.LocaleString();

    @Override
    public kd.bos.dataentity.entity.LocaleString getCaption() {
        return caption;
    }

    @Override
    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        this.caption = caption;
        host.Host.print("column caption " + listFieldKey + " = " + caption);
    }

    @Override
    public String toString() {
        return listFieldKey;
    }
}
