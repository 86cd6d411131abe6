/* Stand-in for the host platform's API: a column of a list. */
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    void setVisible(int visible);

    int getVisible();

    void setFixed(boolean fixed);

    kd.bos.dataentity.entity.LocaleString getCaption();

    void setCaption(kd.bos.dataentity.entity.LocaleString caption);
}
