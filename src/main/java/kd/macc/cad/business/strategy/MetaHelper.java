/*
 * Builds a field-picker tree from an entity's metadata: buildTree walks the main entity and each
 * entry, passes every field through accept and hangs accepted fields under the root or under their
 * entry's node; buildTree2JSON serializes the same tree. The flags and excluded fields are read
 * when the tree is built, so setSecondDevelop, setFormulaCall and setExistFields must come before
 * buildTree.
 */
package kd.macc.cad.business.strategy;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;

/**
 * The field tree of an entity for a field picker: the entity as root, the fields the strategy
 * accepts as leaves (id: field key, text: caption) and each entry with accepted fields as a node
 * whose leaves are "entry.field" / "Entry.Field".
 */
public class MetaHelper {
    private final IColsSelectStrategy strategy;
    private final String entityNumber;
    /** Only fields added by extensions of the entity. */
    private boolean secondDevelop;
    /** For a formula: only value fields, no base data. */
    private boolean formulaCall;
    /**
     * Matched on the bare field key, so an entry field whose key is listed is excluded too; the
     * setter replaces the whole set.
     */
    private Set<String> existFields = new HashSet<>();

    public MetaHelper(IColsSelectStrategy strategy, String entityNumber) {
        this.strategy = strategy;
        this.entityNumber = entityNumber;
    }

    public void setSecondDevelop(boolean secondDevelop) {
        this.secondDevelop = secondDevelop;
    }

    public void setFormulaCall(boolean formulaCall) {
        this.formulaCall = formulaCall;
    }

    public void setExistFields(Set<String> existFields) {
        this.existFields = existFields;
    }

    public TreeNode buildTree() {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        // The root's id is the entity number; main-entity fields hang directly under it.
        TreeNode root = new TreeNode("", entityNumber, caption(type));
        for (EntityType entity : type.getAllEntities().values()) {
            boolean main = entity == type;
            // An entry node has the entry name as id and the root as parent.
            TreeNode entry = main ? root : new TreeNode(root.getId(), entity.getName(), caption(entity));
            for (IDataEntityProperty property : entity.getFields().values()) {
                if (!accept(property)) {
                    continue;
                }
                // A field without a display name is shown by its key.
                String text = property.getDisplayName() == null ? property.getName() : property.getDisplayName().toString();
                entry.addChild(main ? new TreeNode(root.getId(), property.getName(), text)
                        : new TreeNode(entry.getId(), entity.getName() + "." + property.getName(), entry.getText() + "." + text));
            }
            // An entry node is added only when it got at least one accepted field (children not
            // null).
            if (!main && entry.getChildren() != null) {
                root.addChild(entry);
            }
        }
        return root;
    }

    public String buildTree2JSON() {
        return SerializationUtils.toJsonString(buildTree());
    }

    private boolean accept(IDataEntityProperty property) {
        // With secondDevelop only extension DynamicProperty fields pass; other property kinds are
        // all rejected.
        if (secondDevelop && !(property instanceof DynamicProperty && ((DynamicProperty) property).isExtend())) {
            return false;
        }
        // Formula pickers drop single and multiple base-data fields.
        if (formulaCall && (property instanceof BasedataProp || property instanceof MulBasedataProp)) {
            return false;
        }
        // The strategy is asked last, only for fields that passed the filters above.
        return !existFields.contains(property.getName()) && strategy.accept(property);
    }

    private static String caption(EntityType type) {
        // Falls back to the entity name when there is no display name or it has no locale value.
        return type.getDisplayName() == null || type.getDisplayName().getLocaleValue() == null ? type.getName()
                : type.getDisplayName().toString();
    }
}
