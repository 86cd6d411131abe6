/* Stand-in for the host platform's API: the root control of a form: the edit controls of its header fields, then its entry grids. */
package kd.bos.form.container;

import java.util.List;

import kd.bos.entity.EntityType;
import kd.bos.form.control.Control;

public class FormRoot extends Container {
    @Override
    protected EntityType shownType() {
        return getView().getModel().getDataEntityType();
    }

    @Override
    public List<Control> getItems() {
        List<Control> items = super.getItems();
        for (String entry : getView().getModel().getDataEntityType().entries().keySet()) {
            items.add(getView().getControl(entry));
        }
        return items;
    }
}
