/* Stand-in for the host platform's API: the view of an open list. */
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    IListModel getListModel();

    void refresh();

    kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRows();
}
