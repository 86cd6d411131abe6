/* Stand-in for the host platform's API: what a bill field tree is built from: the entity type, and whether the primary key is a node. */
package kd.bos.designer.botp;

import kd.bos.entity.MainEntityType;

public class BillTreeBuildParameter {
    private final MainEntityType entityType;
    private boolean includePKField;

    public BillTreeBuildParameter(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }
}
