/* Stand-in for the host platform's API: what a list is opened with. */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private boolean lookUp;
    private Object[] selectedRows;
    private String billFormId;
    private LinkQueryPkIdCollection linkQueryPkIdCollection;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public void setF7ClickByFilter(boolean byFilter) {
    }

    public Object[] getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void addLinkQueryPkId(Object pk) {
        if (linkQueryPkIdCollection == null) {
            linkQueryPkIdCollection = new LinkQueryPkIdCollection();
        }
        linkQueryPkIdCollection.add(pk);
    }

    public LinkQueryPkIdCollection getLinkQueryPkIdCollection() {
        return linkQueryPkIdCollection;
    }

    public void setLinkQueryPkIdCollection(LinkQueryPkIdCollection ids) {
        this.linkQueryPkIdCollection = ids;
    }

    public void setShowFilter(boolean showFilter) {
        setCustomParam("showFilter", showFilter);
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
        setCustomParam("showQuickFilter", showQuickFilter);
    }
}
