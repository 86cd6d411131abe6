/* Stand-in for the host platform's API: the edit control of a combo field; its options are printed when set. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import host.Host;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) {
        List<String> shown = new ArrayList<>();
        if (items != null) items.forEach(i -> shown.add(i.getValue() + " " + i.getCaption() + (i.isItemVisible() ? "" : " (hidden)")));
        Host.print("items " + getKey() + " " + shown);
    }

    public void addTips(kd.bos.entity.Tips tips) {
        Host.print("tips " + getKey() + " = " + tips.getContent());
    }

    public void selectedStore(ComboItem item) {
        Host.print("selected " + getKey() + " = " + item.getValue());
    }
}
