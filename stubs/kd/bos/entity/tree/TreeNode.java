/* Stand-in for the host platform's API: a node of a tree (id, parent id, text, children). */
package kd.bos.entity.tree;

import java.util.List;

public class TreeNode {
    private String parentid;
    private String id;
    private String text;
    private List<TreeNode> children;
    private boolean isParent;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text, boolean isParent) {
        this(parentid, id, text);
        this.isParent = isParent;
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new java.util.ArrayList<>();
        }
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        nodes.forEach(this::addChild);
    }

    /** Whether the node shows expanded. */
    public void setExpend(boolean expend) {
        this.expend = expend;
    }

    private boolean expend;

    /** This node or a descendant with the id, searched down to the given depth. */
    public TreeNode getTreeNode(String id, int depth) {
        if (this.id != null && this.id.equals(id)) {
            return this;
        }
        if (children != null && depth > 0) {
            for (TreeNode child : children) {
                TreeNode found = child.getTreeNode(id, depth - 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Adds this node and the descendants (to the given depth) whose text contains the text, in tree order. */
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> list, String text, int depth) {
        if (this.text != null && text != null && this.text.contains(text)) {
            list.add(this);
        }
        if (children != null && depth > 0) {
            for (TreeNode child : children) {
                child.getTreeNodeListByText(list, text, depth - 1);
            }
        }
        return list;
    }
}
