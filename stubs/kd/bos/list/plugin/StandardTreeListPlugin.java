/* Stand-in for the host platform's API: the base of a tree list plug-in: a tree ("treeview") beside the rows; a node click filters the rows by nodeClickFilter. */
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.IListView;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.orm.query.QFilter;

public abstract class StandardTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tree = getControl("treeview");
        tree.addTreeNodeClickListener(this);
    }

    public void createTreeListView(CreateTreeListViewEvent e) {
    }

    public void initTreeToolbar(EventObject e) {
    }

    /** The rows' filter for the focused node; none by default. */
    protected QFilter nodeClickFilter() {
        return null;
    }

    /** Shows the rows of the clicked node. */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        ((IListView) getView()).refresh();
    }
}
