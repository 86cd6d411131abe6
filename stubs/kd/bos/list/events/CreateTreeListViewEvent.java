/* Stand-in for the host platform's API: raised when a tree list builds its tree part; a plug-in may set its own. */
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.list.TreeListView;

public class CreateTreeListViewEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private TreeListView view;

    public CreateTreeListViewEvent(Object source) {
        super(source);
    }

    public TreeListView getView() {
        return view;
    }

    public void setView(TreeListView view) {
        this.view = view;
    }
}
