/* Stand-in for the host platform's API: the type field of an item-class field: which base data entities its value may come from. */
package kd.bos.entity.property;

import java.util.List;

import kd.bos.entity.MainEntityType;

public class ItemClassTypeProp extends FieldProp {
    private MainEntityType itemType;
    private List<String> baseEntityIds;

    public MainEntityType getItemType() {
        return itemType;
    }

    public void setItemType(MainEntityType itemType) {
        this.itemType = itemType;
    }

    public List<String> getBaseEntityIds() {
        return baseEntityIds;
    }

    public void setBaseEntityIds(List<String> baseEntityIds) {
        this.baseEntityIds = baseEntityIds;
    }
}
