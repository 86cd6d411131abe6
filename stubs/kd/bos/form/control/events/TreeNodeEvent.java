/* Stand-in for the host platform's API: a click on a node of a tree. */
package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Holds a clicked node's id, its parent's id and a cancel flag a listener may set.
 */
public class TreeNodeEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object parentNodeId;
    private final Object nodeId;
    private boolean cancel;

    public TreeNodeEvent(Object source, Object parentNodeId, Object nodeId) {
        super(source);
        this.parentNodeId = parentNodeId;
        this.nodeId = nodeId;
    }

    public Object getParentNodeId() {
        return parentNodeId;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public Object getNodeId() {
        return nodeId;
    }
}
