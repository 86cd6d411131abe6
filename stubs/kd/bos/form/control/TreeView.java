/* Stand-in for the host platform's API: a tree control: its nodes, focus and checked nodes (printed), and node listeners (the runner's "node" and "check" steps). */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;

/**
 * Nodes are stored by id in the TreeState map. addNode stores only the root but prints the whole
 * subtree, while addNodes stores each node it is given. deleteAllNodes empties the map and clears
 * the focus. focusNode and treeNodeClick set the focused id, which getFocusNode looks up in the
 * map, giving a null parentid and text for an id that was never stored. Nothing here ever fills
 * the checked ids.
 */
public class TreeView extends Control {
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    public void addNode(TreeNode root) {
        List<String> nodes = new ArrayList<>();
        treeState.nodes.put(root.getId(), root);
        flatten(root, nodes);
        Host.print("tree " + getKey() + " " + nodes);
    }

    private static void flatten(TreeNode node, List<String> out) {
        out.add(node.getId() + " " + node.getText());
        if (node.getChildren() != null) {
            node.getChildren().forEach(c -> flatten(c, out));
        }
    }

    public void addNodes(List<TreeNode> nodes) {
        List<String> shown = new ArrayList<>();
        for (TreeNode node : nodes) {
            treeState.nodes.put(node.getId(), node);
            shown.add(node.getParentid() + "/" + node.getId() + " " + node.getText());
        }
        Host.print("tree " + getKey() + " " + shown);
    }

    public void deleteAllNodes() {
        treeState.nodes.clear();
        treeState.focusNodeId = null;
        Host.print("tree " + getKey() + " cleared");
    }

    public void expand(String nodeId) {
        Host.print("expand " + getKey() + " " + nodeId);
    }

    public void setMulti(boolean multi) {
        Host.print("multi " + getKey() + " = " + multi);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public List<TreeNodeClickListener> getTreeNodeClickListeners() {
        return clickListeners;
    }

    public List<TreeNodeCheckListener> getTreeNodeCheckListeners() {
        return checkListeners;
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** Selects the node, as a click on it does. */
    public void treeNodeClick(String parentId, String nodeId) {
        treeState.focusNodeId = nodeId;
    }

    public void showNode(String nodeId) {
        Host.print("expand " + getKey() + " " + nodeId);
    }

    public void focusNode(TreeNode node) {
        treeState.focusNodeId = node.getId();
        Host.print("focus " + getKey() + " " + node.getId());
    }

    /** The tree's state on the client: the focused node and the checked nodes. */
    public static class TreeState {
        private String focusNodeId;
        private final List<String> checkedNodeIds = new ArrayList<>();
        private final java.util.Map<String, TreeNode> nodes = new java.util.HashMap<>();

        /** The focused node as the client knows it: id, parentid and text; null when none. */
        public java.util.Map<String, Object> getFocusNode() {
            if (focusNodeId == null) {
                return null;
            }
            TreeNode node = nodes.get(focusNodeId);
            java.util.Map<String, Object> out = new java.util.HashMap<>();
            out.put("id", focusNodeId);
            out.put("parentid", node == null ? null : node.getParentid());
            out.put("text", node == null ? null : node.getText());
            return out;
        }

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public void setFocusNodeId(String focusNodeId) {
            this.focusNodeId = focusNodeId;
        }

        public List<String> getCheckedNodeIds() {
            return checkedNodeIds;
        }
    }
}
