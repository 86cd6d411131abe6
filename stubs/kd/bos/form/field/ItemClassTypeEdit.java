/* Stand-in for the host platform's API: the edit control of the type field of an item-class field; its property takes the base data types at runtime. */
package kd.bos.form.field;

import kd.bos.entity.property.ItemClassTypeProp;

public class ItemClassTypeEdit extends ComboEdit {
    private ItemClassTypeProp property;

    public ItemClassTypeProp getProperty() {
        if (property == null) {
            property = new ItemClassTypeProp();
            property.setName(getKey());
        }
        return property;
    }
}
