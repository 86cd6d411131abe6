/* Stand-in for the host platform's API: the field tree of a bill: the entity as root, its fields, its entries with their fields ("entry.field"). */
package kd.bos.designer.botp;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

public class EntityParseHelper {
    public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
        MainEntityType type = parameter.getEntityType();
        TreeNode root = new TreeNode("", type.getName(), caption(type));
        if (parameter.isIncludePKField()) {
            root.addChild(new TreeNode(type.getName(), "id", "id"));
        }
        for (EntityType entity : type.getAllEntities().values()) {
            TreeNode parent = root;
            String prefix = "";
            if (entity != type) {
                prefix = entity.getName() + ".";
                parent = new TreeNode(type.getName(), entity.getName(), caption(entity));
                root.addChild(parent);
            }
            for (IDataEntityProperty p : entity.getFields().values()) {
                String text = p.getDisplayName() == null ? p.getName() : p.getDisplayName().toString();
                parent.addChild(new TreeNode(parent.getId(), prefix + p.getName(), text));
            }
        }
        return root;
    }

    private static String caption(EntityType type) {
        return type.getDisplayName() == null || type.getDisplayName().getLocaleValue() == null ? type.getName()
                : type.getDisplayName().toString();
    }
}
