/* Stand-in for the host platform's API: listens for tree nodes being checked. */
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {
    void treeNodeCheck(TreeNodeCheckEvent e);
}
