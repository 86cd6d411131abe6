/* Stand-in for the host platform's API: a plain list column. */
package kd.bos.list;

public class ListColumn implements IListColumn {
    private final String listFieldKey;
    private int visible = 1;

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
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
}
