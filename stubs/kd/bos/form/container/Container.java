/* Stand-in for the host platform's API: a control holding others; its items are the edit controls of the fields of the entity (or entry) it shows, from the scenario's metadata. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;

public class Container extends Control {
    /** The entity or entry whose fields this container shows. */
    protected EntityType shownType() {
        return getView().getModel().getDataEntityType().getAllEntities().get(getKey());
    }

    public List<Control> getItems() {
        List<Control> items = new ArrayList<>();
        EntityType type = shownType();
        if (type != null) {
            for (IDataEntityProperty p : type.getFields().values()) {
                Control c = getView().getControl(p.getName());
                if (!(c instanceof FieldEdit)) {
                    c = new FieldEdit();
                    c.setKey(p.getName());
                    c.setView(getView());
                }
                items.add(c);
            }
        }
        return items;
    }
}
